// Stand-in for the Xendity ID detector's status listener.
package com.xendity.identity.listener;

public interface IDDetectionListener {
    void onDetectionStatus(int detectionStatus);
    void onDetectionIsStable();
}

// Stand-in for the Xendity ID detector's debug listener; the stand-in detector reports nothing
// through it.
package com.xendity.identity.listener;

public interface IDDetectionDebugListener {
}

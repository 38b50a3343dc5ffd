package com.solteria.okaycam.listener;

/**
 * <p>Callback interface for the live face detection process.</p>
 */
public interface LiveDetectionProcessListener {
    /**
     * Triggered each time live detection provides validation or status feedback.
     */
    void onFaceDetectionStatus(int status);
}

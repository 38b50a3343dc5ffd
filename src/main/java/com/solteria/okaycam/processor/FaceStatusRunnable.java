/*
 * Carries one face detection status code to the processor's listener and is posted to the UI
 * thread by the landmark result handler. It reads the weak listener reference again at run time
 * because the reference may have been cleared after posting.
 */
package com.solteria.okaycam.processor;

import androidx.annotation.NonNull;

import com.solteria.okaycam.listener.LiveDetectionProcessListener;

public final class FaceStatusRunnable implements Runnable {
    public final FaceLandmarkResultHandler parent;
    public final int faceStatus;

    public FaceStatusRunnable(@NonNull FaceLandmarkResultHandler parent, int faceStatus) {
        this.parent = parent;
        this.faceStatus = faceStatus;
    }

    @Override
    public final void run() {
        LiveDetectionProcessListener listener = this.parent.processor.listenerRef.get();
        if (listener != null){
            listener.onFaceDetectionStatus(this.faceStatus);
        }
    }
}

/*
 * Carries one face detection status code to the processor's listener and is posted to the UI
 * thread by the landmark result handler. It reads the weak listener reference again at run time
 * because the reference may have been cleared after posting.
 */
package com.solteria.okaycam.processor;

import androidx.annotation.NonNull;

public final class FaceStatusRunnable implements Runnable {
    public final FaceLandmarkResultHandler parent;
    public final int faceStatus;

    public FaceStatusRunnable(@NonNull FaceLandmarkResultHandler parent, int faceStatus) {
        this.parent = parent;
        this.faceStatus = faceStatus;
    }

    @Override
    public final void run() {
        if (this.parent.processor.listenerRef.get() != null){
            this.parent.processor.listenerRef.get().onFaceDetectionStatus(this.faceStatus);
        }
    }
}

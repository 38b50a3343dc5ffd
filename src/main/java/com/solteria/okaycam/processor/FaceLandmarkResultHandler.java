/*
 * Receives face landmark results from the landmark listener interface. On the calling thread, the
 * processor's face detector turns each result into a status code, which is then posted to the
 * activity's UI thread in a FaceStatusRunnable for the listener. Detection errors are only logged.
 */
package com.solteria.okaycam.processor;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;
import com.solteria.okaycam.listener.FaceLandmarkListener;

public final class FaceLandmarkResultHandler implements FaceLandmarkListener {
    public final LivenessDetectionProcessor processor;
    public final Activity activity;

    public FaceLandmarkResultHandler(LivenessDetectionProcessor processor, Activity activity){
        this.processor = processor;
        this.activity = activity;
    }
    @Override
    public final void onFaceLandmarkDetectionError(@NonNull RuntimeException throwable) {
        Log.e("LivenessDetectionProcessor", "onFaceLandmarkDetectionError: ",throwable);
    }

    @Override
    public final void onFaceLandmarkDetectionResult(@NonNull FaceLandmarkerResult result) {
        // Results are dropped when the detector is unset or the weak listener has been released.
        // The processor's lock keeps closeCameraSession from resetting or dropping the detector
        // between the check and its use.
        synchronized (this.processor) {
            if(this.processor.faceDetector != null && this.processor.listenerRef.get() != null){
                int status = this.processor.faceDetector.checkDetectedFace(result);
                // runOnUiThread runs the runnable at once if this is already the UI thread;
                // otherwise it queues it.
                this.activity.runOnUiThread(new FaceStatusRunnable(this, status));
            }
        }
    }
}

/*
 * Wraps a MediaPipe FaceLandmarker running in live-stream mode on the CPU. Frames go in through
 * detectFaceLandmark, and results and errors come back asynchronously through the two handlers,
 * which forward them to the FaceLandmarkListener. Results without a face never reach the listener.
 */
package com.solteria.okaycam.processor;

import android.app.Activity;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;
import com.solteria.okaycam.listener.FaceLandmarkListener;

/**
 * Processor to handle face landmark detection using MediaPipe
 */
public class FaceLandmarkProcessor {
    public FaceLandmarker landmarker;
    public final FaceLandmarkListener listener;

    /**
     * The listener is assigned before the landmarker is built, so a result or error arriving early
     * still finds it set.
     */
    public FaceLandmarkProcessor(Activity caller, FaceLandmarkListener listener) {
        this.listener = listener;
        this.initLandmarker(caller);
    }

    /**
     * Public method to proceed the image for detect
     *
     * @param mpImage MPImage to run the detection on
     * @param timeStamp Timestamp for image
     */
    public void detectFaceLandmark(MPImage mpImage, long timeStamp) {
        // The call returns at once, and the outcome comes later through handleResult or
        // handleError. In live-stream mode MediaPipe rejects timestamps that do not increase from
        // frame to frame.
        landmarker.detectAsync(mpImage, timeStamp);
    }


    // Initialise & configure face landmarker model
    public final void initLandmarker(Activity caller) {
        // Select the CPU delegate
        BaseOptions modelConfig = BaseOptions.builder()
                .setDelegate(Delegate.CPU)
                .setModelAssetPath("face_landmarker_SDK.task")
                .build();

        // Transformation matrices are turned on so that checkDetectedFace's rotation step has a
        // matrix to read.
        FaceLandmarker.FaceLandmarkerOptions options = FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(modelConfig)
                .setRunningMode(RunningMode.LIVE_STREAM)
                .setOutputFacialTransformationMatrixes(true)
                .setResultListener(this::handleResult)
                .setErrorListener(this::handleError)
                .build();

        landmarker = FaceLandmarker.createFromOptions(caller, options);
    }

    // Handle detected face landmark result
    public final void handleResult(FaceLandmarkerResult result, MPImage mpImage) {
        // Empty results are dropped here, which guarantees that faceLandmarks().get(0) in
        // FaceDetectionProcessor finds at least one face.
        if (result == null || result.faceLandmarks().isEmpty())
            return;

        listener.onFaceLandmarkDetectionResult(result);
    }

    // Handle error on detect face landmark
    public final void handleError(RuntimeException exception) {
        listener.onFaceLandmarkDetectionError(exception);
    }
}

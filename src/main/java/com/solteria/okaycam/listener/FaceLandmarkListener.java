package com.solteria.okaycam.listener;

import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

/**
 * Used to pass face landmark results back to the caller
 * Need to return Result and Exception
 */
public interface FaceLandmarkListener {
    /**
     * Respond on Face Landmark Detection Success
     *
     * @param resultBundle Result Bundle from {@link com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker}
     */
    void onFaceLandmarkDetectionResult(FaceLandmarkerResult resultBundle);

    /**
     * Respond on Face Landmark Detection Failure
     *
     * @param error Error Exception from {@link com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker}
     */
    void onFaceLandmarkDetectionError(RuntimeException error);
}

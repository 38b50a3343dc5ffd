// Stand-in for MediaPipe's face landmarker result: landmarks per face and, when asked for, each
// face's 4x4 transformation matrix.
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;
import java.util.Optional;

public record FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks,
                                   Optional<List<float[]>> facialTransformationMatrixes,
                                   long timestampMs) {
    public static FaceLandmarkerResult create(List<List<NormalizedLandmark>> faceLandmarks,
                                              Optional<List<float[]>> matrixes, long timestampMs) {
        return new FaceLandmarkerResult(faceLandmarks, matrixes, timestampMs);
    }
}

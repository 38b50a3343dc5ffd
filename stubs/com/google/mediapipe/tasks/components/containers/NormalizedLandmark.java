// Stand-in for MediaPipe's landmark with coordinates normalised to the image (0..1).
package com.google.mediapipe.tasks.components.containers;

public record NormalizedLandmark(float x, float y, float z) {
    public static NormalizedLandmark create(float x, float y, float z) {
        return new NormalizedLandmark(x, y, z);
    }
}

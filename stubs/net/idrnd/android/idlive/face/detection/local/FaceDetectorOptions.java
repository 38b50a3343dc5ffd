// Stand-in for the ID R&D liveness SDK's face detector options.
package net.idrnd.android.idlive.face.detection.local;

public record FaceDetectorOptions(boolean enabled) {
    public static FaceDetectorOptions createFaceDetectorOptions(boolean enabled) {
        return new FaceDetectorOptions(enabled);
    }
}

// Stand-in for the ID R&D liveness capture screen's result: outcome, selfie, payload and error.
package net.idrnd.face.iad.capture.activity;

import net.idrnd.face.iad.capture.Image;

public record FaceIadActivityResult(UseCaseActivityResultStatus status, CapturedData capturedData,
                                    Payload payload, String error) {
    public record CapturedData(Image selfie) {
    }

    public record Payload(byte[] content) {
    }
}

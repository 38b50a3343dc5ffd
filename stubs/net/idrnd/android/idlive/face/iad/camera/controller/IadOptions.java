// Stand-in for the ID R&D liveness SDK's capture options (payload size).
package net.idrnd.android.idlive.face.iad.camera.controller;

public record IadOptions(PayloadSize payloadSize) {
    public enum PayloadSize { Normal }

    public static IadOptions createIadOptions(PayloadSize payloadSize) {
        return new IadOptions(payloadSize);
    }
}

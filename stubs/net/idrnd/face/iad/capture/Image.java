// Stand-in for the ID R&D liveness SDK's captured image: its format and its planes of bytes.
package net.idrnd.face.iad.capture;

import java.nio.ByteBuffer;
import java.util.List;

public record Image(Format format, List<Plane> planes) {
    public enum Format { JPEG }

    public record Plane(ByteBuffer buffer) {
    }
}

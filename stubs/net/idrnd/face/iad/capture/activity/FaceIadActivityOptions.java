// Stand-in for the ID R&D liveness capture screen's options.
package net.idrnd.face.iad.capture.activity;

import net.idrnd.android.idlive.face.detection.local.FaceDetectorOptions;
import net.idrnd.android.idlive.face.iad.camera.controller.IadOptions;

public record FaceIadActivityOptions(IadOptions iadOptions,
                                     FaceDetectorOptions faceDetectorOptions) {
}

// Stand-in for the ID R&D liveness capture screen's launch contract. No capture screen exists in
// this build, so a cancel reads as Canceled and any other answer as Error.
package net.idrnd.face.iad.capture.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

public class FaceIadActivityContract
        extends ActivityResultContract<FaceIadActivityOptions, FaceIadActivityResult> {
    @Override
    public Intent createIntent(Context context, FaceIadActivityOptions options) {
        return new Intent("net.idrnd.face.iad.capture.action.CAPTURE_FACE");
    }

    @Override
    public FaceIadActivityResult parseResult(int resultCode, Intent intent) {
        return resultCode == Activity.RESULT_CANCELED
                ? new FaceIadActivityResult(UseCaseActivityResultStatus.Canceled, null, null, null)
                : new FaceIadActivityResult(UseCaseActivityResultStatus.Error, null, null,
                        "No face capture screen in this build");
    }
}

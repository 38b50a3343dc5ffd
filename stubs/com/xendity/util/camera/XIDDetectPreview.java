// Stand-in for the Xendity ID camera preview: no lens here, so the camera reports ready and a
// capture hands back a plain bitmap; no analysis frames are delivered.
package com.xendity.util.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.ImageProxy;
import androidx.camera.view.PreviewView;

public class XIDDetectPreview {
    public interface Listener {
        void onCameraReady();
        void capturedImage(Bitmap bitmap);
        void processImageBuffer(ImageProxy image);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private boolean torchOn;
    private boolean analyzerBound;

    public XIDDetectPreview(PreviewView previewView, Listener listener) {
        this.listener = listener;
    }

    public void setupCameraX(Activity activity) {
        main.post(listener::onCameraReady);
    }

    /** The lens has no scene, so the picture is one solid colour of the asked size. */
    public void captureImage(int width, int height, Activity activity) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        main.post(() -> listener.capturedImage(bitmap));
    }

    public void enableTorch() {
        torchOn = !torchOn;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public void stopImageAnalyzer() {
        analyzerBound = false;
    }

    public void rebindImageAnalyzer(Activity activity) {
        analyzerBound = true;
    }
}

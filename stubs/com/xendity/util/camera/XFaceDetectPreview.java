// Stand-in for the Xendity face camera preview: while its analyzer is bound it posts a plain white
// 480x640 RGBA frame (the lens has no scene here) to the listener on the main looper every 100 ms.
package com.xendity.util.camera;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.imagecapture.RgbaImageProxy;
import androidx.camera.view.PreviewView;

import java.nio.ByteBuffer;

public class XFaceDetectPreview {
    public interface Listener {
        void recordedVideo();
        void processImageBuffer(ImageProxy image);
    }

    private static final int WIDTH = 480, HEIGHT = 640;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            // Scheduled first, so a listener that stops the analyzer cancels the next frame.
            main.postDelayed(this, 100);
            listener.processImageBuffer(plainFrame());
        }
    };

    public XFaceDetectPreview(PreviewView previewView, int lensFacing, Listener listener) {
        this.listener = listener;
    }

    public void setupCamera(Activity activity) {
        rebindImageAnalyzer(activity);
    }

    public void rebindImageAnalyzer(Activity activity) {
        main.removeCallbacks(deliver);
        main.post(deliver);
    }

    public void stopImageAnalyzer() {
        main.removeCallbacks(deliver);
    }

    public void closeCameraSession() {
        stopImageAnalyzer();
    }

    private static ImageProxy plainFrame() {
        ByteBuffer rgba = ByteBuffer.allocate(WIDTH * HEIGHT * 4);
        while (rgba.hasRemaining()) rgba.putInt(0xFFFFFFFF);
        // CameraX's own in-memory RGBA_8888 frame: one plane, unusable once closed.
        return new RgbaImageProxy(rgba, 4, WIDTH, HEIGHT, new Rect(0, 0, WIDTH, HEIGHT), 0,
                new Matrix(), SystemClock.elapsedRealtimeNanos());
    }
}

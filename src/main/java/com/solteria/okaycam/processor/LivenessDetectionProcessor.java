package com.solteria.okaycam.processor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Size;

import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.view.PreviewView;

import com.solteria.okaycam.listener.LiveDetectionProcessListener;
import com.xendity.util.camera.XFaceDetectPreview;

import java.lang.ref.WeakReference;

/**
 * Holds the state of a liveness face-detection session: the camera preview, a MediaPipe landmark
 * processor, a face validator and the sizes of the on-screen oval and view. The expected order is
 * setCameraPreview, then startFaceObjectDetection to create the detectors and rebind frame
 * analysis, and then closeCameraSession to stop it. The listener is held weakly, so the session
 * never keeps its listener alive.
 */
public class LivenessDetectionProcessor {
    // Public fields
    public final WeakReference<LiveDetectionProcessListener> listenerRef;

    // Bitmap store when capture image
    @Nullable
    public Bitmap capturedBitmap = null;

    // Detection sizes
    public Size ovalSize;
    /**
     * Both sizes are stored only by setFaceDetectionSize; null until it is called.
     */
    public Size viewSize;

    // Controller elements
    public FaceLandmarkProcessor landmarkProcessor;
    public FaceDetectionProcessor faceDetector;
    // Camera preview
    public XFaceDetectPreview preview;

    // region [Main Methods]
    public LivenessDetectionProcessor(LiveDetectionProcessListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * 1) Set center frame / oval size
     * 2) Set view frame size
     *
     * @param ovalSize Size of the oval in display
     * @param viewSize Size of the view in display
     */
    public void setFaceDetectionSize(Size ovalSize, Size viewSize) {
        this.ovalSize = ovalSize;
        this.viewSize = viewSize;
    }

    /**
     * Initialise the camera
     *
     * @param previewView Camera preview frame
     * @param caller Activity caller
     */
    public void setCameraPreview(PreviewView previewView, Activity caller) {
        // The preview is created once and reused, but setupCamera runs on every call, so calling
        // again after closeCameraSession restarts the same preview.
        if (preview == null) {
            preview = new XFaceDetectPreview(previewView, CameraSelector.LENS_FACING_FRONT,
                    new LivenessFrameListener(this));
        }
        preview.setupCamera(caller);
    }

    /**
     * Start the face landmark detection and rebind the camera image analyzer
     *
     * @param caller Activity caller
     */
    public void startFaceObjectDetection(Activity caller)
    {
        // init face landmark detector
        if (landmarkProcessor == null) {
            // Both detectors are created lazily and kept across repeated calls; only a null field
            // is replaced, as after closeCameraSession.
            landmarkProcessor = new FaceLandmarkProcessor(caller, new FaceLandmarkResultHandler(this, caller));
        }

        // init face validator
        if (faceDetector == null) {
            faceDetector = new FaceDetectionProcessor();
        }

        if (preview != null) {
            // Frame analysis is rebound only after the detectors exist. With no preview yet, the
            // detectors are still created and nothing is rebound.
            preview.rebindImageAnalyzer(caller);
        }
    }

    /**
     * Close camera and image analyzer
     */
    public synchronized void closeCameraSession() {
        // The validator and the landmarker are released and dropped, so the next
        // startFaceObjectDetection creates fresh ones.
        if (faceDetector != null) {
            faceDetector.resetState();
        }
        faceDetector = null;

        if (preview != null) {
            preview.stopImageAnalyzer();
            preview.closeCameraSession();
        }

        if (landmarkProcessor != null) {
            landmarkProcessor.landmarker.close();
        }
        landmarkProcessor = null;
    }

    /**
     * Callback that receives the captured bitmap
     **/
    public interface BitmapCaptureCallback {
        /**
         * Bitmap Capture Callback that triggered while taking picture
         *
         * @param bitmap Captured bitmap, may be null
         */
        void onBitmapCaptured(Bitmap bitmap);
    }

    /**
     * Method to capture a bitmap
     **/
    public void captureBitmap(BitmapCaptureCallback callback) {
        // The callback runs synchronously with whatever capturedBitmap holds at that moment, which
        // is null if nothing has been stored.
        if (callback != null) {
            callback.onBitmapCaptured(capturedBitmap);
        }
    }
    // endregion [Main Methods]
}

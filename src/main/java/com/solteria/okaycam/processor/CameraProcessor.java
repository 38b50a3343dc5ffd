/*
 * Drives an ID-document capture session on a CameraX preview, stepping through the front,
 * flash-front and back captures that the configured mode requires. The constructor builds the
 * camera preview with a CameraPreviewListener that calls back into this object; that listener
 * stores the bitmaps, and this class crops them, sets the CameraProcessState flags, picks the
 * next prompt and
 * decides when the scan is complete. safeToTakePicture is the shared gate: frame analysis and
 * capture both check it, and only one capture can start before changeUIState opens the gate again.
 * The ID detector is dropped on every capture and recreated on a delay afterwards, so frames
 * arriving in between are skipped.
 */
package com.solteria.okaycam.processor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.camera.view.PreviewView;

import com.solteria.okaycam.config.OkayCamAutoCaptureConfig;
import com.solteria.okaycam.config.OkayCamAutoCaptureMode;
import com.solteria.okaycam.listener.CameraProcessListener;
import com.solteria.okaycam.models.CameraProcessState;
import com.solteria.okaycam.view.GuideFrameView;
import com.xendity.identity.XenIDScanner;
import com.xendity.identity.listener.IDDetectionDebugListener;
import com.xendity.identity.listener.IDDetectionListener;
import com.xendity.identity.processor.IDDetectionProcessor;
import com.xendity.util.XenUtil;
import com.xendity.util.camera.XIDDetectPreview;
import com.xendity.util.models.XScannerConfig;

import java.lang.ref.WeakReference;

public class CameraProcessor {
    // Public business / container fields
    public final WeakReference<CameraProcessListener> listenerRef;
    /**
     * The mode from this config decides which captures are required, both here and in
     * CameraPreviewListener.
     */
    public final OkayCamAutoCaptureConfig config;
    /**
     * Records which sides are already captured; it is replaced when changeUIState is called with
     * isReset true.
     */
    public CameraProcessState state;

    // Public UI view property
    public Size contentViewSize;
    /**
     * Set true by onCameraReady and changeUIState and cleared by startCaptureImage;
     * processImageBuffer drops frames while it is false.
     */
    public boolean safeToTakePicture = false;

    // Captured bitmaps
    public Bitmap frontBitmap;
    public Bitmap backBitmap;
    public Bitmap frontFlashBitmap;

    // Control / container fields
    public IDDetectionProcessor idProcessor;

    // Controller element
    public XIDDetectPreview detectPreview;

    /**
     * The listener is held only weakly, so every callback first checks that it still exists and
     * does nothing once it is gone.
     */
    public CameraProcessor(PreviewView previewView, GuideFrameView guideFrameView, Activity caller,
                           OkayCamAutoCaptureConfig config, CameraProcessListener listener) {
        this.listenerRef = new WeakReference<>(listener);
        this.config = config;
        this.state = new CameraProcessState();

        this.frontBitmap = null;
        this.backBitmap = null;
        this.frontFlashBitmap = null;

        XScannerConfig xConfig = new XScannerConfig();
        xConfig.setIdType(1);
        xConfig.setCheckBlurriness(false);
        xConfig.setCheckBrightness(true);
        xConfig.setCheckGlare(true);

        XenUtil.setScannerConfig(xConfig);
        // The preview listener gets this processor and writes the captured bitmaps and the flag
        // back into its fields.
        this.detectPreview = new XIDDetectPreview(previewView,
                new CameraPreviewListener(this, caller, previewView, guideFrameView));
        // The camera is started right away; onCameraReady on CameraPreviewListener then opens the
        // capture gate and schedules detector setup.
        this.detectPreview.setupCameraX(caller);
    }

    // ------------------------------------------------
    // -------------- Properties Mutators -------------
    // ------------------------------------------------
    public void setContentViewSize(Size size) { this.contentViewSize = size; }

    public boolean isSafeToTakePicture() { return safeToTakePicture; }

    // ------------------------------------------------
    // ---------- Overall Processor Action ------------
    // ------------------------------------------------
    public void activateTorch() {
        if(detectPreview != null)
            detectPreview.enableTorch();
    }

    /**
     * The work runs on the main thread after a 3000 ms delay, unless release() ran first. A
     * detector left from an earlier call is cleared before the shared instance is fetched again.
     */
    public void setupObjectDetection(Activity caller) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            // release() clears the listener, so a session ended during the delay sets up nothing.
            if (listenerRef.get() == null) return;
            if (idProcessor != null) idProcessor.clearObjectDetector();
            // The one CameraProcessListener object is cast to both detection listener types, so it
            // must implement IDDetectionListener and IDDetectionDebugListener; otherwise the cast
            // throws when the delayed task runs.
            idProcessor = IDDetectionProcessor.getInstance((IDDetectionListener) listenerRef.get(),
                    (IDDetectionDebugListener) listenerRef.get());
            idProcessor.setupIDDetection(caller);

            // The analyzer is rebound only after the detector is set up, because
            // processImageBuffer skips frames until idProcessor reports that it is ready.
            if (detectPreview != null) detectPreview.rebindImageAnalyzer(caller);
        }, 3000);
    }

    public void startCaptureImage(Activity caller) {
        if (!safeToTakePicture)
            return;

        // The gate is cleared before the capture starts, so a second call before changeUIState
        // runs again returns at the check above and cannot start a second capture.
        safeToTakePicture = false;
        // Stops analysis and drops the detector but keeps ID cropping open, since more sides may
        // still be scanned.
        stopDetection(/* closeCrop= */ false);
        detectPreview.captureImage(1600, 1600, caller);
    }

    /**
     * Opens the capture gate again and prompts for the first side still missing, in the order
     * front, then front with flash, then back. Example: in FULL mode with only the front captured,
     * it calls initiateScanFrontWithFlash. In FULL mode with all three captured it prompts
     * nothing, while FRONT_BACK calls initiateScanBack whenever the front is done.
     */
    public void changeUIState(boolean isReset) {
        if (isReset) state = new CameraProcessState();
        safeToTakePicture = true;

        CameraProcessListener listener = listenerRef.get();
        if (listener == null) { return; }

        // FRONT_ONLY always prompts for the front, because onImageCaptured finishes the
        // scan right after the first capture in that mode.
        switch(config.getMode()) {
            case FULL:
                if (!state.hasCaptureFront()) {
                    listener.initiateScanFront();
                    return;
                }
                if (!state.hasCaptureFrontWithFlash()) {
                    listener.initiateScanFrontWithFlash();
                    return;
                }
                if (!state.hasCaptureBack()) { listener.initiateScanBack(); }
                break;
            case FRONT_BACK:
                if (!state.hasCaptureFront()) {
                    listener.initiateScanFront();
                    return;
                }
                listener.initiateScanBack();
                break;
            case FRONT_WITH_FLASH:
                if (!state.hasCaptureFront()) listener.initiateScanFront();
                else listener.initiateScanFrontWithFlash();
                break;
            case FRONT_ONLY:
                listener.initiateScanFront();
                break;
        }
    }

    /**
     * Once idProcessor is set to null, processImageBuffer skips every frame until
     * setupObjectDetection creates a new detector.
     */
    public void stopDetection(boolean closeCrop) {
        if (detectPreview != null) detectPreview.stopImageAnalyzer();

        if (idProcessor != null) {
            idProcessor.clearObjectDetector();
            idProcessor = null;
        }

        if (closeCrop) XenIDScanner.closeIDCropping();
    }

    /**
     * Closes ID cropping too, then drops the preview and clears the weak listener, so any later
     * callback finds no listener and returns early.
     */
    public void release() {
        stopDetection(/* closeCrop= */ true);
        detectPreview = null;
        listenerRef.clear();
    }

    /**
     * Calls completeScanActivity only when every capture the mode requires is flagged. Example:
     * FRONT_WITH_FLASH needs front and front-with-flash, but not the back.
     */
    public final void completeScanIfReady() {
        CameraProcessListener listener = listenerRef.get();
        if (listener == null) { return; }

        boolean captured;
        switch(config.getMode()) {
            case FULL:
                captured = (state.hasCaptureFront() &&
                        state.hasCaptureFrontWithFlash() && state.hasCaptureBack());
                break;
            case FRONT_BACK:
                captured = (state.hasCaptureFront() && state.hasCaptureBack());
                break;
            case FRONT_WITH_FLASH:
                captured = (state.hasCaptureFront() && state.hasCaptureFrontWithFlash());
                break;
            case FRONT_ONLY:
                captured = state.hasCaptureFront();
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        if (captured) { listener.completeScanActivity(); }
    }

    /**
     * Crops the first image whose step is not yet marked done, in the same front, flash, back
     * order used elsewhere.
     */
    public final void cropCapturedImage(Activity activity) {
        // Retry until the cropping engine is ready
        if (!XenIDScanner.isReadyForIDCropping()) {
            // Polls every 200 ms with no retry limit, until the cropping engine reports ready.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> cropCapturedImage(activity), 200);
            return;
        }
        Bitmap pending = null;
        if (frontBitmap != null && !state.hasCaptureFront()) {
            pending = frontBitmap;
        } else if (frontFlashBitmap != null && !state.hasCaptureFrontWithFlash()) {
            pending = frontFlashBitmap;
        } else if (backBitmap != null && !state.hasCaptureBack()) {
            pending = backBitmap;
        }
        // Nothing is pending when every stored image already has its step marked done.
        if (pending == null) return;
        XenIDScanner.deployIDCropping(pending, 70, activity, (bitmap, widthPx, heightPx, size) ->
                onImageCaptured(activity, bitmap, widthPx, heightPx, size));
    }

    /**
     * Calls completeScanActivity only when every step the mode needs is flagged.
     */
    public final void completeIfAllCaptured() {
        CameraProcessListener listener = listenerRef.get();
        if (listener == null) return;
        boolean isComplete;
        switch (config.getMode()) {
            case FRONT_WITH_FLASH -> isComplete = state.hasCaptureFront() && state.hasCaptureFrontWithFlash();
            case FRONT_BACK -> isComplete = state.hasCaptureFront() && state.hasCaptureBack();
            case FULL -> isComplete =  state.hasCaptureFront()
                            && state.hasCaptureFrontWithFlash()
                            && state.hasCaptureBack();
            case FRONT_ONLY -> isComplete = state.hasCaptureFront();
            default -> throw new IncompatibleClassChangeError();
        }
        if (isComplete) {
            listener.completeScanActivity();
        }
    }

    /**
     * Marks the next undone step. The order must match capturedImage, or an image would be
     * reported under the wrong side.
     */
    public final void onImageCaptured(Activity activity,
                                      Bitmap bitmap,
                                      long widthPx,
                                      long heightPx,
                                      String sizeText) {
        CameraProcessListener listener = listenerRef.get();
        if (listener == null) {
            return;
        }

        OkayCamAutoCaptureMode mode = config.getMode();

        if (!state.hasCaptureFront()) {
            state.setHasCaptureFront(true);
            listener.completeScanFront(frontBitmap);
            // FRONT_ONLY ends after the front, so detection is not restarted.
            if (mode == OkayCamAutoCaptureMode.FRONT_ONLY) {
                completeIfAllCaptured();
                return;
            }
        } else if ((mode == OkayCamAutoCaptureMode.FULL || mode == OkayCamAutoCaptureMode.FRONT_WITH_FLASH)
                && !state.hasCaptureFrontWithFlash()) {
            state.setHasCaptureFrontWithFlash(true);
            listener.completeScanFrontWithFlash(frontFlashBitmap);
            // FRONT_WITH_FLASH ends after the flash shot.
            if (mode == OkayCamAutoCaptureMode.FRONT_WITH_FLASH) {
                completeIfAllCaptured();
                return;
            }
        } else if (!state.hasCaptureBack()){
            state.setHasCaptureBack(true);
            listener.completeScanBack(backBitmap);
            completeIfAllCaptured();
            return;
        } else {
            // All steps are already marked, so no state changes.
            return;
        }
        // Detection was torn down in startCaptureImage and has to be rebuilt for the next step.
        changeUIState(false);
        setupObjectDetection(activity);
    }
}

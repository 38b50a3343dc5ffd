package com.solteria.okaycam.processor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.camera.view.PreviewView;

import com.solteria.okaycam.config.OkayCamAutoCaptureMode;
import com.solteria.okaycam.config.OkayCamConfig;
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

/**
 * Drives the capture steps for the configured mode: front, then front with flash, then back. The
 * listener is held weakly, so once it is gone every callback returns early.
 */
public class CameraProcessor {
    public final WeakReference<CameraProcessListener> listenerRef;
    public final OkayCamConfig config;
    public CameraProcessState processState;

    public boolean safeToTakePicture = false;
    public XIDDetectPreview idDetectPreview;
    public IDDetectionProcessor detectionProcessor;

    public Bitmap frontImage;
    public Bitmap backImage;
    public Bitmap frontWithFlashImage;

    public Size contentViewSize;

    public CameraProcessor(PreviewView previewView,
                           GuideFrameView guideFrameView,
                           Activity activity,
                           OkayCamConfig config,
                           CameraProcessListener listener) {
        this.listenerRef = new WeakReference<>(listener);
        this.config = config;
        this.processState = new CameraProcessState();

        frontImage = null;
        backImage = null;
        frontWithFlashImage = null;

        XScannerConfig xConfig = new XScannerConfig();
        xConfig.setIdType(1);
        xConfig.setCheckBlurriness(false);
        xConfig.setCheckBrightness(true);
        xConfig.setCheckGlare(true);

        XenUtil.setScannerConfig(xConfig);
        // The preview listener gets this processor and writes the captured bitmaps and the flag
        // back into its fields.
        idDetectPreview = new XIDDetectPreview(previewView,
                new CameraPreviewListener(this, activity, previewView, guideFrameView));
        idDetectPreview.setupCameraX(activity);
    }

    public void setContentViewSize(Size size) {
        this.contentViewSize = size;
    }

    public boolean isSafeToTakePicture() {
        return safeToTakePicture;
    }

    public void activateTorch() {
        if (idDetectPreview != null) {
            idDetectPreview.enableTorch();
        }
    }

    /**
     * Runs 3000 ms later on the main thread. Any earlier detector is cleared first so only one is
     * active. The listener must implement both detection interfaces, or the casts throw.
     */
    public void setupObjectDetection(Activity activity) {
        Handler hand = new Handler(Looper.getMainLooper());
        hand.postDelayed(() -> {
            if (detectionProcessor != null) {
                detectionProcessor.clearObjectDetector();
            }
            detectionProcessor = IDDetectionProcessor.getInstance((IDDetectionListener) listenerRef.get(),
                    (IDDetectionDebugListener) listenerRef.get());
            detectionProcessor.setupIDDetection(activity);
            if (idDetectPreview != null) {
                idDetectPreview.rebindImageAnalyzer(activity);
            }
        }, 3000);
    }

    public void startCaptureImage(Activity activity) {
        // Clearing the flag first means repeated calls do nothing until changeUIState sets it
        // again.
        if (!safeToTakePicture) return;
        safeToTakePicture = false;

        // Cropping stays open here, because the captured image still goes through it.
        stopDetection(false);
        idDetectPreview.captureImage(1600, 1600, activity);
    }

    public void changeUIState(boolean isRetry) {
        if (isRetry) {
            // RESET IF TRIGGER BY RETRY
            // all capture steps start over again
            processState = new CameraProcessState();
        }

        // Tell the listener which capture step the UI should show next, based on the process state
        safeToTakePicture = true;

        CameraProcessListener listener = listenerRef.get();
        if (listener == null) return;

        // Steps go in the same order that capturedImage and cropCapturedImage use. In FULL mode,
        // nothing is signalled once all three flags are set.
        switch (config.getMode()) {
            case FULL -> {
                if (!processState.hasCaptureFront()) {
                    listener.initiateScanFront();
                } else if (!processState.hasCaptureFrontWithFlash()) {
                    listener.initiateScanFrontWithFlash();
                } else if (!processState.hasCaptureBack()) {
                    listener.initiateScanBack();
                }
            }
            case FRONT_BACK -> {
                if (!processState.hasCaptureFront()) {
                    listener.initiateScanFront();
                } else {
                    listener.initiateScanBack();
                }
            }
            case FRONT_WITH_FLASH -> {
                if (!processState.hasCaptureFront()) {
                    listener.initiateScanFront();
                } else {
                    listener.initiateScanFrontWithFlash();
                }
            }
            case FRONT_ONLY -> listener.initiateScanFront();
        }
    }

    public void stopDetection(boolean closeCropping) {
        if (idDetectPreview != null) {
            idDetectPreview.stopImageAnalyzer();
        }
        if (detectionProcessor != null) {
            detectionProcessor.clearObjectDetector();
            detectionProcessor = null;
        }
        if (closeCropping) {
            XenIDScanner.closeIDCropping();
        }
    }

    public void release() {
        // Closes cropping too. After this, the listener is cleared and later callbacks return
        // early.
        stopDetection(true);
        if (idDetectPreview != null) {
            idDetectPreview = null;
        }
        listenerRef.clear();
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
        Bitmap temp = null;
        if (frontImage != null && !processState.hasCaptureFront()) {
            temp = frontImage;
        } else if (frontWithFlashImage != null && !processState.hasCaptureFrontWithFlash()) {
            temp = frontWithFlashImage;
        } else if (backImage != null && !processState.hasCaptureBack()) {
            temp = backImage;
        }
        // Nothing is pending when every stored image already has its step marked done.
        if (temp == null) return;
        XenIDScanner.deployIDCropping(temp, 70, activity, (bitmap, widthPx, heightPx, size) ->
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
            case FRONT_WITH_FLASH -> isComplete = processState.hasCaptureFront() && processState.hasCaptureFrontWithFlash();
            case FRONT_BACK -> isComplete = processState.hasCaptureFront() && processState.hasCaptureBack();
            case FULL -> isComplete =  processState.hasCaptureFront()
                            && processState.hasCaptureFrontWithFlash()
                            && processState.hasCaptureBack();
            case FRONT_ONLY -> isComplete = processState.hasCaptureFront();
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

        if (!processState.hasCaptureFront()) {
            processState.setHasCaptureFront(true);
            listener.completeScanFront(frontImage);
            // FRONT_ONLY ends after the front, so detection is not restarted.
            if (mode == OkayCamAutoCaptureMode.FRONT_ONLY) {
                completeIfAllCaptured();
                return;
            }
        } else if ((mode == OkayCamAutoCaptureMode.FULL || mode == OkayCamAutoCaptureMode.FRONT_WITH_FLASH)
                && !processState.hasCaptureFrontWithFlash()) {
            processState.setHasCaptureFrontWithFlash(true);
            listener.completeScanFrontWithFlash(frontWithFlashImage);
            // FRONT_WITH_FLASH ends after the flash shot.
            if (mode == OkayCamAutoCaptureMode.FRONT_WITH_FLASH) {
                completeIfAllCaptured();
                return;
            }
        } else if (!processState.hasCaptureBack()){
            processState.setHasCaptureBack(true);
            listener.completeScanBack(backImage);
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

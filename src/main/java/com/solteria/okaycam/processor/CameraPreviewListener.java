/*
 * Connects camera preview callbacks to the shared CameraProcessor, whose fields hold the readiness
 * flag, config, capture state and bitmaps. When the camera is ready, capture is enabled and object
 * detection is set up. Each preview frame is either dropped or handed to ID detection. Each
 * captured bitmap is stored in the slot for the first unfinished step and then cropped.
 */
package com.solteria.okaycam.processor;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;
import androidx.camera.view.PreviewView;

import com.solteria.okaycam.config.OkayCamAutoCaptureMode;
import com.solteria.okaycam.listener.CameraProcessListener;
import com.solteria.okaycam.view.GuideFrameView;
import com.xendity.identity.model.IDDetectionInputModel;
import com.xendity.util.camera.XIDDetectPreview;

public final class CameraPreviewListener implements XIDDetectPreview.Listener {
    public final Activity activity;
    public final PreviewView previewView;
    public final GuideFrameView guideFrameView;
    public final CameraProcessor processor;

    public CameraPreviewListener(CameraProcessor processor,
                                 Activity activity,
                                 PreviewView previewView,
                                 GuideFrameView guideFrameView) {
        this.processor = processor;
        this.activity = activity;
        this.previewView = previewView;
        this.guideFrameView = guideFrameView;
    }

    @Override
    public void onCameraReady() {
        // Setting this first lets processImageBuffer stop dropping frames, although frames are
        // still dropped until the detector reports ready.
        processor.safeToTakePicture = true;
        processor.changeUIState(false);
        processor.setupObjectDetection(activity);
    }

    @Override
    public void capturedImage(Bitmap bitmap) {
        if (bitmap == null) {
            // A null bitmap ends the process with an error message, but only if a listener is
            // currently held.
            CameraProcessListener listener = processor.listenerRef.get();
            if (listener != null) {
                listener.completeProcessImage("Image Missing");
            }
        } else {
            OkayCamAutoCaptureMode mode = processor.config.getMode();
            // The slot is chosen by the first unset flag, in the order front, flash front, back.
            // The flash front slot is only used in FULL or FRONT_WITH_FLASH mode. For example, in
            // FULL mode with the front done and the flash front not done, the bitmap goes to
            // frontFlashBitmap.
            if (!processor.state.hasCaptureFront()) {
                processor.frontBitmap = bitmap;
            } else if ((mode == OkayCamAutoCaptureMode.FULL || mode == OkayCamAutoCaptureMode.FRONT_WITH_FLASH)
                    && !processor.state.hasCaptureFrontWithFlash()) {
                processor.frontFlashBitmap = bitmap;
            } else if (!processor.state.hasCaptureBack() ){
                processor.backBitmap = bitmap;
            }
            // Cropping runs for every non-null bitmap, even when every flag is already set and no
            // slot was assigned.
            processor.cropCapturedImage(activity);
        }
    }

    @Override
    public void processImageBuffer(ImageProxy image) {
        // Every early return closes the frame so its buffer is released. Frames are dropped until
        // capture is enabled, the detector is ready and the content size is known.
        if (!processor.safeToTakePicture) {
            image.close();
            return;
        }

        if (processor.idProcessor == null || !processor.idProcessor.isObjectDetectorReady()) {
            image.close();
            return;
        }

        if (processor.contentViewSize == null) {
            image.close();
            return;
        }

        // FRONT_BACK scans the back once the front is captured. FULL scans the back only after
        // both the front and the flash front are captured. FRONT_WITH_FLASH and any other mode
        // never scan the back.
        boolean scanningBackSide;
        switch (processor.config.getMode()) {
            case FRONT_WITH_FLASH -> scanningBackSide = false;
            case FRONT_BACK -> scanningBackSide = processor.state.hasCaptureFront();
            case FULL -> scanningBackSide = processor.state.hasCaptureFront()
                    && processor.state.hasCaptureFrontWithFlash();
            default -> scanningBackSide = false;
        }

        // The frame is sent together with the preview size, screen size and guide frame rect. The
        // frame is passed on without being closed here.
        IDDetectionInputModel inputModel = new IDDetectionInputModel();
        inputModel.setImageProxy(image);
        inputModel.setPreviewWidth(previewView.getWidth());
        inputModel.setPreviewHeight(previewView.getHeight());
        inputModel.setScreenWidth(processor.contentViewSize.getWidth());
        inputModel.setScreenHeight(processor.contentViewSize.getHeight());
        inputModel.setGuideFrameRect(guideFrameView.getGuideFrameRect());
        inputModel.setScanningBack(scanningBackSide);
        processor.idProcessor.runIDDetection(inputModel);
    }
}

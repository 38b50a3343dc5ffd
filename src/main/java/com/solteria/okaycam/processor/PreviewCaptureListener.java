/*
 * Receives camera events for CameraProcessor and moves the ID capture flow forward. When the
 * camera is ready it opens capture, prompts for the first side and schedules the detector. Each
 * frame is either dropped or wrapped for ID detection. Each captured bitmap is stored in the first
 * empty slot the mode requires, its flag is set, and then the flow either finishes the scan or
 * prompts for the next side and restarts detection. Slot choice and flag update follow the same
 * order (front, front with flash, back), so the bitmap and its flag always match.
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

public final class PreviewCaptureListener implements XIDDetectPreview.Listener {
    // Parent object reference
    public final CameraProcessor processor;

    // Copy reference
    public final Activity activity;
    public final PreviewView previewView;
    public final GuideFrameView guideFrameView;

    public PreviewCaptureListener(CameraProcessor processor, Activity caller, PreviewView previewView,
                                  GuideFrameView guideFrameView) {
        this.processor = processor;
        activity = caller;
        this.previewView = previewView;
        this.guideFrameView = guideFrameView;
    }

    @Override
    public void onCameraReady() {
        // The flag is set directly and then changeUIState sets it again, so capture is open even
        // if the listener is already gone.
        processor.safeToTakePicture = true;
        processor.changeUIState(/* isReset= */ false);
        processor.setupObjectDetection(activity);
    }

    @Override
    public void capturedImage(Bitmap capturedBitmap) {
        // Handle the case the capture image is end up null /missing
        if (capturedBitmap == null) {
            CameraProcessListener listener = processor.listenerRef.get();
            if (listener != null) { listener.completeProcessImage("Image Missing"); }
            return;
        }

        // Store the captured bitmap based on the scan type
        OkayCamAutoCaptureMode captureMode = processor.config.getMode();
        // Example in FULL mode: the first capture goes to frontBitmap, the second to
        // frontFlashBitmap and the third to backBitmap. In FRONT_BACK mode the second capture goes
        // straight to backBitmap.
        if (!processor.state.hasCaptureFront()) {
            processor.frontBitmap = capturedBitmap;
        } else if ((captureMode == OkayCamAutoCaptureMode.FULL || captureMode == OkayCamAutoCaptureMode.FRONT_WITH_FLASH) &&
                !processor.state.hasCaptureFrontWithFlash()) {
            processor.frontFlashBitmap = capturedBitmap;
        } else if (!processor.state.hasCaptureBack()) {
            processor.backBitmap = capturedBitmap;
        }

        CameraProcessListener listener = processor.listenerRef.get();
        // If the listener is gone, the bitmap stays stored but no flag is set, so a later capture
        // would overwrite the same slot.
        if (listener == null) { return; }

        // Settup the next state
        OkayCamAutoCaptureMode mode = processor.config.getMode();
        if (!processor.state.hasCaptureFront()) {
            processor.state.setHasCaptureFront(true);
            listener.completeScanFront(processor.frontBitmap);
            // FRONT_ONLY needs nothing more, so the scan finishes without reopening capture.
            if (mode == OkayCamAutoCaptureMode.FRONT_ONLY) {
                processor.completeScanIfReady();
                return;
            }
        } else {
            if ((mode == OkayCamAutoCaptureMode.FULL || mode == OkayCamAutoCaptureMode.FRONT_WITH_FLASH) &&
                    !processor.state.hasCaptureFrontWithFlash()) {
                processor.state.setHasCaptureFrontWithFlash(true);
                listener.completeScanFrontWithFlash(processor.frontFlashBitmap);
                // FRONT_WITH_FLASH ends after the flash capture, while FULL falls through to
                // prompt for the back.
                if (mode == OkayCamAutoCaptureMode.FRONT_WITH_FLASH) {
                    processor.completeScanIfReady();
                    return;
                }
            } else if (!processor.state.hasCaptureBack()) {
                processor.state.setHasCaptureBack(true);
                listener.completeScanBack(processor.backBitmap);
                processor.completeScanIfReady();
                // Once all flags are set, an extra capture is stored nowhere and changes nothing.
                return;
            } else { return; }
        }

        // Change the state back to be ready for use
        processor.changeUIState(/* isReset= */ false);
        // Restarts the delayed detector setup that startCaptureImage tore down, so analysis of the
        // next side resumes about 3 seconds later.
        processor.setupObjectDetection(activity);
    }

    @Override
    public void processImageBuffer(ImageProxy image) {
        // Skip if it is not safe to take picture
        if (!processor.safeToTakePicture) {
            // Each skipped frame is closed here, because CameraX sends the analyzer no new frames
            // while an image proxy is still open.
            image.close();
            return;
        }

        // Skip if the object detector is not ready
        if (processor.idProcessor == null || !processor.idProcessor.isObjectDetectorReady()) {
            image.close();
            return;
        }

        // Settle state for objectDetection
        if(processor.contentViewSize == null){
            image.close();
            return;
        }

        // The back side is being scanned once the front captures of the mode are done
        boolean scanningBack;
        // Example: in FULL mode with only the front done, scanningBack is false because the flash
        // capture is still pending. In FRONT_WITH_FLASH and FRONT_ONLY it is always false.
        switch (processor.config.getMode()) {
            case FULL:
                scanningBack = processor.state.hasCaptureFront() && processor.state.hasCaptureFrontWithFlash();
                break;
            case FRONT_BACK:
                scanningBack = processor.state.hasCaptureFront();
                break;
            default:
                scanningBack = false;
                break;
        }

        // The preview size, the screen size and the guide rectangle travel with the frame so the
        // detector can relate image pixels to the on-screen guide frame.
        IDDetectionInputModel inputModel = new IDDetectionInputModel();
        inputModel.setImageProxy(image);
        inputModel.setPreviewWidth(previewView.getWidth());
        inputModel.setPreviewHeight(previewView.getHeight());
        inputModel.setScreenWidth(processor.contentViewSize.getWidth());
        inputModel.setScreenHeight(processor.contentViewSize.getHeight());
        inputModel.setGuideFrameRect(guideFrameView.getGuideFrameRect());
        inputModel.setScanningBack(scanningBack);

        // Run the object detection
        processor.idProcessor.runIDDetection(inputModel);
    }
}

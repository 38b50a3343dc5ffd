/*
 * Feeds camera preview frames into face landmark detection. Each frame becomes a bitmap and then a
 * MediaPipe image. The bitmap is stored on the shared processor, the face detector is given the
 * current view, oval and image sizes, and the image goes to the landmark processor with its
 * timestamp. Every frame is closed once read; those that arrive before all of these dependencies
 * are set are dropped.
 */
package com.solteria.okaycam.processor;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageProxy;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.xendity.util.camera.XFaceDetectPreview;
import com.xendity.util.misc.XenUtilityService;

public final class LivenessFrameListener implements XFaceDetectPreview.Listener {
    public final LivenessDetectionProcessor processor;

    public LivenessFrameListener(@NonNull LivenessDetectionProcessor processor){
        this.processor = processor;
    }

    @Override
    public final void recordedVideo() {
        Log.d("LivenessDetectionProcessor","Leftover interface for Recording Video");
    }

    @Override
    public final void processImageBuffer(@NonNull ImageProxy image) {
        // All five dependencies must be present, and the weak listener reference must still hold
        // its target. Otherwise the frame goes to the close branch below. The processor's lock
        // keeps closeCameraSession from dropping them while the frame is handed on.
        synchronized (this.processor) {
            if(this.processor.landmarkProcessor != null && this.processor.faceDetector != null && this.processor.listenerRef.get() != null && this.processor.ovalSize != null && this.processor.viewSize != null){
                // The timestamp is taken from the monotonic uptime clock before conversion and
                // passed with the image to the landmark call.
                long frameSampleTimeInMs = SystemClock.uptimeMillis();
                Bitmap bitmap = XenUtilityService.convertImageProxyToBitmap(image);
                // The bitmap holds the frame now, so the buffer goes back to CameraX.
                image.close();
                MPImage mpImage = new BitmapImageBuilder(bitmap).build();

                // This is overwritten on every accepted frame, so the processor only ever holds
                // the latest bitmap.
                this.processor.capturedBitmap = bitmap;

                if (mpImage != null) {
                    this.processor.faceDetector.setOvalSize(this.processor.ovalSize);
                    this.processor.faceDetector.setViewSize(this.processor.viewSize);
                    this.processor.faceDetector.setImageSize(new Size(mpImage.getWidth(), mpImage.getHeight()));

                    this.processor.landmarkProcessor.detectFaceLandmark(mpImage, frameSampleTimeInMs);
                }
            } else {
                // Closing hands the buffer back to CameraX so it can deliver later frames.
                image.close();
            }
        }

    }

}

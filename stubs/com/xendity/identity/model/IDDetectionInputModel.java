// Stand-in for the Xendity ID detector's input: one camera frame with the preview, screen and
// guide frame geometry.
package com.xendity.identity.model;

import android.graphics.RectF;

import androidx.camera.core.ImageProxy;

/**
 * Stores each setter's value; only the frame is read back, through getImageProxy.
 */
public class IDDetectionInputModel {
    private ImageProxy imageProxy;
    private int previewWidth, previewHeight, screenWidth, screenHeight;
    private RectF guideFrameRect;
    private boolean scanningBack;

    public ImageProxy getImageProxy() { return imageProxy; }
    public void setImageProxy(ImageProxy imageProxy) { this.imageProxy = imageProxy; }
    public void setPreviewWidth(int width) { previewWidth = width; }
    public void setPreviewHeight(int height) { previewHeight = height; }
    public void setScreenWidth(int width) { screenWidth = width; }
    public void setScreenHeight(int height) { screenHeight = height; }
    public void setGuideFrameRect(RectF rect) { guideFrameRect = rect; }
    public void setScanningBack(boolean back) { scanningBack = back; }
}

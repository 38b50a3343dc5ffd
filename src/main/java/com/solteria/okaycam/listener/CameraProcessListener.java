package com.solteria.okaycam.listener;

import android.graphics.Bitmap;

import com.xendity.identity.listener.IDDetectionDebugListener;
import com.xendity.identity.listener.IDDetectionListener;

/**
 * Callbacks from CameraProcessor to the auto document screen: the detector's status and stability
 * reports, plus one prompt and one result per capture step, then the end of the scan.
 */
public interface CameraProcessListener extends IDDetectionListener, IDDetectionDebugListener {
    void initiateScanFront();

    void completeScanFront(Bitmap frontImage);

    void initiateScanFrontWithFlash();

    void completeScanFrontWithFlash(Bitmap frontImageWithFlash);

    void initiateScanBack();

    void completeScanBack(Bitmap backImage);

    /**
     * An empty message means success; otherwise it says why the capture failed.
     */
    void completeProcessImage(String errorMessage);

    void completeScanActivity();
}

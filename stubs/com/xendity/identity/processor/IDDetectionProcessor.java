// Stand-in for the Xendity ID detector: the detector model is not here, so it finds no ID in any
// frame and only hands the frame back to CameraX.
package com.xendity.identity.processor;

import android.app.Activity;

import com.xendity.identity.listener.IDDetectionDebugListener;
import com.xendity.identity.listener.IDDetectionListener;
import com.xendity.identity.model.IDDetectionInputModel;

public class IDDetectionProcessor {
    private static final IDDetectionProcessor INSTANCE = new IDDetectionProcessor();
    private boolean ready;

    public static IDDetectionProcessor getInstance(IDDetectionListener listener,
                                                   IDDetectionDebugListener debugListener) {
        return INSTANCE;
    }

    public void setupIDDetection(Activity activity) {
        ready = true;
    }

    public boolean isObjectDetectorReady() {
        return ready;
    }

    /** No ID found, so nothing to report; closing the frame lets CameraX deliver the next. */
    public void runIDDetection(IDDetectionInputModel input) {
        input.getImageProxy().close();
    }

    public void clearObjectDetector() {
        ready = false;
    }
}

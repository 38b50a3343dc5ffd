// Stand-in for the Xendity ID cropping engine, part of the detector model we do not have: it
// hands the image back uncropped, with its size.
package com.xendity.identity;

import android.app.Activity;
import android.graphics.Bitmap;

public final class XenIDScanner {
    public interface CroppingCallback {
        void onCropped(Bitmap bitmap, long widthPx, long heightPx, String size);
    }

    public static void closeIDCropping() {
    }

    public static boolean isReadyForIDCropping() {
        return true;
    }

    public static void deployIDCropping(Bitmap bitmap, int margin, Activity activity,
                                        CroppingCallback callback) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        callback.onCropped(bitmap, w, h, w + "x" + h);
    }
}

// Stand-in for the Xendity frame helper: converts a camera frame to a Bitmap.
package com.xendity.util.misc;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;

import androidx.camera.core.ImageProxy;

public final class XenUtilityService {
    public static Bitmap convertImageProxyToBitmap(ImageProxy image) {
        if (image.getFormat() != PixelFormat.RGBA_8888) return image.toBitmap();
        // CameraX copies RGBA planes through a native library that a JVM host lacks: copy here.
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(),
                image.getHeight(), Bitmap.Config.ARGB_8888);
        plane.getBuffer().rewind();
        rows.copyPixelsFromBuffer(plane.getBuffer());
        return Bitmap.createBitmap(rows, 0, 0, image.getWidth(), image.getHeight());
    }
}

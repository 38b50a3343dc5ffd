/*
 * Reads the EXIF orientation from an image file with the AndroidX ExifInterface and returns the
 * bitmap rotated or flipped to match. When the tag is undefined, the device model, checked against
 * two fixed lists, decides the outcome. rotate and flip each build a matrix and create a new
 * bitmap, leaving the input bitmap as it is.
 */
package com.solteria.okaycam.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class NewExifUtils {

    /**
     * On these models an undefined orientation becomes 1111, which no switch case matches, so
     * their bitmaps come back unchanged.
     */
    public static final String[] skipModels = new String[]{"STK-L21", "STK-L22", "STK-LX3"};
    /**
     * On these models an undefined orientation is treated as a 90 degree rotation; the model match
     * ignores case.
     */
    public static final String[] rotate90Models = new String[]{"INE-LX2r", "INE-LX1r", "INE-LX2"};


    public static Bitmap modifyOrientation(String sourceFile, Bitmap bitmap) {
        try {
            int orientation;
            // try-with-resources closes the stream once the tag is read. A missing tag reads as
            // ORIENTATION_NORMAL, which is 1.
            try (FileInputStream input = new FileInputStream(new File(sourceFile))) {
                orientation = new ExifInterface(input).getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
            }
            Logger.INSTANCE.log("orientation =>" + orientation);
            // an undefined orientation is adjusted by device model
            if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                String device = Build.MODEL;
                if (device == null || device.length() == 0) {
                    orientation = -1;
                } else {
                    boolean skip = false;
                    for (String skipModel : skipModels) {
                        if (skipModel.equalsIgnoreCase(device)) {
                            orientation = 1111;
                            skip = true;
                            break;
                        }
                    }

                    if (!skip) {
                        boolean rotate90 = false;
                        for (String rotate90Model : rotate90Models) {
                            if (rotate90Model.equalsIgnoreCase(device)) {
                                rotate90 = true;
                                break;
                            }
                        }

                        orientation = rotate90 ? ExifInterface.ORIENTATION_ROTATE_90 : 0;
                    }
                }
            }
            Logger.INSTANCE.log("orientation after adjustment =>" + orientation);
            // Values with no case, including NORMAL, the transpose and transverse codes, -1 and
            // 1111, return the input bitmap unchanged, as does 0.
            switch (orientation) {
                case 0:
                    return bitmap;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    return flip(bitmap, true, false);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotate(bitmap, 180f);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return flip(bitmap, false, true);
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotate(bitmap, 90f);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotate(bitmap, 270f);
                default:
                    return bitmap;
            }
        } catch (IOException e) {
            // An IOException from opening or reading the file is rethrown unchecked through
            // sneakyThrow, so callers receive it without a throws clause.
            throw sneakyThrow(e);
        }
    }

    public static Bitmap rotate(Bitmap original, float degree) {
        Matrix matrix = new Matrix();
        // createBitmap maps the source bounds through the matrix, so for 90 and 270 degrees the
        // result has its width and height swapped.
        matrix.postRotate(degree);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    public static Bitmap flip(Bitmap original, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // A scale of -1 on an axis mirrors along it: horizontal flips left to right, and vertical
        // flips top to bottom.
        matrix.preScale(horizontal ? -1f : 1f, vertical ? -1f : 1f);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the checked exception passes the
        // compiler. The RuntimeException return type only lets the caller write throw.
        throw (T) thrown;
    }
}

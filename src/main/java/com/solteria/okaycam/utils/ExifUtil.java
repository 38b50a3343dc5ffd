/*
 * Reads the EXIF orientation of an image file by reflection on the platform ExifInterface and
 * applies the matching rotation or mirror to a bitmap. getExifOrientation feeds rotateBitmap, and
 * its fallback value 1 leaves the bitmap unchanged.
 */
package com.solteria.okaycam.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ExifUtil {

    /**
     * Codes 2 to 8 follow the EXIF orientation values; 1 and any other value return the input as
     * is. When a new bitmap is made, the input is recycled, so callers must use only the returned
     * bitmap. On OutOfMemoryError the original comes back unrecycled.
     */
    public static Bitmap rotateBitmap(String filename, Bitmap bitmap) {
        int rotate = getExifOrientation(filename);
        if (rotate == 1) {
            return bitmap;
        } else {
            Matrix matrix = new Matrix();
            switch(rotate) {
                case 2:
                    matrix.setScale(-1.0F, 1.0F);
                    break;
                case 3:
                    matrix.setRotate(180.0F);
                    break;
                case 4:
                    matrix.setRotate(180.0F);
                    // postScale applies after the rotation, so code 4 turns 180 degrees and then
                    // mirrors horizontally; codes 5 and 7 likewise rotate by 90 or -90 first.
                    matrix.postScale(-1.0F, 1.0F);
                    break;
                case 5:
                    matrix.setRotate(90.0F);
                    matrix.postScale(-1.0F, 1.0F);
                    break;
                case 6:
                    matrix.setRotate(90.0F);
                    break;
                case 7:
                    matrix.setRotate(-90.0F);
                    matrix.postScale(-1.0F, 1.0F);
                    break;
                case 8:
                    matrix.setRotate(-90.0F);
                    break;
                default:
                    return bitmap;
            }

            try {
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                return oriented;
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
                return bitmap;
            }
        }
    }

    /**
     * Looks up ExifInterface, its getAttributeInt method and the TAG_ORIENTATION field by name,
     * then reads the tag with default 1, so a file without the tag also yields 1. Each caught
     * reflection or construction failure is printed, and 1 is returned.
     */
    public static int getExifOrientation(String filepath) {
        int orientation = 1;
        try {
            int version = Build.VERSION.SDK_INT;
            // The reflective lookup runs only at API level ECLAIR or higher; below that the
            // orientation stays 1.
            if (version >= Build.VERSION_CODES.ECLAIR) {
                Class<?> exifInterfaceClass = Class.forName("android.media.ExifInterface");
                Object exifInterface = exifInterfaceClass.getConstructor(String.class).newInstance(filepath);
                Method getAttribute = exifInterfaceClass.getMethod("getAttributeInt", String.class, int.class);
                String orientAttrName = (String) exifInterfaceClass.getField("TAG_ORIENTATION").get(null);
                Integer defaultVal = 1;
                orientation = (Integer) getAttribute.invoke(exifInterface, orientAttrName, defaultVal);
            }
        }  catch (ClassNotFoundException se) {
            se.printStackTrace();
        } catch (SecurityException se) {
            se.printStackTrace();
        } catch (NoSuchMethodException me) {
            me.printStackTrace();
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return orientation;
    }
}

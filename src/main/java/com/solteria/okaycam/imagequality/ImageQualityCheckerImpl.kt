/*
 * Implements ImageQualityChecker with each of the four checks returning false for any bitmap, so
 * no image is reported as blurred, overexposed, too dark or glaring.
 */
package com.solteria.okaycam.imagequality

import android.graphics.Bitmap

internal class ImageQualityCheckerImpl : ImageQualityChecker {

    override fun isBlurred(bitmap: Bitmap): Boolean {
        return false
    }

    override fun isOverExposed(bitmap: Bitmap): Boolean {
        return false
    }

    override fun isTooDark(bitmap: Bitmap): Boolean {
        return false
    }

    override fun isGlarePresent(bitmap: Bitmap): Boolean {
        return false
    }

}

/*
 * Declares four yes-or-no checks on a Bitmap (blur, overexposure, darkness and glare), visible
 * only inside the module.
 */
package com.solteria.okaycam.imagequality

import android.graphics.Bitmap

internal interface ImageQualityChecker {

    fun isBlurred(bitmap: Bitmap): Boolean

    fun isOverExposed(bitmap: Bitmap): Boolean

    fun isTooDark(bitmap: Bitmap): Boolean

    fun isGlarePresent(bitmap: Bitmap): Boolean
}

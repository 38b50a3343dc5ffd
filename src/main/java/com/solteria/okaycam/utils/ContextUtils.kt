/*
 * Converts between density-independent units and pixels for a Context and wraps toast, colour and
 * dimension lookups.
 */
package com.solteria.okaycam.utils

import android.content.Context
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

/**
 * Context extension functions
 */

fun Context.dp(dp: Float) = dp * resources.displayMetrics.density

/**
 * scaledDensity also includes the user's font scale.
 */
fun Context.sp(sp: Float) = sp * resources.displayMetrics.scaledDensity

fun Context.px(px: Float) = px / resources.displayMetrics.density

fun Context.showToast(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, msg, duration).show()
}

fun Context.getCompatColor(@ColorRes color: Int) = ContextCompat.getColor(this, color)

/**
 * Resources.getDimension yields pixels, so this returns the value in dp.
 */
fun Context.getDimension(@DimenRes dimen: Int) = px(resources.getDimension(dimen))

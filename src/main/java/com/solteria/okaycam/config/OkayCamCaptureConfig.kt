/*
 * Parcelable settings for one capture; onImageQuality is nullable and defaults to false.
 */
package com.solteria.okaycam.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class OkayCamCaptureConfig(
    var delay: Int,
    var onFlash: Boolean,
    var outputPath: String?,
    var onImageQuality: Boolean? = false
) : Parcelable

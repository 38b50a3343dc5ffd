/*
 * Holds auto-capture settings, made parcelable by Parcelize so they can pass through Android
 * intents and bundles; init builds a fresh default instance on each call.
 */
package com.solteria.okaycam.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlin.jvm.JvmStatic

@Parcelize
data class OkayCamAutoCaptureConfig(
    var width: Int?,
    var imageQuality: Float,
    var mode: OkayCamAutoCaptureMode?,
    var autoCapture : Boolean?
) : Parcelable {
    companion object {
        @JvmStatic
        fun init(): OkayCamAutoCaptureConfig {
            // Defaults are width 2000, quality 1f, FULL mode and auto-capture on.
            return OkayCamAutoCaptureConfig(
                2000,
                1f,
                OkayCamAutoCaptureMode.FULL,
                true
            )
        }
    }
}

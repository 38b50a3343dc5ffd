/*
 * Holds selfie width and height, made parcelable for passing between Android components.
 */
package com.solteria.okaycam.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlin.jvm.JvmStatic

@Parcelize
data class OkayCamAutoSelfieConfig(
    var width: Int?,
    var height: Int?
) : Parcelable {

    companion object {
        @JvmStatic
        fun init(): OkayCamAutoSelfieConfig {
            // Each call returns a new mutable instance with width 1080 and height 1920.
            return OkayCamAutoSelfieConfig(
                1080,
                1920
            )
        }
    }
}

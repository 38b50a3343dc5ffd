/*
 * Describes a text label's string, color and size as parcelable data.
 */
package com.solteria.okaycam.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class OkayCamLabelConfig(
        var text: String,
        var color: Int,
        var size: Float) : Parcelable

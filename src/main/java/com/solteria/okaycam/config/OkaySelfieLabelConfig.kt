/*
 * Holds mutable text, color and size; @Parcelize generates the Parcelable code from these
 * constructor properties.
 */
package com.solteria.okaycam.config

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class OkaySelfieLabelConfig(
    var text: String, var color: Int, var size: Float
) : Parcelable

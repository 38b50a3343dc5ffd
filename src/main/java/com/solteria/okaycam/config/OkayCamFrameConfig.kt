/*
 * Parcelable frame settings; the untyped content is written as a raw Parcel value.
 */
package com.solteria.okaycam.config

import android.os.Parcelable
import android.util.Size
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

@Parcelize
data class OkayCamFrameConfig (
    var size: Size?,
    var color: Int?,
    var content: @RawValue Any?
) : Parcelable

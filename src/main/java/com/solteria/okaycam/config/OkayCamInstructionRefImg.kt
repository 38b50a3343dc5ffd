/*
 * Holds a caption label and an image whose type Parcel.writeValue must support.
 */
package com.solteria.okaycam.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

@Parcelize
data class OkayCamInstructionRefImg(
        var title: OkayCamLabelConfig,
        var img: @RawValue Any) : Parcelable

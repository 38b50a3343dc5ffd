/*
 * Parcelable instruction with a title, one required and one optional reference image.
 */
package com.solteria.okaycam.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class OkayCamInstruction (
    var title: OkayCamLabelConfig,
    var refImage1: OkayCamInstructionRefImg,
    var refImage2: OkayCamInstructionRefImg?
) : Parcelable

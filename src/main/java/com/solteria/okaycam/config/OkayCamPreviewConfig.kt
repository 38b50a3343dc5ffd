/*
 * Bundles a title, a reference image, a background color and up to three optional instruction
 * labels into one parcelable value.
 */
package com.solteria.okaycam.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

@Parcelize
data class OkayCamPreviewConfig(
        var title: OkayCamLabelConfig,
        var refImage: @RawValue Any,
        var instruction1: OkayCamLabelConfig?,
        var instruction2: OkayCamLabelConfig?,
        var instruction3: OkayCamLabelConfig?,
        var backgroundColor: Int) : Parcelable

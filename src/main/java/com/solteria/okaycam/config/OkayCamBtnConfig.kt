/*
 * Parcelable background and content color values for a button.
 */
package com.solteria.okaycam.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class OkayCamBtnConfig (
    var backgroundColor: Int,
    var contentColor: Int
) : Parcelable

/*
 * Holds background and text color ints in one parcelable value.
 */
package com.solteria.okaycam.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class OkayCamTimerConfig(
        var backgroundColor: Int,
        var textColor: Int) : Parcelable

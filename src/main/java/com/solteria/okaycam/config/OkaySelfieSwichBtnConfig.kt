/*
 * Holds a mutable color and show flag, made Parcelable through @Parcelize on the constructor
 * properties.
 */
package com.solteria.okaycam.config

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class OkaySelfieSwichBtnConfig(var color: Int, var show: Boolean) : Parcelable

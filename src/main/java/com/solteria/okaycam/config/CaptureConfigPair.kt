/*
 * Holds one or two capture configs as a Parcelable.
 */
package com.solteria.okaycam.config

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.LinkedList

@Parcelize
data class CaptureConfigPair(
    var first: OkayCamCaptureConfig,
    var second: OkayCamCaptureConfig?
) : Parcelable {
    /**
     * Returns [first] or [first, second]; a null second is left out rather than added as null.
     */
    fun toList(): LinkedList<OkayCamCaptureConfig> {
        val data = second
        return if (data != null) {
            LinkedList(listOf(first, data))
        } else {
            LinkedList(listOf(first))
        }
    }
}

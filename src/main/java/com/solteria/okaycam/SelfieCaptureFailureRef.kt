/*
 * Exception callback that passes each capture failure to the selfie's onCaptureFailed.
 */
package com.solteria.okaycam

import com.solteria.okaycam.selfie.OkayCamSelfie

class SelfieCaptureFailureRef(private val selfie: OkayCamSelfie) : (Exception) -> Unit {
    override fun invoke(e: Exception) = selfie.onCaptureFailed(e)
}

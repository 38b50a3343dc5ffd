/*
 * Function object that forwards each capture exception to the doc's onCapturingFailed.
 */
package com.solteria.okaycam

import com.solteria.okaycam.cam.OkayCamDoc

class DocCaptureFailureRef(private val doc: OkayCamDoc) : (Exception) -> Unit {
    override fun invoke(e: Exception) = doc.onCapturingFailed(e)
}

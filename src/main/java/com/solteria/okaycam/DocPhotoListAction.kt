/*
 * No-argument callback that hands its stored LinkedList of capture configs to the doc's
 * captureQueue when invoked.
 */
package com.solteria.okaycam

import com.solteria.okaycam.cam.OkayCamDoc
import com.solteria.okaycam.config.OkayCamCaptureConfig
import java.util.LinkedList

class DocPhotoListAction(private val doc: OkayCamDoc, private val photos: LinkedList<OkayCamCaptureConfig>) : () -> Unit {
    override fun invoke() = doc.captureQueue(photos)
}

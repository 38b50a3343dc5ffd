/*
 * Wraps a processFile call on the document as a no-argument action, passing onCapturingFailed and
 * a lambda that queues the stored photo list.
 */
package com.solteria.okaycam

import com.solteria.okaycam.cam.OkayCamDoc
import com.solteria.okaycam.config.OkayCamCaptureConfig
import java.io.File
import java.util.LinkedList

class ProcessFileAction(private val doc: OkayCamDoc, private val file: File, private val photos: LinkedList<OkayCamCaptureConfig>) : () -> Unit {
    override fun invoke() = doc.processFile(file, doc::onCapturingFailed) { doc.captureQueue(photos) }
}

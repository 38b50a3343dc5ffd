package com.solteria.okaycam

import com.solteria.okaycam.cam.OkayCamDoc
import java.util.LinkedList

/**
 * Stores the list reference itself; captureQueue sees its contents at invoke time.
 */
class DocPhotoListAction(private val doc: OkayCamDoc, private val photos: LinkedList<Any>) : () -> Unit {
    override fun invoke() = doc.captureQueue(photos)
}

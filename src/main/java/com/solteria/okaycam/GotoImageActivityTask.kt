/*
 * Wraps the static OkayCamAutoDoc.gotoImageActivity call so a coroutine can pass the processed
 * image paths on to it.
 */
package com.solteria.okaycam

import com.solteria.okaycam.cam.OkayCamAutoDoc

class GotoImageActivityTask(
    private val doc: OkayCamAutoDoc,
    private val images: java.util.ArrayList<String>
) {
    /**
     * Invoked from AutoDocCompletionTask on Dispatchers.Main.
     */
    suspend fun run() {
        OkayCamAutoDoc.gotoImageActivity(doc, images)
    }
}

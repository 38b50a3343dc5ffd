package com.solteria.okaycam

import com.solteria.okaycam.cam.OkayCamAutoDoc

/** Waits 500 ms, then dispatches doc.startCapture() to the main thread. */
internal suspend fun captureAfterDelay(doc: OkayCamAutoDoc) {
    kotlinx.coroutines.delay(500)
    // startCapture is posted to the UI thread once the 500 ms wait ends.
    doc.runOnUiThread { doc.startCapture() }
}

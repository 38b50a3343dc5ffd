package com.solteria.okaycam

import android.graphics.Color
import android.util.Log
import com.solteria.okaycam.cam.OkayCamAutoDoc

/** Waits 1500 ms, then dispatches prepareForBackCapture to the main thread. */
internal suspend fun prepareBackCaptureAfterDelay(doc: OkayCamAutoDoc) {
    // delay suspends without blocking a thread and is cancellable, so cancelling this coroutine
    // during the wait skips the back-side reset.
    kotlinx.coroutines.delay(1500)
    // The view changes in prepareForBackCapture must run on the main thread.
    doc.runOnUiThread { prepareForBackCapture(doc) }
}

/** Resets the GuideFrameView for back-side capture and prompts the user. */
internal fun prepareForBackCapture(doc: OkayCamAutoDoc) {
    doc.guideFrameView.hideSuccess()
    doc.guideFrameView.showCenterIcon(true)
    doc.guideFrameView.flipToBackIcon()
    doc.guideFrameView.changeBorderPaint(Color.WHITE)
    doc.instructionsText.text = "Position Back of ID"
    Log.w("OkayCamAutoDoc", "prepareForBackCapture")
}

/*
 * Waits ten seconds, then shows the capture button and fades it from transparent to opaque over
 * 300 milliseconds.
 */
package com.solteria.okaycam

import android.view.View

import com.solteria.okaycam.cam.OkayCamAutoDoc

import kotlinx.coroutines.delay

class CaptureButtonRevealTask(private val doc: OkayCamAutoDoc) {
    suspend fun run() {
        // Delay suspends without blocking; if the calling coroutine is cancelled first, the button
        // is never revealed.
        delay(10000)

        doc.captureButton.apply {
            alpha = 0f
            visibility = View.VISIBLE
            animate()
                .alpha(1f)
                .setDuration(300)
                .start()
        }
    }
}

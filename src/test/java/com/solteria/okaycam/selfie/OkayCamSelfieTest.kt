/*
 * Tests the manual selfie screen and its ImageActivity review screen under Robolectric. The screen
 * is started from a host with a key that fails the licence check, so it reports refusal and
 * finishes while its views stay usable for the rest of each test. SelfieEnableAction is invoked
 * directly on a JPEG written to the file the screen would generate. `review` then answers the
 * review screen and hands its result back, and `result` holds the latest callback triple.
 */
package com.solteria.okaycam.selfie

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.View
import com.solteria.okaycam.R
import com.solteria.okaycam.SelfieEnableAction
import com.solteria.okaycam.config.OkaySelfieConfig
import com.solteria.okaycam.host
import com.solteria.okaycam.idle
import com.solteria.okaycam.imageView.ImageActivity
import com.solteria.okaycam.launched
import com.solteria.okaycam.launchedController
import com.solteria.okaycam.utils.FileUtils
import com.solteria.okaycam.waitUntil
import com.solteria.okaycam.writeJpeg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OkayCamSelfieTest {

    private var result: Triple<Boolean, String?, Exception?>? = null

    private fun selfie(config: (OkaySelfieConfig) -> Unit = {}): OkayCamSelfie {
        val host = host()
        OkayCamSelfie.start(host, "not-a-key:iad", OkaySelfieConfig.init(host).also(config)) { ok, path, e ->
            result = Triple(ok, path, e)
        }
        return launched(host, OkayCamSelfie::class.java).also { idle() }
    }

    /** Runs the review screen the selfie opened, presses `button` there and hands its result back. */
    private fun review(selfie: OkayCamSelfie, button: Int) {
        // The review screen opens only after background work, so the looper runs until the start
        // appears.
        waitUntil { shadowOf(selfie).peekNextStartedActivity() != null }
        val review = launched(selfie, ImageActivity::class.java)
        review.findViewById<View>(button).performClick()
        shadowOf(selfie).receiveResult(review.intent, shadowOf(review).resultCode, shadowOf(review).resultIntent)
        idle()
    }

    @Test
    fun startFromHostReportsLicenceRefusal() {
        val selfie = selfie()

        assertEquals("not-a-key", selfie.intent.getStringExtra("EXTRA_LICENSE"))
        assertFalse(result!!.first)
        assertNull(result!!.second)
        assertEquals("Invalid license key", result!!.third!!.message)
        assertTrue(selfie.isFinishing)
    }

    @Test
    fun capturedFileIsScaledReviewedAndReported() {
        val selfie = selfie { it.width = 120; it.imageQuality = 0.5f }
        // Clears the licence refusal so that only what follows is checked.
        result = null
        // A 480 x 640 source, so scaling to a width of 120 should give a height of 160.
        val file = writeJpeg(FileUtils.generateFile(selfie), 480, 640)

        // Retake: the review is cancelled, the capture button comes back and nothing is reported.
        selfie.imgCapture.isEnabled = false
        SelfieEnableAction(selfie, file)()
        review(selfie, R.id.fabRepeat)
        assertTrue(selfie.imgCapture.isEnabled)
        assertNull(result)

        SelfieEnableAction(selfie, file)()
        review(selfie, R.id.fabSelect)
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, size)
        // The file is rewritten in place at 120 x 160, and the reported path is that same file's
        // absolute path.
        assertEquals(120 to 160, size.outWidth to size.outHeight)
        assertEquals(Triple(true, file.absolutePath, null), result)
    }

    @Test
    fun leavingWhileProcessingLeavesCaptureUsable() {
        val host = host()
        OkayCamSelfie.start(host, "not-a-key", OkaySelfieConfig.init(host))
        val cam = launchedController(host, OkayCamSelfie::class.java)
        val selfie = cam.get()
        selfie.imgCapture.isEnabled = false // as a tap leaves it
        // After one idle the 3000 x 4000 image is still being processed with the progress overlay
        // showing. Stopping then re-enables capture and hides the overlay.
        SelfieEnableAction(selfie, writeJpeg(FileUtils.generateFile(selfie), 3000, 4000))()
        idle()
        assertEquals(View.VISIBLE, selfie.findViewById<View>(R.id.progress_overlay).visibility)
        cam.pause().stop()
        assertTrue(selfie.imgCapture.isEnabled)
        assertEquals(View.GONE, selfie.findViewById<View>(R.id.progress_overlay).visibility)
    }

    @Test
    fun flipSwitchesLensAndFailedCaptureReportsError() {
        val selfie = selfie()
        result = null

        // Starts at 0; the first flip leaves cameraFacing at 0 and the second sets it to 1.
        assertEquals(0, selfie.initialCameraFacing())
        selfie.onFlipClicked(selfie.imgFlip)
        assertEquals(0, selfie.cameraFacing)
        selfie.onFlipClicked(selfie.imgFlip)
        assertEquals(1, selfie.cameraFacing)

        // A capture with no running camera keeps the button disabled and reports "Camera is not
        // started".
        selfie.onCaptureClicked(selfie.imgCapture)
        idle()
        assertFalse(selfie.imgCapture.isEnabled)
        assertFalse(result!!.first)
        assertNull(result!!.second)
        assertEquals("Camera is not started", result!!.third!!.message)
    }
}

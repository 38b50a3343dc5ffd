/*
 * Drives the automatic document screen under Robolectric, started from a plain host with the
 * camera permission granted, and walks each capture mode's stages through button clicks,
 * main-looper time and direct calls on the screen's detection listener. When the screen opens its
 * review screen, the test builds that screen, confirms it, and hands its result code and intent
 * back to the screen the way the system would. Only then does the host callback fire, and the test
 * checks it through the shared `result` field. The screen's private processor is read by
 * reflection to check the torch and the capture state. Each check relies on the order start,
 * launch, idle, then act.
 */
package com.solteria.okaycam.cam

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.view.PreviewView
import com.solteria.okaycam.R
import com.solteria.okaycam.config.OkayCamAutoCaptureConfig
import com.solteria.okaycam.config.OkayCamAutoCaptureMode
import com.solteria.okaycam.config.OkayCamAutoCaptureMode.*
import com.solteria.okaycam.config.OkayCamConfig
import com.solteria.okaycam.help.HelpActivity
import com.solteria.okaycam.host
import com.solteria.okaycam.idle
import com.solteria.okaycam.imageView.ImageActivityAuto
import com.solteria.okaycam.launched
import com.solteria.okaycam.processor.CameraPreviewListener
import com.solteria.okaycam.processor.CameraProcessor
import com.solteria.okaycam.utils.CameraOverlayAuto
import com.solteria.okaycam.view.GuideFrameView
import com.solteria.okaycam.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OkayCamAutoDocTest {
    /**
     * The last (ok, paths, error) triple the start callback reported, or null if it has not fired
     * yet. Looping tests clear it before each run so that an earlier mode's result can't satisfy
     * the checks.
     */
    private var result: Triple<Boolean, List<String>?, Exception?>? = null

    /**
     * Starts the screen through its public start call with only `mode` and `autoCapture` changed
     * from the init config, builds the activity the host asked to start, and runs pending
     * main-looper work so the first stage is set up before the test acts.
     */
    private fun open(mode: OkayCamAutoCaptureMode, auto: Boolean): OkayCamAutoDoc {
        val host = host()
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        OkayCamAutoDoc.start(host, "key", OkayCamAutoCaptureConfig.init().copy(mode = mode, autoCapture = auto)) { ok, p, e -> result = Triple(ok, p, e) }
        return launched(host, OkayCamAutoDoc::class.java).also { idle() }
    }

    // The processor is private to the screen; no public path reaches the camera it drives.
    private fun processor(doc: OkayCamAutoDoc) =
        OkayCamAutoDoc::class.java.getDeclaredField("processor").apply { isAccessible = true }.get(doc) as CameraProcessor

    private fun text(doc: OkayCamAutoDoc, id: Int) = doc.findViewById<TextView>(id).text.toString()
    private fun frame(doc: OkayCamAutoDoc) = doc.findViewById<GuideFrameView>(R.id.camera_guide_frame)
    /**
     * Checks only that view's own visibility flag, not whether its parents are visible.
     */
    private fun shown(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Walks every mode to the review screen. The expected path count grows by two per stage: the
     * front alone gives 2, adding either the flash or the back stage gives 4, and FULL, which runs
     * both, gives 6.
     */
    @Test
    fun eachModeWalksItsStagesToReviewAndReportsPaths() {
        for ((mode, count) in listOf(FULL to 6, FRONT_BACK to 4, FRONT_WITH_FLASH to 4, FRONT_ONLY to 2)) {
            result = null
            val doc = open(mode, false)
            // Builds a rect from the overlay's box edges. A positive width shows layout has run,
            // and the guide frame must hold exactly the same rect.
            val box = doc.findViewById<CameraOverlayAuto>(R.id.camOverlay).run { RectF(bLeft, bTop, bRight, bBottom) }
            assertTrue(box.width() > 0)
            assertEquals(box, frame(doc).guideFrameRect)
            assertEquals("Position Front of ID", text(doc, R.id.camera_camera_instructions))
            doc.captureButton.performClick()
            assertEquals("Analyzing Front ID...", text(doc, R.id.actionStatus))
            idle()
            // Only FULL runs both extra stages; FRONT_WITH_FLASH adds only the flash stage and
            // FRONT_BACK only the back, so these flags also decide what the review screen shows.
            val flash = mode == FULL || mode == FRONT_WITH_FLASH
            val back = mode == FULL || mode == FRONT_BACK
            // The torch is on straight after the front capture work has run. Once 500 ms pass the
            // status shows the flash capture, and a further idle turns the torch off again.
            if (flash) {
                assertTrue(processor(doc).detectPreview.isTorchOn)
                idle(500)
                assertEquals("Capturing with Flash...", text(doc, R.id.actionStatus))
                idle()
                assertFalse(processor(doc).detectPreview.isTorchOn)
            }
            if (back) {
                // Moves the clock 1500 ms so the delayed switch to the back stage runs before the
                // instruction is checked.
                idle(1500)
                assertEquals("Position Back of ID", text(doc, R.id.camera_camera_instructions))
                doc.captureButton.performClick()
                assertEquals("Analyzing Back ID...", text(doc, R.id.actionStatus))
                idle()
            }
            // The review screen is opened after work on background threads, so one idle is not
            // enough; waitUntil keeps running the looper until a start appears.
            waitUntil { shadowOf(doc).peekNextStartedActivity() != null }
            val review = launched(doc, ImageActivityAuto::class.java)
            assertEquals(flash, shown(review.window.decorView, R.id.viewFrontFlash))
            assertEquals(back, shown(review.window.decorView, R.id.viewBack))
            review.findViewById<View>(R.id.btnConfirmContinue).performClick()
            // Pops the request the screen made for the review screen and returns that screen's
            // result code and intent against it, which is what triggers the host callback.
            val request = shadowOf(doc).nextStartedActivityForResult.intent
            shadowOf(doc).receiveResult(request, shadowOf(review).resultCode, shadowOf(review).resultIntent)
            idle()
            assertTrue(result!!.first)
            assertEquals(count, result!!.second!!.size)
            // Every reported path must name a file with at least one byte in it.
            assertTrue(result!!.second!!.all { File(it).length() > 0 })
            assertTrue(doc.isFinishing)
        }
    }

    /**
     * Shows that OkayCamDoc, given a config with autoCapture on, opens OkayCamAutoDoc instead and
     * carries width, quality, mode and autoCapture over into EXTRA_CONFIG.
     */
    @Test
    fun okayCamDocWithAutoCaptureHandsAutoConfigAndStableDetectionCaptures() {
        val host = host()
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        val config = OkayCamConfig.init(host).apply { autoCapture = true; mode = FRONT_ONLY; width = 900; imageQuality = 0.5f }
        OkayCamDoc.start(host, "key:iad", config)
        val doc = launched(host, OkayCamAutoDoc::class.java)
        idle()
        assertEquals(OkayCamAutoCaptureConfig(900, 0.5f, FRONT_ONLY, true), doc.intent.getParcelableExtra<OkayCamAutoCaptureConfig>("EXTRA_CONFIG"))

        // With auto-capture on, the manual button starts hidden and only shows after 10 s of
        // looper time.
        assertEquals(View.INVISIBLE, doc.captureButton.visibility)
        idle(10_000)
        assertEquals(View.VISIBLE, doc.captureButton.visibility)

        // Calls the listener directly in place of the processor. With auto-capture on, a stable
        // detection turns the frame green and starts the front analysis; in FRONT_ONLY that leads
        // straight to review with 2 images.
        doc.processListener.onDetectionIsStable()
        assertEquals(Color.GREEN, frame(doc).borderPaint.color)
        assertEquals("Analyzing Front ID...", text(doc, R.id.actionStatus))
        idle()
        waitUntil { shadowOf(doc).peekNextStartedActivity() != null }
        val review = shadowOf(doc).nextStartedActivity
        assertEquals(ImageActivityAuto::class.java.name, review.component!!.className)
        assertEquals(2, review.getStringArrayListExtra("EXTRA_IMG_LIST")!!.size)
    }

    @Test
    fun detectionStatusesShowMessagesAndBorderColours() {
        val doc = open(FULL, false)
        val statuses = listOf("Hold still" to Color.GREEN, "Move device closer" to Color.RED, "Move device farther" to Color.RED,
            "Glare Detected" to Color.RED, "Over Tilted" to Color.RED, "Align ID within frame" to Color.RED)
        // Status codes start at 1 for "Hold still", hence i + 1; code 0 is kept for clearing the
        // message, as checked next.
        statuses.forEachIndexed { i, (message, colour) ->
            doc.processListener.onDetectionStatus(i + 1)
            assertEquals(message, text(doc, R.id.camera_camera_error))
            assertTrue(shown(doc.window.decorView, R.id.camera_camera_error))
            assertEquals(colour, frame(doc).borderPaint.color)
        }
        // Status 0 hides the message and sets the border back to white.
        doc.processListener.onDetectionStatus(0)
        assertFalse(shown(doc.window.decorView, R.id.camera_camera_error))
        assertEquals(Color.WHITE, frame(doc).borderPaint.color)

        // With auto-capture off a stable detection only turns the frame green.
        doc.processListener.onDetectionIsStable()
        assertEquals(Color.GREEN, frame(doc).borderPaint.color)
        assertFalse(shown(doc.window.decorView, R.id.actionStatus))
    }

    /**
     * A null capture during the back stage must drop the saved front and send the flow back to the
     * front stage.
     */
    @Test
    fun nullCaptureShowsImageMissingAndReturnsToFront() {
        val doc = open(FRONT_BACK, false)
        doc.captureButton.performClick()
        idle()
        idle(1500)
        assertEquals("Position Back of ID", text(doc, R.id.camera_camera_instructions))

        val processor = processor(doc)
        // A second listener built over the same processor, screen, preview and frame reaches the
        // same state as the live one, so passing null here acts on the running flow.
        CameraPreviewListener(processor, doc, doc.findViewById<PreviewView>(R.id.camera_preview), frame(doc)).capturedImage(null)
        val error = doc.findViewById<TextView>(R.id.camera_camera_error)
        assertEquals("Capture error. Image Missing", error.text.toString())
        assertEquals(Color.RED, error.currentTextColor)
        assertEquals(View.VISIBLE, error.visibility)
        // After the error the processor holds no front capture and the instructions ask for the
        // front again; the next click starts a new front analysis.
        assertFalse(processor.state.hasCaptureFront())
        assertEquals("Position Front of ID", text(doc, R.id.camera_camera_instructions))
        doc.captureButton.performClick()
        assertEquals("Analyzing Front ID...", text(doc, R.id.actionStatus))
    }

    @Test
    fun backReportsUserCancelled() {
        // Both the screen's own back button and the system back dispatcher must report ok false,
        // no paths and a "User cancelled" error, then finish.
        for (press in listOf<(OkayCamAutoDoc) -> Unit>({ it.findViewById<View>(R.id.camera_back_button).performClick() },
            { it.onBackPressedDispatcher.onBackPressed() })) {
            result = null
            val doc = open(FULL, true)
            press(doc)
            idle()
            assertFalse(result!!.first)
            assertNull(result!!.second)
            assertEquals("User cancelled", result!!.third!!.message)
            assertTrue(doc.isFinishing)
        }
    }

    @Test
    fun helpOpensGuidanceWithWayBack() {
        // Help opens HelpActivity showing the help_doc string, and its back image finishes it.
        val doc = open(FULL, true)
        doc.findViewById<View>(R.id.help).performClick()
        val help = launched(doc, HelpActivity::class.java)
        assertEquals(doc.getString(R.string.help_doc), help.findViewById<TextView>(R.id.txtHelp).text.toString())
        help.findViewById<View>(R.id.imgBack).performClick()
        assertTrue(help.isFinishing)
    }

    @Test
    fun reviewOpenedWithoutPathsShowsNoImage() {
        // An intent with no extras builds a review screen that stays open and leaves the front
        // icon without a drawable.
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageActivityAuto::class.java)
        val review = Robolectric.buildActivity(ImageActivityAuto::class.java, intent).setup().get()
        assertFalse(review.isFinishing)
        assertNull(review.findViewById<ImageView>(R.id.imgFrontIcon).drawable)
    }

    @Test
    fun guideFrameShowsFrontIconAgainAfterFlipAndReset() {
        // After the front capture and the timed flip, the frame shows the back icon. Resetting to
        // front gives it a centre icon again.
        val doc = open(FRONT_BACK, false)
        doc.captureButton.performClick()
        idle()
        idle(1500)
        idle(1000) // the flip to the back icon runs to its end
        val frame = frame(doc)
        assertTrue(frame.showingBackIcon)
        frame.resetToFront() // as onStart does when the screen comes back
        assertNotNull(frame.centerIcon)
        // Drawing into a bitmap the size of the frame, after asking for the back icon again, must
        // not throw; frame.width is non-zero only because layout has run.
        frame.showBackIcon(true)
        frame.draw(Canvas(Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)))
    }
}

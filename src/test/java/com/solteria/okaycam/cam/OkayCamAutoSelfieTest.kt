/*
 * Tests the automatic selfie screen under Robolectric with native graphics. A host starts the
 * screen, and the test keeps it as a controller so it can pause, stop, restart and destroy it.
 * Landmark results built by `face` go straight into the screen's private liveness processor, read
 * by reflection, so timing and status rules can be driven exactly. The `review` helper leaves the
 * camera for the review screen and comes back as the system would, and `result` keeps the latest
 * callback triple. Separate tests check FaceDetectionProcessor's codes on fixed view, oval and
 * image sizes, the oval overlay's painting, and the landmarker's release on destroy.
 */
package com.solteria.okaycam.cam

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.Size
import android.view.View
import android.widget.TextView
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import com.solteria.okaycam.R
import com.solteria.okaycam.config.OkayCamAutoSelfieConfig
import com.solteria.okaycam.helpSelfie.HelpSelfieActivity
import com.solteria.okaycam.host
import com.solteria.okaycam.idle
import com.solteria.okaycam.imageView.ImageActivityAutoSelfie
import com.solteria.okaycam.launched
import com.solteria.okaycam.launchedController
import com.solteria.okaycam.processor.FaceDetectionProcessor
import com.solteria.okaycam.processor.LivenessDetectionProcessor
import com.solteria.okaycam.utils.CameraOverlayAutoOval
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Optional

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OkayCamAutoSelfieTest {

    /**
     * Stays null until the start callback fires; the retake and close loop relies on it staying
     * null.
     */
    private var result: Triple<Boolean, String?, Exception?>? = null

    /** A face the oval holds, spanning the whole frame so its area passes. */
    private val still = face(0.25f, 0.75f, 0.3f, 0.7f, wide = true)

    /** The camera started from a host through start(), kept as a controller to stop and restart it. */
    private fun camera(width: Int = 1080): ActivityController<OkayCamAutoSelfie> {
        val host = host()
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        OkayCamAutoSelfie.start(host, "key", OkayCamAutoSelfieConfig.init().apply { this.width = width }) { ok, path, e ->
            result = Triple(ok, path, e)
        }
        // Runs 300 ms of delayed main-looper work after launch so the screen is set up before a
        // test feeds it faces.
        return launchedController(host, OkayCamAutoSelfie::class.java).also { idle(300) }
    }

    /** Opens the review screen the camera started, presses `button`, and returns to the camera. */
    private fun review(cam: ActivityController<OkayCamAutoSelfie>, button: Int): ImageActivityAutoSelfie {
        // Stops the camera before the review screen is built, as covering it would. After the
        // result is handed back, restart, start and resume bring the camera through onStart again.
        cam.pause().stop()
        val review = launched(cam.get(), ImageActivityAutoSelfie::class.java)
        review.findViewById<View>(button).performClick()
        assertTrue(review.isFinishing)
        shadowOf(cam.get()).receiveResult(review.intent, shadowOf(review).resultCode, shadowOf(review).resultIntent)
        cam.restart().start().resume()
        idle()
        return review
    }

    /**
     * A face whose extent landmarks (93, 323 across, 10, 152 down) lie at the given normalised
     * places, the rest at the centre or, when `wide`, spanning the frame; `m8` tilts the pitch and
     * `m9` the roll of an otherwise identity transformation matrix.
     */
    private fun face(x1: Float, x2: Float, y1: Float, y2: Float, wide: Boolean = false, m8: Float = 0f, m9: Float = 0f): FaceLandmarkerResult {
        // 478 landmarks, all at the centre by default, so only the ones set below move the face's
        // extent.
        val marks = MutableList(478) { NormalizedLandmark.create(0.5f, 0.5f, 0f) }
        marks[93] = NormalizedLandmark.create(x1, 0.5f, 0f)
        marks[323] = NormalizedLandmark.create(x2, 0.5f, 0f)
        marks[10] = NormalizedLandmark.create(0.5f, y1, 0f)
        marks[152] = NormalizedLandmark.create(0.5f, y2, 0f)
        // Landmarks 0 and 1 at opposite corners make the landmarks as a whole span the entire
        // frame.
        if (wide) {
            marks[0] = NormalizedLandmark.create(0f, 0f, 0f)
            marks[1] = NormalizedLandmark.create(1f, 1f, 0f)
        }
        // it % 5 == 0 picks indices 0, 5, 10 and 15, the diagonal of a 4x4 matrix, giving identity
        // before entries 8 and 9 are set.
        val matrix = FloatArray(16) { if (it % 5 == 0) 1f else 0f }.also { it[8] = m8; it[9] = m9 }
        return FaceLandmarkerResult.create(listOf(marks), Optional.of(listOf(matrix)), 0L)
    }

    private fun ActivityController<OkayCamAutoSelfie>.processor() =
        OkayCamAutoSelfie::class.java.getDeclaredField("processor").apply { isAccessible = true }.get(get()) as LivenessDetectionProcessor

    /** Hands a landmark result to the camera's processor, as the landmarker would on finding a face. */
    private fun ActivityController<OkayCamAutoSelfie>.detect(result: FaceLandmarkerResult) {
        processor().landmarkProcessor.handleResult(result, null)
    }

    /**
     * Peeks without popping, so the started class name (or null) can be checked more than once.
     */
    private fun ActivityController<OkayCamAutoSelfie>.started() = shadowOf(get()).peekNextStartedActivity()?.component?.className

    /**
     * A configured width of 300 gives a saved JPEG of 300 x 400, a 3:4 shape. Confirming reports
     * that path and finishes the camera.
     */
    @Test
    fun captureButtonSavesScaledSelfieAndConfirmReportsPath() {
        val cam = camera(width = 300)
        cam.get().findViewById<View>(R.id.camera_capture_button).performClick()

        val review = review(cam, R.id.btnConfirm)
        val path = review.imageList.single()
        assertTrue(path.endsWith(".jpg"))
        val saved = File(path).inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(300 to 400, saved.width to saved.height)
        assertEquals(300, review.previewImage.drawable.intrinsicWidth)
        assertEquals(Triple(true, path, null), result)
        assertTrue(cam.get().isFinishing)
    }

    /**
     * Timeline: a still face at 0 ms, then a wider face at 1000 ms changes the status, and nothing
     * starts by 2500 ms. Next, still faces at 0 and 1000 ms leave nothing started at 1900 ms, and
     * review starts at 2000. A repeat of the same status does not restart the countdown.
     */
    @Test
    fun faceHeldStillTwoSecondsCapturesAndOtherStatusStopsCountdown() {
        val cam = camera()
        cam.detect(still)
        assertEquals(View.INVISIBLE, cam.get().findViewById<View>(R.id.camera_capture_button).visibility)
        idle(1000)
        cam.detect(face(0.1f, 0.75f, 0.3f, 0.7f, wide = true))
        idle(1500)
        assertNull(cam.started())

        cam.detect(still)
        idle(1000)
        cam.detect(still)
        idle(900)
        assertNull(cam.started())
        idle(100)
        assertEquals(ImageActivityAutoSelfie::class.java.name, cam.started())
    }

    @Test
    fun retakeAndCloseReturnToCameraHelpOpensGuidanceBackCancels() {
        val cam = camera()
        // Retake and close each finish the review, but the camera stays open and no result is
        // reported, so a still face can capture again on the next pass.
        for (button in listOf(R.id.btnRetake, R.id.btnClose)) {
            cam.detect(still)
            // Holding the still face for the full 2000 ms lets the countdown capture and open
            // review.
            idle(2000)
            review(cam, button)
            assertFalse(cam.get().isFinishing)
            assertNull(result)
        }

        cam.get().findViewById<View>(R.id.help).performClick()
        val help = launched(cam.get(), HelpSelfieActivity::class.java)
        assertEquals(help.getString(R.string.help_selfie), help.findViewById<TextView>(R.id.txtHelp).text.toString())
        help.findViewById<View>(R.id.imgBack).performClick()
        assertTrue(help.isFinishing)

        cam.get().onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(false to null, result!!.first to result!!.second)
        assertEquals("User cancelled", result!!.third!!.message)
        assertTrue(cam.get().isFinishing)
    }

    /**
     * On a 1024 square image and view with a 512 oval, a face spanning 0.25 to 0.75 covers 512 px
     * and gives 0. Spans of 448 px (9/32 to 23/32) give 1 and 384 px give 6. A 640 px width (x1
     * 0.125) gives 8. Pitch ±0.5 gives 2 or 3, and roll -0.5 or 0.5 gives 4 or 5.
     */
    @Test
    fun faceCodesFollowOvalRotationAndAreaRules() {
        val check = FaceDetectionProcessor().apply {
            setViewSize(Size(1024, 1024)); setOvalSize(Size(512, 512)); setImageSize(Size(1024, 1024))
        }
        fun code(y1: Float, y2: Float, x1: Float = 0.25f, m8: Float = 0f, m9: Float = 0f) =
            check.checkDetectedFace(face(x1, 0.75f, y1, y2, m8 = m8, m9 = m9))
        assertEquals(0, code(0.25f, 0.75f))
        assertEquals(1, code(9 / 32f, 23 / 32f))
        assertEquals(6, code(5 / 16f, 11 / 16f))
        assertEquals(8, code(0.25f, 0.75f, x1 = 0.125f))
        assertEquals(2, code(0.25f, 0.75f, m8 = 0.5f))
        assertEquals(3, code(0.25f, 0.75f, m8 = -0.5f))
        assertEquals(4, code(0.25f, 0.75f, m9 = -0.5f))
        assertEquals(5, code(0.25f, 0.75f, m9 = 0.5f))

        // A 3:4 frame fills a taller view cropped at the sides, so the oval on screen spans a
        // narrower share of the frame's width.
        val tall = FaceDetectionProcessor().apply {
            // Filling 1920 px high from a 640 image scales by 3, so the frame shows 1440 px wide
            // and the 540 oval covers 0.375 of its width. A 0.48-wide face gives 8; a 0.36-wide
            // face gives 6.
            setViewSize(Size(1080, 1920)); setOvalSize(Size(540, 960)); setImageSize(Size(480, 640))
        }
        assertEquals(8, tall.checkDetectedFace(face(0.26f, 0.74f, 0.3f, 0.7f)))
        assertEquals(6, tall.checkDetectedFace(face(0.32f, 0.68f, 0.3f, 0.7f)))
    }

    @Test
    fun ovalOverlayShowsTheLayerItJustPainted() {
        // Pixel (0, 0) lies outside the oval, so its alpha shows whether the dimming layer was
        // painted: 0 when hidden, 230 when shown.
        val overlay = camera().get().findViewById<CameraOverlayAutoOval>(R.id.camOverlay)
        fun cornerAlpha() = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
            .also { overlay.draw(Canvas(it)) }.getPixel(0, 0).let(Color::alpha)
        overlay.showOverlay = false
        assertEquals(0, cornerAlpha())
        overlay.showOverlay = true
        assertEquals(230, cornerAlpha())
    }

    @Test
    fun destroyReleasesTheLandmarker() {
        // Destroying the screen must set the processor's landmarkProcessor to null.
        val cam = camera()
        val processor = cam.processor()
        assertNotNull(processor.landmarkProcessor)
        cam.pause().stop().destroy()
        assertNull(processor.landmarkProcessor)
    }
}

/*
 * Tests the manual document screen and its ImageActivity review screen under Robolectric with
 * native graphics. Most tests start the screen with a key that fails the licence check, so it
 * reports refusal and finishes, yet its views and actions remain usable; `docBehindCheck` clears
 * `result` afterwards. Capture steps run by invoking DocPhotoListAction and ProcessFileAction
 * directly with a queue of steps. The review screen is built from intents holding paths to JPEGs
 * written into filesDir, and its result code and intent are returned to the screen the way the
 * system would.
 */
package com.solteria.okaycam.cam

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.solteria.okaycam.CameraOrientationListener
import com.solteria.okaycam.DocPhotoListAction
import com.solteria.okaycam.ProcessFileAction
import com.solteria.okaycam.R
import com.solteria.okaycam.config.OkayCamConfig
import com.solteria.okaycam.config.OkayCamLabelConfig
import com.solteria.okaycam.config.OkayCamPreviewConfig
import com.solteria.okaycam.host
import com.solteria.okaycam.idle
import com.solteria.okaycam.imageView.ImageActivity
import com.solteria.okaycam.imageView.ImageActivity.Companion.EXTRA_IMG_LIST
import com.solteria.okaycam.imageView.ImagePagerAdapter
import com.solteria.okaycam.imageView.ImageViewFragment
import com.solteria.okaycam.imageView.InstructionDialog
import com.solteria.okaycam.launched
import com.solteria.okaycam.launchedController
import com.solteria.okaycam.utils.BitmapUtils
import com.solteria.okaycam.waitUntil
import com.solteria.okaycam.writeJpeg
import java.io.File
import java.util.LinkedList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OkayCamDocTest {

    @Test
    fun startFromHostReportsLicenceRefusal() {
        val host = host()
        var result: Triple<Boolean, List<String>?, Exception?>? = null
        // The key goes in with ":iad" after it. The check below shows only the part before the
        // colon reaches EXTRA_LICENSE.
        OkayCamDoc.start(host, "not-a-key:iad", OkayCamConfig.init(host)) { ok, paths, e -> result = Triple(ok, paths, e) }

        val doc = launched(host, OkayCamDoc::class.java)
        idle()

        assertEquals("not-a-key", doc.intent.getStringExtra("EXTRA_LICENSE"))
        assertFalse(result!!.first)
        assertNull(result!!.second)
        assertEquals("Invalid license key", result!!.third!!.message)
        assertTrue(doc.isFinishing)
    }

    /**
     * Shared with the helpers below; null means the callback has not fired since the last reset.
     */
    private var result: Triple<Boolean, List<String>?, Exception?>? = null

    /** Starts the screen from a host: the licence check refuses, and the test goes on behind it. */
    private fun docBehindCheck(setUp: OkayCamConfig.() -> Unit = {}): OkayCamDoc {
        val host = host()
        OkayCamDoc.start(host, "not-a-key", OkayCamConfig.init(host).apply(setUp)) { ok, paths, e -> result = Triple(ok, paths, e) }
        val doc = launched(host, OkayCamDoc::class.java)
        idle()
        // Clears the refusal the check already reported, so later asserts see only what the test's
        // own actions cause.
        result = null
        return doc
    }

    /**
     * Adds EXTRA_IMG_LIST only when paths are given. review() with no images therefore sends no
     * list at all, unlike an explicit empty list.
     */
    private fun review(vararg images: String, extras: Intent.() -> Unit = {}): ImageActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageActivity::class.java)
        if (images.isNotEmpty()) intent.putStringArrayListExtra(EXTRA_IMG_LIST, ArrayList(images.toList()))
        return Robolectric.buildActivity(ImageActivity::class.java, intent.apply(extras)).setup().get()
    }

    private fun image(name: String, w: Int = 100, h: Int = 200) =
        writeJpeg(File(RuntimeEnvironment.getApplication().filesDir, name), w, h).path

    /**
     * Running the flash step hides the torch button, counts down to "1" with the counter
     * background shown, and then reports the capture failure. After that the count text is cleared
     * and the background hidden.
     */
    @Test
    fun flashStepCountsDownThenReportsCaptureFailure() {
        val doc = docBehindCheck { torchBtnEnabled = true }
        val torch = doc.findViewById<View>(R.id.torch)
        val count = doc.findViewById<TextView>(R.id.txtCount)
        assertEquals(View.VISIBLE, torch.visibility)
        // The default flash step, its 5 s delay cut to 1 s.
        DocPhotoListAction(doc, LinkedList(listOf(doc.mConfig.captureConfig.second!!.copy(delay = 1))))()

        assertEquals(View.GONE, torch.visibility)
        // The countdown advances through posted work, so the looper is run until the text reads
        // "1".
        waitUntil { count.text.toString() == "1" }
        assertEquals(View.VISIBLE, doc.findViewById<View>(R.id.imgCounterBg).visibility)
        waitUntil { result != null }
        idle()
        assertEquals("", count.text.toString())
        assertEquals(View.GONE, doc.findViewById<View>(R.id.imgCounterBg).visibility)
        assertFalse(result!!.first)
        assertNull(result!!.second)
        assertEquals("Camera is not started", result!!.third!!.message)
    }

    /**
     * Stopping the screen mid-countdown must re-enable the capture button that the tap disabled.
     */
    @Test
    fun leavingDuringCountdownLeavesCaptureUsable() {
        val host = host()
        OkayCamDoc.start(host, "not-a-key", OkayCamConfig.init(host))
        val cam = launchedController(host, OkayCamDoc::class.java)
        val capture = cam.get().findViewById<View>(R.id.imgCapture).apply { isEnabled = false } // as a tap leaves it
        DocPhotoListAction(cam.get(), LinkedList(listOf(cam.get().mConfig.captureConfig.second!!)))()
        cam.pause().stop()
        assertTrue(capture.isEnabled)
    }

    @Test
    fun retakeReturnsToCameraWithoutResult() {
        val doc = docBehindCheck { torchBtnEnabled = true }
        val torch = doc.findViewById<View>(R.id.torch)
        torch.visibility = View.GONE // as the flash step leaves it
        doc.gotoImageActivity(arrayListOf(image("shot.jpg")))
        // Peeked rather than popped, so launched() can still take it off the queue and the same
        // request can be answered later.
        val request = shadowOf(doc).peekNextStartedActivity()
        val review = launched(doc, ImageActivity::class.java)

        // Repeat finishes the review; handing that back reports nothing to the host and shows the
        // torch button again.
        review.fabRepeat.performClick()
        assertTrue(review.isFinishing)
        shadowOf(doc).receiveResult(request, shadowOf(review).resultCode, shadowOf(review).resultIntent)
        idle()
        assertNull(result)
        assertEquals(View.VISIBLE, torch.visibility)
    }

    @Test
    fun reviewShowsPreviewConfigAndConfirmsOneImageWith103() {
        val title = OkayCamLabelConfig("Check the photo", Color.WHITE, 14f)
        // Positional preview config: title, border drawable, first instruction, two unset entries,
        // then a black colour.
        val preview = OkayCamPreviewConfig(title, R.drawable.border, title.copy(text = "No glare"), null, null, Color.BLACK)
        val shot = image("one.jpg")
        val review = review(shot) { putExtra(ImageActivity.EXTRA_PREVIEW_CONFIG, preview) }

        assertEquals(View.VISIBLE, review.previewLayout.visibility)
        assertEquals("Check the photo", review.titlePreview.text.toString())
        assertEquals("No glare", review.instruction1.text.toString())
        assertEquals(1, review.viewPagerDoc.adapter!!.itemCount)
        idle()
        val page = review.supportFragmentManager.fragments.filterIsInstance<ImageViewFragment>().single()
        waitUntil { page.imgView.drawable != null }
        review.fabSelect.performClick()
        // Confirming a single image returns result code 103, with the same one path in
        // EXTRA_IMG_LIST.
        assertEquals(103, shadowOf(review).resultCode)
        assertEquals(listOf(shot), shadowOf(review).resultIntent.getStringArrayListExtra(EXTRA_IMG_LIST))
    }

    @Test
    fun reviewWithQualityStatusHidesConfirm() {
        // A quality status text is shown in its label, and the confirm button is then not visible
        // (GONE or INVISIBLE).
        val review = review(image("a.jpg"), image("b.jpg")) { putExtra(ImageActivity.EXTRA_STATUS_CHECK, "Image is too blurry.") }
        idle()

        assertEquals(View.VISIBLE, review.lblImageQualityStatus.visibility)
        assertEquals("Image is too blurry.", review.lblImageQualityStatus.text.toString())
        assertTrue(review.fabSelect.visibility != View.VISIBLE)
    }

    @Test
    fun reviewWithoutImagesFinishesWithToast() {
        // With no list the review screen shows a toast and finishes; an empty list instead builds
        // an adapter with zero pages.
        val review = review()

        assertTrue(review.isFinishing)
        assertEquals("Images not found", ShadowToast.getTextOfLatestToast())
        val empty = review { putStringArrayListExtra(EXTRA_IMG_LIST, arrayListOf()) }
        assertEquals(0, empty.viewPager.adapter!!.itemCount)
    }

    @Test
    fun pagesBuiltAgainAfterTheLastAreNotMarkedLast() {
        // With six images, position 2 is marked last. Building position 0 again afterwards does
        // not carry the flag.
        val shots = List(6) { image("p$it.jpg") }
        val pages = ImagePagerAdapter(review(*shots.toTypedArray()), shots, true)
        fun last(position: Int) = pages.createFragment(position).requireArguments().getBoolean(ImageViewFragment.EXTRA_LAST_PIC)
        assertTrue(last(2))
        assertFalse(last(0))
    }

    @Test
    fun queueCropsCameraFilesOpensReviewAndConfirmReportsPaths() {
        // Crop and preview instructions on; the check below relies on the instruction dialog that
        // showPreviewInstruction leads to.
        val doc = docBehindCheck { crop = true; showPreviewInstruction = true }
        // The device is turned (100 degrees snaps to 270), so the photo handed on last gets turned.
        CameraOrientationListener(doc).onOrientationChanged(100)
        val shots = listOf(image("front.jpg", 1000, 2000), image("back.jpg", 1000, 2000))
        doc.mPhotos.addAll(shots)
        // With an empty queue of later steps, processing this file is the last step, so it goes on
        // to crop the files and open review.
        ProcessFileAction(doc, File(shots[1]), LinkedList())()
        idle()
        waitUntil { shadowOf(doc).peekNextStartedActivity() != null }

        val request = shadowOf(doc).peekNextStartedActivity()
        val paths = request.getStringArrayListExtra(EXTRA_IMG_LIST)!!
        // The list holds the two crops first, then the originals. The front crop keeps 700 x 800
        // of 1000 x 2000, while the turned back becomes 2000 x 1000 and crops to 1400 x 400.
        assertEquals(shots, paths.drop(2))
        // Central crop keeps 70% of the width and 40% of the height.
        assertEquals(listOf(700 to 800, 1400 to 400), paths.take(2).map { BitmapUtils.getDimension(it) })

        val review = launched(doc, ImageActivity::class.java)
        idle()
        // The review screen pages through only the two crops; the first page shows the first crop
        // with its forward arrow.
        assertEquals(2, review.viewPager.adapter!!.itemCount)
        val page = review.supportFragmentManager.fragments.filterIsInstance<ImageViewFragment>().first()
        assertEquals(paths[0], page.requireArguments().getString(ImageViewFragment.EXTRA_PATH))
        assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.imgForward).visibility)
        waitUntil { page.imgView.drawable != null }
        assertTrue(review.supportFragmentManager.findFragmentByTag("DIALOG") is InstructionDialog)
        review.fabSelect.performClick()
        shadowOf(doc).receiveResult(request, shadowOf(review).resultCode, shadowOf(review).resultIntent)
        idle()
        // Confirming hands back all four paths, crops and originals, with ok true and no error.
        assertEquals(Triple(true, paths, null), result)
    }
}

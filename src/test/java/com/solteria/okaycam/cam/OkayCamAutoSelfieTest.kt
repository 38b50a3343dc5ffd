package com.solteria.okaycam.cam

import android.graphics.BitmapFactory
import android.widget.TextView
import com.solteria.okaycam.R
import com.solteria.okaycam.config.OkayCamAutoSelfieConfig
import com.solteria.okaycam.helpSelfie.HelpSelfieActivity
import com.solteria.okaycam.host
import com.solteria.okaycam.idle
import com.solteria.okaycam.imageView.ImageActivityAutoSelfie
import com.solteria.okaycam.launched
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OkayCamAutoSelfieTest {

    private var result: Triple<Boolean, String?, Exception?>? = null

    private fun camera(width: Int = 1080): OkayCamAutoSelfie {
        val host = host()
        OkayCamAutoSelfie.start(host, "key", OkayCamAutoSelfieConfig.init().apply { this.width = width }) { ok, path, e ->
            result = Triple(ok, path, e)
        }
        return launched(host, OkayCamAutoSelfie::class.java).also { idle(300) }
    }

    /** Opens the review screen the camera started and hands its answer back to the camera. */
    private fun review(cam: OkayCamAutoSelfie, button: Int): ImageActivityAutoSelfie {
        val review = launched(cam, ImageActivityAutoSelfie::class.java)
        review.findViewById<android.view.View>(button).performClick()
        assertTrue(review.isFinishing)
        shadowOf(cam).receiveResult(review.intent, shadowOf(review).resultCode, shadowOf(review).resultIntent)
        idle()
        return review
    }

    @Test
    fun captureButtonSavesScaledSelfieAndConfirmReportsPath() {
        val cam = camera(width = 300)
        cam.findViewById<android.view.View>(R.id.camera_capture_button).performClick()

        val review = review(cam, R.id.btnConfirm)
        val path = review.imageList.single()
        assertTrue(path.endsWith(".jpg"))
        val saved = File(path).inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(300 to 400, saved.width to saved.height)
        assertEquals(300, review.previewImage.drawable.intrinsicWidth)
        assertEquals(Triple(true, path, null), result)
        assertTrue(cam.isFinishing)
    }
}

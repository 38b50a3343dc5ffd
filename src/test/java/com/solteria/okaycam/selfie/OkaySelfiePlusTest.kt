/*
 * Tests the liveness selfie activity on a Robolectric JVM with native graphics. Licence strings
 * with a bad key, or without the expected colon layout, are refused through the start callback. A
 * JPEG-format capture image converts to a bitmap of the same size. Each refusal starts the
 * activity from a host, looks up the launched activity and drains the looper with idle() before it
 * checks the callback and the finishing state.
 */
package com.solteria.okaycam.selfie

import android.graphics.Bitmap
import com.solteria.okaycam.host
import com.solteria.okaycam.idle
import com.solteria.okaycam.launched
import com.solteria.okaycam.utils.ImageConverter
import net.idrnd.face.iad.capture.Image
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OkaySelfiePlusTest {

    /** Starts the liveness selfie from a host; asserts it reports (false, null, e) and finishes; returns e's message. */
    private fun refusal(license: String): String? {
        val host = host()
        var result: Triple<Boolean, String?, Exception?>? = null
        OkaySelfiePlus.start(host, license) { ok, json, e -> result = Triple(ok, json, e) }
        val plus = launched(host, OkaySelfiePlus::class.java)
        idle()
        // Comparing the first two parts as a pair checks the false flag and the absent JSON in one
        // assertion, and result!! fails the test if the callback never fired.
        assertEquals(false to null, result!!.first to result!!.second)
        assertTrue(plus.isFinishing)
        return result!!.third!!.message
    }

    @Test
    fun startFromHostReportsInvalidLicenseKey() {
        assertEquals("Invalid license key", refusal("not-a-key:iad"))
        // An empty key before the colon still gives the key message, not the format message.
        assertEquals("Invalid license key", refusal(":iad"))
    }

    @Test
    fun licenseWithoutOneColonReportsInvalidFormat() {
        // A string with no colon at all gives the format message instead of the key message.
        assertEquals("Invalid license format", refusal("no-colon"))
    }

    @Test
    fun jpegSelfieConvertsToBitmap() {
        val jpeg = ByteArrayOutputStream()
        // A blank 40x30 bitmap compressed to JPEG gives real JPEG bytes, and the converter must
        // decode them back to 40x30.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
        val image = Image(Image.Format.JPEG, listOf(Image.Plane(ByteBuffer.wrap(jpeg.toByteArray()))))

        val bitmap = ImageConverter.convertIdrndImageToBitmap(image)

        assertEquals(40 to 30, bitmap.width to bitmap.height)
    }
}

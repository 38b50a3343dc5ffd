package com.solteria.okaycam.selfie

import com.solteria.okaycam.config.OkaySelfieConfig
import com.solteria.okaycam.host
import com.solteria.okaycam.idle
import com.solteria.okaycam.launched
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OkayCamSelfieTest {

    private var result: Triple<Boolean, String?, Exception?>? = null

    private fun selfie(): OkayCamSelfie {
        val host = host()
        OkayCamSelfie.start(host, "not-a-key:iad", OkaySelfieConfig.init(host)) { ok, path, e ->
            result = Triple(ok, path, e)
        }
        return launched(host, OkayCamSelfie::class.java).also { idle() }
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
    fun flipSwitchesLensAndFailedCaptureReportsError() {
        val selfie = selfie()
        result = null

        assertEquals(0, selfie.initialCameraFacing())
        selfie.onFlipClicked(selfie.imgFlip)
        assertEquals(0, selfie.cameraFacing)
        selfie.onFlipClicked(selfie.imgFlip)
        assertEquals(1, selfie.cameraFacing)

        selfie.onCaptureClicked(selfie.imgCapture)
        idle()
        assertFalse(selfie.imgCapture.isEnabled)
        assertFalse(result!!.first)
        assertNull(result!!.second)
        assertEquals("Camera is not started", result!!.third!!.message)
    }
}

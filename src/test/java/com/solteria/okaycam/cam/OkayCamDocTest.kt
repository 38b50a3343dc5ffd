package com.solteria.okaycam.cam

import android.app.Activity
import android.os.Looper
import com.solteria.okaycam.config.OkayCamConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OkayCamDocTest {

    @Test
    fun startFromHostReportsLicenceRefusal() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result: Triple<Boolean, List<String>?, Exception?>? = null
        OkayCamDoc.start(host, "not-a-key:iad", OkayCamConfig.init(host)) { ok, paths, e -> result = Triple(ok, paths, e) }

        val intent = shadowOf(host).nextStartedActivity
        assertEquals("not-a-key", intent.getStringExtra("EXTRA_LICENSE"))
        val doc = Robolectric.buildActivity(OkayCamDoc::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(result!!.first)
        assertNull(result!!.second)
        assertEquals("Invalid license key", result!!.third!!.message)
        assertTrue(doc.isFinishing)
    }
}

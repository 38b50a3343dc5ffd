package com.solteria.okaycam.cam

import com.solteria.okaycam.config.OkayCamConfig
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
class OkayCamDocTest {

    @Test
    fun startFromHostReportsLicenceRefusal() {
        val host = host()
        var result: Triple<Boolean, List<String>?, Exception?>? = null
        OkayCamDoc.start(host, "not-a-key:iad", OkayCamConfig.init(host)) { ok, paths, e -> result = Triple(ok, paths, e) }

        val doc = launched(host, OkayCamDoc::class.java)
        idle()

        assertEquals("not-a-key", doc.intent.getStringExtra("EXTRA_LICENSE"))
        assertFalse(result!!.first)
        assertNull(result!!.second)
        assertEquals("Invalid license key", result!!.third!!.message)
        assertTrue(doc.isFinishing)
    }
}

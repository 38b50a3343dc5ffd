/*
 * Checks that LibChecker.isValidKey returns false for a key that isn't Base64, one too short, and
 * one well formed but not authentic, and that an empty key throws NullPointerException.
 */
package com.solteria.okaycam.security

import android.util.Base64
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibCheckerTest {

    @Test
    fun keyThatDoesNotDecryptIsRefusedAndEmptyKeyThrows() {
        // Not Base64; too short for IV and tag; well formed (12-byte IV + 32 bytes) but not authentic.
        val forged = Base64.encodeToString(ByteArray(44) { it.toByte() }, Base64.NO_WRAP)
        for (key in listOf("not-a-key", "AAAA", forged)) {
            assertFalse(key, LibChecker.isValidKey("YOUR_LICENSE_SECRET", key, "com.solteria.okaycam"))
        }
        // The empty key throws instead of returning false, so it is checked outside the loop.
        assertThrows(NullPointerException::class.java) {
            LibChecker.isValidKey("YOUR_LICENSE_SECRET", "", "com.solteria.okaycam")
        }
    }
}

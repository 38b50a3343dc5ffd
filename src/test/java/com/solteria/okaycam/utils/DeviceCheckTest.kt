/*
 * Tests the camera suitability check and emulator detection under Robolectric. Cameras are
 * registered on the shadow CameraManager with chosen flash, autofocus and hardware-level values.
 * The tests show that checkCameraDevice is false with no camera. They also show it gathers flash
 * and autofocus across all cameras rather than needing both on one. It turns false as soon as any
 * camera reports a LEGACY or EXTERNAL level. Emulator marks in the fingerprint, hardware or
 * product make isEmulator true and the camera check false, even with a capable camera present.
 */
package com.solteria.okaycam.utils

import android.content.Context
import android.hardware.camera2.CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES
import android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE
import android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_AUTO
import android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_OFF
import android.hardware.camera2.CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL
import android.hardware.camera2.CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
import android.hardware.camera2.CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
import com.solteria.okaycam.host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class DeviceCheckTest {

    /**
     * Registers a camera whose characteristics carry only a flash flag, a single autofocus mode
     * and a hardware level, with other keys left unset.
     */
    private fun Context.addCamera(id: String, flash: Boolean, af: Int, level: Int) {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(c).set(FLASH_INFO_AVAILABLE, flash)
        shadowOf(c).set(CONTROL_AF_AVAILABLE_MODES, intArrayOf(af))
        shadowOf(c).set(INFO_SUPPORTED_HARDWARE_LEVEL, level)
        shadowOf(getSystemService(CameraManager::class.java)).addCamera(id, c)
    }

    @Test
    fun deviceCheckAnswersForRobolectricBuild() {
        val host = host()
        // The default Robolectric build is not taken for an emulator, and with no camera
        // registered the check fails until camera 0 is added.
        assertFalse(isEmulator())
        assertFalse(host.checkCameraDevice())
        host.addCamera("0", true, CONTROL_AF_MODE_AUTO, INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        assertTrue(host.checkCameraDevice())
    }

    @Test
    fun flagsGatherAcrossCamerasAndOneLegacyOrExternalCameraFails() {
        val host = host()
        // Camera 0 has flash but autofocus off, which fails alone. Camera 1 then adds autofocus
        // without flash, and the two together pass.
        host.addCamera("0", true, CONTROL_AF_MODE_OFF, INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        assertFalse(host.checkCameraDevice())
        host.addCamera("1", false, CONTROL_AF_MODE_AUTO, INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        assertTrue(host.checkCameraDevice())
        // One EXTERNAL-level camera turns the result false although cameras 0 and 1 still qualify.
        host.addCamera("2", true, CONTROL_AF_MODE_AUTO, INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL)
        assertFalse(host.checkCameraDevice())
        // Camera 2 is removed so that the LEGACY camera is the only failing one in the last check.
        shadowOf(host.getSystemService(CameraManager::class.java)).removeCamera("2")
        host.addCamera("3", true, CONTROL_AF_MODE_AUTO, INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
        assertFalse(host.checkCameraDevice())
    }

    @Test
    fun emulatorBuildsFailBeforeTheCameras() {
        val host = host()
        host.addCamera("0", true, CONTROL_AF_MODE_AUTO, INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        val marks = listOf<() -> Unit>(
            { ShadowBuild.setFingerprint("generic/sdk/x") },
            { ShadowBuild.setHardware("ranchu") },
            { ShadowBuild.setProduct("sdk_gphone64") },
        )
        for (mark in marks) {
            // The build is reset before each mark, so each round carries just one emulator sign.
            // The FULL-level camera with flash and autofocus shows that the emulator result
            // overrides camera capability.
            ShadowBuild.reset()
            mark()
            assertTrue(isEmulator())
            assertFalse(host.checkCameraDevice())
        }
    }
}

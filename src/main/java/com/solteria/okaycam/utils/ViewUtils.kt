package com.solteria.okaycam.utils

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Build
import android.util.Log

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

/**
 * Changes the percentage of a Guideline in a ConstraintLayout dynamically.
 *
 * @param percent The new percentage value to set (e.g., 0.90f for 90%).
 */
fun Guideline.changePercentage(percent: Float) {
    // Get the current layout parameters of the Guideline
    val params = layoutParams as ConstraintLayout.LayoutParams

    // Update the guide percentage
    params.guidePercent = percent

    // Apply the updated LayoutParams back to the Guideline
    layoutParams = params
}

/**
 * Checks if the device meets the requirements for using the camera:
 * - Must have a flash.
 * - Must support at least one focus mode (AUTO, CONTINUOUS, etc.).
 * - Must not be a legacy camera (e.g., using Camera API 1).
 * - Must not be an external camera (e.g., USB webcam).
 *
 * This function also checks if the device is an emulator and returns false in that case.
 *
 * @returns `true` if the device is suitable for camera access, `false` otherwise.
 */
fun Context.checkCameraDevice(): Boolean {
    // Check if the device is an emulator
    if (isEmulator()) {
        // Emulators fail early, before CameraManager is queried.
        Log.d("OkayCam", "Emulator detected!!!")
        return false
    }

    // The flags accumulate across all cameras. Flash on one camera and autofocus on another
    // together pass. A single legacy or external camera anywhere fails the whole check.
    var hasCameraFlash = false
    var hasCameraFocusMode = false
    var isLegacyCamera = false
    var isExternalCamera = false

    val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
    try {
        // Iterate over available camera IDs
        for (cameraId in cameraManager.cameraIdList) {
            // Get camera characteristics for each camera ID
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)

            // Check if the camera has a flash unit
            if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)!!) {
                hasCameraFlash = true
            }

            // Check if the camera provides any focus mode (AUTO, CONTINUOUS, etc.)
            val focusModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
            if (focusModes != null) {
                // Any mode other than OFF counts. A camera listing only OFF leaves the flag unset.
                for (mode in focusModes) {
                    // Exclude "CONTROL_AF_MODE_OFF" since it doesn't count as a valid focus mode
                    if (mode != CameraMetadata.CONTROL_AF_MODE_OFF) {
                        hasCameraFocusMode = true
                        break
                    }
                }
            }

            // Get the camera's hardware support level
            val cameraType = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
            // A missing hardware level leaves both flags unchanged.
            cameraType?.let {
                if (it == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    isLegacyCamera = true
                }
                if (it == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL) {
                    isExternalCamera = true
                }
            }
        }
    } catch (e: CameraAccessException) {
        // An access failure returns false and discards any flags already gathered.
        e.printStackTrace()
        Log.d("OkayCam", e.message.toString())
        // In case of camera access error, consider checks failed
        return false
    }

    // Return false if it's an external camera (like a USB webcam)
    return !isExternalCamera && hasCameraFlash && hasCameraFocusMode && !isLegacyCamera
}


/**
 * Checks if the app is running on an emulator.
 *
 * This function checks various system properties and device characteristics to determine
 * whether the app is being run on an emulator or a real device. It uses common patterns
 * associated with emulators, such as device name, model, and hardware identifiers.
 *
 * @return `true` if the app is running on an emulator, `false` if it's running on a physical device.
 */
fun isEmulator(): Boolean {
    // This is a heuristic, and any single match returns true. Most checks are case-insensitive
    // substring matches. The fingerprint prefix and hardware checks are case-sensitive. Any
    // product containing "sdk" matches, which also covers "google_sdk".
    val brand = Build.BRAND
    val device = Build.DEVICE
    val product = Build.PRODUCT
    val model = Build.MODEL
    val hardware = Build.HARDWARE
    val manufacturer = Build.MANUFACTURER

    // Every call logs these build identifiers at debug level.
    Log.d("OkayCam", "brand: $brand")
    Log.d("OkayCam", "device: $device")
    Log.d("OkayCam", "product: $product")
    Log.d("OkayCam", "model: $model")
    Log.d("OkayCam", "hardware: $hardware")
    Log.d("OkayCam", "manufacturer: $manufacturer")


    val fingerprint = Build.FINGERPRINT
    return fingerprint.startsWith("generic")
            || brand.contains("generic", ignoreCase = true)
            || device.contains("generic", ignoreCase = true)
            || model.contains("Emulator", ignoreCase = true)
            || model.contains("Android SDK built for", ignoreCase = true)
            || manufacturer.contains("Genymotion", ignoreCase = true)
            || product.contains("sdk", ignoreCase = true)
            || hardware.contains("goldfish")
            || hardware.contains("ranchu")
            || product.contains("bluestacks", ignoreCase = true)
            || product.contains("nox", ignoreCase = true)
            || product.contains("google_sdk", ignoreCase = true)
            || hardware.contains("vbox86")
}

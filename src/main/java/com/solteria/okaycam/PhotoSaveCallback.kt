/*
 * Adapts CameraX's image-saved callback to two lambdas: a failure is logged with its message and
 * handed to errorCallback, while success calls successCallback and drops the output results, so
 * callers must already know the target file.
 */
package com.solteria.okaycam

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

import com.solteria.okaycam.utils.Logger

class PhotoSaveCallback(
    private val errorCallback: (ImageCaptureException) -> Unit,
    private val successCallback: () -> Unit
) : ImageCapture.OnImageSavedCallback {

    override fun onError(exc: ImageCaptureException) {
        Logger.log("Photo capture failed: ${exc.message}")
        errorCallback(exc)
    }

    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        successCallback()
    }
}

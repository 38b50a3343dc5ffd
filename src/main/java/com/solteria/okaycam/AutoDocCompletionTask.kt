/*
 * Picks the image files that the configured auto-capture mode produced, hands their paths to the
 * crop helper along with the overlay and screen size, then opens the image screen with the
 * processed images on the main thread.
 */
package com.solteria.okaycam

import com.solteria.okaycam.cam.OkayCamAutoDoc
import com.solteria.okaycam.config.OkayCamAutoCaptureMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AutoDocCompletionTask(private val doc: OkayCamAutoDoc) {
    suspend fun run() {
        // FULL gives three paths in the order front, front with flash, back; any mode not listed
        // gives an empty list, which is still passed on to cropping.
        val paths = when (doc.mConfig.mode) {
            OkayCamAutoCaptureMode.FULL -> listOf(
                doc.frontImageFile.absolutePath,
                doc.frontImageFileWithFlash.absolutePath,
                doc.backImageFile.absolutePath
            )
            OkayCamAutoCaptureMode.FRONT_ONLY -> listOf(doc.frontImageFile.absolutePath)
            OkayCamAutoCaptureMode.FRONT_BACK -> listOf(
                doc.frontImageFile.absolutePath,
                doc.backImageFile.absolutePath
            )
            OkayCamAutoCaptureMode.FRONT_WITH_FLASH -> listOf(
                doc.frontImageFile.absolutePath,
                doc.frontImageFileWithFlash.absolutePath
            )
            else -> emptyList()
        }

        val images = doc.cropUtils.processBitmapIfNecessary(
            mContext = doc,
            mConfig = doc.mConfig,
            mCameraOverlayAuto = doc.camOverlayAuto,
            screenHeight = doc.screenHeight,
            screenWidth = doc.screenWidth,
            photos = ArrayList(paths)
        )

        // The hand-off to GotoImageActivityTask runs on Android's main dispatcher whatever
        // dispatcher this run was called from.
        withContext(Dispatchers.Main) {
            GotoImageActivityTask(doc, images).run()
        }
    }
}

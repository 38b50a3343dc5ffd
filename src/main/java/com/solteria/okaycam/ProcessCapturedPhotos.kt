package com.solteria.okaycam

import com.solteria.okaycam.cam.OkayCamDoc

/**
 * Shows a progress spinner, calls processBitmapIfNecessary, hides the spinner,
 * then navigates to the image activity.
 */
internal suspend fun processCapturedPhotos(doc: OkayCamDoc) {
    doc.showProgress("Processing image ...", true)
    // Screen height is passed before width; keep this argument order.
    val photos = doc.cropUtils.processBitmapIfNecessary(
        doc, doc.mConfig, doc.camOverlay, doc.screenHeight, doc.screenWidth, doc.mPhotos
    )
    doc.showProgress(show = false)
    // Navigation receives the list returned above, not doc.mPhotos directly.
    doc.gotoImageActivity(photos)
}

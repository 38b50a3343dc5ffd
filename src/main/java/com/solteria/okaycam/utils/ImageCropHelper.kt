package com.solteria.okaycam.utils

import android.graphics.Bitmap

import kotlin.math.min

object ImageCropHelper {

    /**
     * Target width divided by height.
     */
    private const val TARGET_ASPECT_RATIO = 1.5849056f

    /**
     * Crops a bitmap to the maximum centered rectangle with the target aspect ratio.
     * Resulting dimensions are rounded down for safety.
     *
     * @param source The source bitmap.
     * @param scaleFactor Optional zoom (e.g., 1.1f for +10%).
     * @return A safely croppable bitmap.
     */
    fun cropCard(
        source: Bitmap,
        scaleFactor: Float = 1.1f
    ): Bitmap {
        val srcWidth = source.width.toFloat()
        val srcHeight = source.height.toFloat()
        val srcRatio = srcWidth / srcHeight

        val baseWidth: Float
        val baseHeight: Float

        // Example for 4000x3000 (ratio 1.333, below target): the base is 4000x2523.8. Zoom 1.1
        // gives 3636.4x2294.4, so x=181 and y=352.
        if (srcRatio > TARGET_ASPECT_RATIO) {
            // Source is too wide; crop horizontally
            baseHeight = srcHeight
            baseWidth = srcHeight * TARGET_ASPECT_RATIO
        } else {
            // Source is too tall; crop vertically
            baseWidth = srcWidth
            baseHeight = srcWidth / TARGET_ASPECT_RATIO
        }

        // Apply optional zoom: a larger factor keeps a smaller box
        var cropWidth = baseWidth / scaleFactor
        var cropHeight = baseHeight / scaleFactor

        // Clamp to prevent going beyond source bounds
        cropWidth = min(cropWidth, srcWidth)
        cropHeight = min(cropHeight, srcHeight)

        // Center crop
        val x = ((srcWidth - cropWidth) / 2f).toInt()
        val y = ((srcHeight - cropHeight) / 2f).toInt()

        return Bitmap.createBitmap(
            source,
            x,
            y,
            cropWidth.toInt(),
            cropHeight.toInt()
        )
    }
}

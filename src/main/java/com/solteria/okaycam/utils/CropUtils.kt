/*
 * Crops, optionally rescales and re-saves a batch of captured photos on the IO dispatcher, one
 * coroutine per photo, and returns the new file paths followed by the original ones.
 * processBitmapIfNecessary must be the entry point, because it stores the context, config, overlay
 * and screen size in fields that processBitmap reads. The crop box either maps the overlay frame
 * from screen to image coordinates or takes a fixed central box. For the first photo only, image
 * quality results are collected into imageQualityStatus.
 */
package com.solteria.okaycam.utils

import android.content.Context
import android.graphics.Bitmap
import com.solteria.okaycam.CropRect
import com.solteria.okaycam.config.OkayCamConfig
import com.solteria.okaycam.imagequality.ImageQualityCheckerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

class CropUtils {
    /**
     * This is written only while index 0 is processed with quality checks on. An empty string then
     * means every check passed.
     */
    var imageQualityStatus: String = ""
    private lateinit var mContext: Context
    private lateinit var mConfig: OkayCamConfig
    private lateinit var mCameraOverlay: CameraOverlay
    private var screenHeight: Int = 0
    private var screenWidth: Int = 0

    suspend fun processBitmapIfNecessary(
        mContext: Context,
        mConfig: OkayCamConfig,
        mCameraOverlay: CameraOverlay,
        screenHeight: Int,
        screenWidth: Int,
        photos: List<String>
    ): ArrayList<String> {
        this.mConfig = mConfig
        this.mContext = mContext
        this.mCameraOverlay = mCameraOverlay
        this.screenHeight = screenHeight
        this.screenWidth = screenWidth

        // Each coroutine returns an (index, path) pair, and sorting by index keeps the output
        // aligned with the input order.
        val croppedPhotos =
            withContext(Dispatchers.IO) {
                photos.mapIndexed { index, photo -> async { processBitmap(photo, index) } }
                    .awaitAll()
                    .sortedBy { it.first }
                    .map { it.second }
            }
        // Cropped paths come first, then the originals. Two inputs a and b give [croppedA,
        // croppedB, a, b].
        return ArrayList(croppedPhotos + photos)
    }

    internal fun processBitmap(path: String, index: Int): Pair<Int, String> {
        var bitmap = BitmapUtils.convertToBitmap(path)
        if (mConfig.crop) {
            val cropRect = if (mConfig.fullScreen) {
                // Map the on-screen overlay frame onto the captured image, with an extra margin
                val width = bitmap.width
                val height = bitmap.height
                // Overlay values are scaled from screen to image pixels. With a 1000 x 2000
                // screen, a 2000 x 4000 bitmap and bTop = 500, top becomes 1000.
                val top = mCameraOverlay.bTop * height.toFloat() / screenHeight
                val frameHeight = mCameraOverlay.mRectF.height() * height.toFloat() / screenHeight
                val left = mCameraOverlay.bLeft * width.toFloat() / screenWidth
                val frameWidth = mCameraOverlay.mRectF.width() * width.toFloat() / screenWidth
                val verticalScale = height.toFloat() / screenHeight
                var verticalMargin = mContext.dp(50f) * verticalScale
                val horizontalScale = width.toFloat() / screenWidth
                val horizontalMargin = mContext.dp(50f) * horizontalScale
                // Capping the margin at top keeps the crop's y, which is top - verticalMargin,
                // from going negative.
                if (verticalMargin > top) {
                    verticalMargin = top
                }
                // The box is narrowed by the margin on each side and extended upward by it. Its
                // bottom edge stays at top + frameHeight.
                CropRect(
                    (left + horizontalMargin).roundToInt(),
                    (top - verticalMargin).roundToInt(),
                    (frameWidth - 2 * horizontalMargin).roundToInt(),
                    (frameHeight + verticalMargin).roundToInt()
                )
            } else {
                // Fixed central box: a 1000 x 2000 image gives left 150, width 700, top 600 and
                // height 800. That is 15% off each side and 30% off the top and the bottom.
                val width = bitmap.width
                val height = bitmap.height
                val left = (width * 0.15f).toInt()
                val cropWidth = width - left * 2
                val top = (height * 0.3f).toInt()
                val cropHeight = height - top * 2
                CropRect(left, top, cropWidth, cropHeight)
            }
            bitmap = Bitmap.createBitmap(bitmap, cropRect.x, cropRect.y, cropRect.width, cropRect.height)
            Logger.log("cropped =>")
        }
        // Scaling runs after cropping, so the configured width applies to the cropped image.
        if (mConfig.width != null) {
            bitmap = BitmapUtils.scaleBitmap(bitmap, mConfig.width!!)
        }
        // Quality checks run only on the processed first photo. The messages follow a fixed order
        // (blur, glare, dark, bright), and trim drops the final newline.
        if (index == 0) {
            if (mConfig.captureConfig.first.onImageQuality == true) {
                val checker = ImageQualityCheckerImpl()
                val blurred = checker.isBlurred(bitmap)
                val glarePresent = checker.isGlarePresent(bitmap)
                val overExposed = checker.isOverExposed(bitmap)
                val tooDark = checker.isTooDark(bitmap)
                imageQualityStatus = if (!blurred && !glarePresent && !overExposed && !tooDark) {
                    ""
                } else {
                    val builder = StringBuilder()
                    if (blurred) {
                        builder.append("Image is too blurry.\n")
                    }
                    if (glarePresent) {
                        builder.append("Too much glare.\n")
                    }
                    if (tooDark) {
                        builder.append("Image is too dark.\n")
                    }
                    if (overExposed) {
                        builder.append("Image is too bright.\n")
                    }
                    builder.toString().trim()
                }
            }
        }
        // Each photo is saved to a newly generated file at the configured quality. Its index
        // travels with the path so the results can be sorted.
        val file = FileUtils.generateFile(mContext)
        BitmapUtils.saveBitmap(bitmap, file.absolutePath, mConfig.imageQuality)
        return Pair(index, file.absolutePath)
    }
}

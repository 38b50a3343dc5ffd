package com.solteria.okaycam.utils

import android.content.Context
import android.graphics.Bitmap

import com.solteria.okaycam.CropRect
import com.solteria.okaycam.config.OkayCamConfig
import com.solteria.okaycam.imagequality.ImageQualityCheckerImpl

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class CropUtilsAuto {

    private lateinit var mConfig: OkayCamConfig
    private lateinit var mContext: Context
    private var screenHeight: Int = 0
    private var screenWidth: Int = 0

    private lateinit var mCameraOverlayAuto: CameraOverlayAuto
    var imageQualityStatus: String = ""

    /**
     * Runs each photo in its own coroutine on the IO dispatcher and waits for all of them. Results
     * are ordered by the photo's index, so output position matches input position. An empty list
     * returns an empty list.
     */
    suspend fun processBitmapIfNecessary(
        mContext: Context,
        mConfig: OkayCamConfig,
        mCameraOverlayAuto: CameraOverlayAuto,
        screenHeight: Int,
        screenWidth: Int,
        photos: List<String>
    ): ArrayList<String> {
        this.mConfig = mConfig
        this.mContext = mContext
        this.mCameraOverlayAuto = mCameraOverlayAuto
        this.screenHeight = screenHeight
        this.screenWidth = screenWidth

        // All coroutines read the same fields set above. Only the index-0 task writes
        // imageQualityStatus.
        val resultPaths = withContext(Dispatchers.IO) {
            photos.mapIndexed { index, path ->
                async { processBitmap(path, index) }
            }.awaitAll()
                .sortedBy { it.first }
                .map { it.second }
        }

        // Processed paths come first, followed by every original path. Two photos give four
        // entries: processed0, processed1, original0, original1.
        return ArrayList<String>(resultPaths).apply {
            addAll(photos)
        }
    }

    /**
     * Crops, scales and quality-checks the image at [path], saves the result to a new file
     * and returns the index paired with the saved file's path.
     */
    private fun processBitmap(path: String, index: Int): Pair<Int, String> {
        var bitmap = BitmapUtils.convertToBitmap(path)
        if (mConfig.crop) {
            val cropRect = if (mConfig.fullScreen) {
                val width = bitmap.width
                val height = bitmap.height
                // Map the overlay frame from screen coordinates to bitmap coordinates
                val top = mCameraOverlayAuto.bTop * height.toFloat() / screenHeight
                val frameHeight = mCameraOverlayAuto.mRectF.height() * height.toFloat() / screenHeight
                val left = mCameraOverlayAuto.bLeft * width.toFloat() / screenWidth
                val frameWidth = mCameraOverlayAuto.mRectF.width() * width.toFloat() / screenWidth
                // This is integer division done before toFloat. A 3000px bitmap on a 2000px screen
                // gives a scale of 1. A bitmap smaller than the screen gives 0, which means no
                // margin.
                val scaleY = (height / screenHeight).toFloat()
                var marginY = mContext.dp(50f) * scaleY
                val scaleX = (width / screenWidth).toFloat()
                val marginX = mContext.dp(50f) * scaleX
                // The crop grows upward by marginY but never above the bitmap top. Height gains
                // the same marginY, so the frame's bottom edge stays put. Horizontally the frame
                // shrinks by marginX on each side.
                if (marginY > top) {
                    marginY = top
                }
                CropRect(
                    (left + marginX).roundToInt(),
                    (top - marginY).roundToInt(),
                    (frameWidth - 2 * marginX).roundToInt(),
                    (frameHeight + marginY).roundToInt()
                )
            } else {
                val width = bitmap.width
                val height = bitmap.height
                // Trims 2% from each side and 10% from top and bottom. For example, 1000x800
                // becomes x=20, y=80, 960x640.
                val marginX = (width * 0.02f).toInt()
                val cropWidth = width - marginX * 2
                val marginY = (height * 0.1f).toInt()
                val cropHeight = height - marginY * 2
                CropRect(marginX, marginY, cropWidth, cropHeight)
            }
            // Origin and size are clamped so createBitmap stays inside the source bitmap.
            val x = cropRect.x.coerceAtLeast(0)
            val y = cropRect.y.coerceAtLeast(0)
            bitmap = Bitmap.createBitmap(
                bitmap,
                x,
                y,
                min(cropRect.width, bitmap.width - x),
                min(cropRect.height, bitmap.height - y)
            )
            Logger.log("cropped =>")
        }

        if (mConfig.width != null) {
            bitmap = BitmapUtils.scaleBitmap(bitmap, mConfig.width!!)
        }

        // Only the first photo is quality-checked. Each call with index 0 overwrites any earlier
        // status.
        if (index == 0) {
            if (mConfig.captureConfig.first.onImageQuality == true) {
                val checker = ImageQualityCheckerImpl()
                val blurred = checker.isBlurred(bitmap)
                val glarePresent = checker.isGlarePresent(bitmap)
                val overExposed = checker.isOverExposed(bitmap)
                val tooDark = checker.isTooDark(bitmap)
                // The status is empty when every check passes. Otherwise it holds one line per
                // failed check, with the trailing newline trimmed.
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

        // Each result goes to a new file under filesDir, not the private directory.
        val file = FileUtils.generateFile(mContext, isPrivate = false)
        BitmapUtils.saveBitmap(bitmap, file.absolutePath, mConfig.imageQuality)
        return Pair(index, file.absolutePath)
    }

}

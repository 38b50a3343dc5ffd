package com.solteria.okaycam.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import com.solteria.okaycam.CropRect
import com.solteria.okaycam.config.OkayCamConfig
import com.solteria.okaycam.imagequality.ImageQualityCheckerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * This is to process on cropping the image
 */
class CropUtils {
    @SuppressLint("StaticFieldLeak")
    private lateinit var mContext: Context
    private lateinit var mConfig: OkayCamConfig
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    private lateinit var mCameraOverlay: CameraOverlay

    var imageQualityStatus: String = ""

    suspend fun processBitmapIfNecessary(
        mContext: Context,
        mConfig: OkayCamConfig,
        mCameraOverlay: CameraOverlay,
        screenHeight: Int,
        screenWidth: Int,
        photos: List<String>
    ): ArrayList<String> {

        // Inputs are kept in fields so processBitmap can read them. Concurrent calls on one
        // instance would share and overwrite them.
        this.mConfig = mConfig
        this.mContext = mContext
        this.mCameraOverlay = mCameraOverlay
        this.screenHeight = screenHeight
        this.screenWidth = screenWidth

        val cropped = withContext(Dispatchers.IO) {
            // Each photo is processed concurrently on the IO dispatcher. The index travels with
            // the result so output order matches input order.
            photos.mapIndexed { index, location ->
                async { processBitmap(location, index) }
            }.awaitAll()
                .sortedBy { it.first }
                .map { it.second }
        }
        // The result holds all cropped paths first, then every original path, so it has twice as
        // many entries as the input.
        return ArrayList(cropped + photos)
    }

    private fun processBitmap(location: String, index: Int): Pair<Int, String> {
        var bitmap = BitmapUtils.convertToBitmap(location)
        if (mConfig.crop) {
            // bitmap.width / screenWidth is integer division, so the dp margin is scaled by a
            // whole number. It becomes 0 when the bitmap is narrower than the screen. The min
            // keeps the top from going above row 0.
            val rect: CropRect =
                if (mConfig.fullScreen)
                    // frame rect mapped to bitmap pixels, widened by a 50dp margin on each side
                    CropRect(
                        ((mCameraOverlay.bLeft * bitmap.width) / screenWidth + (mContext.dp(50f) * (bitmap.width / screenWidth))).roundToInt(),
                        ((mCameraOverlay.bTop * bitmap.height) / screenHeight - min(
                            mContext.dp(50f) * (bitmap.height / screenHeight),
                            (mCameraOverlay.bTop * bitmap.height) / screenHeight
                        )).roundToInt(),
                        ((mCameraOverlay.mRectF.width() * bitmap.width) / screenWidth - (mContext.dp(
                            50f
                        ) * 2) * (bitmap.width / screenWidth)).roundToInt(),
                        ((mCameraOverlay.mRectF.height() * bitmap.height) / screenHeight + min(
                            mContext.dp(50f) * (bitmap.height / screenHeight),
                            (mCameraOverlay.bTop * bitmap.height) / screenHeight
                        )).roundToInt(),
                    )
                else {

                    // Inset 2% on each side. For example, a 4000x3000 bitmap gives offsets 80 and
                    // 60 and a 3840x2880 crop.
                    val offsetX = (bitmap.width * 0.02f).toInt()
                    val offsetY = (bitmap.height * 0.02f).toInt()

                    CropRect(
                        offsetX,
                        offsetY,
                        bitmap.width - (offsetX * 2),
                        bitmap.height - (offsetY * 2)
                    )
                }

            // createBitmap throws if the rect falls outside the bitmap or has a width or height of
            // zero or less.
            bitmap = Bitmap.createBitmap(bitmap, rect.x, rect.y, rect.width, rect.height)
            Logger.log("cropped =>")
        }
        // Scaling runs after cropping, so the configured width applies to the cropped image.
        if (mConfig.width != null) {
            bitmap = BitmapUtils.scaleBitmap(bitmap, mConfig.width!!)
        }

        // Only the first photo is quality-checked, so only one coroutine writes
        // imageQualityStatus. An empty string means no issue was found.
        if (index == 0 && mConfig.captureConfig.first.onImageQuality == true) {
            val imageQualityChecker = ImageQualityCheckerImpl()

            val isBlurry = imageQualityChecker.isBlurred(bitmap)
            val hasGlare = imageQualityChecker.isGlarePresent(bitmap)
            val isOverExposed = imageQualityChecker.isOverExposed(bitmap)
            val isTooDark = imageQualityChecker.isTooDark(bitmap)

            val msg = if (isBlurry || hasGlare || isOverExposed || isTooDark) {
                val msgBuilder = StringBuilder()
                if (isBlurry) {
                    msgBuilder.append("Image is too blurry.\n")
                }
                if (hasGlare) {
                    msgBuilder.append("Too much glare.\n")
                }
                if (isTooDark) {
                    msgBuilder.append("Image is too dark.\n")
                }
                if (isOverExposed) {
                    msgBuilder.append("Image is too bright.\n")
                }
                // trim removes the trailing newline after the last message.
                msgBuilder.toString().trim()
            } else {
                ""
            }
            this.imageQualityStatus = msg
        }
        val file = FileUtils.generateFile(mContext, isVideo = false)
        BitmapUtils.saveBitmap(bitmap, file.absolutePath, mConfig.imageQuality)
        return Pair(index, file.absolutePath)
    }
}

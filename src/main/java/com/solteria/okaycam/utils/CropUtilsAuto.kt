/*
 * Crops every captured photo to a fixed region, optionally rescales it and saves it to a new file,
 * running one coroutine per photo on the IO dispatcher. processBitmapIfNecessary stores the
 * context and config that processBitmap reads. It returns the new paths in input order, followed
 * by the original paths.
 */
package com.solteria.okaycam.utils

import android.content.Context
import android.graphics.Bitmap
import com.solteria.okaycam.config.OkayCamAutoCaptureConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class CropUtilsAuto {
    var imageQualityStatus: String = ""
    private lateinit var mContext: Context
    private lateinit var mConfig: OkayCamAutoCaptureConfig

    suspend fun processBitmapIfNecessary(
        mContext: Context,
        mConfig: OkayCamAutoCaptureConfig,
        mCameraOverlayAuto: CameraOverlayAuto,
        screenHeight: Int,
        screenWidth: Int,
        photos: List<String>
    ): ArrayList<String> {
        this.mConfig = mConfig
        this.mContext = mContext

        val croppedPhotos =
            withContext(Dispatchers.IO) {
                photos.mapIndexed { index, photo -> async { processBitmap(photo, index) } }
                    .awaitAll()
                    .sortedBy { it.first }
                    .map { it.second }
            }
        return ArrayList(croppedPhotos + photos)
    }

    internal fun processBitmap(path: String, index: Int): Pair<Int, String> {
        val bitmap = BitmapUtils.convertToBitmap(path)
        val width = bitmap.width
        val height = bitmap.height
        // Trim 10% from the top, 30% from the bottom and 2% from each side
        val topMargin = (height * 0.1f).toInt()
        val bottomMargin = (height * 0.3f).toInt()
        val sideMargin = (width * 0.02f).toInt()
        val cropWidth = width - sideMargin * 2
        // The coerceAtLeast and minOf bounds keep the crop rectangle inside the bitmap. For
        // example, 1000 x 2000 gives x 20, y 200, width 960 and height 2000 - 200 - 600 = 1200.
        val x = sideMargin.coerceAtLeast(0)
        val y = topMargin.coerceAtLeast(0)
        var cropped = Bitmap.createBitmap(
            bitmap,
            x,
            y,
            minOf(cropWidth, bitmap.width - x),
            minOf(height - topMargin - bottomMargin, bitmap.height - y)
        )
        Logger.log("cropped =>")
        // Scaling runs after cropping, so the configured width applies to the cropped image.
        if (mConfig.width != null) {
            cropped = BitmapUtils.scaleBitmap(cropped, mConfig.width!!)
        }
        // Each result keeps its index so processBitmapIfNecessary can restore the input order.
        // Each result goes to a new file under filesDir, not the private directory.
        val file = FileUtils.generateFile(mContext, isPrivate = false)
        BitmapUtils.saveBitmap(cropped, file.absolutePath, mConfig.imageQuality)
        return Pair(index, file.absolutePath)
    }
}

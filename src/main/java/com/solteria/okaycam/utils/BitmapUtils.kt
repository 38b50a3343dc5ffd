/*
 * Helpers for image files. They decode a file into a bitmap, read a file as Base64 text, read
 * pixel dimensions without decoding, scale to a target width and write JPEGs. Failures in the
 * Base64 and save helpers are printed and swallowed rather than thrown.
 */
package com.solteria.okaycam.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.math.roundToInt

object BitmapUtils {
    fun convertToBitmap(path: String): Bitmap {
        val options = BitmapFactory.Options()

        // RGB_565 stores each pixel in 2 bytes with no alpha channel, half the memory of
        // ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565
        val bitmap = BitmapFactory.decodeFile(path, options)

        // The decoded bitmap is passed through NewExifUtils.modifyOrientation together with its
        // source path.
        return NewExifUtils.modifyOrientation(path, bitmap)
    }

    fun convertToBase64(path: String): String? {
        try {
            val file = File(path)
            // The buffer is sized from the file length, so the whole file is held in memory.
            // NO_WRAP below gives one line of text, and any exception returns null.
            val bytes = ByteArray(file.length().toInt())
            FileInputStream(file).use { fileInputStreamReader -> fileInputStreamReader.read(bytes) }

            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    fun getDimension(path: String): Pair<Int, Int> {
        val options = BitmapFactory.Options()
        // Only the header is read and no pixels are allocated; outWidth and outHeight carry the
        // result.
        options.inJustDecodeBounds = true

        BitmapFactory.decodeFile(path, options)
        return Pair(options.outWidth, options.outHeight)
    }

    fun scaleBitmap(bitmap: Bitmap, scaledWidth: Int): Bitmap {
        // Height keeps the source proportions, for example 4000x3000 scaled to width 1000 gives
        // round(0.75 × 1000) = 750.
        val scaledHeight = ((bitmap.height.toFloat() / bitmap.width.toFloat()) * scaledWidth).roundToInt()

        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)


        Logger.log("scaled =>")

        return scaledBitmap
    }

    fun saveBitmap(bitmap: Bitmap, path: String, imageQuality: Float) {
        try {
            FileOutputStream(path).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, (imageQuality * 100).toInt(), out)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

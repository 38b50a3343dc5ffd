/*
 * Turns a capture-library Image into an Android Bitmap by copying the first plane's remaining
 * bytes and decoding them; only the JPEG format is accepted, and any other format throws.
 */
package com.solteria.okaycam.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import net.idrnd.face.iad.capture.Image

object ImageConverter {
    fun convertIdrndImageToBitmap(idrndImage: Image?): Bitmap {

        // Matches on the format's string form; a null image throws here through the !! operator.
        when (idrndImage!!.format.toString()) {
            "JPEG" -> {
                val plane = idrndImage.planes.firstOrNull()
                    ?: throw IllegalArgumentException("No planes found in the image")

                val buffer = plane.buffer
                val imageBytes = ByteArray(buffer.remaining())
                buffer.get(imageBytes)

                return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            }

            else -> {
                throw IllegalArgumentException("Unsupported image format: ${idrndImage.format}")
            }
        }
    }
}

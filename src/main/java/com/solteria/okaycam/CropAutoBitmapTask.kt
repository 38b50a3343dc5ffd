/*
 * Wraps one CropUtilsAuto.processBitmap call for a path and its batch position so the batch can
 * run it as a coroutine.
 */
package com.solteria.okaycam

import com.solteria.okaycam.utils.CropUtilsAuto

class CropAutoBitmapTask(
    private val cropUtilsAuto: CropUtilsAuto,
    private val path: String,
    private val index: Int
) {
    suspend fun run() = cropUtilsAuto.processBitmap(path, index)
}

/*
 * Runs CropUtils.processBitmap for a single path, keeping its batch index so results can be
 * reordered.
 */
package com.solteria.okaycam

import com.solteria.okaycam.utils.CropUtils

class CropBitmapTask(
    private val cropUtils: CropUtils,
    private val path: String,
    private val index: Int
) {
    suspend fun run() = cropUtils.processBitmap(path, index)
}

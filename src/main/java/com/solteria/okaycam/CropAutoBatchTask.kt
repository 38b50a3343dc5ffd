/*
 * Crops every path concurrently with CropUtilsAuto and returns the results in the same order as
 * the input paths.
 */
package com.solteria.okaycam

import com.solteria.okaycam.utils.CropUtilsAuto

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class CropAutoBatchTask(
    private val paths: List<String>,
    private val cropUtilsAuto: CropUtilsAuto
) {
    suspend fun run() = coroutineScope {
        // Each task returns its result tagged with its index; sorting by that first component and
        // keeping the second restores input order. If any task throws, coroutineScope cancels the
        // others and rethrows.
        paths.mapIndexed { index, path ->
            async {
                CropAutoBitmapTask(cropUtilsAuto, path, index).run()
            }
        }.awaitAll()
            .sortedBy { it.first }
            .map { it.second }
    }
}

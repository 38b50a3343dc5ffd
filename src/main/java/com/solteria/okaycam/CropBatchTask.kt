/*
 * Crops all given paths in parallel through CropUtils, giving back one result per path in the
 * original path order.
 */
package com.solteria.okaycam

import com.solteria.okaycam.utils.CropUtils

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class CropBatchTask(private val paths: List<String>, private val cropUtils: CropUtils) {
    suspend fun run() = coroutineScope {
        // The index passed in is what the results are later sorted on; an empty path list yields
        // an empty list, and one failure cancels the whole batch.
        paths.mapIndexed { index, path ->
            async {
                CropBitmapTask(cropUtils, path, index).run()
            }
        }.awaitAll()
            .sortedBy { it.first }
            .map { it.second }
    }
}

/*
 * Runs the selfie's processBitmap on one file path and discards anything it returns.
 */
package com.solteria.okaycam

import com.solteria.okaycam.selfie.OkayCamSelfie

class SelfieBitmapTask(private val selfie: OkayCamSelfie, private val path: String) {
    suspend fun run() {
        selfie.processBitmap(path)
    }
}

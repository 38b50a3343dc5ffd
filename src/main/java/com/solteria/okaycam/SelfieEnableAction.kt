/*
 * No-argument callback that stores a file on the selfie and starts processing that file's bitmap
 * on the main dispatcher.
 */
package com.solteria.okaycam

import com.solteria.okaycam.selfie.OkayCamSelfie
import com.solteria.okaycam.utils.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SelfieEnableAction(private val selfie: OkayCamSelfie, private val file: File) : () -> Unit {
    override fun invoke() {
        Logger.log("enabling =>")

        selfie.imageFile = file
        // The coroutine reads selfie.imageFile, so the assignment above must come first; the
        // launched Job is kept in backgroundJob.
        selfie.backgroundJob = GlobalScope.launch(Dispatchers.Main) {
            selfie.processBitmapIfNecessary(selfie.imageFile.absolutePath)
        }
    }
}

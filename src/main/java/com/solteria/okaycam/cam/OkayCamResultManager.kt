/*
 * Delivers capture results to the single onResult callback on the main thread. setResult reads the
 * callback at once and posts its call to a main-looper Handler, so callers on any thread reach it
 * asynchronously.
 */
package com.solteria.okaycam.cam

import android.os.Handler
import android.os.Looper

object OkayCamResultManager {
    private val handler = Handler(Looper.getMainLooper())

    var onResult: ((success: Boolean, result: List<String>?, exception: Exception?) -> Unit)? = null

    private fun dispatchResult(
        listener: (success: Boolean, result: List<String>?, exception: Exception?) -> Unit,
        success: Boolean, result: List<String>?, exception: Exception?
    ) {
        // The listener set when the result was reported gets it, never one a later start() sets.
        listener.invoke(success, result, exception)
    }

    fun setResult(success: Boolean, images: List<String>?, exception: Exception?) {
        // With no callback registered, the result is dropped and nothing is posted.
        val listener = onResult ?: return
        handler.post {
            dispatchResult(
                listener,
                success,
                images,
                exception
            )
        }
    }
}

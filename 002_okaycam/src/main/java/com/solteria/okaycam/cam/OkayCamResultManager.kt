package com.solteria.okaycam.cam

import android.os.Handler
import android.os.Looper

object OkayCamResultManager {
    private val handler = Handler(Looper.getMainLooper())

    var onResult: ((success: Boolean, result: List<String>?, exception: Exception?) -> Unit)? = null

    private fun dispatchResult(success: Boolean, result: List<String>?, exception: Exception?) {
        // Reads onResult again here, so a listener cleared after posting receives nothing.
        onResult?.invoke(success, result, exception)
    }

    fun setResult(success: Boolean, images: List<String>?, exception: Exception?) {
        // With no listener set, the result is dropped, not kept for later.
        if (onResult == null) {
            return
        }
        // Posting to the main looper makes the listener run on the main thread whatever thread
        // reports the result.
        handler.post {
            dispatchResult(
                success,
                images,
                exception
            )
        }
    }
}

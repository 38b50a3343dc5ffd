package com.solteria.okaycam.selfie

import android.os.Handler
import android.os.Looper

object OkaySelfieResultManager {
    // Async callback
    var onResult: ((success: Boolean, images: String?, exception: Exception?) -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Invokes the result callback */
    private fun dispatchResult(
        listener: (success: Boolean, images: String?, exception: Exception?) -> Unit,
        success: Boolean, images: String?, exception: Exception?
    ) {
        listener.invoke(success, images, exception)
    }

    /** Posts the result to the callback on the main thread */
    fun setResult(success: Boolean, imagePath: String?, error: Exception?) {
        // With no listener set, the result is dropped rather than queued.
        onResult?.let {
            // Posting to the main looper makes the callback run on the main thread whichever
            // thread calls setResult.
            mainHandler.post {
                // The listener set when the result was reported receives it, even if a new start
                // replaces onResult before the post runs.
                dispatchResult(it, success, imagePath, error)
            }
        }
    }
}

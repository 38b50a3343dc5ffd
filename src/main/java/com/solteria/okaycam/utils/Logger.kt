package com.solteria.okaycam.utils

import android.util.Log

object Logger {

    /**
     * Logs the message at debug level.
     *
     * @param msg The message to log.
     */
    fun log(msg: String) {
        // Every message shares the tag "TAG", so filter logcat by it.
        Log.d("TAG", msg)
    }
}

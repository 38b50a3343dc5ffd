package com.solteria.okaycam.utils

object OpenCVHelper {

    /**
     * Both methods return constant false, so callers always take the uninitialized path.
     */
    fun init(): Boolean {
        // No initialization is performed; always returns false
        return false
    }

    fun isInitialized(): Boolean = false
}

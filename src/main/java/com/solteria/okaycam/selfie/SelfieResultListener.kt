package com.solteria.okaycam.selfie

/**
 * Receives the selfie result: the image path on success, or the error.
 */
typealias SelfieResultListener = (success: Boolean, imagePath: String?, error: Exception?) -> Unit

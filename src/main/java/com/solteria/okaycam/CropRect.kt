package com.solteria.okaycam

/**
 * A crop box in bitmap pixels: top-left corner plus size.
 */
data class CropRect(val x: Int, val y: Int, val width: Int, val height: Int)

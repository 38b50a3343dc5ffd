package com.solteria.okaycam.utils

/**
 * Same method as DrawingListener, but a distinct type, so neither can be passed for the other.
 */
interface DrawingListenerAuto {
    fun onDrawingComplete()
}

/*
 * Callback that receives a frame rectangle once an overlay finishes drawing.
 */
package com.solteria.okaycam.utils

import android.graphics.RectF

interface DrawingListenerAuto {
    fun onDrawingComplete(frame: RectF)
}

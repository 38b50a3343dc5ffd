/*
 * Callback that CameraOverlayAutoOval invokes once its oval and layer are ready.
 */
package com.solteria.okaycam.utils

interface DrawingListenerAutoOval {
    fun onDrawingComplete()
}

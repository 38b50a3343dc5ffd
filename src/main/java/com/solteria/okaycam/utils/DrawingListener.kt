/*
 * A one-method callback contract; implementers receive a no-argument notification.
 */
package com.solteria.okaycam.utils

interface DrawingListener {
    fun onDrawingComplete()
}

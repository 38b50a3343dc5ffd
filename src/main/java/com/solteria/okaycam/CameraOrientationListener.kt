/*
 * Snaps each reported device angle to a quarter turn stored on the activity: 100 degrees stores
 * 270, while angles from 315 through 44, and any other value, store 0.
 */
package com.solteria.okaycam

import android.view.OrientationEventListener

class CameraOrientationListener(
    private val activity: BaseCameraActivity
) : OrientationEventListener(activity) {

    override fun onOrientationChanged(orientation: Int) {
        activity.rotation = when (orientation) {
            in 45..134 -> 270
            in 135..224 -> 180
            in 225..314 -> 90
            else -> 0
        }
    }
}

/*
 * Makes the activity's status bar transparent and lets content draw beneath it, on API 21 and
 * above only; older versions are left unchanged.
 */
package com.solteria.okaycam.utils

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

fun Activity.makeStatusBarTransparent() {
    val version = Build.VERSION.SDK_INT
    if (version >= Build.VERSION_CODES.LOLLIPOP) {
        // The translucent flag is cleared and system bar backgrounds are enabled so that the
        // statusBarColor set below takes effect.
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        window.apply {
            if (version >= Build.VERSION_CODES.M) {
                // From API 23 the light status bar flag is added, which switches the status bar
                // icons to a dark colour.
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            statusBarColor = Color.TRANSPARENT
        }
    }
}

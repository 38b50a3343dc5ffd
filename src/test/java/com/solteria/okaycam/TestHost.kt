package com.solteria.okaycam

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** A plain host activity, as a host app would start the library from. */
fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Builds and starts (created, started, resumed) the activity that `from` asked to start last. */
fun <T : Activity> launched(from: Activity, type: Class<T>): T = launchedController(from, type).get()

/** As [launched], kept as a controller to pause, stop or destroy the screen. */
fun <T : Activity> launchedController(from: Activity, type: Class<T>): ActivityController<T> {
    val intent = shadowOf(from).nextStartedActivity ?: error("nothing started from $from")
    return Robolectric.buildActivity(type, intent).setup()
}

/** Runs the main looper, moving the clock on by `ms` so delayed posts run too. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until `done` holds, for work that hops through background threads. */
fun waitUntil(seconds: Long = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle(10)
        Thread.sleep(10)
    }
}

/** Writes a solid-colour JPEG of the given size, as the camera would. */
fun writeJpeg(file: File, width: Int, height: Int, color: Int = 0xFF3366CC.toInt()): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}

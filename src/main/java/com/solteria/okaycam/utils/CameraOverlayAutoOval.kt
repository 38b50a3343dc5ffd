/*
 * Draws a camera overlay that darkens the whole view with a vertical two-colour gradient and
 * leaves a transparent oval in the centre, with an optional drawable or bitmap painted over the
 * oval's bounds. onSizeChanged must run before anything shows. It sizes the oval, rebuilds the
 * gradient shader for the view height, allocates the offscreen bitmap and canvas, and then
 * notifies drawingListener. onDraw composites that bitmap and the frame content onto the view.
 */
package com.solteria.okaycam.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.Size
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

internal class CameraOverlayAutoOval @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Paints with CLEAR, so drawing the oval with it erases those pixels of the offscreen bitmap
     * to fully transparent, and whatever lies beneath the view shows through the hole.
     */
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.TRANSPARENT
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    /**
     * The gradient here has zero length. onSizeChanged replaces the shader with one that runs from
     * y = 0 to the view height.
     */
    private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val startColor = Color.parseColor("#123746")
        val endColor = Color.parseColor("#2B1D3E")

        val startColorWithAlpha = ColorUtils.setAlphaComponent(startColor, 230)
        val endColorWithAlpha = ColorUtils.setAlphaComponent(endColor, 230)
        shader = LinearGradient(
            0f, 0f,
            0f, 0f,
            intArrayOf(startColorWithAlpha, endColorWithAlpha),
            null,
            Shader.TileMode.CLAMP
        )
    }

    /**
     * This offscreen layer holds the gradient and the oval hole, so CLEAR erases pixels of this
     * bitmap only. Both fields stay null until the first onSizeChanged, and until then onDraw
     * skips them.
     */
    private var overlayBitmap: Bitmap? = null
    private var overlayCanvas: Canvas? = null

    private val ovalRect = RectF()

    var drawingListener: DrawingListenerAutoOval? = null
    /**
     * An Int is used as a drawable resource id, and a String is handed to
     * BitmapUtils.convertToBitmap. onDraw ignores any other type.
     */
    var frameContent: Any? = null
    /**
     * When false, the layer is only cleared and the oval erased, which leaves the offscreen bitmap
     * fully transparent.
     */
    var showOverlay = true

    var customFrameSize: Size? = null

    override fun onDraw(canvas: Canvas) {
        // Rebuilds the layer on every pass: wipe it to transparent, optionally fill it with the
        // gradient, then erase the oval. It is drawn only once painted.
        overlayCanvas?.apply {
            drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            if (showOverlay) {
                drawRect(0f, 0f, width.toFloat(), height.toFloat(), gradientPaint)
            }
            drawOval(ovalRect, clearPaint)
        }
        overlayBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }

        // Frame content goes straight onto the view canvas, stretched to the oval's bounding box
        // after truncating the box to whole pixels.
        frameContent?.let { content ->
            val frameRect = Rect(
                ovalRect.left.toInt(),
                ovalRect.top.toInt(),
                ovalRect.right.toInt(),
                ovalRect.bottom.toInt()
            )
            when (content) {
                is Int -> {
                    ContextCompat.getDrawable(context, content)?.apply {
                        bounds = frameRect
                        draw(canvas)
                    }
                }

                is String -> {
                    // If the conversion returns null, nothing is drawn for this frame.
                    val bitmap = BitmapUtils.convertToBitmap(content)
                    bitmap?.let {
                        BitmapDrawable(resources, it).apply {
                            bounds = frameRect
                            draw(canvas)
                        }
                    }
                }
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // For a 1080 x 1920 view, the oval box set below is left 216, top 480, right 864, bottom
        // 1440.
        super.onSizeChanged(w, h, oldw, oldh)

        // Oval spans the middle 60% of the width and 50% of the height
        ovalRect.set(w * 0.2f, h * 0.25f, w * 0.8f, h * 0.75f)

        // Make overlay shader match full screen
        val startColor = Color.parseColor("#123746")
        val endColor = Color.parseColor("#2B1D3E")

        val startColorWithAlpha = ColorUtils.setAlphaComponent(startColor, 230) // 0.9 alpha
        val endColorWithAlpha = ColorUtils.setAlphaComponent(endColor, 230)

        // The gradient runs top to bottom over the full height, from the first colour at y = 0 to
        // the second at y = h. CLAMP holds the end colours beyond that range.
        gradientPaint.shader = LinearGradient(
            0f, 0f,
            0f, h.toFloat(),
            intArrayOf(startColorWithAlpha, endColorWithAlpha),
            null,
            Shader.TileMode.CLAMP
        )

        // The previous bitmap is recycled before a new one of the new size replaces it.
        // overlayCanvas is rebound to the new bitmap so later passes paint at the current size.
        overlayBitmap?.recycle()
        overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        overlayCanvas = Canvas(overlayBitmap!!)

        // This is called only after the oval, shader and layer are all updated, so a listener sees
        // the new size in place.
        drawingListener?.onDrawingComplete()
    }
}

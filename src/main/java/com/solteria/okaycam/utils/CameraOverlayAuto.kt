/*
 * Draws a camera mask with a horizontal gradient overlay and a rounded transparent window, plus an
 * optional drawable or image file drawn inside the window. onSizeChanged scales a default box to
 * the view size, or uses customFrameSize, and adds padding. It shifts the box upward, allocates an
 * offscreen bitmap of the view's size, and then hands the final rectangle to drawingListener.
 * onDraw clears and repaints the mask into that bitmap on every pass and puts it on screen. No
 * outline is drawn around the window in this view. onSizeChanged must run before onDraw, because
 * onDraw uses the bitmap it creates.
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
import com.solteria.okaycam.R

class CameraOverlayAuto @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    var drawingListener: DrawingListenerAuto? = null
    val HORIZONTAL_MARGIN = context.dp(context.getDimension(R.dimen.margin_large_2))
    val BOX_RADIUS = context.dp(22f)
    val BOX_STROKE_WIDTH = context.dp(4f)
    var bLeft = 0f
    var bTop = 0f
    var bRight = 0f
    var bBottom = 0f

    val mFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = resources.getColor(R.color.colorTransparent)
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    val mStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = resources.getColor(R.color.colorLabel)
        style = Paint.Style.STROKE
        strokeWidth = BOX_STROKE_WIDTH
    }

    val mRectF = RectF()

    var customFrameSize: Size? = null
    var frameContent: Any? = null
    var showOverlay: Boolean = true

    var bitMap: Bitmap? = null
    var bitmapCanvas: Canvas? = null

    var screenHeight = 0

    override fun onDraw(canvas: Canvas) {
        // This throws if onDraw runs before onSizeChanged has created bitMap.
        canvas.drawBitmap(bitMap!!, 0f, 0f, null)

        mRectF.left = bLeft
        mRectF.right = bRight
        mRectF.top = bTop
        mRectF.bottom = bBottom

        bitmapCanvas?.apply {
            // The previous mask is wiped first so that the translucent gradient does not darken on
            // each redraw.
            drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            if (showOverlay) {
                // A new paint and shader are built on every draw, running left to right across the
                // full view width.
                val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)

                val color1 = "#123746"
                val color2 = "#2B1D3E"

                // Convert color codes to int values
                val startColor = Color.parseColor(color1)
                val endColor = Color.parseColor(color2)

                // Apply alpha to the colors
                val alpha = 230
                val startColorWithAlpha = ColorUtils.setAlphaComponent(startColor, alpha)
                val endColorWithAlpha = ColorUtils.setAlphaComponent(endColor, alpha)

                // Define the gradient shader
                val gradientShader = LinearGradient(
                    0f, 0f, // Starting point of the gradient
                    width.toFloat(), 0f, // Ending point of the gradient
                    intArrayOf(startColorWithAlpha, endColorWithAlpha), // Color array
                    null, // Positions (null means evenly distributed)
                    Shader.TileMode.CLAMP
                )

                gradientPaint.shader = gradientShader

                // Draw the gradient rectangle
                drawRect(0f, 0f, width.toFloat(), height.toFloat(), gradientPaint)
            }

            // CLEAR mode cuts the window out of the gradient layer, leaving it fully transparent.
            drawRoundRect(mRectF, BOX_RADIUS, BOX_RADIUS, mFillPaint)
        }

        frameContent?.let {
            val rect = Rect(
                mRectF.left.toInt(),
                mRectF.top.toInt(),
                mRectF.right.toInt(),
                mRectF.bottom.toInt()
            )

            // An Int is used as a drawable resource id and a String as an image file path; any
            // other type draws nothing.
            when (it) {
                is Int -> {
                    ContextCompat.getDrawable(context, it)?.apply {
                        bounds = rect
                        draw(canvas)
                    }
                }

                is String -> {
                    BitmapUtils.convertToBitmap(it)?.let { bitmap ->
                        val d = BitmapDrawable(resources, bitmap).apply {
                            bounds = rect
                        }
                        d.draw(canvas)
                    }
                }
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(w, h, oldWidth, oldHeight)

        val referenceWidth = 1080f
        val referenceHeight = 1920f

        val scaleX = w.toFloat() / referenceWidth
        val scaleY = h.toFloat() / referenceHeight
        // Taking the smaller scale keeps the box within both dimensions, for example w = 720 and h
        // = 1920 give min(0.667, 1.0) = 0.667 and a box of 560 × 353.3.
        val scaleFactor = Math.min(scaleX, scaleY)

        var defaultBoxWidth = 840f * scaleFactor
        var defaultBoxHeight = 530f * scaleFactor

        // A custom size replaces the scaled size, but padding is still added to it below.
        customFrameSize?.let {
            defaultBoxWidth = it.width.toFloat()
            defaultBoxHeight = it.height.toFloat()
        }

        // Each axis grows by 10% of the box size, split equally on both sides by the centring
        // below.
        val paddingHorizontal = defaultBoxWidth * 0.10f
        val paddingVertical = defaultBoxHeight * 0.10f
        val shiftBoxUp = h * 0.06f

        // For example w = 1080 and h = 1920 give a padded box of 924 × 583, so bLeft = 78. bTop =
        // (1920 − 583) / 2 − 115.2 = 553.3 and bBottom = 1136.3.
        bLeft = (w - (defaultBoxWidth + paddingHorizontal)) / 2f
        bRight = bLeft + defaultBoxWidth + paddingHorizontal

        bTop = ((h - (defaultBoxHeight + paddingVertical)) / 2f) - shiftBoxUp
        bBottom = bTop + defaultBoxHeight + paddingVertical

        // The bitmap sized for the previous dimensions is recycled before it is replaced.
        bitMap?.apply {
            recycle()
        }

        bitMap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmapCanvas = Canvas(bitMap!!)

        // The listener is called after the bounds and the bitmap are both ready, and it gets a new
        // RectF rather than mRectF.
        drawingListener?.onDrawingComplete(RectF(bLeft, bTop, bRight, bBottom))
    }
}

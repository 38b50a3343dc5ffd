/*
 * Draws a camera mask: a dimmed layer with a rounded transparent window and an outline, plus an
 * optional drawable or image file drawn inside the window. onSizeChanged works out the window
 * bounds from the view width, the idType aspect ratio or a custom frame size, and screenHeight,
 * which is set from outside. It then notifies drawingListener and allocates an offscreen bitmap of
 * the view's size. onDraw paints the mask into that bitmap and puts it on screen. screenHeight,
 * idType and the frame settings must be set before layout for the bounds to use them. onDraw needs
 * onSizeChanged to have run first.
 */
package com.solteria.okaycam.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.Size
import android.view.View
import androidx.core.content.ContextCompat
import com.solteria.okaycam.R
import com.solteria.okaycam.config.IdType
import com.solteria.okaycam.config.OkayCamFrameConfig

class CameraOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    var drawingListener: DrawingListener? = null
    val HORIZONTAL_MARGIN = context.dp(context.getDimension(R.dimen.margin_large_2))
    val BOX_RADIUS = context.dp(14f)
    val BOX_STROKE_WIDTH = context.dp(4f)
    var bLeft = 0f
    var bTop = 0f
    var bRight = 0f
    var bBottom = 0f
    private var aspectRatio = 0.63529414f
    /**
     * Setting idType only changes the aspectRatio applied to window width; the bounds follow on
     * the next onSizeChanged.
     */
    var idType = IdType.ID
        set(value) {
            field = value
            aspectRatio = if (value == IdType.ID) 0.63529414f else 1.25f
        }

    val mFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = resources.getColor(R.color.colorTransparent)
        // CLEAR erases pixels to transparent, so filling the window with this paint cuts a hole
        // through the dim layer.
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

    fun configureFrame(frame: OkayCamFrameConfig) {
        // A null colour keeps the current outline colour. The custom size takes effect only at the
        // next onSizeChanged, while invalidate redraws the content now.
        frame.color?.let { mStrokePaint.color = it }
        customFrameSize = frame.size
        frameContent = frame.content
        invalidate()
    }

    fun configureOverlay(show: Boolean) {
        // No invalidate is called here, so the change appears at the next draw.
        showOverlay = show
    }

    override fun onDraw(canvas: Canvas) {
        // bitMap is created in onSizeChanged, and this call throws if drawing happens before it.
        canvas.drawBitmap(bitMap!!, 0f, 0f, null)

        mRectF.left = bLeft
        mRectF.right = bRight
        mRectF.top = bTop
        mRectF.bottom = bBottom

        bitmapCanvas?.apply {
            // The previous mask is wiped so that the dim fill does not build up on repeated draws.
            drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            if (showOverlay) {
                drawColor(resources.getColor(R.color.colorBlackTransparent))
            }

            drawRoundRect(mRectF, BOX_RADIUS, BOX_RADIUS, mFillPaint)
            drawRoundRect(mRectF, BOX_RADIUS, BOX_RADIUS, mStrokePaint)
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

        // The default window spans the width minus both margins, for example w = 1000 with a 50 px
        // margin and ratio 1.25 gives 900 × 1.25 = 1125 px tall.
        var height = (w - (2f * HORIZONTAL_MARGIN)) * aspectRatio
        bLeft = HORIZONTAL_MARGIN
        bRight = w - HORIZONTAL_MARGIN

        customFrameSize?.let {
            height = it.height.toFloat()

            // Integer division centres the custom width, for example (1001 − 600) / 2 = 200.
            bLeft = ((w - it.width) / 2).toFloat()
            bRight = bLeft + it.width
        }

        // Centred vertically within screenHeight rather than the view height h.
        bTop = ((screenHeight - height) / 2f)
        bBottom = bTop + height

        drawingListener?.onDrawingComplete()

        // The old canvas and bitmap are released before new ones are allocated at the new size.
        bitmapCanvas?.apply {
            setBitmap(null)
            bitmapCanvas = null
        }
        bitMap?.apply {
            recycle()
            bitMap = null
        }

        //re-assign bitmap with **new width & height**
        bitMap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmapCanvas = Canvas(bitMap!!)
    }
}

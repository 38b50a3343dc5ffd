/*
 * Sizes the view from the bounds of the glyph "5" plus a 30 dp margin, then draws a red circle
 * with that glyph centred on it. onMeasure stores the glyph size in fields that onDraw reads, so
 * the text only centres after a measure pass.
 */
package com.solteria.okaycam.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * Draws a filled red circle with the digit "5" on top of it.
 */

class CircleBgView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        // The stroke adds half its width, 5 px, outside the oval on each side.
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = 10f
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = context.sp(24f)
        color = Color.WHITE
    }

    /**
     * Written by onMeasure and read by onDraw; zero before the first measure.
     */
    var textWidth = 0f
    var textHeight = 0f
    private val ovalRect: RectF = RectF()
    private val textBounds: Rect = Rect()

    override fun onDraw(canvas: Canvas) {
        val textX = width / 2f - textWidth / 2
        // drawText takes the baseline, so it sits half the glyph height below centre: height 100
        // and textHeight 20 give y 60.
        val textY = height / 2f + (textHeight) / 2
        Logger.log("txtheight =>  $textY")
        canvas.apply {
            // The circle fills the centred square whose side is the shorter view dimension, the
            // same centre the text uses.
            val diameter = min(this@CircleBgView.width, this@CircleBgView.height)
            ovalRect.apply {
                top = (this@CircleBgView.height - diameter) / 2f
                left = (this@CircleBgView.width - diameter) / 2f
                right = left + diameter
                bottom = top + diameter
            }
            Logger.log("height => ${this@CircleBgView.height}")
            Logger.log("width => ${this@CircleBgView.width}")
            drawOval(ovalRect, circlePaint)
            drawText("5", textX, textY, textPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = with(context) {
            textWidth = textPaint.measureText("5")
            // Tight ink bounds, so the height is the drawn glyph, not the font's line height.
            textPaint.getTextBounds("5", 0, 1, textBounds)
            textHeight = textBounds.height().toFloat()
            textWidth + dp(30f)
        }
        val desiredHeight = with(context) {
            textHeight + dp(30f)
        }
        // resolveSize keeps an exact spec, caps the wish at an at-most limit and uses it as is
        // when unspecified.
        val w = resolveSize(desiredWidth.toInt(), widthMeasureSpec)
        val h = resolveSize(desiredHeight.toInt(), heightMeasureSpec)
        setMeasuredDimension(w, h)
    }
}

/*
 * Draws a white oval outline centred in the view, first clearing the pixels inside the oval so
 * that area stays open. The oval's rectangle is derived from the size passed to setRootViewSize,
 * and its whole-pixel size is reported through getOvalSize. setFrameColor recolours the outline.
 */
package com.solteria.okaycam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LiveOvalView extends View {
    public final Paint borderPaint;
    /**
     * Empty until setRootViewSize runs, so earlier draws produce no visible oval.
     */
    public final RectF ovalRect = new RectF();

    public LiveOvalView(Context context) {
        super(context);
        // Border paint for the oval
        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6f);
        borderPaint.setAntiAlias(true);
    }

    public LiveOvalView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Border paint for the oval
        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6f);
        borderPaint.setAntiAlias(true);
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Clear only the oval area using PorterDuff.Mode.CLEAR
        Paint clearPaint = new Paint();
        // CLEAR sets every pixel the oval covers to transparent in what this view has drawn so
        // far.
        clearPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
        // The inside is cleared first so the border stroke drawn next stays visible on top.
        canvas.drawOval(ovalRect, clearPaint);
        // Draw the white oval border over the cleared area
        canvas.drawOval(ovalRect, borderPaint);
    }

    public void setRootViewSize(int width, int height) {
        // For example, 1080 by 1920 gives a 648 by 960 oval with left 216, top 480, right 864 and
        // bottom 1440, centred on both axes.
        float ovalWidth = width * 0.6f; // 60% of screen width
        float ovalHeight = height * 0.5f; // 50% of screen height
        float left = (width - ovalWidth) / 2f;
        float top = (height - ovalHeight) / 2f;
        float right = (width + ovalWidth) / 2f;
        float bottom = (height + ovalHeight) / 2f;
        ovalRect.set(left, top, right, bottom);
        invalidate();
    }

    public Size getOvalSize() {
        // Width and height are truncated to whole pixels, so a width of 648.6 is reported as 648.
        return new Size((int)ovalRect.width(), (int)ovalRect.height());
    }

    public void setFrameColor(int color){
        borderPaint.setColor(color);
        invalidate();
    }
}

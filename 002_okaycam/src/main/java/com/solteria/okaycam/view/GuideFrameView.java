package com.solteria.okaycam.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.solteria.okaycam.R;

/**
 * Card-shaped capture guide with rounded corner brackets, thin edges, a spinner, a success tick
 * and a flipping card icon.
 */
public class GuideFrameView extends View {
    /**
     * Stays null until setWidthNHeight is called. Until then onDraw draws nothing.
     */
    public RectF guideRect;


    public final float cornerRadius;
    public final float cornerLength;
    public final float progressStrokeWidth;
    public final float innerStrokeWidth;
    public Paint progressPaint;

        public int iconSize;
        public Drawable centerIcon;
    public Drawable backIcon;
    public boolean centerIconVisible;
    public boolean backIconVisible;
    public float progressAngle;
    public boolean progressVisible;

        public float tickProgress;
        public float successScale;
        public boolean successShown;
        public Paint borderPaint;
    public final float borderWidth;
    public Paint innerPaint;
    public Paint tickPaint;
    public Path tickPath;
    public Paint successCirclePaint;

    public PathMeasure tickMeasure;
    public Path tickSegmentPath;

        public final Camera flipCamera;
        public final Matrix flipMatrix;
        public float flipRotation;

    public GuideFrameView(Context context ) {
        super(context);
        // All sizes are raw pixels and are not scaled by screen density.
        borderWidth = 10f;
        innerStrokeWidth = 1f;
        cornerRadius = 70f;
        cornerLength = 130f;
        centerIconVisible = true;
        iconSize = 120;
        backIconVisible = false;
        progressAngle = 0f;
        progressVisible = false;
        progressStrokeWidth = 8f;
        flipCamera = new Camera();
        flipMatrix = new Matrix();
        flipRotation = 0f;
        tickProgress = 0f;
        successScale = 0f;
        successShown = false;
        initPaints();
    }

    /**
     * Used for layout inflation. Keep its field setup identical to the constructor above, because
     * initPaints reads these values.
     */
    public GuideFrameView(Context context,  AttributeSet attrs) {
        super(context, attrs);
        borderWidth = 10f;
        innerStrokeWidth = 1f;
        cornerRadius = 70f;
        cornerLength = 130f;
        centerIconVisible = true;
        iconSize = 120;
        backIconVisible = false;
        progressAngle = 0f;
        progressVisible = false;
        progressStrokeWidth = 8f;
        flipCamera = new Camera();
        flipMatrix = new Matrix();
        flipRotation = 0f;
        tickProgress = 0f;
        successScale = 0f;
        successShown = false;
        initPaints();
    }


    @Override
    public final void onDraw( Canvas canvas) {
        super.onDraw(canvas);
        if (guideRect == null) {

            return;
        }

        float left = guideRect.left;
        float top = guideRect.top;
        float right = guideRect.right;
        float bottom = guideRect.bottom;



        // Recomputed on every frame as 22% of the frame width, overriding the initial 120. For
        // example, a width of 924 gives 203.
        iconSize = (int) (0.22f * guideRect.width());

        Path cornerPath = new Path();
        // Each corner is drawn as a straight run from cornerLength to the arc, then a quarter arc
        // of radius cornerRadius, then a straight run along the other side.
        cornerPath.moveTo(left + cornerLength, top);
        cornerPath.lineTo(left + cornerRadius, top);
        // Angles are in degrees clockwise from three o'clock. A start of -90 with a sweep of -90
        // runs from the top edge to the left edge.
        cornerPath.arcTo(new RectF(left, top, left + 2 * cornerRadius, top + 2 * cornerRadius), -90, -90);
        cornerPath.lineTo(left, top + cornerLength);

        cornerPath.moveTo(right - cornerLength, top);
        cornerPath.lineTo(right - cornerRadius, top);
        cornerPath.arcTo(new RectF(right - 2 * cornerRadius, top, right, top + 2 * cornerRadius), -90, 90);
        cornerPath.lineTo(right, top + cornerLength);

        cornerPath.moveTo(right, bottom - cornerLength);
        cornerPath.lineTo(right, bottom - cornerRadius);
        cornerPath.arcTo(new RectF(right - 2 * cornerRadius, bottom - 2 * cornerRadius, right, bottom), 0, 90);
        cornerPath.lineTo(right - cornerLength, bottom);

        cornerPath.moveTo(left + cornerLength, bottom);
        cornerPath.lineTo(left + cornerRadius, bottom);
        cornerPath.arcTo(new RectF(left, bottom - 2 * cornerRadius, left + 2 * cornerRadius, bottom), 90, 90);
        cornerPath.lineTo(left, bottom - cornerLength);

        canvas.drawPath(cornerPath, borderPaint);


         // Joins the arc starts. These lines run under the corner brackets, which are drawn
         // thicker.
         Path innerPath = new Path();
        innerPath.moveTo(left + cornerRadius, top);
        innerPath.lineTo(right - cornerRadius, top);

        innerPath.moveTo(left + cornerRadius, bottom);
        innerPath.lineTo(right - cornerRadius, bottom);

        innerPath.moveTo(left, top + cornerRadius);
        innerPath.lineTo(left, bottom - cornerRadius);

        innerPath.moveTo(right, top + cornerRadius);
        innerPath.lineTo(right, bottom - cornerRadius);

        canvas.drawPath(innerPath, this.innerPaint);

        RectF arcRect;

        if (progressVisible && guideRect != null) {
            float cx = guideRect.centerX();
            float cy = guideRect.centerY();
            // The spinner sits 16 px outside the icon's half-size.
            float circleRadius = (float) iconSize / 2f + 16f;

            arcRect = new RectF(cx - circleRadius, cy - circleRadius, cx + circleRadius, cy + circleRadius);
            // A 270 degree arc advanced 8 degrees per frame. Speed depends on frame rate: at 60
            // fps it turns 480 degrees per second.
            canvas.drawArc(arcRect, progressAngle, 270f, false, progressPaint);

            progressAngle += 8f;

            if (progressAngle >= 360f) {
                // Keeps the start angle within [0, 360).
                progressAngle -= 360f;
            }

            // Keeps requesting frames for as long as progressVisible is true.
            postInvalidateOnAnimation();
        }


        if (successShown) {
            if (guideRect != null) {
                float cx = guideRect.centerX();
                float cy = guideRect.centerY();
                float radius = (float) iconSize * 0.4f;
                canvas.save();
                // The scale applies only to the circle. The tick is drawn at full size.
                canvas.scale(successScale, successScale, cx, cy);
                canvas.drawCircle(cx, cy, radius, successCirclePaint);
                canvas.restore();
                // For example, iconSize 200 gives radius 80 and tickSize of about 26.7. The tick
                // then runs from (cx-26.7, cy) to (cx-10, cy+26.7) to (cx+26.7, cy-26.7).
                float tickSize = radius / 3f;
                tickPath.reset();

                float startX = cx - tickSize;
                float turnX = cx - radius / 8f;

                float turnY = cy + tickSize;
                float endX = cx + tickSize;
                float endY = cy - tickSize;


                tickPath.moveTo(startX, cy);
                tickPath.lineTo(turnX, turnY);
                tickPath.lineTo(endX, endY);
                tickMeasure = new PathMeasure(tickPath, false);
                tickSegmentPath.reset();
                 float length = tickMeasure.getLength();

                // tickProgress in [0, 1] sets how much of the tick's length is drawn.
                tickMeasure.getSegment(0f, length * tickProgress, tickSegmentPath, true);
                canvas.drawPath(tickSegmentPath, tickPaint);
            }
        }


        // ICON DRAW
        if (!centerIconVisible || centerIcon == null) {
            // Icon drawing continues when either icon is enabled and present.
            if (!backIconVisible || backIcon == null) {

                return;
            }
        }

        float cx = guideRect.centerX();
        float cy = guideRect.centerY();
        int halfSize = iconSize / 2;

        // The icon is chosen by flipRotation alone, not by the visibility flags.
        float readyRotation;
        Drawable currentIcon;
        if (flipRotation <= 90f) {
            currentIcon = centerIcon;
            readyRotation = flipRotation;
        } else {
            currentIcon = backIcon;
            // Past 90 degrees the back icon is drawn at flipRotation minus 180, so it is not
            // mirrored. For example, 135 gives -45.
            readyRotation = flipRotation - 180f;
        }

        int iconLeft = (int) (cx - (float) halfSize);
        int iconTop = (int) (cy - (float) halfSize);
        int iconRight = (int) (cx + (float) halfSize);
        int iconBottom = (int) (cy + (float) halfSize);

        canvas.save();
        flipMatrix.reset();
        // save and restore keep the camera's rotation from accumulating across frames.
        flipCamera.save();

        flipCamera.rotateY(readyRotation);
        flipCamera.getMatrix(flipMatrix);
        flipCamera.restore();

        // These translations make the rotation pivot on the frame centre instead of the canvas
        // origin.
        flipMatrix.preTranslate(-cx, -cy);
        flipMatrix.postTranslate(cx, cy);

        canvas.concat(flipMatrix);
        canvas.concat(flipMatrix);
        currentIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        currentIcon.setAlpha(255);
        currentIcon.draw(canvas);
        canvas.restore();
    }


    /**
     * The frame is sized for a 1080x1920 reference. The 840x530 base is scaled by the smaller
     * ratio, grown by 10%, centred, and then raised by 6% of the height. For example, 1080x1920
     * gives left 78, top 553.3, right 1002 and bottom 1136.3.
     */
    public void setWidthNHeight(float width, float height) {
        float scale = Math.min(width / 1080f, height / 1920f);
        float baseWidth = 840f * scale;
        float baseHeight = 530f * scale;
        float widthPadding = baseWidth * 0.10f;
        float guideWidth = baseWidth + widthPadding;
        float frameHeight = baseHeight + baseHeight * 0.10f;

        float yOffset = height * 0.06f;
        float centerTop = (height - frameHeight) / 2f - yOffset;
        float top = centerTop;
        float bottom = centerTop + frameHeight;
        float left = (width - guideWidth) / 2f;
        float right = left + guideWidth;
        guideRect = new RectF(left, top, right, bottom);

        invalidate();
    }

    /**
     * Returns the field itself, which is null before setWidthNHeight.
     */
    public RectF getGuideFrameRect() {
        return guideRect;
    }

    public void changeBorderPaint(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void showCenterIcon(boolean show) {
        centerIconVisible = show;
        invalidate();
    }

    public void showBackIcon(boolean show) {
        backIconVisible = show;
        invalidate();
    }

    public void showProgress(boolean show) {
        progressVisible = show;
        invalidate();
    }

    /**
     * Repeat calls after the flip completes are ignored. A call made during the 1-second animation
     * starts a second one.
     */
    public void flipToBackIcon() {
        if (!backIconVisible) {
            // ObjectAnimator finds setFlipRotation and getFlipRotation by this property name.
            // Renaming either breaks the animation.
            ObjectAnimator flipAnim = ObjectAnimator.ofFloat(this, "flipRotation", 0f, 180f);
            flipAnim.setDuration(1000L);
            flipAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            flipAnim.addListener(new FlipToBackListener(this));
            flipAnim.start();
        }
    }

    public void setFlipRotation(float rotation) {
        flipRotation = rotation;
        invalidate();
    }

    public float getFlipRotation() {
        return flipRotation;
    }


    /**
     * Hides the spinner and both icons so that only the circle and tick are drawn. The scale
     * overshoots to 1.1 before settling at 1. The tick starts at 150 ms and ends at 750 ms.
     */
    public void showSuccessAnimated() {
        progressVisible = false;
        centerIconVisible = false;
        backIconVisible = false;
        successShown = true;
        tickProgress = 0f;
        successScale = 0f;

        // "successScale" and "tickProgress" must match the setter and getter names below.
        ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(this, "successScale", 0f, 1.1f, 1f);
        scaleAnim.setDuration(400L);
        scaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator tickAnim = ObjectAnimator.ofFloat(this, "tickProgress", 0f, 1f);
        tickAnim.setDuration(600L);
        tickAnim.setStartDelay(150L);
        tickAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        scaleAnim.start();
        tickAnim.start();
    }

    public void hideSuccess() {
        successShown = false;
        tickProgress = 0f;
        successScale = 0f;
        invalidate();
    }

    // Called internally by animator
    public void setTickProgress(float progress) {
        tickProgress = progress;
        invalidate();
    }

    public float getTickProgress() {

        return tickProgress;
    }

    // Called internally by animator
    public void setSuccessScale(float scale) {
        successScale = scale;
        invalidate();
    }

    public float getSuccessScale() {
        return successScale;
    }


    /**
     * Leaves the spinner and the success animation values as they are.
     */
    public void resetToFront() {
        flipRotation = 0f;
        backIconVisible = false;
        centerIconVisible = true;
        successShown = false;
        changeBorderPaint(Color.WHITE);
        invalidate();
    }


    /**
     * Called from the constructors. The stroke widths must be assigned before this call.
     */
    public final void initPaints() {
        Context context = getContext();


        centerIcon = ContextCompat.getDrawable(context, R.drawable.id_card_24dp);
        ContextCompat.getDrawable(context, R.drawable.check_circle_outline_24dp);
                backIcon = ContextCompat.getDrawable(context, R.drawable.id_card_back_24dp);
        // Flag 1 is ANTI_ALIAS_FLAG, and color -1 is opaque white.
        borderPaint = new Paint(1);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(-1);

        innerPaint = new Paint(1);
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setStrokeCap(Paint.Cap.ROUND);
        innerPaint.setStrokeJoin(Paint.Join.ROUND);
        innerPaint.setStrokeWidth(innerStrokeWidth);
        innerPaint.setColor(-1);

            progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setColor(-1);

          successCirclePaint = new Paint(1);
        successCirclePaint.setStyle(Paint.Style.STROKE);
        successCirclePaint.setStrokeWidth(10f);
        successCirclePaint.setColor(-1);

        tickPaint = new Paint(1);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(10f);
        tickPaint.setColor(-1);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);
        tickPath = new Path();
        tickSegmentPath = new Path();

     }

}

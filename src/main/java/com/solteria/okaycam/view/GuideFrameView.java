/*
 * Custom overlay that draws a document guide frame: four thick rounded corners plus thin edge
 * lines around frameRect. Inside the frame it draws a spinning progress arc, a success circle with
 * a tick that is stroked in progressively, or an ID card icon that can flip in 3D from front to
 * back. Callers set the frame and toggle states through setters, each of which stores a flag or
 * value and calls invalidate, and onDraw reads those fields to decide what to paint.
 * ObjectAnimator drives the flip angle, tick progress and success scale through setters it finds
 * by property name.
 */
package com.solteria.okaycam.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.solteria.okaycam.R;

public class GuideFrameView extends View {
    public Paint borderPaint;
    public Paint guideLinePaint;
    public RectF frameRect;
    public final float borderStrokeWidth = 10f;     // main broken corners
    public final float guideLineWidth = 1f;       // fixed internal guideline width
    public final float cornerRadius = 70f;
    public final float cornerLength = 130f;

    public Drawable centerIcon;
    public boolean centerIconVisible = true;
    /**
     * Recomputed on every draw as 22% of the frame width, so this starting value is never used for
     * drawing.
     */
    public int iconSize = 120; // will be set based on frameRect

    public Drawable backIcon;
    public boolean showingBackIcon = false;

    public boolean showingSuccess = false;

    public Paint progressPaint;
    public boolean progressVisible = false;
    public float progressAngle = 0;
    public final float progressStrokeWidth = 8f;

    public float flipAngle = 0f;
    /**
     * A graphics transform helper, not the device camera; it turns a Y-axis rotation into a
     * perspective matrix written into flipMatrix.
     */
    public final Camera flipCamera = new Camera();
    public final Matrix flipMatrix = new Matrix();

    public Paint successCirclePaint;
    public Paint tickPaint;

    /**
     * Fraction of the tick's path length that is drawn, from 0 to 1.
     */
    public float tickProgress = 0f;
    /**
     * Scale of the success circle about the frame centre; at 0 the circle collapses to nothing.
     */
    public float successScale = 0f;

    public Path tickPath;
    public Path tickSegmentPath;
    public PathMeasure tickMeasure;


    public GuideFrameView(Context context) {
        super(context);
        initPaints();
    }

    public GuideFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public final void initPaints() {
        // Load drawables
        centerIcon = ContextCompat.getDrawable(getContext(), R.drawable.id_card_24dp);
        backIcon = ContextCompat.getDrawable(getContext(), R.drawable.id_card_back_24dp);
        // Border (broken corners)
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeWidth(borderStrokeWidth);
        borderPaint.setColor(Color.WHITE);

        // Thin guideline along the frame edges
        guideLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guideLinePaint.setStyle(Paint.Style.STROKE);
        guideLinePaint.setStrokeCap(Paint.Cap.ROUND);
        guideLinePaint.setStrokeJoin(Paint.Join.ROUND);
        guideLinePaint.setStrokeWidth(guideLineWidth); // fixed width
        guideLinePaint.setColor(Color.WHITE);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setColor(Color.WHITE);
        successCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        successCirclePaint.setStyle(Paint.Style.STROKE);
        successCirclePaint.setStrokeWidth(10f);
        successCirclePaint.setColor(Color.WHITE);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(10f);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);

        tickPath = new Path();
        tickSegmentPath = new Path();
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn, not even the border, until setFrameRect supplies a rectangle.
        if (frameRect == null) return;

        // Worked example for a 500 px wide frame: iconSize becomes 110, the progress arc gets a
        // half-size of 55 + 16 = 71 px, and the success circle gets a 44 px radius.
        RectF r = frameRect;
        float left = r.left;
        float top = r.top;
        float right = r.right;
        float bottom = r.bottom;

        // Set icon size to 22% of frame width
        iconSize = (int) (r.width() * 0.22f);

        // ----- Draw broken corner borders -----
        Path borderPath = new Path();

        // Top-left corner
        borderPath.moveTo(left + cornerLength, top);
        // Each corner is one open stroke: a 60 px straight leg (cornerLength minus cornerRadius),
        // a 90-degree arc of radius 70, and another 60 px leg. Frames narrower or shorter than 260
        // px make neighbouring corners overlap.
        borderPath.lineTo(left + cornerRadius, top);
        // Without forceMoveTo, arcTo joins the arc to the leg just drawn. Here the arc starts at
        // the top of its 140 px box (-90) and sweeps 90 degrees counter-clockwise to the box's
        // left side.
        borderPath.arcTo(
                new RectF(left, top, left + 2 * cornerRadius, top + 2 * cornerRadius),
                -90, -90);
        borderPath.lineTo(left, top + cornerLength);

        // Top-right corner
        borderPath.moveTo(right - cornerLength, top);
        borderPath.lineTo(right - cornerRadius, top);
        // Mirror of the first corner: the arc sweeps clockwise from the top (-90) to the right
        // side (0).
        borderPath.arcTo(
                new RectF(right - 2 * cornerRadius, top, right, top + 2 * cornerRadius),
                -90, 90);
        borderPath.lineTo(right, top + cornerLength);

        // Bottom-right corner
        borderPath.moveTo(right, bottom - cornerLength);
        borderPath.lineTo(right, bottom - cornerRadius);
        // This corner starts on the right edge and sweeps clockwise from the right side (0) to the
        // bottom (90).
        borderPath.arcTo(
                new RectF(right - 2 * cornerRadius, bottom - 2 * cornerRadius, right, bottom),
                0, 90);
        borderPath.lineTo(right - cornerLength, bottom);

        // Bottom-left corner
        borderPath.moveTo(left + cornerLength, bottom);
        borderPath.lineTo(left + cornerRadius, bottom);
        // Sweeps clockwise from the bottom (90) to the left side (180), ending on the left edge.
        borderPath.arcTo(
                new RectF(left, bottom - 2 * cornerRadius, left + 2 * cornerRadius, bottom),
                90, 90);
        borderPath.lineTo(left, bottom - cornerLength);

        canvas.drawPath(borderPath, borderPaint);

        // ----- Draw thin guidelines along the frame edges -----
        Path guidePath = new Path();

        // Top and bottom edges
        guidePath.moveTo(left + cornerRadius, top);
        // The thin lines start where the corner arcs end, so they run underneath the thick legs
        // and show on their own only in the gaps between corners.
        guidePath.lineTo(right - cornerRadius, top);
        guidePath.moveTo(left + cornerRadius, bottom);
        guidePath.lineTo(right - cornerRadius, bottom);

        // Left and right edges
        guidePath.moveTo(left, top + cornerRadius);
        guidePath.lineTo(left, bottom - cornerRadius);
        guidePath.moveTo(right, top + cornerRadius);
        guidePath.lineTo(right, bottom - cornerRadius);

        canvas.drawPath(guidePath, guideLinePaint);

        if (progressVisible && frameRect != null) {
            float cX = frameRect.centerX();
            float cY = frameRect.centerY();
            float half = iconSize / 2f + 16;

            RectF oval = new RectF(cX - half, cY - half, cX + half, cY + half);
            // The arc begins at progressAngle and always covers 270 degrees, so the 90-degree gap
            // seems to spin as the start angle moves.
            canvas.drawArc(oval, progressAngle, 270f, false, progressPaint);  // 270° sweep

            // Keep rotating
            progressAngle += 8;
            // The angle advances 8 degrees per drawn frame, so one full turn takes 45 frames.
            // Subtracting 360 keeps it within 0 to 359.
            if (progressAngle >= 360) progressAngle -= 360;

            // Requests another draw on the next display frame. The spin continues until
            // progressVisible is cleared by showProgress(false) or showSuccessAnimated, after
            // which no further frame is requested.
            postInvalidateOnAnimation(); // trigger next frame for smooth animation
        }

        if (showingSuccess && frameRect != null) {
            float cX = frameRect.centerX();
            float cY = frameRect.centerY();
            float radius = iconSize * 0.4f;

            // Scale the white circle outline
            canvas.save();
            // Only the circle is scaled; save and restore keep the scale from applying to the tick
            // and the icon drawn afterwards.
            canvas.scale(successScale, successScale, cX, cY);
            canvas.drawCircle(cX, cY, radius, successCirclePaint);
            canvas.restore();

            // Always reset tick path before redrawing
            tickPath.reset();

            // Tick points are derived from the radius. With radius 44, the tick starts at
            // (cX-14.7, cY), bends at (cX-5.5, cY+14.7) and ends at (cX+14.7, cY-14.7). Because y
            // grows downward, the bend is the lowest point.
            float offset = radius / 3f;
            float startX = cX - offset;
            float startY = cY;

            float midX = cX - radius / 8f;
            float midY = cY + offset;

            float endX = cX + offset;
            float endY = cY - offset;

            tickPath.moveTo(startX, startY);
            tickPath.lineTo(midX, midY);
            tickPath.lineTo(endX, endY);

            // Always re-measure the path when rebuilding it
            tickMeasure = new PathMeasure(tickPath, false);

            // Cleared so each frame shows only the current segment and not segments appended on
            // earlier frames.
            tickSegmentPath.reset();
            float totalLength = tickMeasure.getLength();
            // Copies the first tickProgress fraction of the path length into tickSegmentPath,
            // starting with a moveTo. At 0.5, half of the tick's total length is drawn, growing
            // outward from the start point.
            tickMeasure.getSegment(0, totalLength * tickProgress, tickSegmentPath, true);
            canvas.drawPath(tickSegmentPath, tickPaint);
        }



        // Draw animated icon (center or back)
        if ((centerIconVisible && centerIcon != null) || (showingBackIcon && backIcon != null)) {
            // The two flags only decide whether an icon is drawn at all; which drawable is used
            // depends on flipAngle alone.
            float cX = frameRect.centerX();
            float cY = frameRect.centerY();
            int half = iconSize / 2;

            // Pick the drawable by flip angle
            float iconAngle;
            Drawable drawableToDraw;
            // From 0 to 90 the front icon turns until it is edge-on. Above 90 the back icon is
            // used at flipAngle minus 180, so 135 gives -45 and 180 gives 0, and the back face
            // finishes the turn flat and unmirrored.
            if (flipAngle <= 90f) {
                // 0 to 90 -> front
                drawableToDraw = centerIcon;
                iconAngle = flipAngle;
            } else {
                // 90 to 180 -> back
                drawableToDraw = backIcon;
                iconAngle = flipAngle - 180f;
            }

            // Calculate bounds
            int left1 = (int) (cX - half);
            int top1 = (int) (cY - half);
            int right1 = (int) (cX + half);
            int bottom1 = (int) (cY + half);

            // Save canvas state
            canvas.save();

            // Reset matrix
            flipMatrix.reset();

            // Apply 3D rotation around Y axis
            flipCamera.save();
            // Saving and restoring the camera keeps rotations from accumulating across draws.
            flipCamera.rotateY(iconAngle);
            flipCamera.getMatrix(flipMatrix);
            flipCamera.restore();

            // Center pivot
            flipMatrix.preTranslate(-cX, -cY);
            // The camera matrix rotates about the origin. Moving the centre to the origin first
            // and back afterwards makes the icon turn about its own centre.
            flipMatrix.postTranslate(cX, cY);

            // Apply matrix to canvas
            canvas.concat(flipMatrix);

            // Set bounds and alpha
            drawableToDraw.setBounds(left1, top1, right1, bottom1);
            drawableToDraw.setAlpha(255);

            // Draw
            drawableToDraw.draw(canvas);

            // Restore canvas
            canvas.restore();
        }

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
        frameRect = new RectF(left, top, right, bottom);

        invalidate();
    }

    /**
     * The rectangle is stored by reference, so later changes to the caller's RectF appear at the
     * next draw.
     */
    public void setFrameRect(RectF rect) {
        this.frameRect = rect;
        invalidate();
    }

    public RectF getGuideFrameRect() {
        return this.frameRect;
    }

    public void changeBorderPaint(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    // Show/hide center icon
    public void showCenterIcon(boolean show) {
        centerIconVisible = show;
        invalidate();
    }

    public void showBackIcon(boolean show) {
        showingBackIcon = show;
        invalidate();
    }

    public void showProgress(boolean show) {
        progressVisible = show;
        invalidate();
    }


    /**
     * Animates flipRotation from 0 to 180 over one second. ObjectAnimator locates setFlipRotation
     * by this property name, so renaming that setter stops the flip.
     */
    public void flipToBackIcon() {
        // showingBackIcon only becomes true when the animation ends, so a second call during the
        // flip starts another animator.
        if (!showingBackIcon) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "flipRotation", 0f, 180f);
            animator.setDuration(1000);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // After the flip the front drawable is dropped, so later draws can only show
                    // the back icon until resetToFront loads it again.
                    showingBackIcon = true;
                    centerIconVisible = false;
                    centerIcon = null;
                    invalidate();
                }
            });
            animator.start();
        }
    }

    public void setFlipRotation(float rotation) {
        this.flipAngle = rotation;
        invalidate();
    }

    public float getFlipRotation() {
        return flipAngle;
    }

    /**
     * Clearing progressVisible also ends the progress redraw loop in onDraw.
     */
    public void showSuccessAnimated() {
        progressVisible = false;
        centerIconVisible = false;
        showingBackIcon = false;
        showingSuccess = true;
        tickProgress = 0f;
        successScale = 0f;

        // The scale rises to 1.1 and settles at 1 within 400 ms, giving a small overshoot.
        ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(this, "successScale", 0f, 1.1f, 1f);
        scaleAnim.setDuration(400);
        scaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator tickAnim = ObjectAnimator.ofFloat(this, "tickProgress", 0f, 1f);
        tickAnim.setDuration(600);
        // The tick starts 150 ms after the circle and finishes at 750 ms, so it begins while the
        // circle is still growing.
        tickAnim.setStartDelay(150);
        tickAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        scaleAnim.start();
        tickAnim.start();
    }

    public void hideSuccess() {
        showingSuccess = false;
        tickProgress = 0f;
        successScale = 0f;
        invalidate();
    }

    @Keep
    public void setTickProgress(float progress) {
        this.tickProgress = progress;
        invalidate();
    }

    @Keep
    public float getTickProgress() {
        return tickProgress;
    }

    @Keep
    public void setSuccessScale(float scale) {
        this.successScale = scale;
        invalidate();
    }

    @Keep
    public float getSuccessScale() {
        return successScale;
    }

    // Reset all to front view state
    public void resetToFront() {
        // Restores the front-view flags and a white border; tick progress, success scale and
        // progress visibility are left unchanged.
        flipAngle = 0f;
        showingBackIcon = false;
        centerIconVisible = true;
        centerIcon = ContextCompat.getDrawable(getContext(), R.drawable.id_card_24dp);
        showingSuccess = false;
        changeBorderPaint(Color.WHITE);
        invalidate();
    }
}

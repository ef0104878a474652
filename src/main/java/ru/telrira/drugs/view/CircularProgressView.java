/*
 * Draws a spinning arc whose start angle moves with elapsed time. Each onDraw advances it and
 * grows the sweep toward targetSweep, then invalidates again, so the loop keeps running while the
 * view is visible. A full white circle can be drawn under the arc, and every self-triggered redraw
 * is also reported to an optional listener.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import ru.telrira.drugs.ScreenMetrics;
import ru.telrira.drugs.util.ThemeResources;

public class CircularProgressView extends View {

    private final Paint progressPaint;
    private int color = 0xffeeeeee;
    private final int strokeWidth = ScreenMetrics.dpToPx(3);
    private RectF arcBounds;
    private final Paint trackPaint;
    private int sweepOffset = 0;
    /**
     * Timestamp of the previous frame; the time passed since then sets how far the arc moves.
     */
    private long lastUpdateTime = SystemClock.uptimeMillis();
    private TextLayoutView.InvalidateListener listener;
    private boolean drawCircle = false;
    /**
     * The sweep starts at 45 degrees; setProgress never lowers the target below that.
     */
    float sweepAngle = 45.0f;
    float targetSweep = 45.0f;
    private boolean indeterminate = false;

    public CircularProgressView(Context context) {
        super(context);

        color = ThemeResources.getAccentContrastColor();

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(color);

        arcBounds = new RectF(0, 0, 0, 0);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(0xffffffff);
    }

    private void invalidateAndNotify() {
        invalidate();
        if (listener != null) {
            listener.onInvalidate();
        }
    }

    public void reset() {
        sweepAngle = 45.0f;
        targetSweep = 45.0f;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawCircle) {
            canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
        }

        if (getVisibility() == View.VISIBLE) {
            // This is long division, so fractions are dropped: 50 ms since the last frame moves
            // the arc by 16 degrees.
            float factor = (SystemClock.uptimeMillis() - lastUpdateTime) / 3L;
            sweepOffset += factor;
            lastUpdateTime = SystemClock.uptimeMillis();

            // Wraps the start angle once it passes 360, so 370 becomes 10; a value of exactly 360
            // is left as is.
            if (sweepOffset > 360) {
                sweepOffset = sweepOffset % 360;
            }

            // The sweep grows by the same step but is capped at the target, and a lower target
            // shrinks it at once.
            if (targetSweep > sweepAngle) {
                sweepAngle += factor;
            }

            if (targetSweep < sweepAngle) {
                sweepAngle = targetSweep;
            }

            canvas.drawArc(arcBounds, sweepOffset, sweepAngle, false, progressPaint);
            // Asking for the next frame from inside onDraw keeps the animation going for as long
            // as the view stays visible.
            invalidateAndNotify();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The bounds are inset by half the stroke width on each side, because the stroke is
        // centered on the arc's path and would otherwise be cut off at the edges.
        arcBounds.set(getPaddingLeft() + strokeWidth / 2, getPaddingTop() + strokeWidth / 2,
                getMeasuredWidth() - getPaddingRight() - strokeWidth / 2, getMeasuredHeight() - getPaddingBottom() - strokeWidth / 2);
    }

    public void setDrawCircle(boolean drawCircle) {
        this.drawCircle = drawCircle;
    }

    /**
     * Turning indeterminate mode on resets the sweep to 45 degrees; setting the same value again
     * does nothing.
     */
    public void setIndeterminate(boolean value) {
        if (indeterminate == value) {
            return;
        }
        if (value) {
            sweepAngle = 45.0f;
        }
        indeterminate = value;
    }

    public void setListener(TextLayoutView.InvalidateListener listener) {
        this.listener = listener;
    }

    /**
     * Progress is used directly as degrees of sweep, so 90 draws a quarter circle and 10 is raised
     * to 45. A value of 0 or less keeps the old target and only redraws.
     */
    public void setProgress(int progress) {
        if (progress <= 0) {
            invalidate();
            return;
        }
        targetSweep = progress;
        if (targetSweep < 45) {
            targetSweep = 45;
        }
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
    }


    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Becoming visible in indeterminate mode restarts the redraw loop, which onDraw stops
        // while the view is hidden.
        if (indeterminate && visibility == VISIBLE) {
            invalidateAndNotify();
        }
    }
}

/*
 * Draws either a horizontal fill bar or a rotating 270-degree arc, chosen by type, using two
 * shared paints. setProgress clamps the target and, when animation is on and the view is attached,
 * runs a 200 ms animator that walks shownProgress up to it. onDraw reads only shownProgress, so
 * the drawing can lag the stored value. startSpin creates the spin animator from setAutoStart or
 * onAttachedToWindow; it advances angle once per second and is dropped on detach, so a later
 * attach builds a new one.
 */
package com.syronix.android.snap.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Progress indicator. Type 0: a bar filled from the left to progress/max (behind the update
 * button). Type 1: a spinning ring (the GIF saving indicator). With animation on, a new progress
 * value is reached smoothly; with auto start on, the ring spins as soon as it is attached.
 */
public class ProgressView extends View {
    /**
     * trackPaint draws only the bar's background; strokePaint draws the bar fill and the ring, and
     * setStrokeColors changes only strokePaint.
     */
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int type;
    private int max = 100;
    private int progress;
    /**
     * The value actually drawn: it trails progress while progressAnimator runs and equals it
     * otherwise.
     */
    private float shownProgress;
    private int strokeSize = 8;
    private boolean hasAnimation;
    private boolean autoStart;
    /**
     * Ring start offset in degrees, 0 to 360, written only by the spin animator.
     */
    private float angle;
    private ValueAnimator progressAnimator;
    private ValueAnimator spinAnimator;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xFFE0E0E0);
        strokePaint.setColor(0xFFFF4F8B);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /** The ring's stroke width in pixels (kept within a quarter of the ring's radius). */
    public void setStrokeSize(int strokeSize) {
        this.strokeSize = strokeSize;
        invalidate();
    }

    public void setStrokeColors(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setHasAnimation(boolean hasAnimation) {
        this.hasAnimation = hasAnimation;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        // Before attach nothing starts here; onAttachedToWindow starts the spin later.
        if (autoStart && isAttachedToWindow()) {
            startSpin();
        }
    }

    public void setProgress(int progress) {
        // Clamped to 0..max: with max 100, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        // Cancelling first keeps an older animation from overwriting shownProgress after this
        // call.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        // Only an increase animates; a lower value, a detached view or animation off jumps
        // straight to the target.
        if (hasAnimation && isAttachedToWindow() && this.progress > shownProgress) {
            progressAnimator = ValueAnimator.ofFloat(shownProgress, this.progress);
            progressAnimator.setDuration(200);
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    shownProgress = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            progressAnimator.start();
        } else {
            shownProgress = this.progress;
            invalidate();
        }
    }

    private void startSpin() {
        // Only type 1 spins, and an existing animator is kept, so repeated calls don't stack
        // spins.
        if (type != 1 || spinAnimator != null) {
            return;
        }
        spinAnimator = ValueAnimator.ofFloat(0f, 360f);
        spinAnimator.setDuration(1000);
        // With a linear interpolator and infinite repeats, the ring turns at one steady revolution
        // per second.
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        spinAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoStart) {
            startSpin();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (spinAnimator != null) {
            spinAnimator.cancel();
            // Clearing the reference lets startSpin build a fresh animator on the next attach.
            spinAnimator = null;
        }
        if (progressAnimator != null) {
            // A cancelled animation leaves shownProgress at its partial value, and the next
            // increase animates from there.
            progressAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (type == 0) {
            canvas.drawRect(0, 0, w, h, trackPaint);
            // The paint is shared with the ring, so its style is set on every draw for whichever
            // type is shown.
            strokePaint.setStyle(Paint.Style.FILL);
            // Fill width is w * shownProgress / max: w 200, shown 25 and max 100 give 50; a max of
            // 0 or less draws no fill.
            canvas.drawRect(0, 0, max <= 0 ? 0 : w * shownProgress / max, h, strokePaint);
        } else {
            float radius = Math.min(w, h) / 2f;
            // Stroke is strokeSize held between 1 and a quarter of the radius: a 100x100 view
            // gives radius 50 and a cap of 12.5, so a size of 8 stays 8.
            float stroke = Math.max(1f, Math.min(strokeSize, radius / 4f));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(stroke);
            // Insetting by the stroke keeps the thick edge inside the view: for 100x100 with
            // stroke 8 the oval spans 8 to 92 on both axes.
            rect.set(w / 2f - radius + stroke, h / 2f - radius + stroke, w / 2f + radius - stroke, h / 2f + radius - stroke);
            // Sweeps 270 degrees and leaves a 90-degree gap; subtracting 90 puts the start at the
            // top when angle is 0.
            canvas.drawArc(rect, angle - 90, 270, false, strokePaint);
        }
    }
}

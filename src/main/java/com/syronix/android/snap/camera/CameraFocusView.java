/*
 * A touch layer over the camera preview that turns a tap into a focus request, a pinch into a zoom
 * ratio and a long press into a request to toggle the focus lock, all reported through
 * FocusCallback. The owner answers by calling showAt, setLocked or hide, which move the ring and
 * its state; this view never changes the lock by itself. A mode set with setMode reports focus
 * results to focusResult, which colours the ring. Touches are ignored until start and after
 * release.
 */
package com.syronix.android.snap.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.syronix.android.snap.modeui.CameraMode;

/**
 * A transparent touch layer over the preview: a tap asks for focus there, a pinch zooms and a
 * long press asks for a focus lock. It draws the focus ring where focus was requested; the ring
 * turns green or red with the focus result and fades after a while.
 */
public class CameraFocusView extends View {

    public interface FocusCallback {
        void onZoomChanged(float scale);

        void onFocusLockChanged(boolean lock);

        void onFocusRequested(float x, float y);
    }

    private static final long RING_TIME = 1200;

    private FocusCallback focusCallback;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float ringX;
    private float ringY;
    private boolean ringVisible;
    private boolean locked;
    private boolean running;
    private float zoom = 1f;
    private int ringColor = Color.WHITE;

    /**
     * Fires 1200 ms after the ring is shown or unlocked; while locked it leaves the ring in place.
     */
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            if (!locked) {
                hide();
            }
        }
    };

    /**
     * The camera may report from another thread, so the colour change is posted to the UI thread.
     */
    private final Camera.AutoFocusCallback focusResult = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(final boolean success, Camera camera) {
            post(new Runnable() {
                @Override
                public void run() {
                    ringColor = success ? Color.GREEN : Color.RED;
                    invalidate();
                }
            });
        }
    };

    public CameraFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector see the rest of the gesture
                // and fire taps and long presses.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (focusCallback != null) {
                    focusCallback.onFocusRequested(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press only asks to flip the lock while a ring is shown; the new state
                // comes back through setLocked or showAt.
                if (focusCallback != null && ringVisible) {
                    focusCallback.onFocusLockChanged(!locked);
                }
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The ratio compounds over scale events and is held between 1 and 4: at 3 with a
                // factor of 1.5 it becomes 4, not 4.5.
                zoom = Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor()));
                if (focusCallback != null) {
                    focusCallback.onZoomChanged(zoom);
                }
                return true;
            }
        });
    }

    public void setFocusCallback(FocusCallback callback) {
        focusCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!running) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        // While pinching, taps and long presses are not passed on, so a two-finger zoom does not
        // also request focus.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /** Shows the ring at x, y; it stays while locked, otherwise it fades after a while. */
    public void showAt(boolean locked, boolean visible, float x, float y) {
        this.locked = locked;
        ringX = x;
        ringY = y;
        // A new request resets the colour to white until its focus result arrives, and restarts
        // the fade timer.
        ringColor = Color.WHITE;
        ringVisible = visible;
        removeCallbacks(hideTask);
        postDelayed(hideTask, RING_TIME);
        invalidate();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        // Locking leaves any pending fade in place, since hideTask does nothing while locked;
        // unlocking restarts the full delay.
        if (!locked) {
            removeCallbacks(hideTask);
            postDelayed(hideTask, RING_TIME);
        }
        invalidate();
    }

    public void setVisible(boolean visible) {
        ringVisible = visible;
        invalidate();
    }

    public boolean isRingShown() {
        return ringVisible;
    }

    public void hide() {
        ringVisible = false;
        // Hiding also drops the lock, so the next ring starts unlocked.
        locked = false;
        removeCallbacks(hideTask);
        invalidate();
    }

    public void start() {
        running = true;
    }

    public void release() {
        running = false;
        removeCallbacks(hideTask);
        // Dropping the callback with running off means no gesture reaches the owner after release.
        focusCallback = null;
    }

    /** Adopts the mode: its focus requests report their result to this ring. */
    public void setMode(CameraMode mode) {
        mode.setFocusCallback(focusResult);
        hide();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!ringVisible) {
            return;
        }
        // A locked ring is always yellow, whatever the focus result was.
        paint.setColor(locked ? Color.YELLOW : ringColor);
        canvas.drawCircle(ringX, ringY, 36 * getResources().getDisplayMetrics().density, paint);
    }
}

package com.syronix.android.snap.util;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Small view animations.
 */
public class AnimUtils {

    /**
     * Wobbles the view: it rotates from fromDegrees out to +/- degrees and back to toDegrees over
     * durationMs.
     */
    public static void shake(View view, int durationMs, int fromDegrees, int degrees, int toDegrees) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, fromDegrees, degrees,
                -degrees, degrees, -degrees, degrees / 2f, -degrees / 2f, toDegrees);
        animator.setDuration(durationMs);
        animator.start();
    }

    /** Shows the view at full opacity and fades it out over durationMs. */
    public static void fadeOut(View view, long durationMs) {
        view.animate().cancel();
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(0f).setDuration(durationMs).start();
    }
}

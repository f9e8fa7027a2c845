package com.syronix.android.snap.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;

/**
 * The save button of the check pages: while saving it shows a pulsing "saving" state, then a
 * short "saved" state whose end is reported to the listener; a failure returns it to idle with a
 * "failed" label.
 */
public class SaveButton extends TextView {

    private ObjectAnimator pulse;

    public SaveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startProgress() {
        showLoading();
    }

    public void finishProgress(Animator.AnimatorListener listener) {
        showSuccess(listener);
    }

    public void showLoading() {
        setText(R.string.save_saving);
        stopPulse();
        pulse = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.3f);
        pulse.setDuration(400);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.start();
    }

    public void showSuccess(Animator.AnimatorListener listener) {
        stopPulse();
        setText(R.string.save_done);
        ObjectAnimator done = ObjectAnimator.ofFloat(this, "alpha", 0.3f, 1f);
        done.setDuration(300);
        if (listener != null) {
            done.addListener(listener);
        }
        done.start();
    }

    public void showFailure() {
        stopPulse();
        setText(R.string.save_failed);
    }

    public void reset() {
        stopPulse();
        setText(R.string.save);
    }

    private void stopPulse() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        setAlpha(1f);
    }
}

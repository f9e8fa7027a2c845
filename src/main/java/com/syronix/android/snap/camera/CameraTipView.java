/*
 * An image view that shows the tip icon scaled to fit. show makes it visible and starts a rotation
 * that swings between -30 and 30 degrees and back, repeating. hide stops that rotation and sets
 * the angle back to 0 before hiding the view.
 */
package com.syronix.android.snap.camera;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.widget.ImageView;

import com.syronix.android.common.R;

/**
 * The tip icon above CameraTopLayout's hint line: a phone outline that rocks while shown.
 */
public class CameraTipView extends ImageView {
    private ObjectAnimator rocking;

    public CameraTipView(Context context) {
        super(context);
        setImageResource(R.drawable.camera_tip_icon);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public void show() {
        setVisibility(VISIBLE);
        if (rocking == null) {
            // Made once and reused, so calling show again restarts the same animator instead of
            // stacking new ones.
            rocking = ObjectAnimator.ofFloat(this, "rotation", -30f, 30f);
            rocking.setDuration(600);
            rocking.setRepeatCount(ValueAnimator.INFINITE);
            rocking.setRepeatMode(ValueAnimator.REVERSE);
        }
        rocking.start();
    }

    public void hide() {
        if (rocking != null) {
            rocking.cancel();
        }
        // Cancelling leaves the view at whatever angle it had reached, so the rotation is set back
        // to 0 explicitly.
        setRotation(0f);
        setVisibility(INVISIBLE);
    }
}

/*
 * Bottom bar with cancel, save and share actions for a recorded file; subclasses supply what save,
 * share and hide do. The constructor disables the shared CameraManager if it was supported and
 * enabled, and remembers that in cameraSuspended so the hide animation can re-enable it. show must
 * run before animateVisibility, since it inflates the buttons that the animation and click handler
 * use. Showing clears the current FaceU sticker and hiding restores it. Once the fade-out ends,
 * the bar removes itself, reports actionTaken through the PageCallback and calls onHidden.
 */
package com.syronix.android.snap.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.snap.camera.CameraManager;
import com.syronix.android.snap.faceu.session.FaceUSession;
import com.syronix.android.snap.modeui.CameraMode;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.view.SaveButton;

public abstract class VideoCheckPanel {
    protected Context context;
    private View rootView;
    protected TextView cancelButton;
    protected SaveButton saveButton;
    protected TextView shareButton;
    protected String filePath;
    protected ViewGroup parentView;
    protected PageCallback callback;
    /**
     * Set when save or share is tapped; after hiding, its value goes to
     * callback.setControlsVisible.
     */
    protected boolean actionTaken;
    /**
     * Sticker active when the bar was shown, kept so hiding can put it back.
     */
    private String savedFaceUid;
    /**
     * True only if this panel disabled the camera, so hiding never enables a camera that was
     * already off.
     */
    private boolean cameraSuspended;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel tells a PhotoCameraActivity host about leaving the page, then fades the bar
            // out.
            if (v.equals(cancelButton)) {
                if (context instanceof PhotoCameraActivity) {
                    ((PhotoCameraActivity) context).handleGifPageBack();
                }
                animateVisibility(false);
            } else if (v.equals(saveButton)) {
                // All three buttons stop taking taps while onSave runs, which blocks repeat saves
                // and a cancel partway through. Nothing in this class makes them clickable again.
                saveButton.setClickable(false);
                cancelButton.setClickable(false);
                shareButton.setClickable(false);
                actionTaken = true;
                onSave();
            } else if (v.equals(shareButton)) {
                actionTaken = true;
                onShare();
            }
        }
    };

    public VideoCheckPanel(PageCallback callback) {
        this.callback = callback;
        boolean cameraActive = CameraManager.getInstance().isSupported() && CameraManager.getInstance().isEnabled();
        cameraSuspended = cameraActive;
        if (cameraActive) {
            CameraManager.getInstance().setEnabled(false);
        }
    }

    protected void show(Context context, ViewGroup parentView, String filePath, int index) {
        this.context = context;
        this.parentView = parentView;
        this.filePath = filePath;

        // Inflated without a parent; the bar's size comes from the layout params passed to addView
        // below.
        rootView = LayoutInflater.from(context).inflate(R.layout.activity_video_check, null);
        cancelButton = (TextView) rootView.findViewById(R.id.video_cancel);
        shareButton = (TextView) rootView.findViewById(R.id.video_share);
        saveButton = (SaveButton) rootView.findViewById(R.id.video_save);
        styleButtons(context);

        // The bar is 150dp tall and pinned to the bottom of the parent.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                BitmapUtils.dpToPx(this.context, 150));
        lp.gravity = Gravity.BOTTOM;
        this.parentView.addView(rootView, lp);

        cancelButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);

        // Cancel and share start hidden and only appear through animateVisibility(true); the save
        // button is left visible.
        cancelButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
    }

    private void styleButtons(Context context) {
        // getCompoundDrawables returns left, top, right, bottom, so index 1 is the icon above the
        // label; it is sized to 30dp square.
        Drawable cancelDrawable = cancelButton.getCompoundDrawables()[1];
        if (cancelDrawable != null) {
            cancelDrawable.setBounds(0, 0, BitmapUtils.dpToPx(context, 30), BitmapUtils.dpToPx(context, 30));
        }

        Drawable shareDrawable = shareButton.getCompoundDrawables()[1];
        if (shareDrawable != null) {
            shareDrawable.setBounds(0, 0, BitmapUtils.dpToPx(context, 30), BitmapUtils.dpToPx(context, 30));
        }
        CameraMode cameraMode = new CameraMode(context);
        // In full-screen mode the buttons take their activated look and a text shadow, presumably
        // so labels stay readable over the camera preview.
        if (cameraMode.isFullScreen()) {
            cancelButton.setActivated(true);
            shareButton.setActivated(true);
            cancelButton.setShadowLayer(2, 0, 0, context.getColor(R.color.color_preview_text_shader));
            shareButton.setShadowLayer(2, 0, 0, context.getColor(R.color.color_preview_text_shader));
        }
    }

    /**
     * Shows by fading cancel and share from alpha 0 to 1, or hides by fading from 1 to 0, over
     * 200ms. Sticker handling happens at once; teardown waits for the fade to end.
     */
    public void animateVisibility(final boolean visible) {
        if (visible) {
            cancelButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            savedFaceUid = FaceUSession.getInstance().getCurrentSticker();
            // An empty current sticker is not saved over, so hiding restores only a sticker that
            // was actually cleared here.
            if (!TextUtils.isEmpty(savedFaceUid))
                FaceUSession.getInstance().setCurrentSticker(null);
        } else {
            if (!TextUtils.isEmpty(savedFaceUid))
                FaceUSession.getInstance().setCurrentSticker(savedFaceUid);
        }

        ObjectAnimator cancelFade = ObjectAnimator.ofFloat(cancelButton, "alpha", visible ? 0 : 1, visible?1:0);
        ObjectAnimator shareFade = ObjectAnimator.ofFloat(shareButton, "alpha", visible ? 0 : 1, visible?1:0);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(cancelFade, shareFade);
        animatorSet.setDuration(200);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When hiding, the view is removed and the callback told only if a parent is still
                // set. onHidden always runs, and parentView is then cleared, so a second hide
                // skips the removal and the callback.
                if (!visible) {
                    if (parentView != null) {
                        parentView.removeView(rootView);
                        callback.setControlsVisible(actionTaken);
                        parentView.setEnabled(true);
                    }
                    onHidden();
                    parentView = null;
                    if (cameraSuspended) {
                        CameraManager.getInstance().setEnabled(true);
                    }
                } else {
                    if (parentView != null)
                        parentView.setEnabled(true);
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Returns false here; subclasses may override it.
     */
    public boolean keepsOnBack() {
        return false;
    }

    public abstract void onSave();

    public abstract void onHidden();

    public abstract void onShare();
}

/*
 * Shows a captured frame for review in a zoomable image view and handles its save and share.
 * onSave either writes the CapturedFrame to the gallery itself or, when raw photoData is present,
 * hands that data to callback.saveFrame. Either way the save completes only in setPhotoUri, which
 * ends the button animation and then shares or triggers cancel. onShare saves first when there is
 * no URI yet and uses sharePending to continue into the share afterwards.
 */
package com.syronix.android.snap.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syronix.android.snap.camera.CapturedFrame;
import com.syronix.android.snap.modeui.CameraMode;
import com.syronix.android.snap.share.ShareDialogs;
import com.syronix.android.snap.share.ShareInfo;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.util.ClassUtils;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class PhotoCheckPage extends VideoCheckPanel {
    /**
     * Source of the displayed bitmap and of the direct gallery save; it is released in onHidden.
     */
    CapturedFrame photoSource;
    SubsamplingScaleImageView photoView;

    /**
     * Package-visible raw frame data. When it is set, onSave passes it with the three data values
     * to callback.saveFrame instead of saving photoSource; onHidden drops it.
     */
    byte[] photoData;
    int dataWidth, dataHeight, dataRotation;

    private Uri photoUri;
    /**
     * Set by onShare when no URI exists yet; setPhotoUri turns it into a share once the save
     * animation ends.
     */
    private boolean sharePending;

    public PhotoCheckPage(PageCallback callback, CapturedFrame image) {
        super(callback);
        photoSource = image;
    }

    /**
     * Here index is the child index the photo view is inserted at, not a view id.
     */
    @Override
    protected void show(Context context, ViewGroup group, String photo, int index) {
        super.show(context, group, photo, index);

        photoView = new SubsamplingScaleImageView(context);

        photoView.setImage(ImageSource.bitmap(photoSource.getBitmap(0, 0)));

        // With center crop as the minimum scale, the zoomed-out image fills the view and its
        // overflow is cut off.
        photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        CameraMode mode = new CameraMode(context);
        // The view fills the group between the CameraMode top and bottom margins.
        param.topMargin = mode.getTopMargin();
        param.bottomMargin = mode.getBottomMargin();
        group.addView(photoView, index, param);
    }

    @Override
    public void onHidden() {
        if (parentView != null) {
            parentView.removeView(photoView);
        }

        // recycle frees the image view's bitmap, and release then frees the captured frame itself.
        if (photoView != null) {
            photoView.recycle();
        }

        if (photoSource != null) {
            photoSource.release();
        }

        photoData = null;
    }

    @Override
    public void onSave() {
        saveButton.startProgress();

        // The gallery path completes at once by calling setPhotoUri; the saveFrame path leaves the
        // progress running until setPhotoUri is called.
        if (photoData == null) {
            setPhotoUri(photoSource.saveToGallery(context));
        } else {
            callback.saveFrame(photoData, dataWidth, dataHeight, dataRotation);
        }

        CameraStat.onEvent("beauty_camerea_photo_save");
    }

    /**
     * Ends a save: after the finish animation, share and cancel are re-enabled, then a pending
     * share runs; otherwise the cancel button's click handler is triggered.
     */
    public void setPhotoUri(Uri uri) {
        photoUri = uri;

        saveButton.finishProgress(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                shareButton.setClickable(true);
                cancelButton.setClickable(true);

                if (sharePending) {
                    sharePending = false;
                    sharePhoto();
                } else {
                    cancelButton.callOnClick();
                }
            }
        });
    }

    private void sharePhoto() {
        ShareInfo info = new ShareInfo();
        info.source = "beauty_camerea_photo_share";

        Activity activity = (Activity) context;
        ShareDialogs.showShareDialogWithListener(
                activity, "image/*", photoUri, filePath,
                ClassUtils.getClassByName("com.syronix.android.snap.activity.MainActivity"), info,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callback.onSaveRequested();
                    }
                });
    }

    @Override
    public void onShare() {
        if (photoUri == null) {
            sharePending = true;
            saveButton.callOnClick();
        } else {
            sharePhoto();
        }
    }
}

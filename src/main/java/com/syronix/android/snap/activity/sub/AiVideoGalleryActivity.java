/*
 * A gallery for picking a face photo for an AI video. Picking a photo lays an AiVideoPreviewPanel
 * over the gallery and locks the drawer. On confirm, the panel's face data and a GALLERY source go
 * into AiVideoSession, then either a result carrying videoPath, ratio and photo path goes back to
 * the caller or the camera opens in AIVIDEO mode. Reselect and back hide the panel with an
 * animation before releasing it, and onResume and onDestroy release any panel still attached.
 */
package com.syronix.android.snap.activity.sub;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RelativeLayout;

import com.syronix.android.snap.activity.GalleryActivity;
import com.syronix.android.snap.aivideo.AiVideoPreviewPanel;
import com.syronix.android.snap.aivideo.AiVideoSession;
import com.syronix.android.snap.aivideo.R;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.pics.MediaItem;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.ClassUtils;
import com.syronix.android.snap.util.ScreenUtils;

public class AiVideoGalleryActivity extends GalleryActivity {

    private RelativeLayout galleryMain;
    private AiVideoPreviewPanel previewPanel;
    /**
     * Both come from the launching intent; missing extras leave false and null. videoPath is only
     * handed back in the result intent.
     */
    private boolean returnResult;
    private String videoPath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        galleryMain = findViewById(R.id.gallery_main);
        adjustTitleWidth();
        Intent intent = getIntent();
        if (intent.hasExtra("setResult")) {
            returnResult = intent.getBooleanExtra("setResult", false);
        }

        if (intent.hasExtra("videoPath")) {
            videoPath = intent.getStringExtra("videoPath");
        }
    }

    @Override
    protected void onResume() {
        // A panel still attached when the activity resumes is removed and released, and the drawer
        // is unlocked, so the user returns to the plain gallery.
        if (previewPanel != null) {
            galleryMain.removeView(previewPanel.getView());
            previewPanel.release();
            previewPanel = null;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        super.onResume();
    }

    @Override
    public void onPicChosen(final MediaItem item, final int[] frame) {
        // Only one panel exists at a time, and picks made while it exists are ignored.
        if (previewPanel == null) {
            previewPanel = new AiVideoPreviewPanel(this, null, item.path, true, returnResult);
            Uri uri = Uri.parse("file://" + item.path);
            int width = ScreenUtils.getScreenWidth(this);
            // Displayed height over width, with the sides swapped for a turned photo. For example,
            // a 4000x3000 photo with orientation 90 gives 4000/3000 = 1.333..., so a 1080-pixel
            // screen gets a 1440-pixel panel.
            float ratio = item.height * 1.0f / item.width;
            if (item.orientation % 180 != 0) {
                ratio = item.width * 1.0f / item.height;
            }
            // A 480-wide preload with the same ratio is requested before the full-width show.
            previewPanel.preload(uri, 480, (int) (480 * ratio));
            previewPanel.show(uri, width, (int) (ratio * width), frame, galleryMain.getMeasuredHeight());
            galleryMain.addView(previewPanel.getView());
            previewPanel.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Face data is copied into the session here, before finish leads to onDestroy
                    // releasing the panel.
                    AiVideoSession.getInstance().setFaceData(previewPanel.getFaceData());
                    AiVideoSession.getInstance().setSource(AiVideoSession.Source.GALLERY);

                    if (returnResult) {
                        Intent intent = new Intent(getBaseContext(), ClassUtils.forName("com.syronix.android.snap.activity.SimpleVideoSwapActivity"));
                        intent.putExtra("videoPath", videoPath);
                        // Same ratio rule as for the preview size, so the caller gets the shape
                        // that was shown.
                        intent.putExtra("ratio", item.orientation % 180 != 0 ? item.width * 1.0f / item.height : item.height * 1.0f / item.width);
                        intent.putExtra("peoplePath", item.path);
                        setResult(RESULT_OK, intent);
                    } else {
                        CameraStat.report("deepfake_face_album_next");
                        Intent intent = new Intent(getBaseContext(), ClassUtils.forName("com.syronix.android.snap.activity.CameraActivity"));
                        intent.putExtra("type", BodyShapeConfig.CaptureType.AIVIDEO);
                        intent.putExtra("isVideo", true);
                        intent.putExtra("peoplePath", item.path);
                        intent.putExtra("faceRect", previewPanel.getFaceRect());
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                    SettingsStore.getInstance(getApplicationContext()).putString("key_last_used_pic", item.path,
                            SettingsStore.SettingScope.CACHE);
                    // Runs in both branches, so a result set above is delivered when the activity
                    // finishes.
                    finish();
                }
            }).setOnReselectListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraStat.report("deepfake_face_album_reselect");
                    dismissPreview();
                }
            }).setReselectText(getString(com.syronix.android.common.R.string.tip_reselect));

            // Locked closed while the panel is up. The dismiss and resume teardowns unlock it
            // again; onDestroy does not.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    protected void onDestroy() {
        if (previewPanel != null) {
            galleryMain.removeView(previewPanel.getView());
            previewPanel.release();
            previewPanel = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible preview, and only when none is showing does the default back
        // handling run.
        if (dismissPreview()) {
            return;
        }
        super.onBackPressed();
    }


    /**
     * Returns true when a hide animation was started. Removal and release wait for the animation
     * to end, and the null check there covers a panel already released by onResume or onDestroy in
     * the meantime.
     */
    private boolean dismissPreview() {
        if (previewPanel != null && previewPanel.getView().getVisibility() == View.VISIBLE) {
            previewPanel.hide(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (previewPanel != null) {
                        galleryMain.removeView(previewPanel.getView());
                        previewPanel.release();
                        previewPanel = null;
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                }
            });

            return true;
        }

        return false;
    }

}

/*
 * A gallery for picking a face-swap photo. A pick lays a FaceSwapPreviewPanel over the gallery and
 * locks the drawer. On confirm, either a file uri goes back to the caller or the swap screen opens
 * with the FACESWAP type, an optional tab, the shown ratio and the path; in both cases the path is
 * saved as the last used picture and the activity finishes. Reselect and back hide the panel with
 * an animation, and onResume and onDestroy release any panel still attached.
 */
package com.syronix.android.snap.activity.sub;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RelativeLayout;

import com.syronix.android.snap.activity.GalleryActivity;
import com.syronix.android.snap.faceswap.FaceSwapPreviewPanel;
import com.syronix.android.snap.faceswap.R;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.pics.MediaItem;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.ClassUtils;
import com.syronix.android.snap.util.ReportPolicy;
import com.syronix.android.snap.util.ScreenUtils;
import com.bralefen.camera.model.TabCategory;

public class FaceSwapGalleryActivity extends GalleryActivity {
    private RelativeLayout galleryMain;
    private FaceSwapPreviewPanel previewPanel;
    private boolean returnResult;
    /**
     * Optional tab read from the intent, forwarded to the swap screen only when present.
     */
    private TabCategory swapTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        galleryMain = findViewById(R.id.gallery_main);
        adjustTitleWidth();
        Intent intent = getIntent();
        if (intent.hasExtra("swap_tab_entry")) {
            swapTab = (TabCategory) intent.getSerializableExtra("swap_tab_entry");
        }

        if (intent.hasExtra("setResult")) {
            returnResult = intent.getBooleanExtra("setResult", false);
        }
    }

    @Override
    protected void onResume() {
        // A panel still attached when the activity resumes is removed and released, and the drawer
        // is unlocked, so the gallery is shown bare again.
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
        // Only one panel exists at a time, and picks made while it is open are ignored.
        if (previewPanel == null) {
            previewPanel = new FaceSwapPreviewPanel(this, null, true);
            Uri uri = Uri.parse("file://" + item.path);
            int width = ScreenUtils.getScreenWidth(this);
            // For example, a 3000x4000 photo with orientation 0 gives 4000/3000 = 1.333..., so a
            // 1080-pixel screen gets a 1440-pixel panel.
            float ratio = item.height * 1.0f / item.width;
            if (item.orientation % 180 != 0) {
                ratio = item.width * 1.0f / item.height;
            }
            previewPanel.show(uri, width, (int) (ratio * width), frame, galleryMain.getMeasuredHeight());
            galleryMain.addView(previewPanel.getView());
            previewPanel.setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (returnResult) {
                        Intent intent = new Intent();
                        intent.setData(Uri.parse("file://" + item.path));
                        // The result carries only the file uri, with no ratio, unlike the launch
                        // branch below.
                        setResult(RESULT_OK, intent);
                    } else {
                        // The confirm event is counted only when launching the swap screen, not
                        // when returning a result.
                        reportConfirm();
                        Intent intent = new Intent(getBaseContext(), ClassUtils.forName("com.syronix.android.snap.activity.SimpleSwapActivity"));
                        intent.putExtra("type", BodyShapeConfig.CaptureType.FACESWAP);
                        if (swapTab != null) {
                            intent.putExtra("swap_tab_entry", swapTab);
                        }
                        // The shown ratio, as for the preview: a turned photo swaps the sides.
                        intent.putExtra("ratio", item.orientation % 180 != 0 ? item.width * 1.0f / item.height : item.height * 1.0f / item.width);
                        intent.putExtra("path", item.path);
                        startActivity(intent);
                    }
                    // The last used picture is saved in both branches, just before finishing.
                    SettingsStore.getInstance(getApplicationContext()).putString("key_last_used_pic", item.path, SettingsStore.SettingScope.CACHE);
                    finish();
                }
            }).setOnReselectListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraStat.report("acg_album_reselcet");
                    dismissPreview();
                }
            }).setReselectText(getString(com.syronix.android.common.R.string.tip_reselect));

            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void reportConfirm() {
        // The event is sent only when ReportPolicy allows it for this context.
        if (ReportPolicy.canReport(this)) {
            CameraStat.report("acg_album_confirm");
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
        if (dismissPreview()) return;
        super.onBackPressed();
    }

    private boolean dismissPreview() {
        // Returns true when a hide animation was started. Removal, release and unlocking the
        // drawer wait for the animation to end, and the null check there covers a panel already
        // released by onResume or onDestroy.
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

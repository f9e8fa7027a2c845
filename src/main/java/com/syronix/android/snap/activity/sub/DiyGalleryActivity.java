/*
 * Picks photos for a two-step DIY swap, with both steps run by this same activity class and told
 * apart by the sourceOrDest extra. In the first step a pick opens a FaceDetectModule preview, and
 * choosing a face stores the image and faces in DiySession and starts a second instance for the
 * second step. In the second step a pick either returns a file uri and ratio to the caller or
 * opens the swap screen directly. Every instance initializes the face detector, but only a
 * first-step instance releases the session and the detector when destroyed.
 */
package com.syronix.android.snap.activity.sub;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.snap.activity.GalleryActivity;
import com.syronix.android.snap.diy.FaceDetectModule;
import com.syronix.android.snap.diy.R;
import com.syronix.android.snap.faceswap.config.ModelPaths;
import com.syronix.android.snap.pics.MediaItem;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.ClassUtils;
import com.syronix.android.snap.util.DiySession;
import com.syronix.android.snap.util.ScreenUtils;
import com.syronix.android.snap.view.MultiSelectOverLay;
import com.syronix.android.util.FaceInfo;

public class DiyGalleryActivity extends GalleryActivity {
    private RelativeLayout galleryMain;
    private FaceDetectModule previewPanel;
    private TextView hintText;
    /**
     * True for the second step, where the source photo is picked; it comes from the sourceOrDest
     * extra.
     */
    private boolean isSourceStep;
    private boolean returnResult;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustTitleWidth();
        Intent intent = getIntent();
        if (intent.hasExtra("sourceOrDest")) {
            isSourceStep = intent.getBooleanExtra("sourceOrDest", false);
        }
        if (intent.hasExtra("setResult")) {
            returnResult = intent.getBooleanExtra("setResult", false);
        }
        // Runs in every instance, including the second-step one started on top of the first.
        initFaceDetect();
        galleryMain = findViewById(R.id.gallery_main);
    }

    private void destroyFaceDetect() {
        FaceDetectApi.qkFaceDetectDestroy();
    }

    private void initFaceDetect() {
        FaceDetectApi.qkFaceDetectInit(ModelPaths.getModelDir(this), 3, -1);
    }

    @Override
    protected void onDestroy() {
        if (previewPanel != null) {
            galleryMain.removeView(previewPanel.getView());
            previewPanel.release();
            previewPanel = null;
        }
        super.onDestroy();
        // Only the first-step instance ends the shared DiySession and destroys the detector, and
        // it does so after super.onDestroy. A second-step instance can close without ending
        // either.
        if (!isSourceStep) {
            DiySession.getInstance().release();
            destroyFaceDetect();
        }
    }

    @Override
    protected void onFragmentReset() {
        super.onFragmentReset();
        addHintText();
    }

    private void addHintText() {
        // The guard means repeated fragment resets add the hint view only once.
        if (hintText == null) {
            hintText = new TextView(this);
            String text;
            if (isSourceStep) {
                // In the second step the step label is left out when a result is returned, so only
                // the tip text shows.
                text = (returnResult ? "" : getString(R.string.second_step)) + getString(R.string.tip_select_source_photo);
            } else {
                text = getString(R.string.first_step) + getString(R.string.tip_select_photo);
            }
            hintText.setText(text);
            hintText.setTextColor(Color.WHITE);
            hintText.setTextSize(12);
            Typeface font = Typeface.create("NotoSansCJKsc-Regular", Typeface.NORMAL);
            hintText.setTypeface(font);
            hintText.setGravity(Gravity.CENTER);
            hintText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            hintText.setBackgroundColor(getColor(R.color.color_design_pink));

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    BitmapUtils.dpToPx(this, 32));
            lp.addRule(RelativeLayout.BELOW, R.id.top);
            hintText.setLayoutParams(lp);
            galleryMain.addView(hintText);

            // The pager is moved down a fixed 31 dp to make room for the 32 dp hint bar, which
            // sits below the top view.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
            params.topMargin = BitmapUtils.dpToPx(this, 31);
            viewPager.setLayoutParams(params);
        }
    }

    @Override
    public void onPicChosen(final MediaItem item, final int[] frame) {
        // The second step shows no preview, and the pick is acted on at once.
        if (isSourceStep) {
            if (returnResult) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("file://" + item.path));
                // For a 3000x4000 photo with orientation 0 this is 4000/3000 = 1.333...; at
                // orientation 90 the sides swap and it gives 3000/4000 = 0.75.
                intent.putExtra("ratio", item.orientation % 180 != 0 ? item.width * 1.0f / item.height : item.height * 1.0f / item.width);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Intent intent = new Intent(getBaseContext(), ClassUtils.forName("com.syronix.android.snap.activity.SimpleSwapActivity"));
                intent.putExtra("type", BodyShapeConfig.CaptureType.DIY);
                intent.putExtra("ratio", item.orientation % 180 != 0 ? item.width * 1.0f / item.height : item.height * 1.0f / item.width);
                intent.putExtra("path", item.path);
                // Unlike the result branch, this one does not finish, so this instance stays under
                // the swap screen.
                startActivity(intent);
            }
        } else {
            // Only one preview exists at a time, and further picks are ignored until it is
            // dismissed.
            if (previewPanel == null) {
                previewPanel = new FaceDetectModule(getBaseContext());
                Uri uri = Uri.parse("file://" + item.path);
                int width = ScreenUtils.getScreenWidth(this);
                float ratio = item.height * 1.0f / item.width;
                if (item.orientation % 180 != 0) {
                    ratio = item.width * 1.0f / item.height;
                }
                previewPanel.show(uri, width, (int) (ratio * width), frame, galleryMain.getMeasuredHeight());
                previewPanel.setOnFaceSelectedListener(new MultiSelectOverLay.OnFaceSelectedListener() {
                    @Override
                    public void onFaceSelected(boolean canClick, FaceInfo[] singleFaceInfos, int shapeIndex) {
                        CameraStat.report("diy_first_step_replace");
                        // Selection is finished, and the image and faces are stored in DiySession
                        // before the next step starts, so the session holds them for the steps
                        // that follow.
                        previewPanel.finishSelection();
                        DiySession.getInstance().setImage(previewPanel.getSelectedImage());
                        DiySession.getInstance().setFaces(singleFaceInfos, shapeIndex);
                        Intent intent = new Intent(getBaseContext(), DiyGalleryActivity.class);
                        intent.putExtra("sourceOrDest", true);
                        startActivity(intent);
                        // The preview is dismissed 200 ms after the second step has been started,
                        // not at once.
                        drawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissPreview();
                            }
                        }, 200);
                    }
                }).setOnCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissPreview();
                    }
                });

                galleryMain.addView(previewPanel.getView());
                // The drawer stays locked while the preview is up, and dismissPreview unlocks it.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (dismissPreview()) return;
        super.onBackPressed();
    }

    /**
     * Returns true when a hide animation was started. The panel is removed and released only when
     * the animation ends, with a null check in case onDestroy got there first.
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

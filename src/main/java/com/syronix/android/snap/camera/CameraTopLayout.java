/*
 * Overlay at the top of the camera preview that shows a tip icon with a hint line just below it.
 * Its height is the top safe margin plus one third of a 4:3 preview height taken from the screen
 * width, and both children are placed from the same margin so they stay inside that band.
 * currentTip remembers the last hint set by showRotateHint or showFaceHint, so that
 * setFaceHintText(0) can restore it after a temporary message.
 */
package com.syronix.android.snap.camera;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.ScreenUtils;
import com.syronix.android.snap.util.TextStyler;

public class CameraTopLayout extends FrameLayout {
    private TextView tipText;
    private CameraTipView tipView;
    private String currentTip;
    private int screenWidth;
    private int viewHeight;
    private BodyShapeConfig.CaptureType tipType;

    public CameraTopLayout(Context context) {
        this(context, null);
    }

    public CameraTopLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraTopLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Width comes from WindowManager metrics; the height basis comes from ScreenUtils. Example:
     * width 1080 gives a 4:3 height of 1440 and a visible third of 480, so a top margin of 80
     * gives viewHeight 560.
     */
    private void initViews() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        setWillNotDraw(false);
        int screenHeight;
        screenHeight = (int) (4.0f * ScreenUtils.getScreenWidth(getContext()) / 3.0f);
        int visibleHeight = screenHeight / 3;

        int topSafeMargin = ScreenUtils.getTopMargin(getContext());
        viewHeight = topSafeMargin + visibleHeight;

        tipText = new TextView(getContext());
        FrameLayout.LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Text top is margin + 12dp (the icon's offset) + 68dp (the icon's height) + 13dp of gap,
        // so the text sits just under the icon.
        textParams.setMargins(0, topSafeMargin + BitmapUtils.dpToPx(getContext(), 12f)
                + BitmapUtils.dpToPx(getContext(), 68f) + BitmapUtils.dpToPx(getContext(), 13f), 0, 0);
        currentTip = getContext().getString(R.string.tip_locate_face);
        tipText.setText(currentTip);
        tipText.setTextSize(14f);
        TextStyler.applyStyle(tipText);
        tipText.setTextColor(Color.WHITE);
        tipText.setShadowLayer(BitmapUtils.dpToPx(getContext(), 2f), 0, 0,
                getResources().getColor(R.color.color_preview_text_shader));
        tipText.setGravity(Gravity.CENTER);
        tipText.setLayoutParams(textParams);

        tipView = new CameraTipView(getContext());
        FrameLayout.LayoutParams tipParams = new LayoutParams(BitmapUtils.dpToPx(getContext(), 70f),
                BitmapUtils.dpToPx(getContext(), 68f));
        tipParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        tipParams.setMargins(0, topSafeMargin + BitmapUtils.dpToPx(getContext(), 12f), 0, 0);
        tipView.setLayoutParams(tipParams);

        addView(tipView);
        addView(tipText);
    }

    /**
     * super still measures the children, but the reported size is always screenWidth x viewHeight,
     * whatever the parent's specs say.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(screenWidth, viewHeight);
    }

    /**
     * The text and currentTip are both set, so a later setFaceHintText(0) brings this hint back.
     */
    public void showRotateHint() {
        tipView.setVisibility(View.VISIBLE);
        tipText.setText(R.string.camera_capture_rotate_hint);
        currentTip = getContext().getString(R.string.camera_capture_rotate_hint);
    }

    public void showFaceHint() {
        // INVISIBLE hides the icon but keeps its space, so the text below does not move.
        tipView.setVisibility(View.INVISIBLE);
        if (tipType == BodyShapeConfig.CaptureType.AIVIDEO) {
            currentTip = getContext().getString(R.string.tip_locate_face);
            tipText.setText(currentTip);
        } else {
            tipText.setText(R.string.tip_locate_face);
            currentTip = getContext().getString(R.string.tip_locate_face);
        }
    }

    /**
     * 0 restores the last hint stored by showRotateHint or showFaceHint (at first the face hint);
     * any other value is used as a string resource id.
     */
    public void setFaceHintText(int tips) {
        if (tips == 0)
            tipText.setText(currentTip);
        else
            tipText.setText(tips);
    }

    /**
     * Uses the tip view's own show and hide, unlike hideTips, which sets both children to GONE.
     */
    public void setTipVisible(boolean visible) {
        if (visible) {
            tipView.show();
        } else {
            tipView.hide();
        }
    }

    public void hideTips() {
        tipText.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
    }

    /**
     * Only stores the capture type that showFaceHint reads; the visible text does not change here.
     */
    public void setTipText(BodyShapeConfig.CaptureType captureType) {
        tipType = captureType;
    }
}

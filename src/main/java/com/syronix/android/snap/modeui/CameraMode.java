package com.syronix.android.snap.modeui;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import com.syronix.android.snap.faceswap.settings.SettingsStore;

/**
 * A snapshot of the capture mode (type and ratio, read from the settings) and of the preview
 * rectangle it gives on this screen: the preview sits under the top bar and above the bottom bar,
 * the margins tell how far each edge is from the screen edge.
 */
public class CameraMode {

    /** Height of the top bar, in dp. */
    private static final int TOP_BAR_DP = 48;

    public enum ModeType {
        NORMAL(0), VIDEO(1), GIF(2);

        private final int value;

        ModeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ModeType fromValue(int value) {
            for (ModeType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NORMAL;
        }
    }

    /** The preview ratio; the values are the ones stored under "key_aiphoto_ratio". */
    public enum CameraModeInfo {
        LEVEL_4_3(0), LEVEL_1_1(1), LEVEL_FULL(2);

        private final int value;

        CameraModeInfo(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CameraModeInfo fromValue(int value) {
            for (CameraModeInfo info : values()) {
                if (info.value == value) {
                    return info;
                }
            }
            return LEVEL_4_3;
        }
    }

    /** WHITE: the controls are drawn over the preview (white text with a shadow). */
    public enum UiStyle {
        WHITE, DEFAULT
    }

    private final ModeType type;
    private final CameraModeInfo ratio;
    private final int screenWidth;
    private final int screenHeight;
    private int topMargin;
    private int bottomMargin;
    private int sidePadding;
    private Camera.AutoFocusCallback focusCallback;

    public CameraMode(Context context) {
        this(context, CameraModeInfo.fromValue(SettingsStore.getInstance(context).getInt(
                "key_aiphoto_ratio", CameraModeInfo.LEVEL_4_3.getValue(),
                SettingsStore.SettingScope.SETTING)));
    }

    private CameraMode(Context context, CameraModeInfo ratio) {
        this.type = ModeType.fromValue(SettingsStore.getInstance(context).getInt(
                "key_aiphoto_mode", ModeType.NORMAL.getValue(), SettingsStore.SettingScope.SETTING));
        this.ratio = ratio;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        layout((int) (TOP_BAR_DP * metrics.density + 0.5f));
    }

    public static CameraMode forRatio(Context context, CameraModeInfo ratio) {
        return new CameraMode(context, ratio);
    }

    /**
     * 4:3 sits under the top bar (moved up on screens too short for it); 1:1 is centred in the
     * 4:3 area; full screen has no margins.
     */
    private void layout(int topBar) {
        if (ratio == CameraModeInfo.LEVEL_FULL) {
            topMargin = 0;
            bottomMargin = 0;
            return;
        }
        int height43 = screenWidth * 4 / 3;
        int top43 = Math.min(topBar, Math.max(0, screenHeight - height43));
        if (ratio == CameraModeInfo.LEVEL_1_1) {
            topMargin = top43 + (height43 - screenWidth) / 2;
            bottomMargin = Math.max(0, screenHeight - topMargin - screenWidth);
        } else {
            topMargin = top43;
            bottomMargin = Math.max(0, screenHeight - top43 - height43);
        }
    }

    public static boolean isSameKind(CameraModeInfo from, CameraModeInfo to) {
        return (from == CameraModeInfo.LEVEL_FULL) == (to == CameraModeInfo.LEVEL_FULL);
    }

    public static boolean isSameType(CameraMode from, CameraMode to) {
        return from.type == to.type;
    }

    public ModeType getType() {
        return type;
    }

    public CameraModeInfo getRatioInfo() {
        return ratio;
    }

    /** Preview height over width. */
    public float getRatio() {
        if (ratio == CameraModeInfo.LEVEL_FULL) {
            return screenHeight * 1f / screenWidth;
        }
        return ratio == CameraModeInfo.LEVEL_1_1 ? 1f : 4f / 3f;
    }

    public boolean isFullScreen() {
        return ratio == CameraModeInfo.LEVEL_FULL;
    }

    public boolean isSquare() {
        return ratio == CameraModeInfo.LEVEL_1_1;
    }

    public boolean isStandardRatio() {
        return ratio == CameraModeInfo.LEVEL_4_3;
    }

    /** A framed preview taller than 4:3. */
    public boolean isWideRatio() {
        return !isFullScreen() && getRatio() > 4f / 3f;
    }

    public UiStyle getUiStyle() {
        return isFullScreen() ? UiStyle.WHITE : UiStyle.DEFAULT;
    }

    public int getSidePadding() {
        return sidePadding;
    }

    public int getLeft() {
        return sidePadding;
    }

    public int getRight() {
        return sidePadding;
    }

    public int getTop() {
        return topMargin;
    }

    public int getBottom() {
        return bottomMargin;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public int getPreviewTopMargin() {
        return topMargin;
    }

    public int getTopOffset() {
        return topMargin;
    }

    /** Set by the focus view that adopts this mode; reports the result of a focus request. */
    public void setFocusCallback(Camera.AutoFocusCallback callback) {
        focusCallback = callback;
    }

    public Camera.AutoFocusCallback getFocusCallback() {
        return focusCallback;
    }
}

package com.syronix.android.snap.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and the camera screen's bar sizes. The splash stores the measured full-screen
 * height; until then the display metrics give it.
 */
public class ScreenUtils {

    private static int screenWidth;
    private static int screenHeight;

    public static void setScreenHeight(int height) {
        screenHeight = height;
    }

    public static void initScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        if (screenHeight <= 0) {
            screenHeight = dm.heightPixels;
        }
    }

    public static int getScreenWidth(Context context) {
        if (screenWidth <= 0) {
            initScreenSize(context);
        }
        return screenWidth;
    }

    public static int getScreenHeight(Context context) {
        if (screenHeight <= 0) {
            initScreenSize(context);
        }
        return screenHeight;
    }

    public static int getWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int getHeight(Context context) {
        return getScreenHeight(context);
    }

    /** Top safe margin: the status bar height. */
    public static int getTopMargin(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Height of the bar under a 4:3 preview at full width (at least 120 dp). With fullScreen the
     * preview covers the screen and the bar keeps its minimum height.
     */
    public static int getBottomBarHeight(Context context, boolean fullScreen) {
        int min = BitmapUtils.dpToPx(context, 120);
        if (fullScreen) {
            return min;
        }
        int rest = getScreenHeight(context) - getTopMargin(context) - getScreenWidth(context) * 4 / 3;
        return Math.max(rest, min);
    }

    /** Height of a bottom panel (beauty, stickers): the bottom bar plus 80 dp over the preview. */
    public static int getPanelHeight(Context context, boolean fullScreen) {
        return getBottomBarHeight(context, fullScreen) + BitmapUtils.dpToPx(context, 80);
    }
}

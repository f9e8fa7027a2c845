package com.syronix.android.snap.util;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The app's text style for labels drawn over the preview: bold, with a soft shadow.
 */
public class TextStyler {
    public static void applyStyle(TextView view) {
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setShadowLayer(2f, 0f, 1f, 0x66000000);
    }
}

package com.syronix.android.snap.activity;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Base of the app's plain screens.
 */
public abstract class AbstractActivity extends Activity {

    private static Resources resources;

    /** Keeps the app's Resources for static use; called before the first layout is inflated. */
    public static void initResources(Resources res) {
        resources = res;
    }
}

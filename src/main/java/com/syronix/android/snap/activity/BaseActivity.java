package com.syronix.android.snap.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.syronix.android.common.R;

/**
 * Base of the gallery screens: reads the extras through onInitExtras and shows a loading spinner
 * centred over the content. Subclasses set their content view before calling onCreate.
 */
public class BaseActivity extends Activity {
    private ProgressBar loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onInitExtras();
    }

    /**
     * Reads the launch extras; called from onCreate.
     */
    protected void onInitExtras() {
    }

    protected void showLoading() {
        if (loadingView == null) {
            loadingView = new ProgressBar(this);
            loadingView.setId(R.id.base_loading);
            FrameLayout content = findViewById(android.R.id.content);
            content.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Safe to call when nothing is showing.
     */
    protected void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
}

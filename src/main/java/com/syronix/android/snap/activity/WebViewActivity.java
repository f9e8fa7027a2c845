/*
 * Shows a web page in a CustomWebView inside the shared main layout, titled from the intent's
 * "title" extra and loaded from its "url" extra. onCreate sets up the title bar, then builds the
 * web view and loads the page. An indeterminate spinner sits centered over the page and is toggled
 * by the page start and finish callbacks. The activity's resume and pause are forwarded to the
 * WebView. On destroy the view is detached before it is destroyed.
 */
package com.syronix.android.snap.activity;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syronix.android.snap.R;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.view.CustomWebView;

public class WebViewActivity extends Activity {

    /**
     * Read once in onCreate and loaded once in initWebView; a null extra is passed straight to
     * loadUrl.
     */
    private String url;
    private WebView webView;
    private ViewGroup container;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_common_main);

        String title = this.getIntent().getStringExtra("title");
        url = this.getIntent().getStringExtra("url");

        initTitleBar(title);
        initWebView();
    }

    private void initTitleBar(String title) {
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);

        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initWebView() {
        container = (ViewGroup) findViewById(R.id.main_container);
        // Built in code rather than inflated, and added first so it fills the container behind the
        // spinner.
        webView = new CustomWebView(this);
        FrameLayout.LayoutParams wvLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(webView, wvLp);

        // Added after the web view, so it draws above the page in the frame container, centered at
        // its natural size. Its tint uses the pink design color.
        final ProgressBar progressBar = new ProgressBar(getApplicationContext());
        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        progressLp.gravity = Gravity.CENTER;
        progressBar.setIndeterminate(true);
        ColorStateList colorStateList = ColorStateList.valueOf(getColor(R.color.color_design_pink));
        progressBar.setIndeterminateTintList(colorStateList);

        container.addView(progressBar, progressLp);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner shows on every page start, including links followed inside the view,
                // and hides on each finish.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Both error callbacks only call the superclass, so the platform's default
                // handling applies.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false from both overloads, the request-based one and the older
                // string-based one, keeps every navigation inside this WebView instead of handing
                // it to another app.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        // Each override only calls the superclass, so icon, title and progress events keep their
        // default behavior; page progress is shown by the spinner in the WebViewClient instead.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                super.onReceivedTouchIconUrl(view, url, precomposed);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraStat.onResume(this);
        // Forwarding the lifecycle lets the WebView pause and resume its own work along with the
        // activity.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CameraStat.onPause(this);
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        // The web view is removed from its container before destroy(), and the superclass runs
        // last, after the view is torn down.
        container.removeView(webView);
        webView.destroy();
        super.onDestroy();
    }
}

/*
 * Entry screen that sizes its slogan, icon and optional enter button from the root view's measured
 * height, then hands off to MainActivity. On some distribution channels a first launch waits for
 * the user to tap an enter button, with tappable user-agreement and privacy links; other launches
 * forward after 1.5 s. Every path calls the push agent's onAppStart and then sends MSG_MAIN to
 * WrapperHandler, which starts MainActivity and finishes this screen. The first-launch flag
 * "key_first_enter" in SettingsStore is cleared on the enter tap, or straight away on channels
 * that skip the prompt.
 */
package com.syronix.android.snap.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.snap.R;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.util.AppInfoUtils2;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.ScreenUtils;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MainActivityWrapper extends Activity {

    /**
     * Holds the activity only weakly, so delayed messages do not keep a closed screen alive.
     */
    private WrapperHandler handler;
    /**
     * Time of the last accepted enter tap, in milliseconds; 0 until the first tap, so the first
     * tap always passes the debounce.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AbstractActivity.initResources(getResources());
        // Called after super.onCreate but before setupLayout's setContentView, the order the
        // window feature request needs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        handler = new WrapperHandler(this);
        setupLayout();
    }

    private void setupLayout() {
        setContentView(R.layout.layout_main_wrapper);
        final View rootView = findViewById(R.id.main_root);
        // Heights are only measured after layout, so all sizing waits for this callback; removing
        // the listener first makes each setupLayout run size views once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int displayHeight = rootView.getMeasuredHeight();
                        ScreenUtils.setScreenHeight(displayHeight);
                        ScreenUtils.initScreenSize(MainActivityWrapper.this.getBaseContext());
                        ImageView slogon = (ImageView) rootView.findViewById(R.id.slogon);
                        FrameLayout.LayoutParams sloganParams = (FrameLayout.LayoutParams) slogon.getLayoutParams();
                        // Example: a 1800 px tall root gives a slogan bottom margin of 120 px.
                        int bottomMargin = (int) (displayHeight * 0.06666667f);
                        sloganParams.bottomMargin = bottomMargin;
                        slogon.setLayoutParams(sloganParams);

                        ImageView wrapperIcon = rootView.findViewById(R.id.wrapper_icon);
                        FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) wrapperIcon.getLayoutParams();
                        // With 1800 px this gives 437 px (437.49999 truncated).
                        int topMargin = (int) (displayHeight * 0.24305555f);
                        iconParams.topMargin = topMargin;
                        wrapperIcon.setLayoutParams(iconParams);

                        ImageView topslogan = rootView.findViewById(R.id.diffsnap_slogon);
                        FrameLayout.LayoutParams topSloganParams = (FrameLayout.LayoutParams) topslogan.getLayoutParams();
                        // Places the top slogan just below the icon, e.g. 437 + a 200 px icon =
                        // 637 px from the top.
                        topSloganParams.topMargin = topMargin + wrapperIcon.getMeasuredHeight();
                        topslogan.setLayoutParams(topSloganParams);

                        // Defaults to true when the key has never been written, so a fresh install
                        // counts as a first launch.
                        boolean isFirstEnter = SettingsStore.getInstance(MainActivityWrapper.this).getBoolean("key_first_enter", true, SettingsStore.SettingScope.SETTING);
                        // A null channel takes the else branch, which clears the flag and forwards
                        // after the delay.
                        String channel = AppInfoUtils2.getChannel(MainActivityWrapper.this);
                        // Google Play and Tencent channels show the enter button and policy links on first launch
                        if (channel != null && (channel.endsWith("googleplay") || channel.endsWith("tencent"))) {
                            TextView enterMain = rootView.findViewById(R.id.enter_main);
                            TextView enterTip = rootView.findViewById(R.id.enter_tip);
                            if (isFirstEnter) {
                                Typeface regularFont = Typeface.create("NotoSansCJKsc-Medium", Typeface.NORMAL);
                                FrameLayout.LayoutParams enterParams = (FrameLayout.LayoutParams) enterMain.getLayoutParams();
                                // With 1800 px the button sits 300 px above the bottom.
                                enterParams.bottomMargin = (int) (displayHeight * 0.16666667f);
                                enterParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                                enterMain.setTypeface(regularFont);
                                enterMain.setGravity(Gravity.CENTER_HORIZONTAL);
                                enterMain.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                int strWid = (int) enterMain.getPaint().measureText(getString(R.string.first_enter_app));
                                // Width base is the larger of a height fraction and 24 dp, e.g.
                                // 145 px at 1800 px.
                                int length = Math.max((int) (displayHeight * 0.08055556f), BitmapUtils.dp2px(getBaseContext(), 24.0F));
                                // Example: base 145 and text 200 px wide give max(580, 400) = 580
                                // px.
                                enterParams.width = Math.max(length * 4, strWid * 2);
                                enterMain.setLayoutParams(enterParams);


                                Typeface hintFont = Typeface.create("NotoSansCJKsc-Regular", Typeface.NORMAL);
                                enterTip.setTypeface(hintFont);
                                enterTip.setGravity(Gravity.CENTER_HORIZONTAL);
                                enterTip.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                FrameLayout.LayoutParams tipParams = (FrameLayout.LayoutParams) enterTip.getLayoutParams();
                                // Puts the tip's top at the height that lies bottomMargin above
                                // the bottom, e.g. 1800 - 300 = 1500 px.
                                tipParams.topMargin = displayHeight - enterParams.bottomMargin;
                                enterTip.setLayoutParams(tipParams);

                                String format = getString(R.string.wrapper_user_policy);
                                String service = MainActivityWrapper.this.getString(R.string.service);
                                String privacy = getString(R.string.privacy);
                                // Privacy is the first format argument and service the second; the
                                // spans below are found by text search, not by argument order.
                                String target = String.format(format, privacy, service);
                                // indexOf finds the first occurrence, and both names must appear
                                // verbatim in the formatted string, since -1 would give setSpan an
                                // invalid range.
                                int indexPri = target.indexOf(privacy);
                                int indexPriEnd = indexPri + privacy.length();
                                int indexSer = target.indexOf(service);
                                int indexSerEnd = indexSer + service.length();

                                SpannableString spannableString = new SpannableString(target);
                                spannableString.setSpan(new UnderlineSpan(), indexSer, indexSerEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                spannableString.setSpan(new UnderlineSpan(), indexPri, indexPriEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                // The service text links to the user agreement (true) and the
                                // privacy text to the privacy policy (false).
                                spannableString.setSpan(new URLSpan(getPolicyUrl(true)), indexSer, indexSerEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                spannableString.setSpan(new URLSpan(getPolicyUrl(false)), indexPri, indexPriEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.link_text_color)), indexSer, indexSerEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.link_text_color)), indexPri, indexPriEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                enterTip.setText(spannableString);
                                // Without LinkMovementMethod the URLSpans would be drawn but taps
                                // on them would not open the links.
                                enterTip.setMovementMethod(LinkMovementMethod.getInstance());

                                enterMain.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        long time = System.currentTimeMillis();
                                        // Taps within 1000 ms of the last accepted one are
                                        // dropped; the absolute value also rejects a tap when the
                                        // clock has moved back by up to 1000 ms.
                                        if (Math.abs(time - lastClickTime) <= 1000l) {
                                            Log.d("error", "onClick too fast");
                                            return;
                                        }
                                        lastClickTime = time;

                                        // Cleared before navigating so the next launch takes the
                                        // returning-user branch.
                                        SettingsStore.getInstance(MainActivityWrapper.this).putBoolean("key_first_enter", false, SettingsStore.SettingScope.SETTING);

                                        try {
                                            registerPush();
                                        } catch (Exception e) {
                                        }

                                        PushAgent.getInstance(MainActivityWrapper.this).onAppStart();
                                        // Zero delay still goes through the handler, so navigation
                                        // runs on a later pass of the message loop after this
                                        // click returns.
                                        handler.sendEmptyMessageDelayed(WrapperHandler.MSG_MAIN, 0);
                                    }
                                });
                            } else {
                                enterMain.setVisibility(View.GONE);
                                enterTip.setVisibility(View.GONE);

                                // Returning users see no button, so the top slogan moves to the
                                // bottom with the same margin as the lower slogan.
                                topSloganParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                topSloganParams.bottomMargin = bottomMargin;
                                topslogan.setLayoutParams(topSloganParams);

                                PushAgent.getInstance(MainActivityWrapper.this).onAppStart();
                                // Gives the splash 1.5 s before MainActivity opens.
                                handler.sendEmptyMessageDelayed(WrapperHandler.MSG_MAIN, 1500);
                            }
                        } else {
                            SettingsStore.getInstance(MainActivityWrapper.this).putBoolean("key_first_enter", false, SettingsStore.SettingScope.SETTING);
                            PushAgent.getInstance(MainActivityWrapper.this).onAppStart();
                            handler.sendEmptyMessageDelayed(WrapperHandler.MSG_MAIN, 1500);
                        }
                    }
                });
    }

    /**
     * Initialises CameraStat, then registers with the push service; the callbacks only log the
     * device token or the failure.
     */
    private void registerPush() {
        CameraStat.init(this);
        PushAgent pushAgent = PushAgent.getInstance(this);
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Log.d("moji", "device : " + deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.d("moji", "onfail : " + s + ", " + s1);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // hide statusbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, hides status and navigation bars in sticky immersive mode with
            // a stable full-screen layout; older versions only hide the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Returns the user-agreement address when isUser is true, otherwise the privacy-policy
     * address.
     */
    private String getPolicyUrl(boolean isUser) {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String baseUrl = "http://policy.example/policy/user-agreement.htm";
        if (!isUser) {
            baseUrl = "http://policy.example/policy/privacy-policy.htm";
        }
        return baseUrl;
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraStat.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        CameraStat.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static so it holds no implicit reference to the activity; the weak reference below is its
     * only link.
     */
    private static class WrapperHandler extends Handler {

        private WeakReference<MainActivityWrapper> activityRef;
        static final int MSG_LAYOUT = 17;
        static final int MSG_MAIN = 18;

        WrapperHandler(MainActivityWrapper wrapper) {
            activityRef = new WeakReference<>(wrapper);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivityWrapper wrapper = activityRef.get();
            // Drops messages once the activity is gone or finishing, so a delayed MSG_MAIN after
            // the user leaves starts nothing.
            if (wrapper == null || wrapper.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_LAYOUT:
                    // Runs setupLayout again, which resets the content view and registers a fresh
                    // one-shot layout listener.
                    wrapper.setupLayout();
                    return;
                case MSG_MAIN:
                    // Removes any other queued MSG_MAIN so a burst of messages leads to one start
                    // of MainActivity.
                    removeMessages(MSG_MAIN);
                    wrapper.startActivity(new Intent(wrapper, MainActivity.class));
                    wrapper.finish();
                    return;

            }
        }
    }
}

/*
 * Full-screen settings screen that loads the preferences from R.xml.setting into a fragment and
 * logs resume and pause to CameraStat. The fragment wires each preference. The watermark and
 * user-stat switches save to SettingsStore in SETTING scope and get their initial state back
 * through onBindSwitch. The legal pages open WebViewActivity, and "about" shows a dialog. Clearing
 * the cache runs on TaskExecutor and posts its results to the main looper. The version entry shows
 * a badge when the launching intent carries newer update data.
 */
package com.syronix.android.snap.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.snap.R;
import com.syronix.android.snap.update.UpdateUtils;
import com.syronix.android.snap.data.ModelManager;
import com.syronix.android.snap.util.AppFlags;
import com.syronix.android.snap.util.AppInfoUtils2;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.FileDigest;
import com.syronix.android.snap.util.PolicyUtils;
import com.syronix.android.snap.util.TaskExecutor;
import com.syronix.android.snap.faceswap.config.ModelPaths;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.faceu.FaceUManager;
import com.syronix.android.snap.realtime.RealTimeManager;
import com.syronix.android.snap.share.ShareDialogs;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.view.CustomPreference;
import com.bralefen.camera.model.FaceItemBean;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class SettingActivity extends AbstractActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_common_main);
        // Replace swaps out whatever main_container already holds for the settings fragment.
        getFragmentManager().beginTransaction().replace(R.id.main_container, new SettingsFragment()).commit();
        initTitleBar();
    }

    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.setting_title);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.finish();
            }
        });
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

    @SuppressLint("ValidFragment")
    public static class SettingsFragment extends PreferenceFragment implements CustomPreference.CheckedChangeListener {

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ListView lv = (ListView) getView().findViewById(android.R.id.list);
            lv.setDividerHeight(1);
            // The 18 dp start padding is converted to pixels for the current screen.
            lv.setPaddingRelative(BitmapUtils.dpToPx(getContext(), 18), 0, 0, 0);
            CustomPreference watermark = (CustomPreference) findPreference("watermark");
            watermark.setCheckedChangeListener(this);
            watermark.setToggleListener(new CustomPreference.ToggleListener() {
                @Override
                public void onToggle(boolean on) {
                    // Stored as 1 or 0. onBindSwitch reads it back with a default of 1, so the
                    // watermark is on until the user turns it off.
                    SettingsStore.getInstance(getContext()).putInt("water_mark", on ? 1 : 0, SettingsStore.SettingScope.SETTING);
                    CameraStat.onEvent("click_setting_watermark", on ? "on" : "off");
                }
            });
            // The key is looked up exactly as written in the preference XML.
            findPreference("feedbak").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        startActivity(new Intent(getContext(), FeedbackActivity.class));
                        CameraStat.onEvent("click_setting_feedback");
                    } catch (ActivityNotFoundException anfe) {
                    }
                    // Returning false lets the preference's default click handling also run.
                    return false;
                }
            });
            findPreference("service").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(getContext(), WebViewActivity.class);
                        intent.putExtra("title", getContext().getString(R.string.service));
                        // true selects the service agreement page; the privacy entry below passes
                        // false.
                        intent.putExtra("url", getAgreementUrl(true));
                        startActivity(intent);
                        CameraStat.onEvent("click_setting_user_agreement");
                    } catch (ActivityNotFoundException anfe) {
                    }
                    return false;
                }
            });
            findPreference("privacy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(getContext(), WebViewActivity.class);
                        intent.putExtra("title", getContext().getString(R.string.privacy));
                        intent.putExtra("url", getAgreementUrl(false));
                        startActivity(intent);
                        CameraStat.onEvent("click_setting_user_privacy");
                    } catch (ActivityNotFoundException anfe) {
                    }
                    return false;
                }
            });
            findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.about_layout, null);
                    final Dialog dialog = ShareDialogs.createShareDialog(getActivity(), view);
                    view.findViewById(R.id.about_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismisses only if the dialog was created and is still showing.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                    TextView aboutContent = (TextView) view.findViewById(R.id.about_content);
                    String aboutText = getString(R.string.setting_about_content);
                    String contactText = getString(R.string.setting_about_content2);
                    SpannableString aboutSpan = new SpannableString(aboutText);
                    SpannableString contactSpan = new SpannableString(contactText);
                    // Only the contact text gets email links and the link colour. The about text
                    // is set as plain text and the contact text is appended after it.
                    Linkify.addLinks(contactSpan, Linkify.EMAIL_ADDRESSES);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(getActivity().getColor(R.color.link_text_color));
                    contactSpan.setSpan(colorSpan, 0, contactSpan.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    aboutContent.setText(aboutSpan);
                    aboutContent.append(contactSpan);
                    aboutContent.setMovementMethod(LinkMovementMethod.getInstance()); //必须添加，否则链接无法点击
                    dialog.show();
                    CameraStat.onEvent("setting_about_click");
                    return false;
                }
            });
            // Runs after the listeners above, once the preference views exist.
            initUserStat();
            initClearCache();
            initVersion();
        }

        private void initUserStat() {
            final CustomPreference userStat = (CustomPreference) findPreference("user_stat");
            // When the flag is off, the entry is removed from the "group" screen and gets no
            // listeners.
            if (!AppFlags.showUserStat) {
                PreferenceScreen group = (PreferenceScreen) findPreference("group");
                group.removePreference(userStat);
            } else {
                userStat.setCheckedChangeListener(this);
                userStat.setToggleListener(new CustomPreference.ToggleListener() {
                    @Override
                    public void onToggle(boolean on) {
                        SettingsStore.getInstance(getContext()).putBoolean("user_stat", on, SettingsStore.SettingScope.SETTING);
                        CameraStat.onEvent("click_setting_user_stat", on ? "on" : "off");
                        // The choice is saved first, then applied to stat collection at once.
                        CameraStat.setEnabled(on);
                    }
                });
                userStat.setUrl(getPolicyUrl());
            }
        }

        private String getPolicyUrl() {
            // prepare runs first; the address returned below does not depend on its outcome.
            PolicyUtils.prepare();
            return "http://en.snapapp.example/policy/User_Experience_Improvement_Program.htm";
        }

        private void initClearCache() {
            final CustomPreference cachePref = (CustomPreference) findPreference("clear_cache");
            cachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A second tap while a clear is running is consumed and ignored.
                    if (cachePref.isLoading())
                        return true;
                    cachePref.showLoading();
                    CameraStat.onEvent("click_setting_clear_cache");
                    // The worker may run after the screen has gone, so it keeps the app context.
                    final Context context = getContext().getApplicationContext();
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            BitmapUtils.deleteDir(ModelPaths.getCacheDir(context));
                            BitmapUtils.deleteDir(BodyShapeConfig.cachePath);
                            // Wipes every CACHE-scope setting, including the badge versions
                            // MainFragment saves. Cached managers are then refreshed so they do
                            // not keep pointing at deleted files.
                            SettingsStore.getInstance(context).clear(SettingsStore.SettingScope.CACHE);
                            // The body-shape cache directory was just deleted, so it is recreated
                            // before anything writes to it.
                            ensureCacheDir();
                            ModelManager.getInstance().clearCache();
                            FaceUManager.getInstance().refresh(context, true);
                            RealTimeManager.getInstance().refresh(context, true);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The screen may have closed while the worker ran; in that
                                    // case the UI update is skipped.
                                    if (getActivity() == null || getActivity().isFinishing())
                                        return;
                                    Toast.makeText(getContext(), R.string.setting_clear_over, Toast.LENGTH_SHORT).show();
                                    // Shows zero directly instead of measuring the directories
                                    // again.
                                    cachePref.setSummaryText("0B");
                                    cachePref.hideLoading();
                                }
                            }, 100);
                        }
                    });
                    return true;
                }
            });

            final Context context = getContext().getApplicationContext();
            // Measures the current cache size off the main thread, then posts the text to the
            // summary.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final String content = FileDigest.getDirsSize(ModelPaths.getCacheDir(context), BodyShapeConfig.cachePath);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            cachePref.setSummaryText(content);
                        }
                    });
                }
            });
        }

        private void initVersion() {
            final Activity activity = getActivity();
            if (activity == null)
                return;
            // Update data arrives as the "update_data" parcel inside a "bundle" extra. Without it,
            // hasUpdate is false and no badge is shown.
            final Bundle bundle = activity.getIntent().getBundleExtra("bundle");
            FaceItemBean itemBean = null;
            if (bundle != null) {
                itemBean = bundle.getParcelable("update_data");
            }
            final boolean hasUpdate = itemBean != null && UpdateUtils.hasNewVersion(itemBean.ct);
            final CustomPreference version = (CustomPreference) findPreference("version");
            version.setSummaryText(AppInfoUtils2.getVersionName(getContext()));
            if (hasUpdate) {
                version.showNewBadge();
            }
            version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        CameraStat.onEvent("click_setting_version");
                        if (hasUpdate) {
                            Intent intent = new Intent(getContext(), VersionInfoAcitivity.class);
                            // Forwards the same bundle, so the version screen gets the same update
                            // data.
                            intent.putExtra("bundle", bundle);
                            startActivity(intent);
                        } else {
                            Toast.makeText(activity.getApplicationContext(), R.string.setting_update_ready_latest, Toast.LENGTH_SHORT).show();
                        }
                    } catch (ActivityNotFoundException anfe) {
                    }
                    return false;
                }
            });
        }

        /**
         * Returns a bundled asset page, loaded by WebViewActivity through the url extra: true
         * gives the service agreement, false the privacy policy.
         */
        private String getAgreementUrl(boolean isService) {
            Locale.getDefault().getLanguage();
            return isService ? "file:///android_asset/diffsnap/UserLicenseServiceAgreement_en.html" : "file:///android_asset/diffsnap/PrivacyProtectionPolicy_en.html";
        }

        private void ensureCacheDir() {
            String cache = BodyShapeConfig.cachePath;
            File dir = new File(cache);
            if (!dir.exists()) {
                // Runs only when the directory is missing. The .nomedia marker tells media
                // scanners to skip the folder. The path is joined directly, so the marker lands
                // inside the folder only if cachePath ends in a separator.
                dir.mkdirs();
                File nomedia = new File(cache + ".nomedia");
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onBindSwitch(Switch view, String tag) {
            // Tags other than the two below leave the switch unchanged.
            if (view == null || tag == null)
                return;
            if (tag.equals("watermark")) {
                int wm = SettingsStore.getInstance(getContext()).getInt("water_mark", 1, SettingsStore.SettingScope.SETTING);
                if (wm == 1) {
                    view.setChecked(true);
                } else {
                    view.setChecked(false);
                }
            } else if (tag.equals("user_stat")) {
                // Defaults to true, so stat collection shows as on until the user turns it off.
                boolean checked = SettingsStore.getInstance(getContext()).getBoolean("user_stat", true, SettingsStore.SettingScope.SETTING);
                view.setChecked(checked);
            }
        }
    }
}

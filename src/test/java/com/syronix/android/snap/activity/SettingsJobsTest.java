/*
 * Robolectric tests that drive the app's settings-related screens through real activities: the web
 * page viewer, the update download page, feedback mail, the push landing screen, the temp-file
 * cleaner and the rows of the settings list. Each test builds an activity, clicks its views, then
 * checks started intents, toasts, stored settings, files on disk and stat log lines. Work done on
 * background threads is awaited by loops that sleep and then drain the main looper, so that
 * handler posts reach the views before anything is asserted. The update tests share a local server
 * whose root sits in a temporary folder. Some tests reset or swap static state (the download
 * manager singleton, the server base URL, a feature flag) before using it.
 */
package com.syronix.android.snap.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.Switch;

import com.syronix.android.snap.data.ModelManager;
import com.syronix.android.snap.faceswap.config.ModelPaths;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.util.AppFlags;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.TaskExecutor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralefen.camera.material.MaterialServer;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.server.LocalMaterialServer;
import com.syronix.android.snap.R;
import com.syronix.android.snap.camera.DeleteService;
import com.syronix.android.snap.download.DownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Gives each test a fresh directory that is removed afterwards, so server roots and cache
     * folders never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Robolectric's application for the running test; it supplies system services, strings and
     * assets, and records started activities and services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task already queued on the main looper, which is how posts from worker threads
     * reach the views in these tests.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the text view shows text starting with prefix (or 10 s pass). */
    private static String waitForText(TextView view, String prefix) throws InterruptedException {
        // Sleeping before each idle gives the worker thread time to post. There are at most 1000
        // rounds of 10 ms. If the prefix never appears, the current text is still returned, so the
        // caller's assertEquals reports what was actually shown.
        for (int i = 0; i < 1000 && !view.getText().toString().startsWith(prefix); i++) {
            Thread.sleep(10);
            idle();
        }
        return view.getText().toString();
    }

    @Test
    public void webPageShowsSpinnerUntilLoadedAndBackCloses() throws Exception {
        // The activity reads its header and the page to load from the "title" and "url" extras.
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("title", "User Agreement")
                .putExtra("url", "file:///android_asset/diffsnap/UserLicenseServiceAgreement_en.html");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("User Agreement", ((TextView) page.findViewById(R.id.title)).getText().toString());
        FrameLayout container = page.findViewById(R.id.main_container);
        // Relies on the child order the activity builds: the web view at index 0 and the spinner
        // at index 1.
        WebView web = (WebView) container.getChildAt(0);
        ProgressBar spinner = (ProgressBar) container.getChildAt(1);
        assertEquals("file:///android_asset/diffsnap/UserLicenseServiceAgreement_en.html", shadowOf(web).getLastLoadedUrl());
        // Confirms that the asset behind the URL exists and contains the title text, so the page
        // points at real content.
        assertTrue(new String(app.getAssets().open("diffsnap/UserLicenseServiceAgreement_en.html").readAllBytes()).contains("User Agreement"));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Robolectric's web view loads nothing, so the page end is simulated by calling the
        // client's onPageFinished by hand, which must hide the spinner.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, spinner.getVisibility());
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
    }

    /**
     * Written by updateServer and read by the tests to compare the downloaded file byte for byte.
     */
    private byte[] apk;

    /** Starts a server that serves apk, 3 MB of random bytes, as the APK of version 2.0.0. */
    private LocalMaterialServer updateServer() throws Exception {
        File root = tmp.newFolder("server");
        new File(root, "update").mkdirs();
        // Just over 3 MiB, and the page later labels it "Update(3M)". The fixed seed 7 makes the
        // bytes the same on every run.
        apk = new byte[3 * 1024 * 1024 + 4096];
        new Random(7).nextBytes(apk);
        // Stored under the path that versionPage puts into the item's URL.
        Files.write(new File(root, "update/snap-2.0.0.apk").toPath(), apk);
        return new LocalMaterialServer(root).start(0);
    }

    /** Opens the version page for version 2.0.0 of server, with the download manager of a new app. */
    private VersionInfoAcitivity versionPage(LocalMaterialServer server) {
        // Clears the singleton so that a manager left by an earlier test, with its state, is not
        // reused; the next getInstance builds a new one.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        FaceItemBean item = new FaceItemBean();
        item.id = "update";
        // The version string the page shows as the new version.
        item.ct = "2.0.0";
        item.title = "New stickers";
        item.url = server.getBaseUrl() + "/update/snap-2.0.0.apk";
        Bundle bundle = new Bundle();
        // Packed as "update_data" inside a "bundle" extra, the same shape the settings version row
        // sends.
        bundle.putParcelable("update_data", item);
        return Robolectric.buildActivity(VersionInfoAcitivity.class,
                new Intent(app, VersionInfoAcitivity.class).putExtra("bundle", bundle)).setup().get();
    }

    @Test
    public void updateDownloadsPausesResumesAndInstalls() throws Exception {
        LocalMaterialServer server = updateServer();
        try {
            VersionInfoAcitivity screen = versionPage(server);
            TextView button = screen.findViewById(R.id.download_state);
            // The label appears only after the page has the file size, so it has to be waited for.
            assertEquals("Update(3M)", waitForText(button, "Update("));
            assertEquals("Current version 1.0.0, new version 2.0.0",
                    ((TextView) screen.findViewById(R.id.version_info_line1)).getText().toString());

            // No network: only the toast, the state stays NORMAL.
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, a tap must only show the network error toast.
            shadowOf(cm).setActiveNetworkInfo(null);
            button.performClick();
            assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
            DownloadManager manager = DownloadManager.getInstance(app);
            assertEquals(DownloadManager.DownloadState.NORMAL, manager.getState());

            // Half the file is already on disk: the download asks only for the rest.
            shadowOf(cm).setActiveNetworkInfo(ReflectionHelpers.callStaticMethod(
                    org.robolectric.shadows.ShadowNetworkInfo.class, "newInstance",
                    ReflectionHelpers.ClassParameter.from(android.net.NetworkInfo.DetailedState.class, android.net.NetworkInfo.DetailedState.CONNECTED),
                    ReflectionHelpers.ClassParameter.from(int.class, ConnectivityManager.TYPE_WIFI),
                    ReflectionHelpers.ClassParameter.from(int.class, 0),
                    ReflectionHelpers.ClassParameter.from(boolean.class, true),
                    ReflectionHelpers.ClassParameter.from(android.net.NetworkInfo.State.class, android.net.NetworkInfo.State.CONNECTED)));
            // The file the download writes to and resumes from for version 2.0.0.
            File target = com.syronix.android.snap.update.UpdateUtils.getApkFile(app, "2.0.0");
            target.getParentFile().mkdirs();
            // Writing the first half makes the next download a resume, which has to ask the server
            // only for the remaining bytes.
            Files.write(target.toPath(), java.util.Arrays.copyOf(apk, apk.length / 2));
            synchronized (manager) { // the pause lands before the download thread's first turn
                button.performClick();
                assertEquals(DownloadManager.DownloadState.DOWNLOADING, manager.getState());
                // A second tap on a running download pauses it.
                button.performClick();
            }
            assertEquals(DownloadManager.DownloadState.PAUSE, manager.getState());
            assertTrue(button.getText().toString().startsWith("Paused("));
            // Gives the download thread time to notice the pause and stop writing. The length
            // after that point is where the resume must start.
            Thread.sleep(300);
            long onDisk = target.length();
            assertTrue(onDisk >= apk.length / 2);

            // The third tap resumes the download.
            button.performClick();
            assertEquals("Install", waitForText(button, "Install"));
            LocalMaterialServer.Received r;
            // Requests are taken in arrival order. The loop skips the size check and any earlier
            // GETs until it reaches the one whose Range header starts exactly at the length on
            // disk. If the queue runs out first, r ends as null and the next assert fails.
            do {
                r = server.takeRequest();
            } while (r != null && !("bytes=" + onDisk + "-").equals(r.headers.getFirst("Range")));
            assertNotNull(r);
            // An exact match with the source shows that the resumed part was appended at the right
            // offset.
            assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
            // Once the label reads Install, a tap asks the system to open the APK as a package
            // archive through a content URI.
            button.performClick();
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content", install.getData().getScheme());
        } finally {
            server.stop();
        }
    }

    @Test
    public void updatePausedAndResumedAtOnceEndsInInstall() throws Exception {
        LocalMaterialServer server = updateServer();
        try {
            TextView button = versionPage(server).findViewById(R.id.download_state);
            assertEquals("Update(3M)", waitForText(button, "Update("));
            button.performClick();
            // The tap sends a HEAD request first and then the GET that carries the data.
            assertEquals("HEAD", server.takeRequest().method);
            assertEquals("GET", server.takeRequest().method);
            // Pause, then resume before the download thread gets a turn: no time between the taps.
            synchronized (DownloadManager.getInstance(app)) {
                button.performClick();
                button.performClick();
            }
            // The pause and resume came back to back, yet the download must still finish, and the
            // file must equal apk byte for byte.
            assertEquals("Install", waitForText(button, "Install"));
            assertArrayEquals(apk, Files.readAllBytes(com.syronix.android.snap.update.UpdateUtils.getApkFile(app, "2.0.0").toPath()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void feedbackSendsMailWithText() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // With empty content, the send button only shows the empty-feedback toast.
        feedback.findViewById(R.id.feedback_send).performClick();
        assertEquals(app.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("More hats please");
        feedback.findViewById(R.id.feedback_send).performClick();
        // The send is a SENDTO mail intent that carries the typed text. After it is started, the
        // activity finishes.
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@snapapp.example", mail.getData().toString());
        assertEquals("More hats please", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void pushClickOpensSplashAndFinishes() {
        PushReceiveActivity push = Robolectric.buildActivity(PushReceiveActivity.class).setup().get();
        // The push screen forwards straight to MainActivityWrapper and finishes itself, with no
        // extras needed.
        assertEquals(MainActivityWrapper.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
        assertTrue(push.isFinishing());
    }

    @Test
    public void homeStartsTempCleanerWhichDeletesOrphans() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting home queues the cleaner service with the clear-temp action.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeleteService.class.getName(), started.getComponent().getClassName());
        assertEquals("action.clear.temp", started.getAction());

        // Builds three cases under the cache. Camera_1 holds a file but has no Camera_1.jpg beside
        // the cache, so it is deleted. Camera_2 has Camera_2.jpg, so it stays. Other does not
        // follow the Camera_ pattern and also stays.
        File photos = tmp.newFolder("photos");
        File cache = new File(photos, ".swapCache");
        new File(cache, "Camera_1").mkdirs();
        Files.write(new File(cache, "Camera_1/3").toPath(), new byte[]{1});
        new File(cache, "Camera_2").mkdirs();
        Files.write(new File(photos, "Camera_2.jpg").toPath(), new byte[]{1});
        new File(cache, "Other").mkdirs();
        DeleteService service = Robolectric.buildIntentService(DeleteService.class).create().get();
        // The handler is called directly through reflection, so the cleaning runs on the test
        // thread. The path extra points the service at the prepared cache.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class,
                new Intent(started).putExtra("extras.file.path", cache.getAbsolutePath())));
        assertFalse(new File(cache, "Camera_1").exists());
        assertTrue(new File(cache, "Camera_2").exists());
        assertTrue(new File(cache, "Other").exists());
    }

    /** Opens the settings from the home screen; with a server, once home has its update answer. */
    private static PreferenceFragment settingsFragment(LocalMaterialServer server) throws InterruptedException {
        // Settings are reached the way a user reaches them: from home's settings button.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (server != null) {
            LocalMaterialServer.Received r;
            // Waits until home has requested /update. The 50 short looper runs after that let its
            // answer, such as the version badge, reach the UI. The loop expects that request to
            // arrive.
            do {
                r = server.takeRequest();
            } while (!"/update".equals(r.path));
            for (int i = 0; i < 50; i++) {
                Thread.sleep(10);
                idle();
            }
        }
        home.findViewById(R.id.main_setting).performClick();
        // Robolectric only records the intent, so the settings activity is built from it by hand.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The row of the preference with this key, freshly bound. */
    private static View row(PreferenceFragment fragment, String key) {
        // Calling getView with no view to reuse binds a fresh row to the preference's current
        // state, so calling row again shows updated values.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the adapter item to the Preference object by identity.
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        // Null when no row has this key, as when a preference has been removed.
        return null;
    }

    private static void click(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                // An item click on the list goes to the list's preference click handling. The idle
                // afterwards runs any work the click posted.
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static String summary(PreferenceFragment fragment, String key) {
        return ((TextView) row(fragment, key).findViewById(R.id.pref_summary)).getText().toString();
    }

    /**
     * Counts the lines under the stat log tag that contain text, which is how sent stat events are
     * checked.
     */
    private static long events(String text) {
        return ShadowLog.getLogsForTag("CameraUmengStat").stream().filter(l -> l.msg.contains(text)).count();
    }

    private SettingsStore store() {
        return SettingsStore.getInstance(app);
    }

    @Test
    public void watermarkSwitchShowsAndStoresTheSetting() throws Exception {
        PreferenceFragment settings = settingsFragment(null);
        Switch watermark = row(settings, "watermark").findViewById(R.id.pref_switch);
        // The watermark switch starts checked.
        assertTrue(watermark.isChecked());
        watermark.performClick();
        // The default passed is 1, so reading 0 proves the switch wrote the new value in the
        // SETTING scope.
        assertEquals(0, store().getInt("water_mark", 1, SettingsStore.SettingScope.SETTING));
        assertEquals(1, events("eventID = click_setting_watermark,,,label = off"));
        assertFalse(((Switch) row(settings, "watermark").findViewById(R.id.pref_switch)).isChecked());
        watermark.performClick();
        // Here the default is 0, so reading 1 proves the second tap wrote the value back.
        assertEquals(1, store().getInt("water_mark", 0, SettingsStore.SettingScope.SETTING));
    }

    @Test
    public void userStatSwitchStoresSendsThenDisablesAndIsHiddenByFlag() throws Exception {
        PreferenceFragment settings = settingsFragment(null);
        Switch userStat = row(settings, "user_stat").findViewById(R.id.pref_switch);
        assertTrue(userStat.isChecked());
        userStat.performClick();
        // The default is true, so reading false proves the opt-out was stored.
        assertFalse(store().getBoolean("user_stat", true, SettingsStore.SettingScope.SETTING));
        assertEquals(1, events("eventID = click_setting_user_stat,,,label = off"));
        // After opting out, a click on the feedback row must send no stat event.
        click(settings, "feedbak");
        assertEquals(0, events("eventID = click_setting_feedback"));

        // The flag is static, and the finally block sets it back so later tests still get the row.
        AppFlags.showUserStat = false;
        try {
            assertNull(settingsFragment(null).findPreference("user_stat"));
        } finally {
            AppFlags.showUserStat = true;
        }
    }

    @Test
    public void agreementFeedbackAndAboutRowsOpenTheirScreens() throws Exception {
        PreferenceFragment settings = settingsFragment(null);
        // The agreement and privacy rows each open the web page viewer with their own title and
        // asset URL.
        click(settings, "service");
        Intent page = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("User Agreement", page.getStringExtra("title"));
        assertEquals("file:///android_asset/diffsnap/UserLicenseServiceAgreement_en.html", page.getStringExtra("url"));
        click(settings, "privacy");
        page = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals("file:///android_asset/diffsnap/PrivacyProtectionPolicy_en.html", page.getStringExtra("url"));
        click(settings, "feedbak");
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(settings.getActivity()).getNextStartedActivity().getComponent().getClassName());

        click(settings, "about");
        // The about row shows a dialog rather than starting an activity.
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        TextView content = about.findViewById(R.id.about_content);
        // The dialog text is the two about strings joined, and its first link span is the support
        // mail link.
        assertEquals(app.getString(R.string.setting_about_content) + app.getString(R.string.setting_about_content2),
                content.getText().toString());
        URLSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class);
        assertEquals("mailto:support@snapapp.example", links[0].getURL());
        about.findViewById(R.id.about_cancel).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void clearCacheShowsSizeDeletesAndIgnoresSecondTap() throws Exception {
        // Seeds every cache the clear must empty: a 1024-byte material file, a 512-byte body-shape
        // frame, a last-used picture in the CACHE scope and a loaded flag for the "sticker" model.
        // The sizes total 1536 bytes, which the row shows as "1.5K".
        File material = new File(ModelPaths.getCacheDir(app), "items/1001_1");
        material.mkdirs();
        Files.write(new File(material, "config").toPath(), new byte[1024]);
        new File(BodyShapeConfig.cachePath).mkdirs();
        Files.write(new File(BodyShapeConfig.cachePath, "frame").toPath(), new byte[512]);
        store().putString("key_last_used_pic", "/x.jpg", SettingsStore.SettingScope.CACHE);
        ModelManager.getInstance().setLoaded("sticker", true);

        PreferenceFragment settings = settingsFragment(null);
        // The size is computed off the main thread, so the loop polls up to 500 times.
        for (int i = 0; i < 500 && !summary(settings, "clear_cache").equals("1.5K"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("1.5K", summary(settings, "clear_cache"));
        click(settings, "clear_cache");
        // The second tap comes while the clear is running and is ignored, which the single click
        // event below confirms.
        click(settings, "clear_cache");
        for (int i = 0; i < 500 && !app.getString(R.string.setting_clear_over).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            // idleFor also moves the looper clock forward 20 ms, so delayed posts such as the
            // finishing toast can run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertEquals(app.getString(R.string.setting_clear_over), ShadowToast.getTextOfLatestToast());
        assertEquals("0B", summary(settings, "clear_cache"));
        assertEquals(1, events("eventID = click_setting_clear_cache"));
        // The material cache folder is removed completely. The body-shape folder is emptied but
        // keeps a .nomedia file.
        assertFalse(new File(ModelPaths.getCacheDir(app)).exists());
        assertTrue(new File(BodyShapeConfig.cachePath, ".nomedia").exists());
        assertFalse(new File(BodyShapeConfig.cachePath, "frame").exists());
        // The stored last-used picture is reset to empty, and the model's loaded flag is cleared.
        assertEquals("", store().getString("key_last_used_pic", SettingsStore.SettingScope.CACHE));
        assertFalse(ModelManager.getInstance().isLoaded("sticker"));
    }

    @Test
    public void clearCacheStillClearsWhenTheScreenIsLeftFirst() throws Exception {
        File material = new File(ModelPaths.getCacheDir(app), "items/1001_1");
        material.mkdirs();
        Files.write(new File(material, "config").toPath(), new byte[1024]);
        PreferenceFragment settings = settingsFragment(null);
        // A single 1024-byte file shows as "1.0K".
        for (int i = 0; i < 500 && !summary(settings, "clear_cache").equals("1.0K"); i++) {
            Thread.sleep(10);
            idle();
        }
        // the shared workers are busy: the clear runs only after the screen has gone
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        // Three tasks wait on the latch and keep the shared executor busy, so the clear queues
        // behind them.
        for (int i = 0; i < 3; i++) {
            TaskExecutor.getInstance().execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        click(settings, "clear_cache");
        // The fragment is removed before the latch opens. The queued clear must still delete the
        // folder afterwards.
        settings.getFragmentManager().beginTransaction().remove(settings).commitNow();
        busy.countDown();
        // The deletion runs on a worker thread, so plain sleeps of up to about 5 s are enough and
        // the main looper is not drained.
        for (int i = 0; i < 500 && new File(ModelPaths.getCacheDir(app)).exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(new File(ModelPaths.getCacheDir(app)).exists());
    }

    @Test
    public void versionRowShowsLatestToastOrOpensTheServersUpdate() throws Exception {
        PreferenceFragment settings = settingsFragment(null);
        // With no update answer, the row shows the current version, and its badge stays hidden.
        assertEquals("1.0.0", summary(settings, "version"));
        assertEquals(View.GONE, row(settings, "version").findViewById(R.id.pref_badge).getVisibility());
        click(settings, "version");
        // A tap then shows only the already-latest toast and starts nothing.
        assertEquals(app.getString(R.string.setting_update_ready_latest), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings.getActivity()).getNextStartedActivity());

        File root = tmp.newFolder("server");
        // The update answer holds one item with version 1.0.1 and a relative file URL.
        Files.write(new File(root, "update.json").toPath(),
                "{\"error\":0,\"data\":[{\"id\":\"update\",\"ct\":\"1.0.1\",\"url\":\"/files/a.apk\"}]}".getBytes());
        LocalMaterialServer server = new LocalMaterialServer(root).start(0);
        // Home's update request is sent to the local server. The base URL is restored and the
        // server stopped as soon as settings are built, because home already has its answer by
        // then.
        String base = MaterialServer.BASE_URL;
        MaterialServer.BASE_URL = server.getBaseUrl();
        try {
            settings = settingsFragment(server);
        } finally {
            MaterialServer.BASE_URL = base;
            server.stop();
        }
        // With an update known, the badge is visible, and a tap opens the version page with that
        // item.
        assertEquals(View.VISIBLE, row(settings, "version").findViewById(R.id.pref_badge).getVisibility());
        click(settings, "version");
        Intent next = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(VersionInfoAcitivity.class.getName(), next.getComponent().getClassName());
        FaceItemBean update = next.getBundleExtra("bundle").getParcelable("update_data");
        assertEquals("1.0.1", update.ct);
        // The relative URL from the answer is resolved against the server's base URL.
        assertEquals(server.getBaseUrl() + "/files/a.apk", update.url);
    }
}

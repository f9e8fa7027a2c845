package com.syronix.android.snap.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the text view shows text starting with prefix (or 10 s pass). */
    private static String waitForText(TextView view, String prefix) throws InterruptedException {
        for (int i = 0; i < 1000 && !view.getText().toString().startsWith(prefix); i++) {
            Thread.sleep(10);
            idle();
        }
        return view.getText().toString();
    }

    @Test
    public void webPageShowsSpinnerUntilLoadedAndBackCloses() throws Exception {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("title", "User Agreement")
                .putExtra("url", "file:///android_asset/diffsnap/UserLicenseServiceAgreement_en.html");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("User Agreement", ((TextView) page.findViewById(R.id.title)).getText().toString());
        FrameLayout container = page.findViewById(R.id.main_container);
        WebView web = (WebView) container.getChildAt(0);
        ProgressBar spinner = (ProgressBar) container.getChildAt(1);
        assertEquals("file:///android_asset/diffsnap/UserLicenseServiceAgreement_en.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(new String(app.getAssets().open("diffsnap/UserLicenseServiceAgreement_en.html").readAllBytes()).contains("User Agreement"));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, spinner.getVisibility());
        page.findViewById(R.id.back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void updateDownloadsPausesResumesAndInstalls() throws Exception {
        File root = tmp.newFolder("server");
        new File(root, "update").mkdirs();
        byte[] apk = new byte[3 * 1024 * 1024 + 4096];
        new Random(7).nextBytes(apk);
        Files.write(new File(root, "update/snap-2.0.0.apk").toPath(), apk);
        LocalMaterialServer server = new LocalMaterialServer(root).start(0);
        try {
            FaceItemBean item = new FaceItemBean();
            item.id = "update";
            item.ct = "2.0.0";
            item.title = "New stickers";
            item.url = server.getBaseUrl() + "/update/snap-2.0.0.apk";
            Bundle bundle = new Bundle();
            bundle.putParcelable("update_data", item);
            VersionInfoAcitivity screen = Robolectric.buildActivity(VersionInfoAcitivity.class,
                    new Intent(app, VersionInfoAcitivity.class).putExtra("bundle", bundle)).setup().get();
            TextView button = screen.findViewById(R.id.download_state);
            assertEquals("Update(3M)", waitForText(button, "Update("));
            assertEquals("Current version 1.0.0, new version 2.0.0",
                    ((TextView) screen.findViewById(R.id.version_info_line1)).getText().toString());

            // No network: only the toast, the state stays NORMAL.
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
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
            File target = com.syronix.android.snap.update.UpdateUtils.getApkFile(app, "2.0.0");
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), java.util.Arrays.copyOf(apk, apk.length / 2));
            button.performClick();
            assertEquals(DownloadManager.DownloadState.DOWNLOADING, manager.getState());
            button.performClick();
            assertEquals(DownloadManager.DownloadState.PAUSE, manager.getState());
            assertTrue(button.getText().toString().startsWith("Paused("));
            Thread.sleep(300);
            long onDisk = target.length();
            assertTrue(onDisk >= apk.length / 2);

            button.performClick();
            assertEquals("Install", waitForText(button, "Install"));
            LocalMaterialServer.Received r;
            do {
                r = server.takeRequest();
            } while (r != null && !("bytes=" + onDisk + "-").equals(r.headers.getFirst("Range")));
            assertNotNull(r);
            assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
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
    public void feedbackSendsMailWithText() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.feedback_send).performClick();
        assertEquals(app.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("More hats please");
        feedback.findViewById(R.id.feedback_send).performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@snapapp.example", mail.getData().toString());
        assertEquals("More hats please", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void pushClickOpensSplashAndFinishes() {
        PushReceiveActivity push = Robolectric.buildActivity(PushReceiveActivity.class).setup().get();
        assertEquals(MainActivityWrapper.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
        assertTrue(push.isFinishing());
    }

    @Test
    public void homeStartsTempCleanerWhichDeletesOrphans() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeleteService.class.getName(), started.getComponent().getClassName());
        assertEquals("action.clear.temp", started.getAction());

        File photos = tmp.newFolder("photos");
        File cache = new File(photos, ".swapCache");
        new File(cache, "Camera_1").mkdirs();
        Files.write(new File(cache, "Camera_1/3").toPath(), new byte[]{1});
        new File(cache, "Camera_2").mkdirs();
        Files.write(new File(photos, "Camera_2.jpg").toPath(), new byte[]{1});
        new File(cache, "Other").mkdirs();
        DeleteService service = Robolectric.buildIntentService(DeleteService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class,
                new Intent(started).putExtra("extras.file.path", cache.getAbsolutePath())));
        assertFalse(new File(cache, "Camera_1").exists());
        assertTrue(new File(cache, "Camera_2").exists());
        assertTrue(new File(cache, "Other").exists());
    }
}

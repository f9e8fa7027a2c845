/*
 * Drives the splash activity (MainActivityWrapper) and the home screen under Robolectric, with
 * time controlled through the main looper's clock. The splash tests set a distribution channel in
 * the app's meta-data and the stored first-enter flag, then check whether home starts after 1500
 * ms or only after the enter button is tapped, and when the flag gets cleared. The home tests find
 * a tile on the first pager page by its title, click it and inspect the next started intent. The
 * camera tile goes through a runtime permission request before it starts anything.
 */
package com.syronix.android.snap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.syronix.android.snap.R;
import com.syronix.android.snap.faceswap.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartHomeTest {

    /**
     * Writes the channel into the app's manifest meta-data through the package manager shadow, so
     * code that reads the "UMENG_CHANNEL" key during this test sees the given value.
     */
    static void setChannel(String channel) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", channel);
    }

    /**
     * Reads the stored first-enter flag with a default of true, so an unset flag counts as a first
     * launch.
     */
    private static boolean firstEnter() {
        return SettingsStore.getInstance(RuntimeEnvironment.getApplication())
                .getBoolean("key_first_enter", true, SettingsStore.SettingScope.SETTING);
    }

    @Test
    public void splashOpensHomeAfterDelayOnNormalChannel() {
        MainActivityWrapper wrapper = Robolectric.buildActivity(MainActivityWrapper.class).setup().get();
        // idle runs only tasks that are due now, so the delayed start of home has not fired yet;
        // the flag, though, is already cleared on the default channel.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(wrapper).getNextStartedActivity());
        assertFalse(firstEnter());

        // Moving the clock by 1500 ms makes the delayed start due; the last assertion checks that
        // exactly one activity was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(wrapper).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(wrapper.isFinishing());
        assertNull(shadowOf(wrapper).getNextStartedActivity());
    }

    @Test
    public void firstLaunchOnGooglePlayWaitsForEnterTap() {
        setChannel("snap_googleplay");
        MainActivityWrapper wrapper = Robolectric.buildActivity(MainActivityWrapper.class).setup().get();
        // Even after 3 s no activity starts, because this channel on a first launch waits for the
        // enter button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(wrapper).getNextStartedActivity());
        View enter = wrapper.findViewById(R.id.enter_main);
        assertEquals(View.VISIBLE, enter.getVisibility());
        assertTrue(firstEnter());

        enter.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The flag stays true until the tap and is cleared by it.
        assertFalse(firstEnter());
        Intent next = shadowOf(wrapper).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Home is built from the very intent the splash started and run for 3 s, to check that it
        // shows no toast on entry.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void laterLaunchOnTencentSkipsEnterButton() {
        setChannel("snap_tencent");
        // Storing false first makes this a later launch, so the enter button is hidden and the
        // 1500 ms timer alone opens home.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication())
                .putBoolean("key_first_enter", false, SettingsStore.SettingScope.SETTING);
        MainActivityWrapper wrapper = Robolectric.buildActivity(MainActivityWrapper.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, wrapper.findViewById(R.id.enter_main).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class.getName(),
                shadowOf(wrapper).getNextStartedActivity().getComponent().getClassName());
    }

    /** The tile whose title is text, on the home's first page. */
    static View homeTile(MainActivity home, String text) {
        ViewPager pager = home.findViewById(R.id.module_pager);
        MainFragment grid = (MainFragment) pager.getChildAt(0);
        // The grid is measured and laid out at a fixed 1080x1600 before its children are searched,
        // so the tiles have sizes and positions when one is clicked.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1600);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (text.equals(((TextView) tile.findViewById(R.id.text)).getText().toString())) {
                return tile;
            }
        }
        // null when no tile's text view matches; a caller that clicks the result then fails with a
        // NullPointerException.
        return null;
    }

    @Test
    public void homeTileOpensPhotoGallery() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        homeTile(home, home.getString(R.string.module_gallery)).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), started.getComponent().getClassName());
        // The gallery screen is started directly, with no permission step, and carries a "type"
        // extra.
        assertTrue(started.hasExtra("type"));
    }

    @Test
    public void cameraTileWaitsForCameraPermission() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View tile = homeTile(home, home.getString(R.string.module_camera));
        tile.performClick();
        // Robolectric records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS, so nothing else has started yet.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(home.isWaitingForPermission());
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);

        // Feeds a grant for the requested camera permission back under request code 100; after it
        // the activity stops waiting and starts the camera screen.
        home.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(home.isWaitingForPermission());
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoCameraActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("type"));
    }
}

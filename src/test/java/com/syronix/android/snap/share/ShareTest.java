/*
 * Drives ShareDialogs under Robolectric: share targets are registered as installed apps in the
 * shadow package manager, the dialog is opened, and its RecyclerView is laid out by hand so its
 * rows exist. Rows are then tapped to check which Intent is started, whether the dialog closes and
 * whether the dismiss listener runs. setUp writes a 150x150 PNG into the cache directory, whose
 * path is passed to the dialog and to the thumbnail helper. dismissed counts listener calls within
 * one test, since JUnit builds a fresh instance per test.
 */
package com.syronix.android.snap.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.snap.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final ComponentName INSTAGRAM = new ComponentName("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity");
    private Activity activity;
    private File image;
    /**
     * A content Uri that the tests compare with EXTRA_STREAM to tell targets that forward it
     * unchanged from QQ, which sends a file Uri built from the image path instead.
     */
    private final Uri shareUri = Uri.parse("content://media/external/images/media/7");
    private int dismissed;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        image = new File(activity.getCacheDir(), "shot.png");
        // An all-black RGB image is enough; its exact 150x150 size is what the thumbnail check
        // relies on.
        ImageIO.write(new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB), "png", image);
    }

    private void register(ComponentName component, String mimeType) throws Exception {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // The activity has to be known to the package manager before a filter is attached to it.
        // The ACTION_SEND filter with the given MIME type lets share queries resolve to this
        // component.
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        packageManager.addIntentFilterForActivity(component, filter);
        // an installed app is signed; this certificate is not WeChat's, so its SDK sees no WeChat
        packageManager.getInternalMutablePackageInfo(component.getPackageName()).signatures =
                new Signature[]{new Signature("3082")};
    }

    /**
     * The registration order differs from the order the dialog shows (Instagram is first here,
     * last there), so the list order comes from ShareDialogs. The notes app is a target
     * ShareDialogs does not know and gets no row of its own.
     */
    private void registerAll() throws Exception {
        register(INSTAGRAM, "image/*");
        register(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), "image/*");
        register(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"), "image/*");
        register(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"), "image/*");
        register(new ComponentName("org.example.notes", "org.example.notes.ShareActivity"), "image/*");
    }

    /** Opens the dialog the way the check pages do and lays its list out. */
    private RecyclerView openDialog(String mimeType) {
        ShareInfo info = new ShareInfo();
        info.source = "beauty_camera_photo_share";
        ShareDialogs.showShareDialogWithListener(activity, mimeType, shareUri, image.getPath(), MainActivity.class, info,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dismissed++;
                    }
                });
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.share_list);
        // Nothing lays the dialog out in this test, so without an explicit measure and layout the
        // RecyclerView would have no child views. The large width leaves room for every row, so
        // labels and tap can reach all of them by child index.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 400);
        return list;
    }

    private static List<String> labels(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads only attached children, so it depends on openDialog having laid out every row.
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        }
        return labels;
    }

    private void tap(RecyclerView list, String label) {
        // Finds the row by its visible label. A missing label gives indexOf -1, and getChildAt(-1)
        // returns null, so the test fails with a NullPointerException.
        list.getChildAt(labels(list).indexOf(label)).findViewById(R.id.app_icon).performClick();
        // The click can post work such as dismissing or starting an activity to the main looper;
        // idling runs it before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean showing() {
        return ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void dialogListsKnownTargetsInOrderThenMore() throws Exception {
        registerAll();
        RecyclerView list = openDialog("image/*");
        // The expected order is fixed by ShareDialogs, with More last; the notes app does not
        // appear.
        assertEquals(List.of("Moments", "WeChat", "Qzone", "QQ", "Instagram", "More"), labels(list));
        assertTrue(list.getItemDecorationAt(0) instanceof ShareItemDecoration);
        // a GIF is not offered to the WeChat timeline
        List<String> gif = new ArrayList<>();
        // Queries targets without a dialog; the platform keys come back in the dialog's order,
        // minus the timeline entry for a GIF.
        for (ShareTarget target : ShareDialogs.queryShareTargets(activity, "image/gif")) {
            gif.add(target.platform);
        }
        assertEquals(List.of("weixin_friend", "qq_zone", "qq_friend", "ins"), gif);
    }

    @Test
    public void tappingTargetSendsFileAndClosesDialog() throws Exception {
        registerAll();
        tap(openDialog("image/*"), "Instagram");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The Intent is explicit to the registered Instagram activity and carries the shared Uri
        // unchanged.
        assertEquals(INSTAGRAM, sent.getComponent());
        assertEquals(shareUri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(showing());
        // Tapping a target both closes the dialog and runs the listener, exactly once.
        assertEquals(1, dismissed);
    }

    @Test
    public void weChatNotGenuineSendsNothingAndThumbnailSurvivesExactSize() throws Exception {
        registerAll();
        tap(openDialog("image/*"), "WeChat");
        // Because register gave every package a certificate WeChat's SDK rejects, tapping WeChat
        // starts no activity, yet the dialog still closes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(showing());

        // extractThumbnail is private, so it is reached by reflection. Asking for exactly the
        // 150x150 source size checks that the result is neither recycled nor resized.
        Method extract = ShareHelper.class.getDeclaredMethod("extractThumbnail", String.class, int.class, int.class, boolean.class);
        extract.setAccessible(true);
        Bitmap thumb = (Bitmap) extract.invoke(null, image.getPath(), 150, 150, true);
        assertFalse(thumb.isRecycled());
        assertEquals(150, thumb.getWidth());
    }

    @Test
    public void qqAndQzoneHandTheImageToQq() throws Exception {
        registerAll();
        tap(openDialog("image/*"), "QQ");
        Intent friend = shadowOf(activity).getNextStartedActivity();
        // QQ targets are addressed by package, not component. The friend share sends a file Uri of
        // the image path rather than the content Uri.
        assertEquals("com.tencent.mobileqq", friend.getPackage());
        assertEquals(Uri.fromFile(image), friend.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(showing());

        // A new dialog can be opened after the first has closed. getNextStartedActivity returns
        // the next queued start, so each check reads its own Intent.
        tap(openDialog("image/*"), "Qzone");
        Intent qzone = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qzone.getPackage());
        // Qzone also goes to the QQ package, but carries the app name as EXTRA_TEXT.
        assertEquals(activity.getString(R.string.app_name), qzone.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreAndNoKnownTargetOpenTheSystemChooser() throws Exception {
        // With only Instagram registered, the dialog still offers More.
        register(INSTAGRAM, "image/*");
        tap(openDialog("image/*"), "More");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent, so the original Uri sits inside EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(shareUri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(showing());

        Dialog before = ShadowDialog.getLatestDialog();
        ShareDialogs.showShareDialogWithListener(activity, "video/*", shareUri, image.getPath(), MainActivity.class, null, null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelRunsListenerButBackHomeLeaves() throws Exception {
        registerAll();
        openDialog("image/*");
        // Cancel closes the dialog, runs the listener once and leaves the activity running.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_cancle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showing());
        assertEquals(1, dismissed);
        assertFalse(activity.isFinishing());

        openDialog("image/*");
        // back_home closes the dialog without calling the listener (the count stays at 1 from the
        // cancel above). It starts MainActivity, the class passed to showShareDialogWithListener,
        // and finishes the current activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.back_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showing());
        assertEquals(1, dismissed);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

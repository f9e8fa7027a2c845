/*
 * Robolectric tests that drive the photo gallery the way a user would. Each test first puts media
 * rows and small files into the emulated media store with addMedia, then opens the gallery through
 * the home screen's tile, so the first load already sees that media. Because loading finishes on
 * the main looper, the tests poll with waitFor until results appear, then check the grid, albums,
 * empty view, viewer, delete and the pick-for-result flow. The helpers keep no shared state, and
 * each test builds its own activities.
 */
package com.syronix.android.snap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.snap.pic.MediaFragmentView;
import com.syronix.android.snap.pics.ImageItem;
import com.syronix.android.snap.pics.MediaItem;
import com.syronix.android.snap.pics.PicFragmentView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /** Puts a file into the device's media store (Robolectric's) and writes it where the row says. */
    private static String addMedia(String mimeType, String name, String folder, long date) throws IOException {
        // Any MIME type beginning with "image" goes into the images table and anything else into
        // the video table, so "video/mp4" lands under Video.Media.
        boolean image = mimeType.startsWith("image");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, date);
        // Every row gets the same 400 by 300 size, whatever kind of media it is.
        values.put(MediaStore.MediaColumns.WIDTH, 400);
        values.put(MediaStore.MediaColumns.HEIGHT, 300);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri row = resolver.insert(image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        // Reads back the DATA path that the store gave the new row, so the file can be written
        // exactly where the gallery will look for it.
        try (Cursor cursor = resolver.query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        File file = new File(path);
        // Folders such as "DCIM/" may not exist yet under the emulated storage, so they are
        // created first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // One byte is enough to make the file exist and be non-empty.
            out.write(1);
        }
        return path;
    }

    /**
     * Counts rows in the external Files table, which covers images and videos together, so deletes
     * from either table show up in one number.
     */
    private static int mediaRows() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Tries up to 300 rounds, draining the main looper each time and then sleeping 10 ms, which
     * gives background loads about 3 seconds to post their results. If the condition never holds,
     * it fails with an AssertionError.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    /** Clicks the home screen's gallery tile and builds the activity it starts. */
    private PhotoGalleryActivity openFromHome() throws Exception {
        // setup() runs create, start and resume; the extra idle then lets the home grid post its
        // items.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View tile = findText(home.getWindow().getDecorView(), home.getString(com.syronix.android.snap.R.string.module_gallery));
        // Climbs from the label to the RecyclerView's direct child, which is the item view that
        // takes the click.
        while (!(tile.getParent() instanceof RecyclerView)) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        // Robolectric records the started activity instead of launching it, so the test builds the
        // gallery itself from the recorded intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), intent.getComponent().getClassName());
        final PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();
        // Waits for the first load to report. Even an empty store yields one entry, as
        // emptyMediaStoreShowsEmptyView shows, so this also ends when there is no media.
        waitFor(() -> gallery.pics.size() > 0);
        return gallery;
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text matches, or
     * null when none does.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Putting the instanceof check in the loop condition makes leaf views loop zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static PicFragmentView grid(GalleryActivity activity) {
        // The first fragment view is taken to be the media grid.
        return (PicFragmentView) activity.fragmentViews.get(0);
    }

    private static List<String> gridPaths(GalleryActivity activity) {
        List<String> paths = new ArrayList<>();
        for (MediaItem item : ((MediaFragmentView) grid(activity)).getAlbumData()) {
            paths.add(item.path);
        }
        return paths;
    }

    private static View emptyView(GalleryActivity activity) {
        // The empty view is found by its message text; null means it is not shown.
        return findText(activity.findViewById(R.id.scroll_parent), activity.getString(R.string.gallery_empty_files));
    }

    @Test
    public void gridListsAllMediaNewestFirstAndHidesLoading() throws Exception {
        // Modified dates 100, 300 and 400 set the expected newest-first order: c.jpg, then b.mp4,
        // then a.jpg.
        String old = addMedia("image/jpeg", "a.jpg", "DCIM/", 100);
        String video = addMedia("video/mp4", "b.mp4", "Movies/", 300);
        String newest = addMedia("image/jpeg", "c.jpg", "DCIM/", 400);
        PhotoGalleryActivity gallery = openFromHome();

        assertEquals(List.of(newest, video, old), gridPaths(gallery));
        assertTrue(((MediaFragmentView) grid(gallery)).getAlbumData().get(0) instanceof ImageItem);
        assertFalse(((MediaFragmentView) grid(gallery)).getAlbumData().get(1) instanceof ImageItem);
        assertEquals(3, gallery.pics.size());
        // Entry 0 holds every item (3 here), and the test expects the DCIM folder, which has the
        // newest item, as entry 1.
        assertEquals(3, gallery.pics.get(0).items.size());
        assertEquals("DCIM", gallery.pics.get(1).title);
        // The loading indicator is checked only once all three grid cells are attached.
        waitFor(() -> grid(gallery).getChildCount() == 3);
        assertEquals(View.GONE, gallery.findViewById(R.id.base_loading).getVisibility());
        assertNull(emptyView(gallery));
    }

    @Test
    public void drawerAlbumShowsOnlyItsItems() throws Exception {
        addMedia("image/jpeg", "a.jpg", "DCIM/", 100);
        String movie = addMedia("video/mp4", "b.mp4", "Movies/", 300);
        final PhotoGalleryActivity gallery = openFromHome();
        gallery.findViewById(R.id.album).performClick();
        // The drawer lists three rows: the all-items entry plus the DCIM and Movies albums.
        waitFor(() -> gallery.albumRecycler != null && gallery.albumRecycler.getChildCount() == 3);
        // The order of the two folder albums is not fixed here, so the Movies row index is taken
        // from pics: 1 if Movies is entry 1, otherwise 2.
        int movies = gallery.pics.get(1).title.equals("Movies") ? 1 : 2;

        gallery.albumRecycler.getChildAt(movies).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(movie), gridPaths(gallery));
        assertEquals("Movies", gallery.titleView.getText().toString());
        assertEquals(movies, gallery.picAdapter.getSelectedPosition());

        // the selected album again, and an album without uri, change nothing
        gallery.pics.get(3 - movies).uri = null;
        gallery.albumRecycler.getChildAt(movies).performClick();
        gallery.albumRecycler.getChildAt(3 - movies).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(movie), gridPaths(gallery));
        assertEquals(movies, gallery.picAdapter.getSelectedPosition());
    }

    @Test
    public void emptyMediaStoreShowsEmptyView() throws Exception {
        PhotoGalleryActivity gallery = openFromHome();
        assertEquals(1, gallery.pics.size());
        assertNotNull(emptyView(gallery));
        assertEquals(View.GONE, gallery.findViewById(R.id.base_loading).getVisibility());
    }

    @Test
    public void twoQuickNonEmptyLoadsAfterTheEmptyViewRemoveIt() throws Exception {
        addMedia("image/jpeg", "a.jpg", "DCIM/", 100);
        PhotoGalleryActivity gallery = openFromHome();
        // Forces the empty view on even though media exists, so the next loads must take it away.
        gallery.showEmptyView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(emptyView(gallery));
        // two load reports land before the first posted removal runs
        gallery.onPicsLoaded(new ArrayList<>(gallery.pics), 0);
        gallery.onPicsLoaded(new ArrayList<>(gallery.pics), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(emptyView(gallery));
    }

    @Test
    public void viewerOpensOnceLocksDrawerAndClosesOnBack() throws Exception {
        addMedia("image/jpeg", "a.jpg", "DCIM/", 100);
        String video = addMedia("video/mp4", "b.mp4", "Movies/", 300);
        // a portrait clip stored as 640x480 turned by 90 degrees
        DataSource source = DataSource.toDataSource(video);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        final PhotoGalleryActivity gallery = openFromHome();
        // Waits for both grid cells so that getChildAt(0) and getChildAt(1) exist.
        waitFor(() -> grid(gallery).getChildCount() == 2);
        ViewGroup main = gallery.findViewById(R.id.gallery_main);
        int children = main.getChildCount();
        DrawerLayout drawer = gallery.findViewById(R.id.drawer_layout);

        grid(gallery).getChildAt(0).performClick();
        // A second tap while the viewer is opening must not add another viewer; the count grows by
        // one only.
        grid(gallery).getChildAt(1).performClick();
        assertEquals(children + 1, main.getChildCount());
        View viewer = main.getChildAt(children);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        // The END drawer is locked closed while the viewer is open, and unlocked again once it
        // closes.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.END));
        // back during the opening animation is swallowed; after it, back closes the viewer
        gallery.onBackPressed();
        // the viewer opens on the tapped video, at screen width and its displayed (upright) ratio
        ViewPager pager = viewer.findViewById(R.id.viewer_pager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        int width = gallery.getResources().getDisplayMetrics().widthPixels;
        boolean upright = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View picture = ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            // Rotation 90 turns the 640x480 clip upright, to 480 wide and 640 high, so at screen
            // width w the expected height is w*640/480. With w=480 that is 640. Every page child
            // is checked because the pager may also hold neighbouring pages.
            upright |= picture.getLayoutParams().width == width && picture.getLayoutParams().height == width * 640 / 480;
        }
        assertTrue(upright);

        // Advancing 500 ms finishes the opening animation; the viewer is still attached because
        // the earlier back was swallowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(children + 1, main.getChildCount());
        // This back closes the viewer rather than the activity, and the viewer is removed only
        // after the closing animation has run.
        gallery.onBackPressed();
        assertFalse(gallery.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(children, main.getChildCount());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.END));
        // With the viewer gone, back falls through to finishing the activity.
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void deleteRemovesFileRowAndAlbumThenShowsEmptyView() throws Exception {
        String image = addMedia("image/jpeg", "a.jpg", "DCIM/", 100);
        String video = addMedia("video/mp4", "b.mp4", "Movies/", 300);
        final PhotoGalleryActivity gallery = openFromHome();
        waitFor(() -> grid(gallery).getChildCount() == 2);
        grid(gallery).getChildAt(0).performClick();
        // The test expects the viewer at index 2 of gallery_main, after the two views that were
        // already there.
        View viewer = ((ViewGroup) gallery.findViewById(R.id.gallery_main)).getChildAt(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The grid is newest first, so cell 0 was the video (date 300); deleting removes its file
        // and its store row.
        viewer.findViewById(R.id.viewer_delete).performClick();
        assertFalse(new File(video).exists());
        assertEquals(1, mediaRows());
        waitFor(() -> gridPaths(gallery).size() == 1);
        assertEquals(List.of(image), gridPaths(gallery));
        // pics drops to two entries, all items plus DCIM, because the Movies album lost its only
        // item.
        assertEquals(2, gallery.pics.size());
        assertNull(emptyView(gallery));

        // The same viewer now shows the remaining image, and deleting it empties the store and the
        // grid.
        viewer.findViewById(R.id.viewer_delete).performClick();
        waitFor(() -> gallery.pics.size() == 1 && gridPaths(gallery).isEmpty());
        assertFalse(new File(image).exists());
        assertEquals(0, mediaRows());
        assertNotNull(emptyView(gallery));
    }

    @Test
    public void galleryForResultReturnsPickedFile() throws Exception {
        final String image = addMedia("image/jpeg", "a.jpg", "DCIM/", 100);
        // Built directly, without the home tile's intent; in this mode a tap on a cell returns the
        // file to the caller instead of opening the viewer.
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        final GalleryActivity gallery = controller.get();
        waitFor(() -> grid(gallery).getChildCount() == 1);
        grid(gallery).getChildAt(0).performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent result = shadowOf(gallery).getResultIntent();
        assertEquals(Uri.parse("file://" + image), result.getData());
        assertEquals(2, result.getIntExtra("type", 0));
    }
}

package com.syronix.android.snap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /** The device's media store: rows of the images and video tables, deletable by id. */
    public static class MediaStoreProvider extends ContentProvider {
        final List<Map<String, Object>> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : rows) {
                if (row.get("table").equals(uri.getPathSegments().get(1))) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            for (Iterator<Map<String, Object>> it = rows.iterator(); it.hasNext(); ) {
                Map<String, Object> row = it.next();
                if (row.get("table").equals(uri.getPathSegments().get(1)) && row.get("_id").equals(ContentUris.parseId(uri))) {
                    it.remove();
                    count++;
                }
            }
            return count;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MediaStoreProvider store;
    private File dir;

    @Before
    public void setUp() {
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    private String addMedia(String table, String name, String bucket, long date) throws IOException {
        File file = new File(new File(dir, bucket), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        Map<String, Object> row = new HashMap<>();
        row.put("table", table);
        row.put("_id", (long) store.rows.size() + 1);
        row.put("_data", file.getPath());
        row.put("width", 400);
        row.put("height", 300);
        row.put("orientation", 90);
        row.put("date_modified", date);
        row.put("bucket_id", bucket.hashCode());
        row.put("bucket_display_name", bucket);
        store.rows.add(row);
        return file.getPath();
    }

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
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View tile = findText(home.getWindow().getDecorView(), home.getString(com.syronix.android.snap.R.string.module_gallery));
        while (!(tile.getParent() instanceof RecyclerView)) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), intent.getComponent().getClassName());
        final PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();
        waitFor(() -> gallery.pics.size() > 0);
        return gallery;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static PicFragmentView grid(GalleryActivity activity) {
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
        return findText(activity.findViewById(R.id.scroll_parent), activity.getString(R.string.gallery_empty_files));
    }

    @Test
    public void gridListsAllMediaNewestFirstAndHidesLoading() throws Exception {
        String old = addMedia("images", "a.jpg", "Camera", 100);
        String video = addMedia("video", "b.mp4", "Movies", 300);
        String newest = addMedia("images", "c.jpg", "Camera", 400);
        PhotoGalleryActivity gallery = openFromHome();

        assertEquals(List.of(newest, video, old), gridPaths(gallery));
        assertTrue(((MediaFragmentView) grid(gallery)).getAlbumData().get(0) instanceof ImageItem);
        assertFalse(((MediaFragmentView) grid(gallery)).getAlbumData().get(1) instanceof ImageItem);
        assertEquals(3, gallery.pics.size());
        assertEquals(3, gallery.pics.get(0).items.size());
        assertEquals("Camera", gallery.pics.get(1).title);
        waitFor(() -> grid(gallery).getChildCount() == 3);
        assertEquals(View.GONE, gallery.findViewById(R.id.base_loading).getVisibility());
        assertNull(emptyView(gallery));
    }

    @Test
    public void drawerAlbumShowsOnlyItsItems() throws Exception {
        addMedia("images", "a.jpg", "Camera", 100);
        String movie = addMedia("video", "b.mp4", "Movies", 300);
        final PhotoGalleryActivity gallery = openFromHome();
        gallery.findViewById(R.id.album).performClick();
        waitFor(() -> gallery.albumRecycler != null && gallery.albumRecycler.getChildCount() == 3);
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
    public void viewerOpensOnceLocksDrawerAndClosesOnBack() throws Exception {
        addMedia("images", "a.jpg", "Camera", 100);
        addMedia("video", "b.mp4", "Movies", 300);
        final PhotoGalleryActivity gallery = openFromHome();
        waitFor(() -> grid(gallery).getChildCount() == 2);
        ViewGroup main = gallery.findViewById(R.id.gallery_main);
        int children = main.getChildCount();
        DrawerLayout drawer = gallery.findViewById(R.id.drawer_layout);

        grid(gallery).getChildAt(1).performClick();
        grid(gallery).getChildAt(0).performClick();
        assertEquals(children + 1, main.getChildCount());
        View viewer = main.getChildAt(children);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.END));
        // the viewer opens on the tapped (second, image) item
        assertEquals(1, ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.viewer_pager)).getCurrentItem());

        // back during the opening animation is swallowed; after it, back closes the viewer
        gallery.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(children + 1, main.getChildCount());
        gallery.onBackPressed();
        assertFalse(gallery.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(children, main.getChildCount());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.END));
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void deleteRemovesFileRowAndAlbumThenShowsEmptyView() throws Exception {
        String image = addMedia("images", "a.jpg", "Camera", 100);
        String video = addMedia("video", "b.mp4", "Movies", 300);
        final PhotoGalleryActivity gallery = openFromHome();
        waitFor(() -> grid(gallery).getChildCount() == 2);
        grid(gallery).getChildAt(0).performClick();
        View viewer = ((ViewGroup) gallery.findViewById(R.id.gallery_main)).getChildAt(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        viewer.findViewById(R.id.viewer_delete).performClick();
        assertFalse(new File(video).exists());
        assertEquals(1, store.rows.size());
        waitFor(() -> gridPaths(gallery).size() == 1);
        assertEquals(List.of(image), gridPaths(gallery));
        assertEquals(2, gallery.pics.size());
        assertNull(emptyView(gallery));

        viewer.findViewById(R.id.viewer_delete).performClick();
        waitFor(() -> gallery.pics.size() == 1 && gridPaths(gallery).isEmpty());
        assertFalse(new File(image).exists());
        assertTrue(store.rows.isEmpty());
        assertNotNull(emptyView(gallery));
    }

    @Test
    public void galleryForResultReturnsPickedFile() throws Exception {
        final String image = addMedia("images", "a.jpg", "Camera", 100);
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

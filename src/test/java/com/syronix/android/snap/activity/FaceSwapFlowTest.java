/*
 * Runs the face-swap and DIY screens under Robolectric on made photos: each is drawn in code,
 * written as a JPEG and listed through Store, which setUp registers under the media-store
 * authority so gallery queries read its rows and the swap screens' saves land in it. The helpers
 * are static so AiVideoFlowTest reuses them: openFromHome or openGallery builds a gallery and
 * records its controller, pick and pickDetected tap grid cells and return the panel added, and
 * waitFor advances the main looper while real time passes for background work. Tests check the
 * intents, results, settings and saved rows each step leaves; tearDown empties the controllers and
 * releases the DIY session so nothing carries into the next test.
 */
package com.syronix.android.snap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralefen.camera.material.MaterialServer;
import com.bralefen.server.LocalMaterialServer;
import com.syronix.android.FaceDetectApi;
import com.syronix.android.common.R;
import com.syronix.android.snap.activity.sub.DiyGalleryActivity;
import com.syronix.android.snap.activity.sub.FaceSwapGalleryActivity;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.pics.PicFragmentView;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.DiySession;
import com.syronix.android.snap.view.MultiSelectOverLay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Face swap and DIY: galleries, preview panels and the swap screen, on made photos. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class FaceSwapFlowTest {
    /**
     * Face colour of the destination photos; the swap checks look for OTHER_SKIN, so a result
     * pixel near it shows the source face was put in place.
     */
    static final int SKIN = Color.rgb(232, 185, 150);
    static final int OTHER_SKIN = Color.rgb(200, 140, 100);

    /** The device's media store: the image rows to list, and the rows the app inserts. */
    public static class Store extends ContentProvider {
        /**
         * Every row in insertion order, from addPhoto and from the app's inserts; position r is
         * reported as _id r + 1, the same id insert returns.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns are exactly the caller's projection; selection, its arguments and sort order
            // are ignored, so rows come back in insertion order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int r = 0; r < rows.size(); r++) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // _id is made from the position, so the first row is 1; any other column is
                    // read from the row and is null when the row lacks it.
                    values[i] = projection[i].equals("_id") ? (long) r + 1 : rows.get(r).get(projection[i]);
                }
                // Only image rows are listed; a row without mime_type turns into the string "null"
                // and is skipped.
                if (String.valueOf(rows.get(r).get("mime_type")).startsWith("image/")) {
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // as the platform's store does: the file's path from its public folder and name
            values.put(MediaStore.MediaColumns.DATA, new java.io.File(com.syronix.android.snap.util.StoragePaths.PHOTO_DIR).getParentFile().getParent() + "/"
                    + values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // The app's values are kept with the computed DATA path, so tests read the saved
            // file's location from the row.
            rows.add(values);
            // The id is the new row count, matching query's _id for this row; e.g. one listed
            // photo then one save gives id 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    Store store;

    @Before
    public void setUp() {
        // A fresh provider for each test, so every test starts with no rows.
        store = Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        // controllers is static and shared with AiVideoFlowTest, so it is emptied to drop the
        // activities built in this test.
        controllers.clear();
        // DiySession is a process-wide instance; releasing it keeps one test's DIY image and faces
        // out of the next.
        DiySession.getInstance().release();
    }

    /** A 300x400 photo: a skin-coloured oval with two dark eyes on blue, or plain grey. */
    static Bitmap photo(boolean face, int skin) {
        // Fixed 300x400, so the ratio the galleries send is height over width, 400/300 = 4/3, or
        // 3/4 when stored turned by 90 degrees.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Face photos get the blue background assertSwappedAndSaved checks at (5, 5); blank photos
        // are plain grey, so detection finds no face.
        canvas.drawColor(face ? Color.rgb(70, 110, 170) : Color.GRAY);
        if (face) {
            Paint paint = new Paint();
            paint.setColor(skin);
            // The oval spans x 90..210 and y 100..260: centre (150, 180), width 120, the figures
            // the AI-video face box is checked against.
            canvas.drawOval(new RectF(90, 100, 210, 260), paint);
            paint.setColor(Color.rgb(30, 20, 15));
            // Eyes of radius 8 at (125, 160) and (175, 160), 50 px apart and 20 px above the
            // oval's centre.
            canvas.drawCircle(125, 160, 8, paint);
            canvas.drawCircle(175, 160, 8, paint);
        }
        return bitmap;
    }

    /** Writes the photo as a JPEG and lists it in the media store; returns its path. */
    static String addPhoto(Store store, String name, Bitmap bitmap) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("width", bitmap.getWidth());
        row.put("height", bitmap.getHeight());
        row.put("orientation", 0);
        // date_modified is the row's position, so each later photo is newer and comes first in the
        // newest-first grid; e.g. face then blank puts blank at index 0 and face at 1.
        row.put("date_modified", store.rows.size());
        row.put("bucket_id", 1);
        row.put("bucket_display_name", "Camera");
        row.put("mime_type", "image/jpeg");
        // Added straight to the rows, not through insert, so the row keeps the JPEG's own path
        // instead of a computed DATA.
        store.rows.add(row);
        return file.getPath();
    }

    /**
     * True when the summed absolute differences of red, green and blue are under 30, alpha
     * ignored; e.g. (200, 140, 100) against (210, 135, 100) sums to 15, so near.
     */
    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 30;
    }

    /**
     * Polls up to 500 times: each round runs 20 ms of main-looper time, checks, then sleeps 10 ms
     * of real time so background threads can post results; fails after about 10 s of looper time
     * and at least 5 s of real time.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    /** Taps the home screen's tile with the given title and builds the gallery it starts. */
    static <T extends GalleryActivity> T openFromHome(Class<T> gallery, int title) throws Exception {
        // Home is built fresh and idled so its tiles are laid out before the title is searched.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View tile = findText(home.getWindow().getDecorView(), home.getString(title));
        // Climbs from the title text to the RecyclerView's direct child, the whole tile, which is
        // the view that gets clicked.
        while (!(tile.getParent() instanceof RecyclerView)) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        // The home screen's next started intent is the gallery to build; openGallery checks its
        // target class.
        return openGallery(gallery, shadowOf(home).getNextStartedActivity());
    }

    /**
     * Fails unless the intent targets the given class, then builds it, keeps its controller for
     * later lifecycle calls, and waits until pics has more than one entry and the grid shows as
     * many cells as the first entry has items.
     */
    static <T extends GalleryActivity> T openGallery(Class<T> gallery, Intent intent) throws Exception {
        assertEquals(gallery.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(gallery, intent).setup();
        final T activity = controller.get();
        controllers.put(activity, controller);
        waitFor(() -> activity.pics.size() > 1 && grid(activity).getChildCount() == activity.pics.get(0).items.size());
        return activity;
    }

    /**
     * Controllers of galleries built by openGallery, keyed by activity, so a test can pause,
     * resume or destroy a gallery it holds only as an activity.
     */
    static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /**
     * The first fragment view, the grid that pick and openGallery read.
     */
    static PicFragmentView grid(GalleryActivity gallery) {
        return (PicFragmentView) gallery.fragmentViews.get(0);
    }

    /** Picks the grid's n-th photo (newest first) and returns the panel it adds to gallery_main, if any. */
    static View pick(GalleryActivity gallery, int n) {
        ViewGroup main = gallery.findViewById(R.id.gallery_main);
        // Child count before the click; a panel is recognised as a child appended after these.
        int children = main.getChildCount();
        grid(gallery).getChildAt(n).performClick();
        // Null when the click added nothing, e.g. a second pick while a panel is open, or a DIY
        // second-step pick that starts the swap screen at once.
        return main.getChildCount() > children ? main.getChildAt(children) : null;
    }

    /** Picks the n-th photo and waits for the face-swap panel's detection to answer. */
    static View pickDetected(GalleryActivity gallery, int n) throws Exception {
        final View panel = pick(gallery, n);
        // Stops on either outcome, confirm enabled for a found face or the no-face hint shown, so
        // the caller asserts which one came.
        waitFor(() -> panel.findViewById(R.id.fs_confirm).isEnabled() || panel.findViewById(R.id.fs_no_face).getVisibility() == View.VISIBLE);
        return panel;
    }

    /**
     * Depth-first from view, returning the first TextView whose whole text equals text, or null
     * when none does.
     */
    static View findText(View view, String text) {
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

    @Test
    public void faceSwapPickShowsTheFaceAndConfirmOpensTheSwapScreen() throws Exception {
        // Face is added first and blank second, so the grid shows blank at index 0 and face at
        // index 1.
        String face = addPhoto(store, "face.jpg", photo(true, SKIN));
        addPhoto(store, "blank.jpg", photo(false, 0));
        FaceSwapGalleryActivity gallery = openFromHome(FaceSwapGalleryActivity.class, com.syronix.android.snap.R.string.module_faceswap);
        final View panel = pick(gallery, 1);
        // While the face panel is open, picking the blank photo adds no second panel.
        assertNull(pick(gallery, 0));
        waitFor(() -> panel.findViewById(R.id.fs_confirm).isEnabled());
        assertEquals(View.GONE, panel.findViewById(R.id.fs_no_face).getVisibility());
        assertEquals(gallery.getString(R.string.tip_reselect), ((TextView) panel.findViewById(R.id.fs_reselect)).getText().toString());

        panel.findViewById(R.id.fs_confirm).performClick();
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(SimpleSwapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BodyShapeConfig.CaptureType.FACESWAP, next.getSerializableExtra("type"));
        assertEquals(face, next.getStringExtra("path"));
        // Ratio is the photo's height over width, 400/300.
        assertEquals(4 / 3f, next.getFloatExtra("ratio", 0), 0.001f);
        assertEquals(face, SettingsStore.getInstance(gallery).getString("key_last_used_pic", SettingsStore.SettingScope.CACHE));
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void faceSwapConfirmOfATurnedPhotoSendsItsShownRatio() throws Exception {
        addPhoto(store, "face.jpg", photo(true, SKIN));
        store.rows.get(0).put("orientation", 90); // 300x400 as stored, shown 400x300
        FaceSwapGalleryActivity gallery = openFromHome(FaceSwapGalleryActivity.class, com.syronix.android.snap.R.string.module_faceswap);
        View panel = pickDetected(gallery, 0);
        assertTrue(panel.findViewById(R.id.fs_confirm).isEnabled());
        panel.findViewById(R.id.fs_confirm).performClick();
        // Shown turned, the photo is 400x300, so the ratio is 300/400 = 3/4.
        assertEquals(3 / 4f, shadowOf(gallery).getNextStartedActivity().getFloatExtra("ratio", 0), 0.001f);
    }

    @Test
    public void faceSwapPanelOnABlankPhotoClosesOnReselectBackAndResume() throws Exception {
        // Blank first and face second: index 1 is the blank photo and index 0 the face.
        addPhoto(store, "blank.jpg", photo(false, 0));
        addPhoto(store, "face.jpg", photo(true, SKIN));
        FaceSwapGalleryActivity gallery = openFromHome(FaceSwapGalleryActivity.class, com.syronix.android.snap.R.string.module_faceswap);
        final ViewGroup main = gallery.findViewById(R.id.gallery_main);
        final int children = main.getChildCount();
        final View panel = pick(gallery, 1);
        waitFor(() -> panel.findViewById(R.id.fs_no_face).getVisibility() == View.VISIBLE);
        assertTrue(!panel.findViewById(R.id.fs_confirm).isEnabled());

        // Reselect, then back, then a pause-resume each close a freshly opened panel and restore
        // the child count; back does not finish the gallery.
        panel.findViewById(R.id.fs_reselect).performClick();
        waitFor(() -> main.getChildCount() == children);
        pickDetected(gallery, 0);
        gallery.onBackPressed();
        waitFor(() -> main.getChildCount() == children);
        assertTrue(!gallery.isFinishing());
        pickDetected(gallery, 0);
        controllers.get(gallery).pause().resume();
        assertEquals(children, main.getChildCount());
    }

    @Test
    public void faceSwapGalleryOpenedForAResultReturnsThePhoto() throws Exception {
        final String face = addPhoto(store, "face.jpg", photo(true, SKIN));
        addPhoto(store, "other.jpg", photo(true, OTHER_SKIN));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceSwapGalleryActivity.class).putExtra("setResult", true);
        FaceSwapGalleryActivity gallery = openGallery(FaceSwapGalleryActivity.class, intent);
        // Index 1 is face.jpg, since other.jpg was added later and is newer.
        final View panel = pick(gallery, 1);
        waitFor(() -> panel.findViewById(R.id.fs_confirm).isEnabled());
        panel.findViewById(R.id.fs_confirm).performClick();
        // Opened for a result, confirm answers with the photo as a file URI and starts no
        // activity.
        assertEquals(Uri.parse("file://" + face), shadowOf(gallery).getResultIntent().getData());
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    /** DIY first step on the face photo: selects its face and confirms; returns the second step's intent. */
    static Intent selectDiyFace(final DiyGalleryActivity gallery, int n) throws Exception {
        final View panel = pick(gallery, n);
        final MultiSelectOverLay overlay = panel.findViewById(R.id.diy_face_view);
        // Waits for the confirm button and for the overlay to be laid out before its face box is
        // read.
        waitFor(() -> panel.findViewById(R.id.diy_confirm).getVisibility() == View.VISIBLE && overlay.getWidth() > 0);
        RectF box = overlay.mapFace(0);
        // A single ACTION_UP at the centre of face 0's box selects that face.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, box.centerX(), box.centerY(), 0));
        panel.findViewById(R.id.diy_confirm).performClick();
        // Confirm starts the second step; its intent is returned for the caller to check or build.
        return shadowOf(gallery).getNextStartedActivity();
    }

    @Test
    public void diyFirstStepHintsNoFaceAndStoresTheSelectedFaces() throws Exception {
        addPhoto(store, "face.jpg", photo(true, SKIN));
        addPhoto(store, "blank.jpg", photo(false, 0));
        DiyGalleryActivity gallery = openFromHome(DiyGalleryActivity.class, com.syronix.android.snap.R.string.module_diy);
        assertNotNull(findText(gallery.findViewById(R.id.gallery_main),
                gallery.getString(R.string.first_step) + gallery.getString(R.string.tip_select_photo)));
        final ViewGroup main = gallery.findViewById(R.id.gallery_main);
        final int children = main.getChildCount();
        final View panel = pick(gallery, 0);
        waitFor(() -> panel.findViewById(R.id.no_face_hint).getVisibility() == View.VISIBLE);
        // The blank photo's preview is shown at alpha 128, about half of 255.
        assertEquals(128, ((ImageView) panel.findViewById(R.id.diy_preview_image)).getImageAlpha());
        panel.findViewById(R.id.diy_cancel).performClick();
        waitFor(() -> main.getChildCount() == children);

        // Index 1 is the face photo, added before the blank.
        Intent next = selectDiyFace(gallery, 1);
        assertEquals(DiyGalleryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("sourceOrDest", false));
        assertNotNull(DiySession.getInstance().getImage());
        assertEquals(1, DiySession.getInstance().getFaces().length);
        assertEquals(0, DiySession.getInstance().getShapeIndex());
    }

    @Test
    public void diySecondStepOpensTheSwapScreenAndOnlyTheFirstStepReleasesTheSession() throws Exception {
        String face = addPhoto(store, "face.jpg", photo(true, SKIN));
        DiyGalleryActivity first = openFromHome(DiyGalleryActivity.class, com.syronix.android.snap.R.string.module_diy);
        // The second step is built from the intent the first step's confirm started.
        DiyGalleryActivity second = openGallery(DiyGalleryActivity.class, selectDiyFace(first, 0));
        assertNotNull(findText(second.findViewById(R.id.gallery_main),
                second.getString(R.string.second_step) + second.getString(R.string.tip_select_source_photo)));

        // On the second step a pick opens no panel and starts the swap screen directly.
        assertNull(pick(second, 0));
        Intent swap = shadowOf(second).getNextStartedActivity();
        assertEquals(SimpleSwapActivity.class.getName(), swap.getComponent().getClassName());
        assertEquals(BodyShapeConfig.CaptureType.DIY, swap.getSerializableExtra("type"));
        assertEquals(face, swap.getStringExtra("path"));
        assertEquals(4 / 3f, swap.getFloatExtra("ratio", 0), 0.001f);

        // Destroying the second step keeps the session's image; only destroying the first step
        // releases it.
        controllers.get(second).pause().stop().destroy();
        assertNotNull(DiySession.getInstance().getImage());
        controllers.get(first).pause().stop().destroy();
        assertNull(DiySession.getInstance().getImage());
    }

    @Test
    public void swapScreenPutsThePhotosFaceOnTheDiyFacesAndSavesIt() throws Exception {
        Bitmap destination = photo(true, SKIN);
        DiySession.getInstance().setImage(destination);
        // The destination's faces come from the detector run on the same photo, as the DIY first
        // step stores them.
        DiySession.getInstance().setFaces(FaceDetectApi.faceDetectBitmap(destination, BitmapUtils.getBitmapData(destination), 0), 0);
        String source = addPhoto(store, "source.jpg", photo(true, OTHER_SKIN));
        // Rows before the swap, one here, so the save is expected at position listed with id
        // listed + 1.
        int listed = store.rows.size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleSwapActivity.class)
                .putExtra("type", BodyShapeConfig.CaptureType.DIY).putExtra("ratio", 4 / 3f).putExtra("path", source);
        final SimpleSwapActivity swap = Robolectric.buildActivity(SimpleSwapActivity.class, intent).setup().get();
        // (150, 200) lies inside the oval, 20 px below its centre and below the eyes.
        assertSwappedAndSaved(swap, 150, 200);
        assertEquals(listed + 1, store.rows.size());
        assertTrue(new File(store.rows.get(listed).getAsString("_data")).length() > 0);
        // no known share target is installed here: the share goes to the system chooser
        swap.findViewById(R.id.swap_share).performClick();
        Intent chooser = shadowOf(swap).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared stream is the saved row's uri, id listed + 1 = 2.
        assertEquals(Uri.parse("content://media/external/images/media/" + (listed + 1)),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Waits for the swap to end saved: the photo's face at (x, y) of the result, the target's
     * background kept in its corner.
     */
    private static void assertSwappedAndSaved(final SimpleSwapActivity swap, int x, int y) throws Exception {
        final TextView hint = swap.findViewById(R.id.swap_hint);
        waitFor(() -> !hint.getText().toString().equals(swap.getString(R.string.swap_working)));
        assertEquals(swap.getString(R.string.swap_saved), hint.getText().toString());
        Bitmap result = ((BitmapDrawable) ((ImageView) swap.findViewById(R.id.swap_result_image)).getDrawable()).getBitmap();
        // the host's native bitmaps keep BGRA in memory where a device keeps RGBA, so the bytes the
        // swap writes come back with red and blue exchanged here
        int centre = result.getPixel(x, y);
        // Accepts OTHER_SKIN (200, 140, 100) or its red-blue exchanged form (100, 140, 200); green
        // stays 140 either way.
        assertTrue(near(OTHER_SKIN, centre) || near(Color.rgb(Color.blue(OTHER_SKIN), 140, Color.red(OTHER_SKIN)), centre));
        // The corner must keep the destination's blue background, so only the face region was
        // changed.
        assertTrue(near(Color.rgb(70, 110, 170), result.getPixel(5, 5)));
    }

    @Test
    public void serverTabTileSwapsThePhotosFaceOntoTheTabImage() throws Exception {
        addPhoto(store, "face.jpg", photo(true, OTHER_SKIN));
        // Serves the material data under stubs/material-data for this test only.
        LocalMaterialServer server = new LocalMaterialServer(new File("stubs/material-data")).start(0);
        String base = MaterialServer.BASE_URL;
        // BASE_URL is static; it is pointed at the local server and restored in finally, even when
        // waiting fails, so later tests see the old value.
        MaterialServer.BASE_URL = server.getBaseUrl();
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            // The tab title Garden appearing means the served tab data has reached the home
            // screen.
            waitFor(() -> findText(home.getWindow().getDecorView(), "Garden") != null);
        } finally {
            MaterialServer.BASE_URL = base;
            server.stop();
        }
        View tile = findText(home.getWindow().getDecorView(), "Portrait");
        while (!(tile.getParent() instanceof RecyclerView)) {
            tile = (View) tile.getParent();
        }
        // the first page holds the five modules and the first tab, with its image and its badge
        assertEquals(5, ((RecyclerView) tile.getParent()).indexOfChild(tile));
        assertNotNull(((ImageView) tile.findViewById(com.syronix.android.snap.R.id.icon)).getDrawable());
        assertEquals(View.VISIBLE, tile.findViewById(com.syronix.android.snap.R.id.badge).getVisibility());
        tile.performClick();
        // Tapping the tab tile records a badge value under badgePortrait in the cache scope.
        assertEquals("21", SettingsStore.getInstance(home).getString("badgePortrait", SettingsStore.SettingScope.CACHE));

        FaceSwapGalleryActivity gallery = openGallery(FaceSwapGalleryActivity.class, shadowOf(home).getNextStartedActivity());
        pickDetected(gallery, 0).findViewById(R.id.fs_confirm).performClick();
        // The swap screen is built from the intent the gallery's confirm started.
        final SimpleSwapActivity swap = Robolectric.buildActivity(SimpleSwapActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        // the tab's placeholder face is found, and the photo's face is put on it
        assertSwappedAndSaved(swap, 120, 160);
        // Two rows: the listed face photo and the saved result.
        assertEquals(2, store.rows.size());
    }

    @Test
    public void swapScreenWithoutSourceFaceSavesNothing() throws Exception {
        String blank = addPhoto(store, "blank.jpg", photo(false, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleSwapActivity.class)
                .putExtra("type", BodyShapeConfig.CaptureType.FACESWAP).putExtra("path", blank);
        final SimpleSwapActivity swap = Robolectric.buildActivity(SimpleSwapActivity.class, intent).setup().get();
        final TextView hint = swap.findViewById(R.id.swap_hint);
        waitFor(() -> !hint.getText().toString().equals(swap.getString(R.string.swap_working)));

        // A blank source has no face, so the swap ends failed with no image shown.
        assertEquals(swap.getString(R.string.swap_failed), hint.getText().toString());
        assertNull(((ImageView) swap.findViewById(R.id.swap_result_image)).getDrawable());
        // Only the listed blank photo remains; nothing was inserted.
        assertEquals(1, store.rows.size());
    }
}

/*
 * Robolectric tests of the camera screen, from opening it through saving and sharing photos.
 * MediaRows stands in for the MediaStore provider and keeps every inserted row, so saves can be
 * checked in media.rows. JpegCamera, when a test enables it, makes Camera.takePicture deliver a
 * real JPEG on the main looper. setUp registers the provider, a back and a front camera, and the
 * permissions. openCamera then walks the home tile and calls the GL surface callbacks until the
 * preview runs. After that, tests press the shutter and call drawFrame to take the photo. The
 * fields are set per test, and tearDown ends the activity and clears camera info; the
 * CameraManager, SettingsStore, RealTimeManager and FaceUSession singletons are read directly.
 */
package com.syronix.android.snap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.syronix.android.aiphoto.R;
import com.syronix.android.snap.camera.CameraManager;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.faceu.session.FaceUSession;
import com.syronix.android.snap.modeui.CameraMode;
import com.syronix.android.snap.realtime.RealTimeManager;
import com.syronix.android.snap.view.PhotoCameraGLRootView;
import com.syronix.android.snap.view.PhotoCameraRootView;
import com.syronix.android.util.FaceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera screen, reached from its home tile; camera frames are drawn by calling the GL view's
 * renderer callbacks, as GL has no surface here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCameraTest {

    /** The gallery's MediaStore: keeps inserted rows. */
    public static class MediaRows extends ContentProvider {
        /**
         * Rows are kept in insert order; the store's only state.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // as the platform's store does: the file's path from its public folder and name
            values.put(MediaStore.MediaColumns.DATA, new java.io.File(com.syronix.android.snap.util.StoragePaths.PHOTO_DIR).getParentFile().getParent() + "/"
                    + values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // The ContentValues object itself is stored with DATA added, so tests read the saved
            // path from media.rows.
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri, projection, selection and order, and returns the DATA path of every
            // row as column 0; shutterOpensCheckPageAndSaveWritesTheGallery relies on that column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            for (ContentValues row : rows) {
                cursor.addRow(new Object[]{row.getAsString(MediaStore.MediaColumns.DATA)});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The device camera handing over a real JPEG a moment after the shutter: upright, red top half
     * and blue bottom half.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // Width and height of the picture size are swapped to make a portrait bitmap. A
            // picture size of 800x600 gives 600 wide by 800 high, the size that
            // highQualityCheckPageSavesTheCameraJpeg asserts.
            Camera.Size size = CameraManager.getInstance().getPictureSize();
            Bitmap picture = Bitmap.createBitmap(size.height, size.width, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLUE);
            Canvas canvas = new Canvas(picture);
            // The clip keeps only the top size.width/2 rows, so drawColor paints red over the top
            // half and the blue erase stays below.
            canvas.clipRect(0, 0, size.height, size.width / 2);
            canvas.drawColor(Color.RED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The JPEG arrives 300 ms later on the main looper, so a test must advance the looper
            // clock to receive it. The shutter and raw callbacks are never called.
            new Handler(Looper.getMainLooper()).postDelayed(() -> jpeg.onPictureTaken(out.toByteArray(), null), 300);
        }
    }

    private MediaRows media;
    private ActivityController<PhotoCameraActivity> controller;
    private PhotoCameraActivity activity;
    private PhotoCameraRootView root;
    private PhotoCameraGLRootView gl;

    @Before
    public void setUp() {
        // A fresh MediaRows is registered under MediaStore.AUTHORITY for each test, so the
        // activity's inserts and queries reach media.
        media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 faces back at 90 degrees and id 1 faces front at 270.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        Application app = RuntimeEnvironment.getApplication();
        // Every permission the screen may ask for is granted before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // controller stays null in tests that never call openCamera, such as the one that
            // builds its own bare controller.
            controller.pause().stop().destroy();
        }
        // Clears the cameras so the next setUp starts again with exactly ids 0 and 1.
        ShadowCamera.clearCameraInfo();
    }

    private static View findText(View view, String text) {
        // contentEquals compares against the CharSequence directly, spans included, without
        // converting it first.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home grid → camera tile → the camera screen, with its preview running. */
    private void openCamera() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View tile = findText(home.getWindow().getDecorView(),
                home.getString(com.syronix.android.snap.R.string.module_camera));
        // Climbs from the label to its first clickable ancestor, which holds the tile's listener.
        while (!tile.isClickable()) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoCameraActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(PhotoCameraActivity.class, intent).setup();
        activity = controller.get();
        root = (PhotoCameraRootView) activity.findViewById(R.id.view_root);
        gl = (PhotoCameraGLRootView) activity.findViewById(R.id.camera_preview);
        // GL has no surface here, so the renderer callbacks are called by hand with null GL
        // objects and a 480x640 portrait size.
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, 480, 640);
        // Waits up to 5 seconds of real time for the preview, yielding rather than idling the
        // looper, then fails through the assert if the preview never started.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!CameraManager.getInstance().isPreviewing() && System.nanoTime() < end) {
            Thread.yield();
        }
        assertTrue(CameraManager.getInstance().isPreviewing());
        idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void pressShutter() {
        View shutter = activity.findViewById(R.id.camera_shutter);
        // A touch down and up 10 ms apart at (0,0), sent as events rather than a performClick.
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** A frame is drawn: a photo asked for is taken from it. */
    private void drawFrame() {
        // onDrawFrame is given a null GL object; the idle then runs whatever the frame posted to
        // the main looper.
        gl.onDrawFrame(null);
        idle();
    }

    /** Waits for the photo's MediaStore row, while the camera's JPEG and the save come in. */
    private void awaitRow() throws InterruptedException {
        // Real sleeps let background save threads run, and idleFor moves the looper clock so
        // JpegCamera's 300 ms delivery fires. The loop stops at the first row or after 5 seconds,
        // and exactly one row is then required.
        long end = System.nanoTime() + 5_000_000_000L;
        while (media.rows.size() == 0 && System.nanoTime() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(1, media.rows.size());
    }

    private SubsamplingScaleImageView checkPagePhoto() {
        // The check page counts as open only when the view at root's bottom index is a
        // SubsamplingScaleImageView; any other view gives null.
        View first = root.getChildAt(root.getBottomIndex());
        return first instanceof SubsamplingScaleImageView ? (SubsamplingScaleImageView) first : null;
    }

    private static void putSetting(String key, boolean value) {
        SettingsStore.getInstance(RuntimeEnvironment.getApplication())
                .putBoolean(key, value, SettingsStore.SettingScope.SETTING);
    }

    /**
     * Returns -1 when the key has never been stored.
     */
    private static int setting(String key) {
        return SettingsStore.getInstance(RuntimeEnvironment.getApplication())
                .getInt(key, -1, SettingsStore.SettingScope.SETTING);
    }

    @Test
    public void beautyPanelListsItemsStoresLevelAndCompares() {
        openCamera();
        tap(R.id.camera_beauty);
        assertTrue(root.isPanelOpen());
        SeekBar bar = (SeekBar) root.findViewById(com.syronix.android.common.R.id.beauty_seekbar);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView)
                root.findViewById(com.syronix.android.common.R.id.beauty_detail);
        // The beauty panel lists six items and starts the first at level 50.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(50, bar.getProgress());

        bar.setProgress(70);
        idle();
        // Moving the bar stores the level for the selected item under beauty_level.
        assertEquals(70, setting("beauty_level"));

        View compare = root.findViewById(com.syronix.android.common.R.id.beauty_compare);
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        // effectCompare is read by reflection: true while compare is held down, false once it is
        // released.
        assertTrue((Boolean) ReflectionHelpers.getField(gl, "effectCompare"));
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        assertFalse((Boolean) ReflectionHelpers.getField(gl, "effectCompare"));

        // Another item shows its own stored level, 0 by default.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        // The RecyclerView creates no item views until it is measured and laid out, so
        // getChildAt(1) needs this 320x100 layout first.
        list.layout(0, 0, 320, 100);
        list.getChildAt(1).performClick();
        idle();
        assertEquals(0, bar.getProgress());
        bar.setProgress(30);
        idle();
        assertEquals(30, setting("beauty_face_level"));
        // Changing the second item leaves the first item's stored 70 untouched.
        assertEquals(70, setting("beauty_level"));
    }

    @Test
    public void bodyPanelSendsReshapeLevels() {
        // Stored before the screen opens, so selecting the stature item must load 20 into the bar.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication())
                .putInt("body_stature_level", 20, SettingsStore.SettingScope.SETTING);
        openCamera();
        tap(R.id.camera_body);
        SeekBar bar = (SeekBar) root.findViewById(com.syronix.android.common.R.id.beauty_seekbar);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView)
                root.findViewById(com.syronix.android.common.R.id.beauty_detail);
        // The body panel has four items, and the first starts at 50.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(50, bar.getProgress());
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 320, 100);
        list.getChildAt(1).performClick();
        idle();
        assertEquals(20, bar.getProgress());
        bar.setProgress(60);
        idle();
        assertEquals(60, setting("body_stature_level"));
    }

    @Test
    public void shutterOpensCheckPageAndSaveWritesTheGallery() {
        openCamera();
        pressShutter();
        drawFrame();
        assertNotNull(checkPagePhoto());
        // The bottom bar is hidden, not removed, while the check page is up.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_bottom_bar).getVisibility());

        activity.findViewById(R.id.video_save).performClick();
        // One second lets the save and the page's closing finish; afterwards the page and its save
        // button are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, media.rows.size());
        assertNull(checkPagePhoto());
        assertNull(activity.findViewById(R.id.video_save));
        // This query goes to MediaRows, so column 0 is the DATA path of the saved row.
        Cursor rows = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertTrue(rows.moveToFirst());
        assertTrue(new java.io.File(rows.getString(0)).length() > 0);
    }

    @Test
    public void cancelClosesCheckPageWithNothingSaved() {
        openCamera();
        pressShutter();
        drawFrame();
        activity.findViewById(R.id.video_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(checkPagePhoto());
        assertEquals(0, media.rows.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_bottom_bar).getVisibility());
    }

    @Test
    public void shareSavesFirstThenShowsShareDialog() {
        openCamera();
        pressShutter();
        drawFrame();
        activity.findViewById(R.id.video_share).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, media.rows.size());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is the content Uri built from the row id 1 that MediaRows returned.
        assertEquals(Uri.parse("content://media/external/images/media/1"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void autoSaveUpdatesThumbnailAndSavesWithoutPage() {
        // With auto_save on, the photo is saved at once without a check page, and the thumbnail
        // shows it.
        putSetting("auto_save", true);
        openCamera();
        pressShutter();
        drawFrame();
        assertNull(checkPagePhoto());
        assertNotNull(((ImageView) activity.findViewById(R.id.camera_thumbnail)).getDrawable());
        // The row is already present right after the frame, without advancing the clock.
        assertEquals(1, media.rows.size());
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void highQualityShotIsSavedFromCameraJpeg() throws Exception {
        putSetting("auto_save", true);
        // The key is spelled "hight_picture_quality", as the screen reads it.
        putSetting("hight_picture_quality", true);
        openCamera();
        pressShutter();
        // No frame is drawn here; with high quality on, the saved file comes from the camera's
        // JPEG.
        awaitRow();
        String path = media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA);
        assertTrue(path.endsWith(".jpg"));
        byte[] head = new byte[2];
        java.io.FileInputStream in = new java.io.FileInputStream(path);
        in.read(head);
        in.close();
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file holds the camera's JPEG bytes.
        assertEquals((byte) 0xff, head[0]);
        assertEquals((byte) 0xd8, head[1]);
        // The saving indicator is hidden again once the save finishes.
        assertEquals(View.GONE, activity.findViewById(R.id.camera_saving).getVisibility());
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void highQualityCheckPageSavesTheCameraJpeg() throws Exception {
        putSetting("hight_picture_quality", true);
        openCamera();
        pressShutter();
        drawFrame();
        assertNotNull(checkPagePhoto());
        // Advancing one second lets JpegCamera's 300 ms delivery land before Save is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.video_save).performClick();
        awaitRow();
        byte[] jpeg = java.nio.file.Files.readAllBytes(
                new File(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA)).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(600, saved.getWidth());
        assertEquals(800, saved.getHeight());
        // Samples the centre column at y=200, in the red top half, and y=600, in the blue bottom
        // half, of the 800-high image. The wide thresholds allow for JPEG colour drift.
        int top = saved.getPixel(300, 200);
        int bottom = saved.getPixel(300, 600);
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60);
    }

    @Test
    public void smileTakesOnePhotoUntilThePageCloses() throws Exception {
        putSetting("key_smile", true);
        openCamera();
        // Each smile message is sent after 1.6 seconds of real time have passed.
        Thread.sleep(1600);
        FaceInfo face = new FaceInfo();
        face.smile = 1;
        PhotoCameraActivity.CameraHandler handler = ReflectionHelpers.getField(activity, "uiHandler");
        // Posts message 2002 to the activity's handler, carrying one face whose smile is 1.
        handler.obtainMessage(2002, new FaceInfo[]{face}).sendToTarget();
        idle();
        drawFrame();
        SubsamplingScaleImageView page = checkPagePhoto();
        assertNotNull(page);

        Thread.sleep(1600);
        handler.obtainMessage(2002, new FaceInfo[]{face}).sendToTarget();
        idle();
        drawFrame();
        // A second smile while the page is open leaves the same page in place.
        assertEquals(page, checkPagePhoto());

        activity.findViewById(R.id.video_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(1600);
        handler.obtainMessage(2002, new FaceInfo[]{face}).sendToTarget();
        idle();
        drawFrame();
        // Once the page has been cancelled, a smile opens a check page again.
        assertNotNull(checkPagePhoto());
    }

    @Test
    public void galleryFaceGoesToTheLiveSwapAndClearsSticker() throws Exception {
        openCamera();
        // A sticker is set first so the test can check that it gets cleared.
        FaceUSession.getInstance().setStickerPath("sticker/1");
        tap(R.id.camera_face_swap);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FaceGalleryActivity.class.getName(), open.intent.getComponent().getClassName());
        // The face picker is started for a result with request code 111.
        assertEquals(111, open.requestCode);

        // Draws a simple face at 300x400: a skin-coloured oval with two dark eyes on a blue
        // background. The picker later reports this 300 width.
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(70, 110, 170));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(232, 185, 150));
        canvas.drawOval(new RectF(90, 100, 210, 260), paint);
        paint.setColor(Color.rgb(30, 20, 15));
        canvas.drawCircle(125, 160, 8, paint);
        canvas.drawCircle(175, 160, 8, paint);
        File file = new File(activity.getExternalFilesDir(null), "face.jpg");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();

        ActivityController<FaceGalleryActivity> picker =
                Robolectric.buildActivity(FaceGalleryActivity.class, open.intent).setup();
        ShadowActivity.IntentForResult pick = shadowOf(picker.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returns the file's Uri to the picker as if the system image picker had chosen it.
        shadowOf(picker.get()).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        assertTrue(picker.get().isFinishing());
        Intent result = shadowOf(picker.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        assertEquals(300, result.getIntExtra("width", 0));
        // The picker returns the photo width and a float array of points.
        assertNotNull(result.getFloatArrayExtra("pts"));

        // Hands the picker's result to the camera screen as the answer to request 111.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, result);
        long end = System.nanoTime() + 5_000_000_000L;
        // the loader thread enables the swap, then clears the sticker
        while (!(RealTimeManager.getInstance().isSwapEnabled() && "".equals(FaceUSession.getInstance().getStickerPath()))
                && System.nanoTime() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(RealTimeManager.getInstance().isSwapEnabled());
        assertEquals("", FaceUSession.getInstance().getStickerPath());
    }

    @Test
    public void ratioAndModeSwitchesAreStoredAndShapeThePreview() {
        openCamera();
        PhotoCameraActivity.CameraHandler handler = ReflectionHelpers.getField(activity, "uiHandler");
        View maskTop = activity.findViewById(R.id.surface_left);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // In the default ratio the top mask already has some height.
        int top = maskTop.getLayoutParams().height;
        assertTrue(top > 0);

        tap(R.id.camera_ratio);
        assertEquals(CameraMode.CameraModeInfo.LEVEL_1_1.getValue(), setting("key_aiphoto_ratio"));
        assertTrue(handler.getCurrentMode().isSquare());
        // Square mode grows the mask by half the gap between a 4:3 height and the width. With
        // width 480 that is (640 - 480) / 2 = 80 more.
        assertEquals(top + (width * 4 / 3 - width) / 2, maskTop.getLayoutParams().height);
        tap(R.id.camera_ratio);
        // A second tap moves on to full screen, where the mask has zero height.
        assertTrue(handler.getCurrentMode().isFullScreen());
        assertEquals(0, maskTop.getLayoutParams().height);

        tap(R.id.camera_mode_gif);
        assertEquals(CameraMode.ModeType.GIF.getValue(), setting("key_aiphoto_mode"));
        assertEquals(CameraMode.ModeType.GIF, handler.getCurrentMode().getType());
        // In GIF mode the ratio button is disabled.
        assertFalse(activity.findViewById(R.id.camera_ratio).isEnabled());
    }

    @Test
    public void backClosesPanelThenMenuThenLeaves() {
        openCamera();
        tap(R.id.camera_menu_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_menu).getVisibility());
        // Back closes the open menu first.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.camera_menu).getVisibility());
        tap(R.id.camera_beauty);
        assertTrue(root.isPanelOpen());
        // Back then closes the open panel without leaving the screen; only the third back finishes
        // it.
        activity.onBackPressed();
        assertFalse(root.isPanelOpen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesOpenCheckPageFirst() {
        openCamera();
        pressShutter();
        drawFrame();
        // With the check page open, back closes the page instead of the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(checkPagePhoto());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startWithoutExtrasFinishesThroughTheLifecycle() {
        // Only create runs, with an intent that has no extras, and the activity finishes during
        // onCreate.
        ActivityController<PhotoCameraActivity> bare = Robolectric.buildActivity(PhotoCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoCameraActivity.class)).create();
        assertTrue(bare.get().isFinishing());
        // the platform throws when onCreate does not reach Activity.onCreate
        assertTrue((Boolean) ReflectionHelpers.getField(bare.get(), "mCalled"));
        // This controller is not in the field, so tearDown will not end it; it is destroyed here.
        bare.destroy();
    }
}

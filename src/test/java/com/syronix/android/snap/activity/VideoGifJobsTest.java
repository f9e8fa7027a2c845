/*
 * Runs the camera screen's video and GIF modes end to end on the host: opening the camera from the
 * home grid, recording segments with the shutter, deleting and previewing them, saving into a
 * MediaStore provider that keeps inserted rows, and the GIF check page's speed, save, cancel and
 * Back actions. Two shadows make the recorder path produce data, one by posting a drawn frame on
 * each EGL swap and one by giving reader images an RGBA plane. Encoding and saving run on worker
 * threads, so the tests mix looper clock moves with real sleeps through later and waitFor. Static
 * camera infos and the GIF frame buffer are reset after each test.
 */
package com.syronix.android.snap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.snap.camera.CameraManager;
import com.syronix.android.snap.gif.GifFrameBuffer;
import com.syronix.android.snap.gif.GifManager;
import com.syronix.android.snap.gif.GifRecordingTest;
import com.syronix.android.snap.pic.SampleView;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.VideoComposerTest;
import com.syronix.android.snap.view.PhotoCameraGLRootView;
import com.syronix.android.snap.view.PhotoCameraRootView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The VIDEO and GIF modes of the camera screen, reached from its home tile. GL has no surface
 * here: the test calls the GL view's renderer callbacks to draw frames, the EGL stand-in below
 * posts each swapped video frame to its window surface, and the recorder's reader gets an RGBA
 * plane for it, as a GPU would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoGifJobsTest.SwapPostsFrames.class, VideoGifJobsTest.ImagePlanes.class}, qualifiers = "w360dp-h640dp")
public class VideoGifJobsTest {

    /** eglSwapBuffers hands a frame to the window surface's consumer (the recorder's reader). */
    @Implements(EGL14.class)
    public static class SwapPostsFrames extends ShadowEGL14 {
        /**
         * Maps each EGL surface made through this shadow to its window Surface; it is concurrent
         * because surfaces are created and swapped off the main thread as well.
         */
        static final Map<EGLSurface, Surface> windows = new ConcurrentHashMap<>();

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config,
                                                           Object window, int[] attributes, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            // Recording the window here is what lets eglSwapBuffers below find the Surface to post
            // into; a surface not made through this method has no entry.
            windows.put(surface, (Surface) window);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Surface window = windows.get(surface);
            Canvas canvas = window.lockCanvas(null);
            // Each swap fills the whole frame with one fixed colour, so every posted frame has the
            // same content whatever the renderer drew.
            canvas.drawColor(0xff3366cc);
            window.unlockCanvasAndPost(canvas);
            return true;
        }
    }

    /** An image of the recorder's reader has one RGBA plane, as a GPU buffer would. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ImagePlanes extends ShadowImageReader.ShadowSurfaceImage {
        @org.robolectric.annotation.RealObject
        Object image;

        @Implementation
        protected int getWidth() {
            // Delegates to the parent shadow; nativeCreatePlanes below sizes its one plane from
            // this and getHeight.
            return super.getWidth();
        }

        @Implementation
        protected int getHeight() {
            return super.getHeight();
        }

        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
            // Builds the plane by reflection because SurfacePlane is a private inner class of the
            // framework's image class, constructed with the owning image, row stride, pixel stride
            // and buffer.
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            java.lang.reflect.Constructor<?> constructor = planeClass.getDeclaredConstructor(
                    image.getClass(), int.class, int.class, java.nio.ByteBuffer.class);
            constructor.setAccessible(true);
            Object planes = java.lang.reflect.Array.newInstance(planeClass, 1);
            // Four bytes per pixel: for 480x640 the row stride is 1920 and the buffer holds
            // 480*640*4 = 1,228,800 bytes. The count and format arguments are not used, so there
            // is always exactly one plane.
            java.lang.reflect.Array.set(planes, 0, constructor.newInstance(image, getWidth() * 4, 4,
                    java.nio.ByteBuffer.allocate(getWidth() * getHeight() * 4)));
            return planes;
        }
    }

    // Content provider registered under the MediaStore authority; the save tests read the rows the
    // app inserted from its rows list.
    private PhotoCameraTest.MediaRows media;
    // Kept so tearDown can close the activity; a test that closes it itself sets this to null so
    // it is not closed twice.
    private ActivityController<PhotoCameraActivity> controller;
    private PhotoCameraActivity activity;
    private PhotoCameraRootView root;
    private PhotoCameraGLRootView gl;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(PhotoCameraTest.MediaRows.class, MediaStore.AUTHORITY);
        // Camera 0 faces back with orientation 90 and camera 1 faces front with orientation 270,
        // matching a portrait device.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Granting these up front lets the camera and recording start without a permission prompt;
        // one test denies RECORD_AUDIO afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The lifecycle has to run in the order pause, stop, destroy, which releases the
            // camera before the next test.
            controller.pause().stop().destroy();
        }
        ShadowCamera.clearCameraInfo();
        // The frame buffer is a process-wide singleton, so clearing it keeps frame counts from one
        // test out of the next.
        GifFrameBuffer.getInstance().frames.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home grid, camera tile, camera screen with its preview running, in the given mode tab. */
    private void openCamera(int modeTab) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View tile = FaceSwapFlowTest.findText(home.getWindow().getDecorView(),
                home.getString(com.syronix.android.snap.R.string.module_camera));
        // The text view of the camera tile is not the clickable view itself, so the loop climbs
        // parents until it reaches the one that handles the click.
        while (!tile.isClickable()) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        // With camera permission granted in setUp, the tile starts the camera screen at once, and
        // its intent is used to build the activity.
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(PhotoCameraActivity.class, intent).setup();
        activity = controller.get();
        root = (PhotoCameraRootView) activity.findViewById(R.id.view_root);
        gl = (PhotoCameraGLRootView) activity.findViewById(R.id.camera_preview);
        tap(modeTab);
        // The switch pauses and resumes the camera; GL then makes its surface again.
        later(500);
        // No real GL surface exists here, so the renderer callbacks are called directly with a
        // null GL and a 480x640 surface.
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, 480, 640);
        waitFor(() -> CameraManager.getInstance().isPreviewing());
        idle();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void pressShutter() {
        View shutter = activity.findViewById(R.id.camera_shutter);
        // The shutter is pressed through a DOWN at 0 ms and an UP at 10 ms rather than
        // performClick, so its touch handling sees a real tap.
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    interface Condition {
        boolean met() throws Exception;
    }

    private static void waitFor(Condition condition) {
        // The timeout counts in wall-clock time, 15 s, because the condition is usually met by
        // worker threads rather than by looper tasks.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.met()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                // Idling after each 20 ms sleep runs whatever the workers posted to the main
                // thread, which the condition often depends on.
                idle();
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition are turned into test failures; the "timed out"
            // AssertionError is an Error, so it passes through unchanged.
            throw new AssertionError(e);
        }
    }

    /** Draws camera frames for a while, as the preview would. */
    private void drawFrames(int count, long gapMs) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Each call draws one preview frame; in recording mode the swap shadow above turns it
            // into a frame for the recorder.
            gl.onDrawFrame(null);
            later(gapMs);
        }
    }

    /** Lets the clock run on, for the delayed work of the worker threads too. */
    private static void later(long ms) throws InterruptedException {
        // Advances the looper clock by ms so delayed main-thread work becomes due, sleeps 50 ms of
        // real time for worker threads, then idles again for anything they posted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        Thread.sleep(50);
        idle();
    }

    private static File segment(int index) {
        // The index is appended to the directory constant as plain text, so index 1 gives
        // VIDEO_SEGMENT_DIR followed by "1".
        return new File(BodyShapeConfig.VIDEO_SEGMENT_DIR + index);
    }

    /** Two segments recorded on the shutter, each with frames encoded into its segment file. */
    private void recordTwoSegments() throws Exception {
        for (int i = 0; i < 2; i++) {
            final File file = segment(i);
            pressShutter();
            // The first press starts a segment, and the file appearing shows the recorder has
            // begun; only then do the 4 frames 40 ms apart reach it.
            waitFor(() -> file.exists());
            drawFrames(4, 40);
            pressShutter();
            // After the second press, 400 ms of clock let the recorder finish the segment before
            // waiting for the file to have content.
            later(400);
            waitFor(() -> file.length() > 0);
        }
    }

    @Test
    public void videoSegmentsRecordDeleteAndOpenThePreview() throws Exception {
        openCamera(R.id.camera_mode_video);
        recordTwoSegments();
        assertTrue(segment(1).exists());
        // Delete removes only the latest segment, 1, and leaves segment 0 in place.
        tap(R.id.camera_record_delete);
        assertFalse(segment(1).exists());
        // The muxer of this host writes bare samples, so the kept segment is made an MP4 here.
        VideoComposerTest.writeSegment(segment(0), 3);
        tap(R.id.camera_record_done);
        // Done replaces the camera with the preview, whose bottom child of the root is a
        // TextureView.
        View first = root.getChildAt(root.getBottomIndex());
        assertTrue(first instanceof TextureView);
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.video_record_fail)));
    }

    @Test
    public void closingRightAfterASegmentStopsTheMicrophone() throws Exception {
        openCamera(R.id.camera_mode_video);
        final Object recorder = ReflectionHelpers.getField(activity, "videoRecorder");
        pressShutter();
        // frameSender being set shows that recording has really started, so the drawn frames and
        // the AudioRecord read next belong to this segment.
        waitFor(() -> ReflectionHelpers.getField(recorder, "frameSender") != null);
        drawFrames(2, 40);
        AudioRecord audio = ReflectionHelpers.getField(recorder, "audioRecord");
        pressShutter();
        // closed before the recorder's 300 ms teardown is due
        controller.pause().stop().destroy();
        controller = null;
        // After destroy the microphone must already be released, which leaves the AudioRecord in
        // STATE_UNINITIALIZED.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, audio.getState());
    }

    @Test
    public void noRecordPermissionShowsTheToastAndResetsTheRecordUi() throws Exception {
        openCamera(R.id.camera_mode_video);
        // The permission is denied only after the camera is open, so the check at the shutter is
        // what gets exercised.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        pressShutter();
        assertEquals(activity.getString(R.string.denied_required_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(root.isRecordingUiShown());
    }

    @Test
    public void videoSaveJoinsTheSegmentsIntoTheMediaStore() throws Exception {
        openCamera(R.id.camera_mode_video);
        recordTwoSegments();
        VideoComposerTest.writeSegment(segment(0), 3);
        // Segments of 3 and 4 samples should join into one track of 3 + 4 = 7 samples, which the
        // last assertion reads back from the saved file.
        VideoComposerTest.writeSegment(segment(1), 4);
        tap(R.id.camera_record_done);
        activity.findViewById(R.id.video_save).performClick();
        waitFor(() -> !media.rows.isEmpty());
        ContentValues row = media.rows.get(0);
        assertEquals("video/mp4", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        File saved = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The SIZE column has to match the bytes actually written to the DATA path.
        assertEquals(saved.length(), (long) row.getAsLong(MediaStore.MediaColumns.SIZE));
        assertEquals(7, org.mp4parser.muxer.container.mp4.MovieCreator.build(saved.getPath())
                .getTracks().get(0).getSamples().size());
    }

    @Test
    public void videoSaveOfSegmentsThatDoNotJoinShowsTheFailure() throws Exception {
        openCamera(R.id.camera_mode_video);
        // The segments are left as the host muxer wrote them, so joining them fails; the save
        // button then shows the failure text, no row is inserted and share stays usable.
        recordTwoSegments();
        tap(R.id.camera_record_done);
        final TextView save = (TextView) activity.findViewById(R.id.video_save);
        save.performClick();
        waitFor(() -> activity.getString(R.string.save_failed).contentEquals(save.getText()));
        assertTrue(media.rows.isEmpty());
        assertTrue(activity.findViewById(R.id.video_share).isClickable());
    }

    /** GIF mode: the shutter starts capture, frames are taken about every 265 ms, it stops after 2 s. */
    private SampleView recordGif() throws Exception {
        openCamera(R.id.camera_mode_gif);
        pressShutter();
        // 8 frames 300 ms apart let 2.4 s of clock pass, which covers the 2 s capture; the waits
        // then give the encoder time to open the preview.
        drawFrames(8, 300);
        waitFor(() -> activity.findViewById(R.id.id_gif_preview) != null);
        // A width above zero means the preview has been laid out, so its size can be compared in
        // the tests.
        waitFor(() -> activity.findViewById(R.id.id_gif_preview).getWidth() > 0);
        return (SampleView) activity.findViewById(R.id.id_gif_preview);
    }

    @Test
    public void gifRecordingOpensTheCheckPage() throws Exception {
        SampleView preview = recordGif();
        int frames = GifFrameBuffer.getInstance().frames.size();
        // At 265 ms per frame the capture should take several frames; at least 3 is required, and
        // the normal-speed GIF must hold every buffered frame.
        assertTrue(frames >= 3);
        assertEquals(frames, GifRecordingTest.gifFrameCount(new File(GifManager.normalPath)));
        assertEquals(240, preview.getGifWidth());
        // The preview is square, and the GIF itself is 240 wide.
        assertEquals(preview.getWidth(), preview.getHeight());
        assertNotNull(FaceSwapFlowTest.findText(root, activity.getString(com.syronix.android.snap.gif.R.string.gif_speed_fast)));
    }

    /** The delay of the first frame, from its graphic control block (in 1/100 s). */
    private static int firstDelay(File gif) throws Exception {
        byte[] bytes = java.nio.file.Files.readAllBytes(gif.toPath());
        for (int i = 0; i + 5 < bytes.length; i++) {
            // In the GIF format a graphic control block starts with the bytes 0x21 and 0xF9
            // followed by a block size of 4; the delay is the little-endian 16-bit value two bytes
            // after the size byte, so 0x0A, 0x00 gives 10.
            if (bytes[i] == 0x21 && (bytes[i + 1] & 0xff) == 0xf9 && bytes[i + 2] == 4) {
                return (bytes[i + 4] & 0xff) | (bytes[i + 5] & 0xff) << 8;
            }
        }
        // -1 when no such block exists in the file.
        return -1;
    }

    @Test
    public void gifFastReencodesTheBufferedFramesAtDelayTen() throws Exception {
        recordGif();
        int frames = GifFrameBuffer.getInstance().frames.size();
        File fast = new File(GifManager.fastPath);
        FaceSwapFlowTest.findText(root, activity.getString(com.syronix.android.snap.gif.R.string.gif_speed_fast)).performClick();
        // Save is disabled while the fast file is being encoded and is enabled again when it is
        // done.
        assertFalse(activity.findViewById(R.id.video_save).isClickable());
        waitFor(() -> fast.exists() && activity.findViewById(R.id.video_save).isClickable());
        assertEquals(frames, GifRecordingTest.gifFrameCount(fast));
        // The fast GIF uses a delay of 10 (100 ms per frame) against 20 (200 ms) for the normal
        // one, with the same frames.
        assertEquals(10, firstDelay(fast));
        assertEquals(20, firstDelay(new File(GifManager.normalPath)));
    }

    @Test
    public void gifSaveWritesANewGifToTheGalleryAndCloseCleansUp() throws Exception {
        recordGif();
        int frames = GifFrameBuffer.getInstance().frames.size();
        activity.findViewById(R.id.video_save).performClick();
        waitFor(() -> !media.rows.isEmpty());
        ContentValues row = media.rows.get(0);
        assertEquals("image/gif", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        File saved = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(frames, GifRecordingTest.gifFrameCount(saved));
        // The WIDTH column records the GIF's 240 pixels.
        assertEquals(240, (int) row.getAsInteger(MediaStore.MediaColumns.WIDTH));

        activity.findViewById(R.id.video_cancel).performClick();
        waitFor(() -> activity.findViewById(R.id.id_gif_preview) == null);
        // Cancel deletes the normal-speed working file and empties the frame buffer, but the copy
        // saved to the gallery stays.
        assertFalse(new File(GifManager.normalPath).exists());
        assertTrue(GifFrameBuffer.getInstance().frames.isEmpty());
        assertTrue(saved.exists());
    }

    @Test
    public void gifPageLeftWhileTheSaveCompositesDoesNotCrash() throws Exception {
        recordGif();
        // Reaches the check page's encoder through private fields, so that its frame list can be
        // used as a lock below.
        Object page = org.robolectric.util.ReflectionHelpers.getField(activity, "captureController");
        Object encoderFrames = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(page, "gifEncoder"), "frames");
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on worker threads would not fail the test by themselves, so a default handler
        // collects them; the finally block restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // the save's worker waits at its first frame while Back hides the page
            synchronized (encoderFrames) {
                activity.findViewById(R.id.video_save).performClick();
                activity.onBackPressed();
                later(300);
                // The page must already be gone while the save's worker is still held on the lock.
                assertTrue(activity.findViewById(R.id.id_gif_preview) == null);
            }
            // After the lock is released, the test waits until no thread has a GifCheckPage frame
            // on its stack, meaning the worker has finished, before checking for crashes.
            waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> java.util.Arrays.stream(stack)
                    .anyMatch(frame -> frame.getClassName().startsWith(GifCheckPage.class.getName()))));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }
}

/*
 * Runs PhotoCameraActivity under Robolectric with shadow cameras and checks its
 * PhotoCameraGLRootView. The tests cover which camera opens and when it is released, the exit
 * dialog when there is no camera, and one preview frame going through face detection and the
 * beauty and reshape settings to a captured photo. They also cover a still NV21 frame going
 * through processPhotoFrame. The GL thread's callbacks are called directly from the test thread.
 * waitFor polls for state set by background threads while advancing the main looper. tearDown
 * finishes the lifecycle unless a test has already done so and cleared controller.
 */
package com.syronix.android.snap.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Message;

import com.syronix.android.aiphoto.R;
import com.syronix.android.snap.activity.PhotoCameraActivity;
import com.syronix.android.snap.camera.BeautyFrameProcessor;
import com.syronix.android.snap.camera.CameraManager;
import com.syronix.android.snap.camera.CapturedFrame;
import com.syronix.android.util.FaceInfo;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The camera screen's GL preview: camera and threads, the frame pipeline, the still path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPreviewTest {
    private ActivityController<PhotoCameraActivity> controller;

    private PhotoCameraGLRootView start(boolean withCameras) {
        // ShadowCamera keeps camera info statically, so it is cleared first; otherwise cameras
        // from an earlier test would remain.
        ShadowCamera.clearCameraInfo();
        if (withCameras) {
            addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        }
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PhotoCameraActivity.class)
                .putExtra("type", 1);
        controller = Robolectric.buildActivity(PhotoCameraActivity.class, intent).setup();
        return controller.get().findViewById(R.id.camera_preview);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void opensFrontCameraAndReleasesItOnPauseAndDestroy() {
        start(true);
        // The camera opens off the main thread, hence the polling. The front camera is expected
        // even though the back camera has id 0.
        waitFor(() -> CameraManager.getInstance().getCamera() != null);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraManager.getInstance().getCameraFacing());
        assertTrue(threadAlive("CameraThread"));
        assertTrue(threadAlive("GLThread"));

        controller.pause();
        // Pausing releases the camera before pause() returns: it is null with no waiting.
        assertNull(CameraManager.getInstance().getCamera());
        controller.resume();
        waitFor(() -> CameraManager.getInstance().getCamera() != null);
        controller.pause().stop().destroy();
        controller = null;
        // After destroy, both worker threads must end. threadAlive matches by name prefix, so
        // threads whose names carry a suffix still count.
        waitFor(() -> !threadAlive("CameraThread") && !threadAlive("GLThread"));
    }

    @Test
    public void noCameraShowsTheExitDialog() {
        start(false);
        waitFor(() -> {
            // The dialog is shown through the main looper, so each poll idles it before checking.
            ShadowLooper.idleMainLooper();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
    }

    @Test
    public void framesReachDetectionProcessorsAndPhotoCapture() throws Exception {
        PhotoCameraGLRootView view = start(true);
        waitFor(() -> CameraManager.getInstance().getCamera() != null);
        AtomicReference<Object> detected = new AtomicReference<>();
        view.setUIHandler(new PhotoCameraActivity.CameraHandler(controller.get()) {
            @Override
            public void handleMessage(Message msg) {
                // Only message 2002 is captured; the test expects it to carry the detection result
                // as a FaceInfo array.
                if (msg.what == 2002) {
                    detected.set(msg.obj);
                }
            }
        });
        // what the GL thread does once the surface exists
        view.onSurfaceCreated(null, null);
        // Passes the view's own surface size on as the changed size, after which the camera is
        // expected to be previewing.
        int[] size = view.getSurfaceSize();
        view.onSurfaceChanged(null, size[0], size[1]);
        waitFor(() -> CameraManager.getInstance().isPreviewing());
        Camera.Size preview = CameraManager.getInstance().getPreviewSize();
        // One all-zero NV21 buffer of the preview size is delivered as a preview frame.
        shadowOf(CameraManager.getInstance().getCamera())
                .invokePreviewCallback(new byte[preview.width * preview.height * 3 / 2]);

        // The settings are applied before the frame is drawn, so the draw below uses them.
        view.setBeautySetting("beauty_level", 80);
        view.setReshapeSetting("body_thin_waist_level", 40);
        AtomicReference<CapturedFrame> photo = new AtomicReference<>();
        view.setPhotoListener(photo::set);
        // onFrameAvailable then onDrawFrame is the order for one new frame. Idling the main looper
        // afterwards delivers the detection message and anything else posted during the draw.
        view.onFrameAvailable(null);
        view.onDrawFrame(null);
        ShadowLooper.idleMainLooper();

        // detection ran on the frame (read back as black here: no face) and reported to the UI
        assertTrue(detected.get() instanceof FaceInfo[]);
        assertEquals(0, ((FaceInfo[]) detected.get()).length);
        // beauty level 80 blended with face level 0: 80*0.6 = 48 in the face slot of the makeup engine
        Object renderer = field(view, "beautyRenderer");
        int[] levels = (int[]) field(field(renderer, "makeUpEngine"), "levels");
        assertEquals(48, levels[0]);
        // the waist level reaches the reshape shader's model as factor index 3
        Object model = field(field(view, "shaderProcessor"), "model");
        assertEquals(40f, ((float[]) field(model, "reshapeInputFactors"))[3], 0f);
        // one photo from the drawn frame, at the frame size, cropped to the 4:3 mode's shape
        CapturedFrame frame = photo.get();
        assertNotNull(frame);
        assertEquals(size[0], frame.getBitmap().getWidth());
        assertTrue(frame.getFilePath().endsWith(".jpg"));
        // saveCache is expected to return 1 and to leave a non-empty JPEG at getFilePath.
        assertEquals(1, frame.saveCache());
        assertTrue(new java.io.File(frame.getFilePath()).length() > 0);
    }

    @Test
    public void stillFrameComesBackAsNv21() throws Exception {
        PhotoCameraGLRootView view = start(true);
        waitFor(() -> CameraManager.getInstance().getCamera() != null);
        view.onSurfaceCreated(null, null);
        int w = 64, h = 48;
        // A flat 64x48 frame with luma 100 and every chroma byte 160, so any change to the chroma
        // would show.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i < w * h ? 100 : 160);
        }
        CountDownLatch done = new CountDownLatch(1);
        int[] result = new int[4];
        AtomicReference<byte[]> out = new AtomicReference<>();
        // the front camera keeps the colours (saturation 0 means unchanged)
        BeautyFrameProcessor.JpegCallback callback = (data, width, height, rotate) -> {
            out.set(data);
            result[0] = width;
            result[1] = height;
            result[2] = rotate;
            done.countDown();
        };
        // The result comes back through the callback, so the test waits on the latch. Size and the
        // rotation argument 90 must come back unchanged, and the data keeps the NV21 length.
        view.processPhotoFrame(nv21, w, h, callback, 90);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(nv21.length, out.get().length);
        assertEquals(w, result[0]);
        assertEquals(h, result[1]);
        assertEquals(90, result[2]);
        // Index w*h is the first byte after the luma plane, so this reads the first chroma value.
        assertEquals(160, out.get()[w * h] & 0xff);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Scans every thread the JVM reports. A prefix match tolerates anything appended to the name.
     */
    private static boolean threadAlive(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith(name) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up the class chain because getDeclaredField only sees fields declared on that
        // exact class, so fields inherited from a superclass need this loop.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 5 s. Each turn advances the main looper by 10 ms, so posted and delayed
        // messages run, then sleeps 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Asserting inside the loop turns a timeout into a "timed out" failure instead of a
            // hang.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

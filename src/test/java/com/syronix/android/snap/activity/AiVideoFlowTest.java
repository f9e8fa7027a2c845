/*
 * Drives the AI-video screens under Robolectric on made media: JPEG photos listed through the
 * shared media-store provider, clips whose duration and frames are registered with the shadow
 * metadata retriever, and NV21 camera frames drawn in the same face layout as the photos. The
 * photo, panel and gallery helpers come from FaceSwapFlowTest, so both classes share its static
 * controllers map, which tearDown empties after each test. Each test follows one hand-off: gallery
 * pick to panel, panel confirm to the camera or to a result, camera recording to the video swap,
 * and the swap's face change back through the gallery for a result.
 */
package com.syronix.android.snap.activity;

import static com.syronix.android.snap.activity.FaceSwapFlowTest.SKIN;
import static com.syronix.android.snap.activity.FaceSwapFlowTest.addPhoto;
import static com.syronix.android.snap.activity.FaceSwapFlowTest.controllers;
import static com.syronix.android.snap.activity.FaceSwapFlowTest.openFromHome;
import static com.syronix.android.snap.activity.FaceSwapFlowTest.openGallery;
import static com.syronix.android.snap.activity.FaceSwapFlowTest.pick;
import static com.syronix.android.snap.activity.FaceSwapFlowTest.photo;
import static com.syronix.android.snap.activity.FaceSwapFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.syronix.android.common.R;
import com.syronix.android.snap.activity.sub.AiVideoGalleryActivity;
import com.syronix.android.snap.aivideo.AiVideoSession;
import com.syronix.android.snap.camera.CameraManager;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.util.BodyShapeConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** AI video: gallery, preview panel, camera and the video swap, on made photos and clips. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AiVideoFlowTest {
    /**
     * Media store for the running test, registered fresh in setUp; tests read its rows to find the
     * clips the swap saves.
     */
    FaceSwapFlowTest.Store store;

    @Before
    public void setUp() {
        // Same provider class and authority as FaceSwapFlowTest, so the shared photo helpers list
        // into it and the app's inserts land in it.
        store = Robolectric.setupContentProvider(FaceSwapFlowTest.Store.class, MediaStore.AUTHORITY);
        // the platform's codecs are Robolectric's: these pass the bytes through
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in));
        // One pass-through config, with 1 << 20 = 1,048,576-byte buffers, serves as both the AVC
        // video and the AAC audio encoder, so recording and the swap can encode under Robolectric.
        ShadowMediaCodec.addEncoder("video/avc", copy);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", copy);
    }

    @After
    public void tearDown() {
        // The map is shared with FaceSwapFlowTest, so the galleries built here are dropped before
        // the next test.
        controllers.clear();
    }

    /** A clip whose frames (what the platform decoder would give) are made photos, 15 per second. */
    static String addClip(int frames) throws Exception {
        // The name is fixed, so a second call overwrites the clip.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Sixteen zero bytes only make the file exist; duration and frames come from the
            // shadow retriever, keyed by this path.
            out.write(new byte[16]);
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        // Duration in ms is the last frame's time, (frames - 1) * 66; e.g. 3 frames give 132.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf((frames - 1) * 66));
        for (int i = 0; i < frames; i++) {
            // Frame times are in microseconds, i * 66,000: 0, 66,000 and 132,000 for 3 frames,
            // each the SKIN face photo.
            ShadowMediaMetadataRetriever.addFrame(source, i * 66000L, photo(true, SKIN));
        }
        return file.getPath();
    }

    static AiVideoGalleryActivity openWithFace(FaceSwapFlowTest.Store store) throws Exception {
        // face.jpg is older than blank.jpg, so in the newest-first grid the face is index 1 and
        // the blank is index 0.
        addPhoto(store, "face.jpg", photo(true, SKIN));
        addPhoto(store, "blank.jpg", photo(false, 0));
        // Opened through the home screen's AI-video tile, so the intent the home screen builds is
        // checked as well.
        return openFromHome(AiVideoGalleryActivity.class, com.syronix.android.snap.R.string.module_aivideo);
    }

    static View pickFace(AiVideoGalleryActivity gallery) throws Exception {
        final View panel = pick(gallery, 1);
        // Returns only once detection has enabled confirm, meaning a face was found.
        waitFor(() -> panel.findViewById(R.id.fs_confirm).isEnabled());
        return panel;
    }

    @Test
    public void pickShowsTheFaceAndTheRulesCloseThePanel() throws Exception {
        AiVideoGalleryActivity gallery = openWithFace(store);
        final ViewGroup main = gallery.findViewById(R.id.gallery_main);
        // Child count with no panel open, used to tell when a panel has closed.
        final int children = main.getChildCount();
        View panel = pickFace(gallery);
        // A second pick while the panel is open adds no further panel.
        assertNull(pick(gallery, 0));
        assertEquals(gallery.getString(R.string.ai_video_next), ((TextView) panel.findViewById(R.id.fs_confirm)).getText().toString());

        // Reselect, back and a pause-resume each close the panel in turn; back leaves the gallery
        // running.
        panel.findViewById(R.id.fs_reselect).performClick();
        waitFor(() -> main.getChildCount() == children);
        pickFace(gallery);
        gallery.onBackPressed();
        waitFor(() -> main.getChildCount() == children);
        assertFalse(gallery.isFinishing());
        pickFace(gallery);
        controllers.get(gallery).pause().resume();
        assertEquals(children, main.getChildCount());
    }

    @Test
    public void confirmKeepsTheFaceAndOpensTheCamera() throws Exception {
        AiVideoGalleryActivity gallery = openWithFace(store);
        // Row 0 is face.jpg, the path the session, the settings and the camera intent must all
        // carry.
        String face = store.rows.get(0).getAsString("_data");
        pickFace(gallery).findViewById(R.id.fs_confirm).performClick();

        // One face is kept from the photo, with the gallery recorded as its source.
        assertEquals(1, AiVideoSession.getInstance().getFaceData().length);
        assertEquals(AiVideoSession.Source.GALLERY, AiVideoSession.getInstance().getSource());
        assertEquals(face, SettingsStore.getInstance(gallery).getString("key_last_used_pic", SettingsStore.SettingScope.CACHE));
        Intent camera = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(BodyShapeConfig.CaptureType.AIVIDEO, camera.getSerializableExtra("type"));
        assertTrue(camera.getBooleanExtra("isVideo", false));
        assertEquals(face, camera.getStringExtra("peoplePath"));
        // The photo's oval has centre (150, 180) and width 120, so the box must contain that
        // centre and be between 90 and 150 wide.
        Rect box = camera.getParcelableExtra("faceRect");
        assertTrue(box.contains(150, 180) && box.width() > 90 && box.width() < 150);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void confirmForAResultAnswersWithTheVideoSwap() throws Exception {
        // Only one photo is listed, so it is grid index 0.
        String face = addPhoto(store, "face.jpg", photo(true, SKIN));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AiVideoGalleryActivity.class)
                .putExtra("setResult", true).putExtra("videoPath", "/clip.mp4");
        // Opened directly rather than from home, with setResult and the clip path to hand back.
        AiVideoGalleryActivity gallery = openGallery(AiVideoGalleryActivity.class, intent);
        View panel = pick(gallery, 0);
        waitFor(() -> panel.findViewById(R.id.fs_confirm).isEnabled());
        // In result mode confirm reads ai_video_ok instead of ai_video_next.
        assertEquals(gallery.getString(R.string.ai_video_ok), ((TextView) panel.findViewById(R.id.fs_confirm)).getText().toString());
        panel.findViewById(R.id.fs_confirm).performClick();

        // The result is itself an intent for the video swap, carrying the clip path unchanged, the
        // picked face and the 4/3 ratio; nothing is started.
        Intent result = shadowOf(gallery).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(SimpleVideoSwapActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("/clip.mp4", result.getStringExtra("videoPath"));
        assertEquals(face, result.getStringExtra("peoplePath"));
        assertEquals(4 / 3f, result.getFloatExtra("ratio", 0), 0.001f);
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    /** An NV21 frame: the face photo's oval and eyes in skin and dark luma on blue. */
    static byte[] faceFrame(int w, int h) {
        // NV21 layout: a w*h luma plane, then one interleaved chroma pair per 2x2 block, w*h/2
        // bytes; e.g. 320x480 takes 230,400 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // dx and dy scale the pixel to an ellipse centred in the frame with half-axes w/5
                // and h/3.5; e.g. 320x480 gives 64 and about 137 px.
                float dx = (x - w / 2f) / (w / 5f), dy = (y - h / 2f) / (h / 3.5f);
                boolean skin = dx * dx + dy * dy < 1;
                // Two eye squares of half-side w/60 centred at x = w/2 ± w/12, y = 0.42h; e.g.
                // 320x480 puts them near x 133 and 187, y 202.
                boolean eye = Math.abs(Math.abs(x - w / 2f) - w / 12f) < w / 60f && Math.abs(y - h * 0.42f) < w / 60f;
                // Eyes are tested first, so an eye inside the oval keeps its dark luma.
                nv21[y * w + x] = (byte) (eye ? 30 : skin ? 184 : 106);
                // Chroma is written once per 2x2 block, from its top-left pixel only.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // Row y/2 of the chroma plane holds w bytes; in each pair the first byte is V
                    // and the second U, as NV21 orders them.
                    nv21[w * h + (y / 2) * w + x] = (byte) (skin ? 151 : 106);
                    nv21[w * h + (y / 2) * w + x + 1] = (byte) (skin ? 106 : 160);
                }
            }
        }
        return nv21;
    }

    @Test
    public void cameraHintsTheFaceRecordsAndOpensTheVideoSwap() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("type", BodyShapeConfig.CaptureType.AIVIDEO).putExtra("isVideo", true).putExtra("peoplePath", "/people.jpg");
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraActivity camera = controller.get();
        TextView recordButton = camera.findViewById(R.id.module_camera_record);
        // Before any frame arrives, the top bar asks the user to place a face.
        assertTrue(FaceSwapFlowTest.findText(camera.findViewById(R.id.module_camera_top), camera.getString(R.string.tip_locate_face)) != null);

        // the device's compositor hands the preview its surface, and the camera its frames
        camera.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        // Frames must match the preview size the camera manager chose, or the NV21 buffer has the
        // wrong length.
        Camera.Size size = CameraManager.getInstance().getPreviewSize();
        ShadowCamera device = shadowOf(CameraManager.getInstance().getCamera());
        // One face frame is delivered, then the main looper runs so the hint change posted from
        // the callback lands.
        device.invokePreviewCallback(faceFrame(size.width, size.height));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(FaceSwapFlowTest.findText(camera.findViewById(R.id.module_camera_top), camera.getString(R.string.tip_face_found)) != null);

        recordButton.performClick();
        // Recording has started once the button shows camera_stop.
        assertEquals(camera.getString(R.string.camera_stop), recordButton.getText().toString());
        for (int i = 0; i < 3; i++) {
            // Three more frames go into the recording through the pass-through encoders.
            device.invokePreviewCallback(faceFrame(size.width, size.height));
        }
        // The second click stops recording, hands the recorded file and the face path to the video
        // swap, and finishes the camera.
        recordButton.performClick();
        Intent swap = shadowOf(camera).getNextStartedActivity();
        assertEquals(SimpleVideoSwapActivity.class.getName(), swap.getComponent().getClassName());
        assertEquals("/people.jpg", swap.getStringExtra("peoplePath"));
        assertTrue(new File(swap.getStringExtra("videoPath")).length() > 0);
        assertTrue(camera.isFinishing());
        // Runs the rest of the activity's lifecycle after the checks.
        controller.pause().stop().destroy();
    }

    @Test
    public void videoSwapWritesShowsAndSavesTheSwappedClip() throws Exception {
        // Row 0 is the face to put on the clip, drawn in OTHER_SKIN.
        String people = addPhoto(store, "people.jpg", photo(true, FaceSwapFlowTest.OTHER_SKIN));
        // Three SKIN frames spanning 132 ms.
        String clip = addClip(3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleVideoSwapActivity.class)
                .putExtra("videoPath", clip).putExtra("peoplePath", people);
        final SimpleVideoSwapActivity swap = Robolectric.buildActivity(SimpleVideoSwapActivity.class, intent).setup().get();
        final TextView hint = swap.findViewById(R.id.video_swap_hint);
        // Waits until the hint leaves swap_working, whatever it turns to, so a failure shows in
        // the next assertion.
        waitFor(() -> !hint.getText().toString().equals(swap.getString(R.string.swap_working)));

        assertEquals(swap.getString(R.string.swap_saved), hint.getText().toString());
        // Row 1 is the clip the swap inserted after the people photo.
        String out = store.rows.get(1).getAsString("_data");
        assertTrue(new File(out).length() > 0);
        assertEquals(out, shadowOf((VideoView) swap.findViewById(R.id.video_swap_result)).getVideoPath());

        // the face is changed through the AI-video gallery opened for a result
        swap.findViewById(R.id.video_swap_change).performClick();
        // Changing the face opens the AI-video gallery for a result, passing the current clip
        // along.
        Intent gallery = shadowOf(swap).getNextStartedActivity();
        assertEquals(AiVideoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertTrue(gallery.getBooleanExtra("setResult", false));
        assertEquals(clip, gallery.getStringExtra("videoPath"));
        // A new face photo, row 2, handed back as if it had been picked in that gallery.
        String other = addPhoto(store, "other.jpg", photo(true, SKIN));
        shadowOf(swap).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("peoplePath", other).putExtra("videoPath", clip));
        waitFor(() -> !hint.getText().toString().equals(swap.getString(R.string.swap_working)));
        assertEquals(swap.getString(R.string.swap_saved), hint.getText().toString());
        // Four rows: people photo, first saved clip, other photo and second saved clip, so the
        // returned face produced a second save.
        assertEquals(4, store.rows.size());
    }
}

package com.syronix.android.snap.activity;

import static com.syronix.android.snap.activity.FaceSwapFlowTest.SKIN;
import static com.syronix.android.snap.activity.FaceSwapFlowTest.addPhoto;
import static com.syronix.android.snap.activity.FaceSwapFlowTest.photo;
import static com.syronix.android.snap.activity.FaceSwapFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.widget.TextView;
import android.widget.VideoView;

import com.syronix.android.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** AI video: gallery, preview panel, camera and the video swap, on made photos and clips. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AiVideoFlowTest {
    FaceSwapFlowTest.Store store;

    @Before
    public void setUp() {
        store = Robolectric.setupContentProvider(FaceSwapFlowTest.Store.class, MediaStore.AUTHORITY);
        // the platform's codecs are Robolectric's: these pass the bytes through
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("video/avc", copy);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", copy);
    }

    /** A clip whose frames (what the platform decoder would give) are made photos, 15 per second. */
    static String addClip(int frames) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf((frames - 1) * 66));
        for (int i = 0; i < frames; i++) {
            ShadowMediaMetadataRetriever.addFrame(source, i * 66000L, photo(true, SKIN));
        }
        return file.getPath();
    }

    @Test
    public void videoSwapWritesShowsAndSavesTheSwappedClip() throws Exception {
        String people = addPhoto(store, "people.jpg", photo(true, FaceSwapFlowTest.OTHER_SKIN));
        String clip = addClip(3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleVideoSwapActivity.class)
                .putExtra("videoPath", clip).putExtra("peoplePath", people);
        final SimpleVideoSwapActivity swap = Robolectric.buildActivity(SimpleVideoSwapActivity.class, intent).setup().get();
        final TextView hint = swap.findViewById(R.id.video_swap_hint);
        waitFor(() -> !hint.getText().toString().equals(swap.getString(R.string.swap_working)));

        assertEquals(swap.getString(R.string.swap_saved), hint.getText().toString());
        String out = store.rows.get(1).getAsString("_data");
        assertTrue(new File(out).length() > 0);
        assertEquals(out, shadowOf((VideoView) swap.findViewById(R.id.video_swap_result)).getVideoPath());
    }
}

/*
 * Checks that NV21 camera frames pushed into a GifRecorder are kept only while it is in the
 * GETDATE state and handed back through the listener once it moves to WAITENCODE.
 * FileUtils.writeGif then writes them as a GIF, and the JDK's ImageIO reader must decode it with
 * the same frame count. nv21Frame builds the input frames and gifFrameCount reads the result back.
 * The test waits on a latch because onEncodeOver may arrive on another thread.
 */
package com.syronix.android.snap.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.syronix.android.snap.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
// Every test that loads the native stand-ins runs in the one NATIVE-graphics sandbox: a library
// loads into one class loader only.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifRecordingTest {

    /** A w x h NV21 frame: grey luma ramp shifted by the frame index, neutral chroma. */
    static byte[] nv21Frame(int w, int h, int index) {
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution, so
        // a 240x240 frame is 57600 + 28800 = 86400 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            // Luma ramps with the column and is offset by 40 per frame index, so consecutive
            // frames differ; for index 9, column 0 gives 360 & 0xff = 104.
            frame[i] = (byte) ((i % w + index * 40) & 0xff);
        }
        for (int i = w * h; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        return frame;
    }

    public static int gifFrameCount(File gif) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            // Takes the first registered GIF reader. getNumImages(true) is allowed to scan the
            // whole stream, so it returns the real frame count instead of -1.
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            return reader.getNumImages(true);
        }
    }

    /** Frames collected while GETDATE are encoded on WAITENCODE and written as a decodable GIF. */
    @Test
    public void recordedFramesBecomeAGifFile() throws Exception {
        final ArrayList<ArrayList<byte[]>> result = new ArrayList<>();
        // Success and error both release the latch. On error, result stays empty and result.get(0)
        // fails the test instead of the wait running to its full timeout.
        final CountDownLatch done = new CountDownLatch(1);
        GifRecorder recorder = new GifRecorder(new GifRecorder.EncodeListener() {
            @Override
            public void onEncode(int i) {
            }

            @Override
            public void onEncodeOver(ArrayList<byte[]> frames) {
                result.add(frames);
                done.countDown();
            }

            @Override
            public void onEncodeError() {
                done.countDown();
            }
        });
        recorder.prepare(240, 240, 20);
        recorder.addFrame(nv21Frame(240, 240, 9)); // IDLE: dropped
        recorder.setState(GifRecorder.RecordState.GETDATE);
        for (int i = 0; i < 4; i++) {
            recorder.addFrame(nv21Frame(240, 240, i));
        }
        recorder.setState(GifRecorder.RecordState.WAITENCODE);
        recorder.addFrame(nv21Frame(240, 240, 9)); // encoding: dropped
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(4, result.get(0).size());

        String path = FileUtils.newGifPath();
        Uri uri = FileUtils.writeGif(result.get(0), path);
        assertNotNull(uri);
        // Reading the written file back shows the GIF decodes with all four frames, not merely
        // that writeGif returned a Uri.
        assertEquals(4, gifFrameCount(new File(path)));
    }
}

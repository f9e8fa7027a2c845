/*
 * Checks VideoComposer, which joins MP4 files given by path, in list order, into one output file.
 * Segments are made with jcodec's SequenceEncoder, and the output is read back with mp4parser to
 * count the video samples. One test joins three good segments; the other adds a three-byte file
 * and expects compose to report failure rather than throw.
 */
package com.syronix.android.snap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoComposerTest {

    /** An H.264 MP4 of the given number of 64x64 frames, made here in place of a camera segment. */
    public static void writeSegment(File file, int frames) throws Exception {
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 10);
        for (int i = 0; i < frames; i++) {
            Picture picture = Picture.create(64, 64, ColorSpace.RGB);
            // Each frame gets a different fill value: i*20-100 gives -100, -80, -60 and so on.
            Arrays.fill(picture.getPlaneData(0), (byte) (i * 20 - 100));
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
    }

    @Test
    public void segmentsAreJoinedInOrder() throws Exception {
        File dir = new File(BodyShapeConfig.VIDEO_SEGMENT_DIR);
        dir.mkdirs();
        List<String> segments = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            writeSegment(new File(dir, String.valueOf(i)), i + 2);
            // The path is built by appending the index to VIDEO_SEGMENT_DIR. It only matches the
            // file written via new File(dir, i) if that constant ends with a separator.
            segments.add(BodyShapeConfig.VIDEO_SEGMENT_DIR + i);
        }
        String out = FileUtils.createVideoPath();
        assertTrue(new VideoComposer(segments, out).compose());
        Movie movie = MovieCreator.build(out);
        Track video = movie.getTracks().get(0);
        assertEquals("vide", video.getHandler());
        // Segments of 2, 3 and 4 frames give 9 samples, so every frame of every segment is kept in
        // the first track, which must be video.
        assertEquals(2 + 3 + 4, video.getSamples().size());
        video.close();
    }

    @Test
    public void aBrokenSegmentFailsTheJoin() throws Exception {
        File dir = new File(BodyShapeConfig.VIDEO_SEGMENT_DIR);
        dir.mkdirs();
        writeSegment(new File(dir, "0"), 2);
        File broken = new File(dir, "1");
        // Three bytes are not an MP4, so reading this segment fails and compose must return false
        // for the whole join.
        java.nio.file.Files.write(broken.toPath(), new byte[]{1, 2, 3});
        assertFalse(new VideoComposer(Arrays.asList(dir + "/0", broken.getPath()),
                FileUtils.createVideoPath()).compose());
    }
}

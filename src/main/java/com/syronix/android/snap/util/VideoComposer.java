/*
 * Reads each segment path in list order with mp4parser and sorts its tracks into video and sound
 * lists by handler type. Each list is joined into one AppendTrack, and the movie is written to
 * outPath. compose() returns true only when the file was written; it returns false, logging any
 * error, when there is no video track or any step throws. Every track read is closed in the
 * finally block, whatever the outcome.
 */
package com.syronix.android.snap.util;

import android.util.Log;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins MP4 segments, in list order, into one MP4: the video tracks one after the other, and the
 * sound tracks likewise.
 */
public class VideoComposer {
    private static final String TAG = "VideoComposer";
    private final List<String> segmentPaths;
    private final String outPath;

    public VideoComposer(List<String> segmentPaths, String outPath) {
        this.segmentPaths = segmentPaths;
        this.outPath = outPath;
    }

    public boolean compose() {
        List<Track> videoTracks = new ArrayList<>();
        List<Track> audioTracks = new ArrayList<>();
        try {
            for (String path : segmentPaths) {
                for (Track track : MovieCreator.build(path).getTracks()) {
                    // Tracks whose handler is neither "vide" nor "soun" are dropped.
                    if ("vide".equals(track.getHandler())) {
                        videoTracks.add(track);
                    } else if ("soun".equals(track.getHandler())) {
                        audioTracks.add(track);
                    }
                }
            }
            // With no video at all, no file is written, but the finally block still closes any
            // sound tracks already read.
            if (videoTracks.isEmpty()) {
                return false;
            }
            Movie movie = new Movie();
            movie.addTrack(new AppendTrack(videoTracks.toArray(new Track[0])));
            // Sound is optional: segments without sound add nothing, and the output is then
            // video-only.
            if (!audioTracks.isEmpty()) {
                movie.addTrack(new AppendTrack(audioTracks.toArray(new Track[0])));
            }
            Container container = new DefaultMp4Builder().build(movie);
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // stream throws and compose returns false.
            new File(outPath).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(outPath)) {
                container.writeContainer(out.getChannel());
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "compose failed", e);
            return false;
        } finally {
            // The tracks stay open until the container has been written.
            for (Track track : videoTracks) {
                close(track);
            }
            for (Track track : audioTracks) {
                close(track);
            }
        }
    }

    /**
     * A failure to close is only logged, so one bad track does not stop the others from being
     * closed.
     */
    private static void close(Track track) {
        try {
            track.close();
        } catch (Exception e) {
            Log.e(TAG, "close failed", e);
        }
    }
}

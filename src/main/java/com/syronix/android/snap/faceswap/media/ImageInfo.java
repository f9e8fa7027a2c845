package com.syronix.android.snap.faceswap.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Size, duration and a preview frame of a media file. A video is read through
 * MediaMetadataRetriever, with the width and height swapped for a 90/270 degree rotation so they
 * are the displayed ones; a file without video size is read as an image (duration 0).
 */
public class ImageInfo {
    private final String path;
    private int width;
    private int height;
    private long duration;
    private boolean image;

    public ImageInfo(String path) {
        this.path = path;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            width = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)) % 180 != 0) {
                int w = width;
                width = height;
                height = w;
            }
        } catch (RuntimeException e) {
            // not a media file the retriever reads: tried as an image below
        } finally {
            release(retriever);
        }
        if (width > 0 && height > 0) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            image = true;
            width = options.outWidth;
            height = options.outHeight;
            duration = 0;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Duration in milliseconds, 0 for an image or an unreadable file. */
    public long getDuration() {
        return duration;
    }

    /**
     * The image, or the video's first frame, scaled so that its longer side is at most maxSize.
     * Null when nothing can be decoded.
     */
    public Bitmap getThumbnail(int maxSize) {
        Bitmap frame;
        if (image) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(width, height) / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            frame = decodeFile(path, options);
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                frame = retriever.getFrameAtTime(0);
            } catch (RuntimeException e) {
                frame = null;
            } finally {
                release(retriever);
            }
        }
        if (frame == null) {
            return null;
        }
        int longSide = Math.max(frame.getWidth(), frame.getHeight());
        if (longSide <= maxSize) {
            return frame;
        }
        float scale = maxSize / (float) longSide;
        Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                Math.max(1, Math.round(frame.getHeight() * scale)), true);
        if (scaled != frame) {
            frame.recycle();
        }
        return scaled;
    }

    /**
     * BitmapFactory.decodeFile read through a stream, as decodeFile itself does on a device; null
     * when the file cannot be read or decoded.
     */
    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static long parse(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }
}

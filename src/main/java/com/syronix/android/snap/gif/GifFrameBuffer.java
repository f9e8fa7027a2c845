package com.syronix.android.snap.gif;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the raw square ARGB frames captured for the current GIF, so that the check page can
 * composite them again with its overlays. The GL thread adds frames while a worker thread reads
 * them, hence the copy-on-write list.
 */
public class GifFrameBuffer {
    private static final GifFrameBuffer INSTANCE = new GifFrameBuffer();

    public final List<Bitmap> frames = new CopyOnWriteArrayList<>();

    public static GifFrameBuffer getInstance() {
        return INSTANCE;
    }
}

package com.syronix.android.snap.gif;

import android.util.Log;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Collects NV21 frames while in GETDATE. Moving to WAITENCODE encodes the collected frames on a
 * thread of its own and hands the result to the listener. The result holds one entry per frame:
 * entry 0 starts with the GIF header (logical screen and loop blocks), every entry holds its
 * frame's control, descriptor, colour table and image data blocks, and the last one ends with the
 * trailer. Written one after the other they make a GIF file (FileUtils.writeGif).
 */
public class GifRecorder {
    private static final String TAG = "GifRecorder";

    public enum RecordState {
        IDLE, GETDATE, WAITENCODE
    }

    public interface EncodeListener {
        void onEncode(int i);

        void onEncodeOver(ArrayList<byte[]> frames);

        void onEncodeError();
    }

    private final EncodeListener listener;
    private final ArrayList<byte[]> frames = new ArrayList<>();
    private RecordState state = RecordState.IDLE;
    private int width = 240;
    private int height = 240;
    /**
     * In 1/100 s, as in the GIF format: 20 plays at normal speed, 10 at fast speed.
     */
    private volatile int frameDelay = 20;
    private Thread encodeThread;

    public GifRecorder(EncodeListener listener) {
        this.listener = listener;
    }

    public void prepare(int width, int height, int frameDelay) {
        this.width = width;
        this.height = height;
        this.frameDelay = frameDelay;
    }

    /**
     * Sets the frame size for a capture. The ratio level of the camera mode does not change a
     * square GIF.
     */
    public void start(int width, int height, int ratio) {
        this.width = width;
        this.height = height;
    }

    public void setFrameDelay(int frameDelay) {
        this.frameDelay = frameDelay;
    }

    /**
     * Frames are kept only while collecting.
     */
    public void addFrame(byte[] nv21) {
        synchronized (frames) {
            if (state == RecordState.GETDATE) {
                frames.add(nv21);
            }
        }
    }

    /**
     * GETDATE starts a new collection, WAITENCODE encodes what was collected.
     */
    public void setState(RecordState newState) {
        final ArrayList<byte[]> collected;
        synchronized (frames) {
            state = newState;
            if (newState == RecordState.GETDATE) {
                frames.clear();
            }
            if (newState != RecordState.WAITENCODE) {
                return;
            }
            collected = new ArrayList<>(frames);
            frames.clear();
        }
        final int w = width;
        final int h = height;
        final int delay = frameDelay;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encode(collected, w, h, delay);
            }
        }, "GifEncode");
        encodeThread.start();
    }

    private void encode(ArrayList<byte[]> input, int w, int h, int delay) {
        ArrayList<byte[]> output = new ArrayList<>();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GifEncoder encoder = new GifEncoder(out, w, h, 0);
            ImageOptions options = new ImageOptions().setDelay(delay * 10L, TimeUnit.MILLISECONDS);
            int[] rgb = new int[w * h];
            for (int i = 0; i < input.size(); i++) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                nv21ToRgb(input.get(i), w, h, rgb);
                encoder.addImage(rgb, w, options);
                output.add(out.toByteArray());
                out.reset();
                listener.onEncode(i);
            }
            encoder.finishEncoding();
            if (!output.isEmpty()) {
                byte[] last = output.get(output.size() - 1);
                byte[] trailer = out.toByteArray();
                byte[] closed = Arrays.copyOf(last, last.length + trailer.length);
                System.arraycopy(trailer, 0, closed, last.length, trailer.length);
                output.set(output.size() - 1, closed);
            }
        } catch (Exception e) {
            Log.e(TAG, "encode failed", e);
            listener.onEncodeError();
            return;
        }
        listener.onEncodeOver(output);
    }

    private static void nv21ToRgb(byte[] nv21, int w, int h, int[] rgb) {
        int frameSize = w * h;
        for (int y = 0; y < h; y++) {
            int uvRow = frameSize + (y >> 1) * w;
            for (int x = 0; x < w; x++) {
                int luma = Math.max(0, (nv21[y * w + x] & 0xff) - 16);
                int uv = uvRow + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int c = 1192 * luma;
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                rgb[y * w + x] = (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    public void release() {
        synchronized (frames) {
            state = RecordState.IDLE;
            frames.clear();
        }
        if (encodeThread != null) {
            encodeThread.interrupt();
            encodeThread = null;
        }
    }
}

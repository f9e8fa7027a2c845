package com.syronix.android.snap.gif;

import android.net.Uri;
import android.util.Log;

import com.syronix.android.snap.effect.ReshapeConfig;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.FileUtils;

import java.util.ArrayList;

/**
 * Starts and stops GIF capture on the attached renderer. The renderer feeds a GifRecorder whose
 * listener is this manager; the encoded GIF is written to normalPath and announced through
 * GifListener.onGifReady with the frame delay it was encoded at.
 */
public class GifManager implements GifRecorder.EncodeListener {
    private static final String TAG = "GifManager";
    /**
     * Frame delay of a normal-speed GIF, in 1/100 s.
     */
    public static final int NORMAL_DELAY = 20;
    /**
     * Ratio level handed to the renderer: the GIF is a square.
     */
    private static final int SQUARE_RATIO = 1;

    /**
     * Temporary GIFs at normal and fast speed; the check page deletes both when it closes.
     */
    public static String normalPath = BodyShapeConfig.cachePath + "gif_normal.gif";
    public static String fastPath = BodyShapeConfig.cachePath + "gif_fast.gif";

    public interface GifListener {
        void onGifStart();

        void onGifEnd();

        void onGifReady(Uri uri, int speed);
    }

    private GifListener listener;
    private ReshapeConfig render;

    public GifManager(GifListener listener) {
        this.listener = listener;
    }

    public void attachRender(ReshapeConfig render) {
        this.render = render;
    }

    public void startEncoding() {
        if (render != null) {
            render.startGifCapture(SQUARE_RATIO);
        }
        if (listener != null) {
            listener.onGifStart();
        }
    }

    /**
     * With save true the captured frames are encoded and onGifReady follows; otherwise they are
     * dropped.
     */
    public void stopEncoding(boolean save) {
        if (render != null) {
            render.stopGifCapture(save);
        }
        if (listener != null) {
            listener.onGifEnd();
        }
    }

    public void release() {
        render = null;
        listener = null;
    }

    @Override
    public void onEncode(int i) {
    }

    /**
     * Runs on the recorder's thread. Nothing captured gives no GIF.
     */
    @Override
    public void onEncodeOver(ArrayList<byte[]> frames) {
        if (frames.isEmpty()) {
            return;
        }
        Uri uri = FileUtils.writeGif(frames, normalPath);
        GifListener l = listener;
        if (uri != null && l != null) {
            l.onGifReady(uri, NORMAL_DELAY);
        }
    }

    @Override
    public void onEncodeError() {
        Log.e(TAG, "GIF encoding failed");
    }
}

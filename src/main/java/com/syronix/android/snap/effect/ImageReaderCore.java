/*
 * Turns frames drawn onto an ImageReader surface into byte arrays for a frame listener, on a
 * dedicated handler thread. The constructor starts the thread and a reader holding up to two RGBA
 * images. onImageAvailable copies the newest image's single plane and reports it. closeReader
 * detaches the listener, closes the reader and lets the thread finish its queue.
 */
package com.syronix.android.snap.effect;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.syronix.android.snap.camera.VideoRecorderManager;

import java.nio.ByteBuffer;

/**
 * An RGBA ImageReader whose surface the VideoRenderer draws into. Each image is copied into a byte
 * array and handed to the listener with its size and the row stride in bytes.
 */
public class ImageReaderCore implements ImageReader.OnImageAvailableListener {
    private final ImageReader reader;
    private final HandlerThread thread;
    private final VideoRecorderManager.FrameListener listener;

    public ImageReaderCore(int width, int height, VideoRecorderManager.FrameListener listener) {
        this.listener = listener;
        thread = new HandlerThread("ImageReaderCore");
        thread.start();
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this, new Handler(thread.getLooper()));
    }

    public Surface getSurface() {
        return reader.getSurface();
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // acquireLatestImage skips older queued images, so a slow listener sees only the newest
        // frame.
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // The data is copied before close because the plane's buffer is not usable once the image
        // is closed. rowStride is passed on because rows may be padded past width*4 bytes.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        int width = image.getWidth();
        int height = image.getHeight();
        int rowStride = plane.getRowStride();
        image.close();
        listener.onFrame(data, width, height, rowStride);
    }

    public void closeReader() {
        reader.setOnImageAvailableListener(null, null);
        reader.close();
        thread.quitSafely();
    }
}

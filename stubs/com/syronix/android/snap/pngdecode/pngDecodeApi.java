// Stand-in for the native PNG decoder behind com.syronix.android.snap.pngdecode.pngDecodeApi
// (not available): decodes through BitmapFactory and writes tightly packed, top-row-first,
// straight-alpha RGBA8888 into the caller's buffer.
package com.syronix.android.snap.pngdecode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class pngDecodeApi {
    private static final Map<Long, Bitmap> handles = new HashMap<>();
    private static long nextHandle = 1;

    /** Opens the PNG; returns a handle, or 0 when the file cannot be decoded. */
    public long init(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPremultiplied = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return 0;
        }
        synchronized (handles) {
            long handle = nextHandle++;
            handles.put(handle, bitmap);
            return handle;
        }
    }

    public int width(long ptr) {
        Bitmap bitmap = get(ptr);
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int height(long ptr) {
        Bitmap bitmap = get(ptr);
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    /** Writes width*height RGBA pixels from byte 0 of dst; 0 on success. */
    public int decode(long ptr, ByteBuffer dst, int dstSize, int flags) {
        Bitmap bitmap = get(ptr);
        if (bitmap == null) {
            return -1;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (dst == null || dstSize < w * h * 4 || dst.capacity() < w * h * 4) {
            return -2;
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        dst.clear();
        for (int argb : pixels) {
            dst.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
        }
        dst.rewind();
        return 0;
    }

    public int release(long ptr) {
        Bitmap bitmap;
        synchronized (handles) {
            bitmap = handles.remove(ptr);
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
        return 0;
    }

    private static Bitmap get(long ptr) {
        synchronized (handles) {
            return handles.get(ptr);
        }
    }
}

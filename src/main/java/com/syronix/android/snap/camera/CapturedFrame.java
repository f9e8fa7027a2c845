package com.syronix.android.snap.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.syronix.android.snap.util.UriUtils;
import com.syronix.android.util.FaceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A photo read back from the preview, with the device orientation and facing it was taken at and
 * the faces seen in it. It is written to its file (saveCache) and listed in the gallery
 * (saveToGallery).
 */
public class CapturedFrame {
    private static final String TAG = "CapturedFrame";

    private Bitmap bitmap;
    private final int orientation;
    private final boolean frontFacing;
    private String dir;
    private String fileName;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    private FaceInfo[] faces;
    private boolean cached;

    public CapturedFrame(Bitmap bitmap, int orientation, boolean frontFacing) {
        this.bitmap = bitmap;
        this.orientation = orientation;
        this.frontFacing = frontFacing;
    }

    public void setSavePath(String dir, String fileName, Bitmap.CompressFormat format) {
        this.dir = dir;
        this.fileName = fileName;
        this.format = format;
    }

    public void setFaces(FaceInfo[] faces) {
        this.faces = faces;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The photo scaled to fit w x h; 0 x 0 gives it at full size.
     */
    public Bitmap getBitmap(int w, int h) {
        if (w <= 0 || h <= 0 || bitmap == null) {
            return bitmap;
        }
        float s = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * s)),
                Math.max(1, Math.round(bitmap.getHeight() * s)), true);
    }

    public String getFilePath() {
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * Writes the photo to its file; 1 when it is written, 0 when it cannot be.
     */
    public synchronized int saveCache() {
        if (cached) {
            return 1;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        new File(dir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(getFilePath())) {
            cached = bitmap.compress(format, 95, out);
        } catch (IOException e) {
            Log.e(TAG, "saveCache " + getFilePath(), e);
        }
        return cached ? 1 : 0;
    }

    /**
     * Writes the photo if needed and lists it in the gallery; null when it cannot be written.
     */
    public Uri saveToGallery(Context context) {
        if (saveCache() != 1) {
            return null;
        }
        return UriUtils.toContentUri(context, new File(getFilePath()), orientation);
    }

    public Uri save(Context context) {
        return saveToGallery(context);
    }

    public synchronized void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        faces = null;
    }
}

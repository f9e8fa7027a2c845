package com.syronix.android.snap.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Puts saved files into the MediaStore so that the gallery lists them; each returns the new row's
 * content Uri.
 */
public class UriUtils {

    private static ContentValues baseValues(File file, String mimeType) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        // The store takes no file path from an app since Android 10: the row names the public folder
        // (e.g. DCIM/Camera/) and the file name, which is where the file already is.
        File dir = file.getParentFile();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                dir.getParentFile().getName() + File.separator + dir.getName() + File.separator);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, now);
        return values;
    }

    public static Uri toContentUri(Context context, File jpeg, int orientation) {
        ContentValues values = baseValues(jpeg, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static Uri insertVideo(Context context, File mp4, long duration, int width, int height) {
        ContentValues values = baseValues(mp4, "video/mp4");
        values.put(MediaStore.MediaColumns.DURATION, duration);
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static Uri insertGif(Context context, File gif, int width, int height) {
        ContentValues values = baseValues(gif, "image/gif");
        values.put(MediaStore.MediaColumns.WIDTH, width);
        values.put(MediaStore.MediaColumns.HEIGHT, height);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}

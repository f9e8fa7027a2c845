package com.syronix.android.snap.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
    /**
     * GIF block trailer that ends a GIF file.
     */
    private static final int GIF_TRAILER = 0x3B;

    /**
     * A new .gif path in the camera folder of the public pictures storage.
     */
    public static String newGifPath() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "GIF_" + name + ".gif").getPath();
    }

    /**
     * Writes the frames a GifRecorder encoded, then the trailer, as a GIF file. Returns its file
     * Uri, or null when it could not be written.
     */
    public static Uri writeGif(ArrayList<byte[]> frames, String path) {
        File file = new File(path);
        try (OutputStream out = new FileOutputStream(file)) {
            for (byte[] frame : frames) {
                out.write(frame);
            }
            out.write(GIF_TRAILER);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(file);
    }
}

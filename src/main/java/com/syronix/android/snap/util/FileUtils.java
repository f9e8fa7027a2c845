/*
 * Builds timestamped file paths that do not clash in the StoragePaths photo and video folders,
 * turns an NV21 camera frame into a cropped JPEG, reads the rotation from JPEG EXIF data, and
 * writes GIF encoder output to disk. All the path helpers go through newPath, which creates the
 * folder before it picks a name; each writer opens and closes its own stream.
 */
package com.syronix.android.snap.util;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * New file names for photos, videos and GIFs in the public folders, and the writers for them.
 */
public class FileUtils {

    private static String newPath(String dir, String prefix, String suffix) {
        // The folder has to exist before the exists() checks below and before any writer opens the
        // file.
        new File(dir).mkdirs();
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, prefix + time + suffix);
        // When the name already exists, for example because two calls fall in the same
        // millisecond, it appends _1, _2 and so on until a name is free, so IMG_<time>.jpg becomes
        // IMG_<time>_1.jpg.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, prefix + time + "_" + i + suffix);
        }
        return file.getAbsolutePath();
    }

    public static String createTempFilePath() {
        return newPath(StoragePaths.PHOTO_DIR, "IMG_", ".jpg");
    }

    public static String createPhotoPath() {
        return createTempFilePath();
    }

    public static String createVideoPath() {
        return newPath(StoragePaths.VIDEO_DIR, "VID_", ".mp4");
    }

    public static String newGifPath() {
        return newPath(StoragePaths.PHOTO_DIR, "GIF_", ".gif");
    }

    /**
     * Writes the NV21 frame as a JPEG, keeping the centred band that the preview ratio (height
     * over width) shows: a frame taller than the ratio loses rows top and bottom, a wider one
     * loses columns left and right. The pixels are converted from NV21 (BT.601) here.
     */
    public static void saveNv21AsJpeg(String path, byte[] nv21, int width, int height,
                                      float ratio, int quality) throws IOException {
        int dx = 0;
        int dy = 0;
        // Example: a 640x480 frame at ratio 0.5 gives 0.75 > 0.5, so dy = (480 - 320) / 2 = 80 and
        // the output is 640x320; at ratio 2.0 it gives dx = (640 - 240) / 2 = 200 and the output
        // is 240x480.
        if (height * 1f / width > ratio) {
            dy = (height - (int) (width * ratio)) / 2;
        } else {
            dx = (width - (int) (height / ratio)) / 2;
        }
        int outWidth = width - dx * 2;
        int outHeight = height - dy * 2;
        int[] argb = new int[outWidth * outHeight];
        int frameSize = width * height;
        for (int y = 0; y < outHeight; y++) {
            int row = y + dy;
            // NV21 holds the full Y plane first, followed by interleaved V,U bytes, one row of
            // width bytes for every two luma rows.
            int uvRow = frameSize + (row >> 1) * width;
            for (int x = 0; x < outWidth; x++) {
                int col = x + dx;
                int luma = (nv21[row * width + col] & 0xff) - 16;
                // Clearing the low bit picks the even column, so both pixels of a pair read the
                // same V,U bytes; in NV21 V comes before U.
                int uv = uvRow + (col & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Fixed-point BT.601 with the coefficients scaled by 1024 (1.164 * 1024 is about
                // 1192); the >> 10 removes that scale and clamp keeps each channel within 0..255.
                int c = 1192 * Math.max(luma, 0);
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                argb[y * outWidth + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, outWidth, outHeight, Bitmap.Config.ARGB_8888);
        OutputStream out = new FileOutputStream(path);
        try {
            // compress reports failure only through its return value, so it is raised here as an
            // IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("jpeg compression failed: " + path);
            }
        } finally {
            // The finally block closes the stream and recycles the bitmap on success and on
            // failure alike.
            out.close();
            bitmap.recycle();
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /** The EXIF orientation of the JPEG in degrees (0 when absent). */
    public static int readJpegRotation(byte[] jpeg) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            // When the tag is absent the default is NORMAL; mirrored and transposed orientations
            // also fall through to 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // Bytes that ExifInterface cannot read are treated as having no rotation.
            return 0;
        }
    }

    /**
     * Writes the encoder's output chunks, in order, as the GIF file at path.
     */
    public static Uri writeGif(ArrayList<byte[]> chunks, String path) {
        File file = new File(path);
        // The GIF path can point into a folder that does not exist yet.
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                for (byte[] chunk : chunks) {
                    out.write(chunk);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // If opening or writing the file fails, the method returns null instead of a Uri.
            return null;
        }
        return Uri.fromFile(file);
    }
}

package com.syronix.android.snap.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Pixel sizes, bitmaps and file deletion.
 */
public class BitmapUtils {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static Bitmap decodeResource(Resources res, int id) {
        return BitmapFactory.decodeResource(res, id);
    }

    /** The bitmap's pixels as bytes, in the bitmap's own pixel layout (RGBA for ARGB_8888). */
    public static byte[] getBitmapData(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /** Starts a Fresco decode (Fresco is initialised by AppImpl) of the picture at uri, scaled down to about width x height. */
    public static DataSource<CloseableReference<CloseableImage>> loadUriSource(Uri uri, int width, int height, Context context) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        return Fresco.getImagePipeline().fetchDecodedImage(request, context);
    }

    /** Deletes the file, or the directory with everything in it. */
    public static boolean deleteFile(String path) {
        return delete(new File(path));
    }

    /** Deletes the directory itself with its contents. */
    public static boolean deleteDir(String path) {
        return delete(new File(path));
    }

    /** Deletes what the directory holds and keeps the directory. */
    public static void deleteFiles(String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}

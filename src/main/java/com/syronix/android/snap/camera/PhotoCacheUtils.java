/*
 * Looks up cached face-swap results for a photo. These are files in a ".swapCache/<photo name
 * without extension>" directory beside the photo, each named by an integer. listSwapCacheIndices
 * turns those names into numbers, and findNearestSwapFile uses them to return the path of the
 * index closest to currentCount. rotateBitmap is an independent bitmap helper.
 */
package com.syronix.android.snap.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoCacheUtils {
    
    /**
     * Rotation 0 returns the input unchanged and never recycles it, even when clean is true.
     * Otherwise a filtered, rotated copy is returned, and with clean the input is recycled and
     * must not be used again.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation, boolean clean) {
        if (rotation == 0) return bitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        if (clean) {
            bitmap.recycle();
        }
        return rotated;
    }
    
    /**
     * For "a/b/photo.jpg" the directory is "a/b/.swapCache/photo"; a name without a dot is used
     * whole. Returns null when there is no parent, no directory or no non-empty file, and an empty
     * list when no name parses.
     */
    public static List<Integer> listSwapCacheIndices(File photo) {
        String name = photo.getName();
        String parent = photo.getParent();
        if (parent == null) return null;
        int index = name.lastIndexOf(".");
        String dirPath = index < 0 ? parent + "/.swapCache/" + name
                : parent + "/.swapCache/" + name.substring(0, index);
        File[] files = new File(dirPath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.length() > 0L;
            }
        });
        if (files == null || files.length == 0) return null;
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            if (fileName != null) {
                try {
                    // Non-numeric names are skipped silently.
                    indices.add(Integer.parseInt(fileName));
                } catch (Exception ignored) {
                }
            }
        }
        return indices;
    }
    
    public static String findNearestSwapFile(File photo, int lastCount, int currentCount) {
        List<Integer> indices = listSwapCacheIndices(photo);
        if (indices == null || indices.size() == 0) return null;
        // Sorting means that on a tie the lower index wins, since only a strictly smaller distance
        // replaces the current nearest.
        Collections.sort(indices);
        int nearest = indices.get(0);
        // Example: indices {3, 8, 12} with currentCount 10 gives nearest 8 at diff 2, because 12
        // ties and does not replace it.
        int diff = Math.abs(currentCount - nearest);
        for (int i = 0; i < indices.size(); i++) {
            int d = Math.abs(indices.get(i) - currentCount);
            if (d < diff) {
                nearest = indices.get(i);
                diff = d;
            }
        }
        int d = Math.abs(lastCount - currentCount);
        // A lastCount strictly closer to currentCount than any cached index gives null: with
        // lastCount 9 the distance is 1 < 2, so null; with lastCount 5 the path ending in "/8" is
        // returned.
        if (d < diff) return null;
        String name = photo.getName();
        String parent = photo.getParent();
        if (parent == null) return null;
        int suffix = name.lastIndexOf(".");
        String dirPath = suffix < 0 ? parent + "/.swapCache/" + name
                : parent + "/.swapCache/" + name.substring(0, suffix);
        return dirPath + File.separator + nearest;
    }
}

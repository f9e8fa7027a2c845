package com.syronix.android.snap.faceswap;

import android.graphics.Bitmap;

/**
 * Stand-in for the native face-swap library (not available). The swap copies the source face's
 * box (the bounds of its landmark points) into each target face's box, scaled to fit; the logo is
 * blended into the NV21 luma.
 */
public class FaceSwapImplJni {
    private static int[] sourcePixels;
    private static int sourceWidth;
    private static int sourceHeight;

    public static synchronized void setSourceFace(Bitmap photo, float[] landmarks, boolean flag) {
        int[] box = bounds(landmarks, photo.getWidth(), photo.getHeight());
        sourceWidth = box[2] - box[0];
        sourceHeight = box[3] - box[1];
        sourcePixels = new int[Math.max(0, sourceWidth * sourceHeight)];
        if (sourcePixels.length > 0) {
            photo.getPixels(sourcePixels, 0, sourceWidth, box[0], box[1], sourceWidth, sourceHeight);
        }
    }

    /**
     * rgba holds w*h pixels, 4 bytes each (R, G, B, A); the result has the same layout.
     */
    public static synchronized byte[] swapFace(int w, int h, byte[] rgba, float[] points) {
        byte[] out = rgba.clone();
        int[] box = bounds(points, w, h);
        int bw = box[2] - box[0], bh = box[3] - box[1];
        if (sourcePixels == null || sourcePixels.length == 0 || bw <= 0 || bh <= 0) {
            return out;
        }
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                int c = sourcePixels[(y * sourceHeight / bh) * sourceWidth + x * sourceWidth / bw];
                int o = ((box[1] + y) * w + box[0] + x) * 4;
                out[o] = (byte) (c >> 16);
                out[o + 1] = (byte) (c >> 8);
                out[o + 2] = (byte) c;
                out[o + 3] = (byte) 0xff;
            }
        }
        return out;
    }

    public static void addWaterLogoNV21(int width, int height, byte[] nv21, Bitmap logo, int dx, int dy) {
        for (int y = 0; y < logo.getHeight() && dy + y < height; y++) {
            for (int x = 0; x < logo.getWidth() && dx + x < width; x++) {
                int c = logo.getPixel(x, y), a = c >>> 24;
                int luma = ((66 * ((c >> 16) & 0xff) + 129 * ((c >> 8) & 0xff) + 25 * (c & 0xff) + 128) >> 8) + 16;
                int o = (dy + y) * width + dx + x;
                nv21[o] = (byte) (((nv21[o] & 0xff) * (255 - a) + luma * a) / 255);
            }
        }
    }

    /**
     * {left, top, right, bottom} of the points, clamped to the image.
     */
    private static int[] bounds(float[] points, int w, int h) {
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < points.length; i += 2) {
            l = Math.min(l, points[i]);
            r = Math.max(r, points[i]);
            t = Math.min(t, points[i + 1]);
            b = Math.max(b, points[i + 1]);
        }
        return new int[]{Math.max(0, (int) l), Math.max(0, (int) t), Math.min(w, (int) r), Math.min(h, (int) b)};
    }
}

package com.syronix.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.syronix.android.util.FaceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native face detector SDK (not available). Faces are found from the image
 * content: connected regions of skin colour (YCbCr skin range) of face size and shape; the eyes are
 * the darkest spots in the upper half of the region. 95 landmark points are laid out from the box
 * and the eyes (eye corners 39/45 and 51/57, nose 66..71, mouth centre 89, contour on the rest).
 * A blank or grey image has no face.
 */
public class FaceDetectApi {
    private static final int GRID = 128;
    private static final int POINTS = 95;
    private static int maxFaces = 3;

    public static void qkFaceDetectInit(String modelDir, int faceCount, int flags) {
        maxFaces = faceCount > 0 ? faceCount : 3;
    }

    public static void qkFaceDetectDestroy() {
    }

    public static FaceInfo[] faceDetectYUV(byte[] nv21, int width, int height, int orientation) {
        int step = Math.max(1, Math.max(width, height) / GRID);
        int gw = width / step, gh = height / step;
        int[] y = new int[gw * gh], cb = new int[gw * gh], cr = new int[gw * gh];
        for (int j = 0; j < gh; j++) {
            for (int i = 0; i < gw; i++) {
                int px = i * step, py = j * step;
                int vu = width * height + (py / 2) * width + (px / 2) * 2;
                y[j * gw + i] = nv21[py * width + px] & 0xff;
                cr[j * gw + i] = nv21[vu] & 0xff;
                cb[j * gw + i] = nv21[vu + 1] & 0xff;
            }
        }
        return detect(y, cb, cr, gw, gh, step);
    }

    public static FaceInfo[] faceDetectBitmap(Bitmap bitmap, byte[] pixels, int orientation) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int step = Math.max(1, Math.max(width, height) / GRID);
        int gw = width / step, gh = height / step;
        int[] y = new int[gw * gh], cb = new int[gw * gh], cr = new int[gw * gh];
        for (int j = 0; j < gh; j++) {
            for (int i = 0; i < gw; i++) {
                int c = bitmap.getPixel(i * step, j * step);
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[j * gw + i] = (66 * r + 129 * g + 25 * b + 128 >> 8) + 16;
                cb[j * gw + i] = (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128;
                cr[j * gw + i] = (112 * r - 94 * g - 18 * b + 128 >> 8) + 128;
            }
        }
        return detect(y, cb, cr, gw, gh, step);
    }

    private static FaceInfo[] detect(int[] y, int[] cb, int[] cr, int gw, int gh, int step) {
        boolean[] skin = new boolean[gw * gh];
        for (int k = 0; k < skin.length; k++) {
            skin[k] = y[k] > 40 && cr[k] >= 135 && cr[k] <= 180 && cb[k] >= 80 && cb[k] <= 130;
        }
        List<int[]> boxes = new ArrayList<>();
        int[] stack = new int[gw * gh];
        boolean[] seen = new boolean[gw * gh];
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            int top = 0, area = 0, minX = gw, minY = gh, maxX = -1, maxY = -1;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int k = stack[--top], x = k % gw, yy = k / gw;
                area++;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, yy);
                maxY = Math.max(maxY, yy);
                int[] next = {x > 0 ? k - 1 : -1, x < gw - 1 ? k + 1 : -1, yy > 0 ? k - gw : -1, yy < gh - 1 ? k + gw : -1};
                for (int n : next) {
                    if (n >= 0 && skin[n] && !seen[n]) {
                        seen[n] = true;
                        stack[top++] = n;
                    }
                }
            }
            int bw = maxX - minX + 1, bh = maxY - minY + 1;
            float shape = bh / (float) bw;
            if (area * 100 >= skin.length && shape >= 0.6f && shape <= 2.2f && area * 2 >= bw * bh) {
                boxes.add(new int[]{area, minX, minY, maxX + 1, maxY + 1});
            }
        }
        boxes.sort((a, b) -> b[0] - a[0]);
        FaceInfo[] faces = new FaceInfo[Math.min(maxFaces, boxes.size())];
        for (int f = 0; f < faces.length; f++) {
            int[] b = boxes.get(f);
            faces[f] = makeFace(y, gw, b[1], b[2], b[3], b[4], step);
        }
        return faces;
    }

    /**
     * Builds the face from its grid box: eyes at the darkest cells of the upper-left and
     * upper-right quarters, the landmarks from the eyes and the box.
     */
    private static FaceInfo makeFace(int[] y, int gw, int x0, int y0, int x1, int y1, int step) {
        int midX = (x0 + x1) / 2, bh = y1 - y0;
        int[] left = darkest(y, gw, x0, y0 + bh / 5, midX, y0 + bh * 11 / 20);
        int[] right = darkest(y, gw, midX, y0 + bh / 5, x1, y0 + bh * 11 / 20);
        FaceInfo face = new FaceInfo();
        face.faceRect = new Rect(x0 * step, y0 * step, x1 * step, y1 * step);
        float lx = (left[0] + 0.5f) * step, ly = (left[1] + 0.5f) * step;
        float rx = (right[0] + 0.5f) * step, ry = (right[1] + 0.5f) * step;
        float cx = (lx + rx) / 2, cy = (ly + ry) / 2;
        float eye = Math.max(1, rx - lx) / 4;
        // the mouth sits at 70% of the way from the eye line to the chin
        float mx = cx, my = cy + (y1 * step - cy) * 0.7f;
        float[] p = new float[POINTS * 2];
        float fcx = face.faceRect.exactCenterX(), fcy = face.faceRect.exactCenterY();
        for (int i = 0; i < POINTS; i++) {
            double a = Math.PI * 2 * i / POINTS;
            p[2 * i] = (float) (fcx + Math.cos(a) * face.faceRect.width() / 2);
            p[2 * i + 1] = (float) (fcy + Math.sin(a) * face.faceRect.height() / 2);
        }
        set(p, 39, lx - eye, ly);
        set(p, 45, lx + eye, ly);
        set(p, 51, rx - eye, ry);
        set(p, 57, rx + eye, ry);
        set(p, 66, cx + (mx - cx) * 0.25f, cy + (my - cy) * 0.25f);
        set(p, 71, cx + (mx - cx) * 0.75f, cy + (my - cy) * 0.75f);
        set(p, 89, mx, my);
        face.points = p;
        face.pointsNum = POINTS;
        return face;
    }

    private static int[] darkest(int[] y, int gw, int x0, int y0, int x1, int y1) {
        int[] best = {(x0 + x1) / 2, (y0 + y1) / 2};
        int min = Integer.MAX_VALUE;
        for (int j = y0; j < y1; j++) {
            for (int i = x0; i < x1; i++) {
                if (y[j * gw + i] < min) {
                    min = y[j * gw + i];
                    best = new int[]{i, j};
                }
            }
        }
        return best;
    }

    private static void set(float[] p, int i, float x, float y) {
        p[2 * i] = x;
        p[2 * i + 1] = y;
    }
}

package com.syronix.android.util;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * One detected face: its box, its landmark points (x,y pairs in the detected image's pixels) and
 * the attributes the detector reads from it.
 */
public class FaceInfo {
    public float[] points;
    public int pointsNum;
    public Rect faceRect;
    public int gender;
    /**
     * 1 when the face smiles.
     */
    public int smile;
    /**
     * How far the mouth is open; 0 when closed.
     */
    public float mouthOpen;

    public Rect getFaceRect() {
        return faceRect;
    }

    public PointF[] getPointsArray() {
        int n = points == null ? 0 : points.length / 2;
        PointF[] result = new PointF[n];
        for (int i = 0; i < n; i++) {
            result[i] = new PointF(points[2 * i], points[2 * i + 1]);
        }
        return result;
    }

    public float getMouthOpen() {
        return mouthOpen;
    }
}

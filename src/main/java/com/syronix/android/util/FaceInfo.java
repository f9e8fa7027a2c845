package com.syronix.android.util;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * One detected face: the landmark points as x,y pairs, the face box and the attributes the
 * detector reports.
 */
public class FaceInfo {
    public float[] points;
    public int pointsNum;
    public Rect faceRect;
    public int gender;
    /** 1 when the face smiles. */
    public int smile;
    /** Mouth opening; above 0 when the mouth is open. */
    public float mouthOpen;

    public Rect getFaceRect() {
        return faceRect;
    }

    public float getMouthOpen() {
        return mouthOpen;
    }

    /** The points as PointF, pointsNum of them (all pairs when pointsNum is 0). */
    public PointF[] getPointsArray() {
        int n = pointsNum > 0 ? pointsNum : (points == null ? 0 : points.length / 2);
        PointF[] result = new PointF[n];
        for (int i = 0; i < n; i++) {
            result[i] = new PointF(points[2 * i], points[2 * i + 1]);
        }
        return result;
    }
}

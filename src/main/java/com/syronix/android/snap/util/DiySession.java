package com.syronix.android.snap.util;

import android.graphics.Bitmap;

import com.syronix.android.util.FaceInfo;

/**
 * Carries the destination image and the faces chosen on it from the first DIY step to the swap
 * screen. The first-step gallery releases it when it is destroyed.
 */
public class DiySession {
    private static final DiySession INSTANCE = new DiySession();

    private Bitmap image;
    private FaceInfo[] faces;
    private int shapeIndex = -1;

    public static DiySession getInstance() {
        return INSTANCE;
    }

    public synchronized void setImage(Bitmap image) {
        if (this.image != null && this.image != image && !this.image.isRecycled()) {
            this.image.recycle();
        }
        this.image = image;
    }

    public synchronized Bitmap getImage() {
        return image;
    }

    public synchronized void setFaces(FaceInfo[] faces, int shapeIndex) {
        this.faces = faces;
        this.shapeIndex = shapeIndex;
    }

    public synchronized FaceInfo[] getFaces() {
        return faces;
    }

    public synchronized int getShapeIndex() {
        return shapeIndex;
    }

    public synchronized void release() {
        setImage(null);
        faces = null;
        shapeIndex = -1;
    }
}

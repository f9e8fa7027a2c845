package com.syronix.android.snap.beautysdk;

import com.syronix.android.util.FaceInfo;

/**
 * Stand-in for the native still-photo beauty filter (not available). It keeps the levels and
 * faces it is given and applies only the saturation (a factor on the chroma; 0 means unchanged) to
 * the NV21 still, which it returns at the same size.
 */
public class BeautyFilter {
    private final int[] levels = new int[6];
    private volatile float saturation;
    private volatile FaceInfo[] faces;

    public void setLevel(int slot, int level) {
        levels[slot] = level;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setFaceInfos(FaceInfo[] faces, int facing, int previewWidth, int previewHeight, int faceRotation, float scale) {
        this.faces = faces;
    }

    /**
     * Despite the name the result is NV21 (width*height*3/2 bytes), as the camera screen uses it.
     */
    public byte[] encodeJpeg(byte[] nv21, int width, int height, int rotation) {
        byte[] out = nv21.clone();
        if (saturation > 0) {
            for (int i = width * height; i < width * height * 3 / 2; i++) {
                int v = Math.round(((nv21[i] & 0xff) - 128) * saturation) + 128;
                out[i] = (byte) Math.max(0, Math.min(255, v));
            }
        }
        return out;
    }

    public void release() {
        faces = null;
    }
}

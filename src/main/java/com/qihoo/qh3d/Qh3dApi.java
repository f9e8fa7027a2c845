/*
 * Static bindings to the native library qk3dsdk, which the static block loads when the class
 * initializes; the class itself holds no state.
 */
package com.qihoo.qh3d;

public class Qh3dApi {
    public static native void QH3DDestroy();

    public static native int QH3DFitting(int width, int height, float[] points);

    public static native int QH3DInit();

    public static native float QH3DPitch();

    public static native float QH3DRoll();

    public static native void QH3DSetLogable(boolean logable);

    public static native float QH3DYaw();

    static {
        try {
            System.loadLibrary("qk3dsdk");
        } catch (Exception e) {
        }
    }
}

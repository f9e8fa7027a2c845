/*
 * A Java front for the native library jni_yuv_encode, which exchanges image data as byte arrays
 * and Bitmaps. The static block loads the library when the class initializes. getInstance lazily
 * creates one shared instance whose constructor calls native_Init, and releaseInstance drops it
 * and calls native_UnInit. The public instance methods are thin wrappers over private natives. The
 * public static natives can be called without an instance.
 */
package com.qh.yuvUtil;

import android.graphics.Bitmap;

public class YuvEncodeJni {
    private static YuvEncodeJni instance;

    private static native byte[] native_Argb2Yuv(byte[] argb, int width, int height, int rowStride, int type);

    private static native byte[] native_Bmp2Jpeg(Bitmap bitmap, int width, int height, int quality);

    private static native byte[] native_Bmp2Yuv(Bitmap bitmap, int width, int height, int type);

    private static native byte[] native_EncodeJpegFromYuv(byte[] yData, byte[] uData, byte[] vData, int width, int height, int yStride, int uStride, int vStride, int quality);

    private static native void native_FaceCut(Bitmap bitmap, byte[] data, int width, int height, int left, int top, int right, int bottom, int orientation, int type);

    private static native byte[] native_FlipJpeg(byte[] jpegData, int length, int width, int height, boolean horizontal);

    private static native void native_Gray2Bmp(Bitmap bitmap, byte[] gray, int width, int height, int orientation);

    private static native int native_Init();

    private static native boolean native_Jpeg2Bmp(Bitmap bitmap, byte[] jpegData, int length, int width, int height);

    private static native byte[] native_Jpeg2Nv21(byte[] jpegData, int length, int imgWidth, int imgHeight, int scale, int rotation, boolean isMirror);

    private static native byte[] native_Jpeg2Rgb(byte[] jpegData, int length, int width, int height, int orientation);

    private static native byte[] native_Jpeg2Yuv(byte[] jpegData, int length, int width, int height, int orientation);

    private static native byte[] native_Jpeg2YuvByFilePath(String path, int width, int height, int orientation, int type);

    private static native byte[] native_Nv21Scale(byte[] nv21, int srcWidth, int srcHeight, int dstWidth, int dstHeight);

    private static native byte[] native_Rgb2Jpeg(byte[] rgb, int width, int height, int quality, int orientation);

    private static native byte[] native_RotateJpeg(byte[] jpegData, int length, int width, int height, int orientation);

    private static native byte[] native_RotateYuv(byte[] yuvData, int imgWidth, int imgHeight, int orientation, int type, boolean flipH, boolean flipV);

    private static native void native_UnInit();

    private static native void native_Yuv2Bmp(Bitmap bitmap, byte[] data, int imgWidth, int imgHeight, int orientation, int type);

    private static native byte[] native_Yuv2Rgb(byte[] yuvData, int width, int height, int orientation, int type);

    private static native void native_Yuv2RgbNew(Bitmap bitmap, byte[] yData, byte[] uData, byte[] vData, int width, int height, int yStride, int uStride, int vStride, int orientation);

    private static native byte[] native_YuvEncode(byte[] yuvData, int width, int height, int quality, int orientation, int type);

    private static native void native_getPixelsFromYuv(byte[] yuvData, int width, int height, int orientation, byte[] output, int[] pixels, int left, int top, int size);

    private static native byte native_getYFromBmp(Bitmap bitmap, int x, int y);

    /**
     * These static natives return void and take a destination array, so the caller must allocate
     * dstYuv or yuvDsc before calling.
     */
    public static native void I420Scale(byte[] yuvSrc, int srcWidth, int srcHeight, byte[] dstYuv, int dstWidth, int dstHeight, int rotation);

    public static native void I420ToNV21(byte[] yuvSrc, byte[] yuvDsc, int nWidth, int nHeight);

    public static native void NV12ToI420(byte[] yuvSrc, byte[] yuvDsc, int nWidth, int nHeight);

    public static native void NV21Scale(byte[] yuvSrc, int srcWidth, int srcHeight, byte[] dstYuv, int dstWidth, int dstHeight, int rotation);

    public static native void NV21ToI420(byte[] yuvSrc, byte[] yuvDsc, int nWidth, int nHeight);

    static {
        // If the library cannot be loaded, loadLibrary throws UnsatisfiedLinkError while the class
        // initializes, so neither the static natives nor getInstance can be used.
        System.loadLibrary("jni_yuv_encode");
    }

    /**
     * Private, so native_Init runs only when getInstance creates the instance.
     */
    private YuvEncodeJni() {
        native_Init();
    }

    public static YuvEncodeJni getInstance() {
        // Later calls return the same object until releaseInstance clears it.
        if (instance == null) {
            instance = new YuvEncodeJni();
            return instance;
        }
        return instance;
    }

    public static void releaseInstance() {
        if (instance != null) {
            // The field is cleared before native_UnInit, so the next getInstance builds a new
            // instance and runs native_Init again.
            instance = null;
            native_UnInit();
        }
    }

    /**
     * Returns nothing; the native is given the Bitmap first and the byte data second, the reverse
     * of this method's order.
     */
    public void yuvToBitmap(byte[] data, Bitmap pBmp, int imgWidth, int imgHeight, int orientation, int type) {
        native_Yuv2Bmp(pBmp, data, imgWidth, imgHeight, orientation, type);
    }

    public byte[] jpegToNv21(byte[] jpegData, int imgWidth, int imgHeight, int scale, int rotation, boolean isMirror) {
        // The length passed on is that of the whole array, so jpegData must hold exactly the JPEG;
        // a null array throws before the native call.
        return native_Jpeg2Nv21(jpegData, jpegData.length, imgWidth, imgHeight, scale, rotation, isMirror);
    }

    /**
     * All arguments, including both flip flags, are passed on unchanged.
     */
    public byte[] rotateYuv(byte[] yuvData, int imgWidth, int imgHeight, int orientation, int type, boolean flipH, boolean flipV) {
        return native_RotateYuv(yuvData, imgWidth, imgHeight, orientation, type, flipH, flipV);
    }

    /**
     * rowStride is passed separately from width.
     */
    public byte[] argbToYuv(byte[] argb, int width, int height, int rowStride, int type) {
        return native_Argb2Yuv(argb, width, height, rowStride, type);
    }
}

/*
 * Applies the body-reshape shader to a still NV21 photo off-screen. A static landmark array is
 * sized by prepareCache, filled from the detector's keypoint buffer by cacheLandmarks, reset by
 * flushCache and dropped by clearCachedLandmarks. processYuvFrame converts the photo to RGBA on
 * the CPU, draws it through the reshape program into a framebuffer texture on the capture's
 * context, reads it back and converts it to NV21. releaseResources follows on the same thread to
 * free the textures and the context.
 */
package com.syronix.android.snap.effect;

import android.opengl.GLES20;

import com.qh.yuvUtil.YuvEncodeJni;
import com.syronix.android.fabby.SegmentBuffers;
import com.syronix.android.filterfw.core.FilterContext;
import com.syronix.android.filterfw.core.GLEnvironment;
import com.syronix.android.filterfw.core.GLFrame;
import com.syronix.android.filterfw.core.ShaderProgram;
import com.syronix.android.filterfw.format.ImageFormat;
import com.syronix.android.snap.camera.CameraRenderer;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Body reshape of a still: the body landmarks of the live detector are cached when the shot is
 * taken, and the NV21 photo is drawn through the reshape shader with them at the slider levels.
 */
public class BodyReshapePhotoFilter {
    /**
     * This array is shared by all instances and guarded by the class lock; null means there is no
     * cache.
     */
    private static float[] cachedLandmarks;

    private final BodyReshapeCapture capture;
    private final com.syronix.android.fabby.BodyReshapeFilter model;
    private int[] textures;
    private int framebuffer = -1;

    public BodyReshapePhotoFilter(BodyReshapeCapture capture) {
        this.capture = capture;
        // The model gets a copy, so landmarks cached or flushed after construction do not reach
        // this filter.
        model = new com.syronix.android.fabby.BodyReshapeFilter(cachedLandmarks == null ? null : cachedLandmarks.clone());
    }

    public static synchronized boolean hasLandmarks() {
        return cachedLandmarks != null;
    }

    /**
     * Empties the cached landmarks (no body known).
     */
    public static synchronized void flushCache() {
        if (cachedLandmarks != null) {
            // The array and its length are kept, so hasLandmarks stays true; only
            // clearCachedLandmarks makes it false.
            java.util.Arrays.fill(cachedLandmarks, -0.1f);
        }
    }

    public static synchronized void clearCachedLandmarks() {
        cachedLandmarks = null;
    }

    public static synchronized void prepareCache() {
        cachedLandmarks = new float[20];
        java.util.Arrays.fill(cachedLandmarks, -0.1f);
    }

    /**
     * Copies the detector's current body landmarks into the cache.
     */
    public static synchronized void cacheLandmarks() {
        // Nothing happens before prepareCache. At most 20 floats are copied, fewer when the
        // detector buffer is shorter, and the rest keep their values.
        if (cachedLandmarks != null && SegmentBuffers.getInstance().keypointBuffer != null) {
            float[] points = SegmentBuffers.getInstance().keypointBuffer.array();
            System.arraycopy(points, 0, cachedLandmarks, 0, Math.min(points.length, cachedLandmarks.length));
        }
    }

    public void setReshapeFactor(int level, int index) {
        model.setReshapeFactor(level, index);
    }

    /**
     * Returns the reshaped NV21 photo, or the input when no GL context can be had.
     */
    public byte[] processYuvFrame(byte[] nv21, int w, int h, int rotation) {
        // Every GL call below relies on the context being current on this calling thread.
        if (!capture.makeCurrent()) {
            return nv21;
        }
        textures = new int[]{CameraRenderer.createTexture(GLES20.GL_TEXTURE_2D),
                CameraRenderer.createTexture(GLES20.GL_TEXTURE_2D)};
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(nv21ToRgba(nv21, w, h)));
        CameraRenderer.allocateTexture(textures[1], GLES20.GL_TEXTURE_2D, w, h);
        framebuffer = CameraRenderer.createFramebuffer(textures[1]);

        FilterContext context = new FilterContext(new GLEnvironment());
        ShaderProgram program = new ShaderProgram(context, com.syronix.android.fabby.BodyReshapeFilter.getVertexShader(),
                com.syronix.android.fabby.BodyReshapeFilter.getFragmentShader());
        // Uniforms are copied into the program after applyUniforms, so the draw uses the levels
        // set through setReshapeFactor. Attribute arrays are passed with two components per
        // vertex.
        model.applyUniforms();
        for (Map.Entry<String, Object> e : model.getUniformValues().entrySet()) {
            program.setHostValue(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, float[]> e : model.getFloatUniforms().entrySet()) {
            program.setAttributeValues(e.getKey(), e.getValue(), 2);
        }
        GLFrame input = new GLFrame(ImageFormat.create(w, h, 3, 3), null, GLFrame.EXISTING_TEXTURE_BINDING, textures[0]);
        GLFrame output = new GLFrame(ImageFormat.create(w, h, 3, 3), null, GLFrame.EXISTING_TEXTURE_BINDING, textures[1]);
        input.init(context.getGLEnvironment());
        output.init(context.getGLEnvironment());
        program.process(input, output);

        // glReadPixels reads w*h RGBA pixels from the target texture's framebuffer with tightly
        // packed rows, which is why the NV21 conversion is given a stride of w*4.
        ByteBuffer rgba = ByteBuffer.allocate(w * h * 4);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return YuvEncodeJni.getInstance().argbToYuv(rgba.array(), w, h, w * 4, android.graphics.ImageFormat.NV21);
    }

    public void releaseResources() {
        if (textures != null) {
            // The textures and framebuffer are deleted before capture.release, while the context
            // is still current.
            CameraRenderer.deleteTextures(textures);
            CameraRenderer.deleteFramebuffers(new int[]{framebuffer});
            textures = null;
        }
        capture.release();
    }

    private static byte[] nv21ToRgba(byte[] nv21, int w, int h) {
        byte[] rgba = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (nv21[y * w + x] & 0xff) - 16;
                // NV21 holds w*h luma bytes, then one interleaved V,U pair per 2x2 block, with
                // each chroma row w bytes long. For w=4, h=2 and pixel (3,1): vu = 8 + 0*4 + 1*2 =
                // 10, so V is byte 10 and U is byte 11.
                int vu = w * h + (y / 2) * w + (x / 2) * 2;
                int v = (nv21[vu] & 0xff) - 128, u = (nv21[vu + 1] & 0xff) - 128;
                int o = (y * w + x) * 4;
                // This is the integer BT.601 limited-range YUV to RGB conversion in 8.8 fixed
                // point; the +128 rounds before the shift by 8.
                rgba[o] = clamp((298 * c + 409 * v + 128) >> 8);
                rgba[o + 1] = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                rgba[o + 2] = clamp((298 * c + 516 * u + 128) >> 8);
                rgba[o + 3] = (byte) 255;
            }
        }
        return rgba;
    }

    private static byte clamp(int v) {
        // The value is clamped before the cast, so 300 gives 255 and -20 gives 0. Values above 127
        // are stored as negative bytes but read back as 0..255 when treated as unsigned.
        return (byte) Math.max(0, Math.min(255, v));
    }
}

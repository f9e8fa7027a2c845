package com.syronix.android.snap.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.syronix.android.snap.camera.CameraRenderer;

import java.nio.ByteBuffer;

/**
 * Uploads of images into GL textures (GL thread only).
 */
public class ImageUtils {
    /**
     * Uploads the bitmap into the given texture, or into a new one when it is -1; returns the
     * texture.
     */
    public static int loadBitmapTexture(Bitmap bitmap, int texture) {
        if (texture == -1) {
            texture = CameraRenderer.createTexture(GLES20.GL_TEXTURE_2D);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texture;
    }

    /** The same upload under the name FaceuRender calls. */
    public static int loadTexture(Bitmap bitmap, int texture) {
        return loadBitmapTexture(bitmap, texture);
    }

    /**
     * Uploads w*h RGBA pixels into the given texture, or into a new one when it is -1; returns the
     * texture.
     */
    public static int loadBufferTexture(ByteBuffer rgba, int w, int h, int texture) {
        if (texture == -1) {
            texture = CameraRenderer.createTexture(GLES20.GL_TEXTURE_2D);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texture;
    }
}

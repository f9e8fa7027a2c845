package com.syronix.android.filterfw.core;

import android.opengl.GLES20;

/**
 * A frame backed by a GL texture. With EXISTING_TEXTURE_BINDING the texture is the caller's, and a
 * framebuffer is attached to it the first time the frame is drawn into.
 */
public class GLFrame extends Frame {
    public static final int EXISTING_TEXTURE_BINDING = 100;

    private final int textureId;
    private int framebufferId = -1;
    private GLEnvironment glEnvironment;

    public GLFrame(FrameFormat format, FrameManager manager, int bindingType, long bindingId) {
        super(format);
        if (bindingType != EXISTING_TEXTURE_BINDING) {
            throw new IllegalArgumentException("Unsupported binding type " + bindingType);
        }
        textureId = (int) bindingId;
    }

    public void init(GLEnvironment environment) {
        glEnvironment = environment;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Binds this frame's texture as the colour target of its own framebuffer.
     */
    void focus() {
        if (framebufferId == -1) {
            int[] fbo = new int[1];
            GLES20.glGenFramebuffers(1, fbo, 0);
            framebufferId = fbo[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureId, 0);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        }
        GLES20.glViewport(0, 0, getFormat().getWidth(), getFormat().getHeight());
    }
}

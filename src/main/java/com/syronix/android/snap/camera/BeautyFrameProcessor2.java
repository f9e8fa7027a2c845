package com.syronix.android.snap.camera;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The preview's frame buffers (GL thread only): the source buffer the camera image is drawn into,
 * the target buffer the effects draw into, both at the view's size, and a smaller detect buffer
 * that face detection reads back.
 */
public class BeautyFrameProcessor2 {
    private final int bufferCount;
    private final int[] textures;
    private final int[] framebuffers;
    private int viewWidth;
    private int viewHeight;
    private int allocatedWidth;
    private int allocatedHeight;
    private int frameWidth;
    private int frameHeight;
    private int detectWidth;
    private int detectHeight;
    private int detectAllocatedWidth;
    private int detectAllocatedHeight;
    private CameraRenderer blitter;

    /**
     * count is the number of buffers: source, target and detect.
     */
    public BeautyFrameProcessor2(int count) {
        bufferCount = count;
        textures = new int[count];
        framebuffers = new int[count];
        java.util.Arrays.fill(textures, -1);
        java.util.Arrays.fill(framebuffers, -1);
    }

    public void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public int getWidth() {
        return viewWidth;
    }

    public int getHeight() {
        return viewHeight;
    }

    /**
     * Makes the source and target buffers at the view size and leaves the source framebuffer
     * bound. Returns {source texture, target texture}; the second is -1 when there is no size.
     */
    public int[] getFrameTextures() {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return new int[]{-1, -1};
        }
        if (allocatedWidth != viewWidth || allocatedHeight != viewHeight) {
            free(0);
            free(1);
            allocate(0, viewWidth, viewHeight);
            allocate(1, viewWidth, viewHeight);
            allocatedWidth = viewWidth;
            allocatedHeight = viewHeight;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        return new int[]{textures[0], textures[1]};
    }

    public int getSourceTexture() {
        return textures[0];
    }

    public int getSourceFramebuffer() {
        return framebuffers[0];
    }

    public int getTargetTexture() {
        return textures[1];
    }

    public int getTargetFramebuffer() {
        return framebuffers[1];
    }

    /**
     * True on the first call and whenever the frame size changes.
     */
    public boolean updateSize(int w, int h) {
        boolean changed = frameWidth != w || frameHeight != h;
        frameWidth = w;
        frameHeight = h;
        return changed;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    /**
     * Detection runs at half the raw size (even sides).
     */
    public void setDetectSize(int rawW, int rawH) {
        detectWidth = rawW / 4 * 2;
        detectHeight = rawH / 4 * 2;
    }

    public int getDetectWidth() {
        return detectWidth;
    }

    public int getDetectHeight() {
        return detectHeight;
    }

    /**
     * Draws the texture (raw size) scaled into the detect buffer and reads it back as RGBA rows of
     * detect width * 4 bytes. Null when there is no detect size.
     */
    public byte[] readPixels(int texture, int rawW, int rawH) {
        if (detectWidth <= 0 || detectHeight <= 0 || bufferCount < 3) {
            return null;
        }
        if (detectAllocatedWidth != detectWidth || detectAllocatedHeight != detectHeight) {
            free(2);
            allocate(2, detectWidth, detectHeight);
            detectAllocatedWidth = detectWidth;
            detectAllocatedHeight = detectHeight;
        }
        if (blitter == null) {
            blitter = new CameraRenderer();
            blitter.init();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[2]);
        blitter.prepare();
        blitter.setViewport(detectWidth, detectHeight);
        blitter.drawTexture(texture, null, detectWidth, detectHeight);
        ByteBuffer pixels = ByteBuffer.allocate(detectWidth * detectHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, detectWidth, detectHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return pixels.array();
    }

    public void release() {
        for (int i = 0; i < bufferCount; i++) {
            free(i);
        }
        allocatedWidth = allocatedHeight = 0;
        detectAllocatedWidth = detectAllocatedHeight = 0;
        frameWidth = frameHeight = 0;
        if (blitter != null) {
            blitter.release();
            blitter = null;
        }
    }

    private void allocate(int i, int w, int h) {
        textures[i] = CameraRenderer.createTexture(GLES20.GL_TEXTURE_2D);
        CameraRenderer.allocateTexture(textures[i], GLES20.GL_TEXTURE_2D, w, h);
        framebuffers[i] = CameraRenderer.createFramebuffer(textures[i]);
    }

    private void free(int i) {
        if (textures[i] != -1) {
            CameraRenderer.deleteTextures(new int[]{textures[i]});
            CameraRenderer.deleteFramebuffers(new int[]{framebuffers[i]});
            textures[i] = -1;
            framebuffers[i] = -1;
        }
    }
}

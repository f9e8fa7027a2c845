/*
 * Draws textured quads with two shader programs, one for ordinary 2D textures and one for the
 * camera's external (OES) texture. init must run on a thread with a current GL context before any
 * draw. setViewport must run before drawing, because each draw multiplies the projection it sets
 * by the current model matrix. prepare, pushMatrix and popMatrix manage the model matrix and alpha
 * that every draw reads. captureBitmap renders into a framebuffer it owns and reads the pixels
 * back; that framebuffer is kept until finishCapture or release.
 */
package com.syronix.android.snap.camera;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.syronix.android.filterfw.core.FilterContext;
import com.syronix.android.filterfw.core.GLEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;

/**
 * GLES20 quad drawing for the preview, on the GL thread. Positions are in pixels of the current
 * viewport (origin bottom-left), moved by a model matrix stack; textures are sampled through the
 * given texture matrix. The camera (OES) image is drawn turned to portrait and centre-cropped to
 * the viewport's shape.
 */
public class CameraRenderer {
    /**
     * The camera's texture transform (or IDENTITY) goes through uTexMatrix and only its xy is
     * kept, so the same vertex shader serves both programs.
     */
    private static final String VERTEX = "uniform mat4 uMVP;\nuniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPos;\nattribute vec4 aTex;\nvarying vec2 vTex;\n"
            + "void main() {\n  gl_Position = uMVP * aPos;\n  vTex = (uTexMatrix * aTex).xy;\n}\n";
    /**
     * Multiplying all four channels by uAlpha fades colour and alpha together, which suits the
     * premultiplied blend set in drawOverlay.
     */
    private static final String FRAGMENT_2D = "precision mediump float;\nvarying vec2 vTex;\n"
            + "uniform sampler2D uTex;\nuniform float uAlpha;\n"
            + "void main() {\n  gl_FragColor = texture2D(uTex, vTex) * uAlpha;\n}\n";
    /**
     * Differs from FRAGMENT_2D only in the extension line and the sampler type, so draw can look
     * up the same uniform names in either program.
     */
    private static final String FRAGMENT_OES = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\nvarying vec2 vTex;\n"
            + "uniform samplerExternalOES uTex;\nuniform float uAlpha;\n"
            + "void main() {\n  gl_FragColor = texture2D(uTex, vTex) * uAlpha;\n}\n";
    /**
     * Shared by every draw that passes a null texture matrix and by the watermark draw, so nothing
     * may write into it.
     */
    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    /**
     * Stays -1 until init; release deletes only ids above 0.
     */
    private int program2d = -1;
    private int programOes = -1;
    private FilterContext filterContext;
    /**
     * The last width and height given to setViewport; drawCamera and drawTextureToScreen size
     * their quads to it.
     */
    private final int[] viewport = new int[2];
    private final float[] projection = new float[16];
    /**
     * Not final, because popMatrix swaps in the saved array instead of copying into this one.
     */
    private float[] model = new float[16];
    private float alpha = 1f;
    /**
     * Always pushed and popped together with alphaStack, so the two stacks keep the same depth.
     */
    private final ArrayDeque<float[]> matrixStack = new ArrayDeque<>();
    private final ArrayDeque<Float> alphaStack = new ArrayDeque<>();
    /**
     * -1 means there is no capture target yet; it is created at the first capture's frame size and
     * kept until finishCapture.
     */
    private int captureTexture = -1;
    private int captureFbo = -1;

    /**
     * The model matrix starts as identity, so draws made before any prepare are not transformed.
     */
    public void init() {
        program2d = createProgram(VERTEX, FRAGMENT_2D);
        programOes = createProgram(VERTEX, FRAGMENT_OES);
        filterContext = new FilterContext(new GLEnvironment());
        Matrix.setIdentityM(model, 0);
    }

    public FilterContext getFilterContext() {
        return filterContext;
    }

    public void release() {
        if (program2d > 0) {
            GLES20.glDeleteProgram(program2d);
        }
        if (programOes > 0) {
            GLES20.glDeleteProgram(programOes);
        }
        program2d = -1;
        programOes = -1;
        // Also frees the capture texture and framebuffer, so a later capture builds them again.
        finishCapture();
    }

    public void setViewport(int w, int h) {
        viewport[0] = w;
        viewport[1] = h;
        GLES20.glViewport(0, 0, w, h);
        // Maps pixels to clip space with the origin at the bottom-left; for 1080x1920, x 0..1080
        // becomes -1..1 and y 0..1920 becomes -1..1.
        Matrix.orthoM(projection, 0, 0, w, 0, h, -1, 1);
    }

    public void clear() {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Back to the plain state before a draw: no model transform, opaque, no blending.
     */
    public void prepare() {
        Matrix.setIdentityM(model, 0);
        alpha = 1f;
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void pushMatrix() {
        // A clone, so later translate or scale calls cannot alter the saved copy.
        matrixStack.push(model.clone());
        alphaStack.push(alpha);
    }

    public void popMatrix() {
        // Calling this without a matching pushMatrix throws NoSuchElementException, because
        // ArrayDeque.pop throws on an empty deque.
        model = matrixStack.pop();
        alpha = alphaStack.pop();
    }

    public void translate(float x, float y) {
        // translateM and scaleM post-multiply the model, so the transform applied last is the
        // first to reach the quad's vertices.
        Matrix.translateM(model, 0, x, y, 0);
    }

    public void scale(float x, float y, float z) {
        Matrix.scaleM(model, 0, x, y, z);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * The camera image (portrait size minW x maxW) into the bound framebuffer, filling the
     * viewport.
     */
    public void drawOesToFbo(int oesTexture, float[] texMatrix, int minW, int maxW) {
        drawCamera(oesTexture, texMatrix, minW, maxW, false);
    }

    /**
     * The camera image onto the screen; surfaceHeight comes before surfaceWidth.
     */
    public void drawOesToScreen(int oesTexture, float[] texMatrix, int surfaceHeight, int surfaceWidth, boolean flip) {
        drawCamera(oesTexture, texMatrix, surfaceWidth, surfaceHeight, flip);
    }

    public void drawTextureToScreen(int texture, float[] matrix, int w, int h, boolean flip) {
        // The flipped coordinates give the bottom corners v=1 and the top corners v=0, so the
        // image is mirrored vertically.
        draw(program2d, GLES20.GL_TEXTURE_2D, texture, matrix, 0, 0, viewport[0], viewport[1],
                flip ? new float[]{0, 1, 1, 1, 0, 0, 1, 0} : quadTex(0, 1, 0, 1));
    }

    public void drawTextureToFbo(int texture, float[] matrix, int w, int h) {
        // Resets the projection to w x h as well, so the quad in drawTexture covers the whole
        // target.
        setViewport(w, h);
        drawTexture(texture, matrix, w, h);
    }

    public void drawTexture(int texture, float[] matrix, int w, int h) {
        draw(program2d, GLES20.GL_TEXTURE_2D, texture, matrix, 0, 0, w, h, quadTex(0, 1, 0, 1));
    }

    /**
     * Blends an overlay of overlaySize pixels at (x, y) of a target of targetSize pixels.
     */
    public void drawOverlay(int texture, float[] matrix, int[] overlaySize, int[] targetSize, int rotation,
                            int x, int y, boolean flip) {
        setViewport(targetSize[0], targetSize[1]);
        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE for the source assumes the overlay's colour is already multiplied by its alpha;
        // blending is switched off again after the draw.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        draw(program2d, GLES20.GL_TEXTURE_2D, texture, matrix, x, y, overlaySize[0], overlaySize[1],
                flip ? new float[]{0, 1, 1, 1, 0, 0, 1, 0} : quadTex(0, 1, 0, 1));
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Reads the frame (the texture drawn at frameSize, with the watermark in the bottom-right
     * corner when watermarkTexture is not -1) into a bitmap cropped to the preview's shape
     * (height = width * ratio, centred). Null when there is nothing to read.
     */
    public Bitmap captureBitmap(int texture, int watermarkTexture, float[] matrix, int[] watermarkSize,
                                int[] frameSize, boolean isOes, int deviceOrientation, float ratio) {
        int w = frameSize[0], h = frameSize[1];
        // An empty frame size returns null before any GL object is made.
        if (w <= 0 || h <= 0) {
            return null;
        }
        if (captureTexture == -1) {
            captureTexture = createTexture(GLES20.GL_TEXTURE_2D);
            allocateTexture(captureTexture, GLES20.GL_TEXTURE_2D, w, h);
            captureFbo = createFramebuffer(captureTexture);
        }
        // Everything up to glReadPixels draws into the capture texture, not the screen.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, captureFbo);
        // Saves the caller's model and alpha, then draws the frame with identity and full opacity;
        // popMatrix restores them. prepare also turns blending off.
        pushMatrix();
        prepare();
        setViewport(w, h);
        if (isOes) {
            drawCamera(texture, matrix, w, h, false);
        } else {
            drawTexture(texture, matrix, w, h);
        }
        popMatrix();
        if (watermarkTexture != -1) {
            // For a 1080x1920 frame and a 200x80 watermark the quad starts at (880, 1840), so its
            // far corner meets (w, h).
            drawOverlay(watermarkTexture, IDENTITY, watermarkSize, frameSize, 0,
                    w - watermarkSize[0], h - watermarkSize[1], false);
        }
        // Four bytes per pixel to match GL_RGBA and GL_UNSIGNED_BYTE; native order as the direct
        // buffer is handed to GL.
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        frame.copyPixelsFromBuffer(pixels);
        // For w=1080, h=1920 and ratio 4/3, cropH is 1440 and the crop starts 240 rows down. A
        // ratio of 0 (cropH 0) or one that reaches h returns the whole frame.
        int cropH = Math.min(h, Math.round(w * ratio));
        if (cropH <= 0 || cropH == h) {
            return frame;
        }
        Bitmap cropped = Bitmap.createBitmap(frame, 0, (h - cropH) / 2, w, cropH);
        // The uncropped frame is no longer needed once the crop exists, so its pixels are freed at
        // once.
        frame.recycle();
        return cropped;
    }

    public void finishCapture() {
        if (captureTexture != -1) {
            deleteTextures(new int[]{captureTexture});
            deleteFramebuffers(new int[]{captureFbo});
            captureTexture = -1;
            captureFbo = -1;
        }
    }

    /**
     * The camera texture is landscape; portrait x runs along its v axis. The visible part keeps
     * the portrait image's shape (camW x camH) inside the viewport's shape.
     */
    private void drawCamera(int oesTexture, float[] texMatrix, int camW, int camH, boolean flip) {
        int vw = viewport[0], vh = viewport[1];
        // Scale that fills the viewport. For a 1080x1440 viewport and camW x camH 720x1280, s =
        // max(1.5, 1.125) = 1.5.
        float s = Math.max(vw / (float) camW, vh / (float) camH);
        // The share of each axis that stays visible; here fx = 1080/1080 = 1 and fy = 1440/1920 =
        // 0.75.
        float fx = vw / (camW * s), fy = vh / (camH * s);
        // Centres the visible share; with fy 0.75, u runs 0.125..0.875 and v runs 0..1, so a
        // quarter of u is cut off, split between both ends.
        float u0 = 0.5f - fy / 2, u1 = 0.5f + fy / 2, v0 = 0.5f - fx / 2, v1 = 0.5f + fx / 2;
        if (flip) {
            float t = u0;
            u0 = u1;
            u1 = t;
        }
        // corners (0,0) (w,0) (0,h) (w,h) sample (u,v) with x along v and y along u
        draw(programOes, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture, texMatrix, 0, 0, vw, vh,
                new float[]{u0, v0, u0, v1, u1, v0, u1, v1});
    }

    private static float[] quadTex(float u0, float u1, float v0, float v1) {
        // Ordered like the aPos corners in draw: bottom-left, bottom-right, top-left, top-right.
        return new float[]{u0, v0, u1, v0, u0, v1, u1, v1};
    }

    private void draw(int program, int target, int texture, float[] texMatrix, float x, float y, float w, float h,
                      float[] texCoords) {
        float[] mvp = new float[16];
        // Projection times model, so the model moves the quad in pixel space before the projection
        // maps it to clip space.
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        // The sampler reads texture unit 0, the unit activated just above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), alpha);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVP"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false,
                texMatrix == null ? IDENTITY : texMatrix, 0);
        // Four corners in triangle-strip order, which makes the two triangles of the quad.
        attribute(program, "aPos", new float[]{x, y, x + w, y, x, y + h, x + w, y + h});
        attribute(program, "aTex", texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(target, 0);
    }

    private static void attribute(int program, String name, float[] data) {
        // Client-side vertex arrays need a direct buffer in native order; four bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        int location = GLES20.glGetAttribLocation(program, name);
        GLES20.glEnableVertexAttribArray(location);
        // Two floats per vertex; GL supplies the missing z and w of the vec4 attribute as 0 and 1.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
    }

    public static int createProgram(String vertex, String fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertex));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public static int createTexture(int target) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(target, tex[0]);
        // Linear filtering without mipmaps and clamp-to-edge wrapping keep a GLES 2.0 texture
        // complete at any size, including sizes that are not powers of two.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return tex[0];
    }

    public static void allocateTexture(int texture, int target, int w, int h) {
        GLES20.glBindTexture(target, texture);
        // Null data gives the texture storage of w x h RGBA without setting its contents.
        GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(target, 0);
    }

    /**
     * A framebuffer with the 2D texture as its colour attachment.
     */
    public static int createFramebuffer(int texture) {
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        // Leaves the default framebuffer bound, so the caller must bind the new one before drawing
        // into it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return fbo[0];
    }

    public static void deleteTextures(int[] textures) {
        GLES20.glDeleteTextures(textures.length, textures, 0);
    }

    public static void deleteFramebuffers(int[] framebuffers) {
        GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
    }

    public static void unbindTexture() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public static void unbindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Ends a draw: no program or texture left in use.
     */
    public static void finishDraw() {
        GLES20.glUseProgram(0);
        unbindTexture();
    }

    /**
     * Back to drawing on the screen.
     */
    public static void resetDraw() {
        GLES20.glDisable(GLES20.GL_BLEND);
        unbindFramebuffer();
    }
}

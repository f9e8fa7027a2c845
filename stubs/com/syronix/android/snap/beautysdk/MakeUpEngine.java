package com.syronix.android.snap.beautysdk;

import android.content.Context;
import android.opengl.GLES20;

import com.syronix.android.util.FaceInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Stand-in for the native live beauty/makeup engine (not available). It keeps the levels and faces
 * it is given and draws the input texture unchanged into the target framebuffer (GLES20, on the GL
 * thread).
 */
public class MakeUpEngine {
    private static final String VERTEX = "attribute vec4 aPos;\nattribute vec4 aTex;\nuniform mat4 uTexMatrix;\n"
            + "varying vec2 vTex;\nvoid main() {\n  gl_Position = aPos;\n  vTex = (uTexMatrix * aTex).xy;\n}\n";
    private static final String FRAGMENT = "precision mediump float;\nvarying vec2 vTex;\nuniform sampler2D uTex;\n"
            + "void main() {\n  gl_FragColor = texture2D(uTex, vTex);\n}\n";
    private static final float[] QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};
    private static final float[] QUAD_TEX = {0, 0, 1, 0, 0, 1, 1, 1};

    private final int[] levels = new int[6];
    private volatile FaceInfo[] faces;
    private boolean initialized;
    private int program = -1;

    public void init(Context context) {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void destroy() {
        initialized = false;
        faces = null;
        if (program > 0) {
            GLES20.glDeleteProgram(program);
        }
        program = -1;
    }

    public void setLevel(int slot, int level) {
        levels[slot] = level;
    }

    public void setFaceInfos(FaceInfo[] faces, int facing, int previewHeight, int previewWidth, int faceRotation, float scale) {
        this.faces = faces;
    }

    public void render(int texture, float[] matrix, int fbo, int[] viewport, float scale) {
        draw(texture, matrix, fbo, viewport);
    }

    public void renderWithFace(int texture, float[] matrix, int fbo, int[] viewport, float scale) {
        draw(texture, matrix, fbo, viewport);
    }

    public void renderWithoutFace(int texture, float[] matrix, int fbo, int[] viewport, float scale) {
        draw(texture, matrix, fbo, viewport);
    }

    public void renderWithSize(int texture, float[] matrix, int fbo, int[] textureSize, int[] viewport, float scale) {
        draw(texture, matrix, fbo, viewport);
    }

    private void draw(int texture, float[] matrix, int fbo, int[] viewport) {
        if (program == -1) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
            GLES20.glLinkProgram(program);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glViewport(0, 0, viewport[0], viewport[1]);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0);
        attribute("aPos", QUAD);
        attribute("aTex", QUAD_TEX);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void attribute(String name, float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        int location = GLES20.glGetAttribLocation(program, name);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}

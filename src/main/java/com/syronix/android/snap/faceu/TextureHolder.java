/*
 * Compiles and links a GL program on the first call to use and caches its uniform and attribute
 * locations; QuadDrawer reads these directly to feed its matrix, vertices and texture. The vertex
 * shader is the same for both targets. The fragment shader samples through a sampler2D for
 * TEXTURE_2D and through a samplerExternalOES for external OES textures. release deletes the
 * program, so the next call to use builds it again.
 */
package com.syronix.android.snap.faceu;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/** The GL program that draws a texture of the given target. Made and used on the GL thread. */
public class TextureHolder {

    public enum TextureTarget {
        TEXTURE_2D, TEXTURE_EXTERNAL_OES
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = uMVPMatrix * aPosition;\n"
                    + "  vTexCoord = aTexCoord;\n"
                    + "}\n";
    private static final String FRAGMENT_2D =
            "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                    + "}\n";
    /**
     * The extension directive has to come before any other shader code, so it precedes the
     * precision line.
     */
    private static final String FRAGMENT_EXT =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                    + "}\n";

    private final TextureTarget target;
    /**
     * 0 means the program is not built yet; release sets it back to 0.
     */
    private int program;
    /**
     * Package-visible so QuadDrawer can read them; they hold valid values only after use has run.
     */
    int mvpLocation;
    int positionLocation;
    int texCoordLocation;
    int samplerLocation;

    public TextureHolder(TextureTarget target) {
        this.target = target;
    }

    /** The GL enum of the target, GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES. */
    public int getGlTarget() {
        return target == TextureTarget.TEXTURE_2D ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    /** Builds the program on first use and makes it current. */
    public int use() {
        if (program == 0) {
            program = GLES20.glCreateProgram();
            int vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
            // The fragment source is chosen once, when the program is built, because target never
            // changes.
            int fs = compile(GLES20.GL_FRAGMENT_SHADER, target == TextureTarget.TEXTURE_2D ? FRAGMENT_2D : FRAGMENT_EXT);
            GLES20.glAttachShader(program, vs);
            GLES20.glAttachShader(program, fs);
            GLES20.glLinkProgram(program);
            // The shaders can be deleted once they are attached and linked; GL frees them only
            // when the program is deleted.
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
            texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord");
            samplerLocation = GLES20.glGetUniformLocation(program, "sTexture");
        }
        GLES20.glUseProgram(program);
        return program;
    }

    /**
     * Returns the shader handle and reads no compile status.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Must run on the GL context that built the program, since GL handles belong to that context.
     */
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}

/*
 * Compiles and links two shader sources into one program at construction. Callers then store
 * uniform and attribute data, and each process call binds the output frame's framebuffer, the
 * input texture and every stored value before drawing one triangle strip. All GLES20 calls need
 * the GL context current on the calling thread.
 */
package com.syronix.android.filterfw.core;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A GLES20 program that draws its input frame (bound to unit 0 as tex_sampler_0) into its output
 * frame, with host values set on its uniforms and float arrays on its attributes.
 */
public class ShaderProgram {
    private static final String INPUT_SAMPLER = "tex_sampler_0";

    private final int program;
    /**
     * Uniform values by name, sent again on every process call.
     */
    private final Map<String, Object> hostValues = new HashMap<>();
    private final Map<String, FloatBuffer> attributeValues = new HashMap<>();
    /**
     * Components per vertex for each attribute; they set the pointer size and the vertex count.
     */
    private final Map<String, Integer> attributeSizes = new HashMap<>();

    public ShaderProgram(FilterContext context, String vertexShader, String fragmentShader) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void setHostValue(String name, Object value) {
        hostValues.put(name, value);
    }

    public void setAttributeValues(String name, float[] data, int componentCount) {
        // GL reads this client array from native memory, so the buffer is direct and in native
        // byte order, at 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds to 0 so GL reads from the first value.
        buffer.put(data).position(0);
        attributeValues.put(name, buffer);
        attributeSizes.put(name, componentCount);
    }

    public void process(Frame input, Frame output) {
        ((GLFrame) output).focus();
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ((GLFrame) input).getTextureId());
        // The input is always on texture unit 0.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, INPUT_SAMPLER), 0);
        for (Map.Entry<String, Object> e : hostValues.entrySet()) {
            int location = GLES20.glGetUniformLocation(program, e.getKey());
            Object v = e.getValue();
            // A float[] goes as an array, an Integer as an int, and any other Number as a float.
            if (v instanceof float[]) {
                GLES20.glUniform1fv(location, ((float[]) v).length, (float[]) v, 0);
            } else if (v instanceof Integer) {
                GLES20.glUniform1i(location, (Integer) v);
            } else {
                GLES20.glUniform1f(location, ((Number) v).floatValue());
            }
        }
        int vertexCount = 0;
        for (Map.Entry<String, FloatBuffer> e : attributeValues.entrySet()) {
            int location = GLES20.glGetAttribLocation(program, e.getKey());
            int size = attributeSizes.get(e.getKey());
            GLES20.glEnableVertexAttribArray(location);
            GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 0, e.getValue());
            // Vertex count is floats divided by components: 8 floats of size 2 give 4 vertices.
            // With several attributes, the last one iterated sets it.
            vertexCount = e.getValue().capacity() / size;
        }
        // With no attributes stored, the count stays 0 and nothing is drawn.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Unbinding restores the default framebuffer for whatever draws next.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}

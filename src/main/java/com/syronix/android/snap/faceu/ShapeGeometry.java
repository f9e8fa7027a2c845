package com.syronix.android.snap.faceu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** The vertex and texture-coordinate buffers of a unit shape centred on the origin. */
public class ShapeGeometry {

    public enum ShapeType {
        RECTANGLE
    }

    // A triangle strip: bottom-left, bottom-right, top-left, top-right (y up).
    private static final float[] RECTANGLE_VERTICES = {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
    // The texture's first row (the image's top row) goes to the top of the quad.
    private static final float[] RECTANGLE_TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final FloatBuffer vertices;
    private final FloatBuffer texCoords;
    private final int vertexCount;

    public ShapeGeometry(ShapeType type) {
        vertices = toBuffer(RECTANGLE_VERTICES);
        texCoords = toBuffer(RECTANGLE_TEX_COORDS);
        vertexCount = RECTANGLE_VERTICES.length / 2;
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public FloatBuffer getVertices() {
        return vertices;
    }

    public FloatBuffer getTexCoords() {
        return texCoords;
    }

    public int getVertexCount() {
        return vertexCount;
    }
}

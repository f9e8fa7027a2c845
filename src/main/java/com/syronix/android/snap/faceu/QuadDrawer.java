/*
 * Holds one textured shape's size, position, anchor offset, rotation and texture id, and draws it
 * with a TextureHolder's program. The setters only store values. draw rebuilds the model matrix,
 * multiplies it into mvp, binds the texture on unit 0, feeds the ShapeGeometry buffers, draws a
 * triangle strip and unbinds. It needs a current GL context.
 */
package com.syronix.android.snap.faceu;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Draws a textured shape: model = T(position) * Rx * Ry * Rz * T(offset) * S(size), so the image
 * turns about its anchor, and MVP = projection * model.
 */
public class QuadDrawer {
    private final ShapeGeometry shape;
    private float width = 1f, height = 1f;
    private float x, y;
    private float offsetX, offsetY;
    private float rotX, rotY, rotZ;
    private int textureId;
    /**
     * Reused on every call, so the array that getModelMatrix returns changes at the next call.
     */
    private final float[] model = new float[16];
    private final float[] mvp = new float[16];

    public QuadDrawer(ShapeGeometry shape) {
        this.shape = shape;
    }

    public void setSize(float w, float h) {
        width = w;
        height = h;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setOffset(float dx, float dy) {
        offsetX = dx;
        offsetY = dy;
    }

    public void setTexture(int textureId) {
        this.textureId = textureId;
    }

    public void setRotation(float xDeg, float yDeg, float zDeg) {
        rotX = xDeg;
        rotY = yDeg;
        rotZ = zDeg;
    }

    /** The model matrix for the current size, position, offset and rotation. */
    public float[] getModelMatrix() {
        // Each Matrix call post-multiplies, so the last one acts first on a vertex. Example: size
        // 100x50, offset (0,25), rotZ 90: corner (0.5,0.5) becomes (50,25), then (50,50), then
        // (-50,50), then moves by (x,y).
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, x, y, 0f);
        Matrix.rotateM(model, 0, rotX, 1f, 0f, 0f);
        Matrix.rotateM(model, 0, rotY, 0f, 1f, 0f);
        Matrix.rotateM(model, 0, rotZ, 0f, 0f, 1f);
        Matrix.translateM(model, 0, offsetX, offsetY, 0f);
        Matrix.scaleM(model, 0, width, height, 1f);
        return model;
    }

    public void draw(TextureHolder holder, float[] projection) {
        Matrix.multiplyMM(mvp, 0, projection, 0, getModelMatrix(), 0);
        holder.use();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(holder.getGlTarget(), textureId);
        // The sampler reads unit 0, the unit made active above.
        GLES20.glUniform1i(holder.samplerLocation, 0);
        GLES20.glUniformMatrix4fv(holder.mvpLocation, 1, false, mvp, 0);
        GLES20.glEnableVertexAttribArray(holder.positionLocation);
        // A stride of 8 bytes means two tightly packed floats per vertex.
        GLES20.glVertexAttribPointer(holder.positionLocation, 2, GLES20.GL_FLOAT, false, 8, shape.getVertices());
        GLES20.glEnableVertexAttribArray(holder.texCoordLocation);
        GLES20.glVertexAttribPointer(holder.texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, shape.getTexCoords());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, shape.getVertexCount());
        GLES20.glDisableVertexAttribArray(holder.positionLocation);
        GLES20.glDisableVertexAttribArray(holder.texCoordLocation);
        GLES20.glBindTexture(holder.getGlTarget(), 0);
    }
}

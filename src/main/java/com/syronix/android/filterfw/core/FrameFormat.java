package com.syronix.android.filterfw.core;

/**
 * Size, colour space and target of a frame.
 */
public class FrameFormat {
    protected int width;
    protected int height;
    protected int colorspace;
    protected int target;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

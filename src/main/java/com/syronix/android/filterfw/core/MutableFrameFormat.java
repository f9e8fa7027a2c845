/*
 * A frame format whose size, colour space and target are all set through its constructor.
 */
package com.syronix.android.filterfw.core;

public class MutableFrameFormat extends FrameFormat {
    public MutableFrameFormat(int width, int height, int colorspace, int target) {
        this.width = width;
        this.height = height;
        this.colorspace = colorspace;
        this.target = target;
    }
}

/*
 * Base for frames: keeps the format given at construction, which describes size and layout.
 */
package com.syronix.android.filterfw.core;

public abstract class Frame {
    private final FrameFormat format;

    protected Frame(FrameFormat format) {
        this.format = format;
    }

    public FrameFormat getFormat() {
        return format;
    }
}

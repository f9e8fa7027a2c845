/*
 * Builds a frame format from width, height, colour space and target through MutableFrameFormat's
 * constructor.
 */
package com.syronix.android.filterfw.format;

import com.syronix.android.filterfw.core.MutableFrameFormat;

public class ImageFormat {
    public static MutableFrameFormat create(int width, int height, int colorspace, int target) {
        return new MutableFrameFormat(width, height, colorspace, target);
    }
}

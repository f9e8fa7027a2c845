package com.syronix.android.snap.faceswap.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/**
 * Picks the H.264 encoder that takes the colour format a recording feeds it.
 */
public class EncoderSupport {
    private static String codecName;

    /**
     * Returns the name of an H.264 encoder that accepts colorFormat, or null when none does. The
     * choice is kept for VideoEncoder.
     */
    public static String prepare(int colorFormat) {
        codecName = null;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    continue;
                }
                for (int format : info.getCapabilitiesForType(type).colorFormats) {
                    if (format == colorFormat) {
                        codecName = info.getName();
                        return codecName;
                    }
                }
            }
        }
        return null;
    }

    static String getCodecName() {
        return codecName;
    }
}

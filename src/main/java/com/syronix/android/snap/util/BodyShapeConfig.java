package com.syronix.android.snap.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Shared constants and working folders of the camera modules. The folders are set from the
 * application context by init (AppImpl.onCreate); each folder path ends with a separator.
 */
public class BodyShapeConfig {

    /** What a gallery or camera is opened for; sent as the intent extra "type". */
    public enum CaptureType {
        FACESWAP, DIY, AIVIDEO
    }

    /** Module key of the sticker module (message obj and catalogue request key). */
    public static final String MODULE_KEY = "faceu";

    /** Body reshape keys in slider order: whole body, stature, legs, waist. */
    public static final String[] BODY_SHAPE_LEVELS = {"all_body_level", "body_stature_level",
            "body_thin_leg_level", "body_thin_waist_level"};
    public static final int[] DEFAULT_LEVELS = {50, 0, 0, 0};
    public static final String[] RESHAPE_KEYS = BODY_SHAPE_LEVELS;
    public static final int[] RESHAPE_DEFAULTS = DEFAULT_LEVELS;

    public static final Bitmap.CompressFormat SAVE_FORMAT = Bitmap.CompressFormat.JPEG;

    /** Working cache of the camera (cleared by the settings). */
    public static String cachePath;
    /** Recorded video segments, one file per index. */
    public static String videoCacheDir;
    public static String VIDEO_SEGMENT_DIR;
    /** The recorded video before it is composed. */
    public static String videoFilePath;

    public static void init(Context context) {
        String base = context.getCacheDir().getAbsolutePath();
        cachePath = base + File.separator + "snap_cache" + File.separator;
        videoCacheDir = base + File.separator + "video_segments" + File.separator;
        VIDEO_SEGMENT_DIR = videoCacheDir;
        videoFilePath = base + File.separator + "video_record.mp4";
    }
}

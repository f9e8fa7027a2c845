package com.syronix.android.snap.util;

import android.os.Environment;

import java.io.File;

/**
 * Public folders the camera writes its photos, videos and GIFs to.
 */
public class StoragePaths {
    public static final String PHOTO_DIR = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM), "Camera").getAbsolutePath() + File.separator;

    public static final String VIDEO_DIR = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MOVIES), "Camera").getAbsolutePath() + File.separator;

    /** The file a recorded video is shown from before it is saved under a name of its own. */
    public static final String VIDEO_PATH = VIDEO_DIR + "preview.mp4";
}

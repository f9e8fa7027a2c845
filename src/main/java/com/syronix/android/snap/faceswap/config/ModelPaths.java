package com.syronix.android.snap.faceswap.config;

import android.content.Context;

import java.io.File;

/**
 * Where material and models live on disk. Downloaded material sits under the cache directory,
 * which "clear cache" deletes as a whole.
 */
public class ModelPaths {

    /** Downloaded material (stickers); deleted by the settings' clear cache. */
    public static String getCacheDir(Context context) {
        return new File(context.getFilesDir(), "material").getAbsolutePath();
    }

    /** One sub-directory per downloaded item, named by its id_ct. */
    public static String getItemDir(Context context) {
        return getCacheDir(context) + File.separator + "items";
    }

    /** Same folder as getItemDir: the favourite stickers are downloaded items. */
    public static String getStickerDir(Context context) {
        return getItemDir(context);
    }

    /** Items shipped with the app, copied out of the assets. */
    public static String getLocalItemDir(Context context) {
        return new File(context.getFilesDir(), "local_items").getAbsolutePath();
    }

    /** Detector model files. */
    public static String getModelDir(Context context) {
        return new File(context.getFilesDir(), "models").getAbsolutePath();
    }

    public static String getModelPath(Context context) {
        return getModelDir(context);
    }
}

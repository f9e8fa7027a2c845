/*
 * Fetches lists from the material server and keeps cached copies on disk as JSON files. The
 * request methods pass a path and parameter pairs to MaterialServer and hand each result back
 * together with the key and tag they were given. The save and load methods turn lists to and from
 * JSON, under a file name built from the cache key, a kind prefix and an id. Reads and writes lock
 * on the class, so a read never overlaps a write made through this class.
 */
package com.syronix.android.snap.data;

import android.content.Context;

import com.bralefen.camera.material.MaterialServer;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syronix.android.snap.faceswap.config.ModelPaths;
import com.syronix.android.snap.model.ImageData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker catalogue: the "os" requests to the material server, and the cache of category
 * and item lists (JSON files under the material cache, keyed by cache key and id).
 */
public class StickerRepository {

    /**
     * key and tag are the values given with the request, so a caller with several requests in
     * flight can tell which list arrived.
     */
    public interface ItemLoadCallback<T> {
        void onSuccess(String key, List<T> result, int tag);

        void onFailure(String key);
    }

    /**
     * A TypeToken keeps the element type that erasure drops, so Gson builds TabCategory objects
     * instead of maps.
     */
    private static final Type CATEGORY_LIST = new TypeToken<List<TabCategory>>() {
    }.getType();
    private static final Type ITEM_LIST = new TypeToken<List<FaceItemBean>>() {
    }.getType();

    public static void requestOsCategories(final String moduleKey, final ItemLoadCallback<TabCategory> callback) {
        // The module key is echoed back as the key; the tag is always 0.
        request("/sticker/category", new String[]{"module", moduleKey}, TabCategory.class, moduleKey, 0, callback);
    }

    public static void requestHotItems(String moduleKey, ItemLoadCallback<FaceItemBean> callback, int count) {
        // The count is sent as a parameter and also echoed back as the tag.
        request("/sticker/hot", new String[]{"module", moduleKey, "count", String.valueOf(count)}, FaceItemBean.class, moduleKey, count, callback);
    }

    public static void requestItems(String sid, boolean os, ItemLoadCallback<FaceItemBean> callback, int count) {
        // The sid is both a parameter and the echoed key; the os flag does not change the request.
        request("/sticker/items", new String[]{"sid", sid, "count", String.valueOf(count)}, FaceItemBean.class, sid, count, callback);
    }

    private static <T> void request(String path, String[] params, Class<T> type, final String key, final int tag, final ItemLoadCallback<T> callback) {
        MaterialServer.requestList(path, params, type, new MaterialServer.ListCallback<T>() {
            @Override
            public void onList(List<T> list) {
                callback.onSuccess(key, list, tag);
            }

            @Override
            public void onError() {
                callback.onFailure(key);
            }
        });
    }

    /**
     * Written to lists/<cacheKey>_categories<id>.json under the model cache directory.
     */
    public static void saveCategories(Context context, String id, List<TabCategory> categories, String cacheKey) {
        write(file(context, cacheKey, "categories" + id), new Gson().toJson(categories, CATEGORY_LIST));
    }

    /** The cached categories, or null when none were saved. */
    public static List<TabCategory> loadCategories(Context context, String id, String cacheKey) {
        // A missing or unreadable file makes read return null, and Gson turns a null string into a
        // null list.
        return new Gson().fromJson(read(file(context, cacheKey, "categories" + id)), CATEGORY_LIST);
    }

    /** Saves a list of ImageData<FaceItemBean> (the favourites under "-1"). */
    public static void saveItems(Context context, String categoryId, boolean isOs, List items, String cacheKey) {
        List<FaceItemBean> beans = new ArrayList<>();
        for (Object item : items) {
            // Each element must be an ImageData whose first item data is a FaceItemBean; anything
            // else throws ClassCastException.
            beans.add((FaceItemBean) ((ImageData) item).getItemData()[0]);
        }
        // For cacheKey "face", categoryId "12" and isOs true the file is
        // lists/face_os_items12.json.
        write(file(context, cacheKey, (isOs ? "os_items" : "items") + categoryId), new Gson().toJson(beans, ITEM_LIST));
    }

    /** The cached items as ImageData<FaceItemBean>, or null when none were saved. */
    public static List<ImageData> loadItems(Context context, String categoryId, boolean isOs, String cacheKey) {
        List<FaceItemBean> beans = new Gson().fromJson(read(file(context, cacheKey, (isOs ? "os_items" : "items") + categoryId)), ITEM_LIST);
        if (beans == null) {
            return null;
        }
        List<ImageData> items = new ArrayList<>();
        for (FaceItemBean bean : beans) {
            // Each bean is wrapped in a new ImageData, the reverse of the unwrapping in saveItems.
            ImageData<FaceItemBean> info = new ImageData<>();
            info.setItemData(bean);
            items.add(info);
        }
        return items;
    }

    private static File file(Context context, String cacheKey, String name) {
        return new File(ModelPaths.getCacheDir(context), "lists" + File.separator + cacheKey + "_" + name + ".json");
    }

    private static synchronized void write(File file, String json) {
        // Creates the lists directory on first use; a failed write is only printed.
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static synchronized String read(File file) {
        // A missing file gives null, not an empty string.
        if (!file.isFile()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            char[] buf = new char[4096];
            int n;
            // Appends characters until read returns -1 at end of stream.
            while ((n = reader.read(buf)) > 0) {
                text.append(buf, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }
}

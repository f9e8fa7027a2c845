package com.syronix.android.snap.data;

import android.content.Context;

import com.bralefen.camera.model.TabCategory;
import com.syronix.android.snap.faceswap.settings.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which catalogue lists were fetched in this process, and a module's cached categories with
 * whether they changed since the module last asked.
 */
public class ModelManager {

    public interface CategoryCallback {
        void onResult(boolean hasChanged, List<TabCategory> categories);
    }

    private static ModelManager instance;
    private final Set<String> loaded = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized ModelManager getInstance() {
        if (instance == null) {
            instance = new ModelManager();
        }
        return instance;
    }

    public boolean isLoaded(String key) {
        return loaded.contains(key);
    }

    public void setLoaded(String key, boolean isLoaded) {
        if (isLoaded) {
            loaded.add(key);
        } else {
            loaded.remove(key);
        }
    }

    /**
     * Answers with the cached categories of the module (the "os" list and the list under
     * cacheKey) and whether that set differs from the one answered last time.
     */
    public void loadCategories(Context context, String moduleKey, CategoryCallback callback, String cacheKey) {
        List<TabCategory> categories = new ArrayList<>();
        List<TabCategory> os = StickerRepository.loadCategories(context, "", "faceu_os_tab");
        if (os != null) {
            categories.addAll(os);
        }
        List<TabCategory> cached = StickerRepository.loadCategories(context, "", cacheKey);
        if (cached != null) {
            categories.addAll(cached);
        }
        StringBuilder signature = new StringBuilder();
        for (TabCategory category : categories) {
            signature.append(category.getCid()).append('/').append(category.getSid()).append(';');
        }
        SettingsStore store = SettingsStore.getInstance(context);
        String key = "model_categories_" + moduleKey + "_" + cacheKey;
        boolean hasChanged = !signature.toString().equals(store.getString(key, "", SettingsStore.SettingScope.CACHE));
        store.putString(key, signature.toString(), SettingsStore.SettingScope.CACHE);
        callback.onResult(hasChanged, categories);
    }

    /** Forgets what was fetched, so the catalogue is fetched again. */
    public void clearCache() {
        loaded.clear();
    }
}

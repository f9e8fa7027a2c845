/*
 * Fetches the category tabs from the material server's /faceu/category path with no parameters.
 * The server's list goes unchanged to a GetCategoryCallBack's success, and a failure goes to its
 * failed.
 */
package com.bralefen.camera.material;

import android.content.Context;

import com.bralefen.camera.model.TabCategory;

import java.util.List;

/** The domestic sticker categories of the material server. */
public class FaceuCategoryManager {
    private static FaceuCategoryManager instance;
    private final Context context;

    private FaceuCategoryManager(Context context) {
        this.context = context;
    }

    /**
     * One instance is shared: the context of the first call is kept, and contexts passed later are
     * ignored.
     */
    public static synchronized FaceuCategoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new FaceuCategoryManager(context);
        }
        return instance;
    }

    public void asyncGetCategory(final GetCategoryCallBack<TabCategory> callBack) {
        // The answer is parsed into TabCategory objects.
        MaterialServer.requestList("/faceu/category", new String[0], TabCategory.class, new MaterialServer.ListCallback<TabCategory>() {
            @Override
            public void onList(List<TabCategory> list) {
                callBack.success(list);
            }

            @Override
            public void onError() {
                callBack.failed();
            }
        });
    }
}

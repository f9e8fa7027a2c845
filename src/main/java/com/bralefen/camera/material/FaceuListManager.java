/*
 * Fetches the sticker items of one category from /faceu/list, sending the category id as the cid
 * parameter. The result goes to a GetListCallBack together with the local cache directory as the
 * material root, on success and on failure alike.
 */
package com.bralefen.camera.material;

import android.content.Context;

import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.detail.GetListCallBack;
import com.syronix.android.snap.faceswap.config.ModelPaths;

import java.util.List;

/** The stickers of one domestic category of the material server. */
public class FaceuListManager {
    private static FaceuListManager instance;
    private final Context context;

    private FaceuListManager(Context context) {
        this.context = context;
    }

    /**
     * One instance is shared: the context of the first call is kept, and contexts passed later are
     * ignored.
     */
    public static synchronized FaceuListManager getInstance(Context context) {
        if (instance == null) {
            instance = new FaceuListManager(context);
        }
        return instance;
    }

    /** The material root handed back with the list: where downloaded items go. */
    private String getRootPath() {
        return ModelPaths.getCacheDir(context);
    }

    public void asyncGetFaceuList(String cid, final GetListCallBack callBack) {
        // Items are parsed as FaceItemBean, so the untyped list handed on holds FaceItemBean
        // objects.
        MaterialServer.requestList("/faceu/list", new String[]{"cid", cid}, FaceItemBean.class, new MaterialServer.ListCallback<FaceItemBean>() {
            @Override
            public void onList(List<FaceItemBean> list) {
                // The root is computed when the answer arrives, from the context kept by the first
                // getInstance call.
                callBack.success(getRootPath(), list);
            }

            @Override
            public void onError() {
                callBack.failed(getRootPath());
            }
        });
    }
}

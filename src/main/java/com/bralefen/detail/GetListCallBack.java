package com.bralefen.detail;

import java.util.List;

/** The answer to a sticker list request: the material root and the items (FaceItemBean). */
public interface GetListCallBack {
    void success(String rootPath, List list);

    void failed(String rootPath);
}

/*
 * Receives a category list on success, or a bare failure notice.
 */
package com.bralefen.camera.material;

import java.util.List;

public interface GetCategoryCallBack<T> {
    void success(List<T> list);

    void failed();
}

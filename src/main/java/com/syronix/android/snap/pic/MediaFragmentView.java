package com.syronix.android.snap.pic;

import android.content.Context;

import com.syronix.android.snap.pics.MediaItem;
import com.syronix.android.snap.pics.PicFragmentView;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo browser's grid: images and videos. After a delete it drops the cell and tells the
 * delete callback.
 */
public class MediaFragmentView extends PicFragmentView {
    private DeleteCallback deleteCallback;

    public interface DeleteCallback {
        /** called after removeItem dropped a deleted item */
        void onDelete();
    }

    public MediaFragmentView(Context context, PicFragmentListener listener) {
        super(context, listener, true);
    }

    public void setDeleteBack(DeleteCallback callback) {
        deleteCallback = callback;
    }

    /**
     * A copy of the items on screen, in grid order.
     */
    public List<MediaItem> getAlbumData() {
        return new ArrayList<>(items);
    }

    public void removeItem(MediaItem item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            getAdapter().notifyItemRemoved(index);
        }
        if (deleteCallback != null) {
            deleteCallback.onDelete();
        }
    }
}

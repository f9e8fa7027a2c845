package com.syronix.android.snap.pics;

import android.net.Uri;

/**
 * One media-store row. width and height are the stored ones, before orientation is applied;
 * orientation is in degrees. Two items are equal when they name the same file, so an item can be
 * removed from every album that holds it.
 */
public class MediaItem {
    public long id;
    /** content uri of the row, used to delete it */
    public Uri uri;
    public String path;
    public int width;
    public int height;
    public int orientation;
    /** seconds since the epoch */
    public long dateModified;

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaItem && path != null && path.equals(((MediaItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}

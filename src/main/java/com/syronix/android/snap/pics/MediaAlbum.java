package com.syronix.android.snap.pics;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder of media, or at index 0 of a loaded list the album of all media. uri identifies the
 * album for PicFragmentView.showAlbum.
 */
public class MediaAlbum {
    public Uri uri;
    public String title;
    public List<MediaItem> items = new ArrayList<>();

    public MediaAlbum(Uri uri, String title) {
        this.uri = uri;
        this.title = title;
    }
}

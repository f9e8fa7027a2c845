package com.syronix.android.snap.pics;

/**
 * An image row; its size and orientation come from the media store. Other items are videos.
 */
public class ImageItem extends MediaItem {
}

/*
 * Shows a gallery with a single MediaFragmentView page. Picking an item opens a MediaViewer
 * overlay inside gallery_main, sized to the screen width and the item's aspect ratio, and locks
 * the drawer closed. Back, or destroying the activity, removes and releases the viewer. Back
 * closes it with a hide animation first and unlocks the drawer when that ends. removeMedia takes a
 * deleted item out of every album and out of the page's list.
 */
package com.syronix.android.snap.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RelativeLayout;

import com.syronix.android.aiphoto.R;
import com.syronix.android.snap.util.ScreenUtils;
import com.syronix.android.snap.faceswap.media.ImageInfo;
import com.syronix.android.snap.model.MyPagerAdapter;
import com.syronix.android.snap.pic.MediaFragmentView;
import com.syronix.android.snap.pic.MediaViewer;
import com.syronix.android.snap.pics.ImageItem;
import com.syronix.android.snap.pics.MediaAlbum;
import com.syronix.android.snap.pics.MediaItem;

import java.util.Iterator;

public class PhotoGalleryActivity extends GalleryActivity {
    private MediaViewer viewer;
    private RelativeLayout galleryContainer;
    private MediaFragmentView.DeleteCallback deleteCallback = new MediaFragmentView.DeleteCallback() {
        @Override
        public void onDelete() {
            // Reselects with a null album and 0 to refresh the list after a delete. When only one
            // album is left, the empty view is shown.
            picAdapter.getAlbumListener().onAlbumSelected(null, 0);
            if (pics.size() == 1) {
                showEmptyView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        galleryContainer = (RelativeLayout) findViewById(R.id.gallery_main);
        adjustTitleWidth();
    }

    @Override
    protected void setupPager() {
        super.setupPager();
        // Drops the pages the superclass set up, so the images page is always at index 0.
        // onPicChosen, removeMedia and scrollMediaTo read it from there.
        fragmentViews.clear();
        MediaFragmentView fragmentImages = new MediaFragmentView(this, this);
        fragmentImages.setDeleteBack(deleteCallback);
        fragmentViews.add(fragmentImages);
        pagerAdapter = new MyPagerAdapter(fragmentViews);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onPicChosen(MediaItem item, int[] location) {
        // A non-null viewer means one is open or still closing, so further picks are ignored until
        // it is released.
        if (viewer == null) {
            MediaFragmentView fragment = (MediaFragmentView) fragmentViews.get(0);
            viewer = new MediaViewer(this, item, fragment.getAlbumData());
            galleryContainer.addView(viewer.getView());
            Uri originalUri = Uri.parse("file://" + item.path);
            int maxWidth = ScreenUtils.getScreenWidth(this);
            if (item instanceof ImageItem) {
                // For example, a 4000×3000 image on a 1080-pixel-wide screen gives a ratio of 0.75
                // and a height of 810. With orientation 90 the ratio is 1.333 and the height is
                // 1440.
                float ratio = (float) item.height / (float) item.width;
                // rotated images swap width and height
                if (item.orientation % 180 != 0)
                    ratio = (float) item.width / (float) item.height;
                viewer.show(originalUri, maxWidth, (int) (maxWidth * ratio), location, galleryContainer.getMeasuredHeight());
            } else {
                // Non-image items have their dimensions read from the file.
                ImageInfo info = new ImageInfo(item.path);
                viewer.show(originalUri, maxWidth, (int) (info.getHeight() * 1.0F / info.getWidth() * maxWidth), location, galleryContainer.getMeasuredHeight());
            }
            // Stays locked while the viewer is open; the hide callback in closeViewer unlocks it.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    protected void onStop() {
        if (viewer != null) {
            viewer.pause();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewer != null) {
            // Releases a viewer that was still open when the activity ended.
            galleryContainer.removeView(viewer.getView());
            viewer.release();
            viewer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open viewer before it can leave the activity.
        if (closeViewer()) {
            return;
        }
        super.onBackPressed();
    }

    public void removeMedia(MediaItem item) {
        if (pics != null) {
            synchronized (pics) {
                // Expects at least one album. The first one is the full album and is kept even
                // when empty; any later album is dropped once it holds no items.
                Iterator<MediaAlbum> iterator = pics.iterator();
                MediaAlbum fullAlbum = iterator.next();
                fullAlbum.items.remove(item);
                while (iterator.hasNext()) {
                    MediaAlbum album = iterator.next();
                    album.items.remove(item);
                    if (album.items.isEmpty()) {
                        iterator.remove();
                    }
                }
                picAdapter.notifyDataSetChanged();
            }
        }
        if (fragmentViews.size() > 0) {
            ((MediaFragmentView) fragmentViews.get(0)).removeItem(item);
        }
    }

    private boolean closeViewer() {
        // Returns true when back was consumed, whether the viewer is mid-animation or a hide was
        // just started. Returns false when no viewer is visible.
        if (viewer != null && viewer.getView().getVisibility() == View.VISIBLE) {
            if (viewer.isAnimating()) {
                return true;
            }
            viewer.hide(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Checks again because onDestroy may already have released the viewer before
                    // the animation ended.
                    if (viewer != null) {
                        galleryContainer.removeView(viewer.getView());
                        viewer.release();
                        viewer = null;
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                }
            });
            return true;
        }
        return false;
    }

    public void scrollMediaTo(int position) {
        MediaFragmentView fragment = (MediaFragmentView) fragmentViews.get(0);
        fragment.scrollToPosition(position);
    }
}

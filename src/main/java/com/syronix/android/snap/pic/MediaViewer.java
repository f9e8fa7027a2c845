/*
 * Shows an album full screen in a ViewPager, one page per item, and animates the pager in from the
 * tapped grid cell and fades it out on close. Each page decodes a bitmap sized to the screen width
 * and, for a video, overlays a play label that swaps in a VideoView. The single playing VideoView
 * is shared state: page changes, hide, delete and release all pause or stop it. The animating flag
 * blocks deletes while the open or close animation runs, and deletes keep the pager list, the
 * file, the media store and the gallery activity in step.
 */
package com.syronix.android.snap.pic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.syronix.android.common.R;
import com.syronix.android.snap.activity.PhotoGalleryActivity;
import com.syronix.android.snap.faceswap.media.ImageInfo;
import com.syronix.android.snap.pics.ImageItem;
import com.syronix.android.snap.pics.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over an album, opened over the grid with a zoom from the tapped thumbnail.
 * Images show at screen width; a video shows its first frame and plays on a tap. Delete removes
 * the file and its media-store row and tells the gallery; paging scrolls the grid along.
 */
public class MediaViewer {
    /**
     * Length in milliseconds of both the zoom in and the fade out.
     */
    private static final long ANIMATION_MS = 250;
    private final PhotoGalleryActivity activity;
    private final List<MediaItem> items;
    private final View view;
    private final ViewPager pager;
    private final int screenWidth;
    /**
     * The most recent VideoView created by a play tap, or null; pause and release act only on this
     * one.
     */
    private VideoView playing;
    private boolean animating;

    public MediaViewer(PhotoGalleryActivity activity, MediaItem current, List<MediaItem> album) {
        this.activity = activity;
        // The album is copied and the current item is put first when missing, so indexOf(current)
        // below is never -1.
        items = new ArrayList<>(album);
        if (!items.contains(current)) {
            items.add(0, current);
        }
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        view = LayoutInflater.from(activity).inflate(R.layout.media_viewer, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setVisibility(View.GONE);
        pager = view.findViewById(R.id.viewer_pager);
        pager.setAdapter(new MediaPagerAdapter());
        pager.setCurrentItem(items.indexOf(current), false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A video keeps playing off screen unless paused when the user swipes away.
                pause();
                // Keeps the grid behind the viewer scrolled to the page now shown, by pager
                // position.
                MediaViewer.this.activity.scrollMediaTo(position);
            }
        });
        view.findViewById(R.id.viewer_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCurrent();
            }
        });
    }

    public View getView() {
        return view;
    }

    /**
     * Opens the viewer: the picture grows from location ({x, y, width, height} in the window) to
     * width x height, centred in a container containerHeight tall.
     */
    public void show(Uri uri, int width, int height, int[] location, int containerHeight) {
        view.setVisibility(View.VISIBLE);
        float scaleX = 1f;
        float scaleY = 1f;
        float x = 0f;
        float y = 0f;
        if (location != null && location.length >= 4 && width > 0 && height > 0) {
            int[] origin = new int[2];
            if (view.getParent() != null) {
                ((View) view.getParent()).getLocationInWindow(origin);
            }
            // Starts the pager scaled to the thumbnail's size and moved to its position, with
            // pivot at its top-left corner, then animates back to full size at zero offset. The
            // picture sits top pixels down in the container, so after scaling it starts top *
            // scaleY lower, which is taken off y. Example: location {100, 400, 270, 270}, width
            // 1080, height 1440, container 1920, origin (0, 0): top = 240, scaleX = 0.25, scaleY =
            // 0.1875, x = 100, y = 400 - 45 = 355.
            int top = Math.max(0, (containerHeight - height) / 2);
            scaleX = location[2] / (float) width;
            scaleY = location[3] / (float) height;
            x = location[0] - origin[0];
            y = location[1] - origin[1] - top * scaleY;
        }
        pager.setPivotX(0);
        pager.setPivotY(0);
        start(ObjectAnimator.ofPropertyValuesHolder(pager,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scaleX, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scaleY, 1f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, x, 0f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, y, 0f)), null);
    }

    /**
     * Fades the viewer out; listener hears the end after the viewer is hidden.
     */
    public void hide(Animator.AnimatorListener listener) {
        pause();
        start(ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f), listener);
    }

    private void start(Animator animator, Animator.AnimatorListener listener) {
        animating = true;
        // A non-null listener marks the close animation; only then is the viewer made GONE at the
        // end. The internal listener is added first so the caller's listener runs after the view
        // is hidden.
        final boolean hiding = listener != null;
        animator.setDuration(ANIMATION_MS);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (hiding) {
                    view.setVisibility(View.GONE);
                }
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    public boolean isAnimating() {
        return animating;
    }

    public void pause() {
        if (playing != null && playing.isPlaying()) {
            playing.pause();
        }
    }

    public void release() {
        if (playing != null) {
            playing.stopPlayback();
            playing = null;
        }
        // Detaching the adapter removes the pages through destroyItem.
        pager.setAdapter(null);
    }

    private void deleteCurrent() {
        int position = pager.getCurrentItem();
        // Ignored during the open or close animation and when the pager has no valid page.
        if (animating || position < 0 || position >= items.size()) {
            return;
        }
        MediaItem item = items.get(position);
        // Playback is paused before its file is deleted.
        pause();
        new File(item.path).delete();
        if (item.uri != null) {
            activity.getContentResolver().delete(item.uri, null, null);
        }
        // The gallery drops the item before the pager is told, so both lists change together;
        // POSITION_NONE then makes every page rebuild from the shortened list.
        activity.removeMedia(item);
        items.remove(position);
        pager.getAdapter().notifyDataSetChanged();
        if (items.isEmpty()) {
            // nothing left to show: close the way back does
            activity.onBackPressed();
        }
    }

    /** Displayed height at screen width, as PhotoGalleryActivity computes it. */
    private int displayHeight(MediaItem item) {
        if (item instanceof ImageItem) {
            // Stored sizes are before rotation, so for 90 or 270 degrees width and height swap.
            // Example: stored 4000 x 3000 at 90 degrees, screen 1080: ratio 4000 / 3000, height
            // 1440.
            float ratio = item.orientation % 180 != 0 ? item.width / (float) item.height : item.height / (float) item.width;
            return (int) (screenWidth * ratio);
        }
        ImageInfo info = new ImageInfo(item.path);
        // A video whose width cannot be read gets a square page.
        return info.getWidth() > 0 ? (int) (info.getHeight() * 1.0F / info.getWidth() * screenWidth) : screenWidth;
    }

    private Bitmap decode(MediaItem item) {
        if (!(item instanceof ImageItem)) {
            return new ImageInfo(item.path).getThumbnail(screenWidth);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The side that ends up horizontal after rotation. The sample size doubles while the next
        // step would still be at least the screen width, so the decode never falls below it.
        // Example: side 4000, screen 1080: 2000 >= 1080 gives 2; 1000 < 1080 stops, so the bitmap
        // is 2000 wide.
        int side = item.orientation % 180 != 0 ? item.height : item.width;
        while (side / (options.inSampleSize * 2) >= screenWidth) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = ImageInfo.decodeFile(item.path, options);
        if (bitmap != null && item.orientation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(item.orientation);
            // Rotated copy so the bitmap shows upright; the displayed height from displayHeight
            // already assumes this.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    private class MediaPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View page, @NonNull Object object) {
            // Each page view is its own key object, as instantiateItem returns the page.
            return page == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Makes every page be destroyed and recreated on notifyDataSetChanged, so pages after
            // a deleted item do not keep showing their old item.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final MediaItem item = items.get(position);
            final FrameLayout page = new FrameLayout(container.getContext());
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(decode(item));
            page.addView(image, new FrameLayout.LayoutParams(screenWidth, displayHeight(item), Gravity.CENTER));
            // A video page shows its still frame first; the play label sits centred over it.
            if (!(item instanceof ImageItem)) {
                final TextView play = new TextView(container.getContext());
                play.setText(R.string.gallery_play);
                play.setTextColor(Color.WHITE);
                play.setBackgroundColor(0x80000000);
                play.setPadding(24, 12, 24, 12);
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        play.setVisibility(View.GONE);
                        // The VideoView is laid over the still frame at the same size and becomes
                        // the shared playing reference.
                        playing = new VideoView(v.getContext());
                        page.addView(playing, new FrameLayout.LayoutParams(screenWidth, displayHeight(item), Gravity.CENTER));
                        playing.setVideoPath(item.path);
                        playing.start();
                    }
                });
                page.addView(play, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}

package com.syronix.android.snap.pics;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.snap.faceswap.media.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnail grid of one album. load queries the media store off the main thread, newest first,
 * and groups the rows into albums: index 0 holds all media, then one album per folder. The
 * listener hears about each step on the main thread.
 */
public class PicFragmentView extends RecyclerView {
    /** uri of the album of all media; a folder's album adds its path to it */
    public static final Uri ALL_MEDIA_URI = MediaStore.Files.getContentUri("external");
    private static final int SPAN_COUNT = 4;
    /** media-store reads, kept apart so that a load never waits behind thumbnail decoding */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    private static final ExecutorService DECODER = Executors.newFixedThreadPool(2);
    private static final LruCache<String, Bitmap> THUMBNAILS = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public interface PicFragmentListener {
        /** a load starts */
        void onPicFragmentReady();

        /** the media store was read; albums.get(startIndex) is the album shown */
        void onPicsLoaded(List<MediaAlbum> albums, int startIndex);

        /** the grid was reset to a freshly loaded album */
        void onFragmentDismissed();

        /** a thumbnail was tapped; frame is its {x, y, width, height} in the window */
        void onPicChosen(MediaItem item, int[] frame);
    }

    protected PicFragmentListener listener;
    /** true: videos are listed with the images */
    private final boolean withVideo;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int cellSize;
    /** albums of the last load */
    protected List<MediaAlbum> albums = new ArrayList<>();
    /** items of the album on screen */
    protected List<MediaItem> items = new ArrayList<>();
    private int loadCount;

    public PicFragmentView(Context context, PicFragmentListener listener, boolean withVideo) {
        super(context);
        this.listener = listener;
        this.withVideo = withVideo;
        cellSize = context.getResources().getDisplayMetrics().widthPixels / SPAN_COUNT;
        setLayoutManager(new GridLayoutManager(context, SPAN_COUNT));
        setAdapter(new GridAdapter());
    }

    /**
     * Reads the media store again (refresh) or reuses the last reading, then shows the album with
     * the uri of the given one, or all media when it is null or gone.
     */
    public void load(boolean refresh, MediaAlbum album) {
        if (listener == null) {
            return;
        }
        listener.onPicFragmentReady();
        final Uri wanted = album == null ? null : album.uri;
        final int count = ++loadCount;
        if (!refresh && !albums.isEmpty()) {
            onLoaded(albums, wanted);
            return;
        }
        final Context context = getContext().getApplicationContext();
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                final List<MediaAlbum> result = queryAlbums(context);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (count == loadCount && listener != null) {
                            onLoaded(result, wanted);
                        }
                    }
                });
            }
        });
    }

    private void onLoaded(List<MediaAlbum> result, Uri wanted) {
        albums = result;
        int index = indexOf(wanted);
        items = new ArrayList<>(result.get(Math.max(index, 0)).items);
        getAdapter().notifyDataSetChanged();
        listener.onPicsLoaded(new ArrayList<>(result), Math.max(index, 0));
        listener.onFragmentDismissed();
    }

    private int indexOf(Uri uri) {
        for (int i = 0; uri != null && i < albums.size(); i++) {
            if (uri.equals(albums.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the album of the last load that has this uri.
     */
    public void showAlbum(Uri uri) {
        int index = indexOf(uri);
        if (index < 0) {
            return;
        }
        items = new ArrayList<>(albums.get(index).items);
        getAdapter().notifyDataSetChanged();
        scrollToPosition(0);
    }

    /**
     * Stops delivering loads and drops the listener and the adapter.
     */
    public void release() {
        loadCount++;
        listener = null;
        setAdapter(null);
    }

    /**
     * Reads the image (and video) rows of the media store, newest first, and groups them by
     * folder after the album of all media.
     */
    private List<MediaAlbum> queryAlbums(Context context) {
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.ORIENTATION,
                MediaStore.MediaColumns.MIME_TYPE};
        String selection = MediaStore.MediaColumns.MIME_TYPE + " LIKE ?";
        String[] args = {"image/%"};
        if (withVideo) {
            selection += " OR " + MediaStore.MediaColumns.MIME_TYPE + " LIKE ?";
            args = new String[]{"image/%", "video/%"};
        }
        List<MediaItem> all = new ArrayList<>();
        Map<MediaItem, String[]> folderOf = new LinkedHashMap<>();
        Cursor cursor = context.getContentResolver().query(ALL_MEDIA_URI, projection, selection, args,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    boolean image = cursor.getString(8).startsWith("image/");
                    MediaItem item = image ? new ImageItem() : new MediaItem();
                    item.id = cursor.getLong(0);
                    item.uri = ContentUris.withAppendedId(image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id);
                    item.path = cursor.getString(1);
                    if (item.path == null) {
                        continue;
                    }
                    item.width = cursor.getInt(2);
                    item.height = cursor.getInt(3);
                    // a row without a modification time counts from when it was added
                    item.dateModified = cursor.isNull(4) ? cursor.getLong(5) : cursor.getLong(4);
                    item.orientation = image ? cursor.getInt(7) : 0;
                    if (item.width <= 0 || item.height <= 0) {
                        measure(item, image);
                    }
                    all.add(item);
                    File folder = new File(item.path).getParentFile();
                    String title = cursor.getString(6);
                    folderOf.put(item, new String[]{String.valueOf(folder), title != null ? title : folder.getName()});
                }
            } finally {
                cursor.close();
            }
        }
        Collections.sort(all, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                return Long.compare(b.dateModified, a.dateModified);
            }
        });
        List<MediaAlbum> result = new ArrayList<>();
        MediaAlbum allAlbum = new MediaAlbum(ALL_MEDIA_URI, context.getString(R.string.gallery_all));
        result.add(allAlbum);
        Map<String, MediaAlbum> folders = new LinkedHashMap<>();
        for (MediaItem item : all) {
            allAlbum.items.add(item);
            String[] folderInfo = folderOf.get(item);
            MediaAlbum folder = folders.get(folderInfo[0]);
            if (folder == null) {
                folder = new MediaAlbum(ALL_MEDIA_URI.buildUpon().appendQueryParameter("folder", folderInfo[0]).build(), folderInfo[1]);
                folders.put(folderInfo[0], folder);
                result.add(folder);
            }
            folder.items.add(item);
        }
        return result;
    }

    /** Reads the size from the file when the media store has none. */
    private static void measure(MediaItem item, boolean image) {
        if (image) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            ImageInfo.decodeFile(item.path, options);
            item.width = options.outWidth;
            item.height = options.outHeight;
        } else {
            // ImageInfo gives the displayed size; the rotation is already applied to it
            ImageInfo info = new ImageInfo(item.path);
            item.width = info.getWidth();
            item.height = info.getHeight();
        }
    }

    private static Bitmap decodeThumbnail(MediaItem item, int size) {
        if (!(item instanceof ImageItem)) {
            return new ImageInfo(item.path).getThumbnail(size);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.min(item.width, item.height) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = ImageInfo.decodeFile(item.path, options);
        if (bitmap != null && item.orientation % 360 != 0) {
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postRotate(item.orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Shows the item's thumbnail, about size pixels, in view: from the cache, else decoded off the
     * main thread. A view rebound to another item in the meantime keeps the other one.
     */
    static void bindThumbnail(final ImageView view, final MediaItem item, final int size) {
        final String key = item.path + "@" + size;
        view.setTag(key);
        Bitmap cached = THUMBNAILS.get(key);
        view.setImageBitmap(cached);
        if (cached != null) {
            return;
        }
        DECODER.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeThumbnail(item, size);
                if (bitmap == null) {
                    return;
                }
                THUMBNAILS.put(key, bitmap);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private class GridAdapter extends RecyclerView.Adapter<ViewHolder> implements OnClickListener {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout cell = new FrameLayout(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(cellSize, cellSize));
            cell.setPadding(1, 1, 1, 1);
            ImageView image = new ImageView(parent.getContext());
            image.setId(R.id.pic_thumbnail);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.LTGRAY);
            cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            TextView badge = new TextView(parent.getContext());
            badge.setId(R.id.pic_video_badge);
            badge.setText(R.string.gallery_video);
            badge.setTextColor(Color.WHITE);
            badge.setBackgroundColor(0x80000000);
            badge.setTextSize(10);
            cell.addView(badge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
            cell.setOnClickListener(this);
            return new ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            MediaItem item = items.get(position);
            holder.itemView.findViewById(R.id.pic_video_badge).setVisibility(item instanceof ImageItem ? GONE : VISIBLE);
            bindThumbnail((ImageView) holder.itemView.findViewById(R.id.pic_thumbnail), item, cellSize);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onClick(View v) {
            int position = getChildAdapterPosition(v);
            if (listener == null || position < 0 || position >= items.size()) {
                return;
            }
            int[] location = new int[2];
            v.getLocationInWindow(location);
            listener.onPicChosen(items.get(position), new int[]{location[0], location[1], v.getWidth(), v.getHeight()});
        }
    }
}

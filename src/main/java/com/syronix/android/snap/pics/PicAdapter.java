package com.syronix.android.snap.pics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.snap.view.adapter.ItemAdapter;
import com.syronix.android.snap.view.adapter.ItemViewHolder;

import java.util.List;

/**
 * The drawer's album list: cover, title and count per album, the selected one highlighted. Row
 * clicks go to the ItemClickListener.
 */
public class PicAdapter extends ItemAdapter<MediaAlbum> {
    private final int coverSize;

    public interface AlbumListener {
        /** shows album (null: all media) at position of the list and reloads the grid */
        void onAlbumSelected(MediaAlbum album, int position);
    }

    /**
     * Selects the row and reloads the gallery page (the PicFragmentView in the pager gallery_vp
     * of the activity this adapter was made with).
     */
    private final AlbumListener albumListener = new AlbumListener() {
        @Override
        public void onAlbumSelected(MediaAlbum album, int position) {
            setSelectedPosition(position);
            notifyDataSetChanged();
            ViewGroup pager = ((Activity) context).findViewById(R.id.gallery_vp);
            for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i) instanceof PicFragmentView) {
                    ((PicFragmentView) pager.getChildAt(i)).load(true, album);
                }
            }
        }
    };

    public PicAdapter(Context context, List<MediaAlbum> albums) {
        super(context, albums);
        coverSize = context.getResources().getDimensionPixelSize(R.dimen.gallery_album_cover);
    }

    public AlbumListener getAlbumListener() {
        return albumListener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.pic_album_item;
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position) {
        MediaAlbum album = data.get(position);
        ((TextView) holder.getView(R.id.album_title)).setText(album.title);
        ((TextView) holder.getView(R.id.album_count)).setText(String.valueOf(album.items.size()));
        ImageView cover = (ImageView) holder.getView(R.id.album_cover);
        if (album.items.isEmpty()) {
            cover.setTag(null);
            cover.setImageBitmap(null);
        } else {
            PicFragmentView.bindThumbnail(cover, album.items.get(0), coverSize);
        }
        holder.itemView.setBackgroundColor(position == getSelectedPosition() ? 0xFFE3F2FD : Color.TRANSPARENT);
    }
}

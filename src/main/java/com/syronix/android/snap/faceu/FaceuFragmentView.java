/*
 * Shows one category's stickers as a five-column grid of text cells, and turns taps and long
 * presses into applying a sticker or changing favourites. Items arrive through showItems or
 * setCategoryItems, which also find the cell of the sticker that FaceUSession reports as applied.
 * A tap on a sticker not yet on disk starts a FaceUManager download, and its callback replays the
 * tap if the same item is still at that position. Applying a sticker writes its id and path into
 * the FaceUSession singleton and tells the callback. After each change the adapter redraws every
 * cell from items, selectIndex and categoryId.
 */
package com.syronix.android.snap.faceu;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;
import com.syronix.android.faceu.R;
import com.syronix.android.snap.faceswap.config.ModelPaths;
import com.syronix.android.snap.faceu.session.FaceUSession;
import com.syronix.android.snap.model.ImageData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the sticker panel: the stickers of one category in a grid. A tap downloads the
 * sticker if it is not on disk yet and applies it; a long press adds it to or removes it from the
 * favourites; on the favourites page a long press starts editing them.
 */
public class FaceuFragmentView extends FrameLayout {

    /**
     * Implemented by the panel's owner; each method is reached only through the tap and long-press
     * handlers below.
     */
    public interface FaceuFragmentCallback {
        void onItemClick(FaceItemBean item);

        /**
         * Receives FaceUManager's current favourites list after each add or remove made by a long
         * press.
         */
        void onFavoritesChanged(List list);

        void onFavoriteAdded(ImageData<FaceItemBean> info);

        void onFavoriteRemoved(ImageData<FaceItemBean> info);

        /**
         * Called in place of any add or remove when a cell on the favourites page is long-pressed;
         * by then this view has already entered delete mode.
         */
        void onEditFavorites(List list);
    }

    /**
     * May stay null; apply and onItemLongPressed both check it before use.
     */
    private FaceuFragmentCallback callback;
    private final RecyclerView gridView;
    private final TextView loadingView;
    private final ItemAdapter adapter = new ItemAdapter();
    /**
     * Each element must hold a FaceItemBean as the first entry of getItemData(), because itemAt
     * casts it and anything else throws ClassCastException.
     */
    private final List<ImageData> items = new ArrayList<>();
    private String categoryId;
    /**
     * Position of the marked cell, or -1 for none; onBindViewHolder also requires the cell's id to
     * still match FaceUSession's current sticker.
     */
    private int selectIndex = -1;
    /**
     * Set by a long press on the favourites page; while it is true, taps do nothing. reset,
     * showItems and cancelDelete clear it.
     */
    private boolean deleteMode;

    public FaceuFragmentView(Context context) {
        super(context);
        gridView = new RecyclerView(context);
        // Five columns, to match the cells, which onCreateViewHolder makes a fifth of the screen
        // width.
        gridView.setLayoutManager(new GridLayoutManager(context, 5));
        gridView.setAdapter(adapter);
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the grid, so it sits on top of it, centred; showItems hides it as soon as a
        // non-null list arrives, even an empty one.
        loadingView = new TextView(context);
        loadingView.setText(R.string.faceu_loading);
        loadingView.setTextColor(Color.LTGRAY);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Returns this so the call can be chained onto construction.
     */
    public FaceuFragmentView setCallback(FaceuFragmentCallback callback) {
        this.callback = callback;
        return this;
    }

    /** No items: the page shows that it is loading. */
    public void reset() {
        items.clear();
        selectIndex = -1;
        deleteMode = false;
        loadingView.setVisibility(VISIBLE);
        adapter.notifyDataSetChanged();
    }

    public void setSelectItemIndex(int index) {
        selectIndex = index;
        adapter.notifyDataSetChanged();
    }

    /**
     * Uses the TabCategory's getCid as the page's category id.
     */
    public void setCategoryItems(TabCategory category, List list) {
        showItems(category.getCid(), list);
    }

    /**
     * A null list leaves the grid empty with the loading text showing; any call also leaves delete
     * mode and recomputes the marked cell.
     */
    public void showItems(String categoryId, List list) {
        this.categoryId = categoryId;
        deleteMode = false;
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        // The applied sticker stays marked when its page is shown again.
        selectIndex = -1;
        // If several items share the applied id, the loop keeps the last matching position.
        String selectedId = FaceUSession.getInstance().getCurrentSticker();
        for (int i = 0; i < items.size(); i++) {
            if (itemAt(i).getId_ct().equals(selectedId)) {
                selectIndex = i;
            }
        }
        loadingView.setVisibility(list == null ? VISIBLE : GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Category id "-1" marks the favourites page; SlideTabView uses the same id to load
     * FaceUManager's favourites.
     */
    public boolean isShowingFavorites() {
        return "-1".equals(categoryId);
    }

    /**
     * Only redraws: each cell's star comes from FaceUManager.isFavorite when it is bound.
     */
    public void markFavorite(ImageData<FaceItemBean> info) {
        adapter.notifyDataSetChanged();
    }

    public void unmarkFavorite(ImageData<FaceItemBean> info) {
        adapter.notifyDataSetChanged();
    }

    /** Leaves the favourites' delete mode. */
    public void cancelDelete() {
        deleteMode = false;
        adapter.notifyDataSetChanged();
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    private FaceItemBean itemAt(int position) {
        return (FaceItemBean) items.get(position).getItemData()[0];
    }

    /**
     * position comes from getAdapterPosition, which is -1 once a cell is no longer bound, so the
     * range check drops such taps.
     */
    private void onItemTapped(final int position) {
        if (deleteMode || position < 0 || position >= items.size()) {
            return;
        }
        final FaceItemBean item = itemAt(position);
        // Category "-3": the sticker is applied from the local item directory, named by item.id,
        // and setLocalSticker passes that name to the session listener instead of the item.
        if ("-3".equals(categoryId)) {
            apply(position, item, ModelPaths.getLocalItemDir(getContext()) + File.separator + item.id);
            FaceUSession.getInstance().setLocalSticker(item.id);
        } else if (FaceUManager.isDownloaded(getContext(), item)) {
            apply(position, item, ModelPaths.getItemDir(getContext()) + File.separator + item.getId_ct());
            FaceUSession.getInstance().setSelectedItem(item);
        } else {
            FaceUManager.getInstance().download(getContext(), item, new FaceUManager.DownloadListener() {
                @Override
                public void onDownloaded(FaceItemBean downloaded, boolean ok) {
                    adapter.notifyDataSetChanged();
                    // The list may change during the download, so the tap is replayed only if the
                    // same item is still at that position. Example: tapping position 3, after
                    // which a page with 2 items is shown, fails 3 < 2 and applies nothing.
                    if (ok && position < items.size() && itemAt(position).equals(downloaded)) {
                        onItemTapped(position);
                    }
                }
            });
            // Redraws at once so the cell can show the download mark that onBindViewHolder takes
            // from FaceUManager.loadingIds.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the id and path in FaceUSession before calling onItemClick; onItemTapped loads the
     * sticker through the session only after this returns.
     */
    private void apply(int position, FaceItemBean item, String dir) {
        selectIndex = position;
        FaceUSession.getInstance().setSelectedItemId(item.getId_ct());
        FaceUSession.getInstance().setStickerPath(dir);
        adapter.notifyDataSetChanged();
        if (callback != null) {
            callback.onItemClick(item);
        }
    }

    /**
     * On the favourites page any long press enters delete mode and hands over the whole favourites
     * list. Elsewhere it toggles the pressed item's favourite state and then reports the updated
     * list.
     */
    private void onItemLongPressed(int position) {
        if (position < 0 || position >= items.size() || callback == null) {
            return;
        }
        if (isShowingFavorites()) {
            deleteMode = true;
            callback.onEditFavorites(FaceUManager.getInstance().getFavorites());
            return;
        }
        ImageData<FaceItemBean> info = (ImageData<FaceItemBean>) items.get(position);
        if (FaceUManager.getInstance().isFavorite(itemAt(position))) {
            // Removal goes by id, while adding takes the whole ImageData.
            FaceUManager.getInstance().removeFavorite(itemAt(position).getId_ct());
            callback.onFavoriteRemoved(info);
        } else {
            FaceUManager.getInstance().addFavorite(info);
            callback.onFavoriteAdded(info);
        }
        callback.onFavoritesChanged(FaceUManager.getInstance().getFavorites());
    }

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            // Square cells a fifth of the screen width: a 1080 px wide screen gives 216 px cells,
            // five to a row.
            int size = parent.getResources().getDisplayMetrics().widthPixels / 5;
            cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.WHITE);
            cell.setBackgroundResource(R.drawable.faceu_item_bg);
            // An anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            FaceItemBean item = itemAt(position);
            TextView cell = (TextView) holder.itemView;
            // The label is the title, or the id when there is no title. Outside the favourites
            // page a star marks a favourite. A second line shows an ellipsis while the sticker
            // downloads, or a down arrow if it still needs downloading; category "-3" never gets
            // the arrow.
            StringBuilder text = new StringBuilder(item.title == null ? item.getId_ct() : item.title);
            if (!isShowingFavorites() && FaceUManager.getInstance().isFavorite(item)) {
                text.append(" \u2605");
            }
            if (FaceUManager.getInstance().loadingIds.contains(item.getId_ct())) {
                text.append("\n\u2026");
            } else if (!"-3".equals(categoryId) && !FaceUManager.isDownloaded(getContext(), item)) {
                text.append("\n\u2193");
            }
            cell.setText(text);
            // A sticker picked on another page since leaves this page unmarked.
            cell.setSelected(position == selectIndex && item.getId_ct().equals(FaceUSession.getInstance().getCurrentSticker()));
            // Listeners are set on every bind and read the holder's current position when fired,
            // so they follow the item if it moves.
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemTapped(holder.getAdapterPosition());
                }
            });
            cell.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongPressed(holder.getAdapterPosition());
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}

/*
 * Base adapter that leaves row layout and binding to subclasses. onCreateViewHolder delegates to
 * createItemHolder, which inflates getItemLayoutId and lets initItemView adjust each new row view
 * once. onBindViewHolder calls bindItem and then attaches a click handler to the row root. The
 * list is held by reference, so changes made to it from outside appear only after a notify call or
 * setData.
 */
package com.syronix.android.snap.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView adapter over a list of items: each item view is inflated from getLayoutId() (or
 * built by createItemHolder), bound by bindItem, and reports taps on the item root to the
 * ItemClickListener. data and items are the list given to the constructor.
 */
public abstract class ItemAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    protected Context context;
    protected List<T> data;
    /**
     * items refers to the same list as data; both are reassigned together.
     */
    protected List<T> items;
    private ItemClickListener listener;
    /**
     * -1 means nothing is selected; the value is only stored and returned here, for subclasses to
     * read while binding.
     */
    private int selectedPosition = -1;

    public ItemAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
        this.items = data;
    }

    /**
     * createItemHolder inflates whatever id this returns, so a subclass supplies its layout here
     * or overrides getItemLayoutId or createItemHolder.
     */
    public int getLayoutId() {
        return 0;
    }

    public int getItemLayoutId() {
        return getLayoutId();
    }

    public void initItemView(View view) {
    }

    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(getItemLayoutId(), parent, false);
        initItemView(view);
        return new ItemViewHolder(view);
    }

    public abstract void bindItem(ItemViewHolder holder, int position);

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public ItemClickListener getOnItemClickListener() {
        return listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setData(List<T> data) {
        this.data = data;
        this.items = data;
        // Replaces the whole list, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast holds only for holders made by createItemHolder.
        bindItem((ItemViewHolder) holder, position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind time, so rows
                // shifted by later inserts or removals report their current index; NO_POSITION
                // during a pending removal is ignored.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick(holder.itemView, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }
}

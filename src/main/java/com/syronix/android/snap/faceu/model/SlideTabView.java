/*
 * A horizontal RecyclerView of category tabs that keeps a selected index, turns a bound ViewPager
 * to match it, and hands each selected tab's items to the listener. setCategories and
 * updateCategories copy the incoming list and swap it in on the main thread, under the shared
 * lock. A tap or setFirstIndex reads the list under that same lock, marks the tab, turns the pager
 * and calls deliverCachedItems. That method picks the item source from the category:
 * FaceUManager's favourites for cid "-1", its local items for "-3", otherwise StickerRepository by
 * sid when it is non-empty, or else by cid.
 */
package com.syronix.android.snap.faceu.model;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralefen.camera.model.TabCategory;
import com.syronix.android.faceu.R;
import com.syronix.android.snap.data.StickerRepository;
import com.syronix.android.snap.faceu.FaceUManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker panel's tab strip: one tab per category (title and red point), kept in step with
 * the bound pager. It hands each shown tab its cached items.
 */
public class SlideTabView extends RecyclerView {

    /**
     * Implemented by the panel's owner; all three calls are made from this view's main-thread
     * paths.
     */
    public interface OnUpLoadImageListener {
        void onTabsChanged(List<?> categories);

        void onTabSelected(int position, Object category);

        void onTabDataLoaded(Object category, int fragmentIndex, List<?> cachedItems);
    }

    /**
     * Replaced whole by the two setters and never changed in place; selectTab and
     * deliverCachedItems read it under lock.
     */
    public List<TabCategory> categories = new ArrayList<>();
    private OnUpLoadImageListener listener;
    /**
     * Replaceable through setLock, so several objects can share one monitor; swapping it while
     * tabs are in use would let readers and writers hold different monitors.
     */
    private Object lock = new Object();
    /**
     * -1 while no tab is selected.
     */
    private int currentIndex = -1;
    private ViewPager viewPager;
    /**
     * Carries category swaps and posted item delivery onto the main thread, where the adapter also
     * binds.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SlideTabView(Context context) {
        this(context, null);
    }

    public SlideTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(new TabAdapter());
    }

    public void setOnUpLoadImageListener(OnUpLoadImageListener listener) {
        this.listener = listener;
    }

    public void setLock(Object lock) {
        this.lock = lock;
    }

    /** A new set of tabs; may be called from any thread. */
    public void setCategories(List<TabCategory> list) {
        // Copied on the caller's thread, so later changes to the caller's list do not reach the
        // tabs.
        final List<TabCategory> copy = new ArrayList<>(list);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    categories = copy;
                    // A selection past the end of the new list is dropped: index 5 with 3 new tabs
                    // becomes -1. A smaller index is kept, even if it now names a different
                    // category.
                    if (currentIndex >= copy.size()) {
                        currentIndex = -1;
                    }
                    getAdapter().notifyDataSetChanged();
                }
                // The listener is called after the lock is released.
                if (listener != null) {
                    listener.onTabsChanged(copy);
                }
                // The favourites page learns whether it has any.
                if (!copy.isEmpty()) {
                    // Tab 0 gets its items whichever tab is selected.
                    deliverCachedItems(0);
                }
            }
        });
    }

    /** The same tabs with fresh titles and red points. */
    public void updateCategories(List<TabCategory> list) {
        // Unlike setCategories, this keeps currentIndex and neither calls onTabsChanged nor
        // delivers items, so the new list has to keep the same tabs in the same order.
        final List<TabCategory> copy = new ArrayList<>(list);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    categories = copy;
                    getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects a tab (and its page) without a tap, and shows its cached items. */
    public void setFirstIndex(int index) {
        // Touches views directly, so it runs on the main thread. A negative index clears the
        // selection, scrolls to the first tab and leaves the pager as it is. Unlike selectTab, it
        // neither clears the red point nor calls onTabSelected.
        currentIndex = index;
        getAdapter().notifyDataSetChanged();
        scrollToPosition(Math.max(index, 0));
        if (viewPager != null && index >= 0) {
            viewPager.setCurrentItem(index, false);
        }
        final int shown = index;
        // Delivery is posted, so it runs after this call returns and after any category swap
        // already queued on the handler.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliverCachedItems(shown);
            }
        });
    }

    /**
     * Turns the pager to a selection made before binding.
     */
    public void bindViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        if (currentIndex >= 0) {
            viewPager.setCurrentItem(currentIndex, false);
        }
    }

    /**
     * Out-of-range indexes, including -1 from an unbound holder, are ignored. The red point is
     * cleared on the shared TabCategory object, so it stays cleared across updateCategories only
     * if the caller's list holds the same object.
     */
    private void selectTab(int index) {
        TabCategory category;
        synchronized (lock) {
            if (index < 0 || index >= categories.size()) {
                return;
            }
            category = categories.get(index);
        }
        currentIndex = index;
        category.redP = false;
        getAdapter().notifyDataSetChanged();
        if (viewPager != null) {
            viewPager.setCurrentItem(index, false);
        }
        if (listener != null) {
            listener.onTabSelected(index, category);
        }
        deliverCachedItems(index);
    }

    /** The items a tab already has: the favourites, the local stickers, or the cached list. */
    private void deliverCachedItems(int index) {
        TabCategory category;
        synchronized (lock) {
            if (index < 0 || index >= categories.size()) {
                return;
            }
            category = categories.get(index);
        }
        List<?> items;
        if ("-1".equals(category.getCid())) {
            items = FaceUManager.getInstance().getFavorites();
        } else if ("-3".equals(category.getCid())) {
            items = FaceUManager.getLocalItems(getContext());
        } else if (category.getSid() != null && !category.getSid().isEmpty()) {
            items = StickerRepository.loadItems(getContext(), category.getSid(), true, "faceu_os_tab");
        } else {
            items = StickerRepository.loadItems(getContext(), category.getCid(), false, "faceu_tab");
        }
        if (listener != null) {
            listener.onTabDataLoaded(category, index, items);
        }
    }

    private class TabAdapter extends Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView textView = new TextView(parent.getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            textView.setPadding(pad, 0, pad, 0);
            textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            return new ViewHolder(textView) {
            };
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Reads categories without the lock; the swaps happen on the main thread, where
            // binding also runs.
            TabCategory category = categories.get(position);
            TextView textView = (TextView) holder.itemView;
            textView.setText(category.getTitle());
            boolean selected = position == currentIndex;
            textView.setSelected(selected);
            textView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            textView.setTextColor(getResources().getColor(selected ? R.color.faceu_tab_text_selected : R.color.faceu_tab_text));
            // The red point is a 6 dp oval to the right of the title; passing null clears one left
            // on a recycled view.
            GradientDrawable redPoint = null;
            if (category.redP) {
                redPoint = new GradientDrawable();
                redPoint.setShape(GradientDrawable.OVAL);
                redPoint.setColor(getResources().getColor(R.color.faceu_red_point));
                int size = (int) (6 * getResources().getDisplayMetrics().density);
                redPoint.setSize(size, size);
            }
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, redPoint, null);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's current position, which is -1 once unbound; selectTab
                    // ignores that value.
                    selectTab(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }
}

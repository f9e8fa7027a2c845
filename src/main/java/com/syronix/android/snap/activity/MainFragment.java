/*
 * Shows module entries as a three-column grid; despite the name, the class is the RecyclerView
 * itself. Binding fills each cell's icon, title and badge. A badge whose version differs from the
 * one saved for that title goes into badgeViews. A check run 200 ms after setup, addItem or
 * updateItem starts a Timer when that set has views and stops it when it is empty. While it runs,
 * the timer shakes every collected badge on the UI thread every 2000 ms. A click opens the
 * module's activity, or lets MainActivity handle it, then saves the badge version so that badge
 * stops shaking.
 */
package com.syronix.android.snap.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.snap.R;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.util.AnimUtils;
import com.syronix.android.snap.module.ModuleItem;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.view.adapter.ItemAdapter;
import com.syronix.android.snap.view.adapter.ItemViewHolder;
import com.bralefen.camera.model.TabCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends RecyclerView {
    /**
     * Filled from the constructor's list and handed to the adapter. The click handler reads it by
     * adapter position, so it must stay in the same order as the grid.
     */
    private List<ModuleItem> items = Collections.synchronizedList(new ArrayList<ModuleItem>());
    private ItemAdapter adapter;
    private MainActivity activity;
    /**
     * A null badgeTimer means no blink is running. The timer and badgeTask are always set and
     * cleared together.
     */
    private Timer badgeTimer;
    private TimerTask badgeTask;
    /**
     * Holds the badge ImageViews to shake. These are view references, so a recycled holder rebound
     * to an item without a badge, or with a seen or empty badge version, removes its own view here.
     */
    private Set<View> badgeViews = Collections.synchronizedSet(new HashSet<View>());
    /**
     * Starts at 0, so the first click is always accepted.
     */
    private long lastClickTime;

    public MainFragment(MainActivity ctx, List<ModuleItem> items) {
        super(ctx);
        activity = ctx;
        // Copies the caller's entries, so later changes to the caller's list do not reach the
        // grid.
        this.items.addAll(items);
        initView();
    }

    private void initView() {
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        adapter = new ItemAdapter<ModuleItem>(getContext(), items) {
            @Override
            public int getLayoutId() {
                return R.layout.grid_item;
            }

            @Override
            public void initItemView(View view) {
                if (view == null) {
                    return;
                }
            }

            @Override
            public void bindItem(ItemViewHolder viewHolder, int position) {
                ModuleItem mi = data.get(position);
                ImageView img = (ImageView) viewHolder.getView(R.id.icon);
                TextView text = (TextView) viewHolder.getView(R.id.text);
                text.setTextSize(11);
                // A nonzero icon resource takes priority over a swap-tab entry. If an item has
                // neither, the recycled cell keeps the image and text from its last binding.
                if (mi.iconRes != 0) {
                    img.setImageResource(mi.iconRes);
                    text.setText(mi.title);
                } else if (mi.extras != null && mi.extras.containsKey("swap_tab_entry")) {
                    TabCategory tab = (TabCategory) mi.extras.get("swap_tab_entry");
                    img.setImageURI(Uri.parse(tab.getFocusImg()));
                    text.setText(tab.getTitle());
                }
                ImageView badge = (ImageView) viewHolder.getView(R.id.badge);
                // The stored value under "badge" + title is the last badgeVersion the user
                // clicked. It lives in CACHE scope, so clearing the cache in settings makes the
                // badges shake again.
                String curValue = SettingsStore.getInstance(context).getString("badge" + mi.title, SettingsStore.SettingScope.CACHE);
                if (mi.showBadge) {
                    badge.setVisibility(VISIBLE);
                    badge.setImageURI(mi.badgeUri);
                    // For example, a badgeVersion of "2" with "1" stored adds the badge. After a
                    // click stores "2", the next bind removes it.
                    if (!TextUtils.isEmpty(mi.badgeVersion) && !curValue.equals(mi.badgeVersion)) {
                        badgeViews.add(badge);
                    } else {
                        badgeViews.remove(badge);
                    }
                } else {
                    badge.setVisibility(GONE);
                    badgeViews.remove(badge);
                }
            }
        };
        adapter.setOnItemClickListener(new ItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clicks within 1000 ms of the last accepted one are dropped. The time is recorded
                // before the isWaitingForPermission check, so a refused click also starts the window.
                long curTime = System.currentTimeMillis();
                // For example, if the last accepted click was at 10000 ms, a click at 10800 is
                // dropped (800 ≤ 1000) and one at 11001 passes.
                if (curTime - lastClickTime <= 1000) {
                    return;
                }
                lastClickTime = curTime;
                if (activity.isWaitingForPermission()) {
                    Log.d("MainFragment", "start Module Activity permission processing ,wait");
                    return;
                }
                ModuleItem mi = items.get(position);
                // When the activity intercepts the item, no activity starts and no stat event is
                // sent, but the badge is still marked as seen below.
                if (!activity.interceptModuleStart(mi)) {
                    Intent intent = new Intent(getContext(), mi.activityClass);
                    // The extras are copied after "type", so an extras key named "type" replaces
                    // it.
                    intent.putExtra("type", mi.type);
                    if (mi.extras != null) {
                        for (String k : mi.extras.keySet()) {
                            intent.putExtra(k, mi.extras.get(k));
                        }
                    }
                    getContext().startActivity(intent);
                    CameraStat.onEvent(mi.statEvent);
                }
                if (mi.badgeVersion != null) {
                    SettingsStore.getInstance(getContext()).putString("badge" + mi.title, mi.badgeVersion, SettingsStore.SettingScope.CACHE);
                    // Removing this cell's badge stops it shaking on the next tick. The timer
                    // itself keeps running until a later check or stopBadgeTimer.
                    badgeViews.remove(view.findViewById(R.id.badge));
                }
            }
        });
        setLayoutManager(new GridLayoutManager(getContext(), 3));
        // The true argument removes and recycles any views already attached before the new adapter
        // is used.
        swapAdapter(adapter, true);
        scheduleBadgeCheck();
    }

    private void scheduleBadgeCheck() {
        // The 200 ms delay lets pending binds update badgeViews before its size is read.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("MainFragment", "checkBadges : " + badgeViews.size());
                if (badgeViews.size() > 0) {
                    if (badgeTimer == null) {
                        badgeTimer = new Timer();
                        badgeTask = new BadgeBlinkTask();
                        // Starts at once and repeats every 2000 ms on the Timer's own background
                        // thread.
                        badgeTimer.schedule(badgeTask, 0, 2000);
                    }
                } else {
                    if (badgeTimer != null) {
                        badgeTimer.cancel();
                        badgeTimer = null;
                        badgeTask.cancel();
                        badgeTask = null;
                    }
                }
            }
        }, 200);
    }

    private class BadgeBlinkTask extends TimerTask {

        @Override
        public void run() {
            // The timer thread cannot animate views, so each tick posts the shakes to this view's
            // UI thread.
            MainFragment.this.post(new Runnable() {
                @Override
                public void run() {
                    for (View badge : badgeViews) {
                        AnimUtils.shake(badge, 1500, 0, 15, 0);
                    }
                }
            });
        }
    }

    /**
     * Does the same start as the delayed check, but at once. It does nothing if a timer already
     * exists.
     */
    public void startBadgeTimer() {
        if (badgeViews.size() > 0 && badgeTimer == null) {
            badgeTimer = new Timer();
            badgeTask = new BadgeBlinkTask();
            badgeTimer.schedule(badgeTask, 0, 2000);
        }
    }

    public void stopBadgeTimer() {
        if (badgeTimer != null) {
            badgeTimer.cancel();
            badgeTimer = null;
            badgeTask.cancel();
            badgeTask = null;
        }
    }

    public void clearBadges() {
        // Only empties the set. A running timer keeps ticking with nothing to shake until it is
        // stopped or a check sees the set empty.
        badgeViews.clear();
    }

    public void addItem(ModuleItem item) {
        items.add(item);
        adapter.notifyDataSetChanged();
        scheduleBadgeCheck();
    }

    public void updateItem(ModuleItem item) {
        if (item != null) {
            // indexOf matches by equals. A null item refreshes the whole grid instead.
            int position = items.indexOf(item);
            adapter.notifyItemChanged(position);
        } else {
            adapter.notifyDataSetChanged();
        }
        scheduleBadgeCheck();
    }

    public boolean isFull() {
        // Six entries fill two rows of the three-column grid.
        return items.size() >= 6;
    }
}

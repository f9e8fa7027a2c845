/*
 * Builds and drives a bottom sticker-tab panel inside a parent view. The constructor inflates a
 * tab bar with a paged view and a hint overlay, then starts loading category lists. Category lists
 * come from a local model cache and from background network requests. Each success merges a
 * favourites tab, local tabs and cached remote lists under the shared lock and hands them to the
 * slide tab view. Opening a tab fills its page from cache and then from one of three fetch paths,
 * posting results to the main thread. Page 0 switches between a favourites page and an empty view
 * as favourites come and go, and the current selection and edit mode live in the FaceUSession
 * singleton.
 */
package com.syronix.android.snap.faceu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syronix.android.faceu.R;
import com.syronix.android.snap.camera.CameraController;
import com.syronix.android.snap.data.ModelManager;
import com.syronix.android.snap.data.StickerRepository;
import com.syronix.android.snap.faceswap.config.ModelPaths;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.faceu.model.SlideTabView;
import com.syronix.android.snap.faceu.session.FaceUSession;
import com.syronix.android.snap.model.EmptyView;
import com.syronix.android.snap.model.ImageData;
import com.syronix.android.snap.model.MyPagerAdapter;
import com.syronix.android.snap.panel.SelectionPanel;
import com.syronix.android.snap.panel.SelectionPanelView;
import com.syronix.android.snap.util.AppFlags;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.NetworkUtil;
import com.syronix.android.snap.util.ScreenUtils;
import com.syronix.android.snap.util.TaskExecutor;
import com.syronix.android.snap.view.NoScrollViewPager;
import com.bralefen.camera.material.FaceuCategoryManager;
import com.bralefen.camera.material.FaceuListManager;
import com.bralefen.camera.material.GetCategoryCallBack;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;
import com.bralefen.detail.GetListCallBack;
import com.permission.util.PermissionChecker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as click listener for the blank-tab, delete-cancel and tab-layout views, as callback for
 * every page view made by createFragmentView, and as upload listener of the slide tab view; after
 * construction these callbacks are the entry points for all further work.
 */
public class FaceUController implements View.OnClickListener, FaceuFragmentView.FaceuFragmentCallback, SlideTabView.OnUpLoadImageListener {

    /**
     * True after show() and false after hide(); isShown reports it, and show and hide use it to
     * skip changing the root visibility when it is already in the wanted state.
     */
    private boolean visible = false;
    private LinearLayout tabLayout = null;
    protected SlideTabView slideTabView = null;
    private NoScrollViewPager viewPager = null;
    private MyPagerAdapter pagerAdapter = null;
    /**
     * Shared with slideTabView through setLock; guards fragmentViews and the merged category lists
     * that background callbacks build.
     */
    protected Object lock = new Object();
    /**
     * Index-aligned with the slide tab categories, one view per tab; slot 0 may hold an EmptyView
     * instead of a FaceuFragmentView. Null until the first onTabsChanged call with a list.
     */
    protected List<View> fragmentViews = null;
    /**
     * Non-null only while the favourites editing panel is attached; closeSelectionPanel detaches
     * it and sets it back to null.
     */
    protected SelectionPanel selectionPanel = null;
    protected Context context;
    protected ViewGroup parentView;
    /**
     * External receiver of message 4000, which carries loadState as arg1 and the module key as
     * obj.
     */
    protected Handler handler;
    /**
     * Key passed to selectCategory; it is matched against a category's sid, or its cid when the
     * sid is empty. While it is empty, onTabsChanged opens tab 1 by default.
     */
    private String selectedKey = null;
    private View hintView;
    private ImageView tabBlankView;
    private ImageView deleteCancelView;
    private View tabRootView;
    /**
     * Written by the loadCategories callback as 0 or 1; once it is not -1, setHandler replays it
     * to a handler attached later.
     */
    protected int loadState = -1;//faceu的load状态，-1表示未加载
    private EmptyView emptyView;
    /**
     * Bound to the main looper, so session messages that toggle the hint run on the UI thread.
     */
    private UiHandler uiHandler = new UiHandler(Looper.getMainLooper());
    /**
     * Set only by setHintHidden; message 1050 shows the hint only while this is false, whereas
     * 1051 hides it regardless.
     */
    private boolean hintSuppressed;//隐藏hint标志

    /**
     * initTabLayout runs first, so the tab root is already a child of rootView when the hint is
     * inserted at hintIndex, and that index counts it. Loading of tabs also starts from
     * initTabLayout.
     */
    public FaceUController(Context context, ViewGroup rootView, int hintIndex) {
        this.parentView = rootView;
        this.context = context;
        initTabLayout();
        addHintView(hintIndex);
    }

    /**
     * If the category load already finished, the stored state is sent at once, so a handler
     * attached after the callback still gets message 4000; otherwise the loadCategories callback
     * sends it when it arrives.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
        if (loadState >= 0) {
            this.handler.obtainMessage(4000, loadState, 0, BodyShapeConfig.MODULE_KEY).sendToTarget();
        }
    }

    /**
     * Sizes the hint image to a square one third of the screen width and places the hint
     * top-centre with a top margin of one third of the screen height. For example, a 1080 x 1920
     * screen gives a 360 px square 640 px from the top. removeView is a no-op when the view is not
     * a child of the parent.
     */
    private void addHintView(int index) {
        hintView = LayoutInflater.from(context).inflate(R.layout.faceu_hint_layout, null);
        int scW = ScreenUtils.getScreenWidth(context);
        ImageView hintImageView = (ImageView) hintView.findViewById(R.id.faceu_hint_iv);
        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) hintImageView.getLayoutParams();
        if (imageParams != null) {
            imageParams.height = imageParams.width = scW / 3;
        }
        int topSize = ScreenUtils.getScreenHeight(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, topSize / 3, 0, 0);
        parentView.removeView(hintView);
        parentView.addView(hintView, index, params);
        // Hands uiHandler to the session; whatever it sends there is dispatched to
        // UiHandler.handleMessage on the main looper.
        FaceUSession.getInstance().registerHandler(uiHandler);
    }

    /**
     * Hiding is refused while CameraController reports the hint locked, and then the flag is
     * cleared. Passing false only clears the flag and does not make the hint visible; the next
     * 1050 message does that.
     */
    public void setHintHidden(boolean hidden) {
        if (hidden && !CameraController.getInstance().isHintLocked()) {
            hintView.setVisibility(View.GONE);
            hintSuppressed = true;
        } else {
            hintSuppressed = false;
        }
    }

    //初始化tab页
    private void initTabLayout() {
        // Inflated without a parent; layout params are supplied when it is added to parentView
        // below.
        tabRootView = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        tabLayout = (LinearLayout) tabRootView.findViewById(R.id.tab_layout);
        tabLayout.setOnClickListener(this);

        LinearLayout tab_title_bar = (LinearLayout) tabRootView.findViewById(R.id.faceu_titlebar);
        tab_title_bar.setBackgroundColor(context.getResources().getColor(R.color.tab_line_background));
        slideTabView = (SlideTabView) tabRootView.findViewById(R.id.tab);
        slideTabView.setOnUpLoadImageListener(this);
        slideTabView.setLock(lock);
        tabBlankView = (ImageView) tabRootView.findViewById(R.id.tab_blank);
        tabBlankView.setOnClickListener(this);
        deleteCancelView = (ImageView) tabRootView.findViewById(R.id.delete_cancel);
        deleteCancelView.setOnClickListener(this);
        viewPager = (NoScrollViewPager) tabRootView.findViewById(R.id.viewPager);
        viewPager.setBackgroundColor(context.getResources().getColor(R.color.tab_line_background));
        // Height is 41 dp converted to pixels plus the panel height. For example, at a 3x density
        // 41 dp becomes 123 px, which is then added to the panel height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, BitmapUtils.dpToPx(context, 41F) + ScreenUtils.getPanelHeight(context, false));
        params.gravity = Gravity.BOTTOM;
        // Removing first makes re-adding safe when show() rebuilds the layout; the root is
        // appended last, so it draws above earlier children, and it is pinned to the bottom.
        parentView.removeView(tabRootView);
        parentView.addView(tabRootView, params);

        loadTabs();

    }



    /**
     * Runs two independent loads. If READ_PHONE_STATE is denied it returns before both, so no tabs
     * appear and loadState stays -1. The first load fetches domestic categories on a worker when
     * not overseas, not yet loaded and online. The second asks ModelManager for cached categories
     * and, in its callback, fetches the os categories. Both loads end by rebuilding the same
     * merged tab list.
     */
    protected void loadTabs() {
        //load faceu 页
        List<String> permission = new ArrayList<>(1);
        permission.add(android.Manifest.permission.READ_PHONE_STATE);

        List<String> denied = PermissionChecker.getDeniedPermissions(context, permission);
        if (denied != null && denied.size() > 0) {
            Log.e("FaceUController", "faceu tab denied");
            return;
        }

        if (!AppFlags.isOverseas) {
            // Once a fetch succeeds, setLoaded marks "sticker", so later calls skip the request
            // while ModelManager reports it loaded; when offline nothing is fetched and only the
            // cache path below fills tabs.
            if (!ModelManager.getInstance().isLoaded("sticker") && NetworkUtil.isConnected(context)) {
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        FaceuCategoryManager.getInstance(context.getApplicationContext()).asyncGetCategory(new GetCategoryCallBack<TabCategory>() {
                            @Override
                            public void success(List<TabCategory> list) {
                                Log.d("FaceUController", "faceu tab success");
                                //去掉不需要的分类
                                filterExcludedCategories(list);
                                // The flag is set and the filtered list saved under "faceu_tab"
                                // before merging, so the os path below can read this list back
                                // from storage.
                                ModelManager.getInstance().setLoaded("sticker", true);
                                StickerRepository.saveCategories(context, "", list, "faceu_tab");
                                // The callback thread is not the UI thread's lock owner; holding
                                // the lock shared with slideTabView keeps the merge and the tab
                                // update from interleaving with the os path or with page changes.
                                synchronized (lock) {
                                    // The merge order is the favourite tab, then local tabs, then
                                    // cached os categories, then this fresh domestic list. The os
                                    // path builds the same order from the other side.
                                    List<TabCategory> merge = new ArrayList<TabCategory>();
                                    FaceUManager.addFavoriteTab(context, merge);
                                    FaceUManager.addLocalTabs(context,merge);
                                    List<TabCategory> tabCategories = StickerRepository.loadCategories(context, "", "faceu_os_tab");
                                    if (tabCategories != null) {
                                        for (int j = 0, size = tabCategories.size(); j < size; j++) {
                                            TabCategory category = tabCategories.get(j);
                                            // The red-point flag comes from a cache-scope boolean
                                            // keyed by cid followed by sid, default false. For
                                            // example, cid "5" and sid "77" read
                                            // "key_cache_item_count_577". loadOsCategoryImages
                                            // writes it false when the category is opened.
                                            category.redP = SettingsStore.getInstance(context).getBoolean("key_cache_item_count_" + category.getCid() + category.getSid(), false, SettingsStore.SettingScope.CACHE);
                                        }
                                        merge.addAll(tabCategories);
                                    }
                                    merge.addAll(list);
                                    if (slideTabView != null) {
                                        //更新数据
                                        if (slideTabView.getAdapter().getItemCount() != merge.size()) {
                                            slideTabView.setCategories(merge);
                                        } else {
                                            slideTabView.updateCategories(merge);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void failed() {
                                Log.e("FaceUController", "faceu tab fail");
                            }
                        });


                    }
                });
            }
        }

        // The callback receives whether the cached categories changed and the cached list itself,
        // which the os path uses to carry red-point flags over.
        ModelManager.getInstance().loadCategories(context,
                BodyShapeConfig.MODULE_KEY, new ModelManager.CategoryCallback() {
                    @Override
                    public void onResult(boolean hasChanged,
                                  List<TabCategory> categories) {
                        // 1 means the categories changed and 0 means they did not; the value is
                        // forwarded as arg1 of message 4000.
                        loadState = hasChanged ? 1 : 0;
                        if (handler != null) {
                            handler.obtainMessage(4000, loadState, 0, BodyShapeConfig.MODULE_KEY).sendToTarget();
                        }


                        //load sticker os 页
                        if (!ModelManager.getInstance().isLoaded("sticker_os") && NetworkUtil.isConnected(context)) {
                            TaskExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    StickerRepository.requestOsCategories(BodyShapeConfig.MODULE_KEY, new StickerRepository.ItemLoadCallback<TabCategory>() {

                                        @Override
                                        public void onSuccess(String key, List<TabCategory> result, int tag) {
                                            ModelManager.getInstance().setLoaded("sticker_os", true);
                                            StickerRepository.saveCategories(context, "", result, "faceu_os_tab");
                                            for (int i = 0, size = result.size(); i < size; i++) {
                                                TabCategory category = result.get(i);
                                                // indexOf relies on TabCategory equality. For
                                                // example, with result [A, B] and cached [A with
                                                // redP false], A keeps false and B, being new, gets
                                                // true.
                                                int index = categories.indexOf(category);
                                                if (index >= 0) {
                                                    category.redP = categories.get(index).redP;
                                                } else {
                                                    category.redP = true;
                                                }
                                            }
                                            // Same merge as the domestic path, with the fresh os
                                            // list in place of the cached one and the cached
                                            // domestic list appended only when not overseas.
                                            synchronized (lock) {
                                                List<TabCategory> merge = new ArrayList<TabCategory>();
                                                FaceUManager.addFavoriteTab(context, merge);
                                                FaceUManager.addLocalTabs(context, merge);
                                                merge.addAll(result);
                                                if (!AppFlags.isOverseas) {
                                                    List<TabCategory> tabCategories = StickerRepository.loadCategories(context, "", "faceu_tab");
                                                    if (tabCategories != null) {
                                                        merge.addAll(tabCategories);
                                                    }
                                                }

                                                if (slideTabView != null) {
                                                    if (slideTabView.getAdapter().getItemCount() != merge.size()) {
                                                        slideTabView.setCategories(merge);
                                                    } else {
                                                        slideTabView.updateCategories(merge);
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(String key) {
                                            Log.e("FaceUController", "faceu os tab fail");
                                        }
                                    });
                                }
                            });
                        }
                    }
                }, "faceu_tab");
    }

    /**
     * Empty hook that UiHandler calls after handling every message, including codes it ignores.
     */
    protected void onMessage(Message msg) {

    }

    /**
     * 过滤不需要的tab
     */
    private void filterExcludedCategories(List<TabCategory> list) {
        Iterator<TabCategory> iterator = list.iterator();
        while (iterator.hasNext()) {
            TabCategory category = iterator.next();
            if ("1".equalsIgnoreCase(category.getCid()) || "2".equalsIgnoreCase(category.getCid()) ||
                    "126".equalsIgnoreCase(category.getCid()) || "128".equalsIgnoreCase(category.getCid()) ||
                    "104".equalsIgnoreCase(category.getCid())) {
                iterator.remove();
            }
        }
    }

    /**
     * 过滤不必要的项
     */
    private void removeHiddenItems(List<FaceItemBean> categories) {
        FaceItemBean item = new FaceItemBean();
        item.id = "300145_1";
        categories.remove(item);

        item.id = "300117_1";
        categories.remove(item);
    }

    //显示或隐藏底部tab的动画
    public void animateTabLayout(final boolean animShow) {
        final AnimatorSet animSet = new AnimatorSet();
        if (animShow) {
            tabLayout.setVisibility(View.VISIBLE);
            ObjectAnimator translationY = ObjectAnimator.ofFloat(tabLayout, "translationY", new float[]{(float) tabLayout.getMeasuredHeight(), 0F});
            ObjectAnimator alphaY = ObjectAnimator.ofFloat(tabLayout, "alpha", new float[]{0F, 0.5F, 1.0F});
            alphaY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // While the alpha is still below 0.1, each frame asks the tab root for a new
                    // layout pass.
                    if (tabLayout.getAlpha() < 0.1F)
                        tabRootView.requestLayout();
                }
            });
            animSet.playTogether(new Animator[]{translationY, alphaY});
            animSet.setDuration(200L);
            animSet.start();
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            animSet.playTogether(new Animator[]{ObjectAnimator.ofFloat(tabLayout, "translationY", new float[]{0F, (float) tabLayout.getMeasuredHeight()}), ObjectAnimator.ofFloat(tabLayout, "alpha", new float[]{1.0F, 0.5F, 0F})});
            animSet.setDuration(100L);
            animSet.start();
        }
        // The end listener acts only for the hide direction, turning the layout INVISIBLE once the
        // fade-out finishes.
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (!animShow) {
                    tabLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        // A blank-tab click clears the session selection, clears the selected index of the current
        // page and hides the hint; fragmentViews must already exist, since the current index comes
        // from slideTabView.
        if (view.getId() == R.id.tab_blank) {
            clearSelection();
            View fragment = fragmentViews.get(slideTabView.getCurrentIndex());
            if (fragment instanceof FaceuFragmentView) {
                ((FaceuFragmentView) fragment).setSelectItemIndex(-1);
            }

            hintView.setVisibility(View.GONE);
        } else if (view.getId() == R.id.delete_cancel) {
            // Delete-cancel targets page 0, the favourites page, which leaves its delete mode.
            FaceuFragmentView fragmentView = (FaceuFragmentView) fragmentViews.get(0);
            fragmentView.cancelDelete();
        }
    }

    /**
     * Clears both the selected item and its id in the session.
     */
    protected void clearSelection() {
        //清除原有选中
        FaceUSession.getInstance().setSelectedItem(null);
        FaceUSession.getInstance().setSelectedItemId("");
    }

    /**
     * Marks hidden, plays the hide animation, then closes any open editing panel, so editing state
     * is not left behind while the tabs are hidden.
     */
    public void hide() {
        if (tabRootView != null && visible) {
            tabRootView.setVisibility(View.GONE);
        }
        visible = false;
        animateTabLayout(visible);
        closeSelectionPanel();
    }

    /**
     * Rebuilds the tab layout if the root is missing, plays the show animation and then asks the
     * current page to refresh.
     */
    public void show() {
        if (tabRootView == null) {
            initTabLayout();
        }

        if (!visible) {
            tabRootView.setVisibility(View.VISIBLE);
        }

        visible = true;
        animateTabLayout(visible);
        refreshCurrentFragment();
    }

    /**
     * The current index can be -1 or past the page list before the tabs have loaded, so
     * out-of-range values are ignored.
     */
    protected void refreshCurrentFragment() {
        int currentIndex = slideTabView.getCurrentIndex();
        if (currentIndex >= 0 && fragmentViews != null && currentIndex < fragmentViews.size()) {
            View view = fragmentViews.get(currentIndex);
            if (view instanceof FaceuFragmentView) {
                ((FaceuFragmentView) view).refresh();
            }
        }
    }

    /**
     * The key is stored before the empty check, so when no categories are loaded yet,
     * onTabsChanged picks it up later; in that case the panel is not shown. For example, key "77"
     * matching the sid of the category at position 4 calls setFirstIndex(4).
     */
    public void selectCategory(String key) {
        selectedKey = key;
        List<TabCategory> categories = slideTabView.categories;
        if (categories.size() == 0) {
            return;
        }
        int index = indexOfCategory(key, categories);
        if (index != -1) {
            slideTabView.setFirstIndex(index);
            slideTabView.invalidate();
        }
        show();
    }

    /**
     * Categories with a sid match only on the sid, and the others on the cid; the first match wins
     * and -1 means none. A null key matches nothing, because equals(null) is false.
     */
    private int indexOfCategory(String key, List<?> categories) {
        for (int i = 0; i < categories.size(); i++) {
            TabCategory category = (TabCategory) categories.get(i);
            if ((TextUtils.isEmpty(category.getSid()) && category.getCid().equals(key)) || (!TextUtils.isEmpty(category.getSid()) && category.getSid().equals(key))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true when there was something to close. An open dialog inside the panel is dismissed
     * first and the panel stays up, so the next call is the one that closes the panel.
     */
    public boolean closeSelectionPanel() {
        if (selectionPanel != null) {
            if (selectionPanel.isDialogShowing()) {
                selectionPanel.dismissDialog();
                return true;
            }

            // When the pending item is not a favourite, clicking the blank tab clears the
            // selection and every page's selected index. Otherwise the pending item becomes the
            // selection again and edit mode is switched off.
            if (hasPendingSelection()) {
                tabBlankView.callOnClick();
                for (View view : fragmentViews) {
                    if (view instanceof FaceuFragmentView) {
                        ((FaceuFragmentView) view).setSelectItemIndex(-1);
                    }
                }
            } else {
                //恢复之前的选中项
                FaceUSession.getInstance().setSelectedItem(FaceUSession.getInstance().getPendingItem());
                FaceUSession.getInstance().setEditMode(false);
            }

            // Page 0 is brought in line with the items still in the panel before detaching, which
            // swaps the empty view in or out.
            updateEmptyState(selectionPanel.getItems());
            selectionPanel.detach(parentView);
            selectionPanel = null;
            return true;
        }
        return false;
    }

    /**
     * True only when there is a pending item and FaceUManager does not list it as a favourite.
     */
    protected boolean hasPendingSelection() {
        //有待选择模型并且未收藏
        return FaceUSession.getInstance().getPendingItem() != null && !FaceUManager.getInstance().isFavorite(FaceUSession.getInstance().getPendingItem());
    }

    public boolean isShown() {
        return visible;
    }

    @Override
    public void onTabsChanged(List<?> categories) {
        if (categories == null)
            return;
        synchronized (lock) {
            if (fragmentViews == null) {
                fragmentViews = new ArrayList<>();
            }
            int size = fragmentViews.size();
            if (categories.size() > size) {
                for (int i = size; i < categories.size(); i++) {
                    FaceuFragmentView fragmentView = createFragmentView();
                    fragmentViews.add(fragmentView);
                }
            } else if (categories.size() < size) {
                for (int i = size; i > categories.size(); i--) {
                    fragmentViews.remove(i - 1);
                }
            }

            // Rule: fragmentViews keeps one page per category, in tab order. The pages grow by
            // appending fresh views and shrink by dropping views from the end, so slot 0 keeps the
            // favourites page, and every page is reset afterwards.
            for (View item : fragmentViews) {
                if (item instanceof FaceuFragmentView) {
                    ((FaceuFragmentView) item).reset();
                }
            }
        }

        // A new adapter is set on every change, outside the lock, so the pager rebuilds its pages
        // from the resized list.
        pagerAdapter = new MyPagerAdapter(fragmentViews);
        viewPager.setAdapter(pagerAdapter);
        // With no requested key and more than one page, tab 1, the first tab after favourites, is
        // opened. Otherwise the requested category is marked first if it is found, and nothing
        // changes when it is not.
        if (TextUtils.isEmpty(selectedKey)) {
            if (fragmentViews.size() > 1) {
                viewPager.setCurrentItem(1);
                onCategorySelected((TabCategory) categories.get(1));
                slideTabView.setFirstIndex(1);
            }
        } else {
            int index = indexOfCategory(selectedKey, categories);
            if (index != -1) {
                slideTabView.setFirstIndex(index);
                onCategorySelected((TabCategory) categories.get(index));
            }
        }
        // Binding happens after the first index is chosen, so the tab strip starts on that index.
        slideTabView.bindViewPager(viewPager);

    }

    /**
     * Factory for tab pages, which subclasses can override; each page reports back to this
     * controller.
     */
    protected FaceuFragmentView createFragmentView() {
        return new FaceuFragmentView(context).setCallback(this);
    }

    @Override
    public void onTabSelected(int position, Object category) {
        onCategorySelected((TabCategory) category);
    }

    /**
     * Only the cid is stored in the session; the sid is not.
     */
    protected void onCategorySelected(TabCategory category) {
        FaceUSession.getInstance().setCurrentCategory(category.getCid());
    }

    @Override
    public void onTabDataLoaded(final Object item, final int fragmentIndex, final List<?> list) {
        final TabCategory category = (TabCategory) item;
        if (category.getCid().equalsIgnoreCase("-1")) {
            synchronized (lock) {
                if (list == null || list.size() == 0) {
                    if (emptyView == null) {
                        emptyView = new EmptyView(context);
                        emptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        emptyView.setMargins(0, ScreenUtils.getPanelHeight(context, false) / 4, 0, 0);
                        fragmentViews.remove(0);
                        fragmentViews.add(0, emptyView);
                        pagerAdapter.setViewList(fragmentViews);
                        viewPager.setAdapter(pagerAdapter);

                    }
                } else {
                    if (emptyView != null) {
                        fragmentViews.remove(0);
                        FaceuFragmentView fragmentView = createFragmentView();
                        fragmentViews.add(0, fragmentView);
                        pagerAdapter.setViewList(fragmentViews);
                        emptyView = null;
                        viewPager.setAdapter(pagerAdapter);
                    }
                    showItemsInFragment(fragmentIndex, category, list);

                }
            }
        } else {
            showItemsInFragment(fragmentIndex, category, list);
            loadCategoryItems(fragmentIndex, category);
        }
    }

    /**
     * Does nothing when READ_PHONE_STATE is denied or when offline. When not overseas and the sid
     * is empty, the domestic list is loaded by cid under the flag "sticker"+cid, for example
     * "sticker5". Otherwise the flag is "sticker_os"+sid, and sid "-2" selects the hot-items
     * request while any other sid selects the per-category request.
     */
    protected void loadCategoryItems(final int fragmentIndex, final TabCategory category) {
        List<String> permission = new ArrayList<>(3);
        permission.add(android.Manifest.permission.READ_PHONE_STATE);
        List<String> denied = PermissionChecker.getDeniedPermissions(context, permission);
        if (denied != null && denied.size() > 0) {
            Log.e("FaceUController", "faceu item denied");
            return;
        }
        if (NetworkUtil.isConnected(context)) {
            if (!AppFlags.isOverseas && TextUtils.isEmpty(category.getSid())) {
                if (!ModelManager.getInstance().isLoaded("sticker" + category.getCid())) {
                    loadFaceuList(fragmentIndex, category);
                }
            } else if (!ModelManager.getInstance().isLoaded("sticker_os" + category.getSid())) {
                if ("-2".equalsIgnoreCase(category.getSid())) {
                    loadOsCategory(fragmentIndex, category);
                } else {
                    loadOsCategoryImages(fragmentIndex, category);
                }
            }
        }
    }


    /**
     * Adds the sid to loadingIds for as long as the request is in flight, and removes it on
     * success and on failure. On success the sid is marked loaded, each bean is wrapped in an
     * ImageData, the page is filled on the main thread and the list is saved under the sid.
     */
    private void loadOsCategory(final int fragmentIndex, final TabCategory category) {
        FaceUManager.getInstance().loadingIds.add(category.getSid());
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                StickerRepository.requestHotItems(BodyShapeConfig.MODULE_KEY, new StickerRepository.ItemLoadCallback<FaceItemBean>() {

                    @Override
                    public void onSuccess(String key, final List<FaceItemBean> result, int tag) {
                        FaceUManager.getInstance().loadingIds.remove(category.getSid());
                        ModelManager.getInstance().setLoaded("sticker_os" + category.getSid(), true);
                        final List<ImageData> imageList = new ArrayList<>();
                        for (int i = 0; i < result.size(); i++) {
                            ImageData<FaceItemBean> info = new ImageData<>();
                            info.setItemData(result.get(i));
                            imageList.add(info);
                        }
                        // Posting to a main-looper handler updates the page on the main thread,
                        // whatever thread the callback runs on; the list is saved on the callback
                        // thread without waiting for that post.
                        Handler handler = new Handler(context.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showItemsInFragment(fragmentIndex, category, imageList);
                            }
                        });
                        StickerRepository.saveItems(context, category.getSid(), true, imageList, "faceu_os_tab");
                    }

                    @Override
                    public void onFailure(String key) {
                        Log.e("FaceUController", "faceuos hot image size fail" + category.getSid());
                        FaceUManager.getInstance().loadingIds.remove(category.getSid());
                    }
                }, 100);
            }
        });
    }

    private void loadOsCategoryImages(final int fragmentIndex, final TabCategory category) {
        FaceUManager.getInstance().loadingIds.add(category.getSid());
        // Clears the red-point flag for this category before fetching; loadTabs reads the same key
        // to set redP.
        SettingsStore.getInstance(context).putBoolean("key_cache_item_count_" + category.getCid() + category.getSid(), false, SettingsStore.SettingScope.CACHE);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                StickerRepository.requestItems(category.getSid(), true, new StickerRepository.ItemLoadCallback<FaceItemBean>() {

                    @Override
                    public void onSuccess(String key, final List<FaceItemBean> result, int tag) {

                        FaceUManager.getInstance().loadingIds.remove(category.getSid());
                        ModelManager.getInstance().setLoaded("sticker_os" + category.getSid(), true);
                        final List<ImageData> imageList = new ArrayList<>();
                        for (int i = 0; i < result.size(); i++) {
                            ImageData<FaceItemBean> info = new ImageData<>();
                            info.setItemData(result.get(i));
                            imageList.add(info);
                        }
                        Handler handler = new Handler(context.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showItemsInFragment(fragmentIndex, category, imageList);
                            }
                        });
                        StickerRepository.saveItems(context, category.getSid(), true, imageList, "faceu_os_tab");
                    }

                    @Override
                    public void onFailure(String key) {
                        Log.e("FaceUController", "faceuos image size fail");
                        FaceUManager.getInstance().loadingIds.remove(category.getSid());
                    }
                }, 50);
            }
        });
    }

    /**
     * Fetches by cid and tracks the cid in loadingIds for the duration of the request. Success
     * removes the hidden items, fills the page on the main thread and saves the list under the
     * cid. Failure resets the page at fragmentIndex if that index is still in range.
     */
    private void loadFaceuList(final int fragmentIndex, final TabCategory category) {
        FaceUManager.getInstance().loadingIds.add(category.getCid());
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FaceuListManager.getInstance(context.getApplicationContext()).asyncGetFaceuList(category.getCid(), new GetListCallBack() {
                    @Override
                    public void success(String rootPath, List list) {
                        Log.e("FaceUController", "faceu item success " + category.getCid());
                        FaceUManager.getInstance().loadingIds.remove(category.getCid());
                        ModelManager.getInstance().setLoaded("sticker" + category.getCid(), true);
                        // Removing before wrapping keeps the two hidden ids out of both the page
                        // and the saved list.
                        removeHiddenItems(list);
                        final List<ImageData> imageList = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            ImageData<FaceItemBean> info = new ImageData<>();
                            info.setItemData((FaceItemBean) list.get(i));
                            imageList.add(info);
                        }
                        Handler handler = new Handler(context.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showItemsInFragment(fragmentIndex, category, imageList);
                            }
                        });

                        StickerRepository.saveItems(context, category.getCid(), false, imageList, "faceu_tab");
                    }


                    @Override
                    public void failed(String rootPath) {
                        Log.e("FaceUController", "faceu item fail " + category.getCid());
                        FaceUManager.getInstance().loadingIds.remove(category.getCid());
                        if (fragmentViews != null) {
                            if (fragmentIndex < 0 || fragmentIndex >= fragmentViews.size()) {
                                return;
                            }

                            View fragment = fragmentViews.get(fragmentIndex);
                            if (fragment instanceof FaceuFragmentView) {
                                ((FaceuFragmentView) fragment).reset();
                            }
                        }
                    }
                });
            }
        });
    }

    //fragment显示items
    protected void showItemsInFragment(int fragmentIndex, TabCategory category, List list) {
        synchronized (lock) {
            if (fragmentViews != null) {
                if (fragmentIndex < 0 || fragmentIndex >= fragmentViews.size()) {
                    return;
                }

                View fragment = fragmentViews.get(fragmentIndex);
                if (fragment instanceof FaceuFragmentView) {
                    ((FaceuFragmentView) fragment).setSelectItemIndex(-1);
                    ((FaceuFragmentView) fragment).setCategoryItems(category, list);
                }
            }
        }
    }

    /**
     * No action at this level; subclasses can override it.
     */
    @Override
    public void onItemClick(FaceItemBean item) {

    }

    @Override
    public synchronized void onFavoritesChanged(final List list) {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (selectionPanel != null) {
                    selectionPanel.setItems(list);
                }
                updateEmptyState(list);
            }
        });

    }

    @Override
    public synchronized void onFavoriteAdded(ImageData<FaceItemBean> info) {
        int currentIndex = slideTabView.getCurrentIndex();
        if (currentIndex < 1 || currentIndex >= fragmentViews.size()) {
            return;
        }

        View fragment = fragmentViews.get(currentIndex);
        if (fragment instanceof FaceuFragmentView) {
            ((FaceuFragmentView) fragment).markFavorite(info);
        }
    }

    @Override
    public synchronized void onFavoriteRemoved(ImageData<FaceItemBean> info) {
        int currentIndex = slideTabView.getCurrentIndex();
        if (currentIndex < 1 || currentIndex >= fragmentViews.size()) {
            return;
        }

        View fragment = fragmentViews.get(currentIndex);
        if (fragment instanceof FaceuFragmentView) {
            ((FaceuFragmentView) fragment).unmarkFavorite(info);
        }

    }

    /**
     * Chooses the state of slot 0 from the list. An EmptyView with a non-empty list becomes a
     * fresh page that shows the list under "-1". A page with a non-empty list refreshes only while
     * it is showing favourites. A page with a null or empty list becomes an EmptyView. An
     * EmptyView with an empty list stays as it is.
     */
    private void updateEmptyState(List list) {
        synchronized (lock) {
            View view = fragmentViews.get(0);
            if (view instanceof EmptyView) {
                if (list != null && list.size() > 0) {
                    fragmentViews.remove(0);
                    FaceuFragmentView fragmentView = createFragmentView();
                    fragmentViews.add(0, fragmentView);
                    emptyView = null;
                    pagerAdapter.setViewList(fragmentViews);
                    viewPager.setAdapter(pagerAdapter);
                    // Setting the adapter moves the pager away from the open tab, so it is moved
                    // back to the index the slide tab reports.
                    viewPager.setCurrentItem(slideTabView.getCurrentIndex());
                    fragmentView.showItems("-1", list);
                }
            } else if (view instanceof FaceuFragmentView) {
                if (list != null && list.size() != 0) {
                    FaceuFragmentView fragmentView = (FaceuFragmentView) view;
                    if (fragmentView.isShowingFavorites())//显示收藏时，需要刷新收藏列表
                        fragmentView.showItems("-1", list);
                } else {
                    fragmentViews.remove(0);
                    emptyView = new EmptyView(context);
                    emptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    emptyView.setMargins(0, ScreenUtils.getPanelHeight(context, false) / 4, 0, 0);
                    fragmentViews.add(0, emptyView);
                    pagerAdapter.setViewList(fragmentViews);
                    viewPager.setAdapter(pagerAdapter);

                }
            }
        }
    }

    @Override
    public void onEditFavorites(final List list) {
        if (selectionPanel == null) {
            FaceUSession.getInstance().setSelectedItem(null);
            FaceUSession.getInstance().setEditMode(true);
            selectionPanel = new SelectionPanelView(context);
            selectionPanel.attach(parentView);
            selectionPanel.setItems(list);
            selectionPanel.setSelectionListener(new SelectionPanel.SelectionListener() {
                @Override
                public void onClose() {
                    closeSelectionPanel();
                }

                @Override
                public void onDelete(Object... items) {
                    if (items == null)
                        return;
                    for (int i = 0; i < items.length; i++) {
                        // Each deleted entry must be an ImageData wrapping a FaceItemBean; the
                        // first bean of the entry is used.
                        ImageData<FaceItemBean> info = (ImageData<FaceItemBean>) items[i];
                        FaceItemBean item = info.getItemData()[0];
                        // Deletes the sticker file named by id_ct in the sticker directory and
                        // removes the favourite under the same id.
                        BitmapUtils.deleteFile(ModelPaths.getStickerDir(context) + "/" + item.getId_ct());
                        FaceUManager.getInstance().removeFavorite(item.getId_ct());
                    }

                    // The items left in the panel are taken now, as the panel may be closed
                    // before the worker thread saves them under "-1".
                    final List left = selectionPanel.getItems();
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            StickerRepository.saveItems(context, "-1", true, left, "faceu_os_tab");
                        }
                    });
                }
            });
        }
    }

    /**
     * Message 1050 shows the hint unless it is suppressed, 1051 hides it, and other codes do
     * nothing here. Every message, whatever its code, is passed to onMessage afterwards.
     */
    class UiHandler extends Handler {

        public UiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1050:
                    if (!hintSuppressed) {
                        hintView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1051:
                    hintView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            onMessage(msg);
        }
    }
}

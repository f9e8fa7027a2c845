/*
 * Shows a picture gallery as a single PicFragmentView page inside a NestedScrollViewPager, with an
 * album list in an end-side drawer. Albums arrive through onPicsLoaded into the synchronized list
 * pics, which PicAdapter also reads, so writers and multi-step readers lock on that list. Tapping
 * an album tells the page to show that album's uri and sets the title, and onStart posts a load of
 * whichever album is selected. Choosing a picture returns its file uri as the activity result and
 * finishes, while onDestroy clears the list, detaches the pager and releases each page.
 */
package com.syronix.android.snap.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.snap.model.MyPagerAdapter;
import com.syronix.android.snap.pics.MediaAlbum;
import com.syronix.android.snap.pics.MediaItem;
import com.syronix.android.snap.pics.MyNestedScrollParent;
import com.syronix.android.snap.pics.NestedScrollViewPager;
import com.syronix.android.snap.pics.PicAdapter;
import com.syronix.android.snap.pics.PicFragmentView;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.view.adapter.ItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryActivity extends BaseActivity implements PicFragmentView.PicFragmentListener {
    private static final String TAG = "GalleryActivity";
    /**
     * Read from the launching intent's "type" extra in onCreate; stays FACESWAP when that extra is
     * absent.
     */
    protected BodyShapeConfig.CaptureType mode = BodyShapeConfig.CaptureType.FACESWAP;
    protected RecyclerView albumRecycler;
    protected PicAdapter picAdapter;
    protected MyPagerAdapter pagerAdapter;
    /**
     * Pages given to MyPagerAdapter; setupPager puts exactly one PicFragmentView here, and other
     * methods cast element 0 to that type.
     */
    protected List<View> fragmentViews;
    protected NestedScrollViewPager viewPager;
    protected DrawerLayout drawerLayout;
    protected View tabMain;
    /**
     * Shared with picAdapter; each write and each size-check-then-get sequence holds this list's
     * lock so the index stays valid between the check and the read.
     */
    protected List<MediaAlbum> pics;
    /**
     * Built on first use by showEmptyView and set back to null by hideEmptyView, so null means no
     * empty view is attached.
     */
    protected TextView emptyView;
    protected TextView titleView;
    private TextView albumButton;
    private NavigationView navView;
    private MyNestedScrollParent scrollParent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_gallery_top);
        super.onCreate(savedInstanceState);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        albumButton = (TextView) findViewById(R.id.album);
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.END);
            }
        });

        viewPager = (NestedScrollViewPager) findViewById(R.id.gallery_vp);

        titleView = (TextView) findViewById(R.id.title);
        Intent intent = this.getIntent();
        if (intent.hasExtra("type")) {
            mode = (BodyShapeConfig.CaptureType) intent.getSerializableExtra("type");
        }
        tabMain = findViewById(R.id.tab_main);

        // Needs viewPager already looked up, because setupPager calls setAdapter on it; it also
        // creates picAdapter, which the layout listener below relies on.
        setupPager();

        scrollParent = (MyNestedScrollParent) findViewById(R.id.scroll_parent);
        navView = (NavigationView) findViewById(R.id.nav_view);
        // Waits for the first layout so the navigation header holding rv_album can be queried; the
        // listener removes itself first so the recycler is set up only once.
        navView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                navView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                albumRecycler = (RecyclerView) navView.getHeaderView(0).findViewById(R.id.rv_album);
                LinearLayoutManager manager = new LinearLayoutManager(GalleryActivity.this);
                manager.setOrientation(LinearLayoutManager.VERTICAL);
                albumRecycler.setLayoutManager(manager);
                albumRecycler.swapAdapter(picAdapter, true);
            }
        });
    }

    protected void adjustTitleWidth() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        // Fixes the title at 120 dp; setSelected(true) is what lets a TextView with marquee
        // ellipsizing scroll text that does not fit.
        params.width = BitmapUtils.dp2px(getApplicationContext(), 120.0F);
        titleView.setLayoutParams(params);
        titleView.setSelected(true);
    }

    @Override
    protected void onInitExtras() {

    }

    protected void setupPager() {
        pics = Collections.synchronizedList(new ArrayList<MediaAlbum>());
        picAdapter = new PicAdapter(this, pics);
        // Starts on album 0 even before any albums exist; onStart's range check treats that case
        // as no selection.
        picAdapter.setSelectedPosition(0);
        picAdapter.setOnItemClickListener(new ItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Ignores out-of-range taps, a tap on the album already shown, and albums without
                // a uri, so none of those close the drawer or change the selection.
                synchronized (pics) {
                    if (position < 0 || position >= GalleryActivity.this.pics.size()) {
                        return;
                    }
                    if (position == picAdapter.getSelectedPosition()) {
                        return;
                    }
                    MediaAlbum album = pics.get(position);
                    if (album == null || album.uri == null) {
                        return;
                    }
                    PicFragmentView fragmentView = (PicFragmentView) fragmentViews.get(0);
                    if (fragmentView != null) {
                        fragmentView.showAlbum(album.uri);
                    }
                    titleView.setText(album.title);
                }
                // Runs outside the lock since it touches only views and the adapter's selection,
                // not the list.
                drawerLayout.closeDrawer(Gravity.END);
                picAdapter.setSelectedPosition(position);
                picAdapter.notifyDataSetChanged();
            }
        });
        fragmentViews = new ArrayList<>();
        PicFragmentView fragmentView = new PicFragmentView(this, this, false);
        fragmentViews.add(fragmentView);
        pagerAdapter = new MyPagerAdapter(fragmentViews);

        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posting defers the load to a later pass of the main thread's queue instead of running it
        // inside onStart.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (fragmentViews != null && fragmentViews.size() > 0) {
                    PicFragmentView fragmentView = (PicFragmentView) fragmentViews.get(0);
                    MediaAlbum item = null;
                    if (pics != null) {
                        synchronized (pics) {
                            // With pics still empty, selected position 0 fails the size check, so
                            // load receives null.
                            if (picAdapter != null && picAdapter.getSelectedPosition() >= 0
                                    && picAdapter.getSelectedPosition() < pics.size()) {
                                item = pics.get(picAdapter.getSelectedPosition());
                            }
                        }
                    }
                    fragmentView.load(true, item);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pics != null) {
            // Clearing under the lock keeps a click handler or posted list swap from reading a
            // half-cleared list.
            synchronized (pics) {
                pics.clear();
            }
            if (picAdapter != null) {
                picAdapter.setData(null);
            }
        }
        if (viewPager != null) {
            // Detaches listener and adapter before dropping the pager reference so the pager no
            // longer reaches the pages released below.
            viewPager.setOnPageChangeListener(null);
            viewPager.setAdapter(null);
            viewPager = null;
            pagerAdapter = null;
        }
        if (fragmentViews != null) {
            for (View fragment : fragmentViews) {
                if (fragment instanceof PicFragmentView) {
                    ((PicFragmentView) fragment).release();
                }
            }
            fragmentViews.clear();
            fragmentViews = null;
        }
        albumButton.setOnClickListener(null);
    }

    @Override
    public void onPicFragmentReady() {
        // Shows loading until the page's RecyclerView attaches its first child; the listener
        // removes itself so hideLoading runs once.
        if (fragmentViews != null && fragmentViews.size() > 0) {
            showLoading();
            final PicFragmentView fragmentView = (PicFragmentView) fragmentViews.get(0);
            // Hide the loading state once the first item is attached
            fragmentView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(@NonNull View view) {
                    fragmentView.removeOnChildAttachStateChangeListener(this);
                    hideLoading();
                }

                @Override
                public void onChildViewDetachedFromWindow(@NonNull View view) {
                }
            });
        }
    }

    @Override
    public void onPicsLoaded(final List<MediaAlbum> albums, final int startIndex) {
        if (pics != null) {
            // The clear-and-refill and the adapter refresh are posted together through
            // drawerLayout so they run in one step on the view's thread with the list locked.
            drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (pics) {
                        pics.clear();
                        pics.addAll(albums);
                        if (picAdapter != null) {
                            picAdapter.setSelectedPosition(startIndex);
                            picAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
        // One album or fewer counts as empty: one album shows the empty view, two hide it. The
        // empty or hide runnable is posted after the list swap, so it runs after it.
        if (albums == null || albums.size() <= 1) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }

    protected void showEmptyView() {
        // Creates the view only when none is attached; calling it again while shown only hides
        // loading.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (emptyView == null) {
                    emptyView = new TextView(getBaseContext());
                    emptyView.setTextColor(Color.parseColor("#FF4A4A4A"));
                    emptyView.setTextSize(14);
                    emptyView.setText(R.string.gallery_empty_files);
                    Drawable drawable = GalleryActivity.this.getDrawable(R.drawable.faceu_video_empty);
                    // Compound drawables need explicit bounds; this uses the drawable's intrinsic
                    // size.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    emptyView.setCompoundDrawables(null, drawable, null, null);
                    int padding = BitmapUtils.dp2px(getBaseContext(), 12.0F);
                    emptyView.setCompoundDrawablePadding(padding);
                    emptyView.setGravity(Gravity.CENTER);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // Subclass hook, called just before the view is added to scrollParent.
                    onEmptyViewShown();
                    scrollParent.addView(emptyView, params);
                }
            }
        });
    }

    protected void onEmptyViewShown() {

    }

    /**
     * Checks emptyView at call time. The posted removal then clears the field, so the next
     * showEmptyView builds a fresh view; a removal posted twice finds it cleared and does nothing.
     */
    protected void hideEmptyView() {
        if (emptyView != null) {
            drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (emptyView == null) {
                        return;
                    }
                    scrollParent.removeView(emptyView);
                    emptyView.setVisibility(View.GONE);
                    emptyView = null;
                }
            });
        }
    }

    @Override
    public void onFragmentDismissed() {
        onFragmentReset();
    }

    protected void onFragmentReset() {

    }

    @Override
    public void onPicChosen(MediaItem mediaItem, int[] frame) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("file://" + mediaItem.path));
        intent.putExtra("type", 2);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}

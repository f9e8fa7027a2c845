/*
 * Builds a bottom panel for adjusting beauty levels and adds it to the given root: a row of six
 * categories in a one-row grid, a seek bar, a level readout and a compare button. The stored level
 * for the selected category's key is read from SettingsStore and shown on the seek bar. Each seek
 * bar change, and each press and release of the compare button, is posted to the Handler set
 * through setHandler. The panel starts pushed 390dp down, and animateVisibility slides and fades
 * it in or out. applyUiStyle switches the item colors. Subclasses can override the items, the
 * message codes and the default level.
 */
package com.syronix.android.snap.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.modeui.CameraMode;
import com.syronix.android.snap.util.AnimUtils;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.ScreenUtils;
import com.syronix.android.snap.view.adapter.ItemAdapter;
import com.syronix.android.snap.view.adapter.ItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Beauty options panel
 */

public class BeautyPanel
{
    private static final String TAG = "b";
    private View rootView;
    private SeekBar seekBar;
    private TextView levelText;
    private FrameLayout bottomLayout;
    private RecyclerView detailList;
    private ImageView compareButton;
    /**
     * Chooses the drawable level and text color for unselected items in bindItem; selected items
     * always use level 3 and the pink color.
     */
    private boolean whiteTheme;
    /**
     * Makes the show animation replay the selected item's click only once per run; onAnimationEnd
     * resets it.
     */
    private boolean hintShown;
    protected Context context;

    private ItemAdapter<BeautyLevelItem> adapter;

    /**
     * While null, no compare or progress messages are sent, but the panel still updates its own
     * views.
     */
    private Handler handler;

    public BeautyPanel( Context context, ViewGroup root )
    {
        this.context = context;
        initView( root );
    }

    public void setHandler( Handler handler )
    {
        this.handler = handler;
    }

    /**
     * Order matters: index 0 falls back to getDefaultLevel() when nothing is stored, and every
     * other index falls back to 0. Each key is used both to read SettingsStore and as the obj of
     * progress messages.
     */
    protected List<BeautyLevelItem> createLevelItems()
    {
        ArrayList<BeautyLevelItem> item = new ArrayList<>();
        item.add( new BeautyLevelItem( context.getString( R.string.beautyshot_all_title ), R.drawable.beauty_all_level_list
                , "beauty_level" ) );
        item.add( new BeautyLevelItem( context.getString( R.string.beautyshot_face_title ), R.drawable.beauty_face_level_list
                , "beauty_face_level" ) );
        item.add( new BeautyLevelItem( context.getString( R.string.beautyshot_eye_title ), R.drawable.beauty_eye_level_list
                , "beauty_eye_level" ) );
        item.add( new BeautyLevelItem( context.getString( R.string.beautyshot_nose_title ), R.drawable.beauty_nose_level_list
                , "beauty_nose_level" ) );
        item.add( new BeautyLevelItem( context.getString( R.string.beautyshot_soften_title ), R.drawable.beauty_skin_morph_level_list
                , "beauty_morph_level" ) );
        item.add( new BeautyLevelItem( context.getString( R.string.beautyshot_eyebright_title ), R.drawable.beauty_eyebright_level_list
                , "beauty_eyebright_level" ) );
        return item;
    }

    public void initView( ViewGroup root )
    {
        // Inflated without a parent, so the layout params it gets come from the
        // FrameLayout.LayoutParams built further down.
        rootView = LayoutInflater.from( context ).inflate( R.layout.beauty_root, null );
        // Consume clicks so they don't reach views underneath the panel
        rootView.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {

            }
        } );
        seekBar = rootView.findViewById( R.id.beauty_seekbar );
        levelText = rootView.findViewById( R.id.beauty_level );
        bottomLayout = rootView.findViewById( R.id.beauty_bottom );
        bottomLayout.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {

            }
        } );

        ViewGroup.LayoutParams bottomParams = bottomLayout.getLayoutParams();
        if ( bottomParams != null )
        {
            // Sizes the bottom area to the bottom bar height plus 15dp, so it sits above the bar.
            bottomParams.height = ScreenUtils.getBottomBarHeight( context, false ) + BitmapUtils.dpToPx( context, 15f );
            bottomLayout.setLayoutParams( bottomParams );
        }
        detailList = rootView.findViewById( R.id.beauty_detail );
        compareButton = rootView.findViewById( R.id.beauty_compare );
        // A press posts the compare message with true, and a release or cancel posts it with
        // false. Returning true keeps this view receiving the rest of the gesture, so the release
        // is never missed.
        compareButton.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View v, MotionEvent event )
            {
                switch ( event.getAction() )
                {
                    case MotionEvent.ACTION_DOWN:
                        compareButton.setAlpha( 0.5f );
                        if ( handler != null )
                        {
                            handler.obtainMessage( getCompareMessage(), Boolean.valueOf( true ) ).sendToTarget();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        compareButton.setAlpha( 1f );
                        if ( handler != null )
                        {
                            handler.obtainMessage( getCompareMessage(), Boolean.valueOf( false ) ).sendToTarget();
                        }
                        break;
                }
                return true;
            }
        } );

        // Final because the click and seek bar listeners capture it to map positions to keys.
        final List<BeautyLevelItem> levelItems = createLevelItems();

        adapter = new ItemAdapter<BeautyLevelItem>( context, levelItems )
        {

            @Override
            public int getItemLayoutId()
            {
                return 0;
            }

            @Override
            public ItemViewHolder createItemHolder( ViewGroup parent, int viewType )
            {
                // Each item view is built in code: a 42dp-tall, single-line, 10sp centered text
                // with its icon above the title.
                TextView text = new TextView( context );
                text.setLayoutParams( new RecyclerView.LayoutParams( RecyclerView.LayoutParams.MATCH_PARENT
                        , BitmapUtils.dpToPx( context, 42f ) ) );
                text.setTextSize( 10 );
                text.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
                // Marquee scrolling on a single line needs focus; bindItem requests focus on the
                // selected item so a long title can scroll.
                text.setEllipsize( TextUtils.TruncateAt.MARQUEE );
                text.setFocusable( true );
                text.setSingleLine( true );
                text.setCompoundDrawablePadding( BitmapUtils.dpToPx( context, 3f ) );
                return new ItemViewHolder( text );
            }

            @Override
            public void bindItem( ItemViewHolder holder, int position )
            {
                BeautyLevelItem item = items.get( position );
                TextView text = (TextView) holder.getView();
                text.setText( item.title );
                // setLevel picks which state of the level-list drawable is shown: 3 for selected,
                // 1 for the white theme, 2 otherwise.
                Drawable drawable = context.getDrawable( item.iconResId );
                // setCompoundDrawables uses the drawable's bounds as given, so they are set to
                // 24dp here.
                drawable.setBounds( 0, 0, BitmapUtils.dpToPx( context, 24f ), BitmapUtils.dpToPx( context, 24f ) );
                text.setCompoundDrawables( null, drawable, null, null );
                if ( getSelectedPosition() == position )
                {
                    text.requestFocus();
                    drawable.setLevel( 3 );
                    text.setTextColor( context.getColor( R.color.color_design_pink ) );
                }
                else if ( whiteTheme )
                {
                    drawable.setLevel( 1 );
                    text.setTextColor( Color.WHITE );
                }
                else
                {
                    drawable.setLevel( 2 );
                    text.setTextColor( Color.parseColor( "#666666" ) );
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
            {
                return createItemHolder( parent, viewType );
            }
        };
        adapter.setOnItemClickListener( new ItemAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick( View view, int position )
            {
                // The selection is updated before setProgress. When the value changes, SeekBar
                // calls onProgressChanged, which reads the selected position, so the message
                // carries the new key. The whole list is rebound so that the old and new items
                // swap colors. Example: picking index 2 with nothing stored gives 0, while picking
                // index 0 gives 50.
                adapter.setSelectedPosition( position );
                adapter.notifyDataSetChanged();
                seekBar.setProgress( SettingsStore.getInstance( context ).getInt( levelItems.get( position ).key
                        , position == 0 ? getDefaultLevel() : 0, SettingsStore.SettingScope.SETTING ) );
            }
        } );
        adapter.setSelectedPosition( 0 );
        // The span count equals the item count, so all items share one row; six for the base list.
        GridLayoutManager manager = new GridLayoutManager( context, levelItems.size() );
        detailList.setLayoutManager( manager );
        detailList.setAdapter( adapter );
        detailList.setOverScrollMode( View.OVER_SCROLL_NEVER );

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT );
        layoutParams.gravity = Gravity.BOTTOM;
        root.removeView( rootView );
        root.addView( rootView, layoutParams );

        // The panel opens on item 0, so its stored level, or the default of 50, is shown first.
        int level = SettingsStore.getInstance( context ).getInt( levelItems.get( 0 ).key, getDefaultLevel(), SettingsStore.SettingScope.SETTING );
        levelText.setText( String.valueOf( level ) );
        // This runs before the listener is attached, so the initial value posts no message.
        seekBar.setProgress( level );
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
            {
                if ( handler != null )
                {
                    // The message has the subclass's progress code as what, the progress as arg1,
                    // 0 as arg2 and the selected key as obj. It fires for programmatic changes as
                    // well as user drags.
                    handler.obtainMessage( getProgressMessage(), progress, 0, levelItems.get( adapter.getSelectedPosition() ).key ).sendToTarget();
                }
                if ( levelText != null )
                {
                    levelText.setAlpha( 1.0f );
                    levelText.setText( String.valueOf( progress ) );
                }
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar )
            {

            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar )
            {
                if ( levelText != null )
                {
                    // After the drag ends, the number fades over one second.
                    AnimUtils.fadeOut( levelText, 1000L );
                }
            }
        } );
        // Starts off-screen below. isShown reports true only once a show animation brings this
        // back to exactly 0.
        rootView.setTranslationY( BitmapUtils.dpToPx( context, 390f ) );
    }

    protected int getProgressMessage()
    {
        return 2000;
    }

    protected int getDefaultLevel()
    {
        return 50;
    }

    protected int getCompareMessage()
    {
        return 2100;
    }

    /**
     * Show slides up from the measured height to 0 over 200ms while alpha runs 0→0.5→1. Hide does
     * the reverse in 100ms. Visibility stays VISIBLE in both cases, so a hidden panel is only
     * moved away and transparent. Before the first layout the measured height is 0, so the slide
     * covers no distance.
     */
    public void animateVisibility( final boolean show )
    {
        AnimatorSet set = new AnimatorSet();
        if ( show )
        {
            rootView.setVisibility( View.VISIBLE );
            ObjectAnimator translate = ObjectAnimator.ofFloat( rootView, "translationY", rootView.getMeasuredHeight(), 0 );
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat( rootView, "alpha", 0f, 0.5f, 1f );
            alphaAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate( ValueAnimator animation )
                {
                    // On the first frame where alpha is between 0.2 and 0.5, the click listener
                    // for the selected position is called with a null view. This reloads that
                    // item's stored level and posts it through the seek bar path.
                    if ( rootView.getAlpha() > 0.2f && rootView.getAlpha() < 0.5f && !hintShown )
                    {
                        hintShown = true;
                        if ( adapter != null && adapter.getOnItemClickListener() != null )
                        {
                            adapter.getOnItemClickListener().onItemClick( null, adapter.getSelectedPosition() );
                        }
                    }
                }
            } );
            set.playTogether( translate, alphaAnimator );
            set.setDuration( 200 );
            set.start();
        }
        else
        {
            rootView.setVisibility( View.VISIBLE );

            ObjectAnimator translate = ObjectAnimator.ofFloat( rootView, "translationY", 0, rootView.getMeasuredHeight() );
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat( rootView, "alpha", 1f, 0.5f, 0f );
            set.playTogether( translate, alphaAnimator );
            set.setDuration( 100 );
            set.start();
        }
        // On end, hintShown is cleared for both directions, and after a show the level readout
        // fades out.
        set.addListener( new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd( Animator animation )
            {
                hintShown = false;
                if ( show )
                {
                    AnimUtils.fadeOut( levelText, 1000L );
                }
            }
        } );
    }

    public boolean isShown()
    {
        // Exact comparison: it is false while a show or hide animation is still running.
        return rootView.getTranslationY() == 0;
    }

    public void applyUiStyle( CameraMode mode )
    {
        if ( mode.getUiStyle() == CameraMode.UiStyle.WHITE )
        {
            whiteTheme = true;
            bottomLayout.setBackgroundColor( context.getColor( R.color.tab_line_background ) );
        }
        else
        {
            whiteTheme = false;
            bottomLayout.setBackgroundColor( Color.TRANSPARENT );
        }
        // Rebinding applies the new whiteTheme to the item colors. The adapter check covers calls
        // made before it exists.
        if ( adapter != null )
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Inner, non-static class: holds a display title, an icon resource and the SettingsStore key
     * used for its level.
     */
    public class BeautyLevelItem
    {
        String title;
        int iconResId;
        String key;

        public BeautyLevelItem( String content, int resId, String key )
        {
            this.title = content;
            this.iconResId = resId;
            this.key = key;
        }
    }
}

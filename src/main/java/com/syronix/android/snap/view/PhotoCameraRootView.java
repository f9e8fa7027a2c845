/*
 * onFinishInflate looks up the controls and routes every button through one listener to
 * onControlClick. Clicks and shutter touches do nothing until setUIHandler supplies the handler,
 * and again after release clears it. Shutter touches are split into a tap, a long press and a
 * release, which start and stop recordings through the handler. The segment lengths are kept here
 * only to show the recorded time and to decide what "done" and "delete" do. The beauty, body and
 * sticker panels are created on first use, and at most one of them, or the menu, is open at a
 * time.
 */
package com.syronix.android.snap.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.snap.activity.BodyShapePanel;
import com.syronix.android.snap.activity.PhotoCameraActivity;
import com.syronix.android.snap.camera.BeautyPanel;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.faceu.FaceUController;
import com.syronix.android.snap.modeui.CameraMode;
import com.syronix.android.snap.realtime.RealTimeMultiView;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.ClassUtils;
import com.syronix.android.util.FaceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's control layer over the preview: top bar (back, switch camera, ratio, menu), the
 * menu of capture settings, mode switcher, shutter (tap = photo, long press = record), thumbnail,
 * the beauty, body-shape and sticker panels, tips and the saving indicator. Its controls drive
 * the activity through the CameraHandler.
 */
public class PhotoCameraRootView extends FrameLayout {

    /**
     * Values of the entry argument of openEntry.
     */
    private static final String ENTRY_BEAUTY = "beauty";
    private static final String ENTRY_BODY = "body";
    /**
     * A GIF records for this many milliseconds after the tap, then gifStopTask ends it.
     */
    private static final long GIF_LENGTH_MS = 2000;

    private PhotoCameraActivity.CameraHandler handler;
    private View topBar;
    private View bottomBar;
    private View menu;
    private View modeBar;
    private View recordBar;
    private TextView recordTime;
    private TextView ratioButton;
    private View shutter;
    private ImageView thumbnail;
    private View stickerButton;
    private TextView tipView;
    private View savingView;
    private View flashView;
    private TextView[] modeTabs;
    private View maskTop;
    private View maskBottom;

    private BeautyPanel beautyPanel;
    private BodyShapePanel bodyPanel;
    private FaceUController stickerPanel;
    /**
     * The beauty or body panel now open, or null; the sticker panel is tracked through its own
     * isShown instead.
     */
    private BeautyPanel openPanel;
    private RealTimeMultiView multiView;
    private RealTimeMultiView.RealtimeMultiListener multiListener;
    /**
     * Whether the multi-face choice was asked for; setFaceInfo shows it only then.
     */
    private boolean multiWanted;

    /**
     * Volatile because setLastPhotoPath may run off the main thread while the thumbnail click
     * reads it.
     */
    private volatile String lastPhotoPath;

    private boolean recordUiShown;
    /**
     * True from the start of a segment or clip until endSegment or a delete ends it.
     */
    private boolean recordingSegment;
    private boolean gifRecording;
    private boolean longPressRecording;
    private boolean longPressed;
    private long segmentStart;
    /**
     * One entry per finished segment, in recording order; getRecordingProgress sums them.
     */
    private final List<Long> segmentDurations = new ArrayList<>();
    /**
     * The kind of the last recording started (NORMAL for a long-press clip, VIDEO, or GIF), read
     * by needsReset.
     */
    private CameraMode.ModeType recordType;

    /**
     * Posted on ACTION_DOWN after the long-press timeout; if it runs before the finger lifts,
     * longPressed makes ACTION_UP count as a release rather than a tap.
     */
    private final Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            onShutterLongPress();
        }
    };

    /**
     * Ends a GIF GIF_LENGTH_MS after it started, unless resetRecordUi or release removes it first.
     */
    private final Runnable gifStopTask = new Runnable() {
        @Override
        public void run() {
            gifRecording = false;
            shutter.setActivated(false);
            modeBar.setVisibility(VISIBLE);
            if (handler != null) {
                handler.finishRecording(true);
            }
        }
    };

    public PhotoCameraRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        topBar = findViewById(R.id.camera_top_bar);
        bottomBar = findViewById(R.id.camera_bottom_bar);
        menu = findViewById(R.id.camera_menu);
        modeBar = findViewById(R.id.camera_mode_bar);
        recordBar = findViewById(R.id.camera_record_bar);
        recordTime = (TextView) findViewById(R.id.camera_record_time);
        ratioButton = (TextView) findViewById(R.id.camera_ratio);
        shutter = findViewById(R.id.camera_shutter);
        thumbnail = (ImageView) findViewById(R.id.camera_thumbnail);
        stickerButton = findViewById(R.id.camera_sticker);
        tipView = (TextView) findViewById(R.id.camera_tip);
        savingView = findViewById(R.id.camera_saving);
        flashView = findViewById(R.id.camera_flash);
        modeTabs = new TextView[]{(TextView) findViewById(R.id.camera_mode_photo),
                (TextView) findViewById(R.id.camera_mode_video),
                (TextView) findViewById(R.id.camera_mode_gif)};

        OnClickListener clicks = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped while no handler is set and while this view is disabled.
                if (handler != null && isEnabled()) {
                    onControlClick(v.getId());
                }
            }
        };
        // Every id here must be in the inflated layout, since setOnClickListener is called on each
        // lookup's result.
        int[] ids = {R.id.camera_back, R.id.camera_switch, R.id.camera_ratio,
                R.id.camera_menu_button, R.id.camera_beauty, R.id.camera_body, R.id.camera_sticker,
                R.id.camera_face_swap, R.id.camera_thumbnail, R.id.camera_record_done,
                R.id.camera_record_delete, R.id.camera_mode_photo, R.id.camera_mode_video,
                R.id.camera_mode_gif};
        for (int id : ids) {
            findViewById(id).setOnClickListener(clicks);
        }
        shutter.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onShutterTouch(event);
            }
        });
        // Each box's settings key is kept as its tag, so refreshMenu can read it back.
        bindMenuItem(R.id.camera_menu_smile, "key_smile");
        bindMenuItem(R.id.camera_menu_auto_save, "auto_save");
        bindMenuItem(R.id.camera_menu_quality, "hight_picture_quality");
    }

    private void bindMenuItem(int id, final String key) {
        CheckBox box = (CheckBox) findViewById(id);
        box.setTag(key);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // refreshMenu's setChecked also reaches here when the state changes, but it then
                // writes back the value just read.
                SettingsStore.getInstance(getContext()).putBoolean(key, checked,
                        SettingsStore.SettingScope.SETTING);
            }
        });
    }

    /**
     * The handler must not be null: its current mode is applied at once.
     */
    public void setUIHandler(PhotoCameraActivity.CameraHandler handler) {
        this.handler = handler;
        applyMode(handler.getCurrentMode());
    }

    public void setSurfaceViews(View top, View bottom) {
        maskTop = top;
        maskBottom = bottom;
        // Whichever of setUIHandler and setSurfaceViews runs second sizes the masks, so either
        // order works.
        if (handler != null) {
            applyMode(handler.getCurrentMode());
        }
    }

    public void setRealtimeMultiListener(RealTimeMultiView.RealtimeMultiListener listener) {
        // Kept so that a multi view created later by setRealtimeMultiShow gets it too.
        multiListener = listener;
        if (multiView != null) {
            multiView.setRealtimeMultiListener(listener);
        }
    }

    private void onControlClick(int id) {
        if (id == R.id.camera_back) {
            handler.goBack();
        } else if (id == R.id.camera_switch) {
            handler.switchCamera();
        } else if (id == R.id.camera_ratio) {
            switchRatio();
        } else if (id == R.id.camera_menu_button) {
            // The menu button toggles: an open menu is only closed; otherwise any panel closes,
            // the boxes are reloaded from the settings, and the menu shows.
            if (!dismissMenu()) {
                dismissTopPanel();
                refreshMenu();
                menu.setVisibility(VISIBLE);
            }
        } else if (id == R.id.camera_beauty) {
            openPanel(getBeautyPanel());
        } else if (id == R.id.camera_body) {
            openPanel(getBodyPanel());
        } else if (id == R.id.camera_sticker) {
            // Only the beauty or body panel, or the sticker panel's own state, is closed before
            // the sticker panel shows; the bottom bar is hidden under it.
            dismissTopPanel();
            getStickerPanel().show();
            bottomBar.setVisibility(INVISIBLE);
        } else if (id == R.id.camera_face_swap) {
            handler.openGallery();
        } else if (id == R.id.camera_thumbnail) {
            openGalleryPage();
        } else if (id == R.id.camera_record_done) {
            // A running segment is ended before finishing, with true; with only finished segments,
            // finishing gets false; with none, nothing happens.
            if (recordingSegment) {
                endSegment();
                handler.finishRecording(true);
            } else if (!segmentDurations.isEmpty()) {
                handler.finishRecording(false);
            }
        } else if (id == R.id.camera_record_delete) {
            // A running segment is cancelled and deleted without its duration ever being added;
            // otherwise the last finished one is dropped. For example, segments of 1200 and 800 ms
            // leave 1200 ms and show "1.2s", while deleting the only one resets the record UI.
            if (recordingSegment) {
                recordingSegment = false;
                shutter.setActivated(false);
                handler.cancelRecording();
                handler.deleteLastRecord();
            } else if (!segmentDurations.isEmpty()) {
                segmentDurations.remove(segmentDurations.size() - 1);
                handler.deleteLastRecord();
            }
            if (segmentDurations.isEmpty()) {
                resetRecordUi();
            } else {
                updateRecordTime();
            }
        } else if (id == R.id.camera_mode_photo) {
            switchType(CameraMode.ModeType.NORMAL);
        } else if (id == R.id.camera_mode_video) {
            switchType(CameraMode.ModeType.VIDEO);
        } else if (id == R.id.camera_mode_gif) {
            switchType(CameraMode.ModeType.GIF);
        }
    }

    private void openGalleryPage() {
        Class gallery = ClassUtils.forName("com.syronix.android.snap.activity.PhotoGalleryActivity");
        // The gallery opens only when the lookup gives a class and a photo path has been set.
        if (gallery != null && lastPhotoPath != null) {
            getContext().startActivity(new Intent(getContext(), gallery));
        }
    }

    private void switchType(CameraMode.ModeType type) {
        CameraMode from = handler.getCurrentMode();
        // Tapping the current mode's tab does nothing.
        if (from.getType() == type) {
            return;
        }
        // The new type is stored before the new CameraMode is built from the context; the handler
        // then gets the old and new modes.
        SettingsStore.getInstance(getContext()).putInt("key_aiphoto_mode", type.getValue(),
                SettingsStore.SettingScope.SETTING);
        CameraMode to = new CameraMode(getContext());
        handler.onModeSwitched(from, to);
        applyMode(to);
    }

    private void switchRatio() {
        CameraMode.CameraModeInfo from = handler.getCurrentMode().getRatioInfo();
        // The next ratio in the enum's declared order, wrapping from the last value back to the
        // first.
        CameraMode.CameraModeInfo to = CameraMode.CameraModeInfo.values()[
                (from.ordinal() + 1) % CameraMode.CameraModeInfo.values().length];
        SettingsStore.getInstance(getContext()).putInt("key_aiphoto_ratio", to.getValue(),
                SettingsStore.SettingScope.SETTING);
        handler.onModeChanged(from, to);
        // The handler's mode is read again after onModeChanged, rather than built here.
        applyMode(handler.getCurrentMode());
    }

    /** Tabs, ratio label, preview masks and the panels' look follow the mode. */
    private void applyMode(CameraMode mode) {
        for (int i = 0; i < modeTabs.length; i++) {
            // Tab i is lit when the mode type's ordinal is i, so the ModeType order must match the
            // photo, video and gif tabs.
            modeTabs[i].setActivated(mode.getType().ordinal() == i);
        }
        CameraMode.CameraModeInfo ratio = mode.getRatioInfo();
        ratioButton.setText(ratio == CameraMode.CameraModeInfo.LEVEL_1_1 ? R.string.camera_ratio_1_1
                : ratio == CameraMode.CameraModeInfo.LEVEL_FULL ? R.string.camera_ratio_full
                : R.string.camera_ratio_4_3);
        // A GIF is always made from the 4:3 preview.
        ratioButton.setEnabled(mode.getType() != CameraMode.ModeType.GIF);
        // The masks are sized only after setSurfaceViews, which sets both of them together.
        if (maskTop != null) {
            maskTop.getLayoutParams().height = mode.getTopMargin();
            maskTop.requestLayout();
            maskBottom.getLayoutParams().height = mode.getBottomMargin();
            maskBottom.requestLayout();
        }
        boolean white = mode.getUiStyle() == CameraMode.UiStyle.WHITE;
        // The white style shows the preview through clear bars; the others use the bar colour.
        int barColor = white ? Color.TRANSPARENT : getContext().getColor(R.color.camera_bar);
        topBar.setBackgroundColor(barColor);
        bottomBar.setBackgroundColor(barColor);
        // Panels not yet created are styled when their getter builds them.
        if (beautyPanel != null) {
            beautyPanel.applyUiStyle(mode);
        }
        if (bodyPanel != null) {
            bodyPanel.applyUiStyle(mode);
        }
    }

    private BeautyPanel getBeautyPanel() {
        // Built on first use; the handler must already be set, since its mode styles the panel.
        if (beautyPanel == null) {
            beautyPanel = new BeautyPanel(getContext(), this);
            beautyPanel.setHandler(handler);
            beautyPanel.applyUiStyle(handler.getCurrentMode());
        }
        return beautyPanel;
    }

    private BeautyPanel getBodyPanel() {
        if (bodyPanel == null) {
            bodyPanel = new BodyShapePanel(getContext(), this);
            bodyPanel.setHandler(handler);
            bodyPanel.applyUiStyle(handler.getCurrentMode());
        }
        return bodyPanel;
    }

    private FaceUController getStickerPanel() {
        if (stickerPanel == null) {
            stickerPanel = new FaceUController(getContext(), this, getBottomIndex());
            stickerPanel.setHandler(handler);
        }
        return stickerPanel;
    }

    /**
     * The menu and any other panel close first, so at most one panel shows; the bottom bar is
     * hidden while it is open.
     */
    private void openPanel(BeautyPanel panel) {
        dismissMenu();
        dismissTopPanel();
        openPanel = panel;
        panel.animateVisibility(true);
        bottomBar.setVisibility(INVISIBLE);
    }

    public boolean isPanelOpen() {
        return openPanel != null || (stickerPanel != null && stickerPanel.isShown())
                || menu.getVisibility() == VISIBLE;
    }

    /** A tap on the preview while a panel or the menu is open closes it instead of focusing. */
    public boolean handleTouch(float x, float y) {
        // The menu is closed first and its result kept, so a short-circuit in the next line cannot
        // skip it; the result is true if either was open, and x and y are not read.
        boolean menuClosed = dismissMenu();
        return dismissTopPanel() || menuClosed;
    }

    public boolean dismissTopPanel() {
        // The beauty or body panel is closed before the sticker panel is looked at, so one call
        // closes at most one of them.
        if (openPanel != null) {
            openPanel.animateVisibility(false);
            openPanel = null;
            bottomBar.setVisibility(VISIBLE);
            return true;
        }
        if (stickerPanel != null && stickerPanel.isShown()) {
            // If closeSelectionPanel returns true, the sticker panel stays and only that inner
            // selection closes; either way the touch counts as handled.
            if (!stickerPanel.closeSelectionPanel()) {
                stickerPanel.hide();
                bottomBar.setVisibility(VISIBLE);
            }
            return true;
        }
        return false;
    }

    public boolean dismissMenu() {
        if (menu.getVisibility() == VISIBLE) {
            menu.setVisibility(GONE);
            return true;
        }
        return false;
    }

    private void refreshMenu() {
        SettingsStore store = SettingsStore.getInstance(getContext());
        int[] ids = {R.id.camera_menu_smile, R.id.camera_menu_auto_save, R.id.camera_menu_quality};
        for (int id : ids) {
            CheckBox box = (CheckBox) findViewById(id);
            // A key never stored shows unchecked.
            box.setChecked(store.getBoolean((String) box.getTag(), false,
                    SettingsStore.SettingScope.SETTING));
        }
    }

    /** Entries name a panel to open at start: beauty, body, or the sticker module (category). */
    public void openEntry(String entry, String subEntry) {
        // An unknown entry opens nothing.
        if (ENTRY_BEAUTY.equals(entry)) {
            openPanel(getBeautyPanel());
        } else if (ENTRY_BODY.equals(entry)) {
            openPanel(getBodyPanel());
        } else if (BodyShapeConfig.MODULE_KEY.equals(entry)) {
            bottomBar.setVisibility(INVISIBLE);
            // Without a sub-entry the whole sticker panel shows; with one, that category is
            // selected.
            if (TextUtils.isEmpty(subEntry)) {
                getStickerPanel().show();
            } else {
                getStickerPanel().selectCategory(subEntry);
            }
        }
    }

    private boolean onShutterTouch(MotionEvent event) {
        // Returning false leaves the touch unconsumed while there is no handler or the view is
        // disabled.
        if (handler == null || !isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cleared on each press, so a long press earlier cannot turn this press into a
                // release.
                longPressed = false;
                shutter.setPressed(true);
                postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_UP:
                shutter.setPressed(false);
                // Lifting before the timeout removes the pending long press, so this counts as a
                // tap.
                removeCallbacks(longPressTask);
                if (longPressed) {
                    onShutterRelease();
                } else {
                    onShutterTap();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                shutter.setPressed(false);
                removeCallbacks(longPressTask);
                // A cancelled touch that never reached a long press does nothing: no photo is
                // taken.
                if (longPressed) {
                    onShutterRelease();
                }
                return true;
            default:
                return true;
        }
    }

    private void onShutterTap() {
        dismissMenu();
        switch (handler.getCurrentMode().getType()) {
            case NORMAL:
                handler.takePicture();
                break;
            case VIDEO:
                // In VIDEO mode each tap toggles: the first starts a segment, the next ends it and
                // stops recording without finishing the video.
                if (recordingSegment) {
                    endSegment();
                    handler.stopRecording();
                } else {
                    startSegment();
                }
                break;
            case GIF:
                // The controls are locked while a GIF records; it ends by itself.
                if (!gifRecording) {
                    gifRecording = true;
                    recordType = CameraMode.ModeType.GIF;
                    handler.startRecording();
                    postDelayed(gifStopTask, GIF_LENGTH_MS);
                }
                break;
            default:
                break;
        }
    }

    /** Long press records: in NORMAL mode one clip while held, in VIDEO mode one segment. */
    private void onShutterLongPress() {
        CameraMode.ModeType type = handler.getCurrentMode().getType();
        // A long press in NORMAL mode drops any stored segments and records one clip with
        // recordType NORMAL, which the release then finishes.
        if (type == CameraMode.ModeType.NORMAL) {
            longPressRecording = true;
            segmentDurations.clear();
            recordType = type;
            recordingSegment = true;
            segmentStart = SystemClock.uptimeMillis();
            handler.startRecording();
        } else if (type == CameraMode.ModeType.VIDEO && !recordingSegment) {
            startSegment();
        }
    }

    private void onShutterRelease() {
        // A NORMAL clip is finished at once; a VIDEO segment is only stopped, leaving "done" to
        // finish the video.
        if (longPressRecording) {
            longPressRecording = false;
            endSegment();
            handler.finishRecording(true);
        } else if (recordingSegment) {
            endSegment();
            handler.stopRecording();
        }
    }

    private void startSegment() {
        // resetRecording runs only before the first segment, so later segments add to the same
        // recording.
        if (segmentDurations.isEmpty()) {
            // A new recording drops the segments of an earlier one.
            handler.resetRecording();
        }
        recordType = CameraMode.ModeType.VIDEO;
        recordingSegment = true;
        segmentStart = SystemClock.uptimeMillis();
        handler.startRecording();
    }

    private void endSegment() {
        // The guard makes a second call add nothing; a segment started at uptime 10000 and ended
        // at 12500 adds 2500 ms.
        if (recordingSegment) {
            recordingSegment = false;
            segmentDurations.add(SystemClock.uptimeMillis() - segmentStart);
            shutter.setActivated(false);
            updateRecordTime();
        }
    }

    private void updateRecordTime() {
        // Milliseconds shown as seconds with one decimal, e.g. 3700 as "3.7s".
        recordTime.setText(String.format("%.1fs", getRecordingProgress() / 1000f));
    }

    /** The recorded length in ms (all segments, plus the one running). */
    public int getRecordingProgress() {
        // The running segment counts up to now: finished segments of 1200 and 800 ms plus 500 ms
        // running give 2500.
        long total = recordingSegment ? SystemClock.uptimeMillis() - segmentStart : 0;
        for (long duration : segmentDurations) {
            total += duration;
        }
        // Narrowed to int milliseconds.
        return (int) total;
    }

    public boolean isRecordingUiShown() {
        return recordUiShown;
    }

    public void showVideoRecording() {
        recordUiShown = true;
        shutter.setActivated(true);
        modeBar.setVisibility(GONE);
        recordBar.setVisibility(VISIBLE);
        topBar.setVisibility(INVISIBLE);
    }

    public void showRecordingState(int state) {
        // State 0 means idle; any other value shows recording.
        recordUiShown = state != 0;
        shutter.setActivated(state != 0);
        modeBar.setVisibility(state != 0 ? INVISIBLE : VISIBLE);
    }

    public void showGifRecording() {
        shutter.setActivated(true);
        modeBar.setVisibility(INVISIBLE);
    }

    /** A single long-press clip is done once its page closes; VIDEO segments may go on. */
    public boolean needsReset() {
        // True for NORMAL and GIF, and also while no recording has started and recordType is still
        // null.
        return recordType != CameraMode.ModeType.VIDEO;
    }

    public void resetRecordUi() {
        recordUiShown = false;
        recordingSegment = false;
        gifRecording = false;
        // The pending GIF stop is removed, so it cannot end a later recording.
        removeCallbacks(gifStopTask);
        longPressRecording = false;
        // All segments are forgotten; the next VIDEO segment therefore calls resetRecording again.
        segmentDurations.clear();
        shutter.setActivated(false);
        recordBar.setVisibility(GONE);
        modeBar.setVisibility(VISIBLE);
        topBar.setVisibility(VISIBLE);
        recordTime.setText("");
    }

    /**
     * A page opens (pageShown true) or closes: the bars fade out or back in, then the listener
     * runs.
     */
    public void animateVisibility(final boolean pageShown, Animator.AnimatorListener listener) {
        if (pageShown) {
            dismissMenu();
            dismissTopPanel();
        } else {
            // The bars are made visible before they fade in from alpha 0; otherwise bars left
            // invisible by an earlier fade-out would not appear.
            topBar.setVisibility(VISIBLE);
            bottomBar.setVisibility(VISIBLE);
        }
        float from = pageShown ? 1f : 0f;
        float to = pageShown ? 0f : 1f;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(topBar, "alpha", from, to),
                ObjectAnimator.ofFloat(bottomBar, "alpha", from, to));
        set.setDuration(150);
        set.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After fading out, the bars become INVISIBLE so they no longer take touches.
                if (pageShown) {
                    topBar.setVisibility(INVISIBLE);
                    bottomBar.setVisibility(INVISIBLE);
                }
            }
        });
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
    }

    /** Pages are inserted under every control. */
    public int getBottomIndex() {
        // Index 0 puts inserted pages below every child added earlier.
        return 0;
    }

    public void resume() {
        refreshMenu();
        if (handler != null) {
            applyMode(handler.getCurrentMode());
        }
    }

    public void release() {
        // Pending tasks are removed so they cannot run after the handler is cleared; with a null
        // handler the clicks and the shutter do nothing.
        removeCallbacks(longPressTask);
        removeCallbacks(gifStopTask);
        if (stickerPanel != null) {
            stickerPanel.hide();
        }
        multiListener = null;
        handler = null;
    }

    /** May be called off the main thread. */
    public void setLastPhotoPath(String path) {
        lastPhotoPath = path;
    }

    public String getLastPhotoPath() {
        return lastPhotoPath;
    }

    public void updateThumbnail(Bitmap thumb, String filePath) {
        thumbnail.setImageBitmap(thumb);
        // The thumbnail click opens the gallery only once a path is set.
        lastPhotoPath = filePath;
    }

    /** After a camera switch the open panels close. */
    public void hidePanels() {
        dismissMenu();
        dismissTopPanel();
    }

    /** After a mode switch the bars come back. */
    public void showPanels() {
        // The bottom bar comes back only when no panel covers it.
        if (openPanel == null && (stickerPanel == null || !stickerPanel.isShown())) {
            bottomBar.setVisibility(VISIBLE);
        }
        // While the record UI is up the top bar stays hidden.
        topBar.setVisibility(recordUiShown ? INVISIBLE : VISIBLE);
    }

    public void onTakePicture() {
        flashView.setVisibility(VISIBLE);
        // The flash starts fully opaque, fades out over 150 ms, then is removed from layout.
        flashView.setAlpha(1f);
        flashView.animate().alpha(0f).setDuration(150).withEndAction(new Runnable() {
            @Override
            public void run() {
                flashView.setVisibility(GONE);
            }
        }).start();
    }

    public void showSaving() {
        savingView.setVisibility(VISIBLE);
    }

    public void hideSaving() {
        savingView.setVisibility(GONE);
    }

    public boolean isSaving() {
        return savingView.getVisibility() == VISIBLE;
    }

    /** The sticker module reports whether its catalogue has news (state 1). */
    public void showTip(String key, int state) {
        if (BodyShapeConfig.MODULE_KEY.equals(key)) {
            // Any state other than 1 clears the mark.
            stickerButton.setActivated(state == 1);
        }
    }

    public void takeSmilePhoto() {
        // Does nothing after release.
        if (handler != null) {
            handler.takePicture();
        }
    }

    public void setRealtimeMultiShow(boolean show) {
        multiWanted = show;
        // The view is made once, on the first show, and placed just under the top bar by its
        // layout height; hiding it later only calls setShown(false).
        if (show && multiView == null) {
            multiView = new RealTimeMultiView(getContext());
            multiView.setRealtimeMultiListener(multiListener);
            multiView.setBackgroundColor(0x99000000);
            multiView.setTextColor(Color.WHITE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.topMargin = topBar.getLayoutParams().height;
            multiView.setPadding(24, 12, 24, 12);
            addView(multiView, lp);
        }
        if (!show && multiView != null) {
            multiView.setShown(false);
        }
    }

    /** The multi-face choice is offered only when more than one face is seen. */
    public void setFaceInfo(FaceInfo[] faces) {
        if (multiView != null) {
            // With fewer than two faces, or null, the choice is hidden even when it was asked for.
            multiView.setShown(multiWanted && faces != null && faces.length > 1);
        }
    }

    public void showLongPressTip(int stringResId) {
        // Resource id 0 hides the tip.
        if (stringResId != 0) {
            tipView.setText(stringResId);
            tipView.setVisibility(VISIBLE);
        } else {
            tipView.setVisibility(GONE);
        }
    }
}

package com.syronix.android.snap.realtime;

import android.content.Context;

/**
 * State of the live ("realtime") face swap: which face is swapped in, whether the swap is on, the
 * selected realtime item and the gender of the main face seen last.
 */
public class RealTimeManager {
    private static RealTimeManager instance;

    private Context context;
    private volatile String swapFaceId;
    private volatile boolean swapEnabled;
    private volatile String selectedItem;
    private volatile int gender;

    public static synchronized RealTimeManager getInstance() {
        if (instance == null) {
            instance = new RealTimeManager();
        }
        return instance;
    }

    public synchronized void init(Context context, boolean force) {
        if (this.context == null || force) {
            this.context = context.getApplicationContext();
        }
    }

    /**
     * After the caches are cleared the selection points at nothing, so it is dropped.
     */
    public synchronized void refresh(Context context, boolean force) {
        init(context, force);
        clearSelection();
    }

    /**
     * The face to swap in: "-2_" is a face from the user's photo.
     */
    public void setSwapFaceId(String id) {
        swapFaceId = id;
        selectedItem = id;
    }

    public void setSwapEnabled(boolean enabled) {
        swapEnabled = enabled;
    }

    public boolean isSwapEnabled() {
        return swapEnabled;
    }

    /**
     * The swap in effect, or null when none is.
     */
    public String getSticker() {
        return swapEnabled ? swapFaceId : null;
    }

    public boolean isActive() {
        return swapEnabled && swapFaceId != null;
    }

    public String getSelectedItem() {
        return selectedItem;
    }

    /**
     * Another effect was picked: the swap selection ends.
     */
    public void clearSelection() {
        selectedItem = null;
        swapFaceId = null;
        swapEnabled = false;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void release() {
        clearSelection();
    }
}

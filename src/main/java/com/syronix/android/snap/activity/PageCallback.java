/*
 * Calls a check page makes on its host: onSaveRequested after a share dialog closes, raw frame
 * saving, and control visibility.
 */
package com.syronix.android.snap.activity;

public interface PageCallback {
    void onSaveRequested();

    void setControlsVisible(boolean visible);

    void saveFrame(byte[] data, int width, int height, int rotation);

    void setBottomBarVisible(boolean visible);
}

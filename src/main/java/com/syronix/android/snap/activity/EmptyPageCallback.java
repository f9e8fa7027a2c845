/*
 * Implements PageCallback with an empty body for all four methods, so every call a page makes
 * through it has no effect.
 */
package com.syronix.android.snap.activity;

public class EmptyPageCallback implements PageCallback {
    @Override
    public void onSaveRequested() {
    }

    @Override
    public void setControlsVisible(boolean visible) {
    }

    @Override
    public void saveFrame(byte[] data, int width, int height, int rotation) {
    }

    @Override
    public void setBottomBarVisible(boolean visible) {

    }
}

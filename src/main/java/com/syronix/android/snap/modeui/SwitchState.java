package com.syronix.android.snap.modeui;

/**
 * What the preview is switching (nothing, the camera, or the mode) and whether the switch waits
 * for its first new frame. The UI thread, the camera thread and the GL thread all touch it.
 */
public class SwitchState {
    private static final int NONE = 0;
    private static final int CAMERA = 1;
    private static final int MODE = 2;

    private volatile int kind = NONE;
    private volatile boolean switching;

    public void setCameraSwitch() {
        kind = CAMERA;
    }

    public void setModeSwitch() {
        kind = MODE;
    }

    public boolean isCameraSwitch() {
        return kind == CAMERA;
    }

    public boolean isModeSwitch() {
        return kind == MODE;
    }

    public boolean isSwitchEnded() {
        return kind == NONE;
    }

    public void enterSwitching() {
        switching = true;
    }

    public void exitSwitching() {
        switching = false;
    }

    public boolean isSwitching() {
        return switching;
    }

    public void reset() {
        kind = NONE;
        switching = false;
    }
}

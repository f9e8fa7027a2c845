package com.syronix.android.snap.camera;

import android.hardware.Camera;

/**
 * The camera in use: which facing is open and whether its flash is on.
 */
public class CameraManager {

    private static final CameraManager instance = new CameraManager();

    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private boolean flashOn;

    public static CameraManager getInstance() {
        return instance;
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    public boolean isFlashOn(int facing) {
        return facing == cameraFacing && flashOn;
    }
}

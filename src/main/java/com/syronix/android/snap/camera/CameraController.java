package com.syronix.android.snap.camera;

/** Camera-wide UI state the sticker panel asks about. */
public class CameraController {
    private static CameraController instance;
    private boolean hintLocked;

    public static synchronized CameraController getInstance() {
        if (instance == null) {
            instance = new CameraController();
        }
        return instance;
    }

    /** While locked, the sticker panel may not hide the face hint; nothing locks it here. */
    public boolean isHintLocked() {
        return hintLocked;
    }
}

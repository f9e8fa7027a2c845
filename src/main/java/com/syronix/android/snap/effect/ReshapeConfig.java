package com.syronix.android.snap.effect;

/**
 * The GIF capture side of a renderer, as the GIF manager drives it.
 */
public interface ReshapeConfig {
    /**
     * Starts capturing frames at the given ratio code.
     */
    void setMode(int ratio);

    /**
     * Stops capturing; saved tells whether the frames go on to be encoded.
     */
    void setEnabled(boolean saved);

    void setSavePath(String savePath);

    String getSavePath();
}

package com.syronix.android.snap.effect;

/**
 * The GIF capture side of a renderer, as the GIF manager drives it.
 */
public interface ReshapeConfig {
    /**
     * Starts capturing frames at the given ratio code.
     */
    void startGifCapture(int ratio);

    /**
     * Stops capturing; save tells whether the frames go on to be encoded.
     */
    void stopGifCapture(boolean save);

    void setRecordStateName(String stateName);

    String getRecordStateName();
}

package com.syronix.android.snap.effect;

/**
 * A renderer stage that a capture (GIF) is switched on and off through.
 */
public interface ReshapeConfig {
    void setMode(int ratio);

    void setEnabled(boolean saved);

    void setSavePath(String savePath);

    String getSavePath();
}

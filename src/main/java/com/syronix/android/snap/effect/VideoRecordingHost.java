package com.syronix.android.snap.effect;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;

/**
 * The camera preview that hands each rendered frame to a video renderer while recording.
 */
public interface VideoRecordingHost {
    int getWidth();

    int getHeight();

    Context getContext();

    /**
     * Starts pushing rendered frames to the video handler.
     */
    void startRecording();

    void stopRecording();

    boolean isRecording();

    void setConditionVariable(ConditionVariable variable);

    /**
     * The handler of the VideoRenderer that frames are posted to.
     */
    void setVideoHandler(Handler handler);

    void setVideoSurfaceRecording(boolean recording);

    boolean isVideoSurfaceReady();
}

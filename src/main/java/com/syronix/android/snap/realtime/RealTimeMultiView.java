package com.syronix.android.snap.realtime;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;

/**
 * Shown while a live face swap runs on a preview with faces: a tap enters the multi-face choice
 * (the swap pauses), the next tap leaves it and the swap moves on to the next face.
 */
public class RealTimeMultiView extends TextView {

    public interface RealtimeMultiListener {
        void onRealtimeEnter();

        void onRealtimeExit();
    }

    private RealtimeMultiListener listener;
    private boolean entered;

    public RealTimeMultiView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setText(R.string.realtime_multi_enter);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setEntered(!entered);
            }
        });
    }

    public void setRealtimeMultiListener(RealtimeMultiListener listener) {
        this.listener = listener;
    }

    private void setEntered(boolean enter) {
        entered = enter;
        setText(enter ? R.string.realtime_multi_exit : R.string.realtime_multi_enter);
        if (listener != null) {
            if (enter) {
                listener.onRealtimeEnter();
            } else {
                listener.onRealtimeExit();
            }
        }
    }

    /** Hiding while entered leaves the choice first. */
    public void setShown(boolean show) {
        if (!show && entered) {
            setEntered(false);
        }
        setVisibility(show ? VISIBLE : GONE);
    }
}

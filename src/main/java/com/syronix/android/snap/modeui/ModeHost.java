package com.syronix.android.snap.modeui;

/**
 * What a ModeMessageHandler routes its messages for. The handler hands itself in as the host and
 * the receiver casts it back to its own type.
 */
public interface ModeHost {
}

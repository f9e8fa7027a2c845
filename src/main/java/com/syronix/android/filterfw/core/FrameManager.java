package com.syronix.android.filterfw.core;

/**
 * Owner of pooled frames; frames that wrap an existing texture have none.
 */
public class FrameManager {
}

package com.syronix.android.filterfw.core;

/**
 * The GL context of the thread the filters run on; frames bound to it are used on that thread.
 */
public class GLEnvironment {
}

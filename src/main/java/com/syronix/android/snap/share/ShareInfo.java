/*
 * Holds the CameraStat event source and optional fields reported after a share.
 */
package com.syronix.android.snap.share;

public class ShareInfo {
    public String source;
    public String keyId;
    public String classify;
    public String parameter;
}

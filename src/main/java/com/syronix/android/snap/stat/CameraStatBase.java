/*
 * Abstract base that UmengCameraStat extends; it declares no members.
 */
package com.syronix.android.snap.stat;

public abstract class CameraStatBase {
}

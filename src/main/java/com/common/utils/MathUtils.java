package com.common.utils;

public class MathUtils {

    /** True when lo <= v <= hi. */
    public static boolean inRange(int v, int lo, int hi) {
        return v >= lo && v <= hi;
    }
}

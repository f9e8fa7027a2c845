/*
 * Exposes the device model name from Build.MODEL as a static field.
 */
package com.bralefen.utils;

import android.os.Build;

public class DeviceModel {
    public static String model = Build.MODEL;
}

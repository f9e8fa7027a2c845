package com.qihoo.utils;

import com.bralefen.utils.DeviceUtils;

public class MD5Utils {
    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String encode(String text) {
        return DeviceUtils.md5(text);
    }
}

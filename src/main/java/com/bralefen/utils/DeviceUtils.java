/*
 * Builds a device identifier as the MD5 hex of the IMEI, the Android ID and the serial number
 * joined together, and caches the IMEI and the result in static fields. A lookup that fails gives
 * null, and string concatenation turns that into the text "null" in the hashed input.
 */
package com.bralefen.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bralefen.app.AppContext;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceUtils {
    private static String imei;
    private static String uniqueId;

    public static String getUniqueId() {
        return buildUniqueId();
    }

    /**
     * Falls back to the platform's default charset if UTF-8 is reported as unsupported.
     */
    public static byte[] toUtf8Bytes(String uniqueID) {
        try {
            return uniqueID.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return uniqueID.getBytes();
        }
    }

    public static String getImei() {
        // A null or empty IMEI is looked up again on every call, so only a non-empty value is in
        // effect cached.
        if (TextUtils.isEmpty(imei)) {
            TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            try {
                imei = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                // no phone-state permission: no IMEI
            }
        }
        return imei;
    }

    public static String md5(String string) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(toUtf8Bytes(string));
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer(64);
            for (int i = 0; i < digest.length; i++) {
                // The mask turns a signed byte into 0–255, and values below 16 get a leading zero,
                // e.g. 0x0A becomes "0a", so the result is 32 lowercase hex characters.
                int b = digest[i] & 255;
                if (b < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String buildUniqueId() {
        // The result is cached after the first success; an exception returns "" and caches
        // nothing, so later calls try again.
        if (uniqueId != null) {
            return uniqueId;
        }
        String imei = getImei();
        try {
            // Reads "android_id" through Settings.System.
            String androidId = Settings.System.getString(AppContext.getContext().getContentResolver(), "android_id");
            String serial = getSerialNumber();
            uniqueId = md5(imei + androidId + serial);
            return uniqueId;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPlatformCode() {
        return "7";
    }

    private static String getSerialNumber() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // Reads the ro.serialno property by reflection; any failure returns null.
            return (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            return null;
        }
    }
}

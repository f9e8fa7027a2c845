package com.bralefen.location;

/**
 * The last known coarse location. The app has no location source, so the values stay unset
 * (NetworkUtils.buildQueryString sends null names empty).
 */
public class LocationInfo {
    private static double longitude;
    private static double latitude;
    private static String province;
    private static String city;
    private static String town;

    public static double getLongitude() {
        return longitude;
    }

    public static double getLatitude() {
        return latitude;
    }

    public static String getProvince() {
        return province;
    }

    public static String getCity() {
        return city;
    }

    public static String getTown() {
        return town;
    }
}

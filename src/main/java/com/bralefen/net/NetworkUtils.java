/*
 * Reports what kind of connection the device has and builds the common query string sent with
 * requests. getNetworkType reduces the active connection to a code, 0 none, 1 proxied mobile, 2
 * 2G, 3 3G, 4 Wi-Fi and 5 4G, asking getMobileNetworkGeneration about mobile links, and
 * getNetworkTypeName turns that code into a label. createExtraInfo gathers user, device, network,
 * version, random and time values, and buildQueryString joins them with build, location and app
 * fields into one parameter string. Each call queries the system services afresh; no result is
 * cached.
 */
package com.bralefen.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.bralefen.app.AppContext;
import com.bralefen.location.LocationInfo;
import com.bralefen.utils.DeviceModel;
import com.bralefen.utils.DeviceUtils;
import com.bralefen.utils.ExtraInfo;
import com.qihoo.utils.AppInfoUtils;

import java.net.URLEncoder;
import java.util.Comparator;

public class NetworkUtils {

    /**
     * Ordering that uses the natural ordering of the string elements as
     * the sorting order.
     */
    private static Comparator<String> stringComparator = new Comparator<String>() {
        public int compareStrings(String key1, String key2) {
            return key1.compareTo(key2);
        }

        @Override
        public int compare(String key1, String key2) {
            return compareStrings(key1, key2);
        }
    };

    /**
     * No connected active network, or a type name other than WIFI or MOBILE, gives 0. Example:
     * mobile on LTE with no default proxy host gives generation 2 and so 5; the same link with a
     * proxy host set gives 1 whatever its generation.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                String typeName = networkInfo.getTypeName();
                if (typeName.equalsIgnoreCase("WIFI")) {
                    return 4;// wifi
                } else if (typeName.equalsIgnoreCase("MOBILE")) {
                    String host = Proxy.getDefaultHost();
                    int mobileNet = getMobileNetworkGeneration(context);
                    // Generation 0, or any value other than 1 or 2, keeps this 2G default.
                    int netType = 2;// 2G
                    switch (mobileNet) {
                        case 1:
                            netType = 3;
                            break;
                        case 2:
                            netType = 5;
                            break;
                        case 0:
                        default:
                            break;
                    }
                    if (host == null || host.length() == 0) {
                        return netType;// cmnet or uninet
                    } else {
                        return 1;// cmwap or uniwap
                    }
                }
            }
        }
        return 0;// none
    }

    /**
     * 获取额外信息
     */
    public static ExtraInfo createExtraInfo(String userid) {
        // Seconds since the epoch, truncated by integer division; rand lies in [0, 1) and is sent
        // as its decimal text.
        long time = System.currentTimeMillis() / 1000;
        double rand = Math.random();

        ExtraInfo info = new ExtraInfo();
        // userid must not be null, since trim is called on it; leading and trailing spaces are
        // dropped.
        info.userid = userid.trim();
        info.deviceId = DeviceUtils.buildUniqueId();
        info.network = getNetworkTypeName(AppContext.getContext());
        info.version = AppContext.getVersionName();
        info.rand = String.valueOf(rand);
        info.time = String.valueOf(time);
        return info;
    }

    /**
     * The result begins with "?", so it must be appended to a URL that has no query yet.
     */
    public static String buildQueryString(String fquc, String userid) {
        StringBuffer result = new StringBuffer();

        ExtraInfo info = NetworkUtils.createExtraInfo(userid);

        result.append("?platform=android");
        // version, network, rand and time go in without encoding, while userid and fquc pass
        // through Uri.encode and build fields through URLEncoder, which turns spaces into +.
        result.append("&version=" + info.version);
        result.append("&vr=" + info.version);
        result.append("&ver=" + AppContext.getVersionCode());
        result.append("&mid=" + DeviceUtils.buildUniqueId());
        result.append("&channel=" + AppInfoUtils.getAppChannel(AppContext.getContext()));
        result.append("&qmid=" + DeviceUtils.buildUniqueId());
        result.append("&userid=" + Uri.encode(info.userid));
        result.append("&deviceid=" + DeviceUtils.buildUniqueId());
        result.append("&network=" + info.network);
        result.append("&version=" + info.version);
        result.append("&rand=" + info.rand);
        result.append("&netspeed=1024");
        result.append("&time=" + info.time);
        result.append("&dui=" + DeviceUtils.buildUniqueId());
        result.append("&imei=" + DeviceUtils.getImei());
        result.append("&guid=" + "examplecorp");
        try {
            // Any Throwable here, for example from encoding a null build field, drops that field
            // and every later one in this block without notice; fields already appended stay.
            result.append("&device=" + URLEncoder.encode(android.os.Build.DEVICE, "utf-8"));
            result.append("&devicebrand=" + URLEncoder.encode(android.os.Build.BRAND, "utf-8"));
            result.append("&devicemanufacturer="
                    + URLEncoder.encode(android.os.Build.MANUFACTURER,
                    "utf-8"));

            result.append("&model=" + URLEncoder.encode(DeviceModel.model, "utf-8"));
            result.append("&osv=" + URLEncoder.encode(android.os.Build.VERSION.RELEASE, "utf-8"));
            result.append("&osvc="
                    + URLEncoder.encode(Integer.valueOf(android.os.Build.VERSION.SDK_INT)
                            .toString(), "utf-8"));
            result.append("&androidversion="
                    + URLEncoder.encode(android.os.Build.VERSION.RELEASE, "utf-8"));
            result.append("&androidversioncode="
                    + URLEncoder.encode(Integer.valueOf(android.os.Build.VERSION.SDK_INT)
                            .toString(), "utf-8"));
        } catch (Throwable e) {
        }
        // This block is separate from the one above. An unknown place name is sent empty.
        try {
            // Longitude and latitude go in as returned, unencoded; appname, fquc, mlevel and
            // product share this block, so an earlier failure here drops them too.
            result.append("&lng=" + LocationInfo.getLongitude());
            result.append("&lat=" + LocationInfo.getLatitude());
            result.append("&province=" + URLEncoder.encode(LocationInfo.getProvince() == null ? "" : LocationInfo.getProvince(), "utf-8"));
            result.append("&city=" + URLEncoder.encode(LocationInfo.getCity() == null ? "" : LocationInfo.getCity(), "utf-8"));
            result.append("&town=" + URLEncoder.encode(LocationInfo.getTown() == null ? "" : LocationInfo.getTown(), "utf-8"));
            result.append("&appname=" + "camera");
            result.append("&fquc=" + Uri.encode(fquc));
            result.append("&mlevel=" + DeviceUtils.getPlatformCode());
            result.append("&product=" + "sdk_exampleos");
        } catch (Throwable e) {
        }

        return result.toString();
    }

    /**
     * Codes 1 to 5 map to labels; 0 and any other value keep the default unkown. Example: a UMTS
     * link with no proxy host gives generation 1, code 3, label 3g.
     */
    public static String getNetworkTypeName(Context context) {
        int type = getNetworkType(context);
        String result = "unkown";

        switch (type) {
            case 1:
                result = "wap";
                break;
            case 2:
                result = "2g";
                break;
            case 3:
                result = "3g";
                break;
            case 4:
                result = "wifi";
                break;
            case 5:
                result = "4g";
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * 4G 及其他类型用 2
     * 2G 用 0
     * 3G用1
     */
    private static int getMobileNetworkGeneration(Context context) {
        // NETWORK_TYPE_UNKNOWN is grouped with 2G as 0, while any type not listed, including types
        // added in later platform releases, falls through to 2 and ends up reported as 4g.
        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return 0;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return 0;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return 0;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return 1;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return 1;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return 0;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return 1;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return 1;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return 1;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 1;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return 1;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 1;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 0;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return 0;
        }
        return 2;
    }
}

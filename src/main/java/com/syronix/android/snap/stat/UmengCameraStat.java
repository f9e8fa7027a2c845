/*
 * Lazily created singleton that wraps the Umeng analytics SDK. init configures the SDK once with
 * the application context and the app channel, then turns on crash collection. Each later event
 * and lifecycle call goes to MobclickAgent only while initialized and enabled, and is otherwise
 * dropped without notice.
 */
package com.syronix.android.snap.stat;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.syronix.android.snap.util.AppInfoUtils2;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

class UmengCameraStat extends CameraStatBase {

    private final String tag = "CameraUmengStat";

    /**
     * Set once by init and never cleared, so repeat init calls are no-ops.
     */
    boolean initialized = false;
    private Context context;
    // events are not uploaded to the umeng server while disabled
    boolean enabled = true;

    private UmengCameraStat() {
    }

    static UmengCameraStat getInstance() {
        return InstanceHolder.instance;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void init(Context context) {
        if(!initialized) {
            // The application context is kept instead of the caller's context, so a stored
            // Activity does not outlive its screen.
            this.context = context.getApplicationContext();
            UMConfigure.setLogEnabled(false);
            UMConfigure.init(this.context, "YOUR_UMENG_APP_KEY", AppInfoUtils2.getChannel(context), UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_PUSH_SECRET");
            // Uncaught exceptions are also reported through the SDK once init has run.
            MobclickAgent.setCatchUncaughtExceptions(true);
            initialized = true;
        }
    }

    void onEvent(String eventID) {
        if(initialized && enabled) {
            Log.i(tag, "eventID = " + eventID);
            MobclickAgent.onEvent(context, eventID);
        }
    }

    void onEvent(String eventID, String label) {
        if(initialized && enabled) {
            Log.i(tag, "eventID = " + eventID + ",,,label = " + label);
            MobclickAgent.onEvent(context, eventID, label);
        }
    }

    void onEvent(String eventID, Map<String, String> map) {
        if(initialized && enabled) {
            // Each map entry is logged after the event is sent.
            MobclickAgent.onEvent(context, eventID, map);
            for (String key : map.keySet()) {
                Log.i(tag, "eventID = " + eventID
                + ",,,key = " + key + ",,,,value = " + map.get(key));
            }
        }
    }

    void onResume(Activity activity) {
        if(initialized && enabled) {
            MobclickAgent.onResume(activity);
        }
    }

    void onPause(Activity activity) {
        if(initialized && enabled) {
            MobclickAgent.onPause(activity);
        }
    }

    /**
     * The instance is created when this holder class is first loaded, which happens on the first
     * getInstance call.
     */
    private static class InstanceHolder {
        private static UmengCameraStat instance = new UmengCameraStat();
    }
}

/*
 * Static facade for analytics. Each event call is forwarded to the UmengCameraStat singleton,
 * which drops events until init has run and while reporting is disabled. It also builds event
 * payloads from persisted settings and camera state. recordPhotoPageExit reports the camera-page
 * switch settings at most once a day unless they changed, and keeps the last exit time and a
 * serialized snapshot in SettingsStore. reportParameters sends a beauty-settings event and then a
 * second event with capture type, sticker id and camera facing.
 */
package com.syronix.android.snap.stat;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera.CameraInfo;
import android.text.TextUtils;

import com.syronix.android.snap.camera.CameraManager;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.bralefen.camera.model.TabCategory;

import java.util.HashMap;
import java.util.Map;

public class CameraStat {

    public static void setEnabled(boolean enabled) {
        UmengCameraStat.getInstance().setEnabled(enabled);
    }

    public static void init(Context context) {
        UmengCameraStat.getInstance().init(context);
    }

    public static void onEvent(String eventID) {
        UmengCameraStat.getInstance().onEvent(eventID);
    }

    /**
     * Alias of onEvent(eventID) with no extra behaviour.
     */
    public static void report(String eventID) {
        onEvent(eventID);
    }

    public static void onEvent(String eventID, String label) {
        UmengCameraStat.getInstance().onEvent(eventID, label);
    }

    public static void onEvent(String eventID, Map<String, String> map) {
        UmengCameraStat.getInstance().onEvent(eventID, map);
    }

    public static void onResume(Activity activity) {
        UmengCameraStat.getInstance().onResume(activity);
    }

    public static void onPause(Activity activity) {
        UmengCameraStat.getInstance().onPause(activity);
    }

    public static void recordPhotoPageExit(Context context) {
        // Read before collectSwitchState runs; that call rewrites only the snapshot key, not this
        // time.
        long lastExitTime = SettingsStore
                .getInstance(context)
                .getLong("photo_page_exit_time", SettingsStore.SettingScope.SETTING);

        HashMap<String, String> map = new HashMap<>();

        boolean switchState = collectSwitchState(context, map);

        if (!switchState) {
            // With unchanged settings the event is throttled to one per 24 hours (86,400,000 ms).
            // For example, an exit two hours after the last report returns early. Math.abs makes a
            // clock moved backwards count as recent too.
            if (Math.abs(System.currentTimeMillis() - lastExitTime) < 1000 * 60 * 60 * 24) {
                return;
            }
        }

        // The exit time is updated only when an event is actually sent, so skipped exits do not
        // push the 24-hour window forward.
        SettingsStore
                .getInstance(context)
                .putLong("photo_page_exit_time", System.currentTimeMillis(), SettingsStore.SettingScope.SETTING);

        onEvent("beauty_camera_page_set_exit", map);
    }

    /**
     * Fills map with on/off and label values and returns true when the serialized settings differ
     * from the stored snapshot. It also stores the new snapshot, so a second call with unchanged
     * settings returns false.
     */
    public static boolean collectSwitchState(Context context, HashMap map) {
        boolean switchState = false;
        String lastState = SettingsStore
                .getInstance(context)
                .getString("photo_page_switch_state", SettingsStore.SettingScope.SETTING);
        // ratio
        int ratio = SettingsStore
                .getInstance(context)
                .getInt("key_aiphoto_ratio", SettingsStore.SettingScope.SETTING);
        // A stored -1 is treated as 0, so it reports 4:3 and is serialized as 0. Values other than
        // 0, 1 and 2 add no displayratio entry but still go into the snapshot.
        if(ratio == -1) {
            ratio = 0;
        }
        if(ratio == 0) {
            map.put("displayratio", "4:3");
        } else if(ratio == 1) {
            map.put("displayratio", "1:1");
        } else if(ratio == 2) {
            map.put("displayratio", "full");
        }

        // facing
        int facing = CameraManager.getInstance().getCameraFacing();
        // A facing value that is neither back nor front adds no direction entry but is still
        // serialized.
        if(facing == CameraInfo.CAMERA_FACING_BACK) {
            map.put("camear_direction", "back");
        } else if(facing == CameraInfo.CAMERA_FACING_FRONT) {
            map.put("camear_direction", "front");
        }

        // flash
        boolean isFlashOpen = CameraManager.getInstance().isFlashOn(CameraManager.getInstance().getCameraFacing());
        map.put("flash", isFlashOpen ? "on" : "off");

        // countdown
        boolean isCountDown = SettingsStore
                .getInstance(context)
                .getInt("key_count_down", 0, SettingsStore.SettingScope.SETTING) != 0;
        map.put("countdown", isCountDown ? "on" : "off");

        // touch screen
        boolean isTouchScreen = SettingsStore
                .getInstance(context)
                .getBoolean("key_take_photo", false, SettingsStore.SettingScope.SETTING);
        map.put("touch_screen", isTouchScreen ? "on" : "off");

        // subline
        boolean isSubLineOn = SettingsStore
                .getInstance(context)
                .getBoolean("key_subline", false, SettingsStore.SettingScope.SETTING);
        map.put("subline", isSubLineOn ? "on" : "off");

        // smile
        boolean isSmileOn = SettingsStore
                .getInstance(context)
                .getBoolean("key_smile", false, SettingsStore.SettingScope.SETTING);
        map.put("smile", isSmileOn ? "on" : "off");

        // auto_save
        boolean autoSave = SettingsStore
                .getInstance(context)
                .getBoolean("auto_save", false, SettingsStore.SettingScope.SETTING);
        map.put("auto_save_state", autoSave ? "on" : "off");
        // hight_picture_quality
        boolean hightQuality = SettingsStore
                .getInstance(context)
                .getBoolean("hight_picture_quality", false, SettingsStore.SettingScope.SETTING);
        map.put("high_resolution_state", hightQuality ? "on" : "off");

        StringBuilder builder = new StringBuilder();
        // Produces a snapshot such as "0:1:false:true:false:false:false:true:false", in the order
        // ratio, facing, flash, countdown, touch, subline, smile, auto-save, quality. Changing any
        // one switch changes the string.
        builder.append(ratio).append(":").append(facing).append(":").append(isFlashOpen)
                .append(":").append(isCountDown).append(":").append(isTouchScreen).append(":")
                .append(isSubLineOn).append(":").append(isSmileOn).append(":")
                .append(autoSave).append(":").append(hightQuality);

        // Only a differing snapshot is written back, so the same configuration reports a change
        // just once in a row.
        if (!builder.toString().equals(lastState)) {
            switchState = true;
            SettingsStore.getInstance(context).putString("photo_page_switch_state", builder.toString(), SettingsStore.SettingScope.SETTING);
        }
        return switchState;
    }

    public static void reportParameters(Context context, String eventID, String id) {
        // The type is 0 for take_photo_parameters and -1 for every other event ID.
        reportParameters(context, eventID, "take_photo_parameters".equals(eventID) ? 0 : -1, id);
    }

    public static void reportParameters(Context context, String eventID, int which, String id) {
        // beauty parameters
        onEvent(eventID, collectBeautyParams(context));

        String newEvent = null;
        // Each of the three known capture event IDs maps to its own second event name, which
        // carries the type, sticker and facing data.
        if(eventID.equals("take_photo_parameters")) {
            newEvent = "take_photo_parameters_2";
        } else if(eventID.equals("take_video_parameters")) {
            newEvent = "take_video_parameters_2";
        } else if(eventID.equals("take_gif_parameters")) {
            newEvent = "take_gif_parameters_2";
        }
        // photo type:
        onEvent(newEvent, buildParams(which, id));
    }

    /**
     * Reads face and body beauty levels from settings, with defaults of 50 for the two one-key
     * levels and 0 for the rest. Each value is reported as a decimal string.
     */
    private static HashMap<String, String> collectBeautyParams(Context context) {
        HashMap<String, String> map = new HashMap<>();

        int beautyLevel = SettingsStore.getInstance(context).getInt("beauty_level", 50, SettingsStore.SettingScope.SETTING);
        int beautyFaceLevel = SettingsStore.getInstance(context).getInt("beauty_face_level", 0, SettingsStore.SettingScope.SETTING);
        int beautyEyeLevel = SettingsStore.getInstance(context).getInt("beauty_eye_level", 0, SettingsStore.SettingScope.SETTING);
        int beautyNoseLevel = SettingsStore.getInstance(context).getInt("beauty_nose_level", 0, SettingsStore.SettingScope.SETTING);
        int beautyMorphLevel = SettingsStore.getInstance(context).getInt("beauty_morph_level", 0, SettingsStore.SettingScope.SETTING);
        int beautyEyeBrightLevel = SettingsStore.getInstance(context).getInt("beauty_eyebright_level", 0, SettingsStore.SettingScope.SETTING);
        map.put("onekey_beauty_num", String.valueOf(beautyLevel));// 一键美容美颜强度
        map.put("face_num", String.valueOf(beautyFaceLevel));// 脸型强度
        map.put("eye_num", String.valueOf(beautyEyeLevel));// 眼睛强度
        map.put("nose_num", String.valueOf(beautyNoseLevel));// 鼻子强度
        map.put("smooth_num", String.valueOf(beautyMorphLevel));
        map.put("bright_num", String.valueOf(beautyEyeBrightLevel));

        int allBodyLevel = SettingsStore.getInstance(context).getInt("all_body_level", 50, SettingsStore.SettingScope.SETTING);
        int bodyHighLevel = SettingsStore.getInstance(context).getInt("body_stature_level", 0, SettingsStore.SettingScope.SETTING);
        int bodyThinLegLevel = SettingsStore.getInstance(context).getInt("body_thin_leg_level", 0, SettingsStore.SettingScope.SETTING);
        int bodyThinWaistLevel = SettingsStore.getInstance(context).getInt("body_thin_waist_level", 0, SettingsStore.SettingScope.SETTING);
        map.put("onekey_beauty_body", String.valueOf(allBodyLevel));// 一键美型强度
        map.put("hight_num", String.valueOf(bodyHighLevel));// 身高强度
        map.put("leg_num", String.valueOf(bodyThinLegLevel));// 腿型强度
        map.put("waist_num", String.valueOf(bodyThinWaistLevel));// 腰型强度
        return map;
    }

    private static HashMap<String, String> buildParams(int which, String id) {
        HashMap<String, String> map = new HashMap<>();
        // The type goes in as text, so -1 becomes "-1".
        map.put("type", "" + which);

        // A null sticker id is sent as an empty string, so the key is always present.
        map.put("sticker_id", id == null ? "" : id);

        int facing = CameraManager.getInstance().getCameraFacing();
        // Unlike collectSwitchState, any facing other than front is reported as back.
        map.put("camear_direction", facing == CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");

        return map;
    }

    public static void reportModularClick(int modularId) {
        String id = String.valueOf(modularId);
        // The event name is the id appended to a fixed prefix: modular 7 reports click_modular_7.
        if (!TextUtils.isEmpty(id))
            onEvent("click_modular_" + id);
    }

    public static void reportRecentUsedPhoto(TabCategory category) {
        // A null category is ignored. Otherwise the label is the category's cid after a fixed
        // prefix.
        if (category == null) {
            return;
        }
        onEvent("click_recent_used_photo", "recent_module_" + category.getCid());
    }
}

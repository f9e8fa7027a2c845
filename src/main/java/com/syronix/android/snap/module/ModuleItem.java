package com.syronix.android.snap.module;

import android.net.Uri;

import java.io.Serializable;
import java.util.Map;

/**
 * One entry of the home grid: icon and title (or a face-swap TabCategory in extras under
 * "swap_tab_entry"), an optional badge, the activity it opens with "type" and extras, and the
 * stat event sent on a tap.
 */
public class ModuleItem {
    public int iconRes;
    public String title;
    public Map<String, Serializable> extras;
    public boolean showBadge;
    public Uri badgeUri;
    public String badgeVersion;
    public Class<?> activityClass;
    public Serializable type;
    public String statEvent;

    public ModuleItem(int iconRes, String title, Class<?> activityClass, Serializable type, String statEvent) {
        this.iconRes = iconRes;
        this.title = title;
        this.activityClass = activityClass;
        this.type = type;
        this.statEvent = statEvent;
    }
}

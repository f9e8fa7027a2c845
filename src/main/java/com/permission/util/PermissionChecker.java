package com.permission.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionChecker {

    /** The permissions of the list that are not granted; empty when all are. */
    public static List<String> getDeniedPermissions(Context context, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /** Whether recording may start: camera and microphone are granted. */
    public static boolean hasPermissions(Activity activity) {
        return getDeniedPermissions(activity, Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)).isEmpty();
    }
}

// Stand-in for the QQ open SDK's com.tencent.tauth.Tencent (the SDK is not served by any registry).
// It hands the shared content to the installed QQ app with a plain ACTION_SEND intent and answers
// through the listener: onComplete with the request bundle once the intent is started, onError
// when QQ is not installed, the request type is unknown or the start fails.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final int ERROR_NOT_INSTALLED = -1;
    public static final int ERROR_BAD_REQUEST = -2;
    public static final int ERROR_START_FAILED = -3;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public static boolean isSupportShareToQQ(Context context, boolean checkVersion) {
        return isQqInstalled(context);
    }

    public static boolean isSupportPushToQZone(Context context) {
        return isQqInstalled(context);
    }

    /** req_type 5: a local image ("imageLocalUrl") to a QQ friend. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (params.getInt("req_type") != 5) {
            listener.onError(new UiError(ERROR_BAD_REQUEST, "unsupported req_type", String.valueOf(params.getInt("req_type"))));
            return;
        }
        send(activity, Intent.ACTION_SEND, "image/*", params.getString("imageLocalUrl"), params, listener);
    }

    /** req_type 3: images ("imageUrl" list) as a Qzone mood; req_type 4: a video ("videoPath"). */
    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        int type = params.getInt("req_type");
        if (type == 3) {
            ArrayList<String> images = params.getStringArrayList("imageUrl");
            if (images == null || images.isEmpty()) {
                listener.onError(new UiError(ERROR_BAD_REQUEST, "no image", null));
                return;
            }
            send(activity, Intent.ACTION_SEND, "image/*", images.get(0), params, listener);
        } else if (type == 4) {
            send(activity, Intent.ACTION_SEND, "video/*", params.getString("videoPath"), params, listener);
        } else {
            listener.onError(new UiError(ERROR_BAD_REQUEST, "unsupported req_type", String.valueOf(type)));
        }
    }

    private static void send(Activity activity, String action, String mimeType, String path,
                             Bundle params, IUiListener listener) {
        if (!isQqInstalled(activity)) {
            listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", null));
            return;
        }
        if (path == null) {
            listener.onError(new UiError(ERROR_BAD_REQUEST, "no file", null));
            return;
        }
        Intent intent = new Intent(action);
        intent.setPackage(QQ_PACKAGE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        if (params.containsKey("summary")) {
            intent.putExtra(Intent.EXTRA_TEXT, params.getString("summary"));
        }
        try {
            activity.startActivity(intent);
            listener.onComplete(params);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(ERROR_START_FAILED, "no QQ activity for " + mimeType, e.toString()));
        }
    }

    private static boolean isQqInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

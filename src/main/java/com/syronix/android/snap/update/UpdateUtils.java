package com.syronix.android.snap.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.bralefen.camera.material.MaterialServer;
import com.bralefen.camera.model.FaceItemBean;
import com.syronix.android.snap.AppImpl;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.util.AppInfoUtils2;

import java.io.File;
import java.util.List;

/**
 * The update APK: whether an offered version is newer, where its download lives, whether it is
 * complete, and handing it to the package installer. DownloadManager records in the CACHE scope
 * the version ("key_update_version") and the full size ("key_update_size") of the download.
 */
public class UpdateUtils {

    public interface UpdateCallback {
        void onUpdate(FaceItemBean item);
    }

    /**
     * Asks the material server for the newest version (GET /update, data = [item]); the callback
     * runs on the main thread, and only when that version is newer than this one.
     */
    public static void checkUpdate(final UpdateCallback callback) {
        MaterialServer.requestList("/update", new String[0], FaceItemBean.class, new MaterialServer.ListCallback<FaceItemBean>() {
            @Override
            public void onList(List<FaceItemBean> list) {
                if (!list.isEmpty() && hasNewVersion(list.get(0).ct)) {
                    FaceItemBean item = list.get(0);
                    item.url = MaterialServer.resolve(item.url);
                    callback.onUpdate(item);
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /** True when ct (e.g. "1.2.0") is a newer version than the installed one. */
    public static boolean hasNewVersion(String ct) {
        return ct != null && compareVersions(ct, AppInfoUtils2.getVersionName(AppImpl.getInstance())) > 0;
    }

    /** The file the APK of version ct is downloaded to. */
    public static File getApkFile(Context context, String ct) {
        return new File(new File(context.getFilesDir(), "update"), "snap_" + ct + ".apk");
    }

    public static boolean hasApkFile(String ct) {
        return getApkFile(AppImpl.getInstance(), ct).isFile();
    }

    /** True when the APK of the recorded version has all its bytes. */
    public static boolean isApkComplete(Context context) {
        SettingsStore store = SettingsStore.getInstance(context);
        String ct = store.getString("key_update_version", "", SettingsStore.SettingScope.CACHE);
        long size = store.getLong("key_update_size", SettingsStore.SettingScope.CACHE);
        return ct.length() > 0 && size > 0 && getApkFile(context, ct).length() == size;
    }

    public static void installApk(Context context) {
        String ct = SettingsStore.getInstance(context).getString("key_update_version", "", SettingsStore.SettingScope.CACHE);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", getApkFile(context, ct));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parse(pa[i]) : 0;
            int vb = i < pb.length ? parse(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String part) {
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}

/*
 * Background service that, for an "action.clear.temp" intent carrying a directory path, removes
 * each "Camera_" entry in that directory whose name plus ".jpg" is absent from the parent
 * directory. IntentService runs onHandleIntent on its own worker thread, one intent at a time, and
 * stops when the queue is empty.
 */
package com.syronix.android.snap.camera;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

public class DeleteService extends IntentService {
    private static final String TAG = "DeleteService";

    public DeleteService() {
        super(DeleteService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy ");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG,"onHandleIntent "+intent);
        // Intents with another action, no extras or no path are ignored.
        if(intent!=null&&(intent.getAction().equals("action.clear.temp"))&&intent.getExtras()!=null){
            String dir=intent.getExtras().getString("extras.file.path");
            if (dir == null) {
                return;
            }
            deleteOrphanedFiles(dir);
            Log.d(TAG,"onHandleIntent end");
        }
    }

    /**
     * Deletes every "Camera_" entry in the given directory that has no
     * matching ".jpg" file in the parent directory.
     */
    private void deleteOrphanedFiles(String dir) {
        File directory = new File(dir);
        if (!directory.exists() || !directory.isDirectory()) {
            return;
        }
        // The parent is required because counterparts are looked up there.
        File parent = directory.getParentFile();
        if (null == parent) {
            return;
        }
        if (!parent.exists()) return;
        String[] files = directory.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name == null) {
                    return false;
                }
                return name.startsWith("Camera_");
            }
        });
        if (files == null) {
            return;
        }
        for (String filename : files) {
            // Example: for dir /a/tmp and entry Camera_001, the counterpart is /a/Camera_001.jpg;
            // if it is missing, /a/tmp/Camera_001 is removed, whether it is a file or a whole
            // tree.
            String counterpart = parent.getAbsolutePath() + File.separator + filename + ".jpg";
            File counterpartFile = new File(counterpart);
            if (!counterpartFile.exists()) {
                Log.d(TAG,"delete "+filename);
                // Delete the entry, since there is no counterpart
                deleteRecursively(new File(dir, filename));
            }
        }
    }

    /**
     * Depth-first: children go before their directory, because deleting a non-empty directory
     * fails. It stops at the first failure and returns false, leaving the remaining entries in
     * place.
     */
    private static boolean deleteRecursively(File file) {
        if (file.isDirectory()) { // this can be directory
            String[] names = file.list();

            for (int i = 0; i < names.length; i++) {
                if (!deleteRecursively(new File(file, names[i]))) {
                    return false; // if any of the sub files/dirs failed to delete
                }
            }
        }
        return file.delete(); // delete file
    }
}

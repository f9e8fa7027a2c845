/*
 * Runs downloads on a new thread per start or resume, while state changes and listener calls meet
 * through a lock and main-thread posts. resume starts a worker and records it as the current one.
 * Each worker keeps writing only while isCurrentWorker holds, so a paused download, or one
 * replaced after a resume, stops at the next read, exception or completion without reporting
 * anything. pause cancels the HTTP call under the same lock that the worker uses to publish it, so
 * a call created before the pause is always cancelled. Every listener method is called on the main
 * looper.
 */
package com.syronix.android.snap.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.net.HttpManager;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.update.UpdateUtils;
import com.syronix.android.snap.util.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the update APK of a FaceItemBean from its url into UpdateUtils.getApkFile. One shared
 * instance outlives the version screen; its listener gets the size, percent progress, pause,
 * completion and failure on the main thread. A resumed download asks only for the bytes not yet on
 * disk (Range). A download that breaks while there is no network pauses as PAUSE_BY_NO_NETWORK.
 */
public class DownloadManager {

    public enum DownloadState {
        NORMAL, DOWNLOADING, PAUSE, PAUSE_BY_NO_NETWORK
    }

    public interface DownloadListener {
        void onProgress(int percent);

        void onPaused();

        void onComplete();

        void onFailed();

        void onFileSize(long currentSize);
    }

    private static DownloadManager instance;

    private final Context context;
    /**
     * Volatile, as workers read it outside the lock on each buffer read through isCurrentWorker.
     */
    private volatile DownloadState state = DownloadState.NORMAL;
    private volatile DownloadListener listener;
    private volatile long fileSize;
    private volatile long downloaded;
    private FaceItemBean item;
    private Call call;
    /**
     * The thread allowed to write the file; replacing it in resume makes any older thread stop.
     */
    private volatile Thread worker;

    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public DownloadState getState() {
        return state;
    }

    /** The full size of the file in bytes; 0 or less while unknown. */
    public long getFileSize() {
        return fileSize;
    }

    /** The part downloaded, 0..1. */
    public float getProgress() {
        // For fileSize 10,000,000 and downloaded 2,500,000 this gives 0.25; with the size unknown
        // it gives 0.
        return fileSize <= 0 ? 0f : Math.min(1f, downloaded / (float) fileSize);
    }

    /** Asks the server for the size (HEAD); the answer comes through onFileSize. */
    public void requestFileSize(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A HEAD request returns headers only; a failure or a missing Content-Length
                // leaves fileSize unchanged and sends no callback.
                try (Response response = HttpManager.getInstance().getClient()
                        .newCall(new Request.Builder().url(url).head().build()).execute()) {
                    String length = response.header("Content-Length");
                    if (response.isSuccessful() && length != null) {
                        fileSize = Long.parseLong(length);
                        final long size = fileSize;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                DownloadListener l = listener;
                                if (l != null) {
                                    l.onFileSize(size);
                                }
                            }
                        });
                    }
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }, "update-size").start();
    }

    public synchronized void startDownload(FaceItemBean item) {
        this.item = item;
        // Restarting with the same item while it is downloading does nothing, because resume
        // returns early.
        resume();
    }

    public synchronized void resume() {
        if (item == null || state == DownloadState.DOWNLOADING) {
            return;
        }
        // Set before the thread starts, so the new worker's first isCurrentWorker check passes.
        state = DownloadState.DOWNLOADING;
        final FaceItemBean current = item;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download(current);
            }
        }, "update-download");
        worker.start();
    }

    public synchronized void pause() {
        if (state != DownloadState.DOWNLOADING) {
            return;
        }
        state = DownloadState.PAUSE;
        // call is null when pause comes before the worker has made its request; the worker then
        // finds the state changed and returns.
        if (call != null) {
            call.cancel();
        }
        notifyPaused();
    }

    /** True while the calling thread's download is the current one: it may write, complete or fail. */
    private boolean isCurrentWorker() {
        return state == DownloadState.DOWNLOADING && worker == Thread.currentThread();
    }

    private void download(FaceItemBean current) {
        File file = UpdateUtils.getApkFile(context, current.ct);
        file.getParentFile().mkdirs();
        // The bytes already on disk decide where the request resumes; 0 for a new file.
        long have = file.length();
        downloaded = have;
        Call thisCall;
        // The check and the publication of call share the lock with pause, so a pause either
        // cancels this call or lands first and the worker returns here.
        synchronized (this) {
            if (!isCurrentWorker()) {
                return;
            }
            Request.Builder request = new Request.Builder().url(current.url);
            if (have > 0) {
                request.header("Range", "bytes=" + have + "-");
            }
            thisCall = HttpManager.getInstance().getClient().newCall(request.build());
            call = thisCall;
        }
        try (Response response = thisCall.execute()) {
            // 416 means the range starts at or past the end of the file, so the bytes on disk are
            // taken as the whole file.
            if (response.code() == 416 && have > 0) {
                // Everything is already on disk.
                fileSize = have;
                complete(current);
                return;
            }
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // Any success other than 206 means the server ignored Range and sends the whole file,
            // so writing starts again from 0.
            if (response.code() != 206) {
                have = 0;
            }
            // With 3,000,000 bytes on disk and a 206 body of 7,000,000, fileSize is 10,000,000.
            fileSize = have + response.body().contentLength();
            downloaded = have;
            try (InputStream in = response.body().byteStream();
                 RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // Cuts the file to the bytes being kept, so old bytes beyond a restart at 0 do not
                // survive.
                out.setLength(have);
                out.seek(have);
                byte[] buffer = new byte[8192];
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (!isCurrentWorker()) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    downloaded += n;
                    int percent = (int) (getProgress() * 100);
                    // Only changes in the whole percent are posted, which caps progress callbacks
                    // at about 101 per download.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        notifyProgress(percent);
                    }
                }
            }
            complete(current);
        } catch (IOException e) {
            synchronized (this) {
                // A call cancelled by pause fails with an IOException and ends here without a
                // callback.
                if (!isCurrentWorker()) {
                    return; // paused or resumed: the cancelled call ends here
                }
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    state = DownloadState.PAUSE_BY_NO_NETWORK;
                    notifyPaused();
                    return;
                }
                // Any other failure with the network up resets to NORMAL, so a later resume can
                // start again.
                state = DownloadState.NORMAL;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    DownloadListener l = listener;
                    if (l != null) {
                        l.onFailed();
                    }
                }
            });
        }
    }

    private void complete(FaceItemBean current) {
        synchronized (this) {
            if (!isCurrentWorker()) {
                return; // paused after the last bytes (resume finds the file whole) or resumed
            }
            SettingsStore store = SettingsStore.getInstance(context);
            // Stores the finished size and version in the cache settings.
            store.putLong("key_update_size", fileSize, SettingsStore.SettingScope.CACHE);
            store.putString("key_update_version", current.ct, SettingsStore.SettingScope.CACHE);
            state = DownloadState.NORMAL;
        }
        post(new Runnable() {
            @Override
            public void run() {
                DownloadListener l = listener;
                if (l != null) {
                    l.onComplete();
                }
            }
        });
    }

    private void notifyProgress(final int percent) {
        post(new Runnable() {
            @Override
            public void run() {
                DownloadListener l = listener;
                if (l != null) {
                    l.onProgress(percent);
                }
            }
        });
    }

    private void notifyPaused() {
        post(new Runnable() {
            @Override
            public void run() {
                DownloadListener l = listener;
                if (l != null) {
                    l.onPaused();
                }
            }
        });
    }

    private void post(Runnable runnable) {
        // Posts to the main looper, so callbacks run on the UI thread whichever thread calls this.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

/*
 * Shows the installed version next to an offered update and drives the shared DownloadManager
 * through one state button. onCreate reads a FaceItemBean from the intent's "bundle" extra, then
 * calls initDownloader before initContent, because initContent reads the manager's state to choose
 * the first label. DownloadListener callbacks then keep the label and ProgressView current, and
 * each tap dispatches on readiness and state. The listener and the label share downloadedSize.
 * onDestroy clears the listener so the manager stops calling into this activity.
 */
package com.syronix.android.snap.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.snap.AppImpl;
import com.syronix.android.snap.R;
import com.syronix.android.snap.download.DownloadManager;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.update.UpdateUtils;
import com.syronix.android.snap.util.AppInfoUtils2;
import com.syronix.android.snap.util.NetworkUtil;
import com.syronix.android.snap.view.ProgressView;
import com.bralefen.camera.model.FaceItemBean;

public class VersionInfoAcitivity extends Activity {

    /**
     * Update description from the launching intent; its ct field serves as the version key and url
     * as the download source.
     */
    private FaceItemBean updateData;
    private TextView versionLine1;
    private TextView versionLine2;
    private TextView versionLine3;
    private TextView downloadState;
    private ProgressView progressView;
    private DownloadManager downloadManager;
    /**
     * Latest size reported through onFileSize or read at startup, in bytes; shown in megabytes on
     * the button.
     */
    private long downloadedSize = 0L;

    private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {

        @Override
        public void onProgress(int progress) {
            showProgress(progress);
        }

        @Override
        public void onPaused() {
            showPaused();
        }

        @Override
        public void onComplete() {
            showInstall();
        }

        @Override
        public void onFailed() {
            // A failed download drops the button back to the size label it showed before
            // downloading.
            showDownloadedSize(downloadedSize);
        }

        @Override
        public void onFileSize(long currentSize) {
            downloadedSize = currentSize;
            // The size label is refreshed only in NORMAL state, so a running or paused download
            // keeps its percentage label.
            if (downloadManager.getState() == DownloadManager.DownloadState.NORMAL)
                showDownloadedSize(downloadedSize);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.download_state) {
                DownloadManager.DownloadState state = downloadManager.getState();
                // Readiness is checked before state, so a finished download installs whatever
                // state the manager reports. The remaining branches start, resume or pause; any
                // other state ignores the tap.
                if (isUpdateReady(updateData)) {
                    showInstall();
                    UpdateUtils.installApk(getApplicationContext());
                } else if (state == DownloadManager.DownloadState.NORMAL) {
                    startDownload();
                } else if (state == DownloadManager.DownloadState.PAUSE
                        || state == DownloadManager.DownloadState.PAUSE_BY_NO_NETWORK) {
                    resumeDownload();
                } else if (state == DownloadManager.DownloadState.DOWNLOADING) {
                    // The label switches to paused before pause() is called, so it shows the
                    // current percentage at once.
                    showPaused();
                    downloadManager.pause();
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_common_main);

        Bundle bundle = getIntent().getBundleExtra("bundle");
        // updateData must be set here, before the init methods, because initContent and
        // isUpdateReady dereference it.
        updateData = bundle.getParcelable("update_data");

        initTitleBar();
        initDownloader();
        initContent();
    }

    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.version);

        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initContent() {
        FrameLayout container = (FrameLayout) findViewById(R.id.main_container);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        View contentView = LayoutInflater.from(this).inflate(R.layout.version_info_layout, null, false);
        versionLine1 = (TextView) contentView.findViewById(R.id.version_info_line1);
        String versionName = AppInfoUtils2.getVersionName(AppImpl.getInstance());
        // The first line takes two arguments, the installed version name and the offered version;
        // the second line takes only the offered version.
        versionLine1.setText(String.format(getString(R.string.version_info_line1), versionName, updateData.ct));

        versionLine2 = (TextView) contentView.findViewById(R.id.version_info_line2);
        versionLine2.setText(String.format(getString(R.string.version_info_line2), updateData.ct));

        versionLine3 = (TextView) contentView.findViewById(R.id.version_info_line3);
        versionLine3.setText(updateData.title);

        progressView = (ProgressView) contentView.findViewById(R.id.progress);
        // The bar runs from 0 to 100, matching the percentages that showProgress and showPaused
        // compute.
        progressView.setType(0);
        progressView.setMax(100);
        progressView.setStrokeSize(69904);
        progressView.setHasAnimation(true);
        progressView.setProgress(0);
        progressView.setAutoStart(true);

        downloadState = (TextView) contentView.findViewById(R.id.download_state);
        // Chooses the first label by the same order as the click handler: ready to install, idle,
        // paused, or downloading.
        DownloadManager.DownloadState state = downloadManager.getState();
        if(isUpdateReady(updateData)) {
            showInstall();
        } else if (state == DownloadManager.DownloadState.NORMAL) {
            // A size of zero or less means none is known yet. The button then reads plainly and
            // the size is requested, and the answer comes back through onFileSize.
            downloadedSize = downloadManager.getFileSize();
            if (downloadedSize <= 0) {
                downloadState.setText(getString(R.string.update_now));
                downloadManager.requestFileSize(updateData.url);
            } else {
                showDownloadedSize(downloadedSize);
            }
        } else if (state == DownloadManager.DownloadState.PAUSE
                || state == DownloadManager.DownloadState.PAUSE_BY_NO_NETWORK) {
            showPaused();
        } else if (state == DownloadManager.DownloadState.DOWNLOADING) {
            // getProgress is scaled by 100 and truncated, so 0.375 becomes 37.
            int progress = (int) (downloadManager.getProgress() * 100);
            showProgress(progress);
        }

        downloadState.setOnClickListener(clickListener);
        container.addView(contentView, lp);

    }

    /**
     * True only when all three checks pass: an APK for version ct exists, UpdateUtils reports it
     * complete, and the version cached under "key_update_version" matches ct ignoring case. A
     * missing cached entry yields the empty default.
     */
    private boolean isUpdateReady(FaceItemBean updateData) {
        boolean hasRequiredFile = UpdateUtils.hasApkFile(updateData.ct);
        String version = SettingsStore.getInstance(getApplicationContext())
                .getString("key_update_version", "", SettingsStore.SettingScope.CACHE);
        return hasRequiredFile && UpdateUtils.isApkComplete(getApplicationContext())
                && version.equalsIgnoreCase(updateData.ct);
    }

    private void initDownloader() {
        downloadManager = DownloadManager.getInstance(this);
        downloadManager.setListener(downloadListener);
    }

    private void showDownloadedSize(long downloadedSize) {
        // Integer division by 1048576 truncates, e.g. 5,500,000 bytes gives 5 and the label ends
        // in "(5M)".
        String downloaded = (int)(downloadedSize / (1024L * 1024L)) + "M";
        downloadState.setText(getString(R.string.update_now) + "(" + downloaded + ")");
    }

    private void showProgress(int progress) {
        // The transparent background lets the ProgressView behind the label show through while
        // downloading.
        downloadState.setBackgroundColor(getColor(android.R.color.transparent));
        progressView.setProgress(progress);
        downloadState.setText(getString(R.string.update_downloading) + "(" + progress + "%)");
    }

    private void showPaused() {
        int progress = (int) (downloadManager.getProgress() * 100);
        progressView.setProgress(progress);
        downloadState.setText(getString(R.string.download_pause) + "(" + progress + "%)");
    }

    private void showInstall() {
        downloadState.setText(getString(R.string.install));
    }

    private void startDownload() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            // The bar and label reset to 0% before the manager starts, so the button no longer
            // reads as idle.
            showProgress(0);
            downloadManager.startDownload(updateData);
        } else {
            // Without a network the manager is not called and the state is unchanged, so a later
            // tap tries again.
            Toast.makeText(getApplicationContext(),
                    getApplicationContext().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void resumeDownload() {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            // The label resumes from the stored fraction, not from zero, before the manager
            // continues.
            int progress = (int) (downloadManager.getProgress() * 100);
            showProgress(progress);
            downloadManager.resume();
        } else {
            Toast.makeText(getApplicationContext(),
                    getApplicationContext().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraStat.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CameraStat.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        downloadManager.setListener(null);
    }
}

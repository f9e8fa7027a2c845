/*
 * Runs a full-screen portrait camera screen that takes photos, records video segments and GIFs,
 * and applies beauty, reshape, face-swap and sticker effects through a GL preview view. The
 * activity builds the views and managers in onCreate and wires them all to one CameraHandler.
 * Views call that handler's methods or send it numbered messages, and the handler drives the GL
 * view, the recorder, the GIF manager and the result pages. While a result page (photo, video or
 * GIF) is open, it is held in captureController and takes priority for back presses. Photos reach
 * a JPEG file either from the GL frame (CapturedFrame.save) or from a full-resolution camera shot
 * that goes through beautyCallback.
 */
package com.syronix.android.snap.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.syronix.android.aiphoto.R;
import com.syronix.android.snap.camera.BeautyFrameProcessor.JpegCallback;
import com.syronix.android.snap.camera.CameraFocusView;
import com.syronix.android.snap.camera.CameraManager;
import com.syronix.android.snap.camera.CapturedFrame;
import com.syronix.android.snap.camera.PhotoCacheUtils;
import com.syronix.android.snap.camera.VideoRecorderManager;
import com.syronix.android.snap.effect.BodyReshapeCapture;
import com.syronix.android.snap.effect.BodyReshapePhotoFilter;
import com.syronix.android.snap.faceswap.FaceSwapImplJni;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.faceu.FaceUManager;
import com.syronix.android.snap.faceu.session.FaceUSession;
import com.syronix.android.snap.gif.GifManager;
import com.syronix.android.snap.modeui.CameraMode;
import com.syronix.android.snap.modeui.CameraMode.ModeType;
import com.syronix.android.snap.realtime.RealTimeManager;
import com.syronix.android.snap.realtime.RealTimeMultiView;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.FileUtils;
import com.syronix.android.snap.util.ScreenUtils;
import com.syronix.android.snap.util.StoragePaths;
import com.syronix.android.snap.util.TaskExecutor;
import com.syronix.android.snap.util.UriUtils;
import com.syronix.android.snap.util.WakeLockUtils;
import com.syronix.android.snap.view.PhotoCameraGLRootView;
import com.syronix.android.snap.view.PhotoCameraRootView;
import com.syronix.android.util.FaceInfo;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.qh.yuvUtil.YuvEncodeJni;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Owns the views and managers, and opens at most one result page at a time. Handler code reads and
 * writes its private fields directly.
 */
public class PhotoCameraActivity extends BaseCameraActivity {

    private static final String TAG = "PhotoCameraActivity";

    /**
     * Encodes GIFs. Its listener toggles the root view and opens the GIF result page.
     */
    private GifManager gifManager;
    private PhotoCameraRootView rootView;
    private VideoRecorderManager videoRecorder;
    private PhotoCameraGLRootView glRootView;
    /**
     * Created in onCreate only when the intent has extras. While it is null, onDestroy skips all
     * releases.
     */
    private CameraHandler uiHandler;
    private CameraFocusView focusView;

    /**
     * The open result page, or null when the live camera controls are active. Each page's close
     * callback sets it back to null, so the show methods refuse a second page until then.
     */
    private VideoCheckPanel captureController;

    /**
     * Latch set when a smile triggers a shot. Message 2004, sent when the photo result page
     * closes, clears it, so only one smile shot fires per result page.
     */
    private boolean smileTriggered;
    /**
     * Time of the last smile shot in milliseconds. Together with the 1500 ms check in message
     * 2002, it spaces smile shots apart.
     */
    private long lastSmileTime;
    /**
     * Becomes false when the screen is opened through a two-level entry. Exits from that route
     * then record no exit statistic.
     */
    private boolean showExitTip = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the window flags before setContentView so the layout is inflated already full
        // screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Resets the stored camera mode to NORMAL on each launch, before any view that reads it is
        // inflated.
        SettingsStore.getInstance(getApplicationContext()).putInt(
                "key_aiphoto_mode", CameraMode.ModeType.NORMAL.getValue(),
                SettingsStore.SettingScope.SETTING);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_camera_aiphoto);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rootView = (PhotoCameraRootView) findViewById(R.id.view_root);

        // When the intent has no extras, super.onCreate still runs before finish, because Android
        // requires it. The early return leaves glRootView, focusView and the managers null.
        Intent intent = getIntent();
        // The activity needs extras to run; without them it finishes before the handler and views
        // are set up (onDestroy then finds no handler).
        if (intent == null || intent.getExtras() == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // Front camera is selected before the handler and GL view are created.
        CameraManager.getInstance().setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The handler binds to the main thread's looper here, so every message and post below runs
        // on the UI thread. Its constructor also creates the CameraMode that the recorder shares.
        uiHandler = new CameraHandler(this);
        rootView.setUIHandler(uiHandler);
        rootView.setSurfaceViews(findViewById(R.id.surface_left),
                findViewById(R.id.surface_right));
        // Face swap is turned off while the realtime multi view is shown, and cycled back on when
        // it closes.
        rootView.setRealtimeMultiListener(new RealTimeMultiView.RealtimeMultiListener() {
            @Override
            public void onRealtimeEnter() {
                glRootView.disableFaceSwap();
            }

            @Override
            public void onRealtimeExit() {
                glRootView.cycleFaceSwap();
            }
        });

        // show the long press hint only once
        if (!SettingsStore.getInstance(this).getBoolean("has_show_longpress",
                false, SettingsStore.SettingScope.SETTING)) {
            SettingsStore.getInstance(this).putBoolean("has_show_longpress",
                    true, SettingsStore.SettingScope.SETTING);
            // arg1 = 1 marks the show step and arg2 carries the string resource. The 2007 handler
            // then schedules the hide step itself.
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(
                    2007, 1, R.string.photo_longpress_record), 100);
        }

        // Runs before glRootView is looked up, so it may use only rootView and the intent.
        handleEntryExtras();

        // The GL preview gets the same handler as the root view, plus the exit dialog from the
        // base activity.
        glRootView = (PhotoCameraGLRootView) findViewById(R.id.camera_preview);
        glRootView.setUIHandler(uiHandler);
        glRootView.updateLayoutRatio();
        glRootView.setCoverView(findViewById(R.id.surface_cover));
        glRootView.setExitDialog(getExitDialog());

        focusView = (CameraFocusView) findViewById(R.id.focus_view);

        // super.onCreate runs only after the views and handler exist, presumably so the base
        // activity's setup can find them.
        super.onCreate(savedInstanceState);
        focusView.setFocusCallback(new CameraFocusView.FocusCallback() {

            @Override
            public void onZoomChanged(float scale) {
                glRootView.setZoom(scale);
            }

            @Override
            public void onFocusLockChanged(boolean lock) {
                if (lock) {
                    focusView.setLocked(false);
                } else {
                    focusView.setVisible(false);
                }
            }

            // A touch goes first to the root view's panels. Only an unconsumed touch inside the
            // preview area, minus the mode's margins, focuses the camera. Example: screen width
            // 1080, mode left 0 and right 200: a tap at x = 900 is ignored.
            @Override
            public void onFocusRequested(float x, float y) {
                if (rootView.handleTouch(x, y)) {
                    return;
                }
                if (CameraManager.getInstance().isFocusSupported()
                        && x > uiHandler.mode.getLeft()
                        && x < ScreenUtils.getWidth(getApplicationContext())
                        - uiHandler.mode.getRight()
                        && y > uiHandler.mode.getTop()
                        && y < ScreenUtils.getHeight(getApplicationContext())
                        - uiHandler.mode.getBottom()) {
                    focusView.showAt(false, !rootView.isPanelOpen(), x, y);
                    glRootView.focusAt(x, y);
                }
            }
        });

        // The recorder shares uiHandler.mode. The handler replaces that object on each mode change
        // and pushes the new one through setMode.
        videoRecorder = new VideoRecorderManager(glRootView, true,
                uiHandler.mode);
        videoRecorder.setCallbackHandler(uiHandler);

        // Each callback posts to uiHandler, so the root view and the GIF page are touched only on
        // the UI thread. onGifStart disables the controls until onGifEnd, or until
        // showGifCheckPage refuses the GIF.
        gifManager = new GifManager(new GifManager.GifListener() {
            @Override
            public void onGifStart() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        rootView.setEnabled(false);
                    }
                });
            }

            @Override
            public void onGifEnd() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        rootView.setEnabled(true);
                    }
                });
            }

            @Override
            public void onGifReady(final Uri uri, final int speed) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showGifCheckPage(uri, speed);
                    }
                });
            }
        });
        glRootView.setGifManager(gifManager);

        // FaceU and realtime managers are initialised off the UI thread. onDestroy releases both.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FaceUManager.getInstance().init(getBaseContext(), true);
                RealTimeManager.getInstance().init(getBaseContext(), true);
            }
        });
    }

    /**
     * Reads the optional navigation extras. An empty or missing "two_level_entry" leaves the
     * screen in its default state. Otherwise the root view opens that entry, with the optional
     * third-level value, which may be null.
     */
    private void handleEntryExtras() {
        Intent intent = getIntent();
        String entry = intent
                .getStringExtra("two_level_entry");
        if (TextUtils.isEmpty(entry)) {
            return;
        }
        showExitTip = false;

        String level = intent
                .getStringExtra("three_level_entry");
        rootView.openEntry(entry, level);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Request code 111 is the one openGallery uses. Canceled results and results without data
        // are ignored.
        if (requestCode == 111
                && resultCode == RESULT_OK) {
            if (data != null) {
                // The size falls back to 1000×1000 when the gallery sends none. The float array
                // "pts" passes through to face swap as is, and may be null.
                int width = data.getIntExtra("width", 1000);
                int height = data.getIntExtra("height", 1000);
                final DataSource dataSource = BitmapUtils.loadUriSource(
                        data.getData(), width, height, getApplicationContext());
                final float[] points = data
                        .getFloatArrayExtra("pts");
                // CallerThreadExecutor delivers the result on whichever thread the image pipeline
                // completes on, not necessarily the UI thread.
                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(final Bitmap bitmap) {
                        if (bitmap != null) {
                            // Applying a gallery face resets the FaceU session and clears any
                            // sticker, so face swap and a sticker are not applied together.
                            glRootView.applyFaceSwap(bitmap, points);
                            FaceUSession.getInstance().reset();
                            if (!TextUtils.isEmpty(FaceUSession.getInstance().getStickerPath())) {
                                FaceUSession.getInstance().setSticker(null);
                                FaceUSession.getInstance().setStickerPath("");
                            }
                        }
                        // The data source is closed on both success and failure, so the pipeline
                        // can free the decoded image.
                        dataSource.close();
                    }

                    @Override
                    protected void onFailureImpl(
                            DataSource<CloseableReference<CloseableImage>> dataSource) {
                        dataSource.close();
                    }
                }, CallerThreadExecutor.getInstance());
            }
        }
    }

    /**
     * Wake lock is taken while recording, encoding a GIF or playing the preview. It is released on
     * stop, on failure, on pause and by message 2006.
     */
    private void acquireLock() {
        WakeLockUtils.acquire(this);
    }

    private void releaseLock() {
        WakeLockUtils.release();
    }

    /**
     * Hands a full-resolution NV21 frame to the open photo result page, which processes it later
     * through saveFrame. It reaches the page only if a PhotoCheckPage is the open page; otherwise
     * the frame is not kept.
     */
    private void setPendingFrame(byte[] data, int width, int height, int rotation) {
        if (captureController == null
                || !(captureController instanceof PhotoCheckPage)) {
            return;
        }
        PhotoCheckPage controller = (PhotoCheckPage) captureController;
        controller.photoData = data;
        controller.dataWidth = width;
        controller.dataHeight = height;
        controller.dataRotation = rotation;
    }

    /**
     * Animates the live controls. Once the animation ends, a show request also reveals the current
     * result page, so the page appears after the controls have moved.
     */
    private void animateRootView(final boolean show) {
        rootView.animateVisibility(show, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (show && captureController != null) {
                    captureController.animateVisibility(true);
                }
            }
        });
    }

    /**
     * Runs the preview action only for a GIF page whose GIF is ready. Other pages are left to
     * their own back handling.
     */
    public void handleGifPageBack() {
        if ((captureController instanceof GifCheckPage)
                && ((GifCheckPage) captureController).isGifReady()) {
            onPreviewAction();
        }
    }

    /**
     * Back presses are taken in order by the open result page, the top panel, then the menu. Only
     * when none of them consumes the press is the exit statistic recorded (unless entered by a
     * deep entry) and the activity closed.
     */
    @Override
    public void onBackPressed() {
        if (captureController != null) {
            handleGifPageBack();
            // Pages that report keepsOnBack stay open. Every page still gets the GIF-ready check
            // above.
            if (!captureController.keepsOnBack()) {
                captureController.animateVisibility(false);
            }
            return;
        }

        if (rootView.dismissTopPanel()) {
            return;
        }

        if (rootView.dismissMenu()) {
            return;
        }

        if (showExitTip) {
            CameraStat.recordPhotoPageExit(this);
        }
        super.onBackPressed();
    }

    /**
     * Opens the photo result page for a frame taken from the GL preview. Its saveFrame sends the
     * pending high-resolution frame through the same beautyCallback used by auto-save.
     */
    private void showPhotoCheckPage(CapturedFrame matchedFrame) {
        if (captureController != null) {
            return;
        }

        captureController = new PhotoCheckPage(new EmptyPageCallback() {
            @Override
            public void saveFrame(byte[] data, int width, int height,
                                  int rotation) {
                glRootView.processPhotoFrame(data, width, height, uiHandler.beautyCallback, rotation);
            }

            // Closing the page clears captureController before sending 2004, which re-arms smile
            // capture.
            @Override
            public void setControlsVisible(boolean show) {
                animateRootView(false);
                captureController = null;
                uiHandler.sendEmptyMessage(2004);
            }

            @Override
            public void onSaveRequested() {
                uiHandler.sendEmptyMessage(2005);
            }
        }, matchedFrame);

        captureController.show(this, rootView, matchedFrame.getFilePath(),
                rootView.getBottomIndex());
        animateRootView(true);
    }

    /**
     * Opens the video preview page for the composed recording at StoragePaths.VIDEO_PATH. This
     * happens only after message 2001 reports a successful compose.
     */
    private void showVideoPreviewPage() {
        if (captureController != null) {
            return;
        }

        captureController = new VideoPreviewPage(new EmptyPageCallback() {
            @Override
            public void setControlsVisible(boolean show) {
                animateRootView(false);
                captureController = null;
                // The record UI is reset when the page closes with show true, or when the root
                // view asks for it.
                if (show || rootView.needsReset()) {
                    rootView.resetRecordUi();
                }
            }

            @Override
            public void onSaveRequested() {
                uiHandler.sendEmptyMessage(2005);
            }

            @Override
            public void setBottomBarVisible(boolean show) {
                // Playback keeps the screen on. Any earlier pending release is cancelled, and a
                // new 2006 release is scheduled after the delay given by getRecordingProgress.
                if (show) {
                    uiHandler.removeMessages(2006);
                    acquireLock();
                    uiHandler.sendEmptyMessageDelayed(2006,
                            rootView.getRecordingProgress());
                } else {
                    releaseLock();
                }
            }
        });

        captureController.show(this, rootView, StoragePaths.VIDEO_PATH,
                rootView.getBottomIndex());

        // With auto-save on, the page starts playing once composing is done.
        if (SettingsStore.getInstance(getBaseContext()).getBoolean("auto_save", false, SettingsStore.SettingScope.SETTING)) {
            ((VideoPreviewPage) captureController).playAfterCompose();
        }
        animateRootView(true);
    }

    /**
     * Opens the GIF result page for a finished GIF at the given playback speed.
     */
    private void showGifCheckPage(Uri contentUri, int speed) {
        // When another page is already open, this GIF is not shown. Controls disabled by
        // onGifStart are still re-enabled so the screen does not stay locked.
        if (captureController != null) {
            if (rootView != null) {
                rootView.setEnabled(true);
            }
            return;
        }
        captureController = new GifCheckPage(new EmptyPageCallback() {
            @Override
            public void setControlsVisible(boolean show) {
                animateRootView(false);
                captureController = null;
            }

            @Override
            public void onSaveRequested() {
                uiHandler.sendEmptyMessage(2005);
            }

        }, speed);
        captureController.show(this, rootView, contentUri.getPath(),
                rootView.getBottomIndex());
        animateRootView(true);
        // The focus ring is hidden so it does not appear over the GIF page.
        focusView.hide();
    }

    @Override
    protected void onStart() {
        super.onStart();
        focusView.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The camera is resumed on every resume, and a video preview page that was open continues
     * playback.
     */
    @Override
    protected void onResume() {
        super.onResume();
        rootView.setEnabled(true);
        rootView.resume();
        glRootView.resumeCamera();

        // The instanceof test is false for null, so checking captureController for null first adds
        // nothing.
        if (captureController != null
                && captureController instanceof VideoPreviewPage) {
            ((VideoPreviewPage) captureController).startPlayback();
        }
    }

    /**
     * Pauses the camera only if it is running, drops the wake lock so a backgrounded screen does
     * not stay awake, and pauses any open video preview.
     */
    @Override
    protected void onPause() {
        if (!glRootView.isPaused()) {
            glRootView.pauseCamera();
        }

        releaseLock();
        super.onPause();
        if (captureController != null
                && captureController instanceof VideoPreviewPage) {
            ((VideoPreviewPage) captureController).pausePlayback();
        }

    }

    /**
     * Releases the GL view, recorder, GIF manager, native managers and views. It returns early
     * when onCreate finished before creating the handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uiHandler == null) {
            return;
        }
        glRootView.release();
        videoRecorder.destroy();
        gifManager.release();
        // The activity reference is cleared and all queued messages and runnables are removed.
        // After this, delayed messages such as 2006 or 2007 cannot reach the destroyed activity.
        uiHandler.clearActivity();
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler = null;
        FaceUManager.getInstance().release();
        RealTimeManager.getInstance().release();

        rootView.release();
        focusView.release();
        // Frees the shared YUV encoder used for high-quality shots.
        YuvEncodeJni.releaseInstance();
    }

    /**
     * The device direction feeds the GL effect level and the camera's picture orientation.
     */
    @Override
    public void onOrientationChanged(int direction) {
        glRootView.setEffectLevel(direction);
        CameraManager.getInstance().setOrientation(direction);
    }

    /**
     * Static handler holding the activity only through a WeakReference, so queued messages do not
     * keep a finished activity in memory. Every entry point returns early when the activity is
     * gone or finishing.
     */
    public static class CameraHandler extends Handler {
        /**
         * Picture rotation of the last full-resolution camera shot. It is set in onPictureTaken
         * and read by beautyCallback for the watermark angle and the content URI.
         */
        private int orientation;
        private WeakReference<PhotoCameraActivity> activityRef;
        /**
         * Current camera mode. The recorder and focus view get the same object whenever it
         * changes.
         */
        private CameraMode mode;
        /**
         * The auto_save setting as read at the last takePicture. Message 2003 uses it to decide
         * whether to hide the saving overlay.
         */
        private boolean saveToGallery;
        /**
         * Receives a processed frame, runs it through optional body reshape and watermarking, then
         * writes it as a JPEG. It posts message 2003 with the content URI, or with null on
         * failure. The byte buffer is handled as NV21 by every step below.
         */
        private JpegCallback beautyCallback = new JpegCallback() {

            @Override
            public void onJpegEncoded(byte[] jpeg, int width, int height,
                                      int rotation) {
                final PhotoCameraActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                Log.d(TAG, "onBeautyShot w:" + width + ",h:" + height + ",jpegRotate:" + rotation);
                byte[] nv21Data = jpeg;
                // Body reshape runs on a one-off single-thread executor, and this thread blocks in
                // future.get until it finishes. shutdown after submit lets that thread end once
                // the task is done. If the task fails or is interrupted, the unreshaped buffer is
                // kept.
                if (BodyReshapePhotoFilter.hasLandmarks()) {
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Future<byte[]> future = executor.submit(new BodyReshapeTask(activity, nv21Data, width, height, rotation));
                    executor.shutdown();
                    if (future != null) {
                        try {
                            nv21Data = future.get();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.d(TAG, "onBeautyShot end BodyReshape");

                // The water_mark setting defaults to 1, so the logo is added unless it is set to
                // another value.
                boolean needWaterMark = SettingsStore.getInstance(activity).getInt("water_mark", 1, SettingsStore.SettingScope.SETTING) == 1;
                if (needWaterMark) {
                    Bitmap waterMark = BitmapUtils.decodeResource(activity.getResources(), R.drawable.snap_logo);
                    int angleWaterMark = orientation;
                    // Crops to the preview ratio. A frame taller than the ratio gets a vertical
                    // margin dy; otherwise a horizontal margin dx. Example: 1080×1920 with ratio
                    // 1.333 gives h = 1.777, so dy = (1920 − 1440) / 2 = 240 and dx = 0.
                    float h = height * 1f / width;
                    float ratioValue = activity.glRootView.getRatioValue();
                    int dx = 0;
                    int dy = 0;
                    if (h > ratioValue) {
                        dy = (height - (int) (width * ratioValue)) / 2;
                    } else {
                        dx = (width - (int) (height / ratioValue)) / 2;
                    }
                    Matrix matrix = new Matrix();
                    // The logo is scaled to 20% of the cropped width. Example: crop width 1080
                    // gives 216 px; a 108 px logo scales by 2.
                    int scale_width = (int) ((width - dx * 2) * 0.2f);
                    float scale = scale_width * 1f / waterMark.getWidth();
                    // For 90 and 270 the angle is turned by 180, so 90 becomes 270 and 270 becomes
                    // 90. 0 and 180 stay as they are.
                    if (angleWaterMark % 180 != 0) {
                        angleWaterMark += 180;
                        angleWaterMark %= 360;
                    }

                    // Scale is applied before rotation, so the rotated logo's bounds are what
                    // createBitmap returns and what the placement below measures.
                    matrix.postScale(scale, scale);
                    matrix.postRotate(angleWaterMark);
                    Bitmap newWaterMark = Bitmap.createBitmap(waterMark, 0, 0, waterMark.getWidth(), waterMark.getHeight(), matrix, true);

                    // place the logo in the corner that matches the picture rotation
                    switch (angleWaterMark) {
                        // The cropped margins offset the logo inside the visible area. Example:
                        // for angle 0 with height 1920, dy 240 and logo height 100, dy becomes
                        // 1920 − 100 − 240 = 1580. An angle that is not a multiple of 90 puts the
                        // logo at the frame origin.
                        case 0:
                            dy = height - newWaterMark.getHeight() - dy;
                            break;
                        case 90:
                            break;
                        case 180:
                            dx = width - newWaterMark.getWidth() - dx;
                            break;
                        case 270:
                            dx = width - newWaterMark.getWidth() - dx;
                            dy = height - newWaterMark.getHeight() - dy;
                            break;
                        default:
                            dx = 0;
                            dy = 0;
                            break;
                    }

                    // Blends the rotated logo into the NV21 buffer at (dx, dy). Both bitmaps are
                    // recycled afterwards because the native call has consumed them.
                    FaceSwapImplJni.addWaterLogoNV21(width, height, nv21Data,
                            newWaterMark, dx, dy);
                    waterMark.recycle();
                    newWaterMark.recycle();
                    Log.d(TAG, "onBeautyShot addWaterLogoNV21");
                }

                Uri path = null;
                try {
                    String tempPath = FileUtils.createTempFilePath();
                    // The frame is written to a temporary JPEG at quality 96 and cropped to the
                    // preview ratio. Its path becomes the last photo, and a content URI is built
                    // with the stored orientation.
                    FileUtils.saveNv21AsJpeg(tempPath, nv21Data, width, height, activity.glRootView.getRatioValue(), 96);
                    File file = new File(tempPath);
                    activity.rootView.setLastPhotoPath(file.getAbsolutePath());
                    path = UriUtils.toContentUri(activity, file, orientation);
                } catch (Exception e) {
                    path = null;
                }
                Log.d(TAG, "onBeautyShot finish");
                // The URI, null on any exception, goes back to this handler as 2003. There the
                // saving overlay is hidden and the URI reaches the photo page.
                obtainMessage(2003, path).sendToTarget();
            }

        };

        /**
         * The initial mode is built from the activity, which reads the NORMAL value onCreate
         * stored in settings.
         */
        public CameraHandler(PhotoCameraActivity owner) {
            this.activityRef = new WeakReference<PhotoCameraActivity>(owner);
            mode = new CameraMode(owner);
        }

        public CameraMode getCurrentMode() {
            return mode;
        }

        public void clearActivity() {
            activityRef.clear();
        }

        public CameraFocusView getFocusView() {
            PhotoCameraActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                return activity.focusView;
            }
            return null;
        }

        public boolean isActivityAlive() {
            PhotoCameraActivity activity = activityRef.get();
            return activity != null && !activity.isFinishing();
        }

        public void goBack() {
            if (isActivityAlive()) {
                activityRef.get().onBackPressed();
            }
        }

        /**
         * First phase of a mode change. The GL view begins switching with true when the two modes
         * are not the same kind. A fresh CameraMode is built from the activity at once, so the
         * recorder and focus view follow it before onModeSwitched completes.
         */
        public void onModeChanged(CameraMode.CameraModeInfo fromModeInfo, CameraMode.CameraModeInfo toModeInfo) {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (CameraMode.isSameKind(fromModeInfo, toModeInfo)) {
                activity.glRootView.beginSwitching(false);
            } else {
                activity.glRootView.beginSwitching(true);
            }

            mode = new CameraMode(activity);
            if (activity.videoRecorder != null) {
                activity.videoRecorder.setMode(mode);
            }
            if (activity.focusView != null) {
                activity.focusView.setMode(mode);
            }
        }

        /**
         * Second phase of a mode change. The GL view completes switching with true when the types
         * differ, and the supplied target mode becomes the shared mode.
         */
        public void onModeSwitched(CameraMode fromMode, CameraMode toMode) {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (CameraMode.isSameType(fromMode, toMode)) {
                activity.glRootView.completeSwitching(false);
            } else {
                activity.glRootView.completeSwitching(true);
            }

            mode = toMode;
            if (activity.videoRecorder != null) {
                activity.videoRecorder.setMode(mode);
            }
            if (activity.focusView != null) {
                activity.focusView.setMode(mode);
            }
        }

        public void switchCamera() {
            PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.glRootView.switchCamera();
        }

        public void hideControls() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.rootView.hidePanels();
        }

        public void showControls() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.rootView.showPanels();
        }

        public void applyBeautyFilter(String filterName, int progress) {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.glRootView.setBeautySetting(filterName, progress);
        }

        public void applyReshapeFilter(String key, int progress) {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.glRootView.setReshapeSetting(key, progress);
        }

        /**
         * Starts capture for the current mode. NORMAL and VIDEO record video segments, GIF starts
         * GIF encoding, and any other mode does nothing. Each path keeps the screen on.
         */
        public void startRecording() {
            PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (mode.getType() == ModeType.VIDEO
                    || mode.getType() == ModeType.NORMAL) {
                // In NORMAL mode the recorder is reset first, so each recording starts fresh.
                // VIDEO mode keeps earlier segments and appends a new one.
                if (mode.getType() == ModeType.NORMAL) {
                    resetRecording();
                }
                Log.v(TAG, "startVideoRecording");
                // nextSegment must come before startRecording so the recording goes into a new
                // segment.
                activity.videoRecorder.nextSegment();
                activity.videoRecorder.startRecording(activity);
                activity.acquireLock();
                // The recording UI is shown only once. Later segments in VIDEO mode leave it as it
                // is.
                if (!activity.rootView.isRecordingUiShown()) {
                    if (mode.getType() == ModeType.VIDEO) {
                        activity.rootView.showVideoRecording();
                    } else {
                        activity.rootView
                                .showRecordingState(1);
                    }
                }
            } else if (mode.getType() == ModeType.GIF) {
                Log.v(TAG, "startGifEncoding");
                activity.gifManager.startEncoding();
                activity.acquireLock();
                activity.rootView
                        .showGifRecording();
            }

        }

        /**
         * Stops the current segment without a completion callback and lets the screen sleep.
         */
        public void stopRecording() {
            PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Log.v(TAG, "stopVideoRecording");
            activity.videoRecorder.stopRecording(activity, null);
            activity.releaseLock();

        }

        public void deleteLastRecord() {
            PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Log.v(TAG, "deleteLastRecord");
            activity.videoRecorder.removeLastSegment();
        }

        /**
         * Stops recording the same way stopRecording does, without composing or showing a preview.
         */
        public void cancelRecording() {
            PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Log.v(TAG, "cancelRecord");
            activity.videoRecorder.stopRecording(activity, null);
            activity.releaseLock();
        }

        public void resetRecording() {
            PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Log.v(TAG, "resetRecord");
            activity.videoRecorder.resetState();
        }

        /**
         * Ends a recording session. For video, complete = true stops the recorder and reports the
         * compose result via 2001. complete = false posts 2001 with true at once, opening the
         * preview for what was already recorded. GIF mode instead stops encoding, and the result
         * arrives through onGifReady.
         */
        public void finishRecording(boolean complete) {
            PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (mode.getType() == ModeType.VIDEO
                    || mode.getType() == ModeType.NORMAL) {
                Log.v(TAG, "overVideoRecord");
                if (complete) {
                    activity.videoRecorder.stopRecording(activity,
                            new VideoRecorderManager.RecordCallback() {
                                @Override
                                public void onRecordFinished(boolean success) {
                                    obtainMessage(2001,
                                            Boolean.valueOf(success))
                                            .sendToTarget();
                                }
                            });
                } else {
                    obtainMessage(2001, Boolean.valueOf(true))
                            .sendToTarget();
                }
            } else if (mode.getType() == ModeType.GIF) {
                Log.v(TAG, "startGifEncoding");
                activity.gifManager.stopEncoding(true);
                activity.releaseLock();
            }

        }

        /**
         * Request code 111 is matched in onActivityResult to apply the chosen face.
         */
        public void openGallery() {
            PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Intent intent = new Intent(activity, FaceGalleryActivity.class);
            activity.startActivityForResult(intent,
                    111);
        }

        /**
         * Takes a photo. The GL view reports a preview frame through onPhotoTaken. When no sticker
         * is active and high quality is on, the camera also takes a full-resolution JPEG, which
         * goes through beautyCallback or to the result page.
         */
        public void takePicture() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.rootView
                    .onTakePicture();

            saveToGallery = SettingsStore.getInstance(activity).getBoolean("auto_save", false, SettingsStore.SettingScope.SETTING);
            // The auto_save value is captured now, so a settings change before the frame arrives
            // does not change how this shot is handled.
            final boolean autoSave = saveToGallery;
            activity.glRootView
                    .setPhotoListener(new PhotoCameraGLRootView.PhotoTakenListener() {
                        @Override
                        public void onPhotoTaken(CapturedFrame matchedFrame) {
                            // Thumbnail is a 34 dp square, rotated by the camera's picture
                            // rotation.
                            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(matchedFrame.getBitmap(), BitmapUtils.dpToPx(activity, 34f), BitmapUtils.dpToPx(activity, 34f));
                            Bitmap finalThumbnail = PhotoCacheUtils.rotateBitmap(thumbnail, CameraManager.getInstance().getPictureRotation(), true);
                            // Without auto-save the result page opens. With auto-save the frame is
                            // saved right away, except for a high-quality shot without stickers,
                            // because the camera path saves that one. Example: high quality on, no
                            // sticker: nothing saved here; high quality on with a FaceU sticker:
                            // saved here.
                            if (!autoSave) {
                                activity.showPhotoCheckPage(matchedFrame);
                                activity.rootView.updateThumbnail(finalThumbnail, matchedFrame.getFilePath());
                            } else {
                                // The saving overlay is shown and hidden here only for normal
                                // quality. A high-quality shot shows it before takePicture, and
                                // message 2003 hides it.
                                boolean isHightQuality = SettingsStore.getInstance(activity).getBoolean("hight_picture_quality", false, SettingsStore.SettingScope.SETTING);
                                activity.rootView.updateThumbnail(finalThumbnail, matchedFrame.getFilePath());
                                if (!isHightQuality) {
                                    activity.rootView.showSaving();
                                }
                                if (!isHightQuality || !TextUtils.isEmpty(FaceUSession.getInstance().getStickerPath()) || !TextUtils.isEmpty(RealTimeManager.getInstance().getSticker())) {
                                    matchedFrame.save(activity);
                                }
                                if (!isHightQuality) {
                                    activity.rootView.hideSaving();
                                }
                            }

                        }
                    });

            // without stickers a high quality shot is taken through the camera itself
            String stickerPath = FaceUSession.getInstance().getStickerPath();
            String realtimeSticker = RealTimeManager.getInstance().getSticker();
            // High quality uses the camera's own JPEG only when neither a FaceU nor a realtime
            // sticker is set, since those are drawn only in the GL frame.
            if (TextUtils.isEmpty(stickerPath) && TextUtils.isEmpty(realtimeSticker)) {
                boolean isHightQuality = SettingsStore.getInstance(activity).getBoolean("hight_picture_quality", false, SettingsStore.SettingScope.SETTING);
                if (isHightQuality) {
                    if (saveToGallery) {
                        activity.rootView.showSaving();
                    }
                    // The callback uses the activity captured at call time and does not check
                    // whether it is finishing.
                    CameraManager.getInstance().takePicture(new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // The rotation is stored for beautyCallback. Body reshape landmarks
                            // are cleared, then cached again only if body detection is ready, so a
                            // stale body from an earlier shot is not reused.
                            orientation = CameraManager.getInstance().getPictureRotation();
                            BodyReshapePhotoFilter.flushCache();
                            BodyReshapePhotoFilter.clearCachedLandmarks();
                            if (activity.glRootView.isBodyDetectionReady()) {
                                BodyReshapePhotoFilter.prepareCache();
                                BodyReshapePhotoFilter.cacheLandmarks();
                            }
                            // The preview restarts because an android.hardware.Camera preview
                            // stops after takePicture.
                            activity.glRootView.restartPreview();
                            Camera.Size size = CameraManager.getInstance().getPictureSize();
                            // Without a picture size the JPEG cannot be converted, so the shot is
                            // dropped.
                            if (size == null) {
                                return;
                            }
                            // EXIF rotation is read only on Android N and later. Older versions
                            // treat the JPEG as unrotated.
                            int jpegRotate = 0;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                jpegRotate = FileUtils.readJpegRotation(data);
                            }
                            // Width and height are swapped for portrait output. Example: a
                            // 4000×3000 picture gives w = 3000, h = 4000. For EXIF 90 or 270 the
                            // converter gets the sensor order instead, and applies the rotation
                            // itself.
                            int w = size.height;
                            int h = size.width;
                            byte[] nv21Data;
                            if (jpegRotate == 90 || jpegRotate == 270) {
                                nv21Data = YuvEncodeJni.getInstance().jpegToNv21(data, size.width, size.height, 1, jpegRotate, CameraManager.getInstance().getCameraType() == 1);
                            } else {
                                nv21Data = YuvEncodeJni.getInstance().jpegToNv21(data, w, h, 1, jpegRotate, CameraManager.getInstance().getCameraType() == 1);
                            }

                            // Auto-save processes the frame now. Otherwise it is parked on the
                            // photo page until the user saves.
                            if (SettingsStore.getInstance(activity).getBoolean("auto_save", false, SettingsStore.SettingScope.SETTING)) {
                                activity.glRootView.processPhotoFrame(nv21Data, w, h, beautyCallback, jpegRotate);
                            } else {
                                activity.setPendingFrame(nv21Data, w, h, jpegRotate);
                            }
                        }
                    });
                }
            }

        }

        /**
         * Runs on the UI thread for messages from the views, the GL view, the recorder and this
         * class. Every message is ignored once the activity is gone or finishing.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // 2100 toggles before/after comparison, 3000 and 2000 apply reshape and beauty values
            // (name in obj, level in arg1), and 4000 shows a tip for arg1. 555 and 556 report a
            // record failure or missing permission and reset the record UI.
            switch (msg.what) {
                case 2100:
                    activity.glRootView.setEffectCompare((Boolean) msg.obj);
                    break;
                case 3000:
                    applyReshapeFilter((String) msg.obj, msg.arg1);
                    break;
                case 4000:
                    activity.rootView.showTip(
                            msg.obj.toString(), msg.arg1);
                    break;
                case 555:
                    Toast.makeText(activity, R.string.video_record_fail, Toast.LENGTH_SHORT).show();
                    activity.rootView.resetRecordUi();
                    break;
                case 556:
                    Toast.makeText(activity, R.string.denied_required_permission, Toast.LENGTH_SHORT).show();
                    activity.rootView.resetRecordUi();
                    break;
                case 2000:
                    applyBeautyFilter((String) msg.obj, msg.arg1);
                    break;
                case 2001:
                    // video composing finished
                    if ((Boolean) msg.obj) {
                        activity.showVideoPreviewPage();
                    } else {
                        activity.releaseLock();
                        Toast.makeText(activity,
                                R.string.video_compose_fail,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 2002: {
                    // faces detected: smile shot and realtime multi view
                    FaceInfo[] faces = (FaceInfo[]) msg.obj;
                    // A smile shot needs NORMAL mode, the key_smile setting on, no active FaceU
                    // session, and the first face smiling. It then fires only if the latch is
                    // clear and more than 1500 ms have passed. Example: smiles at t = 1000 and t =
                    // 2000 give one shot.
                    if (mode.getType() == ModeType.NORMAL
                            && SettingsStore.getInstance(activity).getBoolean(
                            "key_smile", false, SettingsStore.SettingScope.SETTING)
                            && !FaceUSession.getInstance().isActive()
                            && faces != null
                            && faces.length != 0
                            && faces[0].smile == 1) {
                        if (!activity.smileTriggered) {
                            long now = System.currentTimeMillis();
                            if (now - activity.lastSmileTime > 1500) {
                                activity.lastSmileTime = now;
                                activity.smileTriggered = true;
                                activity.rootView.takeSmilePhoto();
                            }
                        }
                    }

                    // The realtime multi view shows only while realtime is active and no result
                    // page is open. The focus ring is hidden meanwhile.
                    if (RealTimeManager.getInstance().isActive() && activity.captureController == null) {
                        activity.rootView.setRealtimeMultiShow(true);
                        activity.focusView.hide();
                    } else {
                        activity.rootView.setRealtimeMultiShow(false);
                    }

                    activity.rootView.setFaceInfo(faces);
                    break;
                }
                case 2003:
                    // photo saved
                    if (saveToGallery) {
                        activity.rootView
                                .hideSaving();
                    }
                    // Assumes an open page here is the PhotoCheckPage.
                    if (activity.captureController != null) {
                        ((PhotoCheckPage) activity.captureController)
                                .setPhotoUri((Uri) msg.obj);
                    }
                    break;
                case 2004:
                    // 2004 re-arms smile capture, 2005 runs the preview action, and 2006 ends the
                    // playback wake lock.
                    activity.smileTriggered = false;
                    break;
                case 2005:
                    activity.onPreviewAction();
                    break;
                case 2006:
                    activity.releaseLock();
                    break;
                case 2007:
                    // show the hint, then hide it again after a while
                    if (activity.rootView != null) {
                        // arg1 = 1 shows the string resource in arg2 and schedules a second 2007
                        // with arg1 = 0 after 3800 ms, which passes 0 to showLongPressTip.
                        activity.rootView.showLongPressTip(
                                msg.arg1 == 1 ? msg.arg2 : 0);
                    }
                    if (msg.arg1 == 1) {
                        sendMessageDelayed(obtainMessage(2007, 0, 0), 3800);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Callable that reshapes one NV21 frame off the calling thread. It holds the activity
         * strongly, but only while the task runs.
         */
        private static class BodyReshapeTask implements Callable<byte[]> {
            private byte[] imageData;
            private PhotoCameraActivity activity;
            private int width;
            private int height;
            private int rotation;

            @Override
            public byte[] call() {
                return processBodyReshape();
            }

            BodyReshapeTask(PhotoCameraActivity activity, byte[] data, int w, int h, int r) {
                this.imageData = data;
                this.width = w;
                this.height = h;
                this.rotation = r;
                this.activity = activity;
            }

            /**
             * A fresh filter is created, given the GL view's current reshape level, run on the
             * frame and released. The input buffer is returned unchanged when the activity is
             * finishing or no landmarks remain.
             */
            public byte[] processBodyReshape() {
                if (activity != null && !activity.isFinishing()) {
                    if (BodyReshapePhotoFilter.hasLandmarks()) {
                        Log.d(TAG, "onBeautyShot BodyReshape process");
                        BodyReshapeCapture reshapeCapture = new BodyReshapeCapture();
                        BodyReshapePhotoFilter reshapePhotoFilter = new BodyReshapePhotoFilter(reshapeCapture);
                        activity.glRootView.setReshapePhotoLevel(reshapePhotoFilter);
                        imageData = reshapePhotoFilter.processYuvFrame(imageData, width, height, rotation);
                        reshapePhotoFilter.releaseResources();
                    }
                }
                return imageData;
            }
        }

    }

}

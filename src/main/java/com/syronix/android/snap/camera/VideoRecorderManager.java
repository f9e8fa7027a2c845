/*
 * Records video with audio on a worker HandlerThread. startRecording posts a task that prepares a
 * VideoEncoder and starts a mono 16-bit 11025 Hz AudioRecord. It then sets up a VideoRenderer that
 * draws into an ImageReaderCore surface; frames come back through frameListener and are converted
 * to NV21 and encoded on the worker. Audio is polled by message 557, which re-posts itself while
 * the encoder exists. stopRecording stops the host and tears down on the worker after 300 ms,
 * reporting through RecordCallback or callbackHandler messages, while segment files in the video
 * cache directory are numbered by segmentIndex.
 */
package com.syronix.android.snap.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.syronix.android.snap.effect.ImageReaderCore;
import com.syronix.android.snap.effect.VideoRecordingHost;
import com.syronix.android.snap.effect.VideoRenderer;
import com.syronix.android.snap.faceswap.media.EncoderSupport;
import com.syronix.android.snap.faceswap.media.VideoEncoder;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.modeui.CameraMode;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.qh.yuvUtil.YuvEncodeJni;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoRecorderManager implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    
    private boolean watermarkEnabled;
    private CameraMode mode;
    private Handler callbackHandler;
    private VideoRecordingHost cameraHost;
    private MediaRecorder mediaRecorder;
    /**
     * The same instance is handed to the host and to each new VideoRenderer.
     */
    protected ConditionVariable recordingCondition = new ConditionVariable();
    private int pauseFlag = 0;
    private int videoBitrate = 9000000;
    private int fallbackVideoBitrate = 7000000;
    private int audioBitrate = 4500000;
    private Surface surface;
    private VideoRenderer videoProcessor;
    private String outputPath;
    private String outputFilePath;
    /**
     * -1 means no segment: the recording goes to outputFilePath as it stands. At 0 or above the
     * file is videoCacheDir plus the index as text, e.g. 2 gives videoCacheDir + "2" with no
     * separator added.
     */
    private int segmentIndex = -1;
    private HandlerThread handlerThread;
    private Handler workerHandler;
    private VideoEncoder videoMuxer;
    /**
     * Receives frames from the ImageReaderCore and moves conversion and encoding onto the worker.
     * The timestamp is taken when the task runs there, not when the frame arrived.
     */
    private FrameListener frameListener = new FrameListener() {
        @Override
        public void onFrame(final byte[] data, final int width, final int height, final int rowStride) {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // After a stop or failed start the encoder is null, so frames still queued are
                    // dropped.
                    if (videoMuxer != null) {
                        byte[] yuv = YuvEncodeJni.getInstance().argbToYuv(data, width, height, rowStride, ImageFormat.NV21);
                        long currentTime = System.currentTimeMillis() - startTime;
                        videoMuxer.encodeVideoFrame(yuv, currentTime, false);
                    }
                }
            });
        }
    };
    private ImageReaderCore frameSender;
    /**
     * The teardown stopRecording queued last.
     */
    private Runnable pendingStop;
    /**
     * Set just before the host starts recording and reset to 0 on stop; audio and video timestamps
     * both subtract it, so they share one millisecond clock.
     */
    private long startTime;
    private AudioRecord audioRecord;
    /**
     * Sized to the AudioRecord minimum buffer and reused for every read.
     */
    private ByteBuffer audioBuffer;
    
    public VideoRecorderManager(VideoRecordingHost cameraHost, boolean watermarkEnabled, CameraMode mode) {
        this.cameraHost = cameraHost;
        this.outputFilePath = BodyShapeConfig.videoFilePath;
        this.watermarkEnabled = watermarkEnabled;
        this.mode = mode;
        this.handlerThread = new HandlerThread("VideoRecorder");
        this.handlerThread.start();
        // The handler must exist before resetState below, which posts to it.
        this.workerHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Reads the next audio chunk and keeps polling while the encoder is alive
                if (msg.what == 557) {
                    ((Buffer) audioBuffer).clear();
                    audioRecord.read(audioBuffer.array(), 0, audioBuffer.array().length);
                    long currentTime = System.currentTimeMillis() - startTime;
                    if (videoMuxer != null) {
                        // The clone gives the encoder its own copy, so the next read into the
                        // shared array cannot change data already handed over. Polling continues
                        // only while the encoder is non-null.
                        videoMuxer.encodeAudioFrame(ByteBuffer.wrap(audioBuffer.array().clone()), currentTime);
                        workerHandler.sendEmptyMessage(557);
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        };
        resetState();
    }
    
    public void setMode(CameraMode mode) {
        this.mode = mode;
    }
    
    public void setCallbackHandler(Handler handler) {
        callbackHandler = handler;
    }
    
    private void createOutputDir() {
        File dir = new File(BodyShapeConfig.videoCacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
    
    public void nextSegment() {
        // Only moves the index; the next startRecording writes to the new segment file.
        segmentIndex++;
    }
    
    public void removeLastSegment() {
        // Example: index 2 deletes videoCacheDir + "2" and leaves the index at 1.
        if (segmentIndex >= 0) {
            File segmentFile = new File(BodyShapeConfig.videoCacheDir + segmentIndex);
            if (segmentFile.exists()) {
                segmentFile.delete();
            }
        }
        segmentIndex--;
    }
    
    public void resetState() {
        // The index is reset at once on the calling thread, while the file cleanup runs on the
        // worker.
        segmentIndex = -1;
        // On the worker, so the old segments are gone before a recording queued after this starts.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                BitmapUtils.deleteFiles(BodyShapeConfig.videoCacheDir);
                createOutputDir();
            }
        });
    }
    
    public void startRecording(final Activity activity) {
        // Without permissions, 556 is sent and nothing is queued. All later steps run in order on
        // the worker: encoder, audio, host, renderer, audio polling, frame reader.
        if (!com.permission.util.PermissionChecker.hasPermissions(activity)) {
            if (callbackHandler != null) {
                callbackHandler.sendEmptyMessage(556);
            }
            return;
        }
        if (workerHandler != null) {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cameraHost == null) return;
                    // With no segment, the last path assigned is kept, which initially is
                    // BodyShapeConfig.videoFilePath.
                    if (segmentIndex >= 0) {
                        outputFilePath = BodyShapeConfig.videoCacheDir + segmentIndex;
                    }
                    EncoderSupport.prepare(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                    int outputWidth = cameraHost.getWidth();
                    int outputHeight = cameraHost.getHeight();
                    // 1:1 mode uses the smaller side for both dimensions, e.g. 720x1280 becomes
                    // 720x720.
                    if (mode.getRatioInfo() == CameraMode.CameraModeInfo.LEVEL_1_1) {
                        outputWidth = Math.min(outputWidth, outputHeight);
                        outputHeight = outputWidth;
                    }
                    requestAudioFocus(activity);
                    videoMuxer = new VideoEncoder(outputWidth, outputHeight);
                    boolean inited = videoMuxer.prepare(new File(outputFilePath), 30, null);
                    // Each failure below sends 555, then releases and nulls the encoder so queued
                    // frame and audio tasks skip their work, and the AudioRecord once it exists.
                    if (!inited) {
                        if (callbackHandler != null) {
                            callbackHandler.sendEmptyMessage(555);
                        }
                        videoMuxer.release();
                        videoMuxer = null;
                        return;
                    }
                    // The minimum buffer size is used both for the AudioRecord and for each read
                    // chunk in the 557 loop.
                    int minBufferSize = AudioRecord.getMinBufferSize(11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                    audioBuffer = ByteBuffer.allocate(minBufferSize).order(ByteOrder.nativeOrder());
                    try {
                        audioRecord.startRecording();
                    } catch (Exception e) {
                        if (callbackHandler != null) {
                            callbackHandler.sendEmptyMessage(555);
                        }
                        videoMuxer.release();
                        videoMuxer = null;
                        audioRecord.release();
                        audioRecord = null;
                        return;
                    }
                    // Set after audio starts and before the host starts, so the first timestamps
                    // are close to 0.
                    startTime = System.currentTimeMillis();
                    try {
                        cameraHost.startRecording();
                        cameraHost.setConditionVariable(recordingCondition);
                    } catch (Exception e) {
                        if (callbackHandler != null) {
                            callbackHandler.sendEmptyMessage(555);
                        }
                        videoMuxer.release();
                        videoMuxer = null;
                        audioRecord.release();
                        audioRecord = null;
                        return;
                    }
                    // The renderer is created and sized before it gets a surface. The audio loop
                    // then starts, and the reader is built at the output size so its frames match
                    // the encoder.
                    setupVideoHandler();
                    setSurfaceSize(outputWidth, outputHeight);
                    workerHandler.sendEmptyMessage(557);
                    frameSender = new ImageReaderCore(outputWidth, outputHeight, frameListener);
                    configureSurface(frameSender.getSurface(), CameraManager.getInstance().getCameraFacing());
                }
            });
        }
    }
    
    /**
     * The host's recording flag is turned on last, after the renderer has its facing, handler and
     * surface.
     */
    private void configureSurface(Surface surface, int facing) {
        Log.e("VideoRecordManager", "startVideoRecord");
        if (cameraHost == null)
            return;
        videoProcessor.setCameraFacing(facing);
        cameraHost.setVideoHandler(videoProcessor.getHandler());
        videoProcessor.setSurface(surface);
        cameraHost.setVideoSurfaceRecording(true);
    }
    
    /**
     * Requests full gain on STREAM_RING with no listener and returns whether it was granted;
     * startRecording ignores the result.
     */
    public static boolean requestAudioFocus(Context context) {
        AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int result = amanager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    
    /**
     * An empty output file is deleted before the recorder is reset; outputPath is cleared in every
     * case.
     */
    private void releaseRecorder() {
        Log.v("VideoRecordManager", "Releasing media recorder.");
        if (mediaRecorder != null) {
            deleteEmptyFile();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        outputPath = null;
    }
    
    private void deleteEmptyFile() {
        if (outputPath != null) {
            File file = new File(outputPath);
            // A missing file also reports length 0, but then delete returns false, so outputPath
            // stays set.
            if (file.length() == 0 && file.delete()) {
                Log.v("VideoRecordManager", "Empty video file deleted: " + outputPath);
                outputPath = null;
            }
        }
    }
    
    private void setSurfaceSize(int width, int height) {
        videoProcessor.setSize(width, height);
    }
    
    private void setupVideoHandler() {
        // The renderer is created even when cameraHost is null; only its wiring is skipped.
        videoProcessor = new VideoRenderer(cameraHost);
        if (cameraHost == null)
            return;
        cameraHost.setVideoHandler(videoProcessor.getHandler());
        videoProcessor.setConditionVariable(recordingCondition);
        videoProcessor.setPreviewInfo(CameraManager.getInstance().getPreviewInfo());
        // The watermark is drawn only when the constructor flag is true and the "water_mark"
        // setting is 1; an unset setting defaults to 1.
        videoProcessor.setWatermarkEnabled(watermarkEnabled && SettingsStore.getInstance(cameraHost.getContext()).getInt("water_mark", 1, SettingsStore.SettingScope.SETTING) == 1);
    }
    
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        Log.e("VideoRecordManager", "MediaRecorder error. what=" + what + ". extra=" + extra);
        // Only unknown errors stop recording and send 555; other errors are only logged.
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
            stopRecorderIfRunning();
            if (callbackHandler != null) {
                callbackHandler.sendEmptyMessage(555);
            }
        }
    }
    
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Max duration or max file size stops recording, without a callback, only while the host
        // is recording. Info 895 is only logged.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Log.d("VideoRecordManager", " have recive MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ------so stop recording");
            if (cameraHost != null && cameraHost.isRecording()) {
                stopRecordingInternal(cameraHost.getContext(), null);
            }
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            Log.d("VideoRecordManager", " have recive MAX_FILESIZE_REACHED ------so stop recording");
            if (cameraHost != null && cameraHost.isRecording()) {
                stopRecordingInternal(cameraHost.getContext(), null);
            }
        } else if (what == 895) {
            Log.e("VideoRecordManager", "RECORDING_SIZE: " + extra);
        }
    }
    
    public void stopRecording(final Context context, final RecordCallback callback) {
        if (cameraHost != null) {
            cameraHost.stopRecording();
        }
        if (workerHandler != null) {
            // The host stops at once, but teardown runs on the worker 300 ms later, so frames and
            // audio posted before then are still encoded. destroy runs the last one at once.
            workerHandler.postDelayed(pendingStop = new Runnable() {
                @Override
                public void run() {
                    // Pending 557 messages are removed before the AudioRecord is released, so no
                    // later poll reads from a released recorder.
                    workerHandler.removeMessages(557);
                    if (audioRecord != null) {
                        audioRecord.release();
                        audioRecord = null;
                        abandonAudioFocus(context);
                    }
                    if (videoMuxer != null) {
                        stopRecordImpl();
                        frameSender.closeReader();
                        frameSender = null;
                        boolean success = videoMuxer.finish();
                        videoMuxer = null;
                        startTime = 0L;
                        // Success reaches callback as true; a failed finish sends 555 and never
                        // calls callback. With no encoder, as after a failed start, nothing is
                        // reported.
                        if (success) {
                            if (callback != null) {
                                callback.onRecordFinished(true);
                            }
                        } else {
                            if (callbackHandler != null) {
                                callbackHandler.sendEmptyMessage(555);
                            }
                        }
                    }
                }
            }, 300);
        }
    }
    
    private void stopRecordImpl() {
        Log.e("VideoRecordManager", "stopRecordImpl");
        if (videoProcessor != null) {
            videoProcessor.release();
        }
        if (cameraHost != null) {
            cameraHost.setVideoSurfaceRecording(false);
        }
        videoProcessor = null;
    }
    
    private void stopRecordingInternal(Context context, RecordCallback callback) {
        Log.e("VideoRecordManager", "onStopVideoRecording");
        boolean recordFailed = stopRecorderIfRunning();
        Log.e("VideoRecordManager", "recordFail=" + recordFailed);
        abandonAudioFocus(context);
        Log.e("VideoRecordManager", "onStopVideoRecording end");
        if (callback != null) {
            // The callback gets the inverse of the failed flag.
            callback.onRecordFinished(!recordFailed);
        }
    }
    
    /**
     * Returns true unless a running recording was stopped successfully.
     */
    private boolean stopRecorderIfRunning() {
        Log.e("VideoRecordManager", "stopVideoRecording");
        boolean failed = true;
        // When the host is not recording, nothing is stopped, but the recorder is still released
        // and true is returned.
        if (cameraHost != null && cameraHost.isRecording()) {
            try {
                // Listeners are detached first, so errors raised while stopping are not delivered
                // back into onError or onInfo.
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                stopRecordImpl();
                mediaRecorder.stop();
                failed = false;
            } catch (RuntimeException e) {
                Log.e("VideoRecordManager", "stop fail", e);
                // On failure the renderer is still released, the partial file is deleted and 555
                // is sent.
                stopRecordImpl();
                if (outputPath != null) {
                    new File(outputPath).delete();
                }
                if (callbackHandler != null) {
                    callbackHandler.sendEmptyMessage(555);
                }
            }
        }
        releaseRecorder();
        return failed;
    }
    
    public static void abandonAudioFocus(Context context) {
        AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (amanager != null) {
            amanager.abandonAudioFocus(null);
        }
    }
    
    public void destroy() {
        // A recording is stopped, and the stop's teardown runs at once on the worker, as
        // quitSafely drops delayed messages that are not yet due: the file is finished and the
        // AudioRecord and frame reader are released.
        if (cameraHost != null && workerHandler != null) {
            stopRecording(cameraHost.getContext(), null);
            // Removing the delayed copy first leaves one queued run of the teardown.
            workerHandler.removeCallbacks(pendingStop);
            workerHandler.post(pendingStop);
        }
        // Nulled so tasks still queued on the worker return at their host checks.
        cameraHost = null;
        if (handlerThread != null) {
            handlerThread.quitSafely();
            try {
                // Blocks the caller until the worker has handled every message due before the
                // quit, including the teardown posted above.
                handlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handlerThread = null;
        }
        // Released only once the worker, which encodes with it, has ended.
        if (videoMuxer != null) {
            videoMuxer.release();
            videoMuxer = null;
        }
        // With the handler null, later startRecording and stopRecording calls queue nothing.
        workerHandler = null;
        callbackHandler = null;
        // Segment files are deleted on the calling thread, after the worker has ended.
        BitmapUtils.deleteFiles(BodyShapeConfig.videoCacheDir);
    }
    
    public interface RecordCallback {
        /**
         * stopRecording passes only true; stopRecordingInternal can pass false.
         */
        void onRecordFinished(boolean success);
    }
    
    public interface FrameListener {
        /**
         * rowStride is passed on to the YUV conversion along with width and height.
         */
        void onFrame(byte[] data, int width, int height, int rowStride);
    }
}

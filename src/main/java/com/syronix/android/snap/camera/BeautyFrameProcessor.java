/*
 * Feeds camera frames and face detections into a makeup engine and a beauty filter, and encodes
 * captured NV21 frames to JPEG off the caller's thread. A dedicated HandlerThread owns the
 * BeautyFilter. The constructor queues its creation, release queues its release and the looper
 * quit, and processNv21Frame queues encode requests whose result goes back through JpegCallback.
 * Slider levels loaded from SettingsStore are blended with the general beauty level and pushed to
 * both the engine and the filter. Face detections are size-checked and stored under lock, then
 * read by renderFrame, which calls GLES20 and so must run on a thread with a current GL context.
 */
package com.syronix.android.snap.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.snap.beautysdk.BeautyFilter;
import com.syronix.android.snap.beautysdk.MakeUpEngine;
import com.syronix.android.snap.faceswap.config.ModelPaths;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.util.FaceInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class BeautyFrameProcessor {
    /**
     * Message codes handled by BeautyHandler on the worker thread.
     */
    private static final int REQ_LOAD_FILTER = 300;
    private static final int REQ_UNLOAD_FILTER = 301;
    private static final int REQ_ENCODE = 302;

    protected Context context;
    protected BeautyHandler workerHandler;
    protected HandlerThread workerThread;
    protected BeautyFilter beautyFilter;
    protected MakeUpEngine makeUpEngine;
    /**
     * Latest accepted detections, written by setFaceInfos and read by renderFrame under lock; null
     * when there is no face or the first face is too small.
     */
    protected FaceInfo[] faceInfos = null;
    /**
     * Orientation code 0 to 3 produced by mapRotation; the start value 1 equals what mapRotation
     * gives a front camera at 0 degrees.
     */
    private int faceRotation = 1;
    protected final static float IDENTITY_MATRIX[] = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };
    protected final Object lock = new Object();
    /**
     * When set, the next setFaceInfos call also forwards faces to beautyFilter and clears the
     * flag, so the filter gets one update per request while makeUpEngine gets every call.
     */
    protected AtomicBoolean faceInfoPending = new AtomicBoolean(false);

    private boolean ready;
    private ConditionVariable syncCondition;
    private Handler handler;

    protected JpegCallback jpegCallback;

    protected int beautyLevel;
    protected int faceLevel;
    protected int eyeLevel;
    protected int eyeBrightLevel;
    protected int morphLevel;
    protected int noseLevel;

    /**
     * The filter is built later on the worker thread, so beautyFilter stays null until
     * REQ_LOAD_FILTER is handled, and every use of it checks for null; the engine is initialised
     * and loaded with saved levels on the calling thread.
     */
    public BeautyFrameProcessor(Context context) {
        this.context = context;
        makeUpEngine = new MakeUpEngine();
        workerThread = new HandlerThread("SyroNixShot");
        workerThread.start();
        workerHandler = new BeautyHandler(workerThread.getLooper());
        workerHandler.sendEmptyMessage(REQ_LOAD_FILTER);
        initMakeUp();
    }

    /**
     * Returns without change when no camera is open, because the facing cannot be read; otherwise
     * the stored code is used by later setFaceInfos calls.
     */
    public void updateFaceRotation(int rotation) {
        if (CameraManager.getInstance().getCamera() == null) {
            return;
        }
        faceRotation = mapRotation(CameraManager.getInstance().getCameraFacing(), rotation);
        Log.d("BeautyFrame", "faceApiRotate:" + faceRotation);
    }

    /**
     * Settings are loaded after init so that setBeautyParam pushes them into an initialised
     * engine.
     */
    private void initMakeUp() {
        makeUpEngine.init(context);
        loadBeautySettings();
        Log.d("BeautyFrame", "QhMakeUpApi init success");
    }

    public boolean isInitialized() {
        return makeUpEngine.isInitialized();
    }

    /**
     * The engine is destroyed at once on the calling thread, while filter release and the looper
     * quit happen later on the worker thread, after messages already queued ahead of them.
     */
    public void release() {
        synchronized (this) {
            makeUpEngine.destroy();
            workerHandler.sendEmptyMessage(REQ_UNLOAD_FILTER);
            faceInfos = null;
            Log.d("BeautyFrame", "QhMakeUpApi destroy success");
        }
    }

    public void setFaceInfoPending(boolean pending) {
        faceInfoPending.set(pending);
    }

    /**
     * The callback is kept in a shared field, so a later call replaces it for frames still in the
     * queue; width and height travel in arg1 and arg2, the buffer and rotation in a Bundle.
     */
    public void processNv21Frame(byte[] data, int width, int height,
                                 JpegCallback callback, int rotate) {
        this.jpegCallback = callback;

        Message message = workerHandler.obtainMessage(REQ_ENCODE);
        message.arg1 = width;
        message.arg2 = height;
        Bundle bundle = new Bundle();
        bundle.putInt("jpegRotate", rotate);
        bundle.putByteArray("nv21", data);
        message.obj = bundle;
        message.sendToTarget();
    }

    /**
     * Only makeUpEngine is updated here; beautyFilter keeps its previous levels. With
     * disableEffect every one of the six slots is set to 0.
     */
    public void applyBeautyLevels(boolean disableEffect) {
        if (disableEffect) {
            makeUpEngine.setLevel(0, 0);
            makeUpEngine.setLevel(1, 0);
            makeUpEngine.setLevel(5, 0);
            makeUpEngine.setLevel(4, 0);
            makeUpEngine.setLevel(3, 0);
            makeUpEngine.setLevel(2, 0);
        } else {
            // Each slot is beautyLevel*(1-scale) + slider*scale with scale 0.4: beautyLevel 50 and
            // faceLevel 100 give 30 + 40 = 70. Slots 5 and 4 both take morphLevel.
            makeUpEngine.setLevel(0,
                    (int) (beautyLevel * (1 - scale) + faceLevel * scale));
            makeUpEngine.setLevel(1,
                    (int) (beautyLevel * (1 - scale) + eyeLevel * scale));
            makeUpEngine.setLevel(5,
                    (int) (beautyLevel * (1 - scale) + morphLevel * scale));
            makeUpEngine.setLevel(4,
                    (int) (beautyLevel * (1 - scale) + morphLevel * scale));
            makeUpEngine.setLevel(3,
                    (int) (beautyLevel * (1 - scale) + noseLevel * scale));
            makeUpEngine.setLevel(2,
                    (int) (beautyLevel * (1 - scale) + eyeBrightLevel * scale));
        }
    }

    /**
     * An unknown id changes no field but still re-pushes all six blended levels.
     */
    public void setBeautyParam(String effectId, int level) {
        switch (effectId) {
            case "beauty_level":
                beautyLevel = level;
                break;
            case "beauty_face_level":
                faceLevel = level;
                break;
            case "beauty_eye_level":
                eyeLevel = level;
                break;
            case "beauty_morph_level":
                morphLevel = level;
                break;
            case "beauty_nose_level":
                noseLevel = level;
                break;
            case "beauty_eyebright_level":
                eyeBrightLevel = level;
                break;
            default:
                break;
        }
        // Every slot is recomputed, not only the changed one, because beautyLevel feeds all six
        // blends.
        makeUpEngine.setLevel(0, (int) (beautyLevel * (1 - scale) + faceLevel * scale));
        makeUpEngine.setLevel(1, (int) (beautyLevel * (1 - scale) + eyeLevel * scale));
        makeUpEngine.setLevel(5, (int) (beautyLevel * (1 - scale) + morphLevel * scale));
        makeUpEngine.setLevel(4, (int) (beautyLevel * (1 - scale) + morphLevel * scale));
        makeUpEngine.setLevel(3, (int) (beautyLevel * (1 - scale) + noseLevel * scale));
        makeUpEngine.setLevel(2, (int) (beautyLevel * (1 - scale) + eyeBrightLevel * scale));
        if (beautyFilter != null) {
            beautyFilter.setLevel(0, (int) (beautyLevel * (1 - scale) + faceLevel * scale));
            beautyFilter.setLevel(1, (int) (beautyLevel * (1 - scale) + eyeLevel * scale));
            beautyFilter.setLevel(5, (int) (beautyLevel * (1 - scale) + morphLevel * scale));
            beautyFilter.setLevel(4, (int) (beautyLevel * (1 - scale) + morphLevel * scale));
            beautyFilter.setLevel(3, (int) (beautyLevel * (1 - scale) + noseLevel * scale));
            beautyFilter.setLevel(2, (int) (beautyLevel * (1 - scale) + eyeBrightLevel * scale));
        }
        // Saturation is level/100, so 80 becomes 0.8; it only reaches the filter once it exists.
        if ("beauty_shot_saturation".equals(effectId)) {
            setSaturation(level / 100f);
        }
    }

    public void setSaturation(float saturation) {
        if (beautyFilter != null) {
            beautyFilter.setSaturation(saturation);
        }
    }

    /**
     * Defaults are 50 for beauty_level and 0 for the rest, so a fresh install gives every slot
     * 50*0.6 = 30.
     */
    private void loadBeautySettings() {
        beautyLevel = SettingsStore
                .getInstance(context).getInt("beauty_level", 50, SettingsStore.SettingScope.SETTING);
        faceLevel = SettingsStore
                .getInstance(context).getInt("beauty_face_level",
                        0, SettingsStore.SettingScope.SETTING);
        eyeLevel = SettingsStore
                .getInstance(context).getInt("beauty_eye_level",
                        0, SettingsStore.SettingScope.SETTING);
        morphLevel = SettingsStore
                .getInstance(context).getInt("beauty_morph_level", 0, SettingsStore.SettingScope.SETTING);
        noseLevel = SettingsStore
                .getInstance(context).getInt("beauty_nose_level", 0, SettingsStore.SettingScope.SETTING);
        eyeBrightLevel = SettingsStore
                .getInstance(context).getInt("beauty_eyebright_level",
                        0, SettingsStore.SettingScope.SETTING);

        // The id only selects a switch branch; the call's real effect is pushing all levels read
        // above.
        setBeautyParam("beauty_level", beautyLevel);
    }

    /**
     * rotation%360 maps 450 to 90; negative values and non-multiples of 90 fall to the default 1
     * (for example -90 % 360 is -90). Front: 0 to 1, 90 to 0, 180 to 3, 270 to 2. Back: 0 to 3, 90
     * to 2, 180 to 1, 270 to 0, so a back camera at 90 degrees gives 2.
     */
    public static int mapRotation(int facing, int rotation) {
        int result = 0;
        if (Camera.CameraInfo.CAMERA_FACING_FRONT == facing) {
            switch (rotation % 360) {
                case 0:
                    result = 1;
                    break;
                case 90:
                    result = 0;
                    break;
                case 180:
                    result = 3;
                    break;
                case 270:
                    result = 2;
                    break;
                default:
                    result = 1;
                    break;
            }
        } else {
            switch (rotation % 360) {
                case 0:
                    result = 3;
                    break;
                case 90:
                    result = 2;
                    break;
                case 180:
                    result = 1;
                    break;
                case 270:
                    result = 0;
                    break;
                default:
                    result = 1;
                    break;
            }
        }
        return result;
    }

    public void releaseFaceDetect() {
        FaceDetectApi.qkFaceDetectDestroy();
    }

    /**
     * Detection flags come from getDetectFlags, so a subclass can change them without overriding
     * this method.
     */
    public void initFaceDetect() {
        FaceDetectApi.qkFaceDetectInit(
                ModelPaths.getModelPath(context),
                3, getDetectFlags());
    }

    public int getFaceRotation() {
        return faceRotation;
    }

    /**
     * Does nothing until a preview size exists. scale is preview height over screen width, for
     * example 720/1080 = 0.667. makeUpEngine receives preview height then width, and beautyFilter
     * width then height.
     */
    public void setFaceInfos(FaceInfo[] faceInfos, int screenWidth, int screenHeight) {
        Camera.Size cameraSize = CameraManager.getInstance().getPreviewSize();
        if (cameraSize == null) {
            Log.d("BeautyFrame", "setFaceInfos,camera has not start preview yet");
            return;
        }
        int facing = CameraManager.getInstance().getCameraFacing();
        float scale = cameraSize.height / (float) screenWidth;
        // Replaced under lock, so renderFrame never sees the field nulled between its reads nor
        // faces that are too small.
        synchronized (lock) {
            this.faceInfos = faceInfos;

            if (faceInfos != null && faceInfos.length > 0) {
                //first face large enough
                if (!isFaceLargeEnough(faceInfos, scale, cameraSize.width, cameraSize.height)) {
                    this.faceInfos = null;
                }
            }
        }
        // The flag is cleared before forwarding, so only one filter update happens per
        // setFaceInfoPending(true).
        if (beautyFilter != null && faceInfoPending.get()) {
            faceInfoPending.set(false);
            beautyFilter.setFaceInfos(this.faceInfos, facing, cameraSize.width,
                    cameraSize.height, faceRotation, scale);
        }

        makeUpEngine.setFaceInfos(this.faceInfos,
                facing,
                cameraSize.height,
                cameraSize.width, faceRotation, scale);
    }

    /**
     * Only the first face counts: its rect is multiplied by scale, and its area over the camera
     * frame area must exceed 0.006. For 1280x720 the threshold is 5529.6 px², so a scaled 75x75
     * face (5625) passes and 70x70 (4900) fails.
     */
    private boolean isFaceLargeEnough(FaceInfo[] faces, float scale, int cameraWidth, int cameraHeight) {
        if (faces == null || faces.length == 0)
            return false;

        FaceInfo[] buffer = new FaceInfo[faces.length];
        buffer[0] = new FaceInfo();
        buffer[0].faceRect = new Rect(
                (int) (faces[0].getFaceRect().left * scale),
                (int) (faces[0].getFaceRect().top * scale),
                (int) (faces[0].getFaceRect().right * scale),
                (int) (faces[0].getFaceRect().bottom * scale));

        FaceInfo firstFace = buffer[0];
        if (null != firstFace) {
            Rect rect = firstFace.faceRect;
            float faceRatio = 1.0f * rect.width() * rect.height() / (cameraWidth * cameraHeight);
            return faceRatio > RATIO_MIN_FACE;
        }
        return false;
    }

    /**
     * Runs on workerThread, so filter creation, encoding and release happen there one message at a
     * time, in queue order.
     */
    class BeautyHandler extends Handler {
        public BeautyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQ_LOAD_FILTER:
                    beautyFilter = new BeautyFilter();
                    break;
                case REQ_UNLOAD_FILTER:
                    if (beautyFilter != null) {
                        beautyFilter.release();
                    }
                    // Quitting ends the worker thread; Looper.quit drops any messages still
                    // pending.
                    Looper looper = Looper.myLooper();
                    if (looper != null)
                        looper.quit();
                    break;
                // Needs a filter, a callback and a Bundle. removeMessages discards encode requests
                // that queued up meanwhile, so a backlog is skipped rather than encoded frame by
                // frame. The callback runs on this worker thread, with rotation passed through
                // instead of given to encodeJpeg.
                case REQ_ENCODE:
                    if (beautyFilter != null
                            && jpegCallback != null && msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        byte[] data = bundle.getByteArray("nv21");
                        int rotate = bundle.getInt("jpegRotate");
                        msg.obj = null;
                        removeMessages(REQ_ENCODE);
                        jpegCallback.onJpegEncoded(beautyFilter.encodeJpeg(data,
                                msg.arg1,
                                msg.arg2,
                                0), msg.arg1, msg.arg2, rotate);
                    }
                    break;
            }
        }
    }

    /**
     * Minimum share of the camera frame area that the first face must cover.
     */
    private static final float RATIO_MIN_FACE = 0.006f;
    private static final float BEAUTY_COMPENSATION = 0.6f;
    private static final float TRANSFER_COMPENSATION = 1 - BEAUTY_COMPENSATION;
    /**
     * Weight of each individual slider; beautyLevel gets the remaining 0.6. setFaceInfos and
     * renderFrame use their own local scale, not this field.
     */
    private float scale = TRANSFER_COMPENSATION;

    /**
     * Called on the worker thread with the encoded bytes and the frame's width, height and
     * rotation.
     */
    public interface JpegCallback {
        public void onJpegEncoded(byte[] data, int width, int height, int rotate);
    }

    public void onAttachContext(Context context) {
    }

    public void onFrameReady(CameraRenderer renderer, int textureId, float[] matrix, int fbo, int frameWidth, int frameHeight) {
    }

    /**
     * The flag is only stored and returned here.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void onSizeChanged(int width, int height) {
    }

    public void onPreviewChanged(int width, int height) {
    }

    public void setSyncCondition(ConditionVariable condition) {
        this.syncCondition = condition;
    }

    public void setCallbackHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Does nothing until setCallbackHandler supplies a handler. Otherwise it sends MSG_CALLBACK
     * with what in arg1, arg1 in arg2 and obj as the payload.
     */
    public void postCallback(int what, int arg1, Object obj) {
        if (handler == null || handler == null)
            return;
        handler.sendMessage(
                handler.obtainMessage(
                        MSG_CALLBACK,
                        what,
                        arg1,
                        obj));
    }

    /**
     * Returns 0 here; subclasses override it to change the flags initFaceDetect passes to
     * detection.
     */
    protected int getDetectFlags() {
        return 0;
    }

    /**
     * Returns -1 for a non-positive viewport, a negative target texture or a negative fbo;
     * otherwise returns targetTexture. A null matrix means identity.
     */
    public int renderFrame(int textureId, float[] matrix, int fbo, int targetTexture, int[] outports, float scale) {
        // outports holds viewport width then height.
        if (outports[0] <= 0 || outports[1] <= 0) {
            return -1;
        }
        if (targetTexture < 0 || fbo < 0) {
            return -1;
        }
        float[] transformation = matrix;
        if (null == matrix) {
            transformation = IDENTITY_MATRIX;
        }

        GLES20.glViewport(0, 0, outports[0], outports[1]);
        synchronized (lock) {
            float[] points = null;
            // Only the first face's landmark points decide the path.
            if (faceInfos != null && faceInfos.length > 0) {
                points = faceInfos[0].points;
            }

            // A front camera always takes the render path, even with no face. A back camera falls
            // back to renderWithoutFace when there are no points.
            if (CameraManager.getInstance().getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                makeUpEngine.render(textureId, transformation, fbo, outports, scale);
            } else if (points == null || points.length < 1) {
                makeUpEngine.renderWithoutFace(textureId, transformation, fbo, outports, scale);
            } else {
                makeUpEngine.render(textureId, transformation, fbo, outports, scale);
            }
        }
        // Texture and framebuffer are unbound after drawing, so later GL work starts from unbound
        // state.
        CameraRenderer.unbindTexture();
        CameraRenderer.unbindFramebuffer();
        return targetTexture;
    }

    /**
     * Message what code used by postCallback.
     */
    private static final int MSG_CALLBACK = 17;
}

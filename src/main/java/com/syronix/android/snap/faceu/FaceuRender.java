/*
 * Draws a loaded face effect over up to three tracked faces and, separately, grabs throttled
 * frames for a GIF. updateFaces stores landmarks, roll/pitch/yaw and mouth state per face slot,
 * and pauses the effect session after a run of faceless frames. drawFaces then renders the effect
 * for each valid slot into the target framebuffer set by setTarget. loadItem and loadItemAndPlay
 * replace the engine under the object's monitor, which drawFaces also holds, and record a static
 * pending item that initialize replays. startGifCapture starts a ticker thread whose ticks let
 * render capture one frame each, until stopGifCapture stops the ticks.
 */
package com.syronix.android.snap.faceu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.syronix.android.faceu.R;
import com.syronix.android.snap.camera.CameraRenderer;
import com.syronix.android.snap.effect.ReshapeConfig;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.ImageUtils;
import com.syronix.android.snap.faceswap.config.ModelPaths;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.faceswap.settings.SettingsStore.SettingScope;
import com.syronix.android.snap.faceu.session.FaceUSession;
import com.syronix.android.snap.gif.GifFrameBuffer;
import com.syronix.android.snap.gif.GifManager;
import com.syronix.android.snap.gif.GifRecorder;
import com.syronix.android.snap.gif.GifRecorder.RecordState;
import com.syronix.android.util.FaceInfo;
import com.bralefen.camera.model.FaceItemBean;
import com.qh.yuvUtil.YuvEncodeJni;
import com.qihoo.qh3d.Qh3dApi;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

public class FaceuRender implements ReshapeConfig {

    /**
     * Points kept per face; updateFaces copies at most this many from each detected face.
     */
    private static final int FACE_LANDMARK_NUM = 95;
    /**
     * Three face slots; the same index is used in faceValid, angles and mouthOpen.
     */
    private PointF[][] landmarks = null;
    private int imageWidth, imageHeight, previewWidth, previewHeight, faceOrientation, cameraFacing;
    private int framebufferId, textureId;
    private int noFaceFrames;
    private Context context;
    /**
     * Static, so every instance shares it; it guards only the writes to recording.
     */
    private static Object lock = new Object();
    private boolean enabled = false;
    private FaceuEffectDrawer engine = null;
    /**
     * Static so a choice outlives the instance; initialize reloads it and prefers it over
     * pendingItemPath.
     */
    private static Object pendingItem;
    private static String pendingItemPath;
    /**
     * Set when the engine is paused for lack of faces; cleared when a face returns while enabled,
     * or by resetFaceCheck.
     */
    private static boolean needsReset;
    /**
     * Set by FrameTicker on the GIF thread and cleared by render, so each tick allows at most one
     * captured frame.
     */
    private boolean ready;
    private AtomicBoolean[] faceValid = new AtomicBoolean[3];
    /**
     * Per face: roll, pitch and yaw in degrees, in that order.
     */
    private double[][] angles = new double[3][3];
    private boolean[] mouthOpen = new boolean[3];

    static {
        // Load failures are only logged, so the class still loads when a library is missing.
        try {
            System.loadLibrary("effect");
            System.loadLibrary("llcore");
            System.loadLibrary("carentry");
        } catch (Error e) {
            Log.e("FaceuRender", "loadlibrary error :" + e);
        }
    }

    /**
     * Preallocates every PointF so updateFaces can copy into existing points each frame instead of
     * allocating.
     */
    public FaceuRender(Context context) {
        this.context = context;
        this.landmarks = new PointF[3][FACE_LANDMARK_NUM];
        for (int idx = 0; idx < 3; ++idx) {
            this.faceValid[idx] = new AtomicBoolean(false);
            this.landmarks[idx] = new PointF[FACE_LANDMARK_NUM];
            for (int j = 0; j < FACE_LANDMARK_NUM; ++j)
                this.landmarks[idx][j] = new PointF();
        }
    }

    public void setTarget(int framebufferId, int textureId) {
        this.framebufferId = framebufferId;
        this.textureId = textureId;
    }

    /**
     * Returns textureIn untouched when disabled, when there is no engine, or when it is not ready.
     * Otherwise it draws each valid face into framebufferId and returns textureId. Holding the
     * monitor keeps loadItem from destroying the engine mid-draw.
     */
    public int drawFaces(int textureIn) {
        synchronized (FaceuRender.this) {
            if (!this.enabled || engine == null) return textureIn;
            else if (!engine.isReady()) return textureIn;
            else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
                for (int idx = 0; idx < landmarks.length; ++idx) {
                    if (!faceValid[idx].get()) continue;
                    engine.drawEffect(this.landmarks[idx], this.previewWidth, this.previewHeight,
                            imageWidth, imageHeight, faceOrientation, this.angles[idx], cameraFacing,
                            idx, this.mouthOpen[idx]);
                }
                // Restores the default framebuffer so later drawing does not land in the effect
                // target.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                return textureId;
            }
        }
    }

    // Snap-related
    private GifRecorder gifEncoder = null;
    private RecordState gifState = RecordState.IDLE;
    private boolean recording = false;
    /**
     * Edge of the square GIF frame; startGifCapture sizes the pixel buffer from it.
     */
    private int gifSize = 240;
    /**
     * -1 means no logo texture is loaded.
     */
    private int logoTexture = -1;
    private int[] logoSize = new int[2];
    private HandlerThread gifThread;
    private FrameTicker gifHandler;
    /**
     * Set by initialize and cleared by dispose; while it is true, initialize does not create
     * another encoder.
     */
    protected boolean started = false;

    // Periodically allows the next rendered frame to be captured for the GIF
    private static class FrameTicker extends Handler {

        /**
         * Weak, so a pending tick does not keep the renderer alive.
         */
        private WeakReference<FaceuRender> owner;

        FrameTicker(final Looper looper, final FaceuRender owner) {
            super(looper);
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(final Message message) {
            final FaceuRender owner = this.owner.get();
            if (owner != null && message.what == 1) {
                owner.ready = true;
                // Opens one capture slot about every 265 ms, which is roughly 3.8 frames per
                // second. It reschedules itself until stopGifCapture removes message 1.
                this.sendEmptyMessageDelayed(1, 265L);
            }
        }
    }

    /**
     * When recording is off it frees the logo and returns. When recording is on it draws only
     * after a tick has set ready. It then draws the camera texture into offscreenBuffer and
     * overlays the optional logo. In GETDATE it reads the centre square into the shared bitmap
     * list and the encoder.
     */
    public void render(CameraRenderer renderer, int texture, float[] matrix, int offscreenBuffer,
                       int w, int h) {
        if (!this.recording) {
            this.releaseLogo();
            return;
        }

        if (!this.ready) return;

        this.ensureLogo();
        // Cleared before drawing, so the next capture waits for the next tick.
        this.ready = false;
        renderer.prepare();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, offscreenBuffer);
        renderer.setViewport(w, h);
        renderer.drawTexture(texture, matrix, w, h);
        renderer.finishDraw();

        // Logo sits at the right edge, with y = (h + w) / 2 minus its height. With w=240 and
        // h=320, the centre square spans rows 40 to 280, so the logo's y is 280 minus its height,
        // flush with that square's far edge.
        if (this.logoTexture != -1)
            renderer.drawOverlay(this.logoTexture, matrix, this.logoSize, new int[]{w, h}, 0,
                    w - this.logoSize[0], (h + w) / 2 - this.logoSize[1], true);

        if (this.recording && this.gifState == RecordState.GETDATE) {
            pixelBuffer.position(0);
            // Reads the centred w×w square starting at row (h - w) / 2. The buffer from startGifCapture
            // holds 240*240*4 = 230,400 bytes, so w must not exceed gifSize.
            GLES20.glReadPixels(0, (h - w) / 2, w, w, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            final Bitmap bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixelBuffer);
            // Frames go to the shared singleton list, which startGifCapture clears.
            GifFrameBuffer.getInstance().frames.add(bitmap);
            // The same RGBA bytes, with a row stride of w*4, are converted to NV21 for the
            // encoder.
            final byte[] yuv = YuvEncodeJni.getInstance()
                    .argbToYuv(pixelBuffer.array(), w, w, w * 4, ImageFormat.NV21);
            if (this.gifEncoder != null) this.gifEncoder.addFrame(yuv);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Order matters: it clears old frames, then allocates a fresh buffer and sets recording, then
     * sets GETDATE, starts the encoder and finally starts the ticker. Without an encoder,
     * setRecordState changes nothing and the state stays as it was. The first message is sent
     * without delay, so the first frame can be captured at once.
     */
    @Override
    public void startGifCapture(final int ratio) {
        GifFrameBuffer.getInstance().frames.clear();
        // clear byteBuffer
        if (this.pixelBuffer != null) pixelBuffer.clear();

        // new ByteBuffer
        this.pixelBuffer = ByteBuffer.allocate(this.gifSize * this.gifSize * 4)
                .order(ByteOrder.nativeOrder());
        synchronized (lock) {
            this.recording = true;
        }
        this.setRecordState(RecordState.GETDATE);

        if (this.gifEncoder != null) this.gifEncoder.start(this.gifSize, this.gifSize, ratio);

        this.gifThread = new HandlerThread("Faceu Gif");
        this.gifThread.start();
        this.gifHandler = new FrameTicker(this.gifThread.getLooper(), FaceuRender.this);
        this.gifHandler.sendEmptyMessage(1);
    }

    /**
     * Uploads the logo only once while logoTexture is -1, and only when the "water_mark" setting
     * is 1 (its default). The bitmap is recycled after upload, but its size is kept for placement.
     */
    private void ensureLogo() {
        if (logoTexture == -1
                && SettingsStore.getInstance(this.context).getInt("water_mark", 1, SettingScope.SETTING) == 1) {
            final Bitmap logo =
                    BitmapUtils.decodeResource(this.context.getResources(), R.drawable.snap_logo_gif);
            this.logoTexture = ImageUtils.loadTexture(logo, -1);
            this.logoSize[0] = logo.getWidth();
            this.logoSize[1] = logo.getHeight();
            logo.recycle();
        }
    }

    private void releaseLogo() {
        if (this.logoTexture != -1) {
            CameraRenderer.deleteTextures(new int[]{this.logoTexture});
            this.logoTexture = -1;
        }
    }

    /**
     * A heap buffer, so render can pass its backing array to the YUV conversion.
     */
    private ByteBuffer pixelBuffer;

    /**
     * Stops capture. The state moves to WAITENCODE only when save is true, capture was in GETDATE
     * and initialize has run. Otherwise the state drops to IDLE.
     */
    @Override
    public void stopGifCapture(final boolean save) {
        Log.d("FaceuRender", "stopGIF--------GIF Stop!");
        synchronized (lock) {
            this.recording = false;
        }
        if (save && this.gifState == RecordState.GETDATE && this.started)
            this.setRecordState(RecordState.WAITENCODE);
        else this.gifState = RecordState.IDLE;
        // Removing message 1 stops the rescheduling loop before the thread is quit and joined. If
        // the join is interrupted, the error is printed and the thread is still dropped.
        if (this.gifHandler != null) this.gifHandler.removeMessages(1);
        if (this.gifThread != null) {
            this.gifThread.quitSafely();
            try {
                this.gifThread.join();
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
            this.gifThread = null;
        }
    }

    @Override
    public void setRecordStateName(final String stateName) {
        // stateName must be the name of a RecordState constant. valueOf throws for any other name
        // and for null.
        this.setRecordState(RecordState.valueOf(stateName));
    }

    /**
     * Changes state only when an encoder exists. Before initialize the state therefore stays IDLE,
     * which is why stopGifCapture writes IDLE directly.
     */
    public void setRecordState(final RecordState state) {
        if (this.gifEncoder != null) {
            this.gifState = state;
            this.gifEncoder.setState(this.gifState);
        }
    }

    @Override
    public String getRecordStateName() {
        return this.gifState.name();
    }

    /**
     * Sets IDLE before releasing the encoder, then drops the pixel buffer. It leaves started
     * unchanged, and initialize creates a new encoder only while started is false.
     */
    public void release() {
        Log.d("FaceuRender", "release----");
        if (this.gifEncoder != null) {
            this.setRecordState(RecordState.IDLE);
            this.gifEncoder.release();
            this.gifEncoder = null;
        }

        if (this.pixelBuffer != null) {
            this.pixelBuffer.clear();
            this.pixelBuffer = null;
        }
    }

    // Faceu-related
    public void pauseEngine() {
        FaceUSession.getInstance().pause();
    }

    public void resumeEngine() {
        FaceUSession.getInstance().resume();
    }

    /**
     * Out-of-range indexes are ignored. Otherwise only the chosen slot stays valid, until the next
     * updateFaces rewrites the flags.
     */
    public void selectFace(final int index) {
        if (index < 0 || index >= 3) return;
        for (int idx = 0; idx < 3; ++idx)
            this.faceValid[idx].set(false);
        this.faceValid[index].set(true);
    }

    /**
     * With no faces it clears every slot and, while enabled with something pending, counts
     * faceless frames toward a pause. With faces it resumes a paused engine, marks the first
     * faces.length slots valid and fits angles for each.
     */
    public void updateFaces(final FaceInfo[] faces) {
        if (faces == null || faces.length == 0) {
            for (int idx = 0; idx < 3; ++idx) {
                this.faceValid[idx].set(false);
            }
            // Returning here leaves the counter unchanged, so only enabled frames with a pending
            // effect count.
            if (!this.enabled || (pendingItem == null && TextUtils.isEmpty(pendingItemPath)))
                return;
            // pause the engine after 20 consecutive frames without a face
            if (!needsReset) {
                // The counter goes 0 to 20 over the first 20 faceless calls, so the 21st
                // consecutive one pauses and stops the engine.
                if (this.noFaceFrames >= 20) {
                    this.noFaceFrames = 0;
                    this.pauseEngine();
                    needsReset = true;
                    if (engine != null) engine.stop();
                } else this.noFaceFrames += 1;
            }
        } else {
            this.noFaceFrames = 0;
            if (this.enabled && needsReset) {
                needsReset = false;
                this.resumeEngine();
            }
            for (int idx = 0; idx < 3; ++idx) {
                if (idx < faces.length) this.faceValid[idx].set(true);
                else {
                    this.faceValid[idx].set(false);
                    continue;
                }

                // Fitting uses the size from setImageSize, so that must be set first. Roll, pitch
                // and yaw are read back after the fit and converted from radians to degrees.
                Qh3dApi.QH3DFitting(this.imageWidth, this.imageHeight, faces[idx].points);
                this.angles[idx][0] = Math.toDegrees(Qh3dApi.QH3DRoll());
                this.angles[idx][1] = Math.toDegrees(Qh3dApi.QH3DPitch());
                this.angles[idx][2] = Math.toDegrees(Qh3dApi.QH3DYaw());

                final PointF[] points = faces[idx].getPointsArray();
                this.mouthOpen[idx] = faces[idx].getMouthOpen() > 0;

                // If a face has fewer than 95 points, the remaining slots keep their earlier
                // values.
                for (int j = 0; j < points.length && j < FACE_LANDMARK_NUM; ++j) {
                    this.landmarks[idx][j].set(points[j]);
                }
            }
        }
    }

    /**
     * Returns -1 for an empty path, otherwise the result of setEffect. It creates the engine
     * lazily on first use.
     */
    private int loadEffect(final String path, final boolean notify) {
        if (TextUtils.isEmpty(path)) return -1;
        if (engine == null) engine = new FaceuEffectDrawer(this.context);
        final int ret = engine.setEffect(path, notify);
        if (ret != 0) {
            return ret;
        }

        return 0;
    }

    /**
     * Always destroys the current engine first. Only a String is resolved, under the local item
     * directory, and loaded if that file exists; any other input leaves no engine. The path is
     * recorded as pending even when it is missing.
     */
    public void loadItem(final Object param) {
        synchronized (FaceuRender.this) {

            if (engine != null) engine.destroy();
            engine = null;
            if (param instanceof String) {
                FaceuRender.setPendingItemPath(param.toString());
                String destItemPath = ModelPaths.getLocalItemDir(this.context);
                destItemPath += "/" + param;
                if (destItemPath != null &&
                        new File(destItemPath).exists()) {
                    loadEffect(destItemPath, false);
                }
            }
        }
    }

    /**
     * Like loadItem, but it resolves under the item directory, and a FaceItemBean uses its
     * getId_ct value as the name. The input is stored as pendingItem before the check, so
     * initialize retries it even if nothing loaded.
     */
    public void loadItemAndPlay(final Object param, boolean notify) {
        synchronized (FaceuRender.this) {

            if (engine != null) engine.destroy();
            engine = null;
            FaceuRender.setPendingItem(param);
            if (param instanceof FaceItemBean) {
                final FaceItemBean destItem = (FaceItemBean) param;
                if (destItem != null) {
                    String destItemPath = ModelPaths.getItemDir(this.context);
                    destItemPath += File.separator + destItem.getId_ct();
                    if (new File(destItemPath).exists()) {
                        loadEffect(destItemPath, notify);
                    }
                }
            } else if (param instanceof String) {
                final String destItem = (String) param;
                if (destItem != null) {
                    String destItemPath = ModelPaths.getItemDir(this.context);
                    destItemPath += File.separator + destItem;
                    if (new File(destItemPath).exists()) {
                        loadEffect(destItemPath, notify);
                    }
                }
            }
        }
    }

    public static void resetFaceCheck() {
        needsReset = false;
    }

    public void initialize(final GifManager gifManager) {
        if (!this.started) {
            this.started = true;
            this.gifEncoder = new GifRecorder(gifManager);
            this.gifState = RecordState.IDLE;
        }
        this.getStatus();
        // A pending item wins over a pending path.
        if (pendingItem != null) {
            this.loadItemAndPlay(pendingItem, false);
        } else if (pendingItemPath != null) {
            this.loadItem(pendingItemPath);
        }
    }

    /**
     * An active capture is stopped without saving before the encoder is released. The engine is
     * released even if initialize never ran.
     */
    public void dispose() {
        if (this.started) {
            this.started = false;
            if (this.gifState == RecordState.GETDATE) {
                this.stopGifCapture(false);
            }
            this.release();
        }
        this.releaseEngine();
    }

    public void setImageSize(final int width, final int height) {
        this.imageWidth = width;
        this.imageHeight = height;
    }

    public void setPreviewSize(final int width, final int height) {
        this.previewWidth = width;
        this.previewHeight = height;
    }

    public void setFaceOrientation(final int orientation, final int cameraFacing) {
        this.faceOrientation = orientation;
        this.cameraFacing = cameraFacing;
    }

    public int releaseEngine() {
        if (engine != null) {
            engine.destroy();
            engine = null;
        }
        return 0;
    }

    private int getStatus() {
        return 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static void setPendingItem(Object param) {
        FaceuRender.pendingItem = param;
    }

    public static void setPendingItemPath(String pendingItemPath) {
        FaceuRender.pendingItemPath = pendingItemPath;
    }

}

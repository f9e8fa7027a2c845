/*
 * Runs a live camera preview on a GLSurfaceView and passes each frame through beauty, face-swap
 * and body-reshape processing before drawing it, capturing a photo or feeding a recorder. Camera
 * work (open, start preview, switch, focus, zoom, release) runs as messages to CameraHandler on a
 * dedicated looper thread, while onDrawFrame runs on the GL thread. Camera frames land in an
 * external OES texture through a SurfaceTexture, and each onFrameAvailable requests a render. The
 * camera thread and the GL thread share surfaceTexture under textureLock, detected faces under
 * faceSwapLock, and capture and recording requests through atomic flags. Camera and mode switches
 * combine SwitchState with delayed runnables that show a cover view, reopen the camera and hide
 * the cover once a frame arrives or a timeout fires.
 */
package com.syronix.android.snap.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.aiphoto.R;
import com.syronix.android.fabby.FabbyDetector;
import com.syronix.android.filterfw.core.FilterContext;
import com.syronix.android.filterfw.core.GLFrame;
import com.syronix.android.filterfw.core.MutableFrameFormat;
import com.syronix.android.filterfw.core.ShaderProgram;
import com.syronix.android.filterfw.format.ImageFormat;
import com.syronix.android.snap.activity.PhotoCameraActivity;
import com.syronix.android.snap.camera.BeautyFrameProcessor;
import com.syronix.android.snap.camera.BeautyFrameProcessor2;
import com.syronix.android.snap.camera.CameraManager;
import com.syronix.android.snap.camera.CameraRenderer;
import com.syronix.android.snap.camera.CapturedFrame;
import com.syronix.android.snap.camera.FaceuCamera;
import com.syronix.android.snap.effect.BodyReshapeFilter;
import com.syronix.android.snap.effect.BodyReshapePhotoFilter;
import com.syronix.android.snap.effect.VideoRecordingHost;
import com.syronix.android.snap.faceswap.FaceSwapImplJni;
import com.syronix.android.snap.faceswap.config.ModelPaths;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.gif.GifManager;
import com.syronix.android.snap.modeui.CameraMode;
import com.syronix.android.snap.modeui.SwitchState;
import com.syronix.android.snap.realtime.RealTimeManager;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.FileUtils;
import com.syronix.android.snap.util.ImageUtils;
import com.syronix.android.snap.util.ScreenUtils;
import com.syronix.android.util.FaceInfo;
import com.qh.yuvUtil.YuvEncodeJni;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view serves as its own GL renderer, SurfaceTexture frame listener, legacy preview callback
 * (raw preview bytes go to the body detector) and recording host, so one instance holds all the
 * state those roles share.
 */
public class PhotoCameraGLRootView extends GLSurfaceView implements
        SurfaceTexture.OnFrameAvailableListener,Camera.PreviewCallback, GLSurfaceView.Renderer, VideoRecordingHost {

    private static final String TAG = "PhotoCameraGLRootView";

    /**
     * The lock is static, so every instance shares it. It guards surfaceTexture and camera release
     * across the UI thread (pauseCamera, restartPreview), the camera thread (MSG_START_PREVIEW)
     * and the GL thread (releaseTask).
     */
    private static final Object textureLock = new Object();
    /**
     * External OES texture name created in onSurfaceCreated and read as the raw camera image; the
     * constructor sets it to -1.
     */
    private int oesTexture;
    /**
     * Preview size as {width, height} in pixels, written by layoutPreview and read by onMeasure,
     * the GL viewport calls and choosePreviewSize; it is 0x0 until the first layout pass.
     */
    private int[] surfaceSize;
    private SurfaceTexture surfaceTexture;
    private Context context = null;
    private boolean paused;
    /**
     * Filled on each frame by SurfaceTexture.getTransformMatrix and needed whenever the OES
     * texture is sampled directly.
     */
    private final float[] texMatrix = new float[16];
    /**
     * Created anew in each onSurfaceCreated and released in releaseRenderResources; it owns the
     * source, target and detection buffers that onDrawFrame reads each frame.
     */
    private BeautyFrameProcessor2 beautyPipeline;
    /**
     * When true, onDrawFrame shows the unprocessed source texture and returns before any beauty,
     * swap or reshape work.
     */
    private boolean effectCompare;
    private CameraRenderer glHelper;
    /**
     * Used for 2D textures that the pipeline has already oriented, unlike the OES texture, which
     * needs texMatrix.
     */
    private static final float[] IDENTITY_MATRIX = new float[]{
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };
    /**
     * Chooses the capture path in savePhoto and the near-transparent screen draw in onDrawFrame;
     * the constructor sets it to false.
     */
    private boolean frontFacing;
    /**
     * Read from the settings cache with a default of true. When true, face swap targets one
     * tracked face; when false, it targets every detected face. cycleFaceSwap and disableFaceSwap
     * change it under faceSwapLock.
     */
    private boolean realtimeMos;
    private View coverView;
    /**
     * Fixed 4:3 mode from the constructor; its ratio and top margin size every preview that is not
     * full screen. currentModeLayout is rebuilt on each updateLayoutRatio.
     */
    private CameraMode previewLayout;
    private CameraMode currentModeLayout;
    /**
     * Latest detection result, written by detectFaces on the GL thread and read by cycleFaceSwap
     * and onDrawFrame.
     */
    private FaceInfo[] faces;
    /**
     * Center of the tracked face in detection coordinates; (-1, -1) means none is tracked.
     */
    private Point lastFaceCenter = new Point(-1, -1);
    /**
     * Copy of the first face scaled to the raw frame size, prepared while a capture is pending,
     * attached to the saved frame, then cleared.
     */
    private FaceInfo[] lastFaces;
    private boolean faceLost;
    private int noFaceFrames;
    /**
     * Counts consecutive frames in which a face was swapped; onDrawFrame uses the swapped texture
     * only from the second such frame on (faceFrameCount >= 2).
     */
    private int faceFrameCount;
    private static final Object faceSwapLock = new Object();

    /**
     * Started in the constructor; its looper runs CameraHandler, so camera calls stay off the UI
     * and GL threads. release quits it.
     */
    private HandlerThread cameraThread;
    private PhotoCameraActivity.CameraHandler uiHandler;

    // Fallback that ends the switch if no frame arrived in time
    private Runnable endSwitchTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing if onFrameAvailable already ended the switch when the first new frame
            // arrived.
            if (!switchState.isSwitchEnded()) {
                Log.d(TAG, "endSwitch in runnable");
                endSwitching();
            }
        }
    };
    /**
     * Posted 380 ms after the cover is shown. It reopens the camera with the new layout, then
     * marks the switch as in progress so the next camera frame ends it.
     */
    private Runnable enterSwitchTask = new Runnable() {
        @Override
        public void run() {
            // The camera and surface are released before the layout changes, so resumeCamera
            // reopens them at the size updateLayoutRatio computes.
            pauseCamera();
            updateLayoutRatio();
            resumeCamera();
            switchState.enterSwitching();
            Log.d(TAG, "enterSwitching");
        }
    };
    /**
     * Hides the cover only if no new switch has begun in the 80 ms since endSwitching posted it,
     * so a fresh switch keeps the cover visible.
     */
    private Runnable hideCoverTask = new Runnable() {
        @Override
        public void run() {
            if (switchState.isSwitchEnded()) {
                if (coverView != null) {
                    coverView.setVisibility(View.INVISIBLE);
                }
                Log.d(TAG, "hideCover");
            }
        }
    };

    /**
     * Passes the source photo and its landmarks to the native swapper, enables swapping and clears
     * faceSwapBlocked, so the next detectFaces call starts replacing faces.
     */
    public void applyFaceSwap(Bitmap faceswapPhoto, float[] faceLandmarks) {
        FaceSwapImplJni.setSourceFace(faceswapPhoto, faceLandmarks, false);
        RealTimeManager.getInstance().setSwapFaceId("-2_");
        RealTimeManager.getInstance().setSwapEnabled(true);
        faceSwapBlocked = false;
    }

    /**
     * The cover only masks the preview during switches. It is made non-interactive and hidden up
     * front, then shown by runSwitchAnimation.
     */
    public void setCoverView(View view) {
        coverView = view;
        view.setFocusable(false);
        view.setEnabled(false);
        view.setClickable(false);
        view.setVisibility(View.INVISIBLE);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * The order matters. MSG_RELEASE queues body-detection shutdown on the camera thread. Under
     * textureLock, pending open and start messages are dropped and the camera released, so a
     * queued start cannot use a released camera. releaseTask then frees GL state on the GL thread
     * before GLSurfaceView.onPause.
     */
    public void pauseCamera() {
        cameraHandler.sendEmptyMessage(CameraHandler.MSG_RELEASE);
        synchronized (PhotoCameraGLRootView.textureLock) {
            cameraHandler.removeMessages(
                    CameraHandler.MSG_OPEN_CAMERA);
            cameraHandler.removeMessages(
                    CameraHandler.MSG_START_PREVIEW);
            CameraManager.getInstance().releaseCamera();
        }
        queueEvent(releaseTask);
        onPause();
        paused = true;
    }

    /**
     * Opens the camera on the camera thread and resumes the GL thread. Preview starts later, when
     * onSurfaceCreated sends MSG_START_PREVIEW once a SurfaceTexture exists.
     */
    public void resumeCamera() {
        cameraHandler.sendEmptyMessage(CameraHandler.MSG_OPEN_CAMERA);
        onResume();
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Acts only while a camera is open, and drops any queued start first, so repeated calls cause
     * a single restart.
     */
    public void restartPreview() {
        synchronized (PhotoCameraGLRootView.textureLock) {
            if (CameraManager.getInstance().getCamera() != null) {
                cameraHandler.removeMessages(
                        CameraHandler.MSG_START_PREVIEW);
                cameraHandler.sendEmptyMessage(
                        CameraHandler.MSG_START_PREVIEW);
            }
        }
    }

    /**
     * On the single camera looper the messages run in order: release, switch to the next camera
     * id, then resumeCamera's open. enterSwitching lets the first new frame end the switch, and
     * the body detector's rotation is set again for the new facing.
     */
    public void switchCamera() {
        pauseCamera();
        cameraHandler.sendEmptyMessage(CameraHandler.MSG_SWITCH_CAMERA);
        switchState.setCameraSwitch();
        resumeCamera();
        switchState.enterSwitching();
        setBodyAdjustLevel(effectLevel);
    }
    /**
     * Always arms the 2300 ms fallback first; removing pending callbacks means repeated calls
     * restart the timers instead of stacking them. With a cover, the camera is reopened 380 ms
     * later. Without one, the layout is redone and the switch ends at once.
     */
    private void runSwitchAnimation(boolean showCover) {
        removeCallbacks(endSwitchTask);
        removeCallbacks(enterSwitchTask);
        postDelayed(endSwitchTask, 2300);
        if (showCover) {
            removeCallbacks(hideCoverTask);
            if (coverView != null) {
                coverView.setVisibility(View.VISIBLE);
            }
            Log.d(TAG, "showCover");
            postDelayed(enterSwitchTask, 380);
        } else {
            updateLayoutRatio();
            endSwitchTask.run();
        }
    }
    /**
     * Cancels the fallback and any pending reopen, schedules the cover to hide after 80 ms, then
     * finishes according to the switch kind recorded in SwitchState.
     */
    private void endSwitching() {
        removeCallbacks(endSwitchTask);
        removeCallbacks(enterSwitchTask);
        postDelayed(hideCoverTask, 80);
        if (switchState.isCameraSwitch()) {
            finishCameraSwitch();
        } else if (switchState.isModeSwitch()) {
            finishOtherSwitch();
        }
    }

    /**
     * Marks the switch as a camera switch, so endSwitching routes it to finishCameraSwitch.
     */
    public void beginSwitching(boolean showCover) {
        switchState.setCameraSwitch();
        runSwitchAnimation(showCover);
    }

    /**
     * Clears the switch state and hides the activity's controls 200 ms later through the UI
     * handler, if one was set.
     */
    public void finishCameraSwitch() {
        switchState.reset();
        if (uiHandler != null) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uiHandler.hideControls();
                }
            }, 200);
        }
    }

    /**
     * Marks the switch as a mode switch, so endSwitching routes it to finishOtherSwitch, which
     * shows the controls again.
     */
    public void completeSwitching(boolean showCover) {
        switchState.setModeSwitch();
        runSwitchAnimation(showCover);
    }

    public void finishOtherSwitch() {
        switchState.reset();
        if (uiHandler != null) {
            uiHandler.showControls();
        }
    }

    /**
     * Detaching the handler makes any message still queued return without touching the view, and
     * nulling cameraHandler turns focusAt and setZoom into no-ops. The view can't be reused
     * afterwards, because the camera thread is not recreated.
     */
    public void release() {
        cameraHandler.detach();
        cameraHandler = null;
        // GL names and the beauty pipeline are released on the GL thread, which uses them.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseRenderResources();
                if (beautyRenderer != null) {
                    beautyRenderer.release();
                    beautyRenderer = null;
                }
            }
        });
        // quitSafely still runs messages that are already due; they find the cleared weak
        // reference and return.
        cameraThread.quitSafely();
        cameraThread = null;
        paused = true;
        stopFaceDetection();
        switchState.reset();
        RealTimeManager.getInstance().release();
    }

    /**
     * Returns the live array that layoutPreview rewrites, not a snapshot.
     */
    public int[] getSurfaceSize() {
        return surfaceSize;
    }

    /**
     * The same value is sent to the renderer through updateFaceRotation and to the body detector
     * through setRotation, and is kept in effectLevel for captures and restarts.
     */
    public void setEffectLevel(int level) {
        if (beautyRenderer != null) {
            beautyRenderer.updateFaceRotation(level);
        }
        effectLevel = level;
        setBodyAdjustLevel(level);
    }
    /**
     * Applied at once when a renderer exists, and persisted under the SETTING scope in either
     * case.
     */
    public void setBeautySetting(String key, int value) {
        if (beautyRenderer != null) {
            beautyRenderer.setBeautyParam(key, value);
        }
        SettingsStore.getInstance(context).putInt(key, value, SettingsStore.SettingScope.SETTING);
    }
    public void setEffectCompare(boolean b) {
        effectCompare = b;
    }
    /**
     * Updates the live reshape filter through applyReshapeSetting, then persists the level so
     * loadReshapeLevels restores it on the next surface.
     */
    public void setReshapeSetting(String key, int value) {
        applyReshapeSetting(key, value);
        SettingsStore.getInstance(context).putInt(key, value, SettingsStore.SettingScope.SETTING);
    }
    /**
     * Set on the GL thread once the renderer's detector is initialized; onDrawFrame runs
     * detectFaces only while it is true.
     */
    private boolean faceDetecting;

    /**
     * Calling it again is harmless, and it does nothing until the renderer exists and reports
     * itself initialized, so it can be called early and retried.
     */
    private void startFaceDetection() {
        if (faceDetecting) {
            Log.d(TAG, "Face Detecting");
            return;
        }
        if (beautyRenderer == null || !beautyRenderer.isInitialized()) {
            Log.d(TAG, "Beauty Frame has not init yet");
            return;
        }
        Log.d(TAG, "startFaceDetection start");
        beautyRenderer.initFaceDetect();
        faceDetecting = true;
        Log.d(TAG, "startFaceDetection over");
    }
    /**
     * Safe to call when detection has not started; it clears the flag before releasing, so
     * onDrawFrame stops calling detectFaces.
     */
    private void stopFaceDetection() {
        if (!faceDetecting) {
            Log.d(TAG, "Face Detecting has stopped");
            return;
        }
        Log.d(TAG, "stopFaceDetection start");
        faceDetecting = false;
        if (beautyRenderer != null) {
            beautyRenderer.releaseFaceDetect();
        }
        Log.d(TAG, "stopFaceDetection over");
    }

    /**
     * Runs on the GL thread whenever the EGL surface is created, including after each resume, so
     * every GL object here is rebuilt then.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        if (beautyRenderer == null) {
            beautyRenderer = new FaceuCamera(context, gifManager);
        }
        // In this mode a frame is drawn when requestRender is called, which onFrameAvailable does
        // for each camera frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        oesTexture = CameraRenderer.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(oesTexture);
        // Sent only after surfaceTexture is assigned; the handler drops the request if it finds no
        // texture under textureLock.
        cameraHandler.sendEmptyMessage(
                CameraHandler.MSG_START_PREVIEW);
        glHelper = new CameraRenderer();
        glHelper.init();
        beautyPipeline = new BeautyFrameProcessor2(3);
        shaderProcessor = new BodyReshapeFilter(glHelper.getFilterContext());
        // Reads the persisted levels first, then pushes them into the filter just created, which
        // also recomputes reshapeEnabled.
        loadReshapeLevels();
        pushReshapeLevels();
        startFaceDetection();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged " + width + "x" + height);
        glHelper.setViewport(width, height);
    }
    /**
     * The listener is detached before release, so no onFrameAvailable arrives for a released
     * texture.
     */
    private static void releaseSurfaceTexture(SurfaceTexture tex) {
        tex.setOnFrameAvailableListener(null);

        Log.d(TAG, "renderer pausing -- releasing SurfaceTexture");
        tex.release();
    }
    /**
     * Every GL name here uses -1 for absent and goes back to -1 once deleted, so the lazy create
     * methods reallocate at the new frame size. onDrawFrame calls this when the pipeline size
     * changes.
     */
    private void releaseTextures() {
        if (faceSwapTexture != -1) {
            CameraRenderer.deleteTextures(new int[]{faceSwapTexture});
            faceSwapTexture = -1;
        }
        if (previewTexture != -1) {
            CameraRenderer.deleteTextures(new int[]{previewTexture});
            previewTexture = -1;
        }
        if (previewFbo != -1) {
            CameraRenderer.deleteFramebuffers(new int[]{previewFbo});
            previewFbo = -1;
        }
        if (captureTexture != -1) {
            CameraRenderer.deleteTextures(new int[]{captureTexture});
            captureTexture = -1;
        }
        if (captureFbo != -1) {
            CameraRenderer.deleteFramebuffers(new int[]{captureFbo});
            captureFbo = -1;
        }
        if (processedTexture != -1) {
            CameraRenderer.deleteTextures(new int[]{processedTexture});
            processedTexture = -1;
        }
        if (outputTexture != -1) {
            CameraRenderer.deleteTextures(new int[]{outputTexture});
            outputTexture = -1;
        }
        if (outputFbo != -1) {
            CameraRenderer.deleteFramebuffers(new int[]{outputFbo});
            outputFbo = -1;
        }
        if (inputTexture != -1) {
            CameraRenderer.deleteTextures(new int[]{inputTexture});
            inputTexture = -1;
        }
        if (inputFbo != -1) {
            CameraRenderer.deleteFramebuffers(new int[]{inputFbo});
            inputFbo = -1;
        }
    }
    /**
     * Must run on the GL thread, since it deletes GL names; releaseTask and release both queue it
     * with queueEvent.
     */
    private void releaseRenderResources() {
        releaseTextures();
        if (glHelper != null) {
            glHelper.release();
        }
        if (beautyPipeline != null) {
            beautyPipeline.release();
            beautyPipeline = null;
        }
    }
    /**
     * Fallback for frames drawn before a preview size is known: the raw OES image goes straight to
     * the default framebuffer.
     */
    private void drawPassthrough() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        glHelper.setViewport(surfaceSize[0], surfaceSize[1]);
        glHelper.drawOesToScreen(oesTexture, texMatrix,
                surfaceSize[1], surfaceSize[0],
                false);
    }

    /**
     * Runs on the GL thread, queued by pauseCamera. The texture is released under textureLock, so
     * the camera thread's start preview sees null rather than a released texture. The renderer is
     * dropped, and onSurfaceCreated creates a new one.
     */
    private Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            synchronized (textureLock) {
                if (surfaceTexture != null) {
                    releaseSurfaceTexture(surfaceTexture);
                    surfaceTexture = null;
                }
            }
            releaseRenderResources();
            stopFaceDetection();
            if (beautyRenderer != null) {
                beautyRenderer.release();
                beautyRenderer = null;
            }
        }
    };
    /**
     * Set by startRecording and cleared by stopRecording; while it is set, each processed frame is
     * copied for the recorder.
     */
    private final AtomicBoolean recordingRequested = new AtomicBoolean();
    /**
     * Set by setPhotoListener and cleared at the end of the next onDrawFrame that gets past the
     * early returns, so one request yields one photo.
     */
    private final AtomicBoolean captureRequested = new AtomicBoolean();
    /**
     * True only while savePhoto reads back the frame.
     */
    private final AtomicBoolean capturing = new AtomicBoolean();
    /**
     * Per frame: latch the camera image, draw it flipped into the pipeline, detect faces, then
     * produce a result by face swap or by beauty rendering with optional body reshape. The result
     * is saved or recorded if requested, scaled into the 240-pixel preview buffer, and drawn to
     * the screen. Returning early keeps the last frame on screen.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture == null) {
            return;
        }
        if (!CameraManager.getInstance().isPreviewing()) {
            return;
        }

        try {
            // Latches the newest camera image into the OES texture. An exception here is ignored,
            // and drawing continues with the texture's current content.
            surfaceTexture.updateTexImage();
        } catch (Exception e) {
        }
        surfaceTexture.getTransformMatrix(texMatrix);
        glHelper.clear();

        Camera.Size rawSize = CameraManager.getInstance().getPreviewSize();
        if (rawSize == null) {
            drawPassthrough();
            return;
        }

        // Camera preview sizes are landscape, so for 1280x720 the short side minW is 720 and the
        // long side maxW is 1280, the portrait size handed to drawOesToFbo.
        int minW = Math.min(rawSize.width, rawSize.height);
        int maxW = Math.max(rawSize.width, rawSize.height);

        beautyPipeline.setViewSize(surfaceSize[0], surfaceSize[1]);
        int beautyWidth = beautyPipeline.getWidth();
        int beautyHeight = beautyPipeline.getHeight();
        int[] beautyRes = beautyPipeline.getFrameTextures();

        // Draw the camera texture flipped vertically into the beauty pipeline's buffer
        glHelper.pushMatrix();
        glHelper.setViewport(surfaceSize[0], surfaceSize[1]);
        // Translating to the center, scaling y by -1 and translating back mirrors about the
        // horizontal midline: with beautyHeight 1280, y = 0 maps to 1280 and y = 1280 maps to 0.
        int hw = beautyWidth / 2;
        int hh = beautyHeight / 2;
        glHelper.translate(hw, hh);
        glHelper.scale(1, -1, 1);
        glHelper.translate(-hw, -hh);
        glHelper.drawOesToFbo(oesTexture, texMatrix, minW, maxW);
        glHelper.popMatrix();

        // Detection reads the buffer just drawn, so faces refer to this same frame.
        if (faceDetecting) {
            detectFaces(beautyRes[0], beautyWidth, beautyHeight);
        }

        // A negative second texture from the pipeline ends the frame before any processing or
        // screen draw.
        if (beautyRes[1] < 0) {
            return;
        }

        int texRaw = beautyPipeline.getSourceTexture();
        int fboRaw = beautyPipeline.getSourceFramebuffer();

        if (effectCompare) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            glHelper.setViewport(surfaceSize[0], surfaceSize[1]);
            glHelper.drawTextureToScreen(texRaw,
                    IDENTITY_MATRIX,
                    surfaceSize[0],
                    surfaceSize[1], true);
            return;
        }
        // Binding the source framebuffer before updateSize and the renderer calls is part of the
        // order the pipeline expects.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboRaw);

        // When updateSize reports a first run or a new size, the lazily created preview, capture
        // and reshape buffers are freed so they are rebuilt at the new frameSize, and the renderer
        // learns its new target and preview size.
        boolean firstRun = beautyPipeline.updateSize(beautyWidth, beautyHeight);
        frameSize[0] = beautyPipeline.getFrameWidth();
        frameSize[1] = beautyPipeline.getFrameHeight();
        int resTexture = beautyPipeline.getTargetTexture();
        int resFbo = beautyPipeline.getTargetFramebuffer();
        final int w = frameSize[0], h = frameSize[1];

        if (firstRun) {
            releaseTextures();
            beautyRenderer.onSizeChanged(
                    beautyPipeline.getTargetFramebuffer(), beautyPipeline.getTargetTexture());
            beautyRenderer.onPreviewChanged(
                    frameSize[0], frameSize[1]);
        }

        // The swapped image takes effect only when a face is present, swapping is enabled and
        // unblocked, detectFaces has uploaded faceSwapTexture, and at least two consecutive frames
        // were swapped; it is sized by the detection buffer, not the frame.
        if (faces != null && faces.length != 0
                && (RealTimeManager.getInstance().isSwapEnabled())
                && faceSwapTexture != -1
                && !faceSwapBlocked && faceFrameCount >= 2) {
            beautyRenderer.processFrame(faceSwapTexture, IDENTITY_MATRIX,
                    resFbo, resTexture,
                    new int[]{beautyPipeline.getDetectWidth(), beautyPipeline.getDetectHeight()}, frameSize);
        } else {
            // The renderer returns the texture holding its output; reshape runs only when that is
            // positive and isBodyDetectionReady holds.
            resTexture = beautyRenderer.renderFrame(
                    texRaw, IDENTITY_MATRIX,
                    resFbo, resTexture,
                    frameSize, 1.0f);
            if (resTexture > 0 && isBodyDetectionReady()) {
                // Allocates once, guarded by outputTexture == -1, so these buffers keep the frame
                // size from their first use until releaseTextures.
                createReshapeBuffers(glHelper, frameSize[0], frameSize[1],
                        frameSize[0], frameSize[1]);
                // The filter reads from inputTexture, so the rendered frame is blitted into
                // inputFbo at the same size. The filter writes processedTexture, which is drawn
                // into outputFbo, and outputTexture becomes the result for capture, recording and
                // display.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, resFbo);
                GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, inputFbo);
                GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, resFbo);
                GLES30.glReadBuffer(GLES20.GL_COLOR_ATTACHMENT0);
                GLES30.glBlitFramebuffer(0, 0, frameSize[0], frameSize[1],
                        0, 0, frameSize[0], frameSize[1],
                        GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
                shaderProcessor.process(inputFrame, outputFrame);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFbo);
                glHelper.drawTextureToFbo(processedTexture,
                        IDENTITY_MATRIX,
                        frameSize[0],
                        frameSize[1]);
                resTexture = outputTexture;
                resFbo = outputFbo;
            }
        }
        // Runs before the preview and screen draws, so the saved photo is this frame's result.
        if (captureRequested.get()) {
            savePhoto(resTexture);
        }
        if (recordingRequested.get()) {
            // w and h were fixed before the reshape branch, so the recorder gets the frame size
            // even when the reshape buffers are in use.
            pushCaptureFrame(resFbo, w, h);
        }

        // Keeps the aspect ratio at a width of 240: a 720x1280 beauty size gives 240 * 1280 / 720
        // = 426 after integer division. The texture is allocated only once, so it keeps its first
        // size until releaseTextures.
        int previewHeight = beautyHeight * PREVIEW_WIDTH / beautyWidth;
        createPreviewTexture(PREVIEW_WIDTH, previewHeight);
        beautyRenderer.onFrameReady(
                glHelper, resTexture,
                IDENTITY_MATRIX,
                previewFbo, PREVIEW_WIDTH, previewHeight);
        glHelper.pushMatrix();

        // During a front-camera capture, this frame is drawn to the screen at alpha 0.001.
        if (captureRequested.get() && frontFacing) {
            glHelper.setAlpha(0.001f);
        }
        // Cleared only after savePhoto and the alpha check have run; detectFaces, earlier in the
        // frame, also read it to scale faces for the capture.
        captureRequested.set(false);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        glHelper.setViewport(surfaceSize[0], surfaceSize[1]);
        // A result of 0 or less falls back to drawing the raw OES image.
        if (resTexture > 0) {
            glHelper.drawTextureToScreen(resTexture,
                    IDENTITY_MATRIX,
                    frameSize[0], frameSize[1], true);
        } else {
            glHelper.drawOesToScreen(oesTexture, texMatrix,
                    surfaceSize[1], surfaceSize[0], false);
        }
        glHelper.popMatrix();
    }

    /**
     * Frame size reported by the pipeline each frame and shared with savePhoto and the reshape
     * buffers.
     */
    private int[] frameSize = new int[2];
    private long lastFrameTime = 0L;
    private int previewTexture = -1;
    private int previewFbo = -1;
    /**
     * Fixed width of the preview buffer passed to onFrameReady; its height follows the frame's
     * aspect ratio.
     */
    private static final int PREVIEW_WIDTH = 240;
    /**
     * Allocates only when no preview texture exists, so w and h matter only on the first call
     * after a release.
     */
    private void createPreviewTexture(int w, int h) {
        if (previewTexture == -1) {
            previewTexture = CameraRenderer.createTexture(GLES20.GL_TEXTURE_2D);
            CameraRenderer.allocateTexture(previewTexture, GLES20.GL_TEXTURE_2D, w, h);
            previewFbo = CameraRenderer.createFramebuffer(previewTexture);
        }
    }

    /**
     * Uploaded by detectFaces from the swapped pixel buffer, reusing the same name each time; -1
     * means no swapped image exists yet.
     */
    private int faceSwapTexture = -1;
    private int captureTexture = -1;
    private int captureFbo = -1;
    /**
     * Copies one color attachment at the same size with glBlitFramebuffer, which needs the OpenGL
     * ES 3.0 calls used here, then rebinds the default framebuffer.
     */
    private void blitCaptureFrame(int fbo, int w, int h) {
        createCaptureTexture(w, h);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, captureFbo);
        GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, fbo);
        GLES30.glReadBuffer(GLES20.GL_COLOR_ATTACHMENT0);
        GLES30.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h,
                GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void createCaptureTexture(int w, int h) {
        if (captureTexture == -1) {
            captureTexture = CameraRenderer.createTexture(GLES20.GL_TEXTURE_2D);
            CameraRenderer.allocateTexture(captureTexture, GLES20.GL_TEXTURE_2D, w, h);
            captureFbo = CameraRenderer.createFramebuffer(captureTexture);
        }
    }
    /**
     * Hands the copy in captureTexture to the renderer's callback; without a renderer the blit
     * still happens but nothing receives it.
     */
    public void pushCaptureFrame(int fbo, int w, int h) {
        blitCaptureFrame(fbo, w, h);
        if (beautyRenderer != null) {
            beautyRenderer.postCallback(w, h, Integer.valueOf(captureTexture));
        }
    }

    /**
     * Created for each capture in ensureWatermark and deleted after it, so a change to the
     * watermark setting applies to the next photo.
     */
    private int watermarkTexture = -1;
    private int[] watermarkSize = new int[2];
    /**
     * The watermark setting defaults to 1, which loads the logo; any other value leaves the
     * texture at -1, and captureBitmap receives -1. The bitmap is recycled after its size is
     * recorded and it is uploaded.
     */
    private void ensureWatermark() {
        if (watermarkTexture == -1) {
            boolean activeWatermark = SettingsStore.getInstance(getContext()).getInt(
                    "water_mark", 1, SettingsStore.SettingScope.SETTING) == 1;
            if (activeWatermark) {
                Bitmap wmBitmap = BitmapUtils.decodeResource(getContext().getResources(), R.drawable.snap_logo);
                watermarkTexture = ImageUtils.loadBitmapTexture(wmBitmap, -1);
                watermarkSize[0] = wmBitmap.getWidth();
                watermarkSize[1] = wmBitmap.getHeight();
                wmBitmap.recycle();
            }
        }
    }
    private void releaseWatermark() {
        if (watermarkTexture != -1) {
            CameraRenderer.deleteTextures(new int[]{watermarkTexture});
            watermarkTexture = -1;
        }
    }

    /**
     * In full screen the ratio comes from the live surface: 1080x2340 gives 2340 / 1080 = 2.1667.
     * Other modes use their configured ratio.
     */
    public float getRatioValue() {
        if (currentModeLayout.isFullScreen()) {
            return surfaceSize[1] * 1.0f / surfaceSize[0];
        } else {
            return currentModeLayout.getRatio();
        }
    }

    /**
     * Runs on the GL thread from onDrawFrame. It reads back the processed texture, or the raw OES
     * image with texMatrix when none exists, then builds a frame with a new file path and the
     * scaled faces. The front-camera path saves right away; the other hands the frame to the
     * listener on the UI thread.
     */
    public void savePhoto(int frameTexture) {
        capturing.set(true);
        ensureWatermark();
        Bitmap bitmap;
        if (frameTexture > 0) {
            bitmap = glHelper.captureBitmap(frameTexture,
                    watermarkTexture, IDENTITY_MATRIX, watermarkSize,
                    frameSize, false, effectLevel, getRatioValue());
        } else {
            bitmap = glHelper.captureBitmap(oesTexture,
                    watermarkTexture, texMatrix, watermarkSize,
                    frameSize, true, effectLevel, getRatioValue());
        }
        // Called before any file work, once the GL readback is complete.
        glHelper.finishCapture();
        capturing.set(false);
        final CapturedFrame frame = new CapturedFrame(bitmap, effectLevel, frontFacing);
        final File imageFile = new File(FileUtils.createPhotoPath());
        frame.setSavePath(
                imageFile.getParent(),
                imageFile.getName(),
                BodyShapeConfig.SAVE_FORMAT);
        frame.setFaces(lastFaces);
        if (frontFacing) {
            // Writes to the gallery only if the bitmap is usable and saveCache returns 1; this
            // file work runs on the GL thread.
            if (bitmap != null
                    && !bitmap.isRecycled()
                    && frame.saveCache() == 1) {
                frame.saveToGallery(context);
            }
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if (photoListener != null && frame != null) {
                        photoListener.onPhotoTaken(frame);
                    }
                }
            });
        }
        // lastFaces and the watermark are per capture and are discarded here, so the next photo
        // prepares them anew.
        clearLastFaces();
        releaseWatermark();
    }

    // Rotates or flips landmark points to match the detection buffer's orientation
    private float[] mapFacePoints(float pointsArr[], int w, int h) {
        boolean frontFacing = (CameraManager.getInstance().getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT);
        switch (beautyRenderer.getFaceRotation()) {
            case 0:
                if (frontFacing) {
                    float revertPoints[] = new float[pointsArr.length];
                    for (int j = 0; j < pointsArr.length; j += 2) {
                        revertPoints[j] = pointsArr[j + 1];
                        revertPoints[j + 1] = h - pointsArr[j];
                    }
                    return revertPoints;
                } else {
                    float revertPoints[] = new float[pointsArr.length];
                    for (int j = 0; j < pointsArr.length; j += 2) {
                        revertPoints[j] = w - pointsArr[j + 1];
                        revertPoints[j + 1] = pointsArr[j];
                    }
                    return revertPoints;
                }
            case 1:
                if (frontFacing) {
                    break;
                } else {
                    float revertPoints[] = new float[pointsArr.length];
                    for (int j = 0; j < pointsArr.length; j += 2) {
                        revertPoints[j] = w - pointsArr[j];
                        revertPoints[j + 1] = h - pointsArr[j + 1];
                    }
                    return revertPoints;
                }
            case 3:
                if (frontFacing) {
                    float revertPoints[] = new float[pointsArr.length];
                    for (int j = 0; j < pointsArr.length; j += 2) {
                        revertPoints[j] = w - pointsArr[j];
                        revertPoints[j + 1] = h - pointsArr[j + 1];
                    }
                    return revertPoints;
                } else {
                    break;
                }
            case 2:
                if (frontFacing) {
                    float revertPoints[] = new float[pointsArr.length];
                    for (int j = 0; j < pointsArr.length; j += 2) {
                        revertPoints[j] = w - pointsArr[j + 1];
                        revertPoints[j + 1] = pointsArr[j];
                    }
                    return revertPoints;
                } else {
                    float revertPoints[] = new float[pointsArr.length];
                    for (int j = 0; j < pointsArr.length; j += 2) {
                        revertPoints[j] = pointsArr[j + 1];
                        revertPoints[j + 1] = h - pointsArr[j];
                    }
                    return revertPoints;
                }

            default:
                break;
        }
        return pointsArr;
    }

    /**
     * Reads the pipeline's detection-size pixels and converts them to NV21. They are rotated 90
     * degrees for the front camera and 270 for the back, then searched for faces. The result
     * drives face swap, the renderer's face data, a UI message and camera focus. frameProcessed is
     * set at the end, which isBodyDetectionReady needs.
     */
    private void detectFaces(int inputTex, int rawW, int rawH) {
        beautyPipeline.setDetectSize(rawW, rawH);
        byte[] orgBuf = beautyPipeline.readPixels(inputTex, rawW, rawH);
        if (orgBuf == null) {
            return;
        }
        int w = beautyPipeline.getDetectWidth();
        int h = beautyPipeline.getDetectHeight();
        // The row stride is w * 4, since the buffer holds four bytes per pixel.
        byte[] yuv = YuvEncodeJni.getInstance()
                .argbToYuv(orgBuf, w, h, w * 4, android.graphics.ImageFormat.NV21);
        byte[] rotateYuv = YuvEncodeJni.getInstance().rotateYuv(
                yuv, w, h,
                CameraManager.getInstance().getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT ? 90 : 270,
                17, true, false);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Width and height are passed as h, w because the 90 or 270 degree rotation transposes the
        // image.
        FaceInfo[] detected = FaceDetectApi.faceDetectYUV(rotateYuv,
                h, w, beautyRenderer.getFaceRotation());
        // Replaced under faceSwapLock, so cycleFaceSwap reads one array throughout.
        synchronized (faceSwapLock) {
            faces = detected;
        }
        if (faces != null && faces.length != 0) {
            RealTimeManager.getInstance().setGender(faces[0].gender);
        }
        int limitIndex = -1;
        // With faces present, the lost-face counters reset and, unless blocked, the frame counts
        // toward faceFrameCount. Either every face is swapped into orgBuf, or, with realtimeMos,
        // only the face nearest the tracked one. The result is uploaded into faceSwapTexture.
        if (RealTimeManager.getInstance().isSwapEnabled()) {
            if (faces != null && faces.length != 0) {
                noFaceFrames = 0;
                faceLost = false;
                if (!faceSwapBlocked) {
                    faceFrameCount++;
                    synchronized (faceSwapLock) {
                        if (!realtimeMos) {
                            for (FaceInfo face : faces) {
                                orgBuf = FaceSwapImplJni.swapFace(w, h, orgBuf,
                                        mapFacePoints(face.points, w, h));
                            }
                        } else {
                            limitIndex = selectNearestFace(faces);
                            orgBuf = FaceSwapImplJni.swapFace(w, h, orgBuf,
                                    mapFacePoints(faces[limitIndex].points, w, h));
                        }
                    }
                    faceSwapTexture = ImageUtils.loadBufferTexture(
                            ByteBuffer.wrap(orgBuf), w, h, faceSwapTexture);
                }
            } else {
                // Without faces the swapped-frame count restarts, and selectNearestFace clears the
                // tracked center to (-1, -1).
                faceFrameCount = 0;
                selectNearestFace(faces);
            }

            // The hint is shown at most once per view, the first time two or more faces appear in
            // single-face mode.
            if (faces != null && faces.length >= 2
                    && realtimeMos
                    && !faceSwapTipShown) {
                faceSwapTipShown = true;
                showFaceSwapTip();
            }
        } else {
            // With swapping disabled, all swap counters reset and any block is lifted, so enabling
            // it starts fresh.
            noFaceFrames = 0;
            faceFrameCount = 0;
            faceLost = false;
            faceSwapBlocked = false;
        }
        if (captureRequested.get()) {
            // Scales from detection size to raw size: rawW 720 with detection width 360 gives a
            // factor of 2.
            scaleFaces(faces, (float) rawW / w);
        }
        beautyRenderer.setFaceInfos(faces, w, h);
        beautyRenderer.setEffectIndex(limitIndex);
        uiHandler.obtainMessage(2002, faces)
                .sendToTarget();
        // cameraHandler is null after release, which this check tolerates.
        if (cameraHandler != null) {
            cameraHandler.updateFocusFromFaces(faces);
        }
        frameProcessed = true;
    }

    // Picks the face closest to the previously tracked one and remembers its center
    private int selectNearestFace(FaceInfo[] curFaces) {
        int result = -1;
        if (curFaces == null || curFaces.length == 0) {
            lastFaceCenter.x = -1;
            lastFaceCenter.y = -1;
        } else if (curFaces.length == 1) {
            lastFaceCenter.x = curFaces[0].getFaceRect().centerX();
            lastFaceCenter.y = curFaces[0].getFaceRect().centerY();
            result = 0;
        } else {
            double minDis = Integer.MAX_VALUE;
            result = 0;
            for (int i = 0; i < curFaces.length; i++) {
                double dis = distance(lastFaceCenter.x, lastFaceCenter.y,
                        curFaces[i].getFaceRect().centerX(),
                        curFaces[i].getFaceRect().centerY());
                if (minDis > dis) {
                    minDis = dis;
                    result = i;
                }
            }
            lastFaceCenter.x = curFaces[result].getFaceRect().centerX();
            lastFaceCenter.y = curFaces[result].getFaceRect().centerY();
        }
        return result;
    }

    /**
     * Plain Euclidean distance between two integer points, returned as a double.
     */
    private double distance(int x1, int y1, int x2, int y2) {
        return Math.sqrt(
                (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Only element 0 of lastFaces is filled: points, rect and point count of the first face are
     * scaled, and any further entries stay null. Null or empty input leaves lastFaces unchanged.
     */
    private void scaleFaces(FaceInfo[] curFaces, float scale) {
        if (curFaces == null || curFaces.length == 0) {
            return;
        }
        lastFaces = new FaceInfo[curFaces.length];
        lastFaces[0] = new FaceInfo();
        lastFaces[0].points = new float[curFaces[0].points.length];
        for (int j = 0; j < curFaces[0].points.length; j++) {
            lastFaces[0].points[j] = curFaces[0].points[j] * scale;
        }
        lastFaces[0].faceRect = new Rect(
                (int) (curFaces[0].getFaceRect().left * scale),
                (int) (curFaces[0].getFaceRect().top * scale),
                (int) (curFaces[0].getFaceRect().right * scale),
                (int) (curFaces[0].getFaceRect().bottom * scale));
        lastFaces[0].pointsNum = curFaces[0].pointsNum;
    }
    private void clearLastFaces() {
        lastFaces = null;
    }
    /**
     * While true, detectFaces skips swapping and onDrawFrame takes the normal render path;
     * applyFaceSwap and disabling swap reset it to false.
     */
    private boolean faceSwapBlocked;
    private boolean faceSwapTipShown;

    /**
     * Receives back-camera captures on the UI thread, posted from savePhoto.
     */
    public interface PhotoTakenListener {
        void onPhotoTaken(CapturedFrame frame);
    }

    private PhotoTakenListener photoListener;

    /**
     * Setting the listener also requests the capture, so the next drawn frame is saved. The
     * renderer is told face data is pending for that frame.
     */
    public synchronized void setPhotoListener(PhotoTakenListener capturedListener) {
        photoListener = capturedListener;
        captureRequested.set(true);
        if (beautyRenderer != null) {
            beautyRenderer.setFaceInfoPending(true);
        }
    }

    @Override
    public boolean isRecording() {
        return recordingRequested.get();
    }

    /**
     * Takes effect on the next drawn frame, which starts copying frames into captureTexture for
     * the recorder.
     */
    @Override
    public synchronized void startRecording() {
        recordingRequested.set(true);
    }

    /**
     * The capture buffers are freed on the GL thread through queueEvent, because GL names may only
     * be deleted there.
     */
    @Override
    public synchronized void stopRecording() {
        recordingRequested.set(false);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (captureTexture != -1) {
                    CameraRenderer.deleteTextures(new int[]{captureTexture});
                    captureTexture = -1;
                }
                if (captureFbo != -1) {
                    CameraRenderer.deleteFramebuffers(new int[]{captureFbo});
                    captureFbo = -1;
                }
            }
        });
    }
    /**
     * False until the first detectFaces call completes; isBodyDetectionReady requires it.
     */
    private boolean frameProcessed;

    /**
     * Rebuilds the mode from the current context and sizes the preview from the screen width;
     * requestLayout then lets onMeasure pick up the new surfaceSize.
     */
    public void updateLayoutRatio() {
        currentModeLayout = new CameraMode(getContext());
        Log.d(TAG, "setRatio wh=" + getMeasuredWidth() + "x" + getMeasuredHeight()
                + "," + getWidth() + "x" + getHeight());
        int width = ScreenUtils.getScreenWidth(getContext());
        layoutPreview(width);
        requestLayout();
    }
    public  void setUIHandler(PhotoCameraActivity.CameraHandler handler) {
        uiHandler = handler;
    }
    public void disableFaceSwap() {
        synchronized (faceSwapLock) {
            realtimeMos = false;
        }
    }

    /**
     * The first call only switches to single-face mode. Later calls move the tracked center to the
     * next face, wrapping around, so the next detectFaces swaps that face: with three faces and
     * the nearest at index 2, the center moves to face 0.
     */
    public void cycleFaceSwap() {
        synchronized (faceSwapLock) {
            if (!realtimeMos) {
                realtimeMos = true;
                return;
            }
            if (faces == null || faces.length == 0) {
                return;
            }
            int index = selectNearestFace(faces);
            // next index;
            index = (index + 1) % faces.length;
            lastFaceCenter.x = faces[index].getFaceRect().centerX();
            lastFaceCenter.y = faces[index].getFaceRect().centerY();
        }
    }
    /**
     * The custom toast view is built inside the UI handler's runnable, since views must be created
     * on the main thread.
     */
    private void showFaceSwapTip() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                TextView textView = new TextView(context);
                textView.setText(R.string.try_switch_faceswap);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(14.0f);
                textView.setShadowLayer(2.0f,0,0, context.getColor(R.color.color_preview_text_shader));
                textView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                Toast toast = new Toast(context);
                toast.setView(textView);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
    /**
     * Ignores the parent's measure specs and reports surfaceSize, so the view is 0x0 until
     * layoutPreview has run.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = surfaceSize[0];
        int height = surfaceSize[1];
        setMeasuredDimension(width, height);
    }
    /**
     * Square mode uses the screen width less both side paddings and the 4:3 height, and shifts the
     * top margin up by half the extra height. With width 1080 and ratio 1.333 the height is 1439,
     * so the margin drops by 179. Full screen uses screen height; standard and wide use the 4:3
     * ratio and margin.
     */
    private void layoutPreview(int width) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        if (currentModeLayout.isSquare()) {
            surfaceSize[0] = ScreenUtils.getScreenWidth(getContext())
                    - currentModeLayout.getSidePadding() * 2;
            surfaceSize[1] = (int) (surfaceSize[0]
                    * previewLayout.getRatio());
            lp.topMargin = currentModeLayout.getTopMargin()
                    - (surfaceSize[1] - surfaceSize[0]) / 2;
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        } else{
            lp.gravity = Gravity.TOP;
            surfaceSize[0] = width;
            // If the mode is neither full screen, standard nor wide, surfaceSize[1] keeps its
            // previous value.
            if (currentModeLayout.isFullScreen()) {
                surfaceSize[1] = ScreenUtils.getScreenHeight(getContext());
                lp.topMargin = currentModeLayout.getTopMargin();
            } else if (currentModeLayout.isStandardRatio() || currentModeLayout.isWideRatio()) {
                surfaceSize[1] = (int) (surfaceSize[0]
                        * previewLayout.getRatio());
                lp.topMargin = previewLayout.getTopMargin();
            }
        }

        lp.width = surfaceSize[0];
        lp.height = surfaceSize[1];

        setLayoutParams(lp);

        Log.d(TAG,"onViewResize=,size:" + surfaceSize[0]
                + "x" + surfaceSize[1]+",top:"+lp.topMargin+",lp.gravity:"+lp.gravity);
    }

    /**
     * Can be called on any thread. Each camera frame requests a render, and the first frame after
     * a switch began ends it, unless the view is paused.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        requestRender();
        if (!paused && switchState.isSwitching()) {
            switchState.exitSwitching();
            Log.d(TAG, "exitSwitching & endSwitch");
            endSwitching();
        }
    }

    /**
     * Replaces any pending tap focus, so only the latest point is sent to the camera thread.
     */
    public void focusAt(float x, float y) {
        if (cameraHandler != null) {
            cameraHandler.removeMessages(CameraHandler.MSG_FOCUS_AT);
            Message message = cameraHandler.obtainMessage(CameraHandler.MSG_FOCUS_AT);
            message.obj = new PointF(x, y);
            cameraHandler.sendMessage(message);
        }
    }

    /**
     * Replaces any pending zoom; the float is boxed and unboxed as a Float in the handler.
     */
    public void setZoom(float zoom) {
        if (cameraHandler != null) {
            cameraHandler.removeMessages(CameraHandler.MSG_SET_ZOOM);
            Message message = cameraHandler.obtainMessage(CameraHandler.MSG_SET_ZOOM);
            message.obj = zoom;
            cameraHandler.sendMessage(message);
        }
    }

    /**
     * With no renderer this does nothing, and isVideoSurfaceReady reports false until one exists.
     */
    @Override
    public void setVideoHandler(Handler handler) {
        if (beautyRenderer != null) {
            beautyRenderer.setCallbackHandler(handler);
        }
    }

    @Override
    public void setVideoSurfaceRecording(boolean recording) {
        if (beautyRenderer != null) {
            beautyRenderer.setReady(recording);
        }
    }

    @Override
    public boolean isVideoSurfaceReady() {
        return beautyRenderer == null ? false : beautyRenderer.isReady();
    }

    @Override
    public void setConditionVariable(ConditionVariable variable) {
        if (beautyRenderer != null) {
            beautyRenderer.setSyncCondition(variable);
        }
    }

    public PhotoCameraGLRootView(Context context) {
        this(context, null);
    }

    /**
     * Requests OpenGL ES 2 on Honeycomb and later, sets this view as its own renderer, and starts
     * the camera thread, so each view must be released to end that thread.
     */
    public PhotoCameraGLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setBackground(null);
        setEGLContextClientVersion(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 2 : 1);
        setEGLConfigChooser(8, 8, 8, 0, 24, 8);//设置surfaceview的缓冲
        setRenderer(this);
        getHolder().setFormat(PixelFormat.RGB_888);//设置surfaceview的像素点格式
        oesTexture = -1;
        surfaceSize = new int[2];
        frontFacing = false;
        previewLayout = CameraMode.forRatio(getContext(),
                CameraMode.CameraModeInfo.LEVEL_4_3);

        cameraThread = new HandlerThread("CameraThread");
        cameraThread.start();

        cameraHandler = new CameraHandler(this,
                cameraThread.getLooper());

        switchState = new SwitchState();

        realtimeMos = SettingsStore.getInstance(context).getBoolean(
                "key_realtime_mos", true, SettingsStore.SettingScope.CACHE);
    }
    /**
     * Tracks whether a camera or mode switch is under way and whether it has ended; the runnables
     * and onFrameAvailable read it.
     */
    private SwitchState switchState;
    /**
     * Last value passed to setEffectLevel; it is reapplied on each start preview and camera switch
     * and stored with each capture.
     */
    private int effectLevel;
    /**
     * Runs on the camera thread's looper. It holds the view through a weak reference, so queued
     * messages do not keep the view alive, and after detach every message returns early.
     */
    static class CameraHandler extends Handler {
        private static final int MSG_OPEN_CAMERA = 1;
        private static final int MSG_START_PREVIEW = 2;
        private static final int MSG_RELEASE = 3;
        private static final int MSG_SWITCH_CAMERA = 5;
        private static final int MSG_FOCUS_AT = 6;
        private static final int MSG_RESET_FOCUS = 7;
        private static final int MSG_FACE_FOCUS = 8;
        private static final int MSG_SET_ZOOM = 9;

        private WeakReference<PhotoCameraGLRootView> viewRef;
        public CameraHandler(PhotoCameraGLRootView view, Looper looper) {
            super(looper);
            this.viewRef = new WeakReference<PhotoCameraGLRootView>(view);
        }
        // Focuses on the first detected face and passes its rect to the camera
        public void updateFocusFromFaces(FaceInfo[] faces) {
            // The face rect is passed to the camera on every call, while a face-focus request is
            // queued only when focus is not locked and replaces any pending one.
            if (faces != null && faces.length > 0 && faces[0].faceRect != null) {
                if (!CameraManager.getInstance().isFocusLocked()) {
                    removeMessages(MSG_FACE_FOCUS);
                    obtainMessage(MSG_FACE_FOCUS, faces[0].faceRect.centerX(),
                            faces[0].faceRect.centerY()).sendToTarget();
                }
                CameraManager.getInstance().setFaceRect(faces[0].faceRect);
            } else {
                CameraManager.getInstance().setFaceRect(null);
            }
        }
        public void detach() {
            viewRef.clear();
        }
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            final PhotoCameraGLRootView glView = viewRef.get();
            if (glView == null) {
                Log.w("CameraOperateHandler", "CameraOperateHandler: glView is null");
                return;
            }
            switch (what) {
                // A what of 0 is accepted and ignored.
                case 0: {
                    break;
                }
                case MSG_OPEN_CAMERA: {
                    removeMessages(MSG_OPEN_CAMERA);
                    // If the camera can't be opened, the exit dialog is shown on the UI thread;
                    // setExitDialog must have been called beforehand.
                    if (!CameraManager.getInstance().openCamera(
                            CameraManager.getInstance().getCameraFacing())) {
                        glView.post(new Runnable() {
                            @Override
                            public void run() {
                                glView.exitDialog.show();
                            }
                        });
                    }
                    break;
                }
                case MSG_START_PREVIEW: {
                    removeMessages(MSG_START_PREVIEW);
                    // The renderer is created here too, because start preview can run before
                    // onSurfaceCreated has made one.
                    if (glView.beautyRenderer == null) {
                        glView.beautyRenderer = new FaceuCamera(glView.context, glView.gifManager);
                    }
                    // Holding textureLock keeps the GL thread's releaseTask from releasing the
                    // texture while preview starts on it.
                    synchronized (PhotoCameraGLRootView.textureLock) {
                        if (glView.surfaceTexture == null) {
                            Log.w("CameraOperateHandler", "CameraOperateHandler.startPreview: mSurfaceTexture is null");
                            return;
                        }
                        glView.surfaceTexture.setOnFrameAvailableListener(glView);

                        Camera.Size size = CameraManager.getInstance().choosePreviewSize(glView.surfaceSize);
                        if (size != null) {
                            // The buffer size is set to match the chosen preview size, so latched
                            // frames have the camera's resolution.
                            glView.surfaceTexture.setDefaultBufferSize(size.width, size.height);

                            CameraManager.getInstance().startPreview(glView.context, glView.surfaceTexture,
                                    glView.surfaceSize, size);
                            CameraManager.getInstance().setPreviewCallback(glView);
                        }
                    }

                    // After preview starts, the effect level is applied again, body detection
                    // starts at the actual preview size, and focus goes to the view's center.
                    glView.setEffectLevel(glView.effectLevel);
                    Camera.Size size = CameraManager.getInstance().getPreviewSize();
                    if (size != null) {
                        glView.startBodyDetect(size.width, size.height);
                    }

                    glView.focusAt((float)glView.getWidth() / 2,(float)glView.getHeight() / 2);
                    break;
                }
                case MSG_RELEASE: {
                    if (glView == null) {
                        Log.w("CameraOperateHandler", "CameraOperateHandler.release: glView is null");
                        return;
                    }
                    removeMessages(MSG_RELEASE);
                    // Body detection stops on the camera thread, where onPreviewFrame feeds it.
                    glView.stopBodyDetect();
                    break;
                }
                case MSG_SWITCH_CAMERA: {
                    removeMessages(MSG_SWITCH_CAMERA);
                    int cameraFacing = CameraManager.getInstance().getCameraFacing();
                    int cameraId = CameraManager.getInstance().getNextCameraId(cameraFacing);
                    // Opens the camera id that follows the current facing; failure shows the same
                    // exit dialog as a failed open.
                    if (!CameraManager.getInstance().openCamera(cameraId)) {
                        glView.post(new Runnable() {
                            @Override
                            public void run() {
                                glView.exitDialog.show();
                            }
                        });
                    }
                    break;
                }
                case MSG_FOCUS_AT: {
                    // Acts only while previewing. A tap cancels any pending focus reset and
                    // schedules a new one in 3000 ms, and pending face or tap focus messages are
                    // dropped so this point wins.
                    if (CameraManager.getInstance().isPreviewing() && msg.obj instanceof PointF) {
                        removeMessages(MSG_RESET_FOCUS);
                        PointF point = (PointF) msg.obj;
                        CameraManager.getInstance().focusAt(point.x, point.y,
                                glView.uiHandler.getCurrentMode() != null
                                        ? glView.uiHandler.getCurrentMode().getFocusCallback() : null);
                        sendEmptyMessageDelayed(MSG_RESET_FOCUS, 3000);
                    }
                    removeMessages(MSG_FACE_FOCUS);
                    removeMessages(MSG_FOCUS_AT);
                    break;
                }
                case MSG_RESET_FOCUS:
                    removeMessages(MSG_RESET_FOCUS);
                    if (CameraManager.getInstance().isPreviewing()) {
                        CameraManager.getInstance().resetFocus();
                    }
                    break;
                case MSG_FACE_FOCUS: {
                    removeMessages(MSG_FACE_FOCUS);
                    int x = msg.arg1;
                    int y = msg.arg2;
                    // x + y must be positive, which rules out a face centered at the origin. The
                    // focus runs 200 ms later and can be replaced by a newer face focus before
                    // then.
                    if (x + y > 0) {
                        Message focusMsg = obtainMessage(MSG_FOCUS_AT);
                        focusMsg.obj = new PointF(x, y);
                        Log.d("CameraOperateHandler", "face Focus msg send");
                        sendMessageDelayed(focusMsg, 200);
                    }
                    break;
                }
                case MSG_SET_ZOOM: {
                    removeMessages(MSG_SET_ZOOM);
                    float zoom = (Float)msg.obj;
                    CameraManager.getInstance().setZoom(zoom);
                    break;
                }
                default:
                    // Any other what value, including unused ones, throws on the camera thread.
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    private CameraHandler cameraHandler;
    private GifManager gifManager;
    private FaceuCamera beautyRenderer;
    public void setGifManager(GifManager gifManager) {
        this.gifManager = gifManager;
    }
    /**
     * The saturation parameter is set for the facing before the NV21 data is processed. Without a
     * renderer the callback is never invoked.
     */
    public void processPhotoFrame(byte[] data, int w, int h, BeautyFrameProcessor.JpegCallback cb, int orientation) {
        if (beautyRenderer != null) {
            if (CameraManager.getInstance().getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK){
                beautyRenderer.setBeautyParam("beauty_shot_saturation", 113);
            } else{
                beautyRenderer.setBeautyParam("beauty_shot_saturation", 0);
            }
            beautyRenderer.processNv21Frame(data, w, h, cb, orientation);
        }
    }
    private final String[] reshapeKeys
            = BodyShapeConfig.RESHAPE_KEYS;
    private int reshapeDefaults[]
            = BodyShapeConfig.RESHAPE_DEFAULTS;
    /**
     * One slot per reshape factor, indexed as the filter expects; loadReshapeLevels assumes
     * RESHAPE_KEYS has at most four entries.
     */
    private int reshapeLevels[] = new int[4];
    private boolean reshapeEnabled;
    private ShaderProgram shaderProcessor;
    private int inputTexture = -1;
    private int inputFbo = -1;
    private int processedTexture = -1;
    private int outputTexture = -1;
    private int outputFbo = -1;
    private GLFrame outputFrame;
    private GLFrame inputFrame;
    /**
     * Reshaping is enabled only when the persisted levels sum to more than zero, so all zeros, the
     * case with all defaults at zero, disable it.
     */
    private void loadReshapeLevels() {
        int sumLevel = 0;
        for (int i = 0; i < reshapeKeys.length; i++) {
            int level = SettingsStore.getInstance(context).getInt(
                    reshapeKeys[i], reshapeDefaults[i], SettingsStore.SettingScope.SETTING);
            reshapeLevels[i] = level;
            sumLevel += level;
        }
        if (sumLevel == 0) {
            reshapeEnabled = false;
        } else {
            reshapeEnabled = true;
        }
    }
    /**
     * Maps each known key to its slot; any other key writes slot 0. The new level reaches the
     * filter at once.
     */
    private void applyReshapeSetting(String key, int level) {
        int index = 0;
        switch (key) {
            case "body_thin_waist_level":
                index = 3;
                break;
            case "body_stature_level":
                index = 1;
                break;
            case "body_thin_leg_level":
                index = 2;
                break;
            default:
                break;
        }
        reshapeLevels[index] = level;
        pushReshapeLevels();
    }
    /**
     * Without a reshape filter the sum stays 0, so reshapeEnabled remains false until
     * onSurfaceCreated creates one and calls this again.
     */
    private void pushReshapeLevels() {
        int sumLevel = 0;
        if (shaderProcessor != null
                && shaderProcessor instanceof BodyReshapeFilter) {
            for (int index = 0; index < reshapeLevels.length; index++) {
                ((BodyReshapeFilter) shaderProcessor).setReshapeFactor(
                        reshapeLevels[index], index);
                sumLevel += reshapeLevels[index];
            }
        }
        if (sumLevel == 0) {
            reshapeEnabled = false;
        } else {
            reshapeEnabled = true;
        }
    }
    /**
     * Copies the current levels into a still-photo filter, so captures can match the live
     * preview's reshape.
     */
    public void setReshapePhotoLevel(BodyReshapePhotoFilter photoFilter) {
        for (int i = 0; i < reshapeLevels.length; i++) {
            photoFilter.setReshapeFactor(reshapeLevels[i], i);
        }
    }
    /**
     * Creates three textures and two framebuffers. processedTexture needs no framebuffer of its
     * own, because the filter writes to it through outputFrame. Both GLFrames wrap existing
     * textures, so releaseTextures deletes the actual storage.
     */
    private void createReshapeBuffers(CameraRenderer helper, int w, int h, int dw, int dh) {
        if (outputTexture == -1) {
            inputTexture = CameraRenderer.createTexture(GLES20.GL_TEXTURE_2D);
            CameraRenderer.allocateTexture(inputTexture, GLES20.GL_TEXTURE_2D, w, h);
            inputFbo = CameraRenderer.createFramebuffer(inputTexture);
            processedTexture = CameraRenderer.createTexture(GLES20.GL_TEXTURE_2D);
            CameraRenderer.allocateTexture(processedTexture, GLES20.GL_TEXTURE_2D, w, h);
            outputTexture = CameraRenderer.createTexture(GLES20.GL_TEXTURE_2D);
            CameraRenderer.allocateTexture(outputTexture, GLES20.GL_TEXTURE_2D, w, h);
            outputFbo = CameraRenderer.createFramebuffer(outputTexture);
            MutableFrameFormat frameFormat = ImageFormat.create(
                    dw, dh,
                    3,
                    3);
            FilterContext filterContext = helper.getFilterContext();
            inputFrame = new GLFrame(frameFormat, null, GLFrame.EXISTING_TEXTURE_BINDING, inputTexture);
            inputFrame.init(filterContext.getGLEnvironment());
            outputFrame = new GLFrame(frameFormat, null, GLFrame.EXISTING_TEXTURE_BINDING, processedTexture);
            outputFrame.init(filterContext.getGLEnvironment());
        }
    }

    private FabbyDetector bodyDetector;
    /**
     * Any running detection is stopped before the new preview size is set, so a restart after a
     * size change does not keep the old size. A start result of -2 is only logged.
     */
    private void startBodyDetect(int w, int h) {
        if (bodyDetector == null) {
            bodyDetector = new FabbyDetector();
        }
        bodyDetector.stopFabbyDetection();
        bodyDetector.stopPreviewDetection();
        bodyDetector.setPreviewSize(w, h);
        bodyDetector.startPreviewDetection();
        if (bodyDetector.startFabbyDetection(ModelPaths.getModelPath(getContext()),
                CameraManager.getInstance().getCameraFacing()) == -2) {
            Log.e(TAG, "startBodyDetect error ");
        }
    }
    /**
     * Nulling the field makes onPreviewFrame and isBodyDetectionReady treat detection as off until
     * the next start preview.
     */
    private void stopBodyDetect() {
        if (bodyDetector != null) {
            bodyDetector.stopFabbyDetection();
            bodyDetector.stopPreviewDetection();
        }
        bodyDetector = null;
    }
    /**
     * The field is copied to a local once, because the camera thread can null it between the check
     * and the call.
     */
    public void setBodyAdjustLevel(int level) {
        FabbyDetector detector = bodyDetector;
        if (detector != null) {
            detector.setRotation(CameraManager.getInstance().getCameraFacing(), level);
        }
    }

    /**
     * Registered in MSG_START_PREVIEW; raw preview bytes reach the body detector only while one
     * exists.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (bodyDetector != null) {
            bodyDetector.feedFrame(data);
        }
    }
    public boolean isBodyDetectionReady() {
        // Read once: the camera thread nulls bodyDetector when the camera is paused.
        FabbyDetector detector = bodyDetector;
        // Reshape runs only with a filter, a nonzero level, a running detector that reports a
        // detection, and at least one completed face-detection pass.
        return shaderProcessor != null
                && reshapeEnabled
                && detector != null
                && detector.getFabbyDetected()
                && frameProcessed;
    }
    /**
     * Shown on the UI thread when opening or switching the camera fails.
     */
    private Dialog exitDialog;
    public void setExitDialog(Dialog exitDialog) {
        this.exitDialog = exitDialog;
    }
}

/*
 * Runs the PortraitEngine on camera preview frames on a background looper thread and publishes
 * smoothed body key points and a confidence score into the shared SegmentBuffers singleton.
 * Callers set the preview size, call startPreviewDetection to allocate the frame buffers, then
 * startFabbyDetection to initialise the engine and start the loop; feedFrame then hands each frame
 * over under LOCK. Each loop turn copies the newest frame, segments it under SegmentBuffers.LOCK,
 * and accepts a pose only when exactly one upright portrait is found. Accepted points are screened
 * for out-of-range values and compared with per-part references kept between frames. Depending on
 * the jump, each point is damped, held back or stepped before it is copied into the shared key
 * point buffer.
 */
package com.syronix.android.fabby;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

/**
 * Pose detection to provide smoothed body key points
 */
public class FabbyDetector {
    /**
     * Debug identifier
     */
    public static final String TAG = "b";
    /**
     * lock obj for preview frame data
     */
    private static final Object LOCK = new Object();

    /**
     * preview frame pixel data buffer
     */
    private byte[] frameBuffer = null;
    /**
     * copy of frameBuffer used by the detect thread
     */
    private byte[] copyBuffer = null;

    /**
     * count of missed detections
     */
    private int missCount = 0;

    /**
     * volatile prop to sync the state of frame data
     */
    private volatile boolean frameReady = false;
    /**
     * volatile prop to sync startPreviewDetection
     */
    private volatile boolean previewRunning = false;
    /**
     * started flag
     */
    private boolean started = false;
    /**
     * preview frame width
     */
    private int previewWidth;
    /**
     * preview frame height
     */
    private int previewHeight;

    /**
     * Preview thread, stopped in stopPreviewDetection
     */
    private HandlerThread previewThread;
    /**
     * Thread running the detection
     */
    private HandlerThread detectThread;
    /**
     * Handler for msg
     */
    private DetectHandler handler;

    /**
     * Key point values that moved too far from the previous frame
     */
    List<Detection> noseRects = new ArrayList<>();
    /**
     * The ear, shoulder, hip and ankle lists each gather one Detection per coordinate that moved
     * more than 0.3 from its reference in the current frame, holding the new value and then the
     * reference. They are cleared at the start of every detected frame, and their sizes decide
     * whether a group's reference is committed.
     */
    List<Detection> earRects = new ArrayList<>();
    List<Detection> shoulderRects = new ArrayList<>();
    List<Detection> hipRects = new ArrayList<>();
    List<Detection> ankleRects = new ArrayList<>();
    /**
     * Whether a portrait with fabby was detected
     */
    private volatile boolean fabbyDetected = false;
    /**
     * Record the previous frame keypoint nose_x, nose_y
     */
    private float[] noseRef = null;
    /**
     * Record the previous frame keypoint l_ear_x, l_ear_y, r_ear_x, r_ear_y
     */
    private float[] earRef = null;
    /**
     * Record the previous frame keypoint sho_start_x,sho_start_y, sho_end_x, sho_end_y
     */
    private float[] shoulderRef = null;
    /**
     * Record the previous frame keypoint hip_start_x, hip_start_y, hip_end_x, hip_end_y
     */
    private float[] hipRef = null;
    /**
     * Record the previous frame keypoint ank_start_x, ank_start_y, ank_end_x, ank_end_y
     */
    private float[] ankleRef = null;
    /**
     * record previous value of segmentMode
     */
    private int lastSegmentMode;

    /**
     * Detection score, raised by 1.025 for each frame with a fabby and lowered otherwise,
     * kept within [0, 100.45].
     */
    private float score;
    /**
     * Segment mode passed to the engine
     */
    private int segmentMode;

    /**
     * Rotation passed to the engine
     */
    private int rotation;
    private boolean ready = false;

    /**
     * getter of fabbyDetected
     *
     * @return if detection has a portrait with fabby
     */
    public boolean getFabbyDetected() {
        // Volatile, so another thread sees the detect thread's latest verdict without locking. It
        // is rewritten on each processed frame and is true only when the engine reported exactly
        // one portrait and that pose passed isUpright.
        return this.fabbyDetected;
    }

    /**
     * setter of preview width & height
     *
     * @param width  preview width
     * @param height preview height
     */
    public void setPreviewSize(int width, int height) {
        // Must be called before startPreviewDetection, which sizes both frame buffers from these
        // two values; changing them later does not resize buffers that are already allocated.
        previewWidth = width;
        previewHeight = height;

        // Passes the aspect ratio as a float, e.g. 1280 by 720 gives 1.777…; float division means
        // a zero height yields Infinity or NaN rather than throwing.
        SegmentBuffers.getInstance().setThreshold((float) width / (float) height);
    }

    /**
     * feed frame buffer
     *
     * @param buffer preview frame data
     */
    public void feedFrame(byte[] buffer) {
        // Frames that arrive before startPreviewDetection or after stopPreviewDetection are
        // dropped without being copied.
        if (!previewRunning) {
            return;
        }
        // LOCK pairs with the detect thread's copy out of frameBuffer, so a frame is never
        // overwritten while it is being copied for segmentation.
        synchronized (LOCK) {
            try {
                // frameBuffer stays null when allocation failed or preview detection never
                // started; the frame is then skipped and frameReady is left as it was.
                if (null != buffer && null != frameBuffer) {
                    // Copies buffer.length bytes, so an incoming frame larger than the
                    // width-times-height-times-two allocation throws and is only logged, while a
                    // smaller one leaves the tail of the previous frame in place.
                    System.arraycopy(buffer, 0, frameBuffer, 0, buffer.length);
                    // Set only after a complete copy. The detect loop clears it once it has taken
                    // the frame, so frames fed faster than the loop runs overwrite each other and
                    // only the newest is segmented.
                    frameReady = true;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * begin to process the feed frame data for detections
     */
    public void startPreviewDetection() {
        // Set before allocation, so feedFrame can briefly see the flag while frameBuffer is still
        // null; its null check covers that window.
        previewRunning = true;
        try {
            // Two bytes per pixel: a 640 by 480 preview gives 614400 bytes for each buffer.
            // Calling this again allocates fresh buffers, and the previously fed frame is dropped.
            frameBuffer = new byte[previewWidth * previewHeight * 2];
            copyBuffer = new byte[previewWidth * previewHeight * 2];
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            FabbyLog.debug( "startPreviewDetection new byte error : " + e.toString());
        }
    }

    /**
     * stop to process the feed frame data for detections
     */
    public void stopPreviewDetection() {
        // Clearing the flag makes feedFrame drop further frames. The detect loop is not stopped
        // here; once its last frame is consumed it polls every 40 ms until stopFabbyDetection ends
        // it.
        previewRunning = false;
        if (null != previewThread) {
            previewThread.quitSafely();
            try {
                previewThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            previewThread = null;
        }
    }

    /**
     * start to fetch fabby detection payload from Engine
     *
     * @param modelPath     path of the model
     * @param segmentMode  segment mode passed to the engine
     * @return 0 on success, otherwise the engine init error code, or -2 when the buffers cannot
     * be allocated
     */
    public int startFabbyDetection(String modelPath, int segmentMode) {
        // started is set before the engine init and cleared again when the init fails, so a
        // later call initialises the engine anew.
        if (started) {
            // A second start while already running is a no-op that reports success, so the engine
            // and detect thread are never created twice.
            return 0;
        }
        started = true;

        // The score restarts at zero on every start, so the roughly 98 consecutive detected frames
        // needed to push it past 100 are counted afresh.
        score = 0f;
        this.segmentMode = segmentMode;

        SegmentBuffers.getInstance();
        // initCode is checked only after the reference arrays below are prepared, so those arrays
        // exist even when the engine fails to start.
        int initCode = PortraitEngine.PortraitInit(modelPath, SegmentBuffers.defaultSize);
        PortraitEngine.setLoggable(true);

        // The reference arrays hold the last accepted coordinates per body part: two values for
        // the nose and four for each left and right pair. They are allocated only when null, so
        // arrays left by a failed start are reused, while a restart after stopFabbyDetection
        // begins with all-zero references.
        if (noseRef == null) {
            noseRef = new float[2];
        }
        if (earRef == null) {
            earRef = new float[4];
        }
        if (shoulderRef == null) {
            shoulderRef = new float[4];
        }
        if (hipRef == null) {
            hipRef = new float[4];
        }
        if (ankleRef == null) {
            ankleRef = new float[4];
        }


        // On failure, started is cleared so a later call retries the whole initialisation, and the
        // engine's own code is returned unchanged.
        if (0 != initCode) {
            started = false;
            return initCode;
        }
        try {
            // If buffer allocation fails, the engine is uninitialised again and -2 is returned
            // without starting the detect thread.
            SegmentBuffers.getInstance().allocateBuffers();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            FabbyLog.debug( "startFabbyDetection new byte error : " + e.toString());
            PortraitEngine.PortraitUninit();
            started = false;
            return -2;
        }

        // The detect thread is created only after engine init and buffer allocation have both
        // succeeded, so every message it handles runs against an initialised engine.
        detectThread = new HandlerThread("Fabby Detect Handler Thread");

        detectThread.start();
        // The handler is bound to the new thread's looper, so every CMD_RUN_SEGMENT, including the
        // self-reposts, runs on that one thread; the loop touches the score and reference arrays
        // only from there.
        handler = new DetectHandler(detectThread.getLooper());

        // Posts the first turn of the loop; each turn reposts itself until started is cleared.
        handler.obtainMessage(DetectHandler.CMD_RUN_SEGMENT).sendToTarget();

        return 0;
    }

    /**
     * stop to fetch fabby detection payload from Engine
     */
    public void stopFabbyDetection() {
        // Stopping when not started returns at once, so repeated stops do nothing further and the
        // engine is uninitialised only once per start.
        if (!started) return;
        // Cleared first so that a loop turn already in progress sees false at its end and does not
        // repost.
        started = false;

        if (null != handler) {
            // Drops queued turns, including a 40 ms retry that is waiting for a frame.
            handler.removeMessages(DetectHandler.CMD_RUN_SEGMENT);
        }
        if (null != detectThread) {
            // quitSafely lets messages that are already due finish but discards delayed ones, and
            // join waits for the thread to end. As a result, no PortraitSegment call is still
            // running when the engine is uninitialised below.
            detectThread.quitSafely();
            try {
                detectThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            detectThread = null;
        }

        // The engine is torn down before the shared buffers are released, and both happen only
        // after the detect thread has ended.
        PortraitEngine.PortraitUninit();
        SegmentBuffers.getInstance().release();

        // Nulling the references makes the next startFabbyDetection allocate zeroed ones, so
        // smoothing restarts from nothing.
        noseRef = null;
        earRef = null;
        shoulderRef = null;
        hipRef = null;
        ankleRef = null;
    }

    /**
     * handle rotation config of the SDKEngine
     *
     * @param segmentMode current segment mode
     * @param rotation  current screen rotation
     */
    public void setRotation(int segmentMode, int rotation) {
        // The segment mode is stored even when the angle is not recognised; the loop notices the
        // change through lastSegmentMode on its next detected frame.
        this.segmentMode = segmentMode;
        // Mode 1 maps screen angles 0, 90, 180 and 270 to engine codes 1, 2, 3 and 0. Any other
        // mode maps them to 3, 2, 1 and 0, so only 90 and 270 agree between the two tables.
        if (1 == segmentMode) {
            // rotation % 360 folds 450 to 90 but keeps a negative angle negative; for example, -90
            // stays -90 and matches no case.
            switch (rotation % 360) {
                case 0:
                    this.rotation = 1;
                    break;
                case 90:
                    this.rotation = 2;
                    break;
                case 180:
                    this.rotation = 3;
                    break;
                case 270:
                    this.rotation = 0;
                    break;
                // An angle that is not a multiple of 90 leaves the previous engine rotation in
                // place; the rotation is 0 before any call.
                default:
                    break;
            }
        } else {
            switch (rotation % 360) {
                case 0:
                    this.rotation = 3;
                    break;
                case 90:
                    this.rotation = 2;
                    break;
                case 180:
                    this.rotation = 1;
                    break;
                case 270:
                    this.rotation = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Main logic handler of DetectThread
     */
    private class DetectHandler extends Handler {
        // run segmentation on the latest frame
        public static final int CMD_RUN_SEGMENT = 1;
        public static final int CMD_CHECK_RUN = 2;

        DetectHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the detect thread. Each CMD_RUN_SEGMENT turn takes the newest frame, runs the
         * engine, updates the score and references, writes the key point buffer and then queues
         * the next turn, so the loop is a chain of single messages rather than a timer.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_RUN_SEGMENT:
                    // No new frame since the last turn: check again in 40 ms instead of segmenting
                    // the same data twice.
                    if (!frameReady) {
                        handler.sendEmptyMessageDelayed(CMD_RUN_SEGMENT, 40);
                        break;
                    }

                    // Takes the same LOCK as feedFrame, so the copy never mixes bytes of two
                    // frames; afterwards feedFrame may refill frameBuffer while the engine works
                    // on copyBuffer.
                    synchronized (LOCK) {
                        try {
                            // frameReady is cleared only after a complete copy, so a failed copy
                            // leaves the frame marked ready.
                            System.arraycopy(frameBuffer, 0, copyBuffer, 0, frameBuffer.length);
                            frameReady = false;
                        } catch (ArrayIndexOutOfBoundsException e) {
                            // Reposted at once rather than after 40 ms, because frameReady is
                            // still true and the retry can take the frame again.
                            handler.obtainMessage(CMD_RUN_SEGMENT).sendToTarget();
                            break;
                        }
                    }

                    // Without pose storage the turn skips segmentation entirely but still reposts
                    // below, so the loop idles instead of ending.
                    if (null != SegmentBuffers.getInstance().getPoses()) {
                        // SegmentBuffers.LOCK is held for the engine call and all key point
                        // post-processing. Code that takes the same lock therefore sees the poses,
                        // person count, scale and key point buffer of one finished frame.
                        synchronized (SegmentBuffers.LOCK) {
                            long st = System.currentTimeMillis();
                            // The engine fills the pose arrays in place, using the rotation and
                            // segment mode last set, and returns how many portraits it found.
                            int portraitNum = PortraitEngine.PortraitSegment(
                                    copyBuffer, previewWidth, previewHeight, 3,
                                    rotation,
                                    SegmentBuffers.getInstance().getPoses(),
                                    SegmentBuffers.getInstance().getPoseCount(),
                                    segmentMode);
                            // Record the number of detected portraits
                            SegmentBuffers.getInstance().setPersonCount(portraitNum);
                            // Logs only the engine call's duration; pointsStart below times the
                            // key point post-processing separately.
                            FabbyLog.debug("PortraitSegment used:" + (System.currentTimeMillis() - st));

                            long pointsStart = System.currentTimeMillis();


                            // Only the first pose is smoothed and published; the other poses are
                            // used only in the upright test.
                            float[][] keyPoints = SegmentBuffers.getInstance().getPoses();
                            float[] keyPoint = keyPoints[0];
                            // array() exposes the key point buffer's backing float array, so
                            // writes into output reach every holder of keypointBuffer directly.
                            float[] output = SegmentBuffers.getInstance().keypointBuffer.array();
                            boolean singlePortrait = portraitNum == 1;
                            // A provisional value that the loop below overrides when no pose is
                            // upright.
                            fabbyDetected = singlePortrait;

                            // Check whether any portrait stands upright
                            for (int i = 0; i < portraitNum; i++) {
                                // The loop ends with fabbyDetected true exactly when portraitNum
                                // is 1 and that pose is upright. With 0 portraits the loop never
                                // runs and the provisional false stands. With 2 or more,
                                // singlePortrait is false whatever isUpright returns.
                                if (isUpright(keyPoints[i])) {
                                    fabbyDetected = singlePortrait;
                                    break;
                                }
                                // Reached only when no pose up to the last one passed isUpright,
                                // forcing false.
                                if(i == portraitNum - 1) fabbyDetected = false;
                            }

                            FabbyLog.debug(" hasFabby: " + fabbyDetected + " portraitNum: " + portraitNum);
                            // Detected frame: the score rises, then points are either published
                            // unsmoothed while warming up or, once running is set, smoothed
                            // against the references.
                            if (fabbyDetected) {
                                // Clamped to 100.45, which is what 98 steps of 1.025 reach from
                                // zero; climbing past 100 is what later switches
                                // SegmentBuffers.running on.
                                score = max(0f, min(100.45f, score + 1.025f));
                                /*
                                 * missCount is cleared when a fabby is detected.
                                 */

                                missCount = 0;

                                // The per-frame jump lists are rebuilt from nothing; the nose
                                // never records large jumps, so noseRects is not cleared here.
                                earRects.clear();
                                shoulderRects.clear();
                                hipRects.clear();
                                ankleRects.clear();

                                // One scratch list is reused for every Detection built below and
                                // is cleared before each use.
                                List<Float> valsList = new ArrayList<>();

                                // Key point drawing follows the debug switch only while a portrait
                                // is detected; the branch for frames without one turns it off.
                                BodyReshapeFilter.drawKeyPoints = BodyReshapeFilter.enableDebug;

                                // Indices come from PortraitEngine.KeyPoint, so each named value
                                // reads one slot of the first pose's flat array.
                                float nose_x = keyPoint[PortraitEngine.KeyPoint.Nose_X.getKeypointIndex()];
                                float nose_y = keyPoint[PortraitEngine.KeyPoint.Nose_Y.getKeypointIndex()];
                                float l_ear_x = keyPoint[PortraitEngine.KeyPoint.L_Ear_X.getKeypointIndex()];
                                float l_ear_y = keyPoint[PortraitEngine.KeyPoint.L_Ear_Y.getKeypointIndex()];
                                float r_ear_x = keyPoint[PortraitEngine.KeyPoint.R_Ear_X.getKeypointIndex()];
                                float r_ear_y = keyPoint[PortraitEngine.KeyPoint.R_Ear_Y.getKeypointIndex()];
                                FabbyLog.debug( " l_ear_x: " + l_ear_x + " l_ear_y: " + l_ear_y + " r_ear_x: " + r_ear_x + " r_ear_y: " + r_ear_y);

                                float neck_x = keyPoint[PortraitEngine.KeyPoint.Neck_X.getKeypointIndex()];
                                float neck_y = keyPoint[PortraitEngine.KeyPoint.Neck_Y.getKeypointIndex()];
                                FabbyLog.debug( " nose_x: " + nose_x + " nose_y: " + nose_y + " neck_x: " + neck_x + " neck_y: " + neck_y);

                                // "start" reads the right-side point and "end" the left-side one.
                                // This pairing is the slot order kept in every reference array and
                                // in the published output.
                                float sho_start_x = keyPoint[PortraitEngine.KeyPoint.R_Sho_X.getKeypointIndex()];
                                float sho_end_x = keyPoint[PortraitEngine.KeyPoint.L_Sho_X.getKeypointIndex()];
                                float sho_start_y = keyPoint[PortraitEngine.KeyPoint.R_Sho_Y.getKeypointIndex()];
                                float sho_end_y = keyPoint[PortraitEngine.KeyPoint.L_Sho_Y.getKeypointIndex()];
                                FabbyLog.debug( " sho_start_x: " + sho_start_x + " sho_end_x: " + sho_end_x + " sho_start_y: " + sho_start_y + " sho_end_y: " + sho_end_y);

                                // Neck, elbow and wrist values are only logged; none of them
                                // reaches the references or the output.
                                float elb_start_x = keyPoint[PortraitEngine.KeyPoint.R_Elb_X.getKeypointIndex()];
                                float elb_end_x = keyPoint[PortraitEngine.KeyPoint.L_Elb_X.getKeypointIndex()];
                                float elb_start_y = keyPoint[PortraitEngine.KeyPoint.R_Elb_Y.getKeypointIndex()];
                                float elb_end_y = keyPoint[PortraitEngine.KeyPoint.L_Elb_Y.getKeypointIndex()];
                                FabbyLog.debug( " elb_start_x: " + elb_start_x + " elb_end_x: " + elb_end_x + " elb_start_y: " + elb_start_y + " elb_end_y: " + elb_end_y);

                                float wr_start_x = keyPoint[PortraitEngine.KeyPoint.R_Wr_X.getKeypointIndex()];
                                float wr_end_x = keyPoint[PortraitEngine.KeyPoint.L_Wr_X.getKeypointIndex()];
                                float wr_start_y = keyPoint[PortraitEngine.KeyPoint.R_Wr_Y.getKeypointIndex()];
                                float wr_end_y = keyPoint[PortraitEngine.KeyPoint.L_Wr_Y.getKeypointIndex()];
                                FabbyLog.debug( " wr_start_x: " + wr_start_x + " wr_end_x: " + wr_end_x + " wr_start_y: " + wr_start_y + " wr_end_y: " + wr_end_y);

                                float hip_start_x = keyPoint[PortraitEngine.KeyPoint.R_Hip_X.getKeypointIndex()];
                                float hip_end_x = keyPoint[PortraitEngine.KeyPoint.L_Hip_X.getKeypointIndex()];
                                float hip_start_y = keyPoint[PortraitEngine.KeyPoint.R_Hip_Y.getKeypointIndex()];
                                float hip_end_y = keyPoint[PortraitEngine.KeyPoint.L_Hip_Y.getKeypointIndex()];
                                FabbyLog.debug( " hip_start_x: " + hip_start_x + " hip_end_x: " + hip_end_x + " hip_start_y: " + hip_start_y + " hip_end_y: " + hip_end_y);

                                // Only the two knee x values are published, and they are never
                                // smoothed; the knee y values are read only for the log.
                                float knee_start_x = keyPoint[PortraitEngine.KeyPoint.R_Knee_X.getKeypointIndex()];
                                float knee_end_x = keyPoint[PortraitEngine.KeyPoint.L_Knee_X.getKeypointIndex()];
                                float knee_start_y = keyPoint[PortraitEngine.KeyPoint.R_Knee_Y.getKeypointIndex()];
                                float knee_end_y = keyPoint[PortraitEngine.KeyPoint.L_Knee_Y.getKeypointIndex()];
                                FabbyLog.debug( " knee_start_x: " + knee_start_x + " knee_end_x: " + knee_end_x + " knee_start_y: " + knee_start_y + " knee_end_y: " + knee_end_y);

                                float ank_start_x = keyPoint[PortraitEngine.KeyPoint.R_Ank_X.getKeypointIndex()];
                                float ank_end_x = keyPoint[PortraitEngine.KeyPoint.L_Ank_X.getKeypointIndex()];
                                float ank_start_y = keyPoint[PortraitEngine.KeyPoint.R_Ank_Y.getKeypointIndex()];
                                float ank_end_y = keyPoint[PortraitEngine.KeyPoint.L_Ank_Y.getKeypointIndex()];
                                FabbyLog.debug( " ank_start_x: " + ank_start_x + " ank_end_x: " + ank_end_x + " ank_start_y: " + ank_start_y + " ank_end_y: " + ank_end_y);

                                // On the first detected frame after a segment mode change, the
                                // values are taken as reported with no substitution from
                                // references built under the old mode. lastSegmentMode starts at
                                // 0, so a first mode other than 0 also skips substitution once.
                                if(lastSegmentMode != segmentMode) {
                                    lastSegmentMode = segmentMode;
                                } else {
                                    // A coordinate below 0.0001 or above 1 is treated as unusable
                                    // and replaced by its stored reference; for example, a nose_x
                                    // of 0 or 1.2 becomes noseRef[0], which is 0 while the
                                    // references are fresh.
                                    nose_x = (nose_x < 0.0001f || nose_x > 1f) ? noseRef[0] : nose_x;
                                    nose_y = (nose_y < 0.0001f || nose_y > 1f) ? noseRef[1] : nose_y;
                                    l_ear_x = (l_ear_x < 0.0001f || l_ear_x > 1f) ? earRef[0] : l_ear_x;
                                    l_ear_y = (l_ear_y < 0.0001f || l_ear_y > 1f) ? earRef[1] : l_ear_y;
                                    r_ear_x = (r_ear_x < 0.0001f || r_ear_x > 1f) ? earRef[2] : r_ear_x;
                                    r_ear_y = (r_ear_y < 0.0001f || r_ear_y > 1f) ? earRef[3] : r_ear_y;
                                    sho_start_x = (sho_start_x < 0.0001f || sho_start_x > 1f) ? shoulderRef[0] : sho_start_x;
                                    sho_start_y = (sho_start_y < 0.0001f || sho_start_y > 1f) ? shoulderRef[1] : sho_start_y;
                                    sho_end_x = (sho_end_x < 0.0001f || sho_end_x > 1f) ? shoulderRef[2] : sho_end_x;
                                    sho_end_y = (sho_end_y < 0.0001f || sho_end_y > 1f) ? shoulderRef[3] : sho_end_y;
                                    hip_start_x = (hip_start_x < 0.0001f || hip_start_x > 1f) ? hipRef[0] : hip_start_x;
                                    hip_start_y = (hip_start_y < 0.0001f || hip_start_y > 1f) ? hipRef[1] : hip_start_y;
                                    hip_end_x = (hip_end_x < 0.0001f || hip_end_x > 1f) ? hipRef[2] : hip_end_x;
                                    hip_end_y = (hip_end_y < 0.0001f || hip_end_y > 1f) ? hipRef[3] : hip_end_y;
                                    // Ankle values are checked only against the lower bound, so an
                                    // ankle coordinate above 1 is kept as reported.
                                    ank_start_x = (ank_start_x < 0.0001f) ? ankleRef[0] : ank_start_x;
                                    ank_start_y = (ank_start_y < 0.0001f) ? ankleRef[1] : ank_start_y;
                                    ank_end_x = (ank_end_x < 0.0001f) ? ankleRef[2] : ank_end_x;
                                    ank_end_y = (ank_end_y < 0.0001f) ? ankleRef[3] : ank_end_y;
                                }

                                // Working copies of the five groups, in the same slot order as
                                // their reference arrays. Smoothing edits these copies, and the
                                // warm-up branch copies them straight into the references.
                                float[] noseArray = {nose_x, nose_y};
                                float[] earArray = {l_ear_x, l_ear_y, r_ear_x, r_ear_y};
                                float[] shoArray = {sho_start_x, sho_start_y, sho_end_x, sho_end_y};
                                float[] hipArray = {hip_start_x, hip_start_y, hip_end_x, hip_end_y};
                                float[] ankArray = {ank_start_x, ank_start_y, ank_end_x, ank_end_y};
                                // running is set only after the score first passes 100, and it is
                                // cleared on any frame without a detection. Smoothing therefore
                                // applies only during an unbroken detected run; otherwise the last
                                // else branch publishes unsmoothed values.
                                if (SegmentBuffers.getInstance().running == fabbyDetected) {
                                    // hasChanged is shared by all five groups and never reset
                                    // between them. Once any group moves, every later group
                                    // reaches its commit step and the output is rewritten.
                                    boolean hasChanged = false;
                                    // One pass for the nose pair. Worked example: nose (0.50,
                                    // 0.40) against reference (0.40, 0.40) is 0.1 apart, inside
                                    // (0.066, 0.3]. x differs by 0.1 and becomes 0.45, y differs
                                    // by 0 and stays, and the reference becomes (0.45, 0.40).
                                    for (int i = 0; i < noseArray.length; i += 2) {
                                        double distance = logRectDistance("nose",
                                                noseArray[i], noseArray[i + 1],
                                                noseRef[i], noseRef[i + 1]);
                                        // Moderate jumps are damped by halving the gap on each
                                        // axis that differs by more than 0.066. A distance of
                                        // 0.066 or less counts as no movement at all.
                                        if (distance > 0.066f && distance <= 0.3f) {
                                            if (exceedsOffset(noseArray[i], noseRef[i], 0.066f)) {
                                                noseArray[i] = (noseArray[i] + noseRef[i]) * 0.5f;
                                                FabbyLog.debug( "---------x--NoseRect---------");
                                            }
                                            if (exceedsOffset(noseArray[i + 1], noseRef[i + 1], 0.066f)) {
                                                noseArray[i + 1] = (noseArray[i + 1] + noseRef[i + 1]) * 0.5f;
                                                FabbyLog.debug( "---------y--NoseRect---------");
                                            }
                                            hasChanged = true;
                                        } else if (distance > 0.3f) {
                                            hasChanged = true;
                                        }
                                    }
                                    // Committed values become both the published locals and the
                                    // reference that the next frame compares against.
                                    if (hasChanged) {
                                        nose_x = noseArray[0];
                                        nose_y = noseArray[1];
                                        System.arraycopy(noseArray, 0, noseRef, 0, noseArray.length);
                                    }

                                    // Counts every coordinate across ears, shoulders, hips and
                                    // ankles that moved more than 0.3 on its own axis; a total
                                    // above 2 switches publishing to the stepped path further
                                    // down.
                                    int countExceedsOffsetElementNum = 0;
                                    String label = null;
                                    // Two passes: i = 0 compares the left ear's (x, y) pair with
                                    // earRef[0..1], and i = 2 compares the right ear's pair with
                                    // earRef[2..3].
                                    for (int i = 0; i < earArray.length; i += 2) {
                                        double distance = logRectDistance("ear",
                                                earArray[i], earArray[i + 1],
                                                earRef[i], earRef[i + 1]);
                                        if (distance > 0.066f && distance <= 0.3f) {
                                            if (exceedsOffset(earArray[i], earRef[i], 0.066f)) {
                                                earArray[i] = (earArray[i] + earRef[i]) * 0.5f;
                                                FabbyLog.debug( "---------x--EarRect---------");
                                            }
                                            if (exceedsOffset(earArray[i + 1], earRef[i + 1], 0.066f)) {
                                                earArray[i + 1] = (earArray[i + 1] + earRef[i + 1]) * 0.5f;
                                                FabbyLog.debug( "---------y--EarRect---------");
                                            }
                                            hasChanged = true;
                                        } else if (distance > 0.3f) {
                                            FabbyLog.debug( "---------max--EarRect---------");
                                            // A large jump is recorded per axis, only where that
                                            // axis alone exceeds 0.3. For example, left ear (0.8,
                                            // 0.3) against (0.4, 0.3) is 0.4 apart and records
                                            // l_ear_x with 0.8 and 0.4, while the unchanged y
                                            // records nothing. A diagonal jump over 0.3 with both
                                            // axes within 0.3 records nothing, so the reference
                                            // later jumps straight to the new point.
                                            if (exceedsOffset(earArray[i], earRef[i], 0.3f)) {
                                                FabbyLog.debug( "-----x----max--EarRect---------");
                                                valsList.clear();
                                                if (i == 0) {
                                                    label = "l_ear_x";
                                                    countExceedsOffsetElementNum++;
                                                } else if (i == 2) {
                                                    label = "r_ear_x";
                                                    countExceedsOffsetElementNum++;
                                                }
                                                // New value first, reference second; the stepped
                                                // path below reads them back in this order.
                                                valsList.add(earArray[i]);
                                                valsList.add(earRef[i]);
                                                earRects.add(new Detection(label, valsList));
                                            }
                                            if (exceedsOffset(earArray[i + 1], earRef[i + 1], 0.3f)) {
                                                FabbyLog.debug( "-----y----max--EarRect---------");
                                                valsList.clear();
                                                if (i == 0) {
                                                    label = "l_ear_y";
                                                    countExceedsOffsetElementNum++;
                                                } else if (i == 2) {
                                                    label = "r_ear_y";
                                                    countExceedsOffsetElementNum++;
                                                }
                                                valsList.add(earArray[i + 1]);
                                                valsList.add(earRef[i + 1]);
                                                earRects.add(new Detection(label, valsList));
                                            }
                                            hasChanged = true;
                                        }
                                    }
                                    if (hasChanged) {
                                        int earRectSize = earRects.size();
                                        // The ear reference is committed when no ear axis jumped
                                        // far (moderate-branch midpoints included) or when more
                                        // than two did. With one or two far-moved axes, the
                                        // reference is held and the locals keep the unsmoothed
                                        // values.
                                        if (earRectSize > 2 || earRectSize == 0) {
                                            System.arraycopy(earArray, 0, earRef, 0, earArray.length);
                                            l_ear_x = earArray[0];
                                            l_ear_y = earArray[1];
                                            r_ear_x = earArray[2];
                                            r_ear_y = earArray[3];
                                        }
                                    }

                                    // Shoulders follow the ear rules for the right (start) and
                                    // left (end) points: halving for moderate jumps, and per-axis
                                    // Detection records for jumps above 0.3.
                                    for (int i = 0; i < shoArray.length; i += 2) {
                                        double distance = logRectDistance("sho",
                                                shoArray[i], shoArray[i + 1],
                                                shoulderRef[i], shoulderRef[i + 1]);
                                        if (distance > 0.066f && distance <= 0.3f) {
                                            if (exceedsOffset(shoArray[i], shoulderRef[i], 0.066f)) {
                                                shoArray[i] = (shoArray[i] + shoulderRef[i]) * 0.5f;
                                                FabbyLog.debug( "---------x--ShoRect---------");
                                            }
                                            if (exceedsOffset(shoArray[i + 1], shoulderRef[i + 1], 0.066f)) {
                                                shoArray[i + 1] = (shoArray[i + 1] + shoulderRef[i + 1]) * 0.5f;
                                                FabbyLog.debug( "---------y--ShoRect---------");
                                            }

                                            hasChanged = true;
                                        } else if (distance > 0.3f) {
                                            FabbyLog.debug( "---------max--ShoRect---------");
                                            if (exceedsOffset(shoArray[i], shoulderRef[i], 0.3f)) {
                                                FabbyLog.debug( "-----x----max--ShoRect---------");
                                                valsList.clear();
                                                if (i == 0) {
                                                    label = "sho_start_x";
                                                    countExceedsOffsetElementNum++;
                                                } else if (i == 2) {
                                                    label = "sho_end_x";
                                                    countExceedsOffsetElementNum++;
                                                }
                                                valsList.add(shoArray[i]);
                                                valsList.add(shoulderRef[i]);
                                                shoulderRects.add(new Detection(label, valsList));
                                            }
                                            if (exceedsOffset(shoArray[i + 1], shoulderRef[i + 1], 0.3f)) {
                                                FabbyLog.debug( "-----y----max--ShoRect---------");
                                                valsList.clear();
                                                if (i == 0) {
                                                    label = "sho_start_y";
                                                    countExceedsOffsetElementNum++;
                                                } else if (i == 2) {
                                                    label = "sho_end_y";
                                                    countExceedsOffsetElementNum++;
                                                }
                                                valsList.add(shoArray[i + 1]);
                                                valsList.add(shoulderRef[i + 1]);
                                                shoulderRects.add(new Detection(label, valsList));
                                            }
                                            hasChanged = true;
                                        }
                                    }
                                    if (hasChanged) {
                                        int shoulderRectSize = shoulderRects.size();
                                        // As with the ears, one or two far-moved shoulder axes
                                        // hold back shoulderRef for this frame, and the locals
                                        // stay unsmoothed.
                                        if (shoulderRectSize > 2 || shoulderRectSize == 0) {
                                            System.arraycopy(shoArray, 0, shoulderRef, 0, shoArray.length);
                                            sho_start_x = shoArray[0];
                                            sho_start_y = shoArray[1];
                                            sho_end_x = shoArray[2];
                                            sho_end_y = shoArray[3];
                                        }
                                    }

                                    // Hips follow the same rules, except that the moderate branch
                                    // requires a distance strictly below 0.3.
                                    for (int i = 0; i < hipArray.length; i += 2) {
                                        double distance = logRectDistance("hip",
                                                hipArray[i], hipArray[i + 1],
                                                hipRef[i], hipRef[i + 1]);
                                        if (distance > 0.066f && distance < 0.3f) {
                                            if (exceedsOffset(hipArray[i], hipRef[i], 0.066f)) {
                                                hipArray[i] = (hipArray[i] + hipRef[i]) * 0.5f;
                                                FabbyLog.debug( "---------x--HipRect---------");
                                            }
                                            if (exceedsOffset(hipArray[i + 1], hipRef[i + 1], 0.066f)) {
                                                hipArray[i + 1] = (hipArray[i + 1] + hipRef[i + 1]) * 0.5f;
                                                FabbyLog.debug( "---------y--HipRect---------");
                                            }
                                            hasChanged = true;
                                        } else if (distance > 0.3f) {
                                            FabbyLog.debug( "---------max--HipRect---------");
                                            if (exceedsOffset(hipArray[i], hipRef[i], 0.3f)) {
                                                FabbyLog.debug( "-----x----max--HipRect---------");
                                                valsList.clear();
                                                if (i == 0) {
                                                    label = "hip_start_x";
                                                    countExceedsOffsetElementNum++;
                                                } else if (i == 2) {
                                                    label = "hip_end_x";
                                                    countExceedsOffsetElementNum++;
                                                }
                                                valsList.add(hipArray[i]);
                                                valsList.add(hipRef[i]);
                                                hipRects.add(new Detection(label, valsList));
                                            }
                                            if (exceedsOffset(hipArray[i + 1], hipRef[i + 1], 0.3f)) {
                                                FabbyLog.debug( "-----y----max--HipRect---------");
                                                valsList.clear();
                                                if (i == 0) {
                                                    label = "hip_start_y";
                                                    countExceedsOffsetElementNum++;
                                                } else if (i == 2) {
                                                    label = "hip_end_y";
                                                    countExceedsOffsetElementNum++;
                                                }
                                                valsList.add(hipArray[i + 1]);
                                                valsList.add(hipRef[i + 1]);
                                                hipRects.add(new Detection(label, valsList));
                                            }
                                            hasChanged = true;
                                        }
                                    }
                                    if (hasChanged) {
                                        int hipRectSize = hipRects.size();
                                        if (hipRectSize > 2 || hipRectSize == 0) {
                                            System.arraycopy(hipArray, 0, hipRef, 0, hipArray.length);
                                            hip_start_x = hipArray[0];
                                            hip_start_y = hipArray[1];
                                            hip_end_x = hipArray[2];
                                            hip_end_y = hipArray[3];
                                        }
                                    }

                                    // Ankles follow the hip rules, applied to the ankle values
                                    // after the lower-bound substitution.
                                    for (int i = 0; i < ankArray.length; i += 2) {
                                        double distance = logRectDistance("ank",
                                                ankArray[i], ankArray[i + 1],
                                                ankleRef[i], ankleRef[i + 1]);
                                        if (distance > 0.066f && distance < 0.3f) {
                                            if (exceedsOffset(ankArray[i], ankleRef[i], 0.066f)) {
                                                ankArray[i] = (ankArray[i] + ankleRef[i]) * 0.5f;
                                                FabbyLog.debug( "---------x--AnkRect---------");
                                            }
                                            if (exceedsOffset(ankArray[i + 1], ankleRef[i + 1], 0.066f)) {
                                                ankArray[i + 1] = (ankArray[i + 1] + ankleRef[i + 1]) * 0.5f;
                                                FabbyLog.debug( "---------y--AnkRect---------");
                                            }
                                            hasChanged = true;
                                        } else if (distance > 0.3f) {
                                            FabbyLog.debug( "---------max--AnkRect---------");
                                            if (exceedsOffset(ankArray[i], ankleRef[i], 0.3f)) {
                                                FabbyLog.debug( "-----x----max--AnkRect---------");
                                                valsList.clear();
                                                if (i == 0) {
                                                    label = "ank_start_x";
                                                    countExceedsOffsetElementNum++;
                                                } else if (i == 2) {
                                                    label = "ank_end_x";
                                                    countExceedsOffsetElementNum++;
                                                }
                                                valsList.add(ankArray[i]);
                                                valsList.add(ankleRef[i]);
                                                ankleRects.add(new Detection(label, valsList));
                                            }
                                            if (exceedsOffset(ankArray[i + 1], ankleRef[i + 1], 0.3f)) {
                                                FabbyLog.debug( "-----y----max--AnkRect---------");
                                                valsList.clear();
                                                if (i == 0) {
                                                    label = "ank_start_y";
                                                    countExceedsOffsetElementNum++;
                                                } else if (i == 2) {
                                                    label = "ank_end_y";
                                                    countExceedsOffsetElementNum++;
                                                }
                                                valsList.add(ankArray[i + 1]);
                                                valsList.add(ankleRef[i + 1]);
                                                ankleRects.add(new Detection(label, valsList));
                                            }
                                            hasChanged = true;
                                        }
                                    }
                                    // One or two far-moved ankle axes hold back ankleRef for this
                                    // frame, just as in the other groups.
                                    if (hasChanged) {
                                        int ankleRectSize = ankleRects.size();
                                        if (ankleRectSize > 2 || ankleRectSize == 0) {
                                            System.arraycopy(ankArray, 0, ankleRef, 0, ankArray.length);
                                            ank_start_x = ankArray[0];
                                            ank_start_y = ankArray[1];
                                            ank_end_x = ankArray[2];
                                            ank_end_y = ankArray[3];
                                        }
                                    }


                                    // With more than two far-moved axes overall, the output is
                                    // rewritten four times in one turn. Each pass moves a group's
                                    // lone far-moved axis a further quarter of the way from its
                                    // reference toward its new value.
                                    if (countExceedsOffsetElementNum > 2) {
                                        // Worked example: reference 0.2 and new value 0.6 give a
                                        // gap of 0.4, so passes i = 0 to 3 publish 0.3, 0.4, 0.5
                                        // and 0.6. The last pass always lands on the new value and
                                        // leaves it as the reference.
                                        for (int i = 0; i < 4; i++) {
                                            // Only a group with exactly one recorded axis is
                                            // stepped. A group with two keeps its unsmoothed
                                            // locals and held reference, and a group with more
                                            // than two was already committed above.
                                            if (earRects.size() > 0 && earRects.size() < 2) {
                                                for (int j = 0; j < earRects.size(); j++) {
                                                    Detection earRect = earRects.get(j);
                                                    if ("l_ear_x".equals(earRect.label)) {
                                                        // The gap is taken as an absolute value, and the
                                                        // comparison below decides whether to step up or
                                                        // down from the reference, so the result moves
                                                        // toward the new value in either direction.
                                                        float earRectStartX_DiffValue = abs(earRect.scores.get(0) - earRect.scores.get(1));
                                                        if (earRect.scores.get(0) > earRect.scores.get(1)) {
                                                            l_ear_x = earRect.scores.get(1)
                                                                    + earRectStartX_DiffValue * 0.25f * (1 + i);
                                                            earRef[0] = l_ear_x;
                                                        } else {
                                                            l_ear_x = earRect.scores.get(1)
                                                                    - earRectStartX_DiffValue * 0.25f * (1 + i);
                                                            earRef[0] = l_ear_x;
                                                        }
                                                    } else if ("r_ear_x".equals(earRect.label)) {
                                                        float earRectEndX_DiffValue = abs(earRect.scores.get(0) - earRect.scores.get(1));
                                                        if (earRect.scores.get(0) > earRect.scores.get(1)) {
                                                            r_ear_x = earRect.scores.get(1)
                                                                    + earRectEndX_DiffValue * 0.25f * (1 + i);
                                                            earRef[2] = r_ear_x;
                                                        } else {
                                                            r_ear_x = earRect.scores.get(1)
                                                                    - earRectEndX_DiffValue * 0.25f * (1 + i);
                                                            earRef[2] = r_ear_x;
                                                        }
                                                    } else if ("l_ear_y".equals(earRect.label)) {
                                                        float earRectStartY_DiffValue = abs(earRect.scores.get(0) - earRect.scores.get(1));
                                                        if (earRect.scores.get(0) > earRect.scores.get(1)) {
                                                            l_ear_y = earRect.scores.get(1)
                                                                    + earRectStartY_DiffValue * 0.25f * (1 + i);
                                                            earRef[1] = l_ear_y;
                                                        } else {
                                                            l_ear_y = earRect.scores.get(1)
                                                                    - earRectStartY_DiffValue * 0.25f * (1 + i);
                                                            earRef[1] = l_ear_y;
                                                        }
                                                    } else if ("r_ear_y".equals(earRect.label)) {
                                                        float earRectEndY_DiffValue = abs(earRect.scores.get(0) - earRect.scores.get(1));
                                                        if (earRect.scores.get(0) > earRect.scores.get(1)) {
                                                            r_ear_y = earRect.scores.get(1)
                                                                    + earRectEndY_DiffValue * 0.25f * (1 + i);
                                                            earRef[3] = r_ear_y;
                                                        } else {
                                                            r_ear_y = earRect.scores.get(1)
                                                                    - earRectEndY_DiffValue * 0.25f * (1 + i);
                                                            earRef[3] = r_ear_y;
                                                        }
                                                    }
                                                }
                                            }

                                            // Same quarter stepping for a lone far-moved shoulder
                                            // axis, written back into shoulderRef on each pass.
                                            if (shoulderRects.size() > 0 && shoulderRects.size() < 2) {
                                                for (int j = 0; j < shoulderRects.size(); j++) {
                                                    Detection shoulderRect = shoulderRects.get(j);
                                                    if ("sho_start_x".equals(shoulderRect.label)) {
                                                        float shoRectStartX_DiffValue = abs(shoulderRect.scores.get(0) - shoulderRect.scores.get(1));
                                                        if (shoulderRect.scores.get(0) > shoulderRect.scores.get(1)) {
                                                            sho_start_x = shoulderRect.scores.get(1)
                                                                    + shoRectStartX_DiffValue * 0.25f * (1 + i);
                                                            shoulderRef[0] = sho_start_x;
                                                        } else {
                                                            sho_start_x = shoulderRect.scores.get(1)
                                                                    - shoRectStartX_DiffValue * 0.25f * (1 + i);
                                                            shoulderRef[0] = sho_start_x;
                                                        }
                                                    } else if ("sho_end_x".equals(shoulderRect.label)) {
                                                        float shoRectEndX_DiffValue = abs(shoulderRect.scores.get(0) - shoulderRect.scores.get(1));
                                                        if (shoulderRect.scores.get(0) > shoulderRect.scores.get(1)) {
                                                            sho_end_x = shoulderRect.scores.get(1)
                                                                    + shoRectEndX_DiffValue * 0.25f * (1 + i);
                                                            shoulderRef[2] = sho_end_x;
                                                        } else {
                                                            sho_end_x = shoulderRect.scores.get(1)
                                                                    - shoRectEndX_DiffValue * 0.25f * (1 + i);
                                                            shoulderRef[2] = sho_end_x;
                                                        }

                                                    } else if ("sho_start_y".equals(shoulderRect.label)) {
                                                        float shoRectStartY_DiffValue = abs(shoulderRect.scores.get(0) - shoulderRect.scores.get(1));
                                                        if (shoulderRect.scores.get(0) > shoulderRect.scores.get(1)) {
                                                            sho_start_y = shoulderRect.scores.get(1)
                                                                    + shoRectStartY_DiffValue * 0.25f * (1 + i);
                                                            shoulderRef[1] = sho_start_y;
                                                        } else {
                                                            sho_start_y = shoulderRect.scores.get(1)
                                                                    - shoRectStartY_DiffValue * 0.25f * (1 + i);
                                                            shoulderRef[1] = sho_start_y;
                                                        }
                                                    } else if ("sho_end_y".equals(shoulderRect.label)) {
                                                        float shoRectEndY_DiffValue = abs(shoulderRect.scores.get(0) - shoulderRect.scores.get(1));
                                                        if (shoulderRect.scores.get(0) > shoulderRect.scores.get(1)) {
                                                            sho_end_y = shoulderRect.scores.get(1)
                                                                    + shoRectEndY_DiffValue * 0.25f * (1 + i);
                                                            shoulderRef[3] = sho_end_y;
                                                        } else {
                                                            sho_end_y = shoulderRect.scores.get(1)
                                                                    - shoRectEndY_DiffValue * 0.25f * (1 + i);
                                                            shoulderRef[3] = sho_end_y;
                                                        }
                                                    }
                                                }
                                            }

                                            // Same quarter stepping for a lone far-moved hip axis,
                                            // written back into hipRef on each pass.
                                            if (hipRects.size() > 0 && hipRects.size() < 2) {
                                                for (int j = 0; j < hipRects.size(); j++) {
                                                    Detection hipRect = hipRects.get(j);
                                                    if ("hip_start_x".equals(hipRect.label)) {
                                                        float hipRectStartX_DiffValue = abs(hipRect.scores.get(0) - hipRect.scores.get(1));
                                                        if (hipRect.scores.get(0) > hipRect.scores.get(1)) {
                                                            hip_start_x = hipRect.scores.get(1)
                                                                    + hipRectStartX_DiffValue * 0.25f * (1 + i);
                                                            hipRef[0] = hip_start_x;
                                                        } else {
                                                            hip_start_x = hipRect.scores.get(1)
                                                                    - hipRectStartX_DiffValue * 0.25f * (1 + i);
                                                            hipRef[0] = hip_start_x;
                                                        }
                                                    } else if ("hip_end_x".equals(hipRect.label)) {
                                                        float hipRectEndX_DiffValue = abs(hipRect.scores.get(0) - hipRect.scores.get(1));
                                                        if (hipRect.scores.get(0) > hipRect.scores.get(1)) {
                                                            hip_end_x = hipRect.scores.get(1)
                                                                    + hipRectEndX_DiffValue * 0.25f * (1 + i);
                                                            hipRef[2] = hip_end_x;
                                                        } else {
                                                            hip_end_x = hipRect.scores.get(1)
                                                                    - hipRectEndX_DiffValue * 0.25f * (1 + i);
                                                            hipRef[2] = hip_end_x;
                                                        }
                                                    } else if ("hip_start_y".equals(hipRect.label)) {
                                                        float hipRectStartY_DiffValue = abs(hipRect.scores.get(0) - hipRect.scores.get(1));
                                                        if (hipRect.scores.get(0) > hipRect.scores.get(1)) {
                                                            hip_start_y = hipRect.scores.get(1)
                                                                    + hipRectStartY_DiffValue * 0.25f * (1 + i);
                                                            hipRef[1] = hip_start_y;
                                                        } else {
                                                            hip_start_y = hipRect.scores.get(1)
                                                                    - hipRectStartY_DiffValue * 0.25f * (1 + i);
                                                            hipRef[1] = hip_start_y;
                                                        }
                                                    } else if ("hip_end_y".equals(hipRect.label)) {
                                                        float hipRectEndY_DiffValue = abs(hipRect.scores.get(0) - hipRect.scores.get(1));
                                                        if (hipRect.scores.get(0) > hipRect.scores.get(1)) {
                                                            hip_end_y = hipRect.scores.get(1)
                                                                    + hipRectEndY_DiffValue * 0.25f * (1 + i);
                                                            hipRef[3] = hip_end_y;
                                                        } else {
                                                            hip_end_y = hipRect.scores.get(1)
                                                                    - hipRectEndY_DiffValue * 0.25f * (1 + i);
                                                            hipRef[3] = hip_end_y;
                                                        }
                                                    }
                                                }
                                            }

                                            // Same quarter stepping for a lone far-moved ankle
                                            // axis, written back into ankleRef on each pass.
                                            if (ankleRects.size() > 0 && ankleRects.size() < 2) {
                                                for (int j = 0; j < ankleRects.size(); j++) {
                                                    Detection ankleRect = ankleRects.get(j);
                                                    if ("ank_start_x".equals(ankleRect.label)) {
                                                        float ankRectStartX_DiffValue = abs(ankleRect.scores.get(0) - ankleRect.scores.get(1));
                                                        if (ankleRect.scores.get(0) > ankleRect.scores.get(1)) {
                                                            ank_start_x = ankleRect.scores.get(1)
                                                                    + ankRectStartX_DiffValue * 0.25f * (1 + i);
                                                            ankleRef[0] = ank_start_x;
                                                        } else {
                                                            ank_start_x = ankleRect.scores.get(1)
                                                                    - ankRectStartX_DiffValue * 0.25f * (1 + i);
                                                            ankleRef[0] = ank_start_x;
                                                        }
                                                    } else if ("ank_end_x".equals(ankleRect.label)) {
                                                        float ankRectEndX_DiffValue = abs(ankleRect.scores.get(0) - ankleRect.scores.get(1));
                                                        if (ankleRect.scores.get(0) > ankleRect.scores.get(1)) {
                                                            ank_end_x = ankleRect.scores.get(1)
                                                                    + ankRectEndX_DiffValue * 0.25f * (1 + i);
                                                            ankleRef[2] = ank_end_x;
                                                        } else {
                                                            ank_end_x = ankleRect.scores.get(1)
                                                                    - ankRectEndX_DiffValue * 0.25f * (1 + i);
                                                            ankleRef[2] = ank_end_x;
                                                        }
                                                    } else if ("ank_start_y".equals(ankleRect.label)) {
                                                        float ankRectStartY_DiffValue = abs(ankleRect.scores.get(0) - ankleRect.scores.get(1));
                                                        if (ankleRect.scores.get(0) > ankleRect.scores.get(1)) {
                                                            ank_start_y = ankleRect.scores.get(1)
                                                                    + ankRectStartY_DiffValue * 0.25f * (1 + i);
                                                            ankleRef[1] = ank_start_y;
                                                        } else {
                                                            ank_start_y = ankleRect.scores.get(1)
                                                                    - ankRectStartY_DiffValue * 0.25f * (1 + i);
                                                            ankleRef[1] = ank_start_y;
                                                        }
                                                    } else if ("ank_end_y".equals(ankleRect.label)) {
                                                        float ankRectEndY_DiffValue = abs(ankleRect.scores.get(0) - ankleRect.scores.get(1));
                                                        if (ankleRect.scores.get(0) > ankleRect.scores.get(1)) {
                                                            ank_end_y = ankleRect.scores.get(1)
                                                                    + ankRectEndY_DiffValue * 0.25f * (1 + i);
                                                            ankleRef[3] = ank_end_y;
                                                        } else {
                                                            ank_end_y = ankleRect.scores.get(1)
                                                                    - ankRectEndY_DiffValue * 0.25f * (1 + i);
                                                            ankleRef[3] = ank_end_y;
                                                        }
                                                    }
                                                }
                                            }

                                            // Twenty values in a fixed order: nose, left ear,
                                            // right ear, right then left shoulder, right then left
                                            // hip, the two knee x values, then right and left
                                            // ankle.
                                            float[] outputPoints = {
                                                    nose_x, nose_y,
                                                    l_ear_x, l_ear_y, r_ear_x, r_ear_y,
                                                    sho_start_x, sho_start_y,
                                                    sho_end_x, sho_end_y, hip_start_x,
                                                    hip_start_y, hip_end_x, hip_end_y,
                                                    knee_start_x, knee_end_x,
                                                    ank_start_x, ank_start_y,
                                                    ank_end_x, ank_end_y};
                                            FabbyLog.debug( "weak change point used: " + (System.currentTimeMillis() - pointsStart));
                                            // Always true on this path, because reaching it
                                            // requires far-moved axes and each of them sets
                                            // hasChanged.
                                            if (hasChanged) {
                                                FabbyLog.debug( "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                                                // Copies output.length values, so the shared array
                                                // must hold no more than these 20; every slot it
                                                // does hold is overwritten on each write.
                                                System.arraycopy(outputPoints, 0, output, 0, output.length);
                                            }
                                        }
                                    } else {
                                        // Two or fewer far-moved axes overall: the current locals
                                        // are published once.
                                        float[] outputPoints = {
                                                nose_x, nose_y,
                                                l_ear_x, l_ear_y, r_ear_x, r_ear_y,
                                                sho_start_x, sho_start_y,
                                                sho_end_x, sho_end_y, hip_start_x,
                                                hip_start_y, hip_end_x, hip_end_y,
                                                knee_start_x, knee_end_x,
                                                ank_start_x, ank_start_y,
                                                ank_end_x, ank_end_y};
                                        FabbyLog.debug( "change point used: " + (System.currentTimeMillis() - pointsStart));
                                        // When no group moved more than 0.066, nothing is written,
                                        // so the shared key points and references keep their
                                        // previous values and small jitter never reaches the
                                        // output.
                                        if (hasChanged) {
                                            FabbyLog.debug( ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                                            System.arraycopy(outputPoints, 0, output, 0, output.length);
                                        }
                                    }
                                } else {
                                    // Warm-up branch: running is still false, so points are
                                    // published without smoothing while the score climbs.
                                    float[] outputPoints = {
                                            nose_x, nose_y,
                                            l_ear_x, l_ear_y, r_ear_x, r_ear_y,
                                            sho_start_x, sho_start_y,
                                            sho_end_x, sho_end_y, hip_start_x,
                                            hip_start_y, hip_end_x, hip_end_y,
                                            knee_start_x, knee_end_x,
                                            ank_start_x, ank_start_y,
                                            ank_end_x, ank_end_y};
                                    FabbyLog.debug( "change point used: " + (System.currentTimeMillis() - pointsStart));

                                    // While the score is at most 100, every detected frame
                                    // publishes the unsmoothed points and the score as scale. It
                                    // also resets all references to this frame's values, so
                                    // smoothing later starts from the latest pose.
                                    if (score <= 100.00f) {
                                        // scale receives the score only here and in the branch for
                                        // frames without a portrait; the smoothing branch leaves
                                        // it at its last value.
                                        SegmentBuffers.getInstance().scale = score;
                                        FabbyLog.debug( "-----------------------------------------------");
                                        System.arraycopy(outputPoints, 0, output, 0, output.length);
                                        System.arraycopy(noseArray, 0, noseRef, 0, noseArray.length);
                                        System.arraycopy(earArray, 0, earRef, 0, earArray.length);
                                        System.arraycopy(shoArray, 0, shoulderRef, 0, shoArray.length);
                                        System.arraycopy(hipArray, 0, hipRef, 0, hipArray.length);
                                        System.arraycopy(ankArray, 0, ankleRef, 0, ankArray.length);
                                    } else {
                                        // The first frame above 100 publishes nothing and only
                                        // sets running, so smoothing begins with the next frame
                                        // against the last warm-up references. After a miss drops
                                        // running, the next detected frame lands here again at
                                        // about 100.45 and turns smoothing back on without
                                        // publishing.
                                        SegmentBuffers.getInstance().running = fabbyDetected;
                                    }
                                }
                            } else {
                                // A frame without an accepted portrait lowers the score by 1.025,
                                // so from the 100.45 ceiling about 98 misses in a row bring it
                                // back to zero.
                                score = max(0f, min(100.45f, score - 1.025f));
                                // Any single miss stops smoothing; it resumes only through the
                                // warm-up branch above.
                                SegmentBuffers.getInstance().running = false;
                                // Only when the score has drained to zero are the published
                                // points, references and jump lists cleared. Until then the last
                                // published key points stay in place while scale falls.
                                if (score <= 0) {
                                    Arrays.fill(output, 0f);
                                    Arrays.fill(noseRef, 0f);
                                    Arrays.fill(earRef, 0f);
                                    Arrays.fill(shoulderRef, 0f);
                                    Arrays.fill(hipRef, 0f);
                                    Arrays.fill(ankleRef, 0f);
                                    noseRects.clear();
                                    earRects.clear();
                                    shoulderRects.clear();
                                    hipRects.clear();
                                    ankleRects.clear();
                                    // Buffer.clear resets position and limit without touching the
                                    // contents, which were already zeroed through output above;
                                    // the cast makes the call resolve to the Buffer method.
                                    if (null != SegmentBuffers.getInstance().keypointBuffer)
                                        ((Buffer) SegmentBuffers.getInstance().keypointBuffer).clear();
                                }
                                // scale is updated on every miss, so readers see the score decay
                                // frame by frame.
                                SegmentBuffers.getInstance().scale = score;
                                BodyReshapeFilter.drawKeyPoints = false;
                            }

                        }
                    }

                    // Reposted with no delay, so turns run back to back while frames keep
                    // arriving; once started is cleared, the chain ends after the current turn.
                    if (started) {
                        handler.sendEmptyMessage(CMD_RUN_SEGMENT);
                    }

                    break;
                case CMD_CHECK_RUN:
                    if (shoulderRef != null && missCount > 10) {
                        Arrays.fill(noseRef, 0f);
                        Arrays.fill(shoulderRef, 0f);
                        Arrays.fill(hipRef, 0f);
                        Arrays.fill(ankleRef, 0f);
                        noseRects.clear();
                        earRects.clear();
                        shoulderRects.clear();
                        hipRects.clear();
                        ankleRects.clear();
                        handler.removeMessages(CMD_CHECK_RUN);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A pose counts as upright when both shoulder y values are smaller than both hip y values and
     * both knee y values are smaller than both ankle y values. A single crossing, such as one
     * shoulder level with a hip, fails the test, and x values, ears and nose play no part.
     */
    private boolean isUpright(float[] poseData) {
        boolean isShoulderUpOfHip = poseData[PortraitEngine.KeyPoint.L_Sho_Y.getKeypointIndex()] < poseData[PortraitEngine.KeyPoint.L_Hip_Y.getKeypointIndex()]
                && poseData[PortraitEngine.KeyPoint.L_Sho_Y.getKeypointIndex()] < poseData[PortraitEngine.KeyPoint.R_Hip_Y.getKeypointIndex()]
                && poseData[PortraitEngine.KeyPoint.R_Sho_Y.getKeypointIndex()] < poseData[PortraitEngine.KeyPoint.R_Hip_Y.getKeypointIndex()]
                && poseData[PortraitEngine.KeyPoint.R_Sho_Y.getKeypointIndex()] < poseData[PortraitEngine.KeyPoint.L_Hip_Y.getKeypointIndex()];

        boolean isKnee2AnkleUp = poseData[PortraitEngine.KeyPoint.L_Knee_Y.getKeypointIndex()] < poseData[PortraitEngine.KeyPoint.L_Ank_Y.getKeypointIndex()]
                && poseData[PortraitEngine.KeyPoint.L_Knee_Y.getKeypointIndex()] < poseData[PortraitEngine.KeyPoint.R_Ank_Y.getKeypointIndex()]
                && poseData[PortraitEngine.KeyPoint.R_Knee_Y.getKeypointIndex()] < poseData[PortraitEngine.KeyPoint.R_Ank_Y.getKeypointIndex()]
                && poseData[PortraitEngine.KeyPoint.R_Knee_Y.getKeypointIndex()] < poseData[PortraitEngine.KeyPoint.L_Ank_Y.getKeypointIndex()];
        return isShoulderUpOfHip && isKnee2AnkleUp;
    }

    /**
     * Euclidean distance between (rectStartX, rectStartY) and (rectEndX, rectEndY), built from
     * absolute differences. For example, (0.5, 0.5) and (0.3, 0.5) give 0.2, and (0.3, 0.4)
     * against (0, 0) gives 0.5.
     */
    private double rectDistance(float rectStartX, float rectEndX, float rectStartY, float rectEndY) {
        return sqrt((rectStartX > rectEndX ? rectStartX - rectEndX : rectEndX - rectStartX)
                * (rectStartX > rectEndX ? rectStartX - rectEndX : rectEndX - rectStartX)
                + (rectStartY > rectEndY ? rectStartY - rectEndY : rectEndY - rectStartY)
                * (rectStartY > rectEndY ? rectStartY - rectEndY : rectEndY - rectStartY)
        );
    }

    /**
     * Reorders the arguments so callers pass points as (x, y) then (x2, y2); the result is
     * rectDistance's value, logged under the body part tag.
     */
    private double logRectDistance(String tag, float x, float y, float x2, float y2) {
        double distance = rectDistance(x, x2, y, y2);
        FabbyLog.debug( "tag: " + tag + " compareRect: " + distance);
        return distance;
    }

    /**
     * Strict comparison, so a difference exactly equal to the offset does not count. For example,
     * 0.5 against 0.4 with offset 0.066 is true, and 0.4 against 0.4 is false.
     */
    private boolean exceedsOffset(float value, float reference, float offset) {
        return abs(value - reference) > offset;
    }
}

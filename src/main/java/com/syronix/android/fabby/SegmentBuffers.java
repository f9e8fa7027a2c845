/*
 * Holds one shared set of segmentation buffers: a label grid of width times height ints, a
 * 20-float keypoint buffer and three pose rows of 36 floats. It also carries tuning fields and the
 * static debug flag that FabbyLog reads. allocateBuffers must run before the pose accessors are
 * used. release drops the buffers again, and both methods hold LOCK.
 */
package com.syronix.android.fabby;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public class SegmentBuffers {
    public IntBuffer labelBuffer;

    public int[] labels;
    public FloatBuffer keypointBuffer;

    private float[][] poses;
    private int personCount;

    public float scale;
    public float boundaryX = 0.5f;
    public float boundaryY = 0.5f;

    public int smoothWindow = 5;

    public volatile boolean running = false;
    private float threshold = 0f;

    public static boolean debugEnabled = false;

    public static int defaultSize = 160;

    public static final Object LOCK = new Object();

    /**
     * defaultSize is declared above this line, so it is already 160 when the constructor runs and
     * width and height become 160. Changing defaultSize later does not resize this instance.
     */
    private static SegmentBuffers INSTANCE = new SegmentBuffers();

    private SegmentBuffers() { }

    private int width = defaultSize;
    private int height = defaultSize;

    public static SegmentBuffers getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the buffers instead of reusing them. At 160 by 160, each label array gets 25600
     * entries, all set to -1. Calling clear on an old buffer only resets its position and limit.
     */
    public void allocateBuffers() {
        synchronized (LOCK) {
            if (null != labelBuffer) {
                labelBuffer.clear();
            }
            labelBuffer = IntBuffer.allocate(width * height);
            Arrays.fill(labelBuffer.array(), -1);

            if (null != keypointBuffer) {
                keypointBuffer.clear();
            }
            keypointBuffer = FloatBuffer.allocate(20);
            Arrays.fill(keypointBuffer.array(), -0.1f);

            poses = new float[3][36];
            for (int i = 0; i < 3; i++) {
                Arrays.fill(poses[i], -1f);
            }
            labels = new int[width*height];
            Arrays.fill(labels, -1);
        }
    }

    /**
     * Returns the internal array itself, so callers' writes change the shared state. The result is
     * null before allocateBuffers runs or after release.
     */
    public float[][] getPoses() {
        return poses;
    }

    /**
     * Counts pose rows, which is 3 after allocation, not detected people. Throws
     * NullPointerException once release has set poses to null.
     */
    public int getPoseCount() {
        return poses.length;
    }

    public int getPersonCount() {
        return personCount;
    }

    public void setPersonCount(int count) {
        personCount= count;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public float getThreshold() {
        return threshold;
    }

    public void release() {
        synchronized (LOCK) {
            if (null != labelBuffer) {
                labelBuffer.clear();
                labelBuffer = null;
            }

            if (null != keypointBuffer) {
                keypointBuffer.clear();
                keypointBuffer = null;
            }

            if (null != poses) {
                poses = null;
            }
        }
    }

}

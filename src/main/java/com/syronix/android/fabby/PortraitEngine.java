/*
 * Exposes the native portrait segmentation library to Java through static native calls. They
 * initialise the library with a model path and input size, segment an image buffer, shut the
 * library down and switch its logging on or off. The segment call takes the image's size, pixel
 * format and rotation, a pose array, a subject type and a mirror flag. KeyPoint names the slots of
 * one pose row as alternating X and Y coordinates.
 */
package com.syronix.android.fabby;

public class PortraitEngine {

    // Loads the native portrait library when the class is first used.
    static {
        System.loadLibrary("SyroNixPortrait");
    }


    public native static int  PortraitInit(String modelpath, int inputSize);
    public native static int  PortraitSegment(byte[] inputImg, int width, int height, int pixfmt, int rotation, float[][] pose, int subjectType, int isMirror);

    public native static void PortraitUninit();
    public native static void setLoggable(boolean flag);


    /**
     * Indices 0 to 35 match the 36 columns of each pose row that SegmentBuffers.allocateBuffers
     * creates.
     */
    public enum KeyPoint {
        Nose_X    (0),
        Nose_Y    (1),
        Neck_X    (2),
        Neck_Y    (3),
        R_Sho_X   (4),
        R_Sho_Y   (5),
        R_Elb_X   (6),
        R_Elb_Y   (7),
        R_Wr_X    (8),
        R_Wr_Y    (9),
        L_Sho_X   (10),
        L_Sho_Y   (11),
        L_Elb_X   (12),
        L_Elb_Y   (13),
        L_Wr_X    (14),
        L_Wr_Y    (15),
        R_Hip_X   (16),
        R_Hip_Y   (17),
        R_Knee_X  (18),
        R_Knee_Y  (19),
        R_Ank_X   (20),
        R_Ank_Y   (21),
        L_Hip_X   (22),
        L_Hip_Y   (23),
        L_Knee_X  (24),
        L_Knee_Y  (25),
        L_Ank_X   (26),
        L_Ank_Y   (27),
        R_Eye_X   (28),
        R_Eye_Y   (29),
        L_Eye_X   (30),
        L_Eye_Y   (31),
        R_Ear_X   (32),
        R_Ear_Y   (33),
        L_Ear_X   (34),
        L_Ear_Y   (35);

        private int keypointIndex;
        KeyPoint(int index) {
            this.keypointIndex = index;
        }

        public int getKeypointIndex() {
            return keypointIndex;
        }

    }

}

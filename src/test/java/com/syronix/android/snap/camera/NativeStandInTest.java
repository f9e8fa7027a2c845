/*
 * Checks the native pixel, pose, body and face routines the app calls by feeding each a small
 * frame or point set built in the test and comparing exact or tolerance-bounded results. The YUV
 * conversion and rotation are used again to build input for the face detector, so a change in
 * either also shows up there. Body detection runs on the detector's own thread, and the tests wait
 * for it in wall-clock time. One test swaps in a portrait engine shadow whose static fields set
 * its init answer and the pose it reports.
 */
package com.syronix.android.snap.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qh.yuvUtil.YuvEncodeJni;
import com.qihoo.qh3d.Qh3dApi;
import android.graphics.Rect;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.fabby.FabbyDetector;
import com.syronix.android.fabby.PortraitEngine;
import com.syronix.android.util.FaceInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host-built native libraries do the pixel and pose math the app relies on. */
@RunWith(RobolectricTestRunner.class)
// Every test that loads the native stand-ins runs in the one NATIVE-graphics sandbox: a library
// loads into one class loader only.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeStandInTest {

    @Test
    public void rgbaToNv21AndRotation() {
        // 4x2 RGBA: red everywhere; NV21 is BT.601 Y=82, V=240, U=90
        byte[] rgba = new byte[4 * 2 * 4];
        // Each pixel is R=255, G=0, B=0, A=255; the G and B bytes keep their zero default.
        for (int i = 0; i < rgba.length; i += 4) {
            rgba[i] = (byte) 255;
            rgba[i + 3] = (byte) 255;
        }
        byte[] nv21 = YuvEncodeJni.getInstance().argbToYuv(rgba, 4, 2, 4 * 4, 17);
        // NV21 of 4x2 is 8 luma bytes followed by 4 bytes of interleaved V and U, 12 bytes in all;
        // index 8 is the first V and index 9 the first U.
        assertEquals(12, nv21.length);
        assertEquals(82, nv21[0] & 0xff);
        assertEquals(240, nv21[8] & 0xff);
        assertEquals(90, nv21[9] & 0xff);

        // luma 0..7 in a 4x2 frame, turned 90 degrees clockwise gives a 2x4 frame; flipH mirrors it
        byte[] yuv = new byte[12];
        for (int i = 0; i < 8; i++) {
            yuv[i] = (byte) i;
        }
        byte[] rot = YuvEncodeJni.getInstance().rotateYuv(yuv, 4, 2, 90, 17, false, false);
        // Rows 0 1 2 3 / 4 5 6 7 turned clockwise give each new row from a column read bottom to
        // top: 4,0 then 5,1 then 6,2 then 7,3.
        assertEquals("[4, 0, 5, 1, 6, 2, 7, 3]", java.util.Arrays.toString(java.util.Arrays.copyOf(rot, 8)));
        byte[] flipped = YuvEncodeJni.getInstance().rotateYuv(yuv, 4, 2, 270, 17, true, false);
        // At 270 the rows are 3,7 / 2,6 / 1,5 / 0,4; mirroring each 2-wide row gives 7,3 / 6,2 /
        // 5,1 / 4,0.
        assertEquals("[7, 3, 6, 2, 5, 1, 4, 0]", java.util.Arrays.toString(java.util.Arrays.copyOf(flipped, 8)));
    }

    @Test
    public void jpegDecodesToRotatedNv21() throws Exception {
        // 16x8 JPEG, left half white, right half black; turned by 90 the white half is on top
        BufferedImage img = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 16; x++) {
                img.setRGB(x, y, x < 8 ? Color.WHITE.getRGB() : Color.BLACK.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        byte[] nv21 = YuvEncodeJni.getInstance().jpegToNv21(out.toByteArray(), 16, 8, 1, 90, false);
        // 16*8*3/2 = 192 bytes; after the 90-degree turn the luma plane is 8 wide and 16 tall, so
        // row r, column 3 is at r*8+3.
        assertEquals(16 * 8 * 3 / 2, nv21.length);
        // 235 and 16 are BT.601 studio-range white and black luma; the tolerance of 8 allows for
        // JPEG loss near the edges.
        assertEquals(235, nv21[1 * 8 + 3] & 0xff, 8);   // row 1 of the 8x16 result: white
        assertEquals(16, nv21[14 * 8 + 3] & 0xff, 8);   // row 14: black
        // Three bytes are not a JPEG, so decoding gives null rather than a frame.
        assertNull(YuvEncodeJni.getInstance().jpegToNv21(new byte[]{1, 2, 3}, 16, 8, 1, 0, false));
    }

    @Test
    public void headPoseFromFacePoints() {
        // 190 floats hold 95 points as x, y pairs; setPoint writes point i at indexes 2i and 2i+1.
        float[] pts = new float[190];
        // eyes 100 apart on a line tilted by 30 degrees, nose centred below, mouth further down
        double a = Math.toRadians(30);
        setPoint(pts, 39, 100, 100);
        setPoint(pts, 45, 100, 100);
        // Points 51 and 57 lie 100 along the 30-degree line from points 39 and 45, which both sit
        // at (100,100).
        setPoint(pts, 51, (float) (100 + 100 * Math.cos(a)), (float) (100 + 100 * Math.sin(a)));
        setPoint(pts, 57, (float) (100 + 100 * Math.cos(a)), (float) (100 + 100 * Math.sin(a)));
        float cx = (float) (100 + 50 * Math.cos(a)), cy = (float) (100 + 50 * Math.sin(a));
        // The offset (-sin a, cos a) is the downward direction turned by the same 30 degrees, so
        // the points below the eye midpoint stay perpendicular to the eye line, giving roll 30
        // with yaw and pitch 0.
        setPoint(pts, 66, (float) (cx - 40 * Math.sin(a)), (float) (cy + 40 * Math.cos(a)));
        setPoint(pts, 71, (float) (cx - 40 * Math.sin(a)), (float) (cy + 40 * Math.cos(a)));
        setPoint(pts, 89, (float) (cx - 80 * Math.sin(a)), (float) (cy + 80 * Math.cos(a)));
        assertEquals(0, Qh3dApi.QH3DFitting(480, 640, pts));
        assertEquals(30, Math.toDegrees(Qh3dApi.QH3DRoll()), 0.01);
        assertEquals(0, Math.toDegrees(Qh3dApi.QH3DYaw()), 0.01);
        assertEquals(0, Math.toDegrees(Qh3dApi.QH3DPitch()), 0.01);
    }

    @Test
    public void bodyDetectorFindsNobodyWithThePlainEngine() throws Exception {
        FabbyDetector detector = new FabbyDetector();
        detector.setPreviewSize(64, 48);
        detector.startPreviewDetection();
        // Even with a model path that does not exist, starting detection returns 0 with the engine
        // that is not shadowed.
        assertEquals(0, detector.startFabbyDetection("/nonexistent", 1));
        detector.feedFrame(new byte[64 * 48 * 3 / 2]);
        // The frame is processed on the detector's thread, so 200 ms are allowed before the result
        // is read.
        Thread.sleep(200);
        assertFalse(detector.getFabbyDetected());
        detector.stopFabbyDetection();
        detector.stopPreviewDetection();
    }

    /** A portrait engine that finds one person in the given pose; its init answers initCode. */
    @Implements(PortraitEngine.class)
    public static class OnePerson {
        /**
         * The fields are volatile because the engine calls arrive on the detector's thread while
         * the test thread sets and reads them.
         */
        static volatile int initCode;
        static volatile float[] pose;
        static volatile int segments;

        /**
         * Empty, so PortraitEngine's own static initializer does not run under this shadow.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static int PortraitInit(String modelPath, int inputSize) {
            return initCode;
        }

        @Implementation
        protected static int PortraitSegment(byte[] img, int w, int h, int pixfmt, int rotation,
                                             float[][] poses, int subjectType, int isMirror) {
            // Copies the configured pose into the first pose slot and counts the call; the count
            // lets detectsPerson wait until at least one frame was segmented.
            System.arraycopy(pose, 0, poses[0], 0, pose.length);
            segments++;
            return 1;
        }

        @Implementation
        protected static void PortraitUninit() {
        }

        @Implementation
        protected static void setLoggable(boolean flag) {
        }
    }

    /** One detection run on a frame; a failed first init is followed by a second start. */
    private static boolean detectsPerson(float[] pose, int firstInitCode) throws Exception {
        OnePerson.pose = pose;
        OnePerson.segments = 0;
        OnePerson.initCode = firstInitCode;
        FabbyDetector detector = new FabbyDetector();
        detector.setPreviewSize(64, 48);
        detector.startPreviewDetection();
        // The frame is fed before detection starts, so it is already waiting when the engine comes
        // up.
        detector.feedFrame(new byte[64 * 48 * 3 / 2]);
        if (detector.startFabbyDetection("/nonexistent", 1) != 0) {
            OnePerson.initCode = 0;
            // After a failed first start the init answer becomes 0, and a second start on the same
            // detector must then succeed.
            assertEquals(0, detector.startFabbyDetection("/nonexistent", 1));
        }
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s of wall-clock time for the detector's thread to segment a frame.
        while (OnePerson.segments == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        detector.stopFabbyDetection();
        detector.stopPreviewDetection();
        // A person counts only if a frame was segmented and the detector then reported a
        // detection.
        return OnePerson.segments > 0 && detector.getFabbyDetected();
    }

    @Test
    @Config(shadows = OnePerson.class)
    public void bodyDetectorCountsAnUprightPersonOnlyAndStartsAfterAFailedInit() throws Exception {
        // lying down: shoulders, hips, knees and ankles all on one level
        float[] lying = new float[36];
        // Every coordinate at 0.5 puts all key points on one level, which must not count as a
        // person.
        java.util.Arrays.fill(lying, 0.5f);
        assertFalse(detectsPerson(lying, 0));
        float[] standing = lying.clone();
        standing[PortraitEngine.KeyPoint.R_Sho_Y.getKeypointIndex()] = 0.2f;
        standing[PortraitEngine.KeyPoint.L_Sho_Y.getKeypointIndex()] = 0.2f;
        standing[PortraitEngine.KeyPoint.R_Knee_Y.getKeypointIndex()] = 0.4f;
        // Shoulders at 0.2, knees at 0.4 and ankles at 0.9 stand one above the other, which must
        // count.
        standing[PortraitEngine.KeyPoint.L_Knee_Y.getKeypointIndex()] = 0.4f;
        standing[PortraitEngine.KeyPoint.R_Ank_Y.getKeypointIndex()] = 0.9f;
        standing[PortraitEngine.KeyPoint.L_Ank_Y.getKeypointIndex()] = 0.9f;
        assertTrue(detectsPerson(standing, 0));
        // the engine's first init fails; the second start runs detection
        assertTrue(detectsPerson(standing, -1));
    }

    @Test
    public void faceFoundOnAMadeFrameAndNoneOnABlankOne() {
        // the GL view's detect path: RGBA read back -> NV21 -> turned by 270 -> detector
        int w = 120, h = 160;
        byte[] rgba = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = (y * w + x) * 4;
                double dx = (x - 60) / 30.0, dy = (y - 80) / 40.0;
                boolean eye = Math.hypot(x - 48, y - 70) < 3 || Math.hypot(x - 72, y - 70) < 3;
                // A skin-coloured ellipse centred at (60,80) with radii 30 and 40, two dark disks
                // of radius 3 at (48,70) and (72,70), on a blue background.
                int[] c = eye ? new int[]{30, 20, 20} : dx * dx + dy * dy <= 1 ? new int[]{224, 172, 140} : new int[]{40, 90, 200};
                rgba[o] = (byte) c[0];
                rgba[o + 1] = (byte) c[1];
                rgba[o + 2] = (byte) c[2];
                rgba[o + 3] = (byte) 255;
            }
        }
        byte[] yuv = YuvEncodeJni.getInstance().argbToYuv(rgba, w, h, w * 4, 17);
        FaceInfo[] faces = FaceDetectApi.faceDetectYUV(yuv, w, h, 0);
        assertEquals(1, faces.length);
        Rect r = faces[0].getFaceRect();
        // The face box has to be centred within 4 pixels of the ellipse centre (60,80).
        assertTrue(r.toString(), Math.abs(r.centerX() - 60) <= 4 && Math.abs(r.centerY() - 80) <= 4);
        assertEquals(95, faces[0].getPointsArray().length);
        // The x midway between points 39 and 45 has to land within 3 pixels of 48, the left dark
        // disk.
        assertEquals(48, faces[0].points[2 * 39] + (faces[0].points[2 * 45] - faces[0].points[2 * 39]) / 2, 3);

        byte[] turned = YuvEncodeJni.getInstance().rotateYuv(yuv, w, h, 270, 17, true, false);
        // Turning by 270 with the mirror flag gives a 160x120 frame, so width and height are
        // passed swapped.
        assertEquals(1, FaceDetectApi.faceDetectYUV(turned, h, w, 0).length);
        byte[] blank = new byte[w * h * 3 / 2];
        // All bytes at 128 give a flat grey luma with neutral chroma, so no face may be found.
        java.util.Arrays.fill(blank, (byte) 128);
        assertEquals(0, FaceDetectApi.faceDetectYUV(blank, w, h, 0).length);
    }

    private static void setPoint(float[] pts, int i, float x, float y) {
        pts[2 * i] = x;
        pts[2 * i + 1] = y;
    }
}

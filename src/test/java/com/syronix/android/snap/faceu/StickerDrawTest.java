/*
 * Robolectric tests of the sticker drawing path. Each test unpacks a sample sticker zip into its
 * own temporary directory, loads it with FaceuEffectDrawer.setEffect and draws it with drawEffect
 * against a made-up 95-point face. ImageManager decoding and MTByteBufferCache are also checked on
 * their own. Because every test works on a fresh copy, a test can damage its files step by step
 * (delete a frame, empty or remove the config) and check the integer each call returns. Drawers
 * and managers are destroyed or released at the end of each test.
 */
package com.syronix.android.snap.faceu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class StickerDrawTest {

    /**
     * Extracts stubs/material-data/files/<idCt>.zip into dir and returns dir. The path is
     * relative, so tests must run from the project directory. Entry names are used unchanged under
     * dir.
     */
    static File unpackSample(String idCt, File dir) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream("stubs/material-data/files/" + idCt + ".zip"))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // The parent is created first, because a zip may list a file before its directory
                // entry or without one.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // Copies in 4096-byte chunks. ZipInputStream.read returns -1 at the end of the
                    // current entry, which ends this loop, and the outer loop then moves to the
                    // next entry.
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = zip.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        }
        return dir;
    }

    /**
     * Point i sits at (200 + i, 300 + i), so point 0 is (200, 300) and point 94 is (294, 394).
     * drawEffect receives this array as the face's points.
     */
    static PointF[] face() {
        PointF[] points = new PointF[95];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(200 + i, 300 + i);
        }
        return points;
    }

    @Test
    public void configLoadsItsFramesAndDrawsOnAFace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = unpackSample("1001_1", Files.createTempDirectory("sticker").toFile());
        FaceuEffectDrawer drawer = new FaceuEffectDrawer(context);
        // 0 means the sticker loaded; the failing codes are checked in
        // brokenStickersGiveTheirErrorCodes.
        assertEquals(0, drawer.setEffect(dir.getPath(), true));

        ImageManager.ImageInfo frame = new ImageManager(context).acquireImage(dir + "/glasses/glasses0.png");
        // Not initialised: the manager hands back nothing.
        assertEquals(null, frame);

        // The two calls differ only in the sixth argument (1, then 3) and the eighth (1, then 0).
        // Both must return 0 on the same loaded effect.
        assertEquals(0, drawer.drawEffect(face(), 960, 1280, 720, 960, 1, new double[3], 1, 0, false));
        assertEquals(0, drawer.drawEffect(face(), 960, 1280, 720, 960, 3, new double[3], 0, 0, false));
        drawer.destroy();
    }

    @Test
    public void framesDecodeToStraightRgba() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = unpackSample("1001_1", Files.createTempDirectory("sticker").toFile());
        ImageManager manager = new ImageManager(context);
        // initWithConfig must come first; without it acquireImage returns null, as the previous
        // test shows.
        assertEquals(0, manager.initWithConfig(dir.getPath()));
        ImageManager.ImageInfo info = manager.acquireImage(dir + "/glasses/glasses0.png");
        assertNotNull(info);
        assertEquals(64, info.width);
        assertEquals(24, info.height);
        // The centre pixel is #3366FF at alpha 0xC0 (give or take the premultiply rounding); the
        // corner is transparent.
        int at = (12 * 64 + 32) * 4;
        // at is the byte offset of pixel (32, 12) in 64-pixel rows of four bytes each: (12 * 64 +
        // 32) * 4 = 3200. The colour bytes allow a difference of 2, but alpha must match exactly.
        assertEquals(0x33, info.buffer.get(at) & 0xff, 2);
        assertEquals(0x66, info.buffer.get(at + 1) & 0xff, 2);
        assertEquals(0xff, info.buffer.get(at + 2) & 0xff, 2);
        assertEquals(0xc0, info.buffer.get(at + 3) & 0xff);
        // Byte 3 is the alpha of pixel (0, 0).
        assertEquals(0, info.buffer.get(3) & 0xff);
        manager.release();
    }

    @Test
    public void brokenStickersGiveTheirErrorCodes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FaceuEffectDrawer drawer = new FaceuEffectDrawer(context);
        assertEquals(-19, drawer.setEffect("/no/such/dir", false));

        File dir = unpackSample("1001_1", Files.createTempDirectory("sticker").toFile());
        new File(dir, "glasses/glasses1.png").delete();
        // With glasses1.png gone, loading returns -65556. A draw after that failed load then
        // returns -69633 instead of 0.
        assertEquals(-65556, drawer.setEffect(dir.getPath(), false));
        assertEquals(-69633, drawer.drawEffect(face(), 960, 1280, 720, 960, 1, new double[3], 1, 0, false));

        write(new File(dir, "config"), "{\"Name\":\"x\"}");
        // The same drawer is reused for every attempt. A config with only a Name field gives
        // -65555, an empty config gives -65554 and a missing config gives -65553.
        assertEquals(-65555, drawer.setEffect(dir.getPath(), false));
        write(new File(dir, "config"), "");
        assertEquals(-65554, drawer.setEffect(dir.getPath(), false));
        new File(dir, "config").delete();
        assertEquals(-65553, drawer.setEffect(dir.getPath(), false));
        drawer.destroy();
    }

    @Test
    public void aStickerLoadsOnceItsMissingFrameIsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = unpackSample("1001_1", Files.createTempDirectory("sticker").toFile());
        File frame = new File(dir, "glasses/glasses1.png");
        // The frame's bytes are kept before the delete, so the file can be restored unchanged and
        // the same drawer tried again.
        byte[] png = Files.readAllBytes(frame.toPath());
        frame.delete();
        FaceuEffectDrawer drawer = new FaceuEffectDrawer(context);
        assertEquals(-65556, drawer.setEffect(dir.getPath(), false));
        Files.write(frame.toPath(), png);
        assertEquals(0, drawer.setEffect(dir.getPath(), false));
        assertEquals(0, drawer.drawEffect(face(), 960, 1280, 720, 960, 1, new double[3], 1, 0, false));
        drawer.destroy();
    }

    @Test
    public void aDestroyedBufferPoolTakesBuffersBackQuietly() {
        // A buffer taken before destroy can still be released afterwards, and release returns 0.
        // releaseAll after destroy must not throw, and acquire on a destroyed pool returns null.
        MTByteBufferCache pool = new MTByteBufferCache(MTByteBufferCache.BufferMode.DIRECT, 0);
        java.nio.ByteBuffer buffer = pool.acquire(16);
        pool.destroy();
        assertEquals(0, pool.release(buffer));
        pool.releaseAll();
        assertEquals(null, pool.acquire(16));
    }

    @Test
    public void aFrameWhoseDecodeThrowsIsNotHandedOut() throws Exception {
        File dir = unpackSample("1001_1", Files.createTempDirectory("sticker").toFile());
        // One frame is decoded ahead, so the second decodes on the caller's thread, where it
        // throws as a frame too large for memory does.
        ImageManager manager = new ImageManager(RuntimeEnvironment.getApplication(), 1) {
            @Override
            public int decodeImage(ImageInfo info) {
                // Every other frame goes through the real decode, so initWithConfig still
                // succeeds. An Error, not a return code, comes out of decodeImage here, and
                // acquireImage must still return null rather than let it escape.
                if (info.url.endsWith("glasses1.png")) {
                    throw new OutOfMemoryError();
                }
                return super.decodeImage(info);
            }
        };
        assertEquals(0, manager.initWithConfig(dir.getPath()));
        assertEquals(null, manager.acquireImage(dir + "/glasses/glasses1.png"));
        manager.release();
    }

    /**
     * Files.write truncates an existing file, so an empty string leaves the file empty.
     */
    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}

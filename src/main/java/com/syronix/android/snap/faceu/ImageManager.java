/*
 * Decodes the PNG frames of a face-sticker gift into pooled direct buffers and hands them out by
 * path. initWithConfig loads the gift through a reused FaceuGiftInfo and builds one ImageInfo per
 * frame, grouped per texture, then queues the first preloadCount frames of each group on a
 * DecodeTask run by a TaskEngine. acquireImage returns a decoded entry, decoding on the caller's
 * thread or waiting for the task, then queues the frames just ahead and frees those outside that
 * window. The manager's lock guards its maps and state; each entry's state is shared with the
 * decode thread.
 */
package com.syronix.android.snap.faceu;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.syronix.android.snap.pngdecode.pngDecodeApi;
import com.common.engine.TaskEngine;
import com.common.utils.FileUtils;
import com.common.utils.LogUtils;
import com.common.utils.MathUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ImageManager {



    /**
     * RunInit: no pixels held; RunDecing: queued for or being decoded by the task; RunOk: the
     * buffer holds pixels; RunErr: the task failed. RunNone is only the field's initial value
     * before the constructor sets RunInit.
     */
    private enum DecodeState {
        RunNone,
        RunInit,
        RunDecing,
        RunOk,
        RunErr;
    }

    /**
     * groupIndex is the entry's texture and index its frame number within that texture, matching
     * its position in imageGroups.
     */
    public class ImageInfo {
        public int width, height, bitDepth, channels;
        public int bufferSize, index, groupIndex;
        /**
         * volatile because the decode thread writes it while acquireImage polls it.
         */
        public volatile DecodeState state = DecodeState.RunNone;
        public ByteBuffer buffer;

        public Bitmap bitmap = null;
        public String url;

        public ImageInfo(String url, int groupIndex, int index) {
            this.state = DecodeState.RunInit;
            this.url = url;
            this.buffer = null;
            this.groupIndex = groupIndex;
            this.index = index;
        }

        /**
         * Returns any current buffer to the pool before taking one of size bytes; gives -25 and
         * leaves buffer null if the pool supplies none.
         */
        public int allocBuffer(int size) {
            if (this.buffer != null) {
                bufferPool.release(this.buffer);
            }
            this.bufferSize = size;
            this.buffer = bufferPool.acquire(bufferSize);
            if (this.buffer == null) {
                return -25;
            }
            return 0;
        }

        /**
         * Puts the entry back in RunInit with no buffer, bitmap or dimensions, so the next
         * acquireImage or preload decodes it again.
         */
        public int recycle() {
            this.state = DecodeState.RunInit;
            if (this.buffer != null) {
                bufferPool.release(this.buffer);
                this.buffer = null;
            }
            this.bufferSize = 0;
            this.width = 0;
            this.height = 0;
            this.bitDepth = 0;
            this.channels = 0;
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            return 0;
        }

        /**
         * Like recycle but keeps width, height, bit depth and channels.
         */
        public int releaseBuffer(){
            this.state = DecodeState.RunInit;
            if (this.buffer != null) {
                bufferPool.release(this.buffer);
                this.buffer = null;
            }
            this.bufferSize = 0;

            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            return 0;
        }
    }

    /**
     * 0 means nothing loaded, 1 loaded, 256 an error was reported; acquireImage serves entries
     * only when it is neither 0 nor 256.
     */
    private int state = 0;
    private ErrorListener listener;
    /**
     * A path that occurs twice maps only to the entry created last, though both stay in
     * imageGroups.
     */
    private HashMap<String, ImageInfo> imageInfoMap = null;
    /**
     * One List<ImageInfo> per texture when groupMode is 1; with groupMode 0 the list itself is
     * read as a single frame sequence.
     */
    private List<Object> imageGroups = null;
    private MTByteBufferCache bufferPool = null;
    private TaskEngine engine = null;
    private DecodeTask decodeTask = null;
    private ExecutorService executor = null;
    /**
     * 1 after initImageInfos, 0 after reset; selects how ensureDecoded finds an entry's sequence.
     */
    private int groupMode = 0;
    private FaceuGiftInfo faceuInfo = null;
    /**
     * How many frames after the current one preloadAround keeps queued or decoded, and how many
     * leading frames per group initImageInfos queues.
     */
    private int preloadCount = 4;
    private Context context;

    public ImageManager(Context context, int preloadCount) {
        this.preloadCount = preloadCount;
        this.context = context;
        this.imageInfoMap = new HashMap<>();
        this.imageGroups = new ArrayList<>();
        this.bufferPool = new MTByteBufferCache(MTByteBufferCache.BufferMode.DIRECT, 0);
    }

    public ImageManager(Context context) {
        this(context, DEFAULT_PRELOAD_COUNT);
    }

    private static final int DEFAULT_PRELOAD_COUNT = 4;

    /**
     * Returns 0, -19 if the directory doesn't exist, the code from loadConfig, -17 if frame paths
     * are unavailable, or a code from initImageInfos; any failure resets the manager to state 0.
     * The reset at the start also clears the reused FaceuGiftInfo, which its append-only parsing
     * needs before a second load.
     */
    public int initWithConfig(String path) {
        if(!FileUtils.dirExists(path)) {
            return -19;
        }
        reset();
        Log.i("MTImageManager", "initWithFaceUGiftInfo: " + path);
        int renderErr = 0;
        if (this.faceuInfo == null) {
            this.faceuInfo = new FaceuGiftInfo();
        }

        FaceuGiftInfo faceuInfo = this.faceuInfo;
        {
            renderErr = faceuInfo.loadConfig(path);
            if (renderErr != 0) {
                Log.e("MTImageManager", "initWithFaceUGiftInfo: parseLocalConfig err:" + renderErr);
            }
            else {
                // Returns the lists loadConfig already cached.
                List<Object> imageUrls = faceuInfo.getFrameUrls();
                if (imageUrls == null) {
                    renderErr = -17;
                }
                else {
                    renderErr = initImageInfos(imageUrls);
                }
            }
        }

        if (renderErr != 0) {
            reset();
        }
        return renderErr;
    }

    /**
     * Needs a freshly reset manager, since entries are added to imageGroups and the map, not
     * replaced. The engine and its DecodeTask are created once and reused by later loads. Returns
     * -19 for null input or an engine error code, leaving state at 0 in those cases.
     */
    public int initImageInfos(List<Object> picUrls) {

        synchronized (this) {
            if (null == picUrls) {
                return -19;
            }
            for (int i = 0; i < picUrls.size(); i++) {
                List<String> groupUrls = (List<String>) picUrls.get(i);
                List<ImageInfo> subImgs = new ArrayList<>();
                this.imageGroups.add(subImgs);
                for (int j = 0; j < groupUrls.size(); j++) {
                    String url = groupUrls.get(j);
                    ImageInfo imgInfo = new ImageInfo(url, i, j);
                    this.imageInfoMap.put(url, imgInfo);
                    Log.i("ImageHash", "m_ImageInfoHash.put(): " + url);
                    subImgs.add(imgInfo);
                }
            }
            int initErr = 0;
            if (engine == null) {
                engine = new TaskEngine();
                this.decodeTask = new DecodeTask();
                initErr = this.engine.addTask(this.decodeTask);
                if (initErr != 0) {
                    return initErr;
                }
                initErr = this.engine.start();
                if (initErr != 0) {
                    return initErr;
                }
            }
            // Frame-major order queues frame 0 of every group before frame 1 of any: with
            // preloadCount 4 and groups of 10 and 2 frames it queues g0f0, g1f0, g0f1, g1f1, g0f2,
            // g0f3. Marking RunDecing before enqueueing makes acquireImage wait for the task
            // instead of decoding the same frame again.
            for (int i = 0; i < preloadCount; i++) {
                for (int j = 0; j < imageGroups.size(); j++) {
                    List<ImageInfo> subImg = (List<ImageInfo>) imageGroups.get(j); //获取子序列
                    if (i < subImg.size()) {
                        ImageInfo info = subImg.get(i);
                        info.state = DecodeState.RunDecing;
                        this.decodeTask.enqueue(info);
                    }
                }
            }
            this.groupMode = 1;
            this.state = 1;
            return initErr;
        }
    }

    public ImageInfo acquireImage(String url) {
        return acquireImage(url, true);
    }

    /**
     * When the manager is ready the recycle flag is ignored and the entry is decoded and returned.
     * When it is not, recycle true returns null, while recycle false returns the entry for url, if
     * any, after freeing its buffer and bitmap.
     */
    public ImageInfo acquireImage(String url, boolean recycle) {
        ImageInfo info = null;
        synchronized (this) {
            int ret = 0;
            if (recycle || this.state != 0 && 256 != this.state) {
                if (this.state != 0 && 256 != this.state) {
                    info = this.imageInfoMap.get(url);
                    // leaving this block early skips the preload step
                    decode:
                    {
                        if (info == null) {
                            notifyError(-20482, "image url is invalid:" + url);
                        } else {
                            // An entry nobody queued is decoded on the caller's thread while the
                            // manager lock is held.
                            if (info.state == DecodeState.RunInit) {
                                try {
                                    ret = decodeImage(info);
                                } catch (Throwable decodeE) {
                                    decodeE.printStackTrace();
                                    notifyError(0, "decode image error");
                                    ret = -20481;
                                    break decode;
                                }
                                if (ret != 0) {
                                    notifyError(ret, "decode image error");
                                    break decode;
                                }
                            } else if (DecodeState.RunDecing == info.state) {
                                // Waits in 1 ms steps, holding the manager lock, for the task to
                                // finish this entry; the task doesn't take that lock, so it can
                                // proceed. An interrupt ends the wait, and the state check below
                                // then gives -18.
                                while (info.state != DecodeState.RunOk && info.state != DecodeState.RunErr) {
                                    try {
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                            }
                            // Also runs for RunOk and RunErr entries, so the preload window moves
                            // even before a failed entry is reported.
                            ret = ensureDecoded(info);
                            if (ret == 0) {
                                // A RunErr entry, or one still decoding after an interrupt, fails
                                // here with -18.
                                if (info.state != DecodeState.RunOk) {
                                    ret = -18;
                                }
                            }
                        }
                    }
                    // An unknown URL leaves ret at 0, so null is returned without recycling. Any
                    // failure frees the entry's buffer (unless the task is still filling it) and
                    // sets state 256, and later calls return null until a reload.
                    if (ret != 0) {
                        if (info.state != DecodeState.RunDecing) {
                            info.recycle();
                        }
                        notifyError(ret, "get image from local error");
                        info = null;
                    }
                    return info;
                }
                return null;
            }
            info = this.imageInfoMap.get(url);
            if (info != null) {
                info.releaseBuffer();
            }
        }
        return info;
    }

    /**
     * Walks the group's other frames circularly from index + 1 and keeps the window from index to
     * index + preloadCount. With 10 frames, preloadCount 4 and current frame 8, nextIndex is 12:
     * frames 9, 0 and 1 (counted as 10 and 11) are in the window and are queued if RunInit, while
     * frames 3 to 7 are freed if RunOk. Failed entries go back to RunInit so they can be decoded
     * again. Returns 0.
     */
    private int preloadAround(List<?> images, ImageInfo info) {
        int precount = images.size(), index = info.index;
        int nextIndex = info.index + this.preloadCount;
        for (int i = index + 1; i < index + precount; i++) {
            ImageInfo preInfo = (ImageInfo) images.get(i % precount);
            if (preInfo != null) {
                if (DecodeState.RunErr == preInfo.state) {
                    preInfo.recycle();
                } else {
                    int preIndex = preInfo.index;
                    if (!(MathUtils.inRange(preIndex, index, nextIndex) || MathUtils.inRange(preIndex + precount, index, nextIndex))) {
                        if (DecodeState.RunOk == preInfo.state) {
                            preInfo.recycle();
                        } else if (DecodeState.RunDecing == preInfo.state) {
                            // An out-of-window entry still queued or decoding is left alone, since
                            // the task may be writing into its buffer.
                            LogUtils.log("MTImageManager", "checkImageInfoList err state, index" + preInfo.index + " url:" + preInfo.url);
                        }
                    } else if (!(DecodeState.RunInit != preInfo.state || decodeTask == null)) {
                        preInfo.state = DecodeState.RunDecing;
                        decodeTask.enqueue(preInfo);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Preloading is skipped when the sequence has no more frames than preloadCount, so short
     * sequences keep every frame once decoded. Returns -17 for a null entry, otherwise 0.
     */
    private int ensureDecoded(ImageInfo info) {
        if (info == null) {
            return -17;
        }
        if (this.groupMode == 0) {
            if (this.imageGroups.size() > this.preloadCount) {
                return preloadAround(this.imageGroups, info);
            }
        } else if (info.groupIndex < this.imageGroups.size()) {
            List<ImageInfo> images = (List<ImageInfo>) this.imageGroups.get(info.groupIndex);
            if (images != null && images.size() > this.preloadCount) {
                return preloadAround(images, info);
            }
        }
        return 0;
    }

    /**
     * Called from acquireImage under the manager lock and from DecodeTask on its own thread.
     * Returns 0 and sets RunOk on success, -23 when the file is missing, -25 when no buffer was
     * had, and -20481 when init or decode fails; it never sets RunErr, leaving failures to the
     * caller.
     */
    public int decodeImage(ImageInfo info) {
        Log.d("DecodeTrace", "priGameProc frame decodeImage url=" + info.url);

        if (!FileUtils.fileExists(info.url)){
            return -23;
        }

        // init
        long ptr = 0;
        int code = -20481;
        pngDecodeApi pngDec = new pngDecodeApi();
        ptr = pngDec.init(info.url);
        try {
            if (0 == ptr) {
                LogUtils.log("MTImageManager", "decodeImage: pngDec.init err" + code);
            } else {
                info.width = pngDec.width(ptr);
                info.height = pngDec.height(ptr);
                // Each pixel is held as one 32-bit value, so the buffer takes 4 bytes per pixel: a
                // 100 x 50 image needs 100 * 50 * 32 / 8 = 20000 bytes.
                info.bitDepth = 32;
                info.channels = 1;

                int size = info.width * info.height * info.bitDepth / 8;
                // Its return code is not checked; the null test below catches the failure.
                info.allocBuffer(size);
                if (info.buffer == null) {
                    code = -25;
                } else {
                    // decode
                    int decodeCode = pngDec.decode(ptr, info.buffer, info.bufferSize, 0);
                    if (decodeCode != 0) {
                        LogUtils.log("MTImageManager", "decodeImage: pngDec.decode err:" + decodeCode);
                    } else {
                        info.state = DecodeState.RunOk;
                        code = decodeCode;
                    }
                }
            }
        } finally {
            if (pngDec != null) {
                // Runs on every path once the decoder exists, including when init returned 0 or
                // the decode threw.
                pngDec.release(ptr);
            }
        }
        return code;
    }

    /**
     * The same instance is reused across loads and cleared by reset.
     */
    public FaceuGiftInfo getFaceuInfo() {
        return faceuInfo;
    }

    /**
     * The engine and DecodeTask keep running, so the next initImageInfos reuses them. Inner lists
     * are cleared only in group mode 1, where imageGroups holds lists.
     */
    public void reset() {
        synchronized (this) {
            this.state = 0;
            if (this.decodeTask != null) {
                // Pending entries are dropped, and a decode already running finishes first, so
                // no buffer goes back to the pool while it is being filled.
                this.decodeTask.clearQueue();
            }
            if (imageGroups != null) {
                if (1 == groupMode) {
                    for (int i = 0; i < imageGroups.size(); i++) {
                        ((List) imageGroups.get(i)).clear();
                    }
                }
                imageGroups.clear();
            }
            if (imageInfoMap != null) {
                imageInfoMap.clear();
                Log.i("ImageHash", " m_ImageInfoHash.clear(): ");
            }
            if (this.faceuInfo != null) {
                // Also stops the gift's music.
                faceuInfo.clear();
            }
            if (bufferPool != null) {
                bufferPool.releaseAll();
            }
            this.groupMode = 0;
        }
    }

    /**
     * reset runs first, so the queue is emptied after any running decode ends. The engine is
     * stopped before the queue is set to null, since run reads the queue without a null check.
     */
    public void release() {
        reset();

        if (engine != null) {
            engine.stop();

            engine.release();
            engine = null;
        }
        if (decodeTask != null) {
            decodeTask.shutdown();
            decodeTask = null;
        }
        imageInfoMap = null;
        imageGroups = null;

        if (faceuInfo != null) {
            faceuInfo.release();
            faceuInfo = null;
        }

        if (bufferPool != null) {
            bufferPool.destroy();
            bufferPool = null;
        }

        context = null;
    }

    /**
     * Called from the decode thread without the manager lock as well as from acquireImage. State
     * 256 makes acquireImage return null until initImageInfos sets it to 1 again. Returns 0.
     */
    private int notifyError(int code, String msg) {
        if (this.listener != null) {
            this.listener.onError(code, msg);
        }
        this.state = 256;
        return 0;
    }

    /**
     * The queue is FIFO and guarded by the task's own lock. Each run decodes at most one entry,
     * outside the manager's lock but holding decoding, so clearQueue waits for a running decode.
     */
    private class DecodeTask implements Runnable {
        private List<ImageInfo> queue = null;
        private final Object decoding = new Object();

        public DecodeTask() {
            this.queue = new ArrayList<>();
        }

        /**
         * Returns 0, or -19 for null; callers set the entry to RunDecing first.
         */
        public int enqueue(ImageInfo info) {
            int ret = -19;
            if (info == null) {
                return ret;
            }
            synchronized (this) {
                this.queue.add(info);
                ret = 0;
            }
            return ret;
        }

        public int clearQueue() {
            // Taking decoding before the queue lock follows the same order as run, so the two
            // can't deadlock.
            synchronized (decoding) {
                synchronized (this) {
                    if (this.queue != null) {
                        this.queue.clear();
                    }
                }
            }
            return 0;
        }

        /**
         * Afterwards run and enqueue throw on the null queue, so the engine has to be stopped
         * first, as release does.
         */
        public void shutdown() {
            clearQueue();
            this.queue = null;
        }

        @Override
        public void run() {
            synchronized (decoding) {
                ImageInfo info = null;
                synchronized (this) {
                    if (this.queue.size() > 0) {
                        info = this.queue.remove(0);
                    }
                }
                if (info != null) {
                    int ret;
                    try {
                        ret = decodeImage(info);
                    } catch (Throwable decodeE) {
                        decodeE.printStackTrace();
                        // Marking RunErr stops acquireImage from waiting on this entry and lets it
                        // or preloadAround recycle it.
                        info.state = DecodeState.RunErr;
                        notifyError(0, "decode image error");
                        return;
                    }
                    if (ret != 0) {
                        // A nonzero code from decodeImage marks RunErr and reports it, which also
                        // moves the manager to state 256.
                        info.state = DecodeState.RunErr;
                        Log.e("MTImageManager", "decodeImageError  image=" + info.url);
                        notifyError(ret, "decode image error");
                    } else {
                        info.state = DecodeState.RunOk;
                    }
                    Log.d("DecodeTrace", "decodeTask run " + info.url + " image.runState=" + info.state);
                }
            }
        }
    }

    /**
     * Receives the code and message passed to notifyError; the code is 0 when a decode threw.
     */
    public interface ErrorListener {
        void onError(int code, String msg);
    }
}

/*
 * Encodes camera frames and microphone PCM into one MP4 file. prepare must run first, because it
 * creates both codecs, the muxer and the reused nv12 buffer. Each encode call then queues one
 * input buffer and drains whatever output is ready. When a codec reports its output format, its
 * track is added to the muxer, and startMuxer starts the muxer only once both tracks exist, then
 * writes the held samples. finish sends end of stream to each codec in turn, drains each one until
 * its end-of-stream flag appears, stops the muxer and releases everything.
 */
package com.syronix.android.snap.faceswap.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes NV21 frames to H.264 and 16-bit PCM to AAC, and muxes both into an MP4 file.
 * Timestamps are milliseconds since the recording started. The muxer starts once both encoders
 * have reported their output format; samples that come before are held until then.
 */
public class VideoEncoder {
    private static final String TAG = "VideoEncoder";
    /**
     * Used only for the default audio format; an audioFormat passed to prepare keeps its own rate.
     */
    private static final int SAMPLE_RATE = 11025;
    /**
     * Ten milliseconds of waiting for a free input buffer, and for output while finishing.
     */
    private static final long TIMEOUT_US = 10000;

    private final int width;
    private final int height;
    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the codec reports its output format; startMuxer needs both tracks at 0 or
     * above.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    /**
     * Counts every encoded video sample, whether held or written; finish treats zero as a failed
     * recording.
     */
    private int videoSamples;
    private byte[] nv12;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final List<Object[]> pendingSamples = new ArrayList<>();

    public VideoEncoder(int width, int height) {
        // H.264 needs even dimensions.
        this.width = width & ~1;
        // Clearing the lowest bit rounds down to even, so 641 becomes 640.
        this.height = height & ~1;
    }

    /**
     * Sets up both encoders and the muxer for out. A null audioFormat means AAC at 11025 Hz mono,
     * the microphone format of the recorder.
     */
    public boolean prepare(File out, int fps, MediaFormat audioFormat) {
        try {
            MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Four bits per pixel per second, so 640x480 gives 1,228,800 bit/s.
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // The choice from the last EncoderSupport.prepare call; when that found none, the
            // default AVC encoder is used instead.
            String codecName = EncoderSupport.getCodecName();
            videoCodec = codecName != null ? MediaCodec.createByCodecName(codecName)
                    : MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            if (audioFormat == null) {
                audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            }
            audioCodec = MediaCodec.createEncoderByType(audioFormat.getString(MediaFormat.KEY_MIME));
            audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // If anything in this block throws, prepare returns false and the objects already
            // created stay in their fields for release to free.
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoCodec.start();
            audioCodec.start();
            // YUV 4:2:0 takes 1.5 bytes per pixel: 640x480 gives 460,800 bytes.
            nv12 = new byte[width * height * 3 / 2];
            return true;
        } catch (Exception e) {
            Log.e(TAG, "prepare failed", e);
            return false;
        }
    }

    /**
     * The encoder takes NV12 (colour format 21), so the interleaved chroma bytes of the NV21 frame
     * are swapped on the way in.
     */
    public void encodeVideoFrame(byte[] nv21, long ptsMs, boolean endOfStream) {
        int lumaSize = width * height;
        // A shorter input frame limits the copy, so only its bytes are queued.
        int length = Math.min(nv21.length, nv12.length);
        System.arraycopy(nv21, 0, nv12, 0, Math.min(lumaSize, length));
        // Swaps each chroma pair: the V,U bytes at lumaSize and lumaSize+1 become U,V.
        for (int i = lumaSize; i + 1 < length; i += 2) {
            nv12[i] = nv21[i + 1];
            nv12[i + 1] = nv21[i];
        }
        queueInput(videoCodec, nv12, length, ptsMs, endOfStream);
        drain(videoCodec, true, false);
    }

    public void encodeAudioFrame(ByteBuffer pcm, long ptsMs) {
        // Reading advances pcm's position to its limit, so the caller's buffer is consumed.
        byte[] data = new byte[pcm.remaining()];
        pcm.get(data);
        queueInput(audioCodec, data, data.length, ptsMs, false);
        drain(audioCodec, false, false);
    }

    private void queueInput(MediaCodec codec, byte[] data, int length, long ptsMs, boolean endOfStream) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        // When no input buffer frees up within the timeout, this frame or chunk is dropped.
        if (index < 0) {
            return;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        // Input longer than the codec's buffer is cut to fit.
        length = Math.min(length, input.remaining());
        input.put(data, 0, length);
        // Milliseconds become the microseconds MediaCodec expects: 40 ms becomes 40000.
        codec.queueInputBuffer(index, 0, length, ptsMs * 1000,
                endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    }

    /**
     * Moves encoded output to the muxer. Until end of stream it waits for output, otherwise it takes
     * only what is ready.
     */
    private void drain(MediaCodec codec, boolean video, boolean untilEndOfStream) {
        int idleTries = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, untilEndOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // While finishing, it gives up after 101 empty waits of 10 ms each, about one
                // second.
                if (!untilEndOfStream || ++idleTries > 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // addTrack has to run before muxer.start, which is why samples that arrive earlier
                // are held.
                int track = muxer.addTrack(codec.getOutputFormat());
                if (video) {
                    videoTrack = track;
                } else {
                    audioTrack = track;
                }
                startMuxer();
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                // Codec-config buffers are not written as samples, because the format given to
                // addTrack already carries that data.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                    writeSample(video, output, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void writeSample(boolean video, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (video) {
            videoSamples++;
        }
        if (muxerStarted) {
            muxer.writeSampleData(video ? videoTrack : audioTrack, data, info);
            return;
        }
        // The codec reuses its buffer after releaseOutputBuffer, so the sample is copied and
        // stored with offset 0.
        ByteBuffer copy = ByteBuffer.allocate(info.size);
        data.position(info.offset);
        data.limit(info.offset + info.size);
        copy.put(data);
        copy.flip();
        MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
        copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
        pendingSamples.add(new Object[]{video, copy, copyInfo});
    }

    private void startMuxer() {
        // If either codec never reports a format, the muxer never starts and finish returns false.
        if (muxerStarted || videoTrack < 0 || audioTrack < 0) {
            return;
        }
        muxer.start();
        muxerStarted = true;
        // Held samples are written in the order they arrived, video and audio interleaved.
        for (Object[] sample : pendingSamples) {
            muxer.writeSampleData((Boolean) sample[0] ? videoTrack : audioTrack,
                    (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
        }
        pendingSamples.clear();
    }

    /**
     * Ends both streams, writes what is left and closes the file. True when the file holds video.
     */
    public boolean finish() {
        boolean success = false;
        try {
            // An empty buffer carrying only the end-of-stream flag.
            queueInput(videoCodec, new byte[0], 0, 0, true);
            drain(videoCodec, true, true);
            queueInput(audioCodec, new byte[0], 0, 0, true);
            drain(audioCodec, false, true);
            if (muxerStarted) {
                muxer.stop();
                success = videoSamples > 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "finish failed", e);
        }
        // Cleared first so that release does not stop a muxer that finish already stopped or that
        // failed.
        muxerStarted = false;
        release();
        return success;
    }

    public void release() {
        // Each field is nulled after release, so a second call does nothing.
        if (videoCodec != null) {
            videoCodec.release();
            videoCodec = null;
        }
        if (audioCodec != null) {
            audioCodec.release();
            audioCodec = null;
        }
        if (muxer != null) {
            if (muxerStarted) {
                muxer.stop();
                muxerStarted = false;
            }
            muxer.release();
            muxer = null;
        }
    }
}

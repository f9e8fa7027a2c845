/*
 * Replaces every face in the clip at videoPath with the first face found in the photo at
 * peoplePath, then plays the result and adds it to the media store. onCreate reads both paths and
 * starts the swap; the change button opens a picker for a result, and onActivityResult swaps again
 * with the new photo. startSwap runs swap on a worker, inserts the output, then hands file and uri
 * to showResult on the UI thread. swap samples frames at fixed steps, swaps faces in RGBA,
 * converts to NV21 and feeds an encoder along with silent audio.
 */
package com.syronix.android.snap.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.qh.yuvUtil.YuvEncodeJni;
import com.syronix.android.FaceDetectApi;
import com.syronix.android.common.R;
import com.syronix.android.snap.faceswap.FaceSwapImplJni;
import com.syronix.android.snap.faceswap.FaceSwapPreviewPanel;
import com.syronix.android.snap.faceswap.media.VideoEncoder;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.ClassUtils;
import com.syronix.android.snap.util.FileUtils;
import com.syronix.android.snap.util.TaskExecutor;
import com.syronix.android.snap.util.UriUtils;
import com.syronix.android.util.FaceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Puts the face of the photo at "peoplePath" on every face of the clip at "videoPath", frame by
 * frame, then plays the new clip and saves it to the gallery. "Change face" picks another photo
 * in the AI-video gallery, opened for a result.
 */
public class SimpleVideoSwapActivity extends Activity {
    private static final int REQUEST_FACE = 1;
    /**
     * Drives both the frame step (1000 / 15 = 66 ms by integer division) and the size of the
     * silent audio chunk per frame.
     */
    private static final int FPS = 15;

    private VideoView videoView;
    private TextView hintView;
    private String videoPath;
    private String peoplePath;
    /**
     * Written by swap for each encoded frame and read right after it for the gallery insert, so
     * they end up holding the last frame's size and time.
     */
    private int outWidth;
    private int outHeight;
    private long outDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_video_swap);
        videoView = (VideoView) findViewById(R.id.video_swap_result);
        hintView = (TextView) findViewById(R.id.video_swap_hint);
        videoPath = getIntent().getStringExtra("videoPath");
        peoplePath = getIntent().getStringExtra("peoplePath");
        findViewById(R.id.video_swap_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SimpleVideoSwapActivity.this, ClassUtils.forName("com.syronix.android.snap.activity.sub.AiVideoGalleryActivity"));
                intent.putExtra("setResult", true);
                intent.putExtra("videoPath", videoPath);
                startActivityForResult(intent, REQUEST_FACE);
            }
        });
        startSwap();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FACE && resultCode == RESULT_OK) {
            // Only the photo changes; videoPath stays, so the same clip is swapped again with the
            // new face.
            peoplePath = data.getStringExtra("peoplePath");
            startSwap();
        }
    }

    private void startSwap() {
        hintView.setText(R.string.swap_working);
        // The paths are copied before the worker starts, so a later onActivityResult cannot change
        // the inputs of a running swap.
        final String video = videoPath;
        final String people = peoplePath;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                File result;
                try {
                    result = swap(video, people);
                } catch (IOException e) {
                    // A failed read or write is reported the same way as a photo without a face: a
                    // null file, shown as a failure.
                    result = null;
                }
                final File out = result;
                // Gallery insertion stays on the worker; a null uri still lets the clip play, with
                // a "not saved" hint.
                final Uri uri = out == null ? null : UriUtils.insertVideo(getApplicationContext(), out, outDuration, outWidth, outHeight);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResult(out, uri);
                    }
                });
            }
        });
    }

    /** Writes the swapped clip to a new file; null when the photo has no face or the clip no frame. */
    private File swap(String video, String people) throws IOException {
        // The photo is loaded at width 480, and the source face is set from this copy, so its
        // points are in the copy's pixels.
        Bitmap photo = FaceSwapPreviewPanel.loadBitmap(this, Uri.parse("file://" + people), 480);
        FaceInfo[] photoFaces = detect(photo);
        if (photoFaces == null || photoFaces.length == 0) {
            return null;
        }
        // Only the first detected face of the photo is used as the source for every face in the
        // clip.
        FaceSwapImplJni.setSourceFace(photo, photoFaces[0].points, false);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video);
        long durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        File out = new File(FileUtils.createVideoPath());
        VideoEncoder encoder = null;
        // 11025 Hz mono 16-bit silence for each frame: the encoder muxes a sound track too
        ByteBuffer silence = ByteBuffer.allocate(11025 * 2 / FPS);
        for (long ms = 0; ms <= durationMs; ms += 1000 / FPS) {
            // The time is turned from milliseconds into the microseconds getFrameAtTime expects; a
            // null frame ends the loop, as when the time passes the last frame.
            Bitmap frame = retriever.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
            if (frame == null) {
                break;
            }
            // Clearing the low bit makes both sides even, which NV21's 2x2 chroma needs: a
            // 1081x721 frame becomes 1080x720.
            int w = frame.getWidth() & ~1;
            int h = frame.getHeight() & ~1;
            Bitmap argb = Bitmap.createBitmap(frame, 0, 0, w, h).copy(Bitmap.Config.ARGB_8888, true);
            // The encoder is created at the first frame's size, so every later frame is assumed to
            // have that size.
            if (encoder == null) {
                encoder = new VideoEncoder(w, h);
                if (!encoder.prepare(out, FPS, null)) {
                    break;
                }
            }
            byte[] rgba = BitmapUtils.getBitmapData(argb);
            FaceInfo[] faces = detect(argb);
            for (int i = 0; faces != null && i < faces.length; i++) {
                // Each call takes the previous result, so the faces are swapped one after another
                // into the same buffer.
                rgba = FaceSwapImplJni.swapFace(w, h, rgba, faces[i].points);
            }
            outWidth = w;
            outHeight = h;
            outDuration = ms;
            encoder.encodeVideoFrame(YuvEncodeJni.getInstance().argbToYuv(rgba, w, h, w * 4, ImageFormat.NV21), ms, false);
            // Resets position and limit so each call sees all 1470 bytes from position zero,
            // whatever the previous call left.
            silence.clear();
            encoder.encodeAudioFrame(silence, ms);
        }
        retriever.release();
        // A file is returned only when at least one frame started the encoder and finish reports
        // success.
        return encoder != null && encoder.finish() ? out : null;
    }

    private static FaceInfo[] detect(Bitmap bitmap) {
        // A null bitmap yields null, which callers treat like "no faces".
        return bitmap == null ? null : FaceDetectApi.faceDetectBitmap(bitmap, BitmapUtils.getBitmapData(bitmap), 0);
    }

    private void showResult(File out, Uri uri) {
        // The worker may finish after the screen is gone; updating destroyed views is skipped.
        if (isDestroyed()) {
            return;
        }
        if (out == null) {
            hintView.setText(R.string.swap_failed);
            return;
        }
        hintView.setText(uri != null ? R.string.swap_saved : R.string.swap_not_saved);
        videoView.setVideoPath(out.getPath());
        videoView.start();
    }
}

/*
 * Plays the numbered segment files of a recorded clip as one looping preview, and joins them into
 * a single saved video. show counts the segment folder and sizes a thumbnail and a TextureView
 * from segment currentIndex. When the texture's surface is ready, playVideo plays that segment and
 * chains to the next on each completion, dropping the thumbnail once the first frame renders.
 * onSave composes on TaskExecutor and posts the result to the main thread, where onComposeFinished
 * registers the file and sets outputUri. onShare and playAfterCompose set a flag and then press
 * saveButton, and the success animation reads that flag.
 */
package com.syronix.android.snap.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.syronix.android.aiphoto.R;
import com.syronix.android.snap.faceswap.media.ImageInfo;
import com.syronix.android.snap.modeui.CameraMode;
import com.syronix.android.snap.share.ShareDialogs;
import com.syronix.android.snap.share.ShareInfo;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.ClassUtils;
import com.syronix.android.snap.util.FileUtils;
import com.syronix.android.snap.util.ScreenUtils;
import com.syronix.android.snap.util.TaskExecutor;
import com.syronix.android.snap.util.UriUtils;
import com.syronix.android.snap.util.VideoComposer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Preview of a recorded clip stored as numbered segment files under
 * BodyShapeConfig.VIDEO_SEGMENT_DIR (named by index 0..segmentCount-1). The segments play one after
 * another in a loop, and they are joined into one video when saved.
 */
public class VideoPreviewPage extends VideoCheckPanel implements TextureView.SurfaceTextureListener {

    TextureView textureView;
    MediaPlayer mediaPlayer;
    ImageView imageView;
    Surface surface;
    int videoWidth;
    int videoHeight;
    long videoDuration;
    /**
     * segmentCount is set once in show from the folder listing. currentIndex is the segment now
     * playing and goes back to 0 after segmentCount-1.
     */
    int segmentCount;
    int currentIndex;
    /**
     * Stays null until a compose succeeds, so onShare uses it to tell whether a save must run
     * first.
     */
    private Uri outputUri;
    /**
     * shareRequested and pendingPlay are set just before a programmatic save click and are read
     * when the success animation ends.
     */
    private boolean shareRequested;
    private boolean pendingPlay;

    public VideoPreviewPage(PageCallback callback) {
        super(callback);
    }

    @Override
    protected void show(Context context, ViewGroup root, String filePath, int index) {
        super.show(context, root, filePath, index);
        textureView = new TextureView(context);
        imageView = new ImageView(context);
        // A new player is made on each show; onHidden releases it and sets the field to null, so
        // playback needs show to run again.
        mediaPlayer = new MediaPlayer();
        // segmentCount is the number of entries in the segment folder. Segment names are taken to be
        // the bare indices 0..segmentCount-1. If the folder cannot be listed, no views are added and
        // the bottom bar stays as it is.
        String[] files = new File(BodyShapeConfig.VIDEO_SEGMENT_DIR).list();
        if (files != null) {
            segmentCount = files.length;
            try {
                // Thumbnail and size come from segment currentIndex, the same segment
                // onSurfaceTextureAvailable plays first.
                ImageInfo imageInfo = new ImageInfo(BodyShapeConfig.VIDEO_SEGMENT_DIR + currentIndex);
                android.graphics.Bitmap bitmap = imageInfo.getThumbnail(500);
                imageView.setImageBitmap(bitmap);
                // Playback does not start here: it waits for onSurfaceTextureAvailable, which
                // fires once the view is attached and its texture exists.
                textureView.setSurfaceTextureListener(this);
                // The 500-bound thumbnail's pixel size is preferred over the file's own size.
                // These values set the layout ratio and are also the width and height passed to
                // UriUtils.insertVideo on save.
                videoWidth = bitmap != null ? bitmap.getWidth() : imageInfo.getWidth();
                videoHeight = bitmap != null ? bitmap.getHeight() : imageInfo.getHeight();
                // The ratio is the long side over the short side, so it is never below 1: 720x1280
                // and 1280x720 both give 1280/720 = 1.777...
                float ratio = videoHeight * 1.0f / videoWidth;
                if (ratio < 1.0f) {
                    ratio = videoWidth * 1.0f / videoHeight;
                }
                int width = ScreenUtils.getScreenWidth(context);
                // Worked through: a 1080-pixel screen and ratio 1280/720 give (int) 1920.0 = 1920,
                // so both views are 1080x1920.
                int height = (int) (width * ratio);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                CameraMode cameraMode = new CameraMode(context);
                lp.topMargin = cameraMode.getPreviewTopMargin();
                FrameLayout.LayoutParams thumbnailLp = new FrameLayout.LayoutParams(width, height);
                thumbnailLp.topMargin = lp.topMargin;
                root.addView(imageView, index, thumbnailLp);
                // Both views are inserted at the same index, so this second insert puts the
                // texture view before the thumbnail. The thumbnail is then drawn over the video
                // until playVideo removes it.
                root.addView(textureView, index, lp);
                callback.setBottomBarVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.fail_get_image, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Acts only while playing. Because stop follows pause, the player is left stopped and must be
     * prepared again, which startPlayback does.
     */
    public void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.stop();
            callback.setBottomBarVisible(false);
        }
    }

    /**
     * Pairs with pausePlayback: the current data source is prepared again and started. After
     * onHidden the player is null and this does nothing.
     */
    public void startPlayback() {
        if (mediaPlayer != null) {
            try {
                // A failed prepare is only logged, and the player is then not started.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onHidden() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.stop();
            }
            // reset and then release free the native player. Nulling the field below makes later
            // pause and start calls no-ops.
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        // removeView on a view that is no longer a child has no effect, so removing the thumbnail
        // is fine even after playVideo already took it out.
        if (parentView != null) {
            parentView.removeView(textureView);
            parentView.removeView(imageView);
        }
        callback.setBottomBarVisible(false);
    }

    @Override
    public void onSave() {
        saveButton.showLoading();
        // Each save writes to a new output path, and that path replaces filePath, which
        // onComposeFinished and shareVideo then read.
        filePath = FileUtils.createVideoPath();
        // Composing runs off the main thread. The result comes back through a main-looper Handler
        // because onComposeFinished changes views.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                List<String> fileList = new ArrayList<>();
                // Segments are joined in index order, 0 to segmentCount-1.
                for (int i = 0;i < segmentCount;i++) {
                    fileList.add(BodyShapeConfig.VIDEO_SEGMENT_DIR + i);
                }
                VideoComposer composer = new VideoComposer(fileList, filePath);
                final boolean result = composer.compose();
                Log.i("VideoCheckPage", "compose use : " + (System.currentTimeMillis() - startTime) + ", result : " + result);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onComposeFinished(result);
                    }
                });
            }
        });
        // This event is counted as soon as the save starts, whatever the compose result.
        CameraStat.onEvent("beauty_camerea_video_save");
    }

    public void onComposeFinished(boolean result) {
        if (result) {
            // On success the duration is read from the composed file, and the file is registered
            // with the sizes taken in show. The returned uri becomes the share target.
            videoDuration = new ImageInfo(filePath).getDuration();
            outputUri = UriUtils.insertVideo(context, new File(filePath), videoDuration, videoWidth, videoHeight);
            saveButton.showSuccess(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The cancel and share buttons are made clickable in both outcomes: here after
                    // the success animation, and at once in the failure branch.
                    cancelButton.setClickable(true);
                    shareButton.setClickable(true);
                    // a share that was waiting for the save goes on now
                    if (shareRequested) {
                        shareRequested = false;
                        shareVideo();
                    } else if (pendingPlay){
                        pendingPlay = false;
                    }
                }
            });
        } else {
            saveButton.showFailure();
            cancelButton.setClickable(true);
            shareButton.setClickable(true);
        }
    }

    /**
     * context must be an Activity for this cast. Both the content uri and the file path are
     * passed, and dismissing the dialog calls callback.onSaveRequested.
     */
    private void shareVideo() {
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.source = "beauty_camerea_video_share";
        ShareDialogs.showShareDialogWithListener((Activity) context, "video/*", outputUri, filePath, ClassUtils.forName("com.syronix.android.snap.activity.MainActivity"), shareInfo, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onSaveRequested();
            }
        });
    }

    @Override
    public void onShare() {
        // With no saved file yet, the share is put off. The flag is set before the save button is
        // pressed so the success callback can pick it up.
        if (outputUri == null) {
            shareRequested = true;
            saveButton.callOnClick();
        } else {
            shareVideo();
        }
    }

    public void playAfterCompose() {
        // Sets the flag and starts a save. On success the flag is only cleared again.
        pendingPlay = true;
        saveButton.callOnClick();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The Surface wraps the new texture and is kept for every segment playVideo plays.
        // onSurfaceTextureDestroyed releases it.
        this.surface = new Surface(surface);
        playVideo(BodyShapeConfig.VIDEO_SEGMENT_DIR + currentIndex);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player is released before the view goes (onHidden); true lets the view release the
        // texture.
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Plays the given segment; when it ends, the next segment is played in a loop.
     *
     * @param videoPath path of the segment file
     */
    private void playVideo(String videoPath) {
        if (videoPath == null) return;
        try {
            // reset returns the player to its idle state so a new source can be set. Every segment
            // after the first needs this because the previous one has completed.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, Uri.fromFile(new File(videoPath)));
            mediaPlayer.setSurface(surface);
            // Looping is off so that completion fires and the listener below can move on to the
            // next segment.
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.e("Video", "play error : what : " + what + " extra :" + extra);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener, and the segment chain stops at this point.
                    return true;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    currentIndex++;
                    // This wraps around the segment list. With segmentCount 3, the order is 0, 1, 2,
                    // 0, ...
                    if (currentIndex >= segmentCount) {
                        currentIndex = 0;
                    }
                    playVideo(BodyShapeConfig.VIDEO_SEGMENT_DIR + currentIndex);
                }
            });

            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        imageView.setVisibility(View.GONE);
                        // Once real frames are drawing, the thumbnail overlay is hidden and
                        // removed for good; later segments do not bring it back.
                        parentView.removeView(imageView);
                    }
                    return false;
                }
            });
            // prepare is synchronous, so start runs on a prepared player. Any failure in this
            // chain is only printed, and no next segment is queued.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

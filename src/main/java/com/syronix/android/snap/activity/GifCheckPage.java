/*
 * Reviews a recorded GIF: a square SampleView plays the file passed to show, a FaceuGifLayout
 * overlay layer sits on top, and a two-button speed bar switches between normal and fast playback.
 * Once the preview is laid out, a GifRecorder is prepared with this page as its listener. Saving
 * and the first fast selection both run encodeTask on a new thread, which blends the frames held
 * in the GifFrameBuffer singleton and feeds them to the encoder. onEncodeOver then either writes
 * and registers a gallery GIF or writes the fast preview file. saveRequested decides which of the
 * two a result serves, and fast encoding is refused while it is set.
 */
package com.syronix.android.snap.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.snap.gif.GifFrameBuffer;
import com.syronix.android.snap.gif.GifManager;
import com.syronix.android.snap.gif.GifRecorder;
import com.syronix.android.snap.gif.view.FaceuGifLayout;
import com.syronix.android.snap.modeui.CameraMode;
import com.syronix.android.snap.pic.SampleView;
import com.syronix.android.snap.share.ShareDialogs;
import com.syronix.android.snap.share.ShareInfo;
import com.syronix.android.snap.stat.CameraStat;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.ClassUtils;
import com.syronix.android.snap.util.FileUtils;
import com.syronix.android.snap.util.ScreenUtils;
import com.syronix.android.snap.util.TextStyler;
import com.syronix.android.snap.util.UriUtils;
import com.syronix.android.snap.view.ProgressView;
import com.qh.yuvUtil.YuvEncodeJni;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance is the click listener for both speed buttons, the GifRecorder's encode listener and
 * the FaceuGifLayout's listener, so these three paths share the fields below.
 */
public class GifCheckPage extends VideoCheckPanel implements View.OnClickListener,
        GifRecorder.EncodeListener, FaceuGifLayout.GifLayoutListener {
    /**
     * Tracks the selected playback speed; it starts as NORMAL to match the initial button styling
     * built in addSpeedBar.
     */
    private enum SpeedMode {
        NORMAL, FAST
    }
    private SpeedMode speedMode = SpeedMode.NORMAL;

    private SampleView preview;
    private LinearLayout speedBar;
    private TextView normalSpeedButton;
    private TextView fastSpeedButton;

    private ProgressView progressView;
    /**
     * Set once onEncodeOver has written a fast file to fastPath; until then a fast selection has
     * to encode first.
     */
    private boolean movieReady;

    /**
     * True from onSave until onEncodeOver takes the result; it sends that result to the gallery
     * branch and blocks the fast switch.
     */
    private boolean saveRequested;
    /**
     * Set by onShare when nothing is saved yet, so the save branch of onEncodeOver opens the share
     * dialog when it is done.
     */
    private boolean shareRequested;
    /**
     * Gallery URI of the saved GIF; while it is null, onShare saves first.
     */
    private Uri gifUri;

    /**
     * Passed to GifRecorder.prepare in layoutListener, the only place it is read.
     */
    private int frameDelay;
    private FaceuGifLayout gifLayout;
    /**
     * Overlay bitmaps mapped to the rects giving their draw position; onSave captures them for
     * encodeTask, and they are cleared when an encode ends or fails; null means frames are encoded
     * without overlays.
     */
    private HashMap<Bitmap, Rect> overlays;

    private GifRecorder gifEncoder = null;
    /**
     * Mirrors the state the encode callbacks last pushed to the encoder; onSave and encodeTask set
     * the encoder's state directly without updating it.
     */
    private GifRecorder.RecordState encoderState = GifRecorder.RecordState.IDLE;
    /**
     * Heap buffer reused for every frame in encodeTask, sized from the preview's movie rect at 4
     * bytes per ARGB_8888 pixel.
     */
    private ByteBuffer pixelBuffer;

    /**
     * delay is held until the preview is laid out, when the encoder is created and prepared with
     * it.
     */
    public GifCheckPage(PageCallback callback, int delay) {
        super(callback);

        frameDelay = delay;
    }

    /**
     * Runs on the preview's first global layout, when its movie rect has real bounds; it
     * unregisters itself first, so later layouts do not rebuild the encoder and buffer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // The encoder and pixel buffer are created only if the overlay layer still exists;
            // without them onSave and the fast-speed encode are skipped.
            if (gifLayout != null) {
                Rect rect = new Rect();
                preview.getMovieRect(rect);
                gifLayout.setDisplayRect(rect);

                // Example: a 600 x 600 movie rect gives 600 * 600 * 4 = 1,440,000 bytes, one
                // ARGB_8888 frame of that size.
                pixelBuffer = ByteBuffer.allocate(rect.height() * rect.width() * 4)
                        .order(ByteOrder.nativeOrder());

                gifEncoder = new GifRecorder(GifCheckPage.this);
                // The encoder size is fixed at 240 by 240, whatever the movie rect is.
                gifEncoder.prepare(240, 240, frameDelay);
                encoderState = GifRecorder.RecordState.IDLE;
            }
        }
    };

    /**
     * Runs on a worker thread started by onSave or the fast-speed switch. It composites every
     * buffered frame under the current overlays, converts it to NV21 and feeds it to the encoder.
     * An exception stops the loop at that frame, but the state still moves to WAITENCODE, unless
     * the page was hidden meanwhile and has released the encoder.
     */
    private Runnable encodeTask = new Runnable() {
        @Override
        public void run() {
            try {
                GifFrameBuffer buffer = GifFrameBuffer.getInstance();
                int count = buffer.frames.size();
                for (int i = 0; i < count; i++) {
                    // Source frames are only read and left in the buffer, since a fast-preview
                    // encode can be followed by a save that encodes the same frames.
                    Bitmap bitmap = buffer.frames.get(i);
                    Bitmap blend = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(blend);
                    canvas.drawBitmap(bitmap, 0f, 0f, null);

                    // When the fast switch started the task, overlays is null, so the fast file
                    // holds plain frames and the overlay layer stays a separate view.
                    if (overlays != null) {
                        // HashMap iteration order is unspecified, so where overlays overlap, their
                        // stacking order is not fixed.
                        for (Bitmap layer : overlays.keySet()) {
                            Rect frame = overlays.get(layer);
                            canvas.drawBitmap(layer, frame.left, frame.top, null);
                        }
                    }

                    // copyPixelsToBuffer writes from the current position and advances it, so the
                    // position is rewound before each frame.
                    pixelBuffer.position(0);
                    blend.copyPixelsToBuffer(pixelBuffer);

                    // Passes the buffer's backing array with a row stride of width * 4 bytes (960
                    // for a 240-wide frame) and asks for NV21 output.
                    byte[] yuv = YuvEncodeJni.getInstance().argbToYuv(pixelBuffer.array(),
                            bitmap.getWidth(),bitmap.getHeight(),bitmap.getWidth()*4, ImageFormat.NV21);
                    gifEncoder.addFrame(yuv);

                    // Each composite is recycled before the next one is made, so only one blend
                    // bitmap is alive per frame.
                    blend.recycle();
                }
            } catch (Exception e) {
                Log.e("GifCheckPage", e.toString());
            }

            // frameDelay is read only by prepare in layoutListener, which has already run by the
            // time any encode starts.
            frameDelay = 0;
            // The field is read once because releaseGifResources can null it from another thread;
            // the null check and the call then use the same reference.
            GifRecorder encoder = gifEncoder;
            if (encoder != null) {
                // WAITENCODE marks the end of frame input for this pass; the result comes back
                // through onEncodeOver or onEncodeError.
                encoder.setState(GifRecorder.RecordState.WAITENCODE);
            }
        }
    };

    @Override
    protected void show(Context context, ViewGroup group, String uri, int index) {
        // With a null uri only the base page is built, and the preview, overlay layer and speed
        // bar stay null.
        super.show(context, group, uri, index);

        if (uri == null) {
            return;
        }

        int scrWidth = ScreenUtils.getScreenWidth(context);
        // The side gap is 15.3% of the screen width; a 1080-pixel screen gives round(165.24) =
        // 165, so the square preview is 1080 - 330 = 750 pixels.
        int scrSpace = Math.round(scrWidth * 0.153F);

        // preview
        int edge = scrWidth - 2 * scrSpace;
        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(edge, edge);
        frame.topMargin = new CameraMode(context).getTopOffset();
        frame.gravity = Gravity.CENTER_HORIZONTAL;

        preview = new SampleView(context, Uri.parse("file://" + uri));
        preview.setId(R.id.id_gif_preview);
        // Registered before the view is added, so it fires on the preview's first layout, once its
        // size is known.
        preview.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        group.addView(preview, frame);

        // gif layer
        gifLayout = new FaceuGifLayout(context, group, this);
        FrameLayout.LayoutParams layer = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Added after the preview and spanning the whole group, so the overlay layer is drawn over
        // it.
        group.addView(gifLayout, layer);

        // The bar is placed relative to the preview's bottom edge, topMargin + edge.
        addSpeedBar(group, frame.topMargin + edge);

        preview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The listener returns true for every event, so touches on the preview are consumed there.
        preview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The layer starts hidden and is shown by animateVisibility(true).
        gifLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a pink-tinted bar with two 80 dp buttons, 28 dp tall and 26 dp below barTop; normal
     * starts selected (white on pink) and fast unselected (pink text, no background of its own).
     */
    private void addSpeedBar(ViewGroup group, int barTop) {
        speedBar = new LinearLayout(context);
        speedBar.setBackgroundResource(com.syronix.android.snap.gif.R.drawable.shape_rectangle);
        speedBar.setBackgroundTintList(ColorStateList.valueOf(context.getColor(com.syronix.android.snap.gif.R.color.color_design_pink)));
        speedBar.setOrientation(LinearLayout.HORIZONTAL);

        normalSpeedButton = new TextView(context);
        normalSpeedButton.setTextColor(Color.WHITE);
        normalSpeedButton.setTextSize(12f);
        TextStyler.applyStyle(normalSpeedButton);
        normalSpeedButton.setText(com.syronix.android.snap.gif.R.string.gif_speed_normal);
        normalSpeedButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        normalSpeedButton.setGravity(Gravity.CENTER);
        normalSpeedButton.setBackgroundColor(context.getColor(com.syronix.android.snap.gif.R.color.color_design_pink));
        normalSpeedButton.setOnClickListener(this);
        LinearLayout.LayoutParams normalParams = new LinearLayout.LayoutParams(
                BitmapUtils.dpToPx(context, 80), LinearLayout.LayoutParams.MATCH_PARENT);
        normalParams.gravity = Gravity.CENTER;
        normalSpeedButton.setLayoutParams(normalParams);

        fastSpeedButton = new TextView(context);
        fastSpeedButton.setTextColor(context.getColor(com.syronix.android.snap.gif.R.color.color_design_pink));
        fastSpeedButton.setTextSize(12f);
        TextStyler.applyStyle(fastSpeedButton);
        fastSpeedButton.setText(com.syronix.android.snap.gif.R.string.gif_speed_fast);
        fastSpeedButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        fastSpeedButton.setGravity(Gravity.CENTER);
        fastSpeedButton.setOnClickListener(this);
        LinearLayout.LayoutParams fastParams = new LinearLayout.LayoutParams(
                BitmapUtils.dpToPx(context, 80), LinearLayout.LayoutParams.MATCH_PARENT);
        fastParams.gravity = Gravity.CENTER;
        fastSpeedButton.setLayoutParams(fastParams);

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, BitmapUtils.dpToPx(context, 28));
        layout.gravity = Gravity.CENTER_HORIZONTAL;
        layout.topMargin = barTop + BitmapUtils.dpToPx(context, 26);

        speedBar.addView(normalSpeedButton, normalParams);
        speedBar.addView(fastSpeedButton, fastParams);
        group.addView(speedBar, layout);

        // Stays hidden until animateVisibility(true) fades it in.
        speedBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears the shared GifFrameBuffer, so its frames are gone for any later reader; the encoder
     * is set back to IDLE, released and nulled, and encodeTask checks for null before its final
     * state change.
     */
    private void releaseGifResources() {
        GifFrameBuffer.getInstance().frames.clear();

        if (gifEncoder != null) {
            gifEncoder.setState(GifRecorder.RecordState.IDLE);
            gifEncoder.release();
            gifEncoder = null;
        }

        if (pixelBuffer != null) {
            // clear only resets position and limit; dropping the reference is what frees the
            // array.
            pixelBuffer.clear();
            pixelBuffer = null;
        }
    }

    @Override
    public boolean keepsOnBack() {
        // While the overlay layer exists, its handleBack decides back handling; otherwise the base
        // page decides.
        return gifLayout != null ? gifLayout.handleBack() : super.keepsOnBack();
    }

    public boolean isGifReady() {
        // False once the layer is removed, or if show got a null uri.
        return gifLayout != null ? gifLayout.isReady() : false;
    }

    @Override
    public void onHidden() {
        // Removes the page's views, deletes both working GIF files and frees the frame buffer and
        // encoder.
        if (parentView != null) {
            parentView.removeView(speedBar);
            parentView.removeView(preview);

            if (gifLayout != null) {
                parentView.removeView(gifLayout);
            }
        }

        File f = new File(GifManager.normalPath);
        if (f.exists()) {
            f.delete();
        }
        f = new File(GifManager.fastPath);
        if (f.exists()) {
            f.delete();
        }

        releaseGifResources();
    }

    @Override
    public void onSave() {
        // Runs only once the encoder exists. The state is set to GETDATE and overlays are captured
        // before the worker starts, so Thread.start makes both visible to it.
        if (gifEncoder != null) {
            saveRequested = true;
            gifEncoder.setState(GifRecorder.RecordState.GETDATE);
            overlays = gifLayout != null ? gifLayout.getOverlays(0) : null;
            new Thread(encodeTask).start();

            saveButton.startProgress();

            CameraStat.onEvent("beauty_camerea_gif_save");
        }
    }

    private void shareGif() {
        // Opens the share dialog for gifUri as image/gif; any dismissal of the dialog calls
        // callback.onSaveRequested.
        ShareInfo info = new ShareInfo();
        info.source = "beauty_camerea_gif_share";

        Activity activity = (Activity)context;
        ShareDialogs.showShareDialogWithListener(
                activity, "image/gif", gifUri, filePath,
                ClassUtils.getClassByName("com.syronix.android.snap.activity.MainActivity"), info,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        callback.onSaveRequested();
                    }
                });
    }

    @Override
    public void onShare() {
        // With no saved GIF, flags the share and triggers the save button's click handler;
        // onEncodeOver opens the dialog after the gallery write. An empty encode result leaves the
        // flag set, so the next successful save shares.
        if (gifUri == null) {
            shareRequested = true;
            saveButton.callOnClick();
        } else {
            shareGif();
        }
    }

    @Override
    public void setBottomBarVisible(boolean visible) {
        // The argument is not read: the save button is always made visible and reset, so it is
        // ready for a new save after a speed change.
        saveButton.setVisibility(View.VISIBLE);
        saveButton.reset();
    }

    /**
     * Normal speed replays the file at normalPath. The first fast selection encodes a fast file,
     * and later ones replay it from fastPath. Picking the active mode again is ignored, and so is
     * fast speed while a save encodes (the two would share the buffer and the encoder).
     */
    @Override
    public void onClick(View v) {
        // Normal needs no encode: it sets a delay of 20 on the encoder, which a later save also
        // uses, and reloads normalPath.
        if (v.equals(normalSpeedButton)) {
            if (speedMode == SpeedMode.NORMAL)
                return;
            speedMode = SpeedMode.NORMAL;
            if (gifEncoder != null) {
                gifEncoder.setFrameDelay(20);
                preview.setMovie(Uri.parse("file://" + GifManager.normalPath));
            }
            fastSpeedButton.setTextColor(context.getColor(com.syronix.android.snap.gif.R.color.color_design_pink));
            fastSpeedButton.setBackgroundColor(Color.TRANSPARENT);
            normalSpeedButton.setTextColor(Color.WHITE);
            normalSpeedButton.setBackgroundColor(context.getColor(com.syronix.android.snap.gif.R.color.color_design_pink));
            setBottomBarVisible(true);
        } else if (v.equals(fastSpeedButton)) {
            if (speedMode == SpeedMode.FAST || saveRequested)
                return;
            speedMode = SpeedMode.FAST;
            if (gifEncoder != null) {
                // The delay stays on the encoder, so a save made while fast is selected encodes at
                // 10 rather than 20.
                gifEncoder.setFrameDelay(10);

                // First fast selection: lock the buttons behind a spinner, hide the overlay layer
                // and pause playback while encodeTask builds the fast file. The buttons change
                // style only when onEncodeOver succeeds.
                if (!movieReady) {
                    showProgress();

                    if (gifLayout != null) {
                        gifLayout.setVisibility(View.INVISIBLE);
                    }

                    gifEncoder.setState(GifRecorder.RecordState.GETDATE);
                    new Thread(encodeTask).start();
                    preview.pauseMovie();
                } else {
                    // A fast file from an earlier encode already exists, so it is replayed
                    // directly.
                    preview.setMovie(Uri.parse("file://" + GifManager.fastPath));
                    setBottomBarVisible(true);
                    normalSpeedButton.setTextColor(context.getColor(com.syronix.android.snap.gif.R.color.color_design_pink));
                    normalSpeedButton.setBackgroundColor(Color.TRANSPARENT);
                    fastSpeedButton.setTextColor(Color.WHITE);
                    fastSpeedButton.setBackgroundColor(context.getColor(com.syronix.android.snap.gif.R.color.color_design_pink));
                }
            }
        }
    }

    @Override
    public void animateVisibility(boolean visible) {
        // Showing sets the views VISIBLE first so that the fade from 0 to 1 can be seen; hiding
        // closes the layer's editor and only fades to alpha 0, leaving visibility unchanged. The
        // fades run for 200 ms.
        super.animateVisibility(visible);

        if (visible) {
            speedBar.setVisibility(View.VISIBLE);

            if (gifLayout != null) {
                gifLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (gifLayout != null) {
                gifLayout.hideEditor();
            }
        }

        AnimatorSet animators = new AnimatorSet();
        ObjectAnimator[] selfAnimator = {
                ObjectAnimator.ofFloat(speedBar, "alpha", visible ? 0f : 1f, visible ? 1f : 0f) };
        // After removeGifLayer, only the speed bar fades.
        if (gifLayout != null) {
            animators.playTogether(selfAnimator[0],
                    ObjectAnimator.ofFloat(gifLayout, "alpha",
                            visible ? 0f : 1f, visible ? 1f : 0f));
        } else {
            animators.play(selfAnimator[0]);
        }
        animators.setDuration(200);
        animators.start();
    }

    @Override
    public void removeGifLayer() {
        if (gifLayout != null) {
            parentView.removeView(gifLayout);
            gifLayout.destroyDrawingCache();
            gifLayout = null;
        }
    }

    @Override
    public void onEncode(int i) {
    }

    @Override
    public void onEncodeOver(ArrayList<byte[]> frames) {
        encoderState = GifRecorder.RecordState.IDLE;
        gifEncoder.setState(encoderState);

        overlays = null;

        // An empty result returns early: the fast-preview spinner goes and the buttons it locked
        // come back, a save shows its failure and unlocks cancel and share. A share request stays
        // flagged.
        if (frames.isEmpty()) {
            // saveRequested is copied and cleared before the post, so the posted code sees the
            // value that belongs to this result.
            final boolean save = saveRequested;
            saveRequested = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    if (save) {
                        saveButton.showFailure();
                        cancelButton.setClickable(true);
                        shareButton.setClickable(true);
                    }
                }
            });
            return;
        }

        if (saveRequested) {
            saveRequested = false;

            // Each save writes to a fresh path, and the gallery URI is built with the preview's
            // GIF width and height.
            final String path = FileUtils.newGifPath();
            FileUtils.writeGif(frames, path);
            gifUri = UriUtils.insertGif(context, new File(path),
                    preview.getGifWidth(), preview.getGifHeight());

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    saveButton.finishProgress(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            cancelButton.setClickable(true);
                            shareButton.setClickable(true);
                        }
                    });
                }
            });

            // The share follows the assignment of gifUri above, so shareGif gets the new URI.
            if (shareRequested) {
                shareRequested = false;
                shareGif();
            }
        } else {
            // The value returned by writeGif becomes the preview's new movie source.
            preview.setMovie(FileUtils.writeGif(frames, GifManager.fastPath));

            // Later fast selections replay fastPath instead of encoding again.
            movieReady = true;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    if (gifLayout != null) {
                        gifLayout.setVisibility(View.VISIBLE);
                    }

                    normalSpeedButton.setTextColor(context.getColor(com.syronix.android.snap.gif.R.color.color_design_pink));
                    normalSpeedButton.setBackgroundColor(Color.TRANSPARENT);
                    fastSpeedButton.setTextColor(Color.WHITE);
                    fastSpeedButton.setBackgroundColor(context.getColor(com.syronix.android.snap.gif.R.color.color_design_pink));
                    setBottomBarVisible(true);
                }
            });
        }
    }

    @Override
    public void onEncodeError() {
        encoderState = GifRecorder.RecordState.IDLE;
        gifEncoder.setState(encoderState);

        overlays = null;
    }

    /**
     * Builds and adds the spinner only while progressView is null, and locks all five buttons with
     * it.
     */
    private void showProgress() {
        if (progressView == null) {
            int scrWidth = ScreenUtils.getScreenWidth(context);
            int scrSpace = Math.round(scrWidth * 0.153F);

            int edge = scrWidth - 2 * scrSpace;
            // The size is edge/7 and the top is 3*edge/7 below the preview's top, which puts the
            // center at 3/7 + 1/14 = 1/2 of the preview; with edge 750 that gives size 107, top
            // offset + 321 and a center near 375.
            FrameLayout.LayoutParams prog = new FrameLayout.LayoutParams(edge / 7, edge / 7);
            prog.topMargin = new CameraMode(context).getTopOffset() + 3 * edge / 7;
            prog.gravity = Gravity.CENTER_HORIZONTAL;

            progressView = new ProgressView(context);
            progressView.setType(1);
            progressView.setStrokeColors(context.getColor(R.color.color_design_pink));
            progressView.setStrokeSize(0x11000);
            progressView.setAutoStart(true);
            parentView.addView(progressView, prog);

            cancelButton.setClickable(false);
            saveButton.setClickable(false);
            shareButton.setClickable(false);

            normalSpeedButton.setClickable(false);
            fastSpeedButton.setClickable(false);
        }
    }

    private void hideProgress() {
        // Removes the spinner and unlocks the same five buttons that showProgress locked.
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
            parentView.removeView(progressView);

            cancelButton.setClickable(true);
            saveButton.setClickable(true);
            shareButton.setClickable(true);

            normalSpeedButton.setClickable(true);
            fastSpeedButton.setClickable(true);
        }
    }
}

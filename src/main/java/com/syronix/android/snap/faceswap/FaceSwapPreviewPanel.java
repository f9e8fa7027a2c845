package com.syronix.android.snap.faceswap;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.common.R;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.TaskExecutor;
import com.syronix.android.snap.view.MultiSelectOverLay;
import com.syronix.android.util.FaceInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Preview of a picked photo with the faces found on it, a confirm and a reselect button. Confirm
 * is enabled once a face is found (at once when detection is off). Face data is in the photo's
 * own pixels.
 */
public class FaceSwapPreviewPanel {
    protected final Activity activity;
    protected final boolean detectFace;
    protected final View rootView;
    protected final ImageView imageView;
    protected final MultiSelectOverLay faceView;
    protected final TextView confirmButton;
    protected final TextView reselectButton;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected volatile FaceInfo[] faces;
    protected volatile boolean released;
    protected Bitmap shownBitmap;

    public FaceSwapPreviewPanel(Activity activity, ViewGroup parent, boolean detectFace) {
        this.activity = activity;
        this.detectFace = detectFace;
        rootView = LayoutInflater.from(activity).inflate(R.layout.layout_face_preview_panel, parent, false);
        imageView = (ImageView) rootView.findViewById(R.id.fs_preview_image);
        faceView = (MultiSelectOverLay) rootView.findViewById(R.id.fs_face_view);
        faceView.setSelectable(false);
        confirmButton = (TextView) rootView.findViewById(R.id.fs_confirm);
        reselectButton = (TextView) rootView.findViewById(R.id.fs_reselect);
        confirmButton.setEnabled(!detectFace);
    }

    /** Decodes uri at the smallest power-of-two sample that is still at least width wide. */
    public static Bitmap loadBitmap(Context context, Uri uri, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    public void show(Uri uri, int width, int height, int[] frame, int containerHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(activity, uri, bounds);
        shownBitmap = loadBitmap(activity, uri, width);
        imageView.setImageBitmap(shownBitmap);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(lp);
        faceView.setLayoutParams(new RelativeLayout.LayoutParams(lp));
        rootView.setAlpha(0f);
        rootView.animate().alpha(1f).setDuration(200).start();
        if (detectFace) {
            detect(detectionSource(), bounds.outWidth, bounds.outHeight, height);
        }
    }

    protected Bitmap detectionSource() {
        return shownBitmap;
    }

    /** Detects on bitmap off the main thread; faces are scaled to the photoWidth x photoHeight photo. */
    protected void detect(final Bitmap bitmap, final int photoWidth, final int photoHeight, final int shownHeight) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final FaceInfo[] found = FaceDetectApi.faceDetectBitmap(bitmap, BitmapUtils.getBitmapData(bitmap), 0);
                float scale = photoWidth * 1.0f / bitmap.getWidth();
                for (int i = 0; found != null && i < found.length; i++) {
                    scaleFace(found[i], scale);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) {
                            return;
                        }
                        boolean hasFace = found != null && found.length > 0;
                        faces = hasFace ? found : null;
                        faceView.showFaces(faces, shownHeight, photoWidth, photoHeight);
                        rootView.findViewById(R.id.fs_no_face).setVisibility(hasFace ? View.GONE : View.VISIBLE);
                        confirmButton.setEnabled(hasFace);
                    }
                });
            }
        });
    }

    private static void scaleFace(FaceInfo face, float scale) {
        if (face.points != null) {
            for (int i = 0; i < face.points.length; i++) {
                face.points[i] *= scale;
            }
        }
        if (face.faceRect != null) {
            Rect r = face.faceRect;
            r.set((int) (r.left * scale), (int) (r.top * scale), (int) (r.right * scale), (int) (r.bottom * scale));
        }
    }

    public FaceSwapPreviewPanel setOnConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
        return this;
    }

    public FaceSwapPreviewPanel setOnReselectListener(View.OnClickListener listener) {
        reselectButton.setOnClickListener(listener);
        return this;
    }

    public void setReselectText(String text) {
        reselectButton.setText(text);
    }

    public View getView() {
        return rootView;
    }

    /** Fades the panel out; listener hears the end, after which the panel is GONE. */
    public void hide(Animator.AnimatorListener listener) {
        rootView.animate().alpha(0f).setDuration(200).setListener(listener).withEndAction(new Runnable() {
            @Override
            public void run() {
                rootView.setVisibility(View.GONE);
            }
        }).start();
    }

    public void release() {
        released = true;
        mainHandler.removeCallbacksAndMessages(null);
        imageView.setImageBitmap(null);
        shownBitmap = null;
    }
}

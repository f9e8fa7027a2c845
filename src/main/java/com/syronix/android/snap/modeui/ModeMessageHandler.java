package com.syronix.android.snap.modeui;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syronix.android.common.R;
import com.syronix.android.snap.faceswap.FaceSwapPreviewPanel;
import com.syronix.android.snap.view.MultiSelectOverLay;

import java.lang.ref.WeakReference;

/**
 * Routes messages sent to uiHandler (main looper) to handleMessage(host, msg), the host being this
 * handler itself until release(). It also owns the face-selection panel a subclass works on: the
 * picked image (sourceBitmap), its preview, the face overlay and the bars around them.
 */
public abstract class ModeMessageHandler implements ModeHost {
    protected Context context;
    protected Handler uiHandler;
    protected View rootView;
    protected ImageView previewImage;
    protected MultiSelectOverLay faceView;
    protected Bitmap sourceBitmap;
    protected int topBarHeight;
    protected int bottomBarHeight;
    protected int hintMaxHeight;

    private final WeakReference<ModeHost> hostRef;
    private final View confirmButton;

    protected ModeMessageHandler(Context context) {
        this.context = context;
        hostRef = new WeakReference<ModeHost>(this);
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ModeMessageHandler.this.handleMessage(hostRef.get(), msg);
            }
        };
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_diy_face_select, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewImage = (ImageView) rootView.findViewById(R.id.diy_preview_image);
        faceView = (MultiSelectOverLay) rootView.findViewById(R.id.diy_face_view);
        confirmButton = rootView.findViewById(R.id.diy_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                faceView.confirm();
            }
        });
    }

    protected abstract void handleMessage(ModeHost host, Message msg);

    /** Faces were found (message 1003); the overlay may still be receiving them. */
    protected void onFaceDetected() {
        faceView.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    /**
     * Decodes the picked image to the screen width, shows it between the bars and starts the
     * detection (message 1000). containerHeight bounds the no-face hint.
     */
    public void show(Uri uri, int width, int height, int[] frame, int containerHeight) {
        sourceBitmap = FaceSwapPreviewPanel.loadBitmap(context, uri, width);
        previewImage.setImageBitmap(sourceBitmap);
        topBarHeight = context.getResources().getDimensionPixelSize(R.dimen.diy_bar_height);
        bottomBarHeight = topBarHeight;
        hintMaxHeight = containerHeight - topBarHeight - bottomBarHeight;
        uiHandler.sendEmptyMessage(1000);
    }

    public ModeMessageHandler setOnFaceSelectedListener(MultiSelectOverLay.OnFaceSelectedListener listener) {
        faceView.setOnFaceSelectedListener(listener);
        return this;
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        rootView.findViewById(R.id.diy_cancel).setOnClickListener(listener);
    }

    /** Ends the selection: taps on the overlay and the confirm button stop working. */
    public void finishSelection() {
        faceView.setSelectable(false);
        confirmButton.setEnabled(false);
    }

    /** The image the faces were selected on; release() leaves it to whoever took it. */
    public Bitmap getSelectedImage() {
        return sourceBitmap;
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

    /**
     * Detaches the host: messages still queued or sent later by a running detection reach
     * handleMessage with a null host. The image is not recycled, as the running detection or
     * DiySession may hold it.
     */
    public void release() {
        hostRef.clear();
        uiHandler.removeCallbacksAndMessages(null);
    }
}

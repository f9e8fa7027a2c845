package com.syronix.android.snap.aivideo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.ViewGroup;

import com.syronix.android.common.R;
import com.syronix.android.snap.faceswap.FaceSwapPreviewPanel;
import com.syronix.android.util.FaceInfo;

/**
 * Face-swap preview for the AI video: a 480-px copy is loaded first, shown at once and used for
 * the detection; confirm reads "OK" when the gallery returns a result and "Next" otherwise.
 */
public class AiVideoPreviewPanel extends FaceSwapPreviewPanel {
    private Bitmap preloaded;

    public AiVideoPreviewPanel(Activity activity, ViewGroup parent, String path, boolean detectFace, boolean returnResult) {
        super(activity, parent, detectFace);
        confirmButton.setText(returnResult ? R.string.ai_video_ok : R.string.ai_video_next);
    }

    public void preload(Uri uri, int width, int height) {
        preloaded = loadBitmap(activity, uri, width);
        imageView.setImageBitmap(preloaded);
    }

    @Override
    protected Bitmap detectionSource() {
        return preloaded != null ? preloaded : shownBitmap;
    }

    /** All faces found, in the pixels of the photo at path; null when none. */
    public FaceInfo[] getFaceData() {
        return faces;
    }

    /** The main face's box in the photo at path. */
    public Rect getFaceRect() {
        return faces == null ? null : new Rect(faces[0].getFaceRect());
    }

    @Override
    public void release() {
        super.release();
        preloaded = null;
    }
}

/*
 * Runs face detection on the source bitmap away from the UI thread and turns the outcome into UI
 * changes through message codes. Code 1000 queues detection on the shared TaskExecutor. The worker
 * then posts 1002 to uiHandler when no face is found, or posts 1003 and passes the faces to
 * faceView when at least one is found. Handling 1002 centres a no-face hint between the top and
 * bottom bars and dims the preview. Handling 1003 hands off to onFaceDetected.
 */
package com.syronix.android.snap.diy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.common.R;
import com.syronix.android.snap.modeui.ModeHost;
import com.syronix.android.snap.modeui.ModeMessageHandler;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.TaskExecutor;
import com.syronix.android.util.FaceInfo;

/**
 * The mode host passed to handleMessage is cast to this same type, so it must be a
 * FaceDetectModule.
 */
public class FaceDetectModule extends ModeMessageHandler {
    public FaceDetectModule(Context context) {
        super(context);
    }

    @Override
    protected void handleMessage(ModeHost modeHost, Message message) {
        FaceDetectModule diyModule = (FaceDetectModule)modeHost;

        // A null host ends handling before any message is looked at, so nothing is detected or
        // shown.
        if (diyModule == null) {
            return ;
        }

        switch (message.what) {
            case 1000:
                // Without a source bitmap, 1000 does nothing and neither follow-up code is posted.
                if (sourceBitmap != null) {
                    TaskExecutor.getInstance().execute(new Runnable() {
                        public void run() {
                            // Runs on the executor thread and passes both the bitmap and its raw
                            // data to the native detector.
                            FaceInfo[] faces = FaceDetectApi.faceDetectBitmap(sourceBitmap, BitmapUtils.getBitmapData(sourceBitmap), 0);
                            if (uiHandler != null) {
                                // A null result and an empty array are both treated as no face.
                                if (faces == null || faces.length == 0) {
                                    uiHandler.sendEmptyMessage(1002);
                                } else {
                                    uiHandler.sendEmptyMessage(1003);
                                    // The height available for faces is the root view's measured
                                    // height minus both bar heights. The bitmap size lets the view
                                    // scale the face coordinates.
                                    faceView.showFaces(faces, rootView.getMeasuredHeight() - topBarHeight - bottomBarHeight, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                                }
                            }
                        }
                    });
                }
                break;
            case 1002:
                TextView tv_hint = (TextView) diyModule.rootView.findViewById(R.id.no_face_hint);
                RelativeLayout.LayoutParams aLp = (RelativeLayout.LayoutParams)tv_hint.getLayoutParams();
                Drawable uDrawable = tv_hint.getCompoundDrawables()[1];
                // The hint's full height is its top drawable's height plus a fixed dp allowance
                // for the text and padding.
                int hintHeight = uDrawable.getBounds().height() + BitmapUtils.dpToPx(context, 51.0F);
                if (hintMaxHeight < hintHeight) {
                    // shrink the hint drawable so that the hint fits into the available height
                    hintHeight = hintMaxHeight - BitmapUtils.dpToPx(context, 51.0F);
                    int drawableOriginWidth = uDrawable.getBounds().width();
                    int drawableOriginHeight = uDrawable.getBounds().height();
                    // The width is scaled by the same factor as the height, so the aspect ratio
                    // holds: a 200x100 drawable shrunk to height 60 becomes 120 wide.
                    uDrawable.setBounds(0, 0, hintHeight*drawableOriginWidth/drawableOriginHeight, hintHeight);
                    tv_hint.setCompoundDrawables(null, uDrawable, null, null);
                    aLp.height = hintMaxHeight;
                    hintHeight = hintMaxHeight;
                }
                // Centres the hint in the space between the bars. For example, root 1000, top bar
                // 100, bottom bar 200 and hint 300 give (1000-100-200-300)/2+100 = 300.
                aLp.topMargin = (rootView.getMeasuredHeight() - topBarHeight - bottomBarHeight - hintHeight)/2 + topBarHeight;
                tv_hint.setLayoutParams(aLp);
                tv_hint.setVisibility(View.VISIBLE);

                // A black background behind half-alpha (128) image pixels darkens the preview
                // while the hint is shown.
                diyModule.previewImage.setBackgroundColor(Color.BLACK);
                diyModule.previewImage.setImageAlpha(128);
                break;
            case 1003:
                onFaceDetected();
                break;
        }
    }
}

package com.syronix.android.snap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syronix.android.util.FaceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay drawn over a fitted preview image: one box per detected face. A tap on a box toggles it;
 * confirm() reports the selected faces and the index of the face tapped last.
 */
public class MultiSelectOverLay extends View {
    public interface OnFaceSelectedListener {
        void onFaceSelected(boolean canClick, FaceInfo[] singleFaceInfos, int shapeIndex);
    }

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private FaceInfo[] faces;
    private boolean[] selected;
    private int availableHeight;
    private int imageWidth;
    private int imageHeight;
    private int lastIndex = -1;
    private boolean selectable = true;
    private OnFaceSelectedListener listener;

    public MultiSelectOverLay(Context context) {
        this(context, null);
    }

    public MultiSelectOverLay(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Stores the faces of an imageWidth x imageHeight image fitted into this view's width and
     * availableHeight. Safe to call from any thread.
     */
    public void showFaces(FaceInfo[] faces, int availableHeight, int imageWidth, int imageHeight) {
        synchronized (this) {
            this.faces = faces;
            this.selected = new boolean[faces == null ? 0 : faces.length];
            this.availableHeight = availableHeight;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.lastIndex = -1;
        }
        postInvalidate();
    }

    public void setOnFaceSelectedListener(OnFaceSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public synchronized FaceInfo[] getSelectedFaces() {
        List<FaceInfo> list = new ArrayList<>();
        for (int i = 0; faces != null && i < faces.length; i++) {
            if (selected[i]) {
                list.add(faces[i]);
            }
        }
        return list.toArray(new FaceInfo[0]);
    }

    /** Reports the selection; canClick is false when no face is selected. */
    public void confirm() {
        FaceInfo[] chosen = getSelectedFaces();
        if (listener != null) {
            listener.onFaceSelected(chosen.length > 0, chosen, lastIndex);
        }
    }

    /** Where face i lies on this view: the image is fitted and centred in width x availableHeight. */
    public synchronized RectF mapFace(int i) {
        Rect r = faces[i].getFaceRect();
        int areaHeight = availableHeight > 0 ? availableHeight : getHeight();
        float scale = Math.min(getWidth() * 1.0f / imageWidth, areaHeight * 1.0f / imageHeight);
        float dx = (getWidth() - imageWidth * scale) / 2;
        float dy = (areaHeight - imageHeight * scale) / 2;
        return new RectF(dx + r.left * scale, dy + r.top * scale, dx + r.right * scale, dy + r.bottom * scale);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; faces != null && i < faces.length; i++) {
            boxPaint.setColor(selected[i] ? Color.rgb(0xFF, 0x4F, 0x8B) : Color.WHITE);
            canvas.drawRect(mapFace(i), boxPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!selectable || faces == null || event.getAction() != MotionEvent.ACTION_UP) {
            return selectable;
        }
        synchronized (this) {
            for (int i = 0; i < faces.length; i++) {
                if (mapFace(i).contains(event.getX(), event.getY())) {
                    selected[i] = !selected[i];
                    lastIndex = i;
                    invalidate();
                    return true;
                }
            }
        }
        return true;
    }
}

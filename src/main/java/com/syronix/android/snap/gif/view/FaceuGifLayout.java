package com.syronix.android.snap.gif.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Editing layer over the GIF preview. A tap inside the GIF opens a text editor at that spot; the
 * finished text stays there as an overlay, which the check page draws over every GIF frame.
 */
public class FaceuGifLayout extends FrameLayout {
    /**
     * Size of the captured GIF frames the overlays are mapped into.
     */
    private static final int GIF_SIZE = 240;

    public interface GifLayoutListener {
        void removeGifLayer();

        void setBottomBarVisible(boolean visible);
    }

    private final GifLayoutListener listener;
    private final Rect displayRect = new Rect();
    private final List<TextView> overlays = new ArrayList<>();
    private EditText editor;

    public FaceuGifLayout(Context context, ViewGroup parent, GifLayoutListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setDisplayRect(Rect rect) {
        displayRect.set(rect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return displayRect.contains((int) event.getX(), (int) event.getY()) || editor != null;
        }
        if (editor != null) {
            hideEditor();
        } else if (displayRect.contains((int) event.getX(), (int) event.getY())) {
            showEditor((int) event.getX(), (int) event.getY());
        }
        return true;
    }

    private void showEditor(int x, int y) {
        editor = new EditText(getContext());
        editor.setTextColor(Color.WHITE);
        editor.setSingleLine(true);
        editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                hideEditor();
                return true;
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;
        addView(editor, lp);
        editor.requestFocus();
    }

    /**
     * Closes the editor; typed text becomes an overlay where the editor was.
     */
    public void hideEditor() {
        if (editor == null) {
            return;
        }
        EditText closing = editor;
        editor = null;
        removeView(closing);
        if (closing.getText().length() > 0) {
            TextView overlay = new TextView(getContext());
            overlay.setText(closing.getText().toString());
            overlay.setTextColor(Color.WHITE);
            overlay.setShadowLayer(2f, 1f, 1f, Color.BLACK);
            addView(overlay, new LayoutParams(closing.getLayoutParams()));
            overlays.add(overlay);
            // The saved GIF no longer has the new overlay, so saving is offered again.
            listener.setBottomBarVisible(true);
        }
    }

    /**
     * Closes an open editor and reports that Back was used for it.
     */
    public boolean handleBack() {
        if (editor != null) {
            hideEditor();
            return true;
        }
        return false;
    }

    /**
     * True when the layer holds overlay content.
     */
    public boolean isReady() {
        return !overlays.isEmpty();
    }

    /**
     * Each overlay drawn into a bitmap at GIF scale, with its rect in GIF frame coordinates, for the
     * frame at frameIndex. The overlays stay in place, so every frame gets the same ones.
     */
    public HashMap<Bitmap, Rect> getOverlays(int frameIndex) {
        HashMap<Bitmap, Rect> result = new HashMap<>();
        if (displayRect.isEmpty()) {
            return result;
        }
        float scale = GIF_SIZE * 1f / displayRect.width();
        for (TextView overlay : overlays) {
            int w = Math.max(1, Math.round(overlay.getWidth() * scale));
            int h = Math.max(1, Math.round(overlay.getHeight() * scale));
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            overlay.draw(canvas);
            int left = Math.round((overlay.getLeft() - displayRect.left) * scale);
            int top = Math.round((overlay.getTop() - displayRect.top) * scale);
            result.put(bitmap, new Rect(left, top, left + w, top + h));
        }
        return result;
    }
}

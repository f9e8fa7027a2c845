/*
 * Builds a bottom panel with Close and Delete buttons over a scrolling column of check boxes, one
 * per item. setItems fills items and boxes together, index for index, and confirmDelete uses that
 * to map ticked boxes back to items. Delete asks through an AlertDialog whose positive button
 * removes the chosen items, rebuilds the list and reports them to the listener.
 */
package com.syronix.android.snap.panel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bralefen.camera.model.FaceItemBean;
import com.syronix.android.faceu.R;
import com.syronix.android.snap.model.ImageData;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites editor: the favourites with check boxes, Delete (after a confirming dialog) and
 * Close. Deleted items leave the panel's list.
 */
public class SelectionPanelView extends LinearLayout implements SelectionPanel {
    private final LinearLayout listView;
    private final List<Object> items = new ArrayList<>();
    private final List<CheckBox> boxes = new ArrayList<>();
    private SelectionListener listener;
    private AlertDialog dialog;

    public SelectionPanelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.tab_line_background));
        // Being clickable, the panel takes touches on its empty areas instead of letting them
        // reach the views below it.
        setClickable(true);
        LinearLayout bar = new LinearLayout(context);
        Button close = new Button(context);
        close.setText(R.string.faceu_close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        Button delete = new Button(context);
        delete.setText(R.string.faceu_delete);
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        bar.addView(close);
        bar.addView(delete);
        addView(bar);
        ScrollView scroll = new ScrollView(context);
        listView = new LinearLayout(context);
        listView.setOrientation(VERTICAL);
        scroll.addView(listView);
        // Height 0 with weight 1 makes the scroll area fill whatever height is left under the
        // button bar.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    public void attach(ViewGroup parent) {
        // Half the parent's height once the parent has been measured, e.g. 1600 px gives an 800 px
        // panel; before layout getHeight() is 0, so the panel wraps its content instead.
        parent.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                parent.getHeight() > 0 ? parent.getHeight() / 2 : FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    public void detach(ViewGroup parent) {
        // Dismissing first keeps an open confirmation dialog from outliving the removed panel.
        dismissDialog();
        parent.removeView(this);
    }

    @Override
    public void setItems(List list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        listView.removeAllViews();
        boxes.clear();
        for (Object item : items) {
            CheckBox box = new CheckBox(getContext());
            // Each item is cast to an ImageData whose first element is a FaceItemBean, so any
            // other item throws here; an untitled bean is labelled with getId_ct().
            FaceItemBean bean = (FaceItemBean) ((ImageData) item).getItemData()[0];
            box.setText(bean.title == null ? bean.getId_ct() : bean.title);
            box.setTextColor(Color.WHITE);
            listView.addView(box);
            boxes.add(box);
        }
    }

    @Override
    public List getItems() {
        // A copy, so callers cannot change the panel's own list.
        return new ArrayList<>(items);
    }

    @Override
    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void confirmDelete() {
        final List<Object> chosen = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isChecked()) {
                chosen.add(items.get(i));
            }
        }
        // With nothing ticked no dialog is shown.
        if (chosen.isEmpty()) {
            return;
        }
        dialog = new AlertDialog.Builder(getContext())
                .setMessage(R.string.faceu_delete_confirm)
                .setNegativeButton(R.string.faceu_cancel, null)
                .setPositiveButton(R.string.faceu_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Cleared first, since the dialog closes itself after this click and must
                        // not be reported as showing.
                        dialog = null;
                        items.removeAll(chosen);
                        // A copy is needed because setItems clears items before adding the given
                        // list back; rebuilding also leaves every box unticked.
                        setItems(new ArrayList<>(items));
                        if (listener != null) {
                            listener.onDelete(chosen.toArray());
                        }
                    }
                })
                .show();
    }
}

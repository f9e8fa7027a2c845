package com.syronix.android.snap.panel;

import android.view.ViewGroup;

import java.util.List;

/** An overlay for choosing some of a list of items and deleting them. */
public interface SelectionPanel {

    interface SelectionListener {
        void onClose();

        void onDelete(Object... items);
    }

    void attach(ViewGroup parent);

    void detach(ViewGroup parent);

    void setItems(List items);

    List getItems();

    void setSelectionListener(SelectionListener listener);

    boolean isDialogShowing();

    void dismissDialog();
}

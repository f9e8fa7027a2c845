/*
 * One share destination in the dialog; it sorts ascending by sortOrder.
 */
package com.syronix.android.snap.share;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

class ShareTarget implements Comparable {
    public Drawable icon;
    public String label;
    public String platform;
    public String packageName;
    public String activityName;
    public int sortOrder;

    @Override
    public int compareTo(@NonNull Object obj) {
        return compareByOrder((ShareTarget)obj);
    }

    public int compareByOrder(@NonNull ShareTarget target) {
        // Subtraction stays in range because the dialog code only sets orders from 1 to 10.
        return this.sortOrder - target.sortOrder;
    }
}

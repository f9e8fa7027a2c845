package com.syronix.android.snap.model;

/** One item of a sticker page; the array keeps the element type the caller made it with. */
public class ImageData<T> {
    private T[] itemData;

    @SafeVarargs
    public final void setItemData(T... data) {
        this.itemData = data;
    }

    public T[] getItemData() {
        return itemData;
    }
}

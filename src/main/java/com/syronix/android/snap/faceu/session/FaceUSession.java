package com.syronix.android.snap.faceu.session;

import android.os.Handler;

/**
 * The applied sticker. Selecting an item hands it to the camera's ItemListener, which loads it
 * into the sticker renderer; null unloads it. Message 1050 (no face: show the face hint) and 1051
 * (hide it) go to the registered handler.
 */
public class FaceUSession {

    public interface ItemListener {
        void setSourceAndNotify(Object item, boolean notify);

        void setSource(Object item);
    }

    private static FaceUSession instance;

    private ItemListener listener;
    private Handler handler;
    private Object sticker;
    private String selectedItemId = "";
    private String stickerPath = "";
    private String currentCategory;
    private Object pendingItem;
    private String pendingId = "";
    private String pendingPath = "";
    private boolean editMode;
    private boolean paused;

    public static synchronized FaceUSession getInstance() {
        if (instance == null) {
            instance = new FaceUSession();
        }
        return instance;
    }

    public synchronized void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public synchronized void registerHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Applies the item (a FaceItemBean, or the String name of a downloaded sticker directory).
     * Clearing outside edit mode remembers the applied item as the pending one, so that edit mode,
     * which starts with a clear, can give it back; any selection made in edit mode ends it.
     */
    public synchronized void setSelectedItem(Object item) {
        if (editMode) {
            editMode = false;
            if (item != null && item == pendingItem) {
                selectedItemId = pendingId;
                stickerPath = pendingPath;
            }
            pendingItem = null;
        } else if (item == null) {
            pendingItem = sticker;
            pendingId = selectedItemId;
            pendingPath = stickerPath;
        }
        if (item == null) {
            selectedItemId = "";
            stickerPath = "";
        }
        setSticker(item);
    }

    public synchronized void setSelectedItemId(String id) {
        selectedItemId = id == null ? "" : id;
    }

    public synchronized void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (!editMode) {
            pendingItem = null;
        }
    }

    public synchronized Object getPendingItem() {
        return pendingItem;
    }

    public synchronized void setCurrentCategory(String cid) {
        currentCategory = cid;
    }

    /** Loads the item into the renderer without the start hint; null unloads. */
    public synchronized void setSticker(Object item) {
        sticker = item;
        if (item == null) {
            paused = false;
            sendMessage(1051);
        }
        if (listener != null) {
            listener.setSourceAndNotify(item, item != null);
        }
    }

    /** Applies a sticker bundled with the app, by its name in the local item directory. */
    public synchronized void setLocalSticker(String name) {
        sticker = name;
        if (listener != null) {
            listener.setSource(name);
        }
    }

    public synchronized String getStickerPath() {
        return stickerPath;
    }

    public synchronized void setStickerPath(String path) {
        stickerPath = path == null ? "" : path;
    }

    /** The id of the applied sticker, "" when none. */
    public synchronized String getCurrentSticker() {
        return selectedItemId;
    }

    /** Applies a sticker by its id (its directory name), or removes it with null. */
    public synchronized void setCurrentSticker(Object id) {
        setSticker(id);
        selectedItemId = id == null ? "" : id.toString();
    }

    public synchronized boolean isActive() {
        return sticker != null || !stickerPath.isEmpty();
    }

    /** No face seen for a while: show the face hint. */
    public synchronized void pause() {
        paused = true;
        sendMessage(1050);
    }

    /** A face came back: hide the hint. */
    public synchronized void resume() {
        paused = false;
        sendMessage(1051);
    }

    /** Ends edit mode and the no-face pause; the applied sticker stays. */
    public synchronized void reset() {
        editMode = false;
        pendingItem = null;
        paused = false;
        sendMessage(1051);
    }

    private void sendMessage(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }
}

package com.bralefen.camera.model;

import java.io.Serializable;

/**
 * A material category (tab) of the catalogue. Two categories are equal when cid and sid match.
 */
public class TabCategory implements Serializable {
    public String cid;
    public String sid;
    public String title;
    public String focusImg;
    /** Red point: the tab has items not seen yet. */
    public boolean redP;

    public String getCid() {
        return cid;
    }

    public String getSid() {
        return sid;
    }

    public String getTitle() {
        return title;
    }

    public String getFocusImg() {
        return focusImg;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TabCategory)) {
            return false;
        }
        TabCategory other = (TabCategory) o;
        return eq(cid, other.cid) && eq(sid, other.sid);
    }

    @Override
    public int hashCode() {
        return (cid == null ? 0 : cid.hashCode()) * 31 + (sid == null ? 0 : sid.hashCode());
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

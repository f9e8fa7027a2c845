package com.bralefen.camera.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A catalogue item (sticker, or an app update): id, version ct, title and download url. Two
 * items are equal when getId_ct() matches.
 */
public class FaceItemBean implements Parcelable {
    public String id;
    public String ct;
    public String title;
    public String url;

    public FaceItemBean() {
    }

    protected FaceItemBean(Parcel in) {
        id = in.readString();
        ct = in.readString();
        title = in.readString();
        url = in.readString();
    }

    /** Directory name and favourite key: "id_ct", or the id alone when there is no ct. */
    public String getId_ct() {
        return TextUtils.isEmpty(ct) ? id : id + "_" + ct;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FaceItemBean)) {
            return false;
        }
        String key = getId_ct();
        return key == null ? ((FaceItemBean) o).getId_ct() == null : key.equals(((FaceItemBean) o).getId_ct());
    }

    @Override
    public int hashCode() {
        String key = getId_ct();
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(ct);
        dest.writeString(title);
        dest.writeString(url);
    }

    public static final Creator<FaceItemBean> CREATOR = new Creator<FaceItemBean>() {
        @Override
        public FaceItemBean createFromParcel(Parcel in) {
            return new FaceItemBean(in);
        }

        @Override
        public FaceItemBean[] newArray(int size) {
            return new FaceItemBean[size];
        }
    };
}

package com.syronix.android.snap.faceu;

import java.util.List;

/** The top level of a sticker's "config" JSON; the keys are the field names. */
public class FaceuConfigBean {
    String Name;
    String ID;
    int Type;
    int loop;
    String music;
    int framerate;
    int actiontype;
    int sefacecount;
    List<TextureBean> texture;
}

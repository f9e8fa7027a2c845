package com.syronix.android.snap.faceu;

/** One texture (an animated image) of a sticker's "config" JSON. */
public class TextureBean {
    String imageName;
    int mframeCount;
    int framerate;
    int radius_Type;
    int mradius;
    int mid_Type;
    int scale_Type;
    float scale_ratio;
    int anchor_offset_x;
    int anchor_offset_y;
    int asize_offset_x;
    int asize_offset_y;
    int mfaceCount;
    float mid_x;
    float mid_y;
    int efaceindex;
    int expressiontype;
}

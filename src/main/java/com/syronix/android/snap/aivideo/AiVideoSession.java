package com.syronix.android.snap.aivideo;

import com.syronix.android.util.FaceInfo;

/**
 * The face chosen for an AI video (in the pixels of its photo) and where it came from, kept from
 * the gallery to the camera and the swap screen.
 */
public class AiVideoSession {
    public enum Source {
        GALLERY, CAMERA
    }

    private static final AiVideoSession INSTANCE = new AiVideoSession();

    private FaceInfo[] faceData;
    private Source source;

    public static AiVideoSession getInstance() {
        return INSTANCE;
    }

    public synchronized void setFaceData(FaceInfo[] faceData) {
        this.faceData = faceData;
    }

    public synchronized FaceInfo[] getFaceData() {
        return faceData;
    }

    public synchronized void setSource(Source source) {
        this.source = source;
    }

    public synchronized Source getSource() {
        return source;
    }
}

package com.syronix.android.snap.module;

import com.syronix.android.util.FaceInfo;

/**
 * A capture module running on top of the camera pipeline. ModuleCameraMode hands it the faces of
 * each detected preview frame (on the detection thread) before the beauty processor gets them.
 */
public abstract class BaseModule {
    public abstract void setFaceInfos(FaceInfo[] faceInfos, int previewWidth, int previewHeight);
}

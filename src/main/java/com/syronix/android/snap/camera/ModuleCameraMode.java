/*
 * A beauty frame processor that passes each face detection result to the given module first and
 * then to the parent processor, and asks for the 4:3 mode's detection flags.
 */
package com.syronix.android.snap.camera;

import android.content.Context;

import com.syronix.android.snap.modeui.CameraMode;
import com.syronix.android.snap.module.BaseModule;
import com.syronix.android.util.FaceInfo;

public class ModuleCameraMode extends BeautyFrameProcessor
{
    private BaseModule module;

    public ModuleCameraMode( Context context, BaseModule module )
    {
        super( context );
        this.module = module;
    }

    @Override
    public void setFaceInfos( FaceInfo[] faceInfos, int previewWidth, int previewHeight )
    {
        // If module is null, only the parent processor gets the faces.
        if ( module != null )
        {
            module.setFaceInfos( faceInfos, previewWidth, previewHeight );
        }
        super.setFaceInfos( faceInfos, previewWidth, previewHeight );
    }

    @Override
    protected int getDetectFlags()
    {
        return CameraMode.CameraModeInfo.LEVEL_4_3.getValue();
    }
}

/*
 * Puts a face-effect renderer (FaceuRender) on top of the beauty frame processor. The constructor
 * registers this object as the FaceUSession listener, then builds the renderer and attaches it to
 * the GifManager. For each frame, makeUpEngine first draws into fbo. If the renderer exists,
 * drawFaces on the target texture gives the returned texture; otherwise CameraRenderer is finished
 * and reset and the target texture itself is returned. Face infos, rotation, sizes and selected
 * items are all passed on to the renderer, and every such call first checks that it is non-null.
 */
package com.syronix.android.snap.camera;

import android.content.Context;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.syronix.android.snap.faceu.FaceuRender;
import com.syronix.android.snap.faceu.session.FaceUSession;
import com.syronix.android.snap.faceswap.settings.SettingsStore;
import com.syronix.android.snap.gif.GifManager;
import com.syronix.android.snap.modeui.CameraMode;
import com.syronix.android.snap.realtime.RealTimeManager;
import com.syronix.android.util.FaceInfo;

public class FaceuCamera extends BeautyFrameProcessor implements FaceUSession.ItemListener {

    /**
     * Every method checks this renderer for null before using it, and skips that step when it is
     * null.
     */
    private FaceuRender faceuProcessor;

    public FaceuCamera(Context context, GifManager gifManager) {
        super(context);
        FaceUSession.getInstance().setListener(this);
        setupProcessor(context, gifManager);
    }

    /**
     * Creates the renderer, initializes it with the gif manager and enables it, then attaches it
     * to that gif manager so both hold the same renderer instance.
     */
    public void setupProcessor(Context context, GifManager gifManager) {
        faceuProcessor = new FaceuRender(context);
        faceuProcessor.initialize(gifManager);
        faceuProcessor.setEnabled(true);
        gifManager.attachRender(faceuProcessor);
    }

    @Override
    public void release() {
        // Base resources are released first, then the renderer is disposed.
        super.release();
        if (faceuProcessor != null) {
            faceuProcessor.dispose();
        }
    }

    @Override
    public void updateFaceRotation(int degree) {
        // The base class handles degree first; the renderer then receives getFaceRotation() rather
        // than the raw degree, together with the current camera facing.
        super.updateFaceRotation(degree);
        if (faceuProcessor != null) {
            faceuProcessor.setFaceOrientation(getFaceRotation(), CameraManager.getInstance().getCameraFacing());
        }
    }

    @Override
    public void onSizeChanged(int framebufferId, int textureId) {
        if (faceuProcessor != null) {
            faceuProcessor.setTarget(framebufferId, textureId);
        }
    }

    @Override
    public void onPreviewChanged(int previewWidth, int previewHeight) {
        if (faceuProcessor != null) {
            // The same preview dimensions are used both as the renderer's image size and as its
            // preview size.
            faceuProcessor.setImageSize(previewWidth, previewHeight);
            faceuProcessor.setPreviewSize(previewWidth, previewHeight);
        }
    }

    public int processFrame(int texture, float[] texMatrix, int fbo, int targetTexture, int[] texSize, int[] displaySize) {
        // Returns -1 without drawing when either display dimension is not positive or a GL id is
        // negative, e.g. displaySize {0, 1280} gives -1.
        if (displaySize[0] <= 0 || displaySize[1] <= 0 || targetTexture < 0 || fbo < 0) {
            return -1;
        }
        if (texMatrix == null) {
            // A null matrix is replaced by IDENTITY_MATRIX, so the engine always receives a
            // matrix.
            texMatrix = IDENTITY_MATRIX;
        }
        // The viewport must match displaySize before drawing, so the engine covers the whole
        // target.
        GLES20.glViewport(0, 0, displaySize[0], displaySize[1]);
        // Unlike renderFrame, this path takes no face-dependent branch: it always draws with
        // texSize at scale 1.0.
        makeUpEngine.renderWithSize(texture, texMatrix, fbo, texSize, displaySize, 1.0f);
        // When the face renderer exists, its result is returned directly and the CameraRenderer
        // finish/reset below is skipped. Those two calls run only when faceuProcessor is null.
        if (faceuProcessor != null) {
            return faceuProcessor.drawFaces(targetTexture);
        }
        CameraRenderer.finishDraw();
        CameraRenderer.resetDraw();
        return targetTexture;
    }

    @Override
    public int renderFrame(int texture, float[] texMatrix, int fbo, int targetTexture, int[] displaySize, float scale) {
        if (displaySize[0] <= 0 || displaySize[1] <= 0 || targetTexture < 0 || fbo < 0) {
            return -1;
        }
        if (texMatrix == null) {
            texMatrix = IDENTITY_MATRIX;
        }
        GLES20.glViewport(0, 0, displaySize[0], displaySize[1]);
        // faceInfos is read under lock, and only the first face's points decide the branch;
        // drawFaces also runs while the lock is held.
        synchronized (this.lock) {
            float[] points;
            if (faceInfos == null || faceInfos.length <= 0) {
                points = null;
            } else {
                points = faceInfos[0].points;
            }
            // Facing value 1 always takes renderWithFace whatever the points are. Otherwise a
            // missing face or an empty points array takes renderWithoutFace; e.g. facing 0 with no
            // faceInfos draws without face.
            if (CameraManager.getInstance().getCameraFacing() == 1) {
                makeUpEngine.renderWithFace(texture, texMatrix, fbo, displaySize, scale);
            } else if (points == null || points.length < 1) {
                makeUpEngine.renderWithoutFace(texture, texMatrix, fbo, displaySize, scale);
            } else {
                makeUpEngine.renderWithFace(texture, texMatrix, fbo, displaySize, scale);
            }
            if (faceuProcessor != null) {
                return faceuProcessor.drawFaces(targetTexture);
            }
        }
        CameraRenderer.finishDraw();
        CameraRenderer.resetDraw();
        return targetTexture;
    }

    @Override
    public void onFrameReady(CameraRenderer textureInput, int textureId, float[] texMatrix, int fbo, int width, int height) {
        if (faceuProcessor != null) {
            faceuProcessor.render(textureInput, textureId, texMatrix, fbo, width, height);
        }
    }

    @Override
    public void setFaceInfos(FaceInfo[] faceInfo, int faceCount, int textureType) {
        // The base class stores the faces first; the renderer gets only the array, not faceCount
        // or textureType.
        super.setFaceInfos(faceInfo, faceCount, textureType);
        if (faceuProcessor != null) {
            faceuProcessor.updateFaces(faceInfo);
        }
    }

    public void setEffectIndex(int faceIndex) {
        if (faceuProcessor != null) {
            faceuProcessor.selectFace(faceIndex);
        }
    }

    @Override
    protected int getDetectFlags() {
        // Returns a ratio value: GIF mode forces LEVEL_4_3, otherwise the stored ratio is used,
        // defaulting to LEVEL_4_3 when unset.
        SettingsStore store = SettingsStore.getInstance(context);
        // GIF mode always uses the 4:3 ratio
        if (store.getInt("key_aiphoto_mode", CameraMode.ModeType.NORMAL.getValue(), SettingsStore.SettingScope.SETTING) == CameraMode.ModeType.GIF.getValue()) {
            return CameraMode.CameraModeInfo.LEVEL_4_3.getValue();
        }
        return SettingsStore.getInstance(context).getInt("key_aiphoto_ratio", CameraMode.CameraModeInfo.LEVEL_4_3.getValue(), SettingsStore.SettingScope.SETTING);
    }

    @Override
    public void setSourceAndNotify(Object item, boolean notify) {
        // With no renderer nothing happens at all, including no change to RealTimeManager.
        if (faceuProcessor != null) {
            faceuProcessor.loadItemAndPlay(item, notify);
            // A non-null item clears any non-empty RealTimeManager selection; a null item leaves
            // that selection unchanged.
            if (item != null) {
                if (!TextUtils.isEmpty(RealTimeManager.getInstance().getSelectedItem())) {
                    RealTimeManager.getInstance().clearSelection();
                }
            }
        }
    }

    @Override
    public void setSource(Object item) {
        // Loads the item without the notify flag and never touches RealTimeManager's selection.
        if (faceuProcessor != null) {
            faceuProcessor.loadItem(item);
        }
    }
}

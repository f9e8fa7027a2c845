package com.syronix.android.snap.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The one Camera1 device of the app. The camera thread opens and previews it, the GL thread and the
 * UI thread query it, so every member is synchronized.
 */
public class CameraManager {
    private static final String TAG = "CameraManager";
    private static final int MAX_PREVIEW_SIDE = 1920;
    private static CameraManager instance;

    private Camera camera;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private int cameraOrientation;
    private int orientation;
    private Camera.Size previewSize;
    private Camera.Size pictureSize;
    private boolean previewing;
    private int[] surfaceSize = new int[2];
    private Rect faceRect;
    private boolean focusLocked;
    private boolean lockEnabled = true;

    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /**
     * Chooses the facing the next open uses.
     */
    public synchronized void setCameraId(int facing) {
        cameraFacing = facing;
    }

    public synchronized int getCameraFacing() {
        return cameraFacing;
    }

    /**
     * 1 means the front camera, whose pictures are mirrored.
     */
    public synchronized int getCameraType() {
        return cameraFacing;
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    /**
     * Opens the camera with the given facing, releasing any open one. Returns false when the device
     * has no camera with that facing or it cannot be opened.
     */
    public synchronized boolean openCamera(int facing) {
        releaseCamera();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != facing) {
                continue;
            }
            try {
                camera = Camera.open(id);
            } catch (RuntimeException e) {
                Log.e(TAG, "open camera " + id + " failed", e);
                return false;
            }
            cameraFacing = facing;
            cameraOrientation = info.orientation;
            return true;
        }
        return false;
    }

    /**
     * The other facing when the device has it, else the same one.
     */
    public synchronized int getNextCameraId(int facing) {
        int next = facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == next) {
                return next;
            }
        }
        return facing;
    }

    public synchronized void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
        previewSize = null;
        focusLocked = false;
    }

    public synchronized boolean isPreviewing() {
        return previewing;
    }

    /**
     * The supported preview size whose shape is nearest the surface's (long side over short side),
     * the larger one on a tie, with no side above 1920. Null without a camera or sizes.
     */
    public synchronized Camera.Size choosePreviewSize(int[] surface) {
        if (camera == null) {
            return null;
        }
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes == null) {
            return null;
        }
        float target = surface[0] > 0 && surface[1] > 0
                ? Math.max(surface[0], surface[1]) / (float) Math.min(surface[0], surface[1]) : 4f / 3f;
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size s : sizes) {
            if (Math.max(s.width, s.height) > MAX_PREVIEW_SIDE) {
                continue;
            }
            float diff = Math.abs(Math.max(s.width, s.height) / (float) Math.min(s.width, s.height) - target);
            if (best == null || diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) <= 0.01f && s.width * s.height > best.width * best.height)) {
                best = s;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Starts the preview at the given size into the texture, with the largest picture size of the
     * same shape and continuous focus where supported.
     */
    public synchronized void startPreview(Context context, SurfaceTexture texture, int[] surface, Camera.Size size) {
        if (camera == null) {
            return;
        }
        surfaceSize = surface.clone();
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(size.width, size.height);
        pictureSize = choosePictureSize(params.getSupportedPictureSizes(), size);
        if (pictureSize != null) {
            params.setPictureSize(pictureSize.width, pictureSize.height);
        }
        List<String> modes = params.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(params);
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            Log.e(TAG, "setPreviewTexture failed", e);
            return;
        }
        camera.startPreview();
        previewSize = size;
        previewing = true;
    }

    /**
     * The largest size of the preview's shape, or the largest of all when none has that shape.
     */
    private static Camera.Size choosePictureSize(List<Camera.Size> sizes, Camera.Size preview) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        boolean bestSameShape = false;
        for (Camera.Size s : sizes) {
            boolean sameShape = s.width * preview.height == s.height * preview.width;
            if (best == null || (sameShape && !bestSameShape)
                    || (sameShape == bestSameShape && s.width * s.height > best.width * best.height)) {
                best = s;
                bestSameShape = sameShape;
            }
        }
        return best;
    }

    public synchronized void setPreviewCallback(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    /**
     * The preview size in the camera's orientation, null until the preview runs.
     */
    public synchronized Camera.Size getPreviewSize() {
        return previewSize;
    }

    public synchronized Camera.Size getPreviewInfo() {
        return previewSize;
    }

    public synchronized Camera.Size getPictureSize() {
        return pictureSize;
    }

    /**
     * Device orientation in degrees (0, 90, 180, 270).
     */
    public synchronized void setOrientation(int degrees) {
        orientation = degrees;
    }

    /**
     * The rotation a JPEG needs to stand upright for the current facing and device orientation.
     */
    public synchronized int getPictureRotation() {
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (cameraOrientation - orientation + 360) % 360;
        }
        return (cameraOrientation + orientation) % 360;
    }

    /**
     * Takes a picture at the current rotation. The camera stops its preview until it is started
     * again, but the preview still counts as running, so the frame the shutter asked for is drawn.
     */
    public synchronized void takePicture(Camera.PictureCallback jpegCallback) {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        params.setRotation(getPictureRotation());
        camera.setParameters(params);
        camera.takePicture(null, null, jpegCallback);
    }

    public synchronized boolean isFocusSupported() {
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFocusModes();
        return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * Focus lock: after a focus at a point, face focus leaves it alone until the focus resets.
     * A page can turn the lock off while it is shown.
     */
    public synchronized boolean isSupported() {
        return isFocusSupported();
    }

    public synchronized boolean isEnabled() {
        return lockEnabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        lockEnabled = enabled;
        if (!enabled) {
            focusLocked = false;
        }
    }

    public synchronized boolean isFocusLocked() {
        return lockEnabled && focusLocked;
    }

    /**
     * The face the metering follows, or null for none.
     */
    public synchronized void setFaceRect(Rect rect) {
        faceRect = rect;
    }

    /**
     * Focuses and meters at a point of the preview surface (surface pixels).
     */
    public synchronized void focusAt(float x, float y, Camera.AutoFocusCallback callback) {
        if (camera == null || !previewing || !isFocusSupported() || surfaceSize[0] <= 0 || surfaceSize[1] <= 0) {
            return;
        }
        int cx = (int) (x / surfaceSize[0] * 2000 - 1000);
        int cy = (int) (y / surfaceSize[1] * 2000 - 1000);
        Rect area = new Rect(Math.max(-1000, cx - 100), Math.max(-1000, cy - 100),
                Math.min(1000, cx + 100), Math.min(1000, cy + 100));
        Camera.Parameters params = camera.getParameters();
        List<Camera.Area> areas = new ArrayList<>();
        areas.add(new Camera.Area(area, 1000));
        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(areas);
        }
        if (params.getMaxNumMeteringAreas() > 0) {
            params.setMeteringAreas(areas);
        }
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(params);
        camera.cancelAutoFocus();
        camera.autoFocus(callback);
        focusLocked = true;
    }

    /**
     * Back to continuous focus over the whole frame.
     */
    public synchronized void resetFocus() {
        focusLocked = false;
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            camera.cancelAutoFocus();
            params.setFocusAreas(null);
            params.setMeteringAreas(null);
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(params);
        }
    }

    /**
     * Zooms to the given ratio (1 = no zoom), to the nearest step the camera has.
     */
    public synchronized void setZoom(float zoom) {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        List<Integer> ratios = params.getZoomRatios();
        if (!params.isZoomSupported() || ratios == null) {
            return;
        }
        int best = 0;
        for (int i = 0; i < ratios.size(); i++) {
            if (Math.abs(ratios.get(i) - zoom * 100) < Math.abs(ratios.get(best) - zoom * 100)) {
                best = i;
            }
        }
        params.setZoom(Math.min(best, params.getMaxZoom()));
        camera.setParameters(params);
    }

    public synchronized boolean isFlashOn(int facing) {
        if (camera == null || facing != cameraFacing) {
            return false;
        }
        String mode = camera.getParameters().getFlashMode();
        return Camera.Parameters.FLASH_MODE_ON.equals(mode) || Camera.Parameters.FLASH_MODE_TORCH.equals(mode);
    }
}

/*
 * Draws face-tracked sticker images over a camera preview with OpenGL ES 2.0. setEffect resets the
 * drawer, loads an effect's configuration through ImageManager and, when the configuration meets a
 * fixed condition, posts a hint toast to the main thread. drawEffect then runs once per frame. It
 * maps the face landmarks into preview space, sizes the effect from the distance between two
 * landmarks, and draws every enabled image whose time index matches the frame as a textured,
 * rotated quad under an orthographic projection. setEffect, drawEffect and reset each lock on this
 * instance, so the effect state, the image manager and the GL helper objects are never changed in
 * the middle of a draw.
 */
package com.syronix.android.snap.faceu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.common.R;
import com.common.utils.FileUtils;

import java.util.List;

public class FaceuEffectDrawer {
    private Context context;
    /**
     * Becomes 1 only after a successful setEffect and returns to 0 in resetState; while it is 0,
     * drawEffect returns an error without touching GL.
     */
    private int effectState = 0;
    private String effectId = null;
    private ImageManager imageManager = null;
    private TextureHolder texture = null;
    private ShapeGeometry shape = null;
    private QuadDrawer quad = null;
    private boolean ready = true;
    private float[] projectionMatrix = new float[16];
    /**
     * handleMessage runs on the main looper, so any thread can show or cancel the hint toast by
     * posting message 500 or 501. One Toast instance is reused until 501 cancels it and clears the
     * field.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        Toast toast;

        @Override
        public void handleMessage(Message msg) {
            // A new TextView is built on every 500 message, so repeated posts replace the view on
            // the same reused toast.
            if (msg.what == 500) {
                if (toast == null) {
                    toast = new Toast(context);
                }
                int height = context.getResources().getDisplayMetrics().heightPixels;
                TextView textView = new TextView(context);
                textView.setBackgroundColor(Color.TRANSPARENT);
                textView.setText(context.getResources().getString(R.string.pref_camera_faceu_mouth_hint));
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(20.0f);
                toast.setView(textView);
                // At the top, offset down by a quarter of the screen height.
                toast.setGravity(Gravity.TOP, 0, height / 4);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            } else if (msg.what == 501) {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
            }
            super.handleMessage(msg);
        }
    };

    public FaceuEffectDrawer(Context context) {
        this.context = context;
    }

    /**
     * Always calls resetState first, which returns 0 in this code, so the previous effect's images
     * and GL helpers are dropped before the new effect loads. The ImageManager is created lazily
     * and then kept across effects. A nonzero result from initWithConfig is returned unchanged and
     * effectState stays 0, so later drawEffect calls fail with their not-ready code until a
     * setEffect succeeds.
     */
    public int setEffect(String effectId, boolean isFaceu) {
        synchronized (this) {
            int result = resetState();
            if (result == 0) {
                if (this.imageManager == null) {
                    this.imageManager = new ImageManager(this.context);
                }
                this.effectId = effectId;
                result = this.imageManager.initWithConfig(this.effectId);
                if (result != 0) {
                    Log.e("FaceuEffectDrawer", "set faceu ID, image manager init faled:" + result);
                } else {
                    this.effectState = 1;
                    FaceuGiftInfo info = this.imageManager.getFaceuInfo();
                    // The hint is posted only when all three conditions hold: trigger type 1, a
                    // time count of exactly 1, and isFaceu set by the caller.
                    if (info.getTriggerType() == 1 && info.getTimeCount() == 1 && isFaceu) {
                        this.messageHandler.obtainMessage(500).sendToTarget();
                    }
                }
            }
            return result;
        }
    }

    /**
     * Overwrites three anchor landmarks in place with midpoints. For example, 39=(100,200) and
     * 45=(120,210) make 39=(110,205). Landmark 69 becomes the midpoint of 66 and 71, and its own
     * old value is ignored. drawEffect uses 39 and 57 for the face size and the locType 0 anchor,
     * and 69 for the locType 1 anchor. The array must hold at least 72 points.
     */
    private void adjustLandmarks(PointF[] landmarks) {
        landmarks[39].x = (landmarks[39].x + landmarks[45].x) / 2.0f;
        landmarks[39].y = (landmarks[39].y + landmarks[45].y) / 2.0f;
        landmarks[57].x = (landmarks[57].x + landmarks[51].x) / 2.0f;
        landmarks[57].y = (landmarks[57].y + landmarks[51].y) / 2.0f;
        landmarks[69].x = (landmarks[66].x + landmarks[71].x) / 2.0f;
        landmarks[69].y = (landmarks[66].y + landmarks[71].y) / 2.0f;
    }

    /**
     * Returns a new array, so the caller's landmarks are never modified. Coordinates are first
     * scaled by previewWidth/480; for example, previewWidth 960 gives a scale of 2. Orientations 0
     * and 2 also swap x and y. For each orientation the front and back cameras are mirrored
     * against each other. Orientation 1 on camera 0 uses the same formula as orientation 3 on the
     * other camera, and orientation 0 on camera 0 matches orientation 2 on the other camera.
     */
    private PointF[] mapLandmarks(PointF[] landmarks, int previewWidth, int previewHeight, int orientation, int cameraId) {
        if (landmarks == null || landmarks.length <= 0) {
            return null;
        }
        float scale = (1.0f * previewWidth) / 480.0f;
        // Example with scale 2 and previewHeight 540 on camera 0: the point (100,50) maps to (200,
        // 540-100) = (200,440).
        if (orientation == 3) {
            PointF[] transLandmarks = new PointF[landmarks.length];
            if (cameraId == 0) {
                for (int i = 0; i < transLandmarks.length; i++) {
                    transLandmarks[i] = new PointF();
                    transLandmarks[i].x = landmarks[i].x * scale;
                    transLandmarks[i].y = previewHeight - (landmarks[i].y * scale);
                }
            } else {
                for (int i = 0; i < transLandmarks.length; i++) {
                    transLandmarks[i] = new PointF();
                    transLandmarks[i].x = previewWidth - (landmarks[i].x * scale);
                    transLandmarks[i].y = landmarks[i].y * scale;
                }
            }
            return transLandmarks;
        } else if (orientation == 1) {
            PointF[] transLandmarks = new PointF[landmarks.length];
            if (cameraId == 0) {
                for (int i = 0; i < transLandmarks.length; i++) {
                    transLandmarks[i] = new PointF();
                    transLandmarks[i].x = previewWidth - (landmarks[i].x * scale);
                    transLandmarks[i].y = landmarks[i].y * scale;
                }
            } else {
                for (int i = 0; i < transLandmarks.length; i++) {
                    transLandmarks[i] = new PointF();
                    transLandmarks[i].x = landmarks[i].x * scale;
                    transLandmarks[i].y = previewHeight - (landmarks[i].y * scale);
                }
            }
            return transLandmarks;
        } else if (orientation == 2) {
            PointF[] transLandmarks = new PointF[landmarks.length];
            if (cameraId == 0) {
                for (int i = 0; i < transLandmarks.length; i++) {
                    transLandmarks[i] = new PointF();
                    transLandmarks[i].x = landmarks[i].y * scale;
                    transLandmarks[i].y = landmarks[i].x * scale;
                }
            } else {
                for (int i = 0; i < transLandmarks.length; i++) {
                    transLandmarks[i] = new PointF();
                    transLandmarks[i].x = previewWidth - (landmarks[i].y * scale);
                    transLandmarks[i].y = previewHeight - (landmarks[i].x * scale);
                }
            }
            return transLandmarks;
        } else if (orientation != 0) {
            return new PointF[landmarks.length];
        } else {
            PointF[] transLandmarks = new PointF[landmarks.length];
            if (cameraId == 0) {
                for (int i = 0; i < transLandmarks.length; i++) {
                    transLandmarks[i] = new PointF();
                    transLandmarks[i].x = previewWidth - (landmarks[i].y * scale);
                    transLandmarks[i].y = previewHeight - (landmarks[i].x * scale);
                }
            } else {
                for (int i = 0; i < transLandmarks.length; i++) {
                    transLandmarks[i] = new PointF();
                    transLandmarks[i].x = landmarks[i].y * scale;
                    transLandmarks[i].y = landmarks[i].x * scale;
                }
            }
            return transLandmarks;
        }
    }

    /**
     * Changes angles in place as [pitch, yaw, roll] in degrees, and the order of the steps
     * matters. Example: for orientation 0 on the front camera, (10,20,30) becomes (-10, 20-180,
     * -30+90) = (-10,-160,60). Orientations outside 0 to 3 leave the angles unchanged.
     */
    private void adjustAngles(float[] angles, int orientation, boolean isFront) {
        if (orientation != 3) {
            if (orientation == 1) {
                if (!isFront) {
                    angles[0] = angles[0] - 180.0f;
                } else {
                    angles[1] = angles[1] + 180.0f;
                    angles[2] = angles[2] * -1.0f;
                }
            } else if (orientation == 2) {
                if (!isFront) {
                    angles[0] = angles[0] - 180.0f;
                    angles[2] = angles[2] - 90.0f;
                } else {
                    angles[0] = angles[0] * -1.0f;
                    angles[1] = angles[1] - 180.0f;
                    angles[2] = angles[2] * -1.0f;
                    angles[2] = angles[2] - 90.0f;
                }
            } else if (orientation == 0) {
                if (!isFront) {
                    angles[0] = angles[0] - 180.0f;
                    angles[2] = angles[2] + 90.0f;
                } else {
                    angles[0] = angles[0] * -1.0f;
                    angles[1] = angles[1] - 180.0f;
                    angles[2] = angles[2] * -1.0f;
                    angles[2] = angles[2] + 90.0f;
                }
            }
        } else if (!isFront) {
            angles[1] = angles[1] + 180.0f;
        } else {
            angles[0] = angles[0] - 180.0f;
            angles[0] = angles[0] * -1.0f;
            angles[2] = angles[2] * -1.0f;
        }
    }

    public void stop() {
        this.imageManager.getFaceuInfo().stop();
    }

    /**
     * Returns 0 after drawing, or a negative code from the first failure it meets. Faces are
     * expected to be already detected: faceFeature holds raw landmarks and angles holds pitch, yaw
     * and roll in degrees. cameraId 1 is treated as the front camera. Each call generates one GL
     * texture name per image, uploads the images it draws, and deletes every name before it
     * returns, so no texture outlives a frame.
     */
    public int drawEffect(PointF[] faceFeature, int previewWidth, int previewHeight, int viewWidth, int viewHeight, int orientation, double[] angles, int cameraId, int frameIndex, boolean imageResume) {
        synchronized (this) {
            int result;
            boolean isFront = cameraId == 1;
            if (this.effectState == 0) {
                result = -69633;
            } else {
                FaceuGiftInfo faceuGiftInfo = this.imageManager.getFaceuInfo();
                // The resumed flag is only ever raised here, never cleared.
                if (imageResume && !faceuGiftInfo.isImageResumed()) {
                    faceuGiftInfo.setImageResumed(true);
                }
                // The result ranges from 1 to the time count. For example, frame 7 with a count of
                // 3 gives 7%3+1 = 2, so only images tagged with time index 2 are drawn on that
                // frame.
                int curTimeIndex = (frameIndex % faceuGiftInfo.getTimeCount()) + 1;
                if (faceuGiftInfo == null || faceuGiftInfo.getImageCount() <= 0) {
                    result = -69634;
                } else {
                    if (this.texture == null) {
                        this.texture = new TextureHolder(TextureHolder.TextureTarget.TEXTURE_2D);
                    }
                    if (this.quad == null) {
                        if (this.shape == null) {
                            this.shape = new ShapeGeometry(ShapeGeometry.ShapeType.RECTANGLE);
                        }
                        this.quad = new QuadDrawer(this.shape);
                    }
                    float pitch = (float) angles[0];
                    // Yaw is always negated and roll is negated for the back camera before
                    // adjustAngles applies the per-orientation corrections.
                    float yaw = -1.0f * ((float) angles[1]);
                    float rollSign = 1.0f;
                    if (!isFront) {
                        rollSign = -1.0f;
                    }
                    float roll = ((float) angles[2]) * rollSign;
                    // These ratios convert preview pixels to view pixels. For example, a 1080-wide
                    // view over a 540-wide preview gives xRatio 2.
                    float xRatio = ((float) viewWidth) / ((float) previewWidth);
                    float yRatio = ((float) viewHeight) / ((float) previewHeight);
                    PointF[] transFaceFeature = mapLandmarks(faceFeature, previewWidth, previewHeight, orientation, cameraId);
                    adjustLandmarks(transFaceFeature);
                    // Face size is the distance between landmarks 39 and 57 divided by cos(pitch),
                    // which enlarges it as the head tilts. For example, points 60 apart at a pitch
                    // of 60 degrees give 60/0.5 = 120.
                    float distance = ((float) Math.sqrt((double) (((transFaceFeature[57].x - transFaceFeature[39].x) * (transFaceFeature[57].x - transFaceFeature[39].x)) + ((transFaceFeature[57].y - transFaceFeature[39].y) * (transFaceFeature[57].y - transFaceFeature[39].y))))) / ((float) Math.cos(Math.toRadians((double) pitch)));
                    List<String> imageCacheList = faceuGiftInfo.getImageCacheList();
                    if (imageCacheList == null) {
                        result = -69635;
                    } else {
                        // Enables standard alpha blending for the stickers. The end of this branch
                        // disables blending again and leaves the blend function set to ONE,
                        // ONE_MINUS_SRC_ALPHA.
                        GLES20.glEnable(GLES20.GL_BLEND);
                        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                        int imageNum = faceuGiftInfo.getImageCount();
                        int[] textures = new int[imageNum];
                        GLES20.glGenTextures(imageNum, textures, 0);
                        float xloc = 0.0f;
                        float yloc = 0.0f;
                        // drawResult is never cleared inside the loop, so an unknown locType code
                        // survives later successful draws and becomes the return value.
                        int drawResult = 0;
                        for (int i = 0; i < imageNum; i++) {
                            if (faceuGiftInfo.getTimeIndex(i) == curTimeIndex && faceuGiftInfo.isImageEnabled(i)) {
                                int locType = faceuGiftInfo.getLocType(i);
                                float anglePitch;
                                float angleYaw;
                                float angleRoll;
                                switch (locType) {
                                    case 0:
                                        // The y value is flipped because the orthographic
                                        // projection below puts 0 at the bottom of the view and
                                        // viewHeight at the top.
                                        yloc = ((float) viewHeight) - (((transFaceFeature[57].y + transFaceFeature[39].y) / 2.0f) * yRatio);
                                        xloc = ((transFaceFeature[57].x + transFaceFeature[39].x) / 2.0f) * xRatio;
                                        anglePitch = pitch;
                                        angleYaw = yaw;
                                        angleRoll = roll;
                                        break;
                                    case 1:
                                        yloc = ((float) viewHeight) - (transFaceFeature[69].y * yRatio);
                                        xloc = transFaceFeature[69].x * xRatio;
                                        anglePitch = pitch;
                                        angleYaw = yaw;
                                        angleRoll = roll;
                                        break;
                                    case 2:
                                        // Fixed-position images take their anchor from the
                                        // configuration, scaled by the image's own size, and are
                                        // drawn without rotation. The view scaling is applied
                                        // further down.
                                        xloc = faceuGiftInfo.getWidth(i) * faceuGiftInfo.getPositionX(i);
                                        yloc = faceuGiftInfo.getHeight(i) * faceuGiftInfo.getPositionY(i);
                                        anglePitch = 0.0f;
                                        angleYaw = 0.0f;
                                        angleRoll = 0.0f;
                                        break;
                                    case 3:
                                        yloc = ((float) viewHeight) - (transFaceFeature[89].y * yRatio);
                                        xloc = transFaceFeature[89].x * xRatio;
                                        anglePitch = pitch;
                                        angleYaw = yaw;
                                        angleRoll = roll;
                                        break;
                                    default:
                                        drawResult = -69637;
                                        anglePitch = pitch;
                                        angleYaw = yaw;
                                        angleRoll = roll;
                                        break;
                                }
                                float[] angleXYZ = {anglePitch, angleYaw, angleRoll};
                                // Each image gets its own angle array, so the per-orientation
                                // corrections never build up across the images in one frame.
                                adjustAngles(angleXYZ, orientation, isFront);
                                float scale;
                                int scaleMode = faceuGiftInfo.getScaleMode(i);
                                // Scale mode 1 uses the configured scale as it is. Other modes
                                // follow the face, e.g. distance 120 with a configured scale of 60
                                // gives 2.
                                if (scaleMode == 1) {
                                    scale = faceuGiftInfo.getScale(i);
                                } else {
                                    scale = distance / faceuGiftInfo.getScale(i);
                                }
                                // These ratios scale fixed-position images and mode-1 sizes
                                // against the numbers 720 and 1280. For example, a 1080-wide view
                                // gives 1.5.
                                float xRealRatio = ((float) viewWidth) / 720.0f;
                                float yRealRatio = ((float) viewHeight) / 1280.0f;
                                if (locType == 2) {
                                    xloc = xloc * scale * xRealRatio;
                                    if (orientation == 1) {
                                        if (isFront) {
                                            yloc = ((float) viewHeight) - (yloc * scale * yRealRatio);
                                        } else {
                                            yloc = yloc * scale * yRealRatio;
                                        }
                                    } else if (orientation == 3) {
                                        if (isFront) {
                                            yloc = yloc * scale * yRealRatio;
                                        } else {
                                            yloc = ((float) viewHeight) - (yloc * scale * yRealRatio);
                                        }
                                    } else {
                                        // Fixed-position images are drawn only for orientations 1 and 3
                                        continue;
                                    }
                                }
                                float yStartLoc = 0.0f;
                                float xStartLoc = 0.0f;
                                // Face-anchored images are shifted from the anchor by the
                                // configured offset plus half their size. Both axes are scaled by
                                // scale*xRatio. For example, height 100, offset 0, scale 2 and
                                // xRatio 1.5 give yStartLoc of about -150.
                                if (locType != 2) {
                                    float deltaY = faceuGiftInfo.getOffsetY(i);
                                    // A zero offset is replaced by 1e-7, so the value passed on is
                                    // never exactly zero.
                                    if (deltaY == 0.0f) {
                                        deltaY = 1.0E-7f;
                                    }
                                    float deltaX = faceuGiftInfo.getOffsetX(i);
                                    if (deltaX == 0.0f) {
                                        deltaX = 1.0E-7f;
                                    }
                                    float realRatio = scale * xRatio;
                                    yStartLoc = realRatio * (-deltaY - (faceuGiftInfo.getHeight(i) / 2.0f));
                                    xStartLoc = (deltaX + (faceuGiftInfo.getWidth(i) / 2.0f)) * realRatio;
                                }
                                try {
                                    // Only a successful upload and draw reaches the continue
                                    // below. A missing file, a null image or any exception records
                                    // its code and falls through to the break.
                                    String imageCachePath = imageCacheList.get(i);
                                    if (!FileUtils.exists(imageCachePath)) {
                                        drawResult = -23;
                                    } else {
                                        ImageManager.ImageInfo imageInfo = this.imageManager.acquireImage(imageCachePath);
                                        if (imageInfo == null) {
                                            drawResult = -69636;
                                        } else {
                                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                                            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                                            // A minification filter of GL_NEAREST needs no
                                            // mipmaps, so the single level uploaded below is
                                            // enough for the texture to sample.
                                            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                                            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                                            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                                            // Rows of the image buffer are read with no padding
                                            // between them.
                                            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                                            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, imageInfo.width, imageInfo.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, imageInfo.buffer);
                                            // Mode-1 sizes use the fixed 720/1280-based ratios,
                                            // while face-scaled sizes use the preview-to-view
                                            // ratios.
                                            if (scaleMode == 1) {
                                                this.quad.setSize(faceuGiftInfo.getWidth(i) * scale * xRealRatio, faceuGiftInfo.getHeight(i) * scale * yRealRatio);
                                            } else {
                                                this.quad.setSize((faceuGiftInfo.getWidth(i) * scale) * xRatio, (faceuGiftInfo.getHeight(i) * scale) * yRatio);
                                            }
                                            this.quad.setPosition(xloc, yloc);
                                            this.quad.setOffset(xStartLoc, yStartLoc);
                                            this.quad.setTexture(textures[i]);
                                            this.quad.setRotation(angleXYZ[0], angleXYZ[1], angleXYZ[2]);
                                            // The projection maps 0 to viewWidth and 0 to
                                            // viewHeight straight to view pixels. The depth range
                                            // of plus or minus viewWidth keeps rotated quad
                                            // corners within that depth from being clipped.
                                            Matrix.orthoM(this.projectionMatrix, 0, 0.0f, (float) viewWidth, 0.0f, (float) viewHeight, (float) (-viewWidth), (float) viewWidth);
                                            GLES20.glGetError();
                                            this.quad.draw(this.texture, this.projectionMatrix);
                                            continue;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    drawResult = -196609;
                                }
                                // Stop drawing at the first image that fails
                                break;
                            }
                        }
                        // Deletes every generated name, including those never bound because their
                        // image was skipped.
                        GLES20.glDeleteTextures(imageNum, textures, 0);
                        GLES20.glDisable(GLES20.GL_BLEND);
                        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                        result = drawResult;
                    }
                }
            }
            return result;
        }
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Drops the shape and quad so the next drawEffect builds them again, and releases the texture
     * holder. It always returns 0.
     */
    public int releaseResources() {
        this.shape = null;
        this.quad = null;
        if (this.texture != null) {
            this.texture.release();
            this.texture = null;
        }
        return 0;
    }

    /**
     * Shared by setEffect and reset, which both call it while holding the lock. It clears the
     * effect, resets the image manager without releasing it, and sets effectState to 0.
     */
    private int resetState() {
        this.effectId = null;
        if (this.imageManager != null) {
            this.imageManager.reset();
        }
        releaseResources();
        this.effectState = 0;
        this.ready = true;
        return 0;
    }

    /**
     * The public entry point that takes the lock for resetState.
     */
    public int reset() {
        int resetState;
        synchronized (this) {
            resetState = resetState();
        }
        return resetState;
    }

    /**
     * Only the reset runs under the lock; the later steps do not. After this call the image
     * manager and the projection matrix are gone. Message 501 cancels any hint toast on the main
     * thread.
     */
    public void destroy() {
        reset();
        this.messageHandler.obtainMessage(501).sendToTarget();
        this.projectionMatrix = null;
        if (this.imageManager != null) {
            this.imageManager.release();
            this.imageManager = null;
        }
    }
}

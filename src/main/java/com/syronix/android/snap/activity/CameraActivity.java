/*
 * Runs the front camera's preview on a TextureView and passes every preview frame to face
 * detection, and also to a VideoEncoder while a recording runs. Face results go through
 * ModuleCameraMode into an inline module whose only job is to switch the hint text. The record
 * button toggles on whether an encoder exists: startRecording creates and prepares it,
 * onPreviewFrame writes each frame with a silent audio chunk timed from recordStart, and
 * stopRecording finishes it. If the file was written, stopRecording opens SimpleVideoSwapActivity
 * and closes this screen. onResume opens the camera and onPause releases it, dropping any
 * recording in progress.
 */
package com.syronix.android.snap.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.common.R;
import com.syronix.android.snap.camera.CameraManager;
import com.syronix.android.snap.camera.CameraTopLayout;
import com.syronix.android.snap.camera.ModuleCameraMode;
import com.syronix.android.snap.faceswap.media.VideoEncoder;
import com.syronix.android.snap.module.BaseModule;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.FileUtils;
import com.syronix.android.util.FaceInfo;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Camera screen of a module (the AI video): the front camera's preview with CameraTopLayout's face
 * hint, each preview frame's faces handed through ModuleCameraMode to the module, and a record
 * button. The recorded clip (the preview frames, in the camera's orientation) goes on to
 * SimpleVideoSwapActivity with "videoPath" and "peoplePath".
 */
public class CameraActivity extends Activity implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    private static final int FPS = 15;

    private TextureView preview;
    private CameraTopLayout topLayout;
    private TextView recordButton;
    private ModuleCameraMode cameraMode;
    private VideoEncoder encoder;
    private String videoPath;
    private long recordStart;
    /**
     * One silent audio chunk per video frame: 11025 * 2 / 15 = 1470 bytes, all zero because
     * allocate zero-fills and nothing writes into it.
     */
    private final ByteBuffer silence = ByteBuffer.allocate(11025 * 2 / FPS);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_camera);
        preview = (TextureView) findViewById(R.id.module_camera_preview);
        preview.setSurfaceTextureListener(this);
        topLayout = (CameraTopLayout) findViewById(R.id.module_camera_top);
        topLayout.setTipText((BodyShapeConfig.CaptureType) getIntent().getSerializableExtra("type"));
        topLayout.showFaceHint();
        cameraMode = new ModuleCameraMode(this, new BaseModule() {
            @Override
            public void setFaceInfos(final FaceInfo[] faceInfos, int previewWidth, int previewHeight) {
                // The hint is a view, so the update is posted to the UI thread; it shows the
                // found-face text when at least one face came back and passes 0 otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        topLayout.setFaceHintText(faceInfos != null && faceInfos.length > 0 ? R.string.tip_face_found : 0);
                    }
                });
            }
        });
        recordButton = (TextView) findViewById(R.id.module_camera_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A live encoder means a recording is running, so the same button starts or stops
                // it.
                if (encoder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The front camera is chosen before opening so that getCameraFacing returns it.
        CameraManager.getInstance().setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraManager.getInstance().openCamera(CameraManager.getInstance().getCameraFacing());
        cameraMode.initFaceDetect();
        // If the texture already exists, as when coming back from a pause, the preview starts
        // here; on a first start it starts from onSurfaceTextureAvailable instead.
        if (preview.isAvailable()) {
            startPreview(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
        }
    }

    @Override
    protected void onPause() {
        // A recording still running is released, not finished, so no clip goes on, and the button
        // shows record again before the camera is let go.
        if (encoder != null) {
            encoder.release();
            encoder = null;
            recordButton.setText(R.string.camera_record);
        }
        CameraManager.getInstance().releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cameraMode.release();
        super.onDestroy();
    }

    private void startPreview(SurfaceTexture texture, int width, int height) {
        int[] surface = {width, height};
        Camera.Size size = CameraManager.getInstance().choosePreviewSize(surface);
        // Without a preview size that fits the surface, neither the preview nor the frame callback
        // is set up.
        if (size == null) {
            return;
        }
        CameraManager.getInstance().startPreview(this, texture, surface, size);
        CameraManager.getInstance().setPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = CameraManager.getInstance().getPreviewSize();
        if (size == null) {
            return;
        }
        // Detection runs on every frame at the rotation ModuleCameraMode reports, and the faces
        // are handed on with the on-screen preview size.
        FaceInfo[] faces = FaceDetectApi.faceDetectYUV(data, size.width, size.height, cameraMode.getFaceRotation());
        cameraMode.setFaceInfos(faces, preview.getWidth(), preview.getHeight());
        if (encoder != null) {
            // The timestamp is milliseconds since the recording started, shared by the video frame
            // and its silent audio chunk.
            long ms = System.currentTimeMillis() - recordStart;
            encoder.encodeVideoFrame(data, ms, false);
            // clear puts the position back to 0 and the limit to the capacity, so each call hands
            // the encoder the full 1470 bytes again.
            silence.clear();
            encoder.encodeAudioFrame(silence, ms);
        }
    }

    private void startRecording() {
        Camera.Size size = CameraManager.getInstance().getPreviewSize();
        if (size == null) {
            return;
        }
        videoPath = FileUtils.createVideoPath();
        encoder = new VideoEncoder(size.width, size.height);
        // If the encoder cannot be prepared it is dropped, and the button keeps showing record.
        if (!encoder.prepare(new File(videoPath), FPS, null)) {
            encoder = null;
            return;
        }
        recordStart = System.currentTimeMillis();
        recordButton.setText(R.string.camera_stop);
    }

    private void stopRecording() {
        // The encoder is cleared whether or not the file was written; on failure the user stays on
        // the camera and can record again.
        boolean written = encoder.finish();
        encoder = null;
        recordButton.setText(R.string.camera_record);
        if (written) {
            Intent intent = new Intent(this, SimpleVideoSwapActivity.class);
            intent.putExtra("videoPath", videoPath);
            // The person's photo path from this screen's own launch intent is passed through
            // unchanged.
            intent.putExtra("peoplePath", getIntent().getStringExtra("peoplePath"));
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        startPreview(texture, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}

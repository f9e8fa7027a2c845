/*
 * Reads the capture type, the photo path and an optional tab from the launch intent. On the
 * TaskExecutor it then loads both images, detects faces, puts the first source face onto every
 * destination face and saves the result as a JPEG. showResult, back on the UI thread, shows the
 * image and a hint and enables sharing only when a saved uri exists. The share button hands
 * resultUri and resultPath to the share dialog along with the MainActivity class.
 */
package com.syronix.android.snap.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralefen.camera.model.TabCategory;
import com.syronix.android.FaceDetectApi;
import com.syronix.android.common.R;
import com.syronix.android.snap.faceswap.FaceSwapImplJni;
import com.syronix.android.snap.faceswap.FaceSwapPreviewPanel;
import com.syronix.android.snap.share.ShareDialogs;
import com.syronix.android.snap.share.ShareInfo;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.ClassUtils;
import com.syronix.android.snap.util.DiySession;
import com.syronix.android.snap.util.FileUtils;
import com.syronix.android.snap.util.ScreenUtils;
import com.syronix.android.snap.util.TaskExecutor;
import com.syronix.android.snap.util.UriUtils;
import com.syronix.android.util.FaceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Swap result: the face of the photo at "path" is put on the destination (for DIY the DiySession
 * image and its selected faces, for FACESWAP the image of the "swap_tab_entry" tab or, without a
 * tab, the bundled template), shown, saved to the gallery and offered to the share dialog.
 */
public class SimpleSwapActivity extends Activity {
    private ImageView resultView;
    private TextView hintView;
    private Uri resultUri;
    private String resultPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_swap);
        resultView = (ImageView) findViewById(R.id.swap_result_image);
        hintView = (TextView) findViewById(R.id.swap_hint);
        final BodyShapeConfig.CaptureType type = (BodyShapeConfig.CaptureType) getIntent().getSerializableExtra("type");
        final String path = getIntent().getStringExtra("path");
        final TabCategory tab = (TabCategory) getIntent().getSerializableExtra("swap_tab_entry");
        // The screen width is the size handed to loadBitmap for both the source and the tab image.
        final int width = ScreenUtils.getScreenWidth(this);
        findViewById(R.id.swap_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareInfo info = new ShareInfo();
                info.source = "faceswap_result_share";
                ShareDialogs.showShareDialog(SimpleSwapActivity.this, "image/*", resultUri, resultPath,
                        ClassUtils.getClassByName("com.syronix.android.snap.activity.MainActivity"), info);
            }
        });
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Swapping and saving both run off the UI thread, and saving is skipped when the
                // swap gave nothing.
                final Bitmap result = swap(type, path, tab, width);
                final Uri uri = result == null ? null : save(result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResult(result, uri);
                    }
                });
            }
        });
    }

    private Bitmap swap(BodyShapeConfig.CaptureType type, String path, TabCategory tab, int width) {
        // The extra is a plain file path, made into a file uri here.
        Bitmap source = FaceSwapPreviewPanel.loadBitmap(this, Uri.parse("file://" + path), width);
        FaceInfo[] sourceFaces = detect(source);
        Bitmap destination;
        FaceInfo[] destinationFaces;
        if (type == BodyShapeConfig.CaptureType.DIY) {
            destination = DiySession.getInstance().getImage();
            destinationFaces = DiySession.getInstance().getFaces();
        } else {
            // Without a tab, the bundled template is decoded and searched for faces just like a
            // tab image.
            destination = tab != null ? FaceSwapPreviewPanel.loadBitmap(this, Uri.parse(tab.getFocusImg()), width)
                    : BitmapFactory.decodeResource(getResources(), R.drawable.swap_template);
            destinationFaces = detect(destination);
        }
        // Returns null when either side has no face, and showResult then shows the failure text.
        if (sourceFaces == null || sourceFaces.length == 0 || destinationFaces == null || destinationFaces.length == 0) {
            return null;
        }
        // Only the first source face is used, set once before the loop.
        FaceSwapImplJni.setSourceFace(source, sourceFaces[0].points, false);
        // A mutable ARGB_8888 copy is made, so the destination (the DiySession image for DIY)
        // keeps its own pixels and the swapped bytes can be written back into the copy.
        Bitmap argb = destination.copy(Bitmap.Config.ARGB_8888, true);
        int w = argb.getWidth();
        int h = argb.getHeight();
        byte[] rgba = BitmapUtils.getBitmapData(argb);
        for (FaceInfo face : destinationFaces) {
            // Each call takes the previous call's output, so with two destination faces the second
            // swap works on an image that already holds the first; every destination face ends up
            // with the source face.
            rgba = FaceSwapImplJni.swapFace(w, h, rgba, face.points);
        }
        // Writes the swapped bytes back into the copy, which becomes the result.
        argb.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
        return argb;
    }

    private static FaceInfo[] detect(Bitmap bitmap) {
        return bitmap == null ? null : FaceDetectApi.faceDetectBitmap(bitmap, BitmapUtils.getBitmapData(bitmap), 0);
    }

    /** Writes the result as a JPEG into the photo folder and adds it to the MediaStore. */
    private Uri save(Bitmap bitmap) {
        File file = new File(FileUtils.createTempFilePath());
        // resultPath is set before the write, so it holds the path even when the write fails and
        // the uri stays null.
        resultPath = file.getPath();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 96, out);
        } catch (IOException e) {
            return null;
        }
        return UriUtils.toContentUri(this, file, 0);
    }

    private void showResult(Bitmap result, Uri uri) {
        // The background work may finish after the user has left, and nothing is touched then.
        if (isDestroyed()) {
            return;
        }
        resultUri = uri;
        if (result == null) {
            hintView.setText(R.string.swap_failed);
            return;
        }
        resultView.setImageBitmap(result);
        hintView.setText(uri != null ? R.string.swap_saved : R.string.swap_not_saved);
        // Sharing is enabled only when a saved uri exists.
        findViewById(R.id.swap_share).setEnabled(uri != null);
    }
}

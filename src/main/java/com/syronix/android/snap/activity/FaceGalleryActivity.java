/*
 * Opens the system picker for an image, decodes the chosen one and runs face detection on it. It
 * returns the uri with the bitmap's size and the first face's points. Any failure on the way
 * finishes with no result set, so the caller gets RESULT_CANCELED.
 */
package com.syronix.android.snap.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.aiphoto.R;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.util.FaceInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picks a photo for the face swap: the system picker chooses it, the face on it is found, and the
 * photo's uri goes back with its size ("width", "height") and the face points ("pts").
 */
public class FaceGalleryActivity extends Activity {

    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.face_gallery_title);
        // The picker opens only on a fresh start; after recreation its answer still arrives
        // through onActivityResult, so it is not opened twice.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_PICK);
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty pick ends the screen without a result.
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            finish();
            return;
        }
        Uri uri = data.getData();
        Bitmap bitmap = decode(uri);
        FaceInfo[] faces = bitmap == null ? null
                : FaceDetectApi.faceDetectBitmap(bitmap, BitmapUtils.getBitmapData(bitmap), 0);
        // A photo that cannot be decoded, or that shows no face, gets a toast and the same empty
        // ending.
        if (faces == null || faces.length == 0) {
            Toast.makeText(this, R.string.face_gallery_no_face, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Intent result = new Intent();
        result.setData(uri);
        result.putExtra("width", bitmap.getWidth());
        result.putExtra("height", bitmap.getHeight());
        // Only the first detected face is returned.
        result.putExtra("pts", faces[0].points);
        setResult(RESULT_OK, result);
        finish();
    }

    private Bitmap decode(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An unreadable uri gives null, which is treated like a photo without a face.
            return null;
        }
    }
}

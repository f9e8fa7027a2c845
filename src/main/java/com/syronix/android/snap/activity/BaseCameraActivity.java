package com.syronix.android.snap.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.OrientationEventListener;

import com.syronix.android.aiphoto.R;

/**
 * Base of the camera screen: follows the device orientation in quarter turns, owns the
 * "camera cannot be opened" dialog (closing it leaves the screen) and the preview action.
 */
public abstract class BaseCameraActivity extends Activity {

    private OrientationEventListener orientationListener;
    private int orientation = -1;
    private Dialog exitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                int snapped = ((degrees + 45) / 90 % 4) * 90;
                if (snapped != orientation) {
                    orientation = snapped;
                    BaseCameraActivity.this.onOrientationChanged(snapped);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /** The device orientation changed; degrees is 0, 90, 180 or 270. */
    public abstract void onOrientationChanged(int degrees);

    /** Built on first use, so it may be asked for before onCreate has run. */
    public Dialog getExitDialog() {
        if (exitDialog == null) {
            exitDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.camera_open_fail)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
        return exitDialog;
    }

    /**
     * The user is back on the live preview (a page's share dialog was closed, or Back on a
     * finished GIF page): the orientation is delivered again with the next sensor reading, since
     * it may have changed while the dialog was up.
     */
    void onPreviewAction() {
        orientation = -1;
    }
}

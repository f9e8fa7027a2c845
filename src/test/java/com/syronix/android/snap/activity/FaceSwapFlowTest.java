package com.syronix.android.snap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.common.R;
import com.syronix.android.snap.util.BitmapUtils;
import com.syronix.android.snap.util.BodyShapeConfig;
import com.syronix.android.snap.util.DiySession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Face swap and DIY: galleries, preview panels and the swap screen, on made photos. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class FaceSwapFlowTest {
    static final int SKIN = Color.rgb(232, 185, 150);
    static final int OTHER_SKIN = Color.rgb(200, 140, 100);

    /** The device's media store: image rows to list, and the rows the app inserts. */
    public static class Store extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int r = 0; uri.getPath().contains("images") && r < rows.size(); r++) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = projection[i].equals("_id") ? (long) r + 1 : rows.get(r).get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    Store store;

    @Before
    public void setUp() {
        store = Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        DiySession.getInstance().release();
    }

    /** A 300x400 photo: a skin-coloured oval with two dark eyes on blue, or plain grey. */
    static Bitmap photo(boolean face, int skin) {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(face ? Color.rgb(70, 110, 170) : Color.GRAY);
        if (face) {
            Paint paint = new Paint();
            paint.setColor(skin);
            canvas.drawOval(new RectF(90, 100, 210, 260), paint);
            paint.setColor(Color.rgb(30, 20, 15));
            canvas.drawCircle(125, 160, 8, paint);
            canvas.drawCircle(175, 160, 8, paint);
        }
        return bitmap;
    }

    /** Writes the photo as a JPEG and lists it in the media store; returns its path. */
    static String addPhoto(Store store, String name, Bitmap bitmap) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("width", bitmap.getWidth());
        row.put("height", bitmap.getHeight());
        row.put("orientation", 0);
        row.put("date_modified", store.rows.size());
        row.put("bucket_id", 1);
        row.put("bucket_display_name", "Camera");
        row.put("mime_type", "image/jpeg");
        store.rows.add(row);
        return file.getPath();
    }

    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 30;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    @Test
    public void swapScreenPutsThePhotosFaceOnTheDiyFacesAndSavesIt() throws Exception {
        Bitmap destination = photo(true, SKIN);
        DiySession.getInstance().setImage(destination);
        DiySession.getInstance().setFaces(FaceDetectApi.faceDetectBitmap(destination, BitmapUtils.getBitmapData(destination), 0), 0);
        String source = addPhoto(store, "source.jpg", photo(true, OTHER_SKIN));
        int listed = store.rows.size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleSwapActivity.class)
                .putExtra("type", BodyShapeConfig.CaptureType.DIY).putExtra("ratio", 4 / 3f).putExtra("path", source);
        final SimpleSwapActivity swap = Robolectric.buildActivity(SimpleSwapActivity.class, intent).setup().get();
        final TextView hint = swap.findViewById(R.id.swap_hint);
        waitFor(() -> !hint.getText().toString().equals(swap.getString(R.string.swap_working)));

        assertEquals(swap.getString(R.string.swap_saved), hint.getText().toString());
        Bitmap result = ((BitmapDrawable) ((ImageView) swap.findViewById(R.id.swap_result_image)).getDrawable()).getBitmap();
        // the host's native bitmaps keep BGRA in memory where a device keeps RGBA, so the bytes the
        // swap writes come back with red and blue exchanged here
        int centre = result.getPixel(150, 200);
        assertTrue(near(OTHER_SKIN, centre) || near(Color.rgb(Color.blue(OTHER_SKIN), 140, Color.red(OTHER_SKIN)), centre));
        assertTrue(near(Color.rgb(70, 110, 170), result.getPixel(5, 5)));
        assertEquals(listed + 1, store.rows.size());
        assertTrue(new File(store.rows.get(listed).getAsString("_data")).length() > 0);
    }

    @Test
    public void swapScreenWithoutSourceFaceSavesNothing() throws Exception {
        String blank = addPhoto(store, "blank.jpg", photo(false, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleSwapActivity.class)
                .putExtra("type", BodyShapeConfig.CaptureType.FACESWAP).putExtra("path", blank);
        final SimpleSwapActivity swap = Robolectric.buildActivity(SimpleSwapActivity.class, intent).setup().get();
        final TextView hint = swap.findViewById(R.id.swap_hint);
        waitFor(() -> !hint.getText().toString().equals(swap.getString(R.string.swap_working)));

        assertEquals(swap.getString(R.string.swap_failed), hint.getText().toString());
        assertNull(((ImageView) swap.findViewById(R.id.swap_result_image)).getDrawable());
        assertEquals(1, store.rows.size());
    }
}

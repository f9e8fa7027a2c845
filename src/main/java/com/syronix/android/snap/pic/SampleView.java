/*
 * Draws an animated GIF as a looping Movie, scaled by one factor to fit the view and centred.
 * setMovie reads the GIF's own size from its header and decodes the movie, then on the UI thread
 * recomputes scale and offsets, which onSizeChanged also does. onDraw picks the frame from the
 * time since the first draw and schedules the next frame until pauseMovie is called. getMovieRect
 * reports where the frame lands in the parent, using the same scale and offsets.
 */
package com.syronix.android.snap.pic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF file in a loop, scaled to fit and centred in the view.
 */
public class SampleView extends View {
    private Movie movie;
    private int gifWidth;
    private int gifHeight;
    /**
     * Zero means not started yet; the next onDraw takes its time as frame 0.
     */
    private long movieStart;
    private boolean paused;
    /**
     * Stays 1 until a readable header size is known, since updateScale leaves it untouched
     * otherwise.
     */
    private float scale = 1f;
    private int offsetX;
    private int offsetY;

    public SampleView(Context context, Uri uri) {
        super(context);
        setMovie(uri);
    }

    /**
     * May be called from any thread; the view redraws on the UI thread.
     */
    public void setMovie(Uri uri) {
        readGifSize(uri.getPath());
        movie = Movie.decodeFile(uri.getPath());
        // Resets the loop so a newly set movie plays from its first frame.
        movieStart = 0;
        paused = false;
        post(new Runnable() {
            @Override
            public void run() {
                updateScale(getWidth(), getHeight());
                invalidate();
            }
        });
    }

    /**
     * The logical screen size stored in the GIF header (bytes 6 to 9, little-endian).
     */
    private void readGifSize(String path) {
        byte[] header = new byte[10];
        try (InputStream in = new FileInputStream(path)) {
            // A short read or IOException leaves the previous width and height in place.
            if (in.read(header) == header.length) {
                gifWidth = (header[6] & 0xff) | (header[7] & 0xff) << 8;
                gifHeight = (header[8] & 0xff) | (header[9] & 0xff) << 8;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getGifWidth() {
        return gifWidth;
    }

    public int getGifHeight() {
        return gifHeight;
    }

    public void pauseMovie() {
        paused = true;
    }

    /**
     * The rect the movie is drawn in, in the parent's coordinates.
     */
    public void getMovieRect(Rect out) {
        out.set(getLeft() + offsetX, getTop() + offsetY,
                getLeft() + offsetX + Math.round(gifWidth * scale),
                getTop() + offsetY + Math.round(gifHeight * scale));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScale(w, h);
    }

    private void updateScale(int w, int h) {
        if (gifWidth <= 0 || gifHeight <= 0) {
            return;
        }
        // Fit inside the view keeping aspect ratio. Example: view 1080 x 1920, GIF 400 x 300:
        // scale = min(2.7, 6.4) = 2.7, offsetX = 0, offsetY = round((1920 - 810) / 2) = 555.
        scale = Math.min(w * 1f / gifWidth, h * 1f / gifHeight);
        offsetX = Math.round((w - gifWidth * scale) / 2);
        offsetY = Math.round((h - gifHeight * scale) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Movie current = movie;
        if (current == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A zero duration would make the modulo below divide by zero, so one second is used.
        int duration = current.duration() > 0 ? current.duration() : 1000;
        // While paused the movie keeps its last time, so the same frame is drawn again.
        if (!paused) {
            current.setTime((int) ((now - movieStart) % duration));
        }
        // Save and restore keep the translate and scale from affecting later drawing on this
        // canvas.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        current.draw(canvas, 0, 0);
        canvas.restore();
        if (!paused) {
            postInvalidateOnAnimation();
        }
    }
}

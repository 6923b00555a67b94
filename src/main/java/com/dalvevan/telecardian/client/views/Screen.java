/*
 * Gives each instance a bitmap and canvas to draw into, taken from a pool of bitmaps shared by all
 * instances. Width, height and the pool are static, so every Screen uses the latest size, and a
 * size change replaces the pool, dropping bitmaps of the old size. initBitmap, directly or through
 * start, takes a bitmap and wraps it in a canvas; reset returns it to the pool and clears the
 * started and paused flags.
 */
package com.dalvevan.telecardian.client.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import androidx.core.util.Pools;

public class Screen {


    private static Pools.Pool<Bitmap> bitmapPool;
    private static int width;
    private static int height;
    public int index;

    private Bitmap bitmap;

    private Canvas canvas;
    private boolean started;

    private boolean paused;

    public Screen(int width, int height) {
        // initPool runs before the new size is stored, so its log line shows the previous size.
        if (width != Screen.width || height != Screen.height) {
            initPool();
        }
        Screen.width = width;
        Screen.height = height;
    }

    private static void initPool() {
        Log.i("Screen", "initPool" + "  " + Screen.width + " " + Screen.height);
        // Keeps at most three released bitmaps; releases beyond that are not retained.
        bitmapPool = new Pools.SimplePool<>(3);
    }

    /**
     * Falls back to a new bitmap when the pool is empty. It returns null when width or
     * height is 0.
     */
    public static Bitmap acquire() {
        Bitmap bitmap = bitmapPool.acquire();
        if (bitmap == null) {
            if (width != 0 && height != 0) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
        }
        return bitmap;
    }

    /**
     * Exceptions from the pool, such as releasing a bitmap it already holds, are logged rather
     * than thrown.
     */
    private static void release(Bitmap bitmap) {
        try {
            if (bitmap != null) bitmapPool.release(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Screen", "release " + e);
        }
    }

    public static void resize(int width, int height) {
        if (width != Screen.width || height != Screen.height) {
            Screen.width = width;
            Screen.height = height;
            initPool();
        }
    }

    /**
     * Fields are cleared before the release, so this instance stops referring to a bitmap that
     * another Screen may acquire next.
     */
    public void reset() {
        started = false;
        paused = false;
        Bitmap bitmap = this.bitmap;
        this.bitmap = null;
        this.canvas = null;
        release(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void initBitmap() {
        if (needsInit()) {
            Bitmap bitmap = acquire();
            if (bitmap == null) {
                Log.e("Screen", "init bitmap == null");
                return;
            }
            if (width == 0 || height == 0) {
                Log.e("Screen", "mWidth == 0 || mHeight == 0");
                return;
            }
            // A bitmap of another size is not used: the pool is replaced and a new bitmap of the
            // current size is allocated.
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                Log.e("Screen", "bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight " + bitmap.getWidth() + " " + bitmap.getHeight());
                initPool();
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            // Pooled bitmaps keep their old pixels, so each one is cleared to transparent before
            // drawing.
            bitmap.eraseColor(Color.TRANSPARENT);
            this.canvas = new Canvas(bitmap);
            this.bitmap = bitmap;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean needsInit() {
        return this.canvas == null || this.bitmap == null;
    }

    public boolean isPaused() {
        return paused;
    }

    public void start() {
        // The flags are set whether or not a bitmap was obtained; needsInit still reports true in
        // that case.
        if (this.bitmap == null) initBitmap();
        started = true;
        paused = false;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}

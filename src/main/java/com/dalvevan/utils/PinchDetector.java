/*
 * Tracks a two-finger gesture from raw touch events and hands its x and y scale to a listener.
 * handleTouch must see every event of the view. It updates the spans whenever two or more pointers
 * are down and starts a pinch on the second pointer's down. It reports moves through onScale and
 * ends on any pointer lifting or a cancel.
 */
package com.dalvevan.utils;

import android.content.Context;
import android.view.MotionEvent;

/**
 * A two-finger scale detector that reports horizontal and vertical scale apart: spans are the
 * distances between the first two pointers along x and along y.
 */
public class PinchDetector {

    public static class PinchListener {
        /** Return false to ignore this pinch. */
        public boolean onScaleBegin(PinchDetector detector) {
            return true;
        }

        /** Return true when the factors were used, so the next ones count from here. */
        public boolean onScale(PinchDetector detector) {
            return false;
        }

        public void onScaleEnd(PinchDetector detector) {
        }
    }

    private final PinchListener listener;
    private final float minSpan;
    private boolean inProgress;
    private float spanX, spanY, prevSpanX, prevSpanY;

    public PinchDetector(Context context, PinchListener listener) {
        this.listener = listener;
        // The smallest span is one density unit in pixels, so a span taken at the start of a pinch
        // is never 0 and the factors stay finite.
        this.minSpan = context.getResources().getDisplayMetrics().density;
    }

    /** Returns true while the event belongs to a pinch. */
    public boolean handleTouch(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (ev.getPointerCount() >= 2) {
            spanX = Math.max(Math.abs(ev.getX(0) - ev.getX(1)), minSpan);
            spanY = Math.max(Math.abs(ev.getY(0) - ev.getY(1)), minSpan);
        }
        boolean ending = action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL;
        // Any pointer going up ends the pinch, even if more than two fingers remain, and that
        // event is still reported as consumed.
        if (inProgress && ending) {
            listener.onScaleEnd(this);
            inProgress = false;
            return true;
        }
        if (!inProgress && action == MotionEvent.ACTION_POINTER_DOWN && ev.getPointerCount() == 2) {
            prevSpanX = spanX;
            prevSpanY = spanY;
            // The start spans become the reference for the factors; a listener that refuses the
            // pinch leaves it inactive.
            inProgress = listener.onScaleBegin(this);
        } else if (inProgress && action == MotionEvent.ACTION_MOVE && listener.onScale(this)) {
            // The reference moves only when the listener used the factors; otherwise they keep
            // growing from the last accepted spans. Spans of 100 then 150 px give a factor of 1.5.
            prevSpanX = spanX;
            prevSpanY = spanY;
        }
        return inProgress;
    }

    public float getSpanX() {
        return spanX;
    }

    public float getSpanY() {
        return spanY;
    }

    public float getScaleFactorX() {
        return spanX / prevSpanX;
    }

    public float getScaleFactorY() {
        return spanY / prevSpanY;
    }
}

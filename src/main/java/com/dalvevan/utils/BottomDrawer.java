/*
 * Slides a drawer up from the bottom of this layout by changing its bottom margin between zero and
 * a peek height of one fifth of the view's height, using the first two children as handle and
 * drawer. Touches near the drawer's edge are intercepted in onInterceptTouchEvent, then dragged,
 * flung or tapped in onTouchEvent, which ends by calling show or hide. Those start a Scroller and
 * post OpenRunnable or CloseRunnable on a Handler; the runnables step the margin frame by frame
 * and notify DrawerCallbacks when done. dispatchDraw paints a separator line and a direction
 * chevron over the children.
 */
package com.dalvevan.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class BottomDrawer extends RelativeLayout {
    public interface DrawerCallbacks {
        public void onDrawerStateChanged();
    }

    private static final String TAG = BottomDrawer.class.getSimpleName();

    /**
     * Ease-out curve (t-1)^5 + 1: motion is fast early and slows to a stop; at t = 0.5 it has
     * already covered 0.96875 of the distance.
     */
    private static class EaseOutQuintInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float t) {
            return (float) (Math.pow(t - 1.0, 5.0) + 1.0);
        }
    }

    /**
     * Holds FileUtils.dpToPx(context, 1.0f), used as the unit for the chevron's offsets in
     * dispatchDraw.
     */
    private final float density;

    private boolean drawerEnabled = true;
    /**
     * True once the drawer has finished rising to peekHeight and false once it has settled at zero
     * offset; showDrawer and hideDrawer read it to skip work, so callers set it to the opposite
     * value before calling them.
     */
    private boolean collapsed = false;
    /**
     * The state last requested through show or hide, or restored from saved state; onSizeChanged
     * uses it to pick the initial position.
     */
    private boolean shown;
    private boolean animating = false;
    private int touchTargetWidth;
    /**
     * Current bottom margin of the drawer in pixels, kept between 0 and peekHeight.
     */
    private int scrollOffset = 0;
    private int peekHeight;
    private int lastX, lastY;
    private int downX, downY;
    private DrawerCallbacks drawerCallbacks;
    private Paint paint;
    /**
     * Scratch buffer reused by dispatchDraw so drawing allocates nothing; only the first eight
     * entries are written.
     */
    private float[] linePoints = new float[100];
    private CloseRunnable closeTask;
    private OpenRunnable openTask;
    private Handler handler;
    private Scroller scroller;

    private int leftBound, rightBound, bottomBound, lastWidth, lastHeight;
    private View handleView, drawerView;
    private VelocityTracker velocityTracker;

    public BottomDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = FileUtils.dpToPx(context, 1.0f);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setAntiAlias(true);
        paint.setColor(0xFF888888);
        paint.setStrokeWidth(
                FileUtils.dpToPx(context, 0.3f));

        // Handler() binds to the looper of the constructing thread, so the animation runnables run
        // there, normally the UI thread.
        handler = new Handler();

        scroller = new Scroller(context, new EaseOutQuintInterpolator());
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the line and chevron appear on top of them.
        super.dispatchDraw(canvas);
        int off = drawerView.getHeight();
        // p is the space below the drawer's height as a share of peekHeight; for example
        // bottomBound 1000, drawer height 800 and peekHeight 200 give p = 1.
        float p = (bottomBound - off) / (float)peekHeight;

        // Separator line along the top edge of the drawer
        linePoints[0] = leftBound;
        linePoints[1] = off;
        linePoints[2] = rightBound;
        linePoints[3] = off;
        canvas.drawLines(linePoints, 0, 4, paint);

        // Chevron whose direction follows how far the drawer is open
        float i = 1.4f * density;
        float w = 1.8f * density;
        // Two segments, (0,1)-(2,3) and (4,5)-(6,7), meet at the centre; with p = 1 the outer ends
        // sit 1.4 dp above the centre so the chevron points down, and with p = 0 the centre is the
        // higher point so it points up.
        linePoints[0] = rightBound / 2.0f - w;
        linePoints[1] = off - 2 * density - p * i;
        linePoints[2] = rightBound / 2;
        linePoints[3] = off - 2 * density - (1.0f - p) * i;
        linePoints[4] = rightBound / 2.0f + w;
        linePoints[5] = off - 2 * density - p * i;
        linePoints[6] = rightBound / 2;
        linePoints[7] = off - 2 * density - (1.0f - p) * i;
        canvas.drawLines(linePoints, 0, 8, paint);
    }

    public DrawerCallbacks getDrawerCallbacks() {
        return drawerCallbacks;
    }

    public int getTouchTargetWidth() {
        return touchTargetWidth;
    }

    public void hide() {
        hideDrawer(true);
    }

    public void hideDrawer(boolean animate) {
        shown = false;
        // A running animation has its pending runnable removed so only the new one drives the
        // scroller; otherwise a drawer that is not collapsed is already lowered and nothing
        // happens.
        if (animating){
            handler.removeCallbacks(closeTask);
            handler.removeCallbacks(openTask);
        } else if (!collapsed) {
            return;
        }

        animating = true;
        // Scrolls from the current offset to 0 over 400 ms, or with zero duration so the runnable
        // applies the end position at once.
        scroller.startScroll(0, scrollOffset, 0, -scrollOffset, animate ? 400 : 0);
        handler.post(closeTask = new CloseRunnable());
    }

    public boolean getShown() {
        return this.shown;
    }

    public void show() {
        showDrawer(true);
    }

    public void showDrawer(boolean animate) {
        shown = true;
        if (animating){
            handler.removeCallbacks(closeTask);
            handler.removeCallbacks(openTask);
        }
        // Unlike hideDrawer this returns whenever collapsed is true, even after cancelling a
        // running animation, and also before onAttachedToWindow has found the handle.
        if (collapsed || handleView == null)
            return;

        handleView.setVisibility(View.VISIBLE);
        animating = true;
        // The delta peekHeight - scrollOffset makes the scroll end exactly at peekHeight from
        // wherever a drag left the drawer.
        scroller.startScroll(0, scrollOffset, 0, peekHeight - scrollOffset, animate ? 400 : 0);
        handler.post(openTask = new OpenRunnable());
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first child is the handle and the second the drawer; dispatchDraw and onSizeChanged
        // dereference both, so they rely on attachment happening first.
        handleView = getChildAt(0);
        drawerView = getChildAt(1);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 30 dp converted to pixels, the height of the touch bands tested below.
        float cornersFraction = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);

        if (!drawerEnabled)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Adding 0.5 before the cast rounds to the nearest pixel; the down position is
                // kept for the band and tap tests in onTouchEvent.
                lastX = (int)(event.getX() + 0.5f);
                downX = lastX;
                lastY = (int)(event.getY() + 0.5f);
                downY = lastY;
                // Intercepts only a down within 30 dp above bottomBound while not collapsed, or
                // within the 30 dp band just above the raised drawer's top edge while collapsed;
                // returning true sends the rest of the gesture to onTouchEvent.
                if (downY > bottomBound - cornersFraction && !collapsed
                        || downY > bottomBound - peekHeight - cornersFraction && downY < bottomBound - peekHeight && collapsed) {
                    return true;
                }
                return false;
            default: return false;
        }
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The saved flag goes into shown, which onSizeChanged later uses to place the drawer.
            shown = bundle.getBoolean("DRAWER_OPENED");
            state = bundle.getParcelable("SUPER_STATE");
        }
        super.onRestoreInstanceState(state);
    }

    @Override public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("SUPER_STATE", super.onSaveInstanceState());
        state.putBoolean("DRAWER_OPENED", collapsed);
        return state;
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        leftBound = getPaddingLeft();
        rightBound = w - getPaddingRight();
        bottomBound = h - getPaddingBottom();

        // The bounds above are refreshed on every call, but the drawer is only re-placed when the
        // size really changed.
        if (w != lastWidth || h != lastHeight) {
            lastWidth = w;
            lastHeight = h;

            // For example, a height of 1000 px gives a peek height of 200 px, which is also
            // applied to the handle's layout height.
            peekHeight = h / 5;
            handleView.getLayoutParams().height = peekHeight;
            if (!animating) {
                // collapsed is set to the opposite of the target so the early returns in
                // showDrawer and hideDrawer don't skip the move, and animate false places the
                // drawer without visible motion.
                if (shown) {
                    collapsed = false;
                    showDrawer(false);
                } else {
                    collapsed = true;
                    hideDrawer(false);
                }
            }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float cornersFraction = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);

        // dy is measured against the previous event's position, so it must be computed before
        // lastX and lastY are updated below.
        int dy = (int)(event.getY() + 0.5f) - lastY;

        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);

        lastX = (int)(event.getX() + 0.5f);
        lastY = (int)(event.getY() + 0.5f);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Same band test as onInterceptTouchEvent, using the downY recorded there.
                if (downY > bottomBound - cornersFraction && !collapsed
                        || downY > bottomBound - peekHeight - cornersFraction && downY < bottomBound - peekHeight && collapsed) {
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                handleView.setVisibility(View.VISIBLE);
                // Marking the drawer as animating makes a later hideDrawer or showDrawer cancel
                // runnables instead of returning early.
                animating = true;

                // A finger moving up gives a negative dy, raising the offset; e.g. offset 50 and
                // dy -10 give 60. Offsets beyond peekHeight or below 0 are clamped to those
                // limits.
                if (scrollOffset - dy > peekHeight) {
                    if (scrollOffset != bottomBound - peekHeight) {
                        collapsed = true;
                        ((LayoutParams)drawerView.getLayoutParams()).setMargins(0, 0, 0, scrollOffset);
                        drawerView.requestLayout();
                        scrollOffset = peekHeight;
                        invalidate();
                    }
                }
                else if (scrollOffset - dy < 0) {
                    if (scrollOffset != 0) {
                        collapsed = false;
                        ((LayoutParams)drawerView.getLayoutParams()).setMargins(0, 0, 0, scrollOffset);
                        drawerView.requestLayout();
                        scrollOffset = 0;
                        invalidate();
                    }
                }
                else{
                    ((LayoutParams)drawerView.getLayoutParams()).setMargins(0, 0, 0, scrollOffset);
                    drawerView.requestLayout();
                    scrollOffset = scrollOffset - dy;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second; a fling faster than the system minimum decides
                // by direction, negative Y meaning upward and opening the drawer.
                velocityTracker.computeCurrentVelocity(1000);
                if (Math.abs(velocityTracker.getYVelocity()) > vc.getScaledMinimumFlingVelocity()){
                    Log.e(TAG, "YVelocity() > vc");
                    if (velocityTracker.getYVelocity() < 0) {
                        collapsed = false;
                        show();
                    }else {
                        collapsed = true;
                        hide();
                    }
                }else
                if (scrollOffset > peekHeight/2.){
                    collapsed = false;
                    show();
                }
                else {
                    collapsed = true;
                    hide();
                }
                // A gesture that moved no more than the touch slop counts as a tap and overrides
                // the choice above: a tap in the bottom band of a lowered drawer (offset 0 sets
                // collapsed true) opens it, and a tap in the band above an open drawer's top (full
                // offset sets collapsed false) closes it.
                boolean pressedMove = Math.hypot(lastX - downX, lastY - downY) > vc.getScaledTouchSlop();
                if (downY > bottomBound - cornersFraction && collapsed && !pressedMove){
                    collapsed = false;
                    show();
                    Log.e(TAG, "ACTION_UP");
                }
                if (downY > bottomBound - peekHeight - cornersFraction && downY < bottomBound - peekHeight && !collapsed && !pressedMove){
                    collapsed = true;
                    Log.e(TAG, "ACTION_UP");
                    hide();
                }
                return true;
        }

        return false;
    }

    public void setDrawerCallbacks(DrawerCallbacks drawerCallbacks) {
        this.drawerCallbacks = drawerCallbacks;
    }

    public void setDrawerEnabled(boolean drawerEnabled) {
        this.drawerEnabled = drawerEnabled;
    }

    public void setTouchTargetWidth(int touchTargetWidth) {
        this.touchTargetWidth = touchTargetWidth;
    }

    /**
     * Each run advances the scroller, sets the drawer's bottom margin to the current Y and reposts
     * itself until the scroll ends; the end sets collapsed true and posts the callback as a
     * separate message after this step.
     */
    private class OpenRunnable implements Runnable {
        private void notifyCallbacks()  {
            drawerCallbacks.onDrawerStateChanged();
        }
        @Override public void run() {
            boolean more = scroller.computeScrollOffset();
            ((LayoutParams)drawerView.getLayoutParams()).setMargins(0, 0, 0, scroller.getCurrY());
            drawerView.requestLayout();
            scrollOffset = scroller.getCurrY();
            postInvalidate();

            if (!more) {
                animating = false;
                collapsed = true;
                if (drawerCallbacks != null)
                    handler.post(() -> notifyCallbacks());
            } else {
                handler.post(this);
            }
        }
    }

    /**
     * Mirrors OpenRunnable but ends with collapsed false and hides the handle, since at zero
     * offset the drawer is fully lowered.
     */
    private class CloseRunnable implements Runnable {
        private void notifyCallbacks()  {
            drawerCallbacks.onDrawerStateChanged();
        }
        @Override public void run() {
            boolean more = scroller.computeScrollOffset();
            ((LayoutParams)drawerView.getLayoutParams()).setMargins(0, 0, 0, scroller.getCurrY());
            drawerView.requestLayout();

            scrollOffset = scroller.getCurrY();
            postInvalidate();

            if (!more) {
                animating = false;
                collapsed = false;
                handleView.setVisibility(View.INVISIBLE);
                if (drawerCallbacks != null)
                    handler.post(() -> notifyCallbacks());
            } else {
                handler.post(this);
            }
        }
    }
}

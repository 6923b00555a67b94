/*
 * Runs a UI hide timer on an Android Handler. resetHideTimer, toggleVisibility and
 * scheduleHideAfter post message 501 after a delay of 6000 ms by default, and handleMessage turns
 * that message into a switch to hidden. Every change of the visible flag goes through
 * dispatchVisibility, which notifies listeners only when the flag actually flips. Listeners sit in
 * a WeakHashMap, so registering one does not keep it reachable. While no listener is registered,
 * message 501 is passed to the default Handler handling and the flag stays as it is.
 */
package com.dalvevan.telecardian.client.utils;

import android.os.Handler;
import android.os.Message;

import java.util.HashSet;
import java.util.WeakHashMap;

public class HideTimer extends Handler {

    public interface HideListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Dummy value shared by every entry, since the map serves only as a weak set of listeners.
     */
    private static final Object PRESENT = new Object();

    private final WeakHashMap<HideListener, Object> listeners = new WeakHashMap<>();

    private boolean visible = true;

    private void dispatchVisibility(boolean visible) {

        if (this.visible == visible) return;
        this.visible = visible;

        // Iterates over a copy of the key set, so a listener may add or remove listeners inside
        // its callback without breaking the loop.
        for (HideListener listener : new HashSet<>(listeners.keySet())) {
            listener.onVisibilityChanged(visible);
        }
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void addListener(HideListener listener) {
        synchronized (this) {
            listeners.put(listener, PRESENT);
        }
    }

    public void removeListener(HideListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    public void resetHideTimer() {
        // reset UI hiding timer
        int timerMs = 6000;
        // Dropping pending 501 messages first leaves exactly one hide queued, so the 6000 ms count
        // restarts from now.
        this.removeMessages(501);
        this.sendEmptyMessageDelayed(501, timerMs);
    }

    public void toggleVisibility() {
        resetHideTimer();
        dispatchVisibility(!visible);
    }

    public void scheduleHide() {
        scheduleHideAfter(-1);
    }
    public void scheduleHideAfter(long timeoutMs) {
        int timerMs = 6000;
        // Unlike resetHideTimer, earlier pending hides are not removed, so several can be queued;
        // any negative timeout falls back to 6000 ms, and 0 hides on the next message pass.
        if (timeoutMs < 0)
            this.sendEmptyMessageDelayed(501, timerMs);
        else
            this.sendEmptyMessageDelayed(501, timeoutMs);
    }

    public void cancelHide() {
        this.removeMessages(501);
    }

    @Override
    public void handleMessage(Message msg) {
        // no listeners -> default handling
        if (listeners.size() <= 0) {
            super.handleMessage(msg);
            return;
        }

        // Only message 501 hides; every other what value goes to the default handling.
        if (msg.what == 501) {
            dispatchVisibility(false);
        } else {
            super.handleMessage(msg);
        }
    }


}

/*
 * A named HandlerThread whose Handler forwards each delivered message to a weakly held Callback.
 * initHandler must run after start(), because it builds the Handler on getLooper(); until then the
 * send and remove methods have no handler and throw. The busy flag is set by cancelPending and
 * cleared when the next message is dispatched on the worker thread.
 */
package com.dalvevan.telecardian.client.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WorkerThread extends HandlerThread {
    private static final String THREAD_NAME = "WorkerThread";
    /**
     * A weak reference, so this thread does not keep the callback reachable. Once the callback is
     * collected, messages are consumed without effect.
     */
    private final WeakReference callbackRef;
    private Handler handler;

    private boolean busy;

    public WorkerThread(Callback callback) {
        super(THREAD_NAME);
        this.callbackRef = new WeakReference(callback);
    }

    private boolean dispatchMessage(Message message) {
        // The flag is cleared before the callback runs, so any dispatched message ends a busy
        // period begun by cancelPending.
        busy = false;
        WorkerThread.Callback callback = (WorkerThread.Callback) this.callbackRef.get();
        if (callback != null) {
            callback.handleMessage2(message);
            // Both branches return true, so the Handler treats every message as handled and never
            // calls its own handleMessage.
            return true;
        } else {
            return true;
        }
    }

    public void cancelPending(boolean clean) {
        busy = true;
        // With clean set, every pending message and runnable on this handler is dropped. Without
        // it, the queue is left as is and only the flag changes.
        if (clean)
            handler.removeCallbacksAndMessages(null);
    }

    public boolean isBusy() {
        return busy;
    }

    public void initHandler() {
        WorkerThread thread = this;
        this.handler = new Handler(this.getLooper(), (message) -> {
            return thread.dispatchMessage(message);
        });
    }

    public void sendEmptyMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    public void sendEmptyMessageDelayed(int what, long delay) {
        handler.sendEmptyMessageDelayed(what, delay);
    }

    public void sendMessage(int what) {
        handler.obtainMessage(what).sendToTarget();
    }

    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    public void sendMessage(int what, Object obj) {
        handler.obtainMessage(what, obj).sendToTarget();
    }

    public void sendMessageDelayed(int what, int arg1, int arg2, Object obj, long delay) {
        handler.sendMessageDelayed(handler.obtainMessage(what, arg1, arg2, obj), delay);
    }

    public void sendMessageDelayed(int what, long delay) {
        handler.sendMessageDelayed(handler.obtainMessage(what), delay);
    }

    public void removeMessages(int what) {
        handler.removeMessages(what);
    }

    /**
     * Called on the worker thread, not the thread that sent the message.
     */
    public interface Callback {
        void handleMessage2(Message message);
    }
}

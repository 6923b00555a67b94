/*
 * Gives the app its own name for Handler.Callback; implementers receive messages through
 * handleMessage.
 */
package com.dalvevan.utils;

import android.os.Handler;

/** Holds the callback type of objects that handle messages (a Handler.Callback). */
public final class MessageHandler {
    private MessageHandler() {
    }

    public interface Callback extends Handler.Callback {
    }
}

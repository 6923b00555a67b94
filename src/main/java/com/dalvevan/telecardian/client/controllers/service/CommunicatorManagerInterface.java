/*
 * Contract the device service uses to hand messages to a manager and release it.
 */
package com.dalvevan.telecardian.client.controllers.service;

import android.os.Message;

public interface CommunicatorManagerInterface {
   void release();

   void processMessage(Message msg);
}

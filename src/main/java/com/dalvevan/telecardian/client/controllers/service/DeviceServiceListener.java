/*
 * Callbacks a manager uses to reach the service: showing or removing notifications, messaging
 * clients, and looking up managers.
 */
package com.dalvevan.telecardian.client.controllers.service;

import android.os.Message;
import android.os.Messenger;

public interface DeviceServiceListener extends DeviceServiceInterface {
   void handleNotificationRequest(int what, int managerId, String title);

   void removeForegroundNotification(int notifyID);

   void sendToClients(Message msg, Messenger clientMessenger, int managerId);
}

/*
 * Lets a client look up a running manager by its id.
 */
package com.dalvevan.telecardian.client.controllers.service;

public interface DeviceServiceInterface {
   CommunicatorManagerInterface getManager(int managerId);
}

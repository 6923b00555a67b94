/*
 * Lets callers register and unregister stream clients and fetch the manager's signal data
 * processor.
 */
package com.dalvevan.telecardian.client.controllers.service;

import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;

public interface StreamClientCommunicatorManager {
    void registerClient(Object client);

    void unregisterClient(Object client);

    SignalDataProcessor getDataProcessor();
}

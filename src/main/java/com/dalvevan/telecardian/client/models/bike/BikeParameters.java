/*
 * Serializable holder for two pulse values plus a load protocol kept as a list, a kind code and a
 * string.
 */
package com.dalvevan.telecardian.client.models.bike;

import java.io.Serializable;

public class BikeParameters implements Serializable {

    public int initPulse;
    public int submaxPulse;
    public BikeLoadList protocol;
    public int protocolKind;
    public String protocolString;
}

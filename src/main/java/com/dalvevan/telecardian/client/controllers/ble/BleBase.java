/*
 * Abstract class with an empty body; it adds no state or behaviour.
 */
package com.dalvevan.telecardian.client.controllers.ble;

public abstract class BleBase {
}

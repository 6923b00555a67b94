/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.dalvevan.telecardian.client.controllers.net;

public abstract class SignalStreamBase {
}

/*
 * An empty abstract class with no fields or methods; it can only be extended.
 */
package com.dalvevan.telecardian.client.utils;

public abstract class IndiaBase {}

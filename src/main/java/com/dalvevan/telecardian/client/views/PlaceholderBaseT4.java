/*
 * An empty abstract class with no members, so it adds no state or behavior of its own.
 */
package com.dalvevan.telecardian.client.views;

public abstract class PlaceholderBaseT4 {}

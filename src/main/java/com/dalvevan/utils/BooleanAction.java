/*
 * Declares a single step whose boolean return tells the caller whether to retry it later.
 */
package com.dalvevan.utils;

/** A step that reports whether it could run (true) or must wait to be run again (false). */
public interface BooleanAction {
    boolean run();
}

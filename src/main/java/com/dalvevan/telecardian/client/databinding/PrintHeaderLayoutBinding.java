/*
 * Declares an empty final class; it has no members or behaviour.
 */
package com.dalvevan.telecardian.client.databinding;

public final class PrintHeaderLayoutBinding {
}

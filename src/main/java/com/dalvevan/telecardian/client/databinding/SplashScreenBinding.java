/*
 * Declares an empty final class with no fields or methods.
 */
package com.dalvevan.telecardian.client.databinding;

public final class SplashScreenBinding {
}

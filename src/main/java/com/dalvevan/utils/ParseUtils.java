/*
 * Parses numbers without throwing. Surrounding spaces are trimmed, and null text (trim throws) or
 * malformed text gives the default. So " 42 " gives 42, and "4.2" read as an int gives the
 * default.
 */
package com.dalvevan.utils;

/**
 * Number parsing with a fallback for missing or malformed text (e.g. absent XML attributes).
 */
public final class ParseUtils {
    private ParseUtils() {
    }

    public static int toInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static float toFloat(String text, float defaultValue) {
        try {
            return Float.parseFloat(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}

/*
 * Both methods return value unchanged and ignore key. So decode(encode(v, k), k) equals v for any
 * key, and a null value comes back null.
 */
package com.dalvevan.utils;

/**
 * Stand-in for the codec the code hides stored values with. No working coding is written here:
 * encode and decode both pass the value through unchanged (so encoded values kept in the code
 * stay encoded, and a value stored with encode reads back with decode).
 */
public final class ValueCodec {
    private ValueCodec() {
    }

    public static String encode(String value, String key) {
        return value;
    }

    public static String decode(String value, String key) {
        return value;
    }
}

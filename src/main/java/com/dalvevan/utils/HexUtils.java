/*
 * Turns byte arrays into upper-case hexadecimal text.
 */
package com.dalvevan.utils;

public final class HexUtils {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    /** Two upper-case hex digits a byte, first byte first. */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Masking with 15 removes the sign extension of the shift, so the byte -1 gives "FF".
        for (byte b : bytes)
            sb.append(DIGITS[(b >> 4) & 15]).append(DIGITS[b & 15]);
        return sb.toString();
    }
}

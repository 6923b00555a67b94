package com.dalvevan.telecardian.client.utils;

public class TcCommunicatorUtils {

    /**
     * The recorder's CRC-32 as its STM32 CRC unit computes it: polynomial 0x04C11DB7, initial value
     * 0xFFFFFFFF, no reflection, no final xor, fed 32-bit words read little-endian. A last partial
     * word is padded with zero bytes.
     */
    public static long stm32SoftCrc32(byte[] buf, int bufOffset, int size) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < size; i += 4) {
            int word = 0;
            for (int k = 0; k < 4 && i + k < size; k++) {
                word |= (buf[bufOffset + i + k] & 0xff) << (8 * k);
            }
            crc ^= word;
            for (int bit = 0; bit < 32; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc & 0xFFFFFFFFL;
    }
}

package com.dalvevan.telecardian.client.utils;

public class TcCommunicatorUtils {
    static {
        // The native library loads on first use of this class; if it is missing, class
        // initialization fails.
        System.loadLibrary("tc_communicator_utils");
    }

    public static native long stm32SoftCrc32(byte[] buf, int bufOffset, int size);
}

/*
 * Checks AdpcmDecoder.decodeChannels against one hand-built two-channel frame, whose expected
 * samples are worked out by hand from each channel's header predictor and step index.
 */
package com.dalvevan.telecardian.client.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdpcmDecoderTest {

    /** Two channels: both 4-byte headers first, then the channels' data bytes one by one. */
    @Test
    public void decodesInterleavedChannelsFromTheirHeaders() {
        byte[] frame = {
                0x00, 0x64, 0x00, 0x00,              // channel 0: predictor 100, step index 0
                (byte) 0xFF, 0x38, 0x00, 0x00,       // channel 1: predictor -200, step index 0
                0x40, (byte) 0xC0};                  // one data byte each
        // The arguments are the frame, the channel count and the number of bytes to decode; each
        // data byte yields two samples, so one byte per channel gives two values each.
        int[][] channels = AdpcmDecoder.decodeChannels(frame, 2, frame.length);
        // nibble 4 adds step 7, nibble 0 then adds 9 >> 3 (the index moved to 2); bit 3 subtracts
        assertArrayEquals(new int[] {107, 108}, channels[0]);
        assertArrayEquals(new int[] {-207, -206}, channels[1]);
    }
}

/*
 * Checks TcCommunicatorUtils.stm32SoftCrc32 against a known value. It also checks it over a frame
 * built the way TcCommunicator sends one: header, payload, then a 4-byte little-endian CRC of
 * everything before it.
 */
package com.dalvevan.telecardian.client.controllers.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dalvevan.telecardian.client.models.structs.TcComStructs;
import com.dalvevan.telecardian.client.utils.TcCommunicatorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcFrameCrcTest {

    /** The STM32 CRC unit gives 0xDF8A8A2B for the single word 0x12345678. */
    @Test
    public void crcOfOneWordMatchesTheStm32Unit() {
        // The word's bytes are given low byte first, the order in which the word sits in memory.
        assertEquals(0xDF8A8A2BL, TcCommunicatorUtils.stm32SoftCrc32(new byte[] {0x78, 0x56, 0x34, 0x12}, 0, 4));
    }

    /** A frame laid out as TcCommunicator writes it carries a CRC its reader accepts; one changed byte fails it. */
    @Test
    public void frameCrcRoundTripsAndCatchesACorruptByte() {
        TcComStructs.PcePacketHeaderRec header = new TcComStructs.PcePacketHeaderRec();
        byte[] payload = {26, 80, 5};
        header.mSign = 16;
        header.mHeaderVer = 1;
        // The frame size is the header size plus 3 payload bytes plus 4 CRC bytes, which is header
        // size + 7.
        header.mSize = header.getSize() + payload.length + 4;
        header.mDataOffset = header.getSize();
        header.mClass = 42;
        byte[] frame = new byte[header.mSize];
        header.write(frame);
        System.arraycopy(payload, 0, frame, header.getSize(), payload.length);
        long crc = TcCommunicatorUtils.stm32SoftCrc32(frame, 0, frame.length - 4);
        // Byte i takes bits 8i to 8i + 7, so the CRC is stored low byte first.
        for (int i = 0; i < 4; i++) frame[frame.length - 4 + i] = (byte) (crc >> (8 * i));

        TcComStructs.PcePacketHeaderRec read = new TcComStructs.PcePacketHeaderRec();
        read.load(frame, 0, read.getSize());
        // Reassembles the stored CRC low byte first, masking each byte to avoid sign extension.
        long stored = (frame[frame.length - 4] & 0xffL) | (frame[frame.length - 3] & 0xffL) << 8
                | (frame[frame.length - 2] & 0xffL) << 16 | (frame[frame.length - 1] & 0xffL) << 24;
        assertEquals(frame.length, read.mSize);
        assertEquals(stored, TcCommunicatorUtils.stm32SoftCrc32(frame, 0, read.mSize - 4));
        // Flips the low bit of the second payload byte, after which the recomputed CRC must
        // differ.
        frame[read.mDataOffset + 1] ^= 1;
        assertNotEquals(stored, TcCommunicatorUtils.stm32SoftCrc32(frame, 0, read.mSize - 4));
    }
}

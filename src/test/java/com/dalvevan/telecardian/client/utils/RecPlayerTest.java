/*
 * Checks that RecPlayer's private static writeToTrack keeps writing when an AudioTrack accepts
 * only part of the buffer per call. The track subclass reports at most 1000 bytes per write, so a
 * 2500-byte buffer needs at least three calls (1000, 1000 and 500), and the method must return the
 * full 2500.
 */
package com.dalvevan.telecardian.client.utils;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** The beat tone player's track writing. */
@RunWith(RobolectricTestRunner.class)
public class RecPlayerTest {

    /** A track that takes at most 1000 bytes a call gets the whole tone over several calls. */
    @Test
    public void partialWritesContinue() throws Exception {
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4000, AudioTrack.MODE_STREAM) {
            @Override
            public int write(byte[] data, int offset, int size) {
                int written = super.write(data, offset, size);
                // Negative error codes pass through unchanged; any positive count is capped at
                // 1000 to force partial writes.
                return written < 0 ? written : Math.min(written, 1000);
            }
        };
        // Reflection reaches the private method, and invoke gets null as its target because the
        // method is static.
        Method write = RecPlayer.class.getDeclaredMethod("writeToTrack", AudioTrack.class, byte[].class);
        write.setAccessible(true);
        assertEquals(2500, write.invoke(null, track, new byte[2500]));
    }
}

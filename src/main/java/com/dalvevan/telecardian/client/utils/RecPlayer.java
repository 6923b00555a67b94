package com.dalvevan.telecardian.client.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

/**
 * Plays sounds on the worker thread that WorkerThread drives. Every buffer is 16-bit mono PCM at
 * 16 kHz, so one millisecond of sound takes 32 bytes.
 */
public class RecPlayer implements WorkerThread.Callback {
    private static final String TAG = "RecPlayer";
    private final int sampleRate = 16000;
    /**
     * Bounds for the keys of toneCache. playTone ignores anything outside them.
     */
    private final int minTone = 30, maxTone = 300;
    private final SparseArray toneCache = new SparseArray<byte[]>();
    private final WorkerThread workerThread = new WorkerThread(this);
    private int enabledFlags;
    private int currentCommand;
    private byte[] alarmSound;
    private byte[] startBpSound;
    private byte[] reminderSound;
    private AudioTrack audioTrack;
    private boolean stopRequested = false;
    private boolean enabled = true;

    /**
     * The thread is started and its handler set up before the first message is sent. Message 1
     * then renders all sounds on a separate thread.
     */
    public RecPlayer() {
        Log.v(TAG, "mWorkerThread.start();");
        workerThread.start();
        workerThread.initHandler();
        cancelPending();
    }

    // Message codes: 1 - init, 2 - tone, 3 - start BP, 4 - reminder, 16 - beep, 32 - attention, 64 - alarm
    private void applyFlags() {
        // While disabled, the flags stay recorded but nothing is queued.
        if (!enabled) {
            return;
        }
        // Removing before sending keeps at most one pending message per flag.
        if ((enabledFlags & 64) > 0) {
            workerThread.removeMessages(64);
            workerThread.sendMessage(64);
        }
        if ((enabledFlags & 32) > 0) {
            workerThread.removeMessages(32);
            workerThread.sendMessage(32);
        }
        if ((enabledFlags & 16) > 0) {
            workerThread.removeMessages(16);
            workerThread.sendMessage(16);
        }
        // Only the highest set flag counts, in the order 64, then 32, then 16. If the worker is
        // busy with anything else, the current loop is stopped so the queued message can run.
        if ((enabledFlags & 64) > 0) {
            if (currentCommand != 64) {
                stopRequested = true;
            }
        } else if ((enabledFlags & 32) > 0) {
            if (currentCommand != 32) {
                stopRequested = true;
            }
        } else if ((enabledFlags & 16) > 0) {
            if (currentCommand != 16) {
                stopRequested = true;
            }
        }
        // Clearing every flag also ends whatever is playing now.
        if (enabledFlags == 0) {
            stopAll();
        }
    }

    private AudioTrack createAudioTrack() {
        // The buffer holds at least 8192 bytes, or the platform minimum if that is larger.
        int minSize = Math.max(4096 * 2, AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minSize, AudioTrack.MODE_STREAM);
        // Returns null on failure. writeBytes then returns -1, and playBuffer only waits out the
        // buffer's duration.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.w(TAG, "Unable to create audio track.");
            track.release();
            track = null;
        }
        return track;
    }

    /**
     * One period only, with the length truncated. For example, 650 Hz gives 16000 / 650 = 24
     * samples, which is 48 bytes.
     */
    private byte[] generateTone(int freq) {
        // one period of the tone
        int numSamples = sampleRate / freq;
        double[] sample = new double[numSamples];
        byte[] generatedSnd = new byte[2 * numSamples];
        double Fs = sampleRate;

        // fill out the array
        for (int i = 0; i < numSamples; ++i) {
            sample[i] = Math.sin(2 * Math.PI * i / (Fs / freq));
        }

        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        int idx = 0;
        for (final double dVal : sample) {
            // scale to maximum amplitude
            final short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            // Little-endian: the low byte is written first.
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
        return generatedSnd;
    }

    /**
     * Concatenates the tones in order. Durations are in milliseconds and frequency 0 means
     * silence. For example, Tone(650, 400) plus Tone(100) makes 500 ms = 8000 samples = 16000
     * bytes.
     */
    private byte[] renderTones(Tone... tones) {
        int midSamples = 0;
        for (Tone tone : tones) {
            midSamples += tone.duration;
        }
        double Fs = sampleRate;
        byte[] generatedSnd = new byte[2 * (int) (midSamples * Fs / 1000)];

        int idx = 0;
        for (Tone tone : tones) {
            double freq = tone.frequency;
            int numSamples = (int) (tone.duration * Fs / 1000);
            double[] sample = new double[numSamples];
            // Fades over 5% of each tone at both ends. A 100 ms tone has 1600 samples, so 80
            // samples fade in and 80 fade out.
            final int fadeSamples = numSamples / 20;
            int fadeCnt = 0;
            if (freq != 0) {
                for (int i = 0; i < numSamples; i++) {
                    sample[i] = Math.sin(2 * Math.PI * freq * i / Fs);
                }

                // convert to 16 bit pcm sound array
                // assumes the sample buffer is normalised.
                // fade in
                for (; fadeCnt < fadeSamples; fadeCnt++) {
                    final short val = (short) ((sample[fadeCnt] * 32767 * fadeCnt / fadeSamples));
                    generatedSnd[idx++] = (byte) (val & 0x00ff);
                    generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
                }
                for (; fadeCnt < numSamples - fadeSamples; fadeCnt++) {
                    // scale to maximum amplitude
                    final short val = (short) ((sample[fadeCnt] * 32767));
                    // in 16 bit wav PCM, first byte is the low order byte
                    generatedSnd[idx++] = (byte) (val & 0x00ff);
                    generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
                }
                // fade out
                for (; fadeCnt < numSamples; fadeCnt++) {
                    final short val = (short) ((sample[fadeCnt] * 32767 * (numSamples - fadeCnt) / fadeSamples));
                    generatedSnd[idx++] = (byte) (val & 0x00ff);
                    generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
                }
            } else {
                // This loop counts bytes, not samples, so it writes 2 zero bytes per silent
                // sample.
                while (fadeCnt < 2 * numSamples) {
                    generatedSnd[idx++] = 0;
                    fadeCnt++;
                }
            }
        }
        return generatedSnd;
    }

    /**
     * Queues message 1, and the handler answers it by starting prepareSounds.
     */
    private void cancelPending() {
        workerThread.sendMessage(1);
    }

    /**
     * Runs on its own thread. Each field stays null until it is assigned here, and handlers wait
     * for or skip a null buffer.
     */
    private void prepareSounds() {
        alarmSound = renderTones(new Tone(650, 400), new Tone(100)); //генерируем "тут?"
        // Keys 30 to 299 map to 100 ms tones at 700 + key - 30 Hz, so key 30 is 700 Hz. Key 300
        // passes playTone's check but has no entry, so playBuffer receives null and returns.
        for (int i = 0; i < maxTone - minTone; i++) {                //и кэшируем все отстройки
            toneCache.put(i + minTone, renderTones(new Tone(700 + i - minTone, 100)));
        }
        // Five 200 ms tones, each followed by 500 ms of silence, for 3500 ms in total.
        startBpSound = renderTones(
                new Tone(440, 200), new Tone(500),
                new Tone(880, 200), new Tone(500),
                new Tone(1318.5f, 200), new Tone(500),
                new Tone(1760, 200), new Tone(500),
                new Tone(2200, 200), new Tone(500));

        //F6, G6
        reminderSound = renderTones(new Tone(1396.9f, 200), new Tone(100), new Tone(1568f, 200));
    }

    private void playTone(int frequency) {
        if (frequency < minTone || frequency > maxTone) {
            return;
        }
        playBuffer((byte[]) toneCache.get(frequency), 0);
    }

    /**
     * stopRequested is reset by handleMessage2 before each command, so only a stop set after that
     * point ends the loop. The stop is checked only between whole buffers.
     */
    private void playBuffer(byte[] buffer, int repeat) {//repeat: -1 - until stopped, 0 - once
        long t = System.currentTimeMillis();
        if (buffer == null) {
            Log.e(TAG, "generatedSnd not generated jet");
            return;
        }

        if (audioTrack == null) {
            audioTrack = createAudioTrack();
        }
        // Loop until stopped or the repeat count has been reached
        int i = 0;
        while (!stopRequested) {
            writeBytes(buffer);
            i++;
            if (repeat >= 0 && i > repeat) break;
        }
        // Sleeps for whatever remains of one buffer's play time, measured from entry. For example,
        // 16000 bytes * 1000 / 16000 / 2 = 500 ms.
        long curDuration = (buffer.length * 1000 / sampleRate / 2 - System.currentTimeMillis() + t);
        if (curDuration > 0) try {
            Thread.sleep(curDuration);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Repeats a single period of the tone until a stop is requested.
     */
    private void playFrequency(int frequency) {
        playBuffer(generateTone(frequency), -1);
    }

    /**
     * Write the samples to the track.  It will keep writing until all samples are written or a
     * write fails.
     *
     * @param track   The audio track to write to.
     * @param samples The samples to write.
     * @return The number of bytes written sent to the track.
     */
    private static int writeToTrack(AudioTrack track, byte[] samples) {

        // If the track is stopped, we need to start it.  Otherwise, the playback head will not
        // move and we will not be able to write to the track.
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            track.play();
        }

        int written;
        int offset = 0;
        while (offset < samples.length) {
            // Write samples to the audio track
            written = track.write(samples, offset, samples.length - offset);
            // A write result of zero or an error ends the loop. The returned offset then counts
            // only the bytes accepted so far.
            if (written <= 0) break;
            offset += written;
        }

        // Stop the track once the samples have been written.
        if (track.getState() != AudioTrack.STATE_UNINITIALIZED
                && track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            try {
                track.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        return offset;
    }

    //управляющие методы, вызываемые из внешнего потока
    public void playBeat(int tone) {
        // Ignored while the worker is running any command, while disabled, or when tone is not
        // positive.
        if (currentCommand == 0 && tone > 0 && enabled) {
            workerThread.sendMessage(2, tone, 0, null);
        }
    }

    @Override
    public void handleMessage2(Message msg) { //message handler in worker thread
        stopRequested = false;
        currentCommand = msg.what;
        try {
            switch (msg.what) {
                case 1: // init
                    // Rendering runs off the worker thread so that queued commands are not held
                    // up.
                    new Thread(this::prepareSounds).start();
                    break;
                case 64: // alarm
                    Log.d(TAG, "playSound(mAlarmTrack, -1)");
                    // The flag is checked again because it may have been cleared after the message
                    // was queued.
                    if ((enabledFlags & 64) > 0) {
                        // Waits at most 6 × 10 ms for prepareSounds. If the buffer is still null,
                        // playBuffer logs and returns.
                        for (int j = 0; j < 6 && alarmSound == null; j++)//ждем генерации тона, если что.
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException ignored) {
                            }
                        playBuffer(alarmSound, -1);
                    }
                    break;
                case 32: // attention
                    // Attention plays the same buffer as the alarm.
                    Log.d(TAG, "playSound(mAlarmTrack, -1)");
                    if ((enabledFlags & 32) > 0) {
                        for (int j = 0; j < 6 && alarmSound == null; j++)//ждем генерации тона, если что.
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException ignored) {
                            }
                        playBuffer(alarmSound, -1);
                    }
                    break;
                case 3: // start BP
                    Log.d(TAG, "playSound(mStartBpTrack, 0)");
                    // arg2 is the deadline in epoch seconds set by schedule. A message without a
                    // delay has arg2 = 0, so this sound is skipped.
                    if (msg.arg2 > 0 && msg.arg2 > (int) (System.currentTimeMillis() / 1000))
                        playBuffer(startBpSound, 0);
                    break;
                case 4: // reminder
                    Log.d(TAG, "playSound(mAlarmTrack, 0)");
                    if (msg.arg2 > 0 && msg.arg2 > (int) (System.currentTimeMillis() / 1000))
                        playBuffer(reminderSound, 0);
                    break;
                case 16: // beep
                    if ((16 & enabledFlags) > 0)
                        playFrequency(650);
                    break;
                case 2: // tone
                    playTone(msg.arg1);
                    break;
            }
        } finally {
            currentCommand = 0;
        }
    }

    /**
     * Clears only the given bits, then reapplies the remaining flags.
     */
    public void stopAlarm(int beepAlarm) {
        enabledFlags = enabledFlags & (~beepAlarm);
        applyFlags();
    }

    public void startAlarm(int soundFlag) {
        enabledFlags |= soundFlag;
        applyFlags();
    }

    public void release() {
        stopAll();
        workerThread.quit();
        synchronized (this) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    /**
     * With a positive delay, arg2 carries the current time in seconds plus the delay, cast to int.
     */
    public void schedule(int mode, int delaySeconds) {
        if (delaySeconds > 0) {
            workerThread.sendMessage(mode, 0, (int) (delaySeconds + System.currentTimeMillis() / 1000), null);
        } else {
            workerThread.sendMessage(mode);
        }
    }

    /**
     * Disabling also clears every flag through stopAll, so enabling again queues nothing
     * until startAlarm is called.
     */
    public void setActive(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            applyFlags();
        } else {
            stopAll();
        }
    }

    /**
     * The loop in playBuffer ends after the buffer it is currently writing.
     */
    public void stopAll() {
        enabledFlags = 0;
        stopRequested = true;
    }

    public int writeBytes(byte[] buffer) {
        synchronized (this) {
            if (audioTrack == null) {
                return -1;
            }
            return writeToTrack(audioTrack, buffer);
        }
    }

    /**
     * Frequency is in Hz and duration in milliseconds. The single-argument constructor makes
     * silence.
     */
    private static final class Tone {
        private float frequency;
        private int duration;

        public Tone(float frequency, int duration) {
            this.frequency = frequency;
            this.duration = duration;
        }

        public Tone(int duration) {
            this.frequency = 0;
            this.duration = duration;
        }
    }
}

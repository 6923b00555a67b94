/*
 * Decodes ECG data packets from a device stream into per-channel integer samples and beat events
 * for the StreamSignalDataProcessor base. enqueuePacket hands each packet to a WorkerThread, whose
 * handleMessage2 callback runs handleEcgDataPacket. That method checks the device sample counter
 * for gaps, pads any gap with marker words, copies the little-endian 16-bit words into a shared
 * buffer and picks the raw or the encoded decoder from sampleOffset. setEncodeMode must be called
 * before data arrives, since it sets the frame stride, channel count and extra-channel slots that
 * both decoders read. dataPosition and nextSampleIndex carry the stream position from one packet
 * to the next until reset clears them.
 */
package com.dalvevan.telecardian.client.controllers;

import android.os.Message;
import android.util.Log;

import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.structs.EcgModuleStructs;
import com.dalvevan.telecardian.client.utils.WorkerThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TcStreamSignalDataProcessor extends StreamSignalDataProcessor implements WorkerThread.Callback {
    private final WorkerThread workerThread;

    /**
     * Scratch space for one packet's frames, 20480 shorts, reused for every packet.
     * handleEcgDataPacket refuses to pad a gap that would come within 4096 shorts of this size.
     */
    private final short[] sampleBuffer = new short[64 * 320];

    private BatteryStatus batteryStatus;
    /**
     * Number of samples per channel delivered so far; it is the start index for decoded data and
     * the base for beat positions.
     */
    private int dataPosition;
    /**
     * Device sample counter expected at the start of the next packet; a different mStartSample
     * signals lost or repeated samples.
     */
    private int nextSampleIndex;
    /**
     * Wall-clock time that corresponds to dataPosition 0, used to check reported gaps against the
     * time that has actually passed.
     */
    private long startTimeMillis;
    private int secondExtraChannel;
    /**
     * Number of 16-bit words in one sample frame; every frame in a packet has the same size.
     */
    private int sampleStride;
    /**
     * Word index of an extra channel that is sent through onSamples instead of joining the data
     * channels. The value -1 means there is none, and the checks test for > 0.
     */
    private int firstExtraChannel;


    public TcStreamSignalDataProcessor(int sampleRate) {
        super(sampleRate);
        workerThread = new WorkerThread(this);
        Log.v("TcStreamDataProcessor", "mWorkerThread.start();");
        // The thread is started before initHandler is called, and both happen before any packet
        // can be enqueued.
        workerThread.start();
        workerThread.initHandler();
        pulseCount = 2000;
    }

    /**
     * Frame layout: words 0 and 1 feed channels 0 and 1 directly, channels 2 to 5 are computed
     * from those same two words, and channels 6 onward read words 2 upward (see getChannelOffset).
     * length counts words, so countSamples is the number of whole frames; a buffer shorter than
     * one frame produces nothing.
     */
    private void decodeEncodedSamples(short[] samples, int position, int length) {
        if (length < sampleStride) return;
        final int countSamples = length / sampleStride;
        int channels = channelCount;
        if (firstExtraChannel > 0) {
            channels++;
        }
        if (secondExtraChannel > 0) {
            channels++;
        }
        List<int[]> dataList = new ArrayList<>();
        for (int c = 0; c < channels; c++) {
            int[] mvSamples = new int[countSamples];
            int ch = getChannelOffset(c);
            switch (c) {
                case 0:
                case 1:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    for (int i = ch, index = 0; i < length; i += sampleStride, index++) {
                        // Subtracting 32768 from the unsigned word centres it on zero: 32768 gives
                        // 0 and 33768 gives 1000. A gap word 0xFFFE comes out as 32766, which
                        // equals 0x7FFE, the same value the derived channels produce for gaps.
                        mvSamples[index] = (samples[i] & 0xffff) - 32768;
                    }
                    break;
                case 2:
                    for (int i = ch, index = 0; i < length; i += sampleStride, index++) {
                        // In a padded gap frame word 0 is 0xFFFE, and the derived value is
                        // replaced by 0x7FFE so that gaps look the same on every channel.
                        if (samples[i] == (short) 0xFFFE) {//пришел признак разрыва 1я ец
                            mvSamples[index] = 0x7FFE;
                        } else {
                            mvSamples[index] = (samples[i + 1] & 0xffff) - (samples[i] & 0xffff);
                        }
                    }
                    break;
                case 3:
                    for (int i = ch, index = 0; i < length; i += sampleStride, index++) {
                        if (samples[i] == (short) 0xFFFE) {//пришел признак разрыва 1я ец
                            mvSamples[index] = 0x7FFE;
                        } else {
                            // Worked example with word 0 = 33768 and word 1 = 34768: case 2 gives
                            // 1000, case 3 gives -(1000 + 2000) / 2 = -1500, case 4 gives (67536 -
                            // 32768 - 34768) / 2 = 0, and case 5 gives (69536 - 32768 - 33768) / 2
                            // = 1500.
                            mvSamples[index] = -((samples[i] & 0xffff) - 32768 + (samples[i + 1] & 0xffff) - 32768) / 2;
                        }
                    }
                    break;
                case 4:
                    for (int i = ch, index = 0; i < length; i += sampleStride, index++) {
                        if (samples[i] == (short) 0xFFFE) {//пришел признак разрыва 1я ец
                            mvSamples[index] = 0x7FFE;
                        } else {
                            mvSamples[index] = (2 * (samples[i] & 0xffff) - 32768 - (samples[i + 1] & 0xffff)) / 2;
                        }
                    }
                    break;
                case 5:
                    for (int i = ch, index = 0; i < length; i += sampleStride, index++) {
                        if (samples[i] == (short) 0xFFFE) {//пришел признак разрыва 1я ец
                            mvSamples[index] = 0x7FFE;
                        } else {
                            mvSamples[index] = (2 * (samples[i + 1] & 0xffff) - 32768 - (samples[i] & 0xffff)) / 2;
                        }
                    }
                    break;
            }
            // Data channels are collected and passed to appendSamples together after the loop. An
            // extra channel whose word equals firstExtraChannel goes to onSamples, and one equal
            // to secondExtraChannel goes to onSamplesEnd. The first channel that matches neither
            // ends the loop.
            if (c < channelCount) {
                dataList.add(mvSamples);
            } else if (ch == firstExtraChannel) {
                onSamples(mvSamples, position, length);
            } else if (ch == secondExtraChannel) {
                onSamplesEnd(mvSamples, position, length);
            } else {
                break;
            }
        }

        appendSamples(dataList, position, countSamples);
    }

    /**
     * Raw layout: channel c is simply word c of each frame, centred by subtracting 32768, and
     * there are no derived channels. Extra channels are matched by their own word index.
     */
    private void decodeRawSamples(short[] samples, int position, int length) {
        final int countSamples = length / sampleStride;
        int channels = channelCount;
        if (firstExtraChannel > 0) {
            channels++;
        }
        if (secondExtraChannel > 0) {
            channels++;
        }
        List<int[]> dataList = new ArrayList<>();
        for (int c = 0; c < channels; c++) {
            int[] mvSamples = new int[countSamples];
            for (int i = c, index = 0; i < length; i += sampleStride, index++) {
                mvSamples[index] = (samples[i] & 0xffff) - 32768;
            }
            if (c < channelCount) {
                dataList.add(mvSamples);
            } else if (c == firstExtraChannel) {
                onSamples(mvSamples, position, length);
            } else if (c == secondExtraChannel) {
                onSamplesEnd(mvSamples, position, length);
            } else {
                break;
            }
        }
        appendSamples(dataList, position, countSamples);
    }

    public void enqueuePacket(byte[] data, int offset, int length) {
        // The packet array travels as the message object, with offset and length as arguments 1
        // and 2, matching what handleMessage2 unpacks.
        workerThread.sendMessage(1, offset, length, data);
    }

    // decoding mode, sample stride, extra channel and channel count per data encode mode
    public void setEncodeMode(int aMode) {
        // sampleOffset 1 selects decodeRawSamples and 2 selects decodeEncodedSamples. In the
        // encoded modes the stride is 2 + (channels - 6) words, plus one word for an extra
        // channel. For example, mode 0 packs 12 channels into 8 words, and mode 1 adds word 8 for
        // the extra channel.
        switch (aMode) {
            case 0:
                sampleOffset = 2;
                sampleStride = 8;
                firstExtraChannel = -1;
                secondExtraChannel = -1;
                setChannelCount(12);
                break;
            case 1:
                sampleOffset = 2;
                sampleStride = 9;
                firstExtraChannel = 8;
                secondExtraChannel = -1;
                setChannelCount(12);
                break;
            case 2:
                sampleOffset = 1;
                sampleStride = 3;
                firstExtraChannel = -1;
                secondExtraChannel = -1;
                setChannelCount(3);
                break;
            case 3:
                sampleOffset = 1;
                sampleStride = 4;
                firstExtraChannel = 3;
                secondExtraChannel = -1;
                setChannelCount(3);
                break;
            case 5:
                sampleOffset = 1;
                sampleStride = 2;
                firstExtraChannel = 1;
                secondExtraChannel = -1;
                setChannelCount(1);
                break;
            case 4:
            // Modes 4, 6 and 15 share one single-channel raw layout.
            case 6:
            case 15:
                sampleOffset = 1;
                sampleStride = 1;
                firstExtraChannel = -1;
                secondExtraChannel = -1;
                setChannelCount(1);
                break;
            case 7:
                sampleOffset = 2;
                sampleStride = 2;
                firstExtraChannel = -1;
                secondExtraChannel = -1;
                setChannelCount(6);
                break;
            case 8:
                sampleOffset = 2;
                sampleStride = 3;
                firstExtraChannel = 2;
                secondExtraChannel = -1;
                setChannelCount(6);
                break;
            case 9:
                sampleOffset = 1;
                sampleStride = 2;
                firstExtraChannel = -1;
                secondExtraChannel = -1;
                setChannelCount(2);
                break;
            case 10:
                sampleOffset = 1;
                sampleStride = 3;
                firstExtraChannel = 2;
                secondExtraChannel = -1;
                setChannelCount(2);
                break;
            case 11:
                sampleOffset = 2;
                sampleStride = 3;
                firstExtraChannel = -1;
                secondExtraChannel = -1;
                setChannelCount(7);
                break;
            case 12:
                sampleOffset = 2;
                sampleStride = 4;
                firstExtraChannel = 3;
                secondExtraChannel = -1;
                setChannelCount(7);
                break;
            case 13:
                sampleOffset = 2;
                sampleStride = 5;
                firstExtraChannel = -1;
                secondExtraChannel = -1;
                setChannelCount(9);
                break;
            case 14:
                sampleOffset = 2;
                sampleStride = 6;
                firstExtraChannel = 5;
                secondExtraChannel = -1;
                setChannelCount(9);
                break;
            case 16:
                sampleOffset = 1;
                sampleStride = 3;
                firstExtraChannel = -1;
                secondExtraChannel = -1;
                setChannelCount(3);
                break;
            // An unknown mode logs an error and falls back to the mode 0 layout.
            default:
                Log.e("TcStreamDataProcessor", "setDataEncodeMode(int aMode) default");
                sampleOffset = 2;
                sampleStride = 8;
                firstExtraChannel = -1;
                secondExtraChannel = -1;
                setChannelCount(12);
                break;
        }
    }

    public void setSampleMode(int sampleMode) {
        this.sampleRate = sampleMode;
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }


    @Override
    public void handleMessage2(Message msg) {
        // Only message 1, as sent by enqueuePacket, is handled; any other message is ignored.
        if(msg.what == 1) {
            handleEcgDataPacket((byte[]) msg.obj, msg.arg1, msg.arg2);
        }
    }

    /**
     * Maps a channel index to its word in an encoded frame. Channels 0 and 1 map to themselves,
     * channels 2 to 5 to word 0 (their decoder also reads word 1), and channels 6 to 11 to words 2
     * to 7. Extra channels use c - 4, which lands on firstExtraChannel in every encoded mode that
     * has one: 12 channels give word 8, 6 give 2, 7 give 3 and 9 give 5.
     */
    private int getChannelOffset(int c) {
        if (c >= channelCount) return c - 4;
        int ch = 0;
        switch (c) {
            case 1:
                ch = 1;
                break;
            case 6:
                ch = 2;
                break;
            case 7:
                ch = 3;
                break;
            case 8:
                ch = 4;
                break;
            case 9:
                ch = 5;
                break;
            case 10:
                ch = 6;
                break;
            case 11:
                ch = 7;
                break;
        }
        return ch;
    }

    /**
     * Runs once per packet, in stream order. It changes dataPosition, nextSampleIndex and
     * startTimeMillis and overwrites sampleBuffer.
     */
    private void handleEcgDataPacket(byte[] data, int offset, int length) {
        final short[] samples = sampleBuffer;
        EcgModuleStructs.EcgDataCmdRsp ecgDataCmdRsp = new EcgModuleStructs.EcgDataCmdRsp();
        ecgDataCmdRsp.load(data, offset, length);

        int headSize = ecgDataCmdRsp.mEcgDataOffset;
        int ecgDataCnt = ecgDataCmdRsp.mEcgDataCnt;
        // An empty packet is dropped without moving either position counter.
        if (ecgDataCnt == 0) {
            Log.e("TcStreamDataProcessor", "ecgDataCnt == 0");
            return;
        }

        //пропустить первые 4.4 сек
        if (ecgDataCmdRsp.mStartSample < 4.4 * measurementFrequency) {
            // During the first 4.4 s of device samples only the expected counter is updated, so
            // dataPosition stays 0 and the first accepted packet starts the timing. Example: at
            // 500 Hz, packets starting below sample 2200 are skipped.
            nextSampleIndex = (int) (ecgDataCmdRsp.mStartSample + ecgDataCnt);
            return;
        }
        if (dataPosition == 0) {
            if (ecgDataCmdRsp.mStartSample != 0) {
                Log.e("TcStreamDataProcessor", "mEcgDataPos == 0 && ecgDataCmdRsp.mStartSample != 0");
            }
            // The clock start is set back by this packet's duration, so that wall time lines up
            // with the end of the packet: 250 samples at 500 Hz move it back 500 ms.
            startTimeMillis = System.currentTimeMillis();
            startTimeMillis -= ecgDataCnt * 1000L / measurementFrequency;
        }

        int missingCountSample = (int) (ecgDataCmdRsp.mStartSample - nextSampleIndex);
        // A difference of exactly one sample in either direction is treated as no gap.
        if (missingCountSample == -1 || missingCountSample == 1) {
            Log.e("TcStreamDataProcessor", "missingCountSample " + missingCountSample);
            missingCountSample = 0;
        }
        int missingCount = missingCountSample;

        //есть ли разрывы между пакетами ?
        if (missingCount != 0) {
            Log.e("TcStreamDataProcessor", "ecgDataCmdRsp.mStartSample " + ecgDataCmdRsp.mStartSample);
            // посмотреть сколько фактически времени прошло с момента первых сэмплов
            final long currentTimeMillis = System.currentTimeMillis();
            // Expected position from elapsed wall time: at 500 Hz, 10 s after startTimeMillis
            // gives 5000. When this differs from dataPosition by more than two seconds' worth of
            // samples, the wall-clock difference replaces the counter difference.
            final long l = measurementFrequency * (currentTimeMillis - startTimeMillis) / 1000;
            int dataPos = (int) l;
            if (Math.abs(dataPos - dataPosition) > 2 * measurementFrequency) {
                missingCount = dataPos - dataPosition;
                Log.e("TcStreamDataProcessor", "missingCount " + missingCount);
            }

            // A negative gap, meaning repeated or earlier samples, is never padded.
            if (missingCount < 0) {
                Log.w("TcStreamDataProcessor", "missingCountSample < 0 EcgDataCnt " + ecgDataCnt + " missingCount " + missingCount);
                missingCount = 0;
            }

            Log.w("TcStreamDataProcessor", "dataPos " + dataPos);

            // Padding plus data must fit in the buffer less 4096 shorts; with stride 8 that allows
            // at most 2048 frames. If they do not fit, no padding is written and dataPosition
            // jumps to the wall-clock position instead.
            if ((missingCount + ecgDataCnt) * sampleStride > samples.length - 64 * 64) {
                Log.e("TcStreamDataProcessor", "missingCount * mChannelCount + length > shorts.length");
                dataPosition = dataPos;
                missingCount = 0; // обнулить missingCount и поправить время
            } else if (missingCount > measurementFrequency / 20) {
                Log.e("TcStreamDataProcessor", "missingCount > mMeasFreq / 2 " + missingCount + " ecgDataCnt " + ecgDataCnt);
            } else {
                Log.e("TcStreamDataProcessor", "missingCount <= mMeasFreq / 20 " + missingCount + " ecgDataCnt " + ecgDataCnt);
            }
        }

        if (missingCount != 0) {
            Log.e("TcStreamDataProcessor", "missingCount != 0 " + missingCount);
        }

        // A packet with no heart-rate events reports a beat with rate 0 at the current position.
        // The loop below raises a reported rate of 0 to 1, so a rate of 0 only ever marks the
        // no-events case.
        final boolean heartRateFaulty = ecgDataCmdRsp.mHrEventsCnt == 0;
        int beatPosition = offset + ecgDataCmdRsp.mHrEventsOffset;
        for (int i = 0; i < ecgDataCmdRsp.mHrEventsCnt; i++) {
            if (beatPosition < 0 || beatPosition + 1 >= data.length) {
                Log.e("TcStreamDataProcessor", "hr event position " + beatPosition + " >= packet.length");
                break;
            }
            // Each event is a little-endian signed 16-bit offset relative to dataPosition. Reading
            // stops at the first event whose two bytes lie outside the packet.
            int roffset = (short) (((data[beatPosition] & 0xff) << 0) | ((data[beatPosition + 1] & 0xff) << 8));
            beatPosition = beatPosition + 2;
            if (ecgDataCmdRsp.mHeartRate == 0) {
                ecgDataCmdRsp.mHeartRate = 1;
            }
            addBeat(ecgDataCmdRsp.mHeartRate, roffset + dataPosition);
        }

        //Неисправность пульса
        if (heartRateFaulty) {
            addBeat(0, dataPosition);
        }

        if (ecgDataCnt > 0 || missingCount > 0) {
            int countDataSamples = ecgDataCnt + missingCount;
            int countSamples = countDataSamples * sampleStride;

            int dataOffset = offset + headSize;
            // The payload must hold ecgDataCnt frames of sampleStride words at two bytes each. A
            // short packet is dropped before either position moves, although its beats have
            // already been added.
            if ((dataOffset + ecgDataCnt * sampleStride * 2) > data.length) {
                Log.e("TcStreamDataProcessor", "offset + headSize + length * 2 >= packet.length");
                return;
            }

            // The short view starts at dataOffset and takes its little-endian order from the byte
            // buffer.
            ByteBuffer bb = ByteBuffer.wrap(data, dataOffset, sampleStride * ecgDataCnt * 2).order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer sb = bb.asShortBuffer();
            // The data lands after room for missingCount frames, which are then filled with the
            // gap word. This way a single decode call covers the gap and then the data, in order,
            // starting at dataPosition.
            sb.get(samples, missingCount * sampleStride, sampleStride * ecgDataCnt);
            if (missingCount > 0) {
                // пропущенные сэмплы помечаются признаком разрыва
                Arrays.fill(samples, 0,
                        sampleStride * missingCount,
                        (short) 0xFFFE);
            }

            // Any sampleOffset other than 1 or 2 decodes nothing, yet the position still advances.
            switch (sampleOffset) {
                case 1:
                    decodeRawSamples(samples, dataPosition, countSamples);
                    break;
                case 2:
                    decodeEncodedSamples(samples, dataPosition, countSamples);
                    break;
            }
        }

        // Electrode state is reported at the whole second of the position before this packet is
        // counted.
        updateElectrodes(ecgDataCmdRsp.mLeads, dataPosition / measurementFrequency);

        // Both counters advance by gap plus data, so the next packet is compared with the sample
        // that directly follows this one.
        nextSampleIndex = (int) (ecgDataCmdRsp.mStartSample + ecgDataCnt + missingCount);
        dataPosition += (ecgDataCnt + missingCount);
    }

    @Override
    public void close() {
        super.close();
        Log.v("TcStreamDataProcessor", "WorkerThread.quit();");
        workerThread.quit();
    }

    @Override
    public float getVoltageScale() {
        return 4096f;
    }

    @Override
    public boolean isEcgConnected() {
        // True only in the encode modes that set an extra channel: 1, 3, 5, 8, 10, 12 and 14.
        return firstExtraChannel > 0;
    }

    @Override
    public void reset() {
        // Zeroing dataPosition makes the next accepted packet set startTimeMillis again.
        super.reset();
        Log.e("TcStreamDataProcessor", "reset");
        dataPosition = 0;
        nextSampleIndex = 0;
    }

    @Override
    public void setBatteryStatus(BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

}

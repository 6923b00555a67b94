// Stand-in for the ECG recorder (a device, not rebuilt): answers the app's frame protocol on a pair
// of byte streams, e.g. the streams of Robolectric's ShadowBluetoothSocket. A model-60040 recorder
// (cable 2F, 250 Hz) that keeps the records the app writes, streams a synthetic 60 bpm ECG,
// records on command and holds the .bse files it is given in its memory. Its ECG module sends, per
// sample, the leads of the sampling mode the app configures for its cable (one for 2F; I and II for
// 4AS (6Ch), from which the app derives III, aVR, aVL, aVF), each the same synthetic beat.
package recorder;

import com.dalvevan.telecardian.client.models.structs.EcgModuleStructs;
import com.dalvevan.telecardian.client.models.structs.TcComStructs;
import com.dalvevan.telecardian.client.utils.TcCommunicatorUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecorderStandIn {
    private final Map<Integer, byte[]> records = new HashMap<>();
    private final List<String> names = new ArrayList<>();
    private final List<byte[]> files = new ArrayList<>();
    private final List<Date> times = new ArrayList<>();
    private OutputStream out;
    private long streamStart;
    private int recordDuration;
    private int recordCode;
    /** Values per sample in each sampling mode 0..16: the leads the mode measures, plus its extra channel. */
    private static final int[] VALUES = {8, 9, 3, 4, 1, 2, 1, 2, 3, 2, 3, 3, 4, 5, 6, 1, 3};
    private int values = 1;
    /** Test switches: answer nothing, spoil the next reply's CRC, drop off the link. */
    public volatile boolean silent, badCrc, gone;
    /** How many times faster than real time the ECG is served. */
    public volatile int speed = 1;

    public RecorderStandIn(byte[]... fileData) {
        TcComStructs.RecInfoRec info = new TcComStructs.RecInfoRec();
        info.mName = "STANDIN";
        info.mModel = 60040;
        info.mSerial = 42;
        info.mFwVersion = 0x0102;
        info.mProtocolVersion = 1;
        info.mManufDate = new Date(0);
        info.mManufacturer = 1;
        put(165, info);
        TcComStructs.ConfigurationRec config = new TcComStructs.ConfigurationRec();
        config.mDateTime = new Date();
        config.mLangCode = "en";
        put(167, config);
        TcComStructs.EcgParamsRec ecg = new TcComStructs.EcgParamsRec();
        ecg.mMeasFreq = 250;
        ecg.mCableType = 13;
        ecg.mFilterCode = 67;
        ecg.mRecordDuration = 60;
        put(193, ecg);
        TcComStructs.HolterParamsRec holter = new TcComStructs.HolterParamsRec();
        holter.mMeasFreq = 250;
        holter.mCableType = 13;
        holter.mInvDuration = 24;
        put(202, holter);
        TcComStructs.PatientInfoRec patient = new TcComStructs.PatientInfoRec();
        patient.mBirthdate = new Date(0);
        put(195, patient);
        put(194, new TcComStructs.DoctorInfoRec());
        TcComStructs.InvParamRec inv = new TcComStructs.InvParamRec();
        inv.mInvStartDate = new Date(0);
        inv.mScheduleTable = new byte[24];
        put(196, inv);
        records.put(175, new byte[]{(byte) 175, 1});
        long now = System.currentTimeMillis() / 1000 * 1000;
        for (int i = 0; i < fileData.length; i++) {
            names.add("REC" + i + ".BSE");
            files.add(fileData[i]);
            times.add(new Date(now - (fileData.length - i) * 3600000L));
        }
    }

    /** Serves one link on its own thread: reads the app's frames from appOut, replies into appIn. */
    public void attach(InputStream appOut, OutputStream appIn) {
        new Thread(() -> serve(appOut, appIn), "RecorderStandIn").start();
    }

    public synchronized int fileCount() {
        return files.size();
    }

    /** The stored record of the given type, loaded into rec. */
    public synchronized <T extends com.dalvevan.utils.BinaryRecord> T record(int type, T rec) {
        byte[] stored = records.get(type);
        rec.load(stored, 1, stored.length - 1);
        return rec;
    }

    /** Sets the operation mode the recorder reports (record 175). */
    public synchronized void mode(int mode) {
        records.put(175, new byte[]{(byte) 175, (byte) mode});
    }

    /** Sends an event record (type 168) with the given code on the last link. */
    public void event(int code) throws IOException {
        send(out, new byte[]{(byte) 168, (byte) code});
    }

    private void serve(InputStream in, OutputStream link) {
        try {
            while (!gone) {
                byte[] head = new byte[7];
                read(in, head, 0, 7);
                if (head[0] != 16) continue;
                byte[] frame = Arrays.copyOf(head, (head[2] & 0xff) | (head[3] & 0xff) << 8);
                read(in, frame, 7, frame.length - 7);
                byte[] reply = answer(Arrays.copyOfRange(frame, head[4] & 0xff, frame.length - 4));
                if (reply != null && !silent && !gone) send(link, reply);
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the link
        }
    }

    /** Polls, since a piped stream wakes a blocked reader only on flush or after a second. */
    private void read(InputStream in, byte[] buffer, int offset, int count) throws IOException, InterruptedException {
        while (count > 0 && !gone) {
            int n = in.available() > 0 ? in.read(buffer, offset, count) : 0;
            if (n < 0) throw new IOException("closed");
            if (n == 0) Thread.sleep(1);
            offset += n;
            count -= n;
        }
        if (gone) throw new IOException("gone");
    }

    /** Stores a record of the given type, as if the app had written it. */
    public synchronized void put(int type, com.dalvevan.utils.BinaryRecord rec) {
        byte[] data = new byte[1 + rec.getSize()];
        data[0] = (byte) type;
        rec.write(data, 1, rec.getSize());
        records.put(type, data);
    }

    private static byte[] result(int code) {
        return new byte[]{(byte) 179, (byte) code};
    }

    private synchronized byte[] fileInfo(int index) {
        TcComStructs.FileInfoRec rec = new TcComStructs.FileInfoRec();
        if (index >= 0 && index < files.size()) {
            rec.mFileName = names.get(index);
            rec.mFileSize = files.get(index).length;
            rec.mFileTime = times.get(index);
        } else {
            rec.mFileName = "";
            rec.mFileTime = new Date(0);
        }
        byte[] data = new byte[1 + rec.getSize()];
        data[0] = (byte) 171;
        rec.write(data, 1, rec.getSize());
        return data;
    }

    private synchronized byte[] answer(byte[] p) throws InterruptedException {
        int type = p[0] & 0xff;
        int last = files.size() - 1;
        switch (type) {
            case 26: // command record: the code follows the type
                int code = p[1] & 0xff;
                switch (code) {
                    case 80:
                        TcComStructs.RecordingStateRec state = new TcComStructs.RecordingStateRec();
                        state.startTime = new Date(0);
                        state.duration = recordDuration;
                        state.startCode = recordCode;
                        put(192, state);
                        return records.get(192);
                    case 85:
                        TcComStructs.FileSystemInfoRec fs = new TcComStructs.FileSystemInfoRec();
                        fs.mCapacity = 1 << 27;
                        fs.mFreeSpace = fs.mCapacity;
                        fs.mFilesCount = files.size();
                        put(197, fs);
                        return records.get(197);
                    case 86:
                        return fileInfo(last);
                    case 88:
                        if (last < 0) return result(0);
                        names.remove(last);
                        files.remove(last);
                        times.remove(last);
                        return result(17);
                    case 90:
                        names.clear();
                        files.clear();
                        times.clear();
                        return result(17);
                    case 92:
                        recordDuration = 0;
                        return result(17);
                    case 106:
                        TcComStructs.BatteryRec battery = new TcComStructs.BatteryRec();
                        battery.mVoltage = 3900;
                        battery.mBatteryStatus = 80;
                        put(166, battery);
                        return records.get(166);
                    case 123:
                        return result(17);
                    default: // 81..84, 91, 105, 107, 108 read back a stored record
                        int[] kinds = {81, 193, 82, 194, 83, 195, 84, 196, 91, 202, 105, 165, 107, 167, 108, 175};
                        for (int i = 0; i < kinds.length; i += 2) {
                            if (kinds[i] == code && records.containsKey(kinds[i + 1])) return records.get(kinds[i + 1]);
                        }
                        return result(0);
                }
            case 167: case 193: case 194: case 195: case 196: case 202: case 175:
                records.put(type, p);
                return result(17);
            case 200: // file info by 1-based number, oldest first
                return fileInfo((p[1] & 0xff | (p[2] & 0xff) << 8) - 1);
            case 203:
                return fileInfo(last);
            case 198: {
                TcComStructs.FileDataRequestRec rq = new TcComStructs.FileDataRequestRec();
                rq.load(p, 1, p.length - 1);
                int index = names.indexOf(rq.mFileName);
                byte[] file = index < 0 ? new byte[0] : files.get(index);
                int from = Math.min(rq.mFileOffset, file.length);
                byte[] data = new byte[1 + Math.min(rq.mDataSize, file.length - from)];
                data[0] = (byte) 174;
                System.arraycopy(file, from, data, 1, data.length - 1);
                return data;
            }
            case 201:
                recordDuration = 3600;
                recordCode = p[1];
                return result(17);
            case 204:
                recordDuration = 0;
                return result(17);
            case 177:
                return module(Arrays.copyOfRange(p, 7, p.length));
            default:
                return result(0);
        }
    }

    /** ECG module: 1 configure, 2 start/stop, 3 data from a sample number. */
    private byte[] module(byte[] rq) throws InterruptedException {
        ByteArrayOutputStream rsp = new ByteArrayOutputStream();
        if (rq[0] == 3) {
            EcgModuleStructs.EcgDataCmdRq data = new EcgModuleStructs.EcgDataCmdRq();
            data.load(rq, 0, rq.length);
            long first = data.mID;
            int count = 50;
            long due = streamStart + (first + count) * 4 / speed;
            while (System.currentTimeMillis() < due && !gone) Thread.sleep(5);
            int beat = (int) ((250 - first % 250) % 250);
            byte[] head = new byte[18];
            head[0] = (byte) 131;
            for (int i = 0; i < 4; i++) head[1 + i] = (byte) (first >> (8 * i));
            head[7] = 60;
            head[9] = 16;
            head[10] = (byte) (beat < count ? 1 : 0);
            head[13] = 18;
            head[14] = (byte) count;
            head[16] = (byte) beat;
            rsp.write(head, 0, head.length);
            for (int i = 0; i < count * values; i++) {
                long n = (first + i / values) % 250;
                int v = 32768 + (n < 3 ? 1200 : n < 6 ? -300 : n > 60 && n < 90 ? 200 : 0);
                rsp.write(v);
                rsp.write(v >> 8);
            }
        } else {
            if (rq[0] == 1) {
                EcgModuleStructs.CmdConfigRq config = new EcgModuleStructs.CmdConfigRq();
                config.load(rq, 0, rq.length);
                values = config.mSamplingMode < VALUES.length ? VALUES[config.mSamplingMode] : 8;
            }
            if (rq[0] == 2 && rq[1] == 1) streamStart = System.currentTimeMillis();
            rsp.write(rq[0] == 1 ? 129 : 130);
            rsp.write(0);
            rsp.write(0);
            rsp.write(0);
        }
        byte[] body = rsp.toByteArray();
        long crc = TcCommunicatorUtils.stm32SoftCrc32(body, 0, body.length);
        byte[] reply = Arrays.copyOf(new byte[]{(byte) 178, 2, 0}, 3 + body.length + 4);
        System.arraycopy(body, 0, reply, 3, body.length);
        for (int i = 0; i < 4; i++) reply[3 + body.length + i] = (byte) (crc >> (8 * i));
        return reply;
    }

    private synchronized void send(OutputStream link, byte[] payload) throws IOException {
        out = link;
        byte[] frame = new byte[7 + payload.length + 4];
        frame[0] = 16;
        frame[1] = 1;
        frame[2] = (byte) frame.length;
        frame[3] = (byte) (frame.length >> 8);
        frame[4] = 7;
        frame[5] = 42;
        for (int i = 0; i < 6; i++) frame[6] += frame[i];
        System.arraycopy(payload, 0, frame, 7, payload.length);
        long crc = TcCommunicatorUtils.stm32SoftCrc32(frame, 0, frame.length - 4);
        if (badCrc) {
            crc = ~crc;
            badCrc = false;
        }
        for (int i = 0; i < 4; i++) frame[frame.length - 4 + i] = (byte) (crc >> (8 * i));
        link.write(frame);
        link.flush();
    }
}

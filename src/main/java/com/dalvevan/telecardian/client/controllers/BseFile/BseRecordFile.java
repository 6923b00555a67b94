/*
 * Reads and writes a tagged container file holding ECG, respiration, bike, battery,
 * electrode-status, button-marker and beat data, plus patient, recorder and ECG-analysis records.
 * For reading, loadHeader loads the header sections from a marked input. If the cue table is empty
 * it rebuilds it by scanning the data blocks, then hands each data type's cues to its own table.
 * Each table later loads a block on demand by rewinding the input and skipping to that block's
 * file offset. For writing, the write and add methods buffer data in circular byte streams and
 * registers, and writeBlock packs them into fixed-capacity multi-data blocks appended to the
 * output, each adding its cues and size to the header; saveInfo and saveRecording copy in-memory
 * fields into the header records and store the container again. Channel counts, reconstruction
 * method and lead system are shared by writing, indexing and decoding, so in writing mode they are
 * set before the first samples arrive.
 */
package com.dalvevan.telecardian.client.controllers.BseFile;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.dalvevan.telecardian.client.controllers.ElectrodeUtils;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.controllers.SignalTable;
import com.dalvevan.telecardian.client.controllers.SignalTableT;
import com.dalvevan.telecardian.client.controllers.bike.BikeProtocolPattern;
import com.dalvevan.telecardian.client.models.AdditionalInfo;
import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.EcgParameters;
import com.dalvevan.telecardian.client.models.LocationInfo;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BikeParameters;
import com.dalvevan.telecardian.client.models.bike.BloodPressureData;
import com.dalvevan.telecardian.client.models.structs.BikeDataStruct;
import com.dalvevan.telecardian.client.models.structs.BikeDataStructImp;
import com.dalvevan.telecardian.client.models.structs.BioSignalExContainerStructs;
import com.dalvevan.telecardian.client.utils.AdpcmDecoder;
import com.dalvevan.telecardian.client.utils.CircularByteBuffer;
import com.dalvevan.telecardian.client.utils.EcgParametersUtils;
import com.dalvevan.utils.CircularRegister;
import com.dalvevan.utils.RecordChannel;
import com.dalvevan.utils.SafFileAccess;
import com.dalvevan.utils.SampleHistory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lombok.SneakyThrows;

/**
 * Implements RecordFile over one container: read-side state lives in the signal tables, write-side
 * state in the streams and registers, and both sides share the header section objects built from
 * the container.
 */
public class BseRecordFile implements RecordFile {
    /**
     * Block being assembled by writeBlock; its getAvailable space limits every addData call, it is
     * cleared after each write, and indexCues reuses the same object to parse the headers of
     * existing blocks.
     */
    private final BioSignalExContainerStructs.MultiDataBlockHeader blockHeader = new BioSignalExContainerStructs.MultiDataBlockHeader();
    /**
     * Marker times from addMarker; writtenCount is how many have already been packed, so items
     * from that index on are still pending for the next block.
     */
    private final IntCircularRegisterEx buttonRegister = new IntCircularRegisterEx(100);
    /**
     * The ECG, respiration and bike buffers are sized at ten times BLOCK_CAPACITY; the battery and
     * electrode buffers below get one BLOCK_CAPACITY each.
     */
    private final CircularBufferStream ecgStream = new CircularBufferStream(BioSignalExContainerStructs.BLOCK_CAPACITY * 10);
    private final CircularBufferStream respStream = new CircularBufferStream(BioSignalExContainerStructs.BLOCK_CAPACITY * 10);
    private final CircularBufferStream bikeStream = new CircularBufferStream(BioSignalExContainerStructs.BLOCK_CAPACITY * 10);
    private final CircularBufferStream batteryStream = new CircularBufferStream(BioSignalExContainerStructs.BLOCK_CAPACITY);
    /**
     * Beats from addBeat, held until writeBlock packs them as 6-byte records; writtenCount counts
     * the ones already packed.
     */
    private final CircularRegisterEx<SignalDataProcessor.Beat> beatRegister = new CircularRegisterEx<>(1000);
    private final CircularBufferStream electrodesStream = new CircularBufferStream(BioSignalExContainerStructs.BLOCK_CAPACITY);
    /**
     * The five byte streams whose unread bytes getAvailableBytes adds up to decide when a block is
     * written. The button and beat registers are not counted, so they go out only along with a
     * block that stream data triggers.
     */
    private final List<CircularBufferStream> streams = Arrays.asList(ecgStream, respStream, bikeStream, batteryStream, electrodesStream);

    /**
     * One read-side table per data type, each given its type's cues in loadHeader and loading
     * blocks lazily from the shared input; respiration and battery both use the plain 16-bit
     * sample table.
     */
    private final EcgFileSignalTable ecgTable = new EcgFileSignalTable();
    private final FileSignalTable respTable = new FileSignalTable();
    private final BikeSignalTable bikeTable = new BikeSignalTable();
    private final FileSignalTable batteryTable = new FileSignalTable();
    private final ElectrodesStatusTable electrodesTable = new ElectrodesStatusTable();
    private final ButtonTable buttonTable = new ButtonTable();
    private final BeatTable beatTable = new BeatTable();

    /**
     * Result buffers reused across calls: readPositions copies markers through buttonBuffer, while
     * setMode, readSamples and readBeats all copy beats through beatBuffer, so each of these calls
     * overwrites what the previous one left there.
     */
    private final Integer[] buttonBuffer = new Integer[2000];
    private final SignalDataProcessor.Beat[] beatBuffer = new SignalDataProcessor.Beat[4000];

    /**
     * Random id stamped into every written block header; indexCues takes the id of the first block
     * it meets as the recording's id and stops at the first block carrying another id.
     */
    private final int recordId = new Random().nextInt();

    private SafFileAccess fileSource;
    private InputStream in;
    private RecordChannel out;
    // 0 - read, 1 - read and modify, 65280 - write
    private int fileMode;
    /**
     * Read position set by setMode and returned by getSampleCount; the per-second tables are
     * indexed with it divided by 1000.
     */
    private int seekPosition;
    /**
     * ecgPresent is set through setFlagT, read through isFlagT and decides in getDuration whether
     * the length comes from ECG samples or from bike data; respPresent is set through
     * setEcgIncluded and read through isEcgConnected. saveInfo writes both into the data-presence
     * record.
     */
    private boolean ecgPresent;
    private boolean respPresent;
    private String fileName;
    /**
     * Filled by getLeadName on its first call and never refreshed afterwards.
     */
    private String[] leadNames;
    /**
     * Time count of the first sample any writer sees while ECG has not started yet; the first ECG
     * write replaces it with its own time count, and getSampleTotal subtracts it in writing mode.
     */
    private int ecgTimeBase;
    private int sampleRate;
    /**
     * Channels physically interleaved in each stored ECG frame; under reconstruction method 1 or 2
     * this is four fewer than storedChannelCount, because four leads are rebuilt when reading.
     * Example: storedChannelCount 12 with method 1 gives channelCount 8.
     */
    private int channelCount = 0;
    /**
     * Default scale of 2^19 / 125 = 4194.304; loadHeader replaces it with the header's numerator
     * over denominator and saveInfo writes it back as a fraction over 10000.
     */
    private float unitsPerV = (float) (Math.pow(2, 19) / 125);
    private int leadSystem = 1;
    private int reconstructionMethod = 0;
    /**
     * Total channel count returned by getChannelCount and given to the ECG table as its channel
     * count when reading; it includes the rebuilt leads.
     */
    private int storedChannelCount = 0;
    /**
     * Holds the beatType of the first beat setMode finds and is returned by getBeatCount; when
     * setMode finds no beat it keeps its earlier value.
     */
    private int heartRate;
    private BikeData bikeData;
    /**
     * Electrode status at the seek position, replaced by setMode; it becomes null when the
     * electrode table yields nothing for that second.
     */
    private SignalDataProcessor.ElectrodesStatus electrodesStatus = new SignalDataProcessor.ElectrodesStatus();
    private final BatteryStatus batteryStatus = new BatteryStatus();
    private int cableCode;
    private int filterStatus;
    private BikeParameters bikeParameters;
    private boolean bikePresent;
    /**
     * Adapter whose getters and setters go straight to the header records, so its changes reach
     * the file with the next saveInfo or container store.
     */
    private final AdditionalInfo additionalInfo = new BseAdditionalInfo();
    private EcgParameters ecgParameters = null;

    private class BseAdditionalInfo implements AdditionalInfo {
        @Override
        public String getComment() {
            return extendedInfo.mExtendedInfoRec.mComment;
        }

        @Override
        public String getConclusion() {
            return additionalInfoStruct.mAdditionalInfoRec.mConclusion;
        }

        @Override
        public LocationInfo getLocation() {
            return extendedInfo.mExtendedInfoRec.mLocationInfo;
        }

        @Override
        public long getRecordId() {
            return extendedInfo.mExtendedInfoRec.mRecordId;
        }

        @Override
        public int getRecordPriority() {
            return extendedInfo.mExtendedInfoRec.mRecordPriority;
        }

        @Override
        public long getRecorderFwVersionCode() {
            return recorderInfo.mRecorderInfoRec.mRecorderFwVersionCode;
        }

        @Override
        public String getRecorderModel() {
            return recorderInfo.mRecorderInfoRec.mModel;
        }

        @Override
        public String getRecorderSerialNo() {
            return recorderInfo.mRecorderInfoRec.mSerialNo;
        }

        @Override
        public String getSenderAddress() {
            return extendedInfo.mExtendedInfoRec.mSenderAddress;
        }

        @Override
        public int getSpecifiedDuration() {
            return extendedInfo.mExtendedInfoRec.mSpecifiedDuration;
        }

        @Override
        public int getStartCode() {
            return extendedInfo.mExtendedInfoRec.mStartStatus;
        }

        @Override
        public int getStopStatus() {
            return extendedInfo.mExtendedInfoRec.mStopStatus;
        }

        @Override
        public void setComment(String comment) {
            // A null comment is stored as an empty string, as is a null sender address below; the
            // conclusion, model and serial-number setters store null unchanged.
            if (comment == null) comment = "";
            extendedInfo.mExtendedInfoRec.mComment = comment;
        }

        @Override
        public void setConclusion(String conclusion) {
            additionalInfoStruct.mAdditionalInfoRec.mConclusion = conclusion;
        }

        @Override
        public void setLocation(LocationInfo info) {
            // Calls setLocationInfo on the existing location record instead of replacing the
            // record reference.
            extendedInfo.mExtendedInfoRec.mLocationInfo.setLocationInfo(info);
        }

        @Override
        public void setRecordId(long code) {
            extendedInfo.mExtendedInfoRec.mRecordId = code;
        }

        @Override
        public void setRecordPriority(int code) {
            extendedInfo.mExtendedInfoRec.mRecordPriority = code;
        }

        @Override
        public void setRecorderFwVersionCode(long code) {
            recorderInfo.mRecorderInfoRec.mRecorderFwVersionCode = code;
        }

        @Override
        public void setRecorderModel(String model) {
            recorderInfo.mRecorderInfoRec.mModel = model;
        }

        @Override
        public void setRecorderSerialNo(String no) {
            recorderInfo.mRecorderInfoRec.mSerialNo = no;
        }

        @Override
        public void setSenderAddress(String address) {
            if (address == null) address = "";
            extendedInfo.mExtendedInfoRec.mSenderAddress = address;
        }

        @Override
        public void setSpecifiedDuration(int code) {
            extendedInfo.mExtendedInfoRec.mSpecifiedDuration = code;
        }

        @Override
        public void setStartCode(int code) {
            extendedInfo.mExtendedInfoRec.mStartStatus = code;
        }

        @Override
        public void setStopStatus(int code) {
            extendedInfo.mExtendedInfoRec.mStopStatus = code;
        }

    }

    /**
     * Header container; each section below is created by buildTEG from its tag and cast to its
     * record class, and all header reads and writes go through these section objects.
     */
    private final BioSignalExContainerStructs.Container container = new BioSignalExContainerStructs.Container();
    private final BioSignalExContainerStructs.EcgInfo ecgInfo = (BioSignalExContainerStructs.EcgInfo) container.buildTEG(5);
    private final BioSignalExContainerStructs.RecorderInfo recorderInfo = (BioSignalExContainerStructs.RecorderInfo) container.buildTEG(6);
    private final BioSignalExContainerStructs.ExtendedInfo extendedInfo = (BioSignalExContainerStructs.ExtendedInfo) container.buildTEG(7);
    private final BioSignalExContainerStructs.AdditionalInfo additionalInfoStruct = (BioSignalExContainerStructs.AdditionalInfo) container.buildTEG(48);
    private final BioSignalExContainerStructs.EcgParameters ecgParametersStruct = (BioSignalExContainerStructs.EcgParameters) container.buildTEG(49);
    private final BioSignalExContainerStructs.PatientInfo patientInfoStruct = (BioSignalExContainerStructs.PatientInfo) container.buildTEG(8);
    private final BioSignalExContainerStructs.BikeInfo bikeInfoStruct = (BioSignalExContainerStructs.BikeInfo) container.buildTEG(9);
    /**
     * Assigned in the private constructor after loadBikeInfo runs; field initializers have already
     * run by then, so bikeInfoStruct exists when loadBikeInfo reads it.
     */
    private final BioSignalExContainerStructs.DataPresence dataPresence;
    private final BioSignalExContainerStructs.Clusters clusters;
    private final BioSignalExContainerStructs.CueingData cueing;

    /**
     * Lombok's SneakyThrows lets the IOException thrown below, and any checked exception from
     * opening the file, escape without a throws clause.
     */
    @SneakyThrows
    public BseRecordFile(Context context, String fileName, int mode) {
        // Runs the private constructor first, so bike parameters and the data-presence, clusters
        // and cueing sections exist before the header is loaded.
        this();
        if (fileName == null) fileName = "";
        fileMode = mode;
        this.fileName = fileName;

        // A string without a scheme, such as a plain path, becomes a file URI; a string with a
        // scheme, such as a content URI, is used as parsed. A null name was turned into an empty
        // path above.
        Uri uri = Uri.parse(fileName);
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(fileName));
        }
        // Only modes 65280 and 1 open the file for writing; mode 0 is read-only.
        boolean writeAllowed = mode == 65280 || mode == 1;
        fileSource = new SafFileAccess(context, uri, writeAllowed);

        in = fileSource.getInput();
        out = fileSource.getOutput();

        // Every table rewinds with reset() to the mark set in loadHeader before skipping to a
        // block, so the input must support mark and reset. setMode(0) then primes the bike,
        // battery, electrode and heart values at position 0.
        if (mode == 0 || mode == 1) {
            if (!in.markSupported())
                throw new IOException("!mFileInStream.markSupported()");
            loadHeader();
            setMode(0);
        }
    }

    /**
     * Shared setup for both modes; it runs before the public constructor assigns the file mode, so
     * fileMode is still 0 while it runs.
     */
    private BseRecordFile() {
        loadBikeInfo();

        dataPresence = (BioSignalExContainerStructs.DataPresence) container.buildTEG(4);
        clusters = (BioSignalExContainerStructs.Clusters) container.buildTEG(32);
        cueing = (BioSignalExContainerStructs.CueingData) container.buildTEG(37);
    }

    /**
     * SampleHistory plus a count of items already written into blocks; used for button markers.
     */
    private static class IntCircularRegisterEx extends SampleHistory {
        public int writtenCount;

        public IntCircularRegisterEx(int capacity) {
            super(capacity);
        }
    }

    /**
     * Same pairing for beats; writeBlock advances writtenCount by the number of beats it packs.
     */
    private static class CircularRegisterEx<T> extends CircularRegister {
        public int writtenCount;

        public CircularRegisterEx(int capacity) {
            super(capacity);
        }
    }

    /**
     * Pairs the two ends of one circular byte buffer: writers append to output and writeBlock
     * drains input. writtenCount is the time count of the first byte not yet packed and becomes
     * the start of the next cue; nextTime is the time count the next write is expected to carry.
     */
    private static class CircularBufferStream {
        public final InputStream input;
        public final OutputStream output;
        public int writtenCount;
        public int nextTime;

        private CircularBufferStream(int bufferSize) {
            CircularByteBuffer buffer = new CircularByteBuffer(bufferSize);
            input = buffer.getInputStream();
            output = buffer.getOutputStream();
        }
    }

    /**
     * Reads n battery values from channel 0 of the battery table, starting at the given second.
     */
    private int readVoltage(int second, int[] buf, int n) {
        return batteryTable.read(buf, 0, second, n);
    }

    private void loadHeader() {
        // Marks the start of the file with a very large read limit; every later reset() returns
        // here, and all block offsets are counted from this point.
        in.mark(1000000000);
        container.load(in);

        {
            BioSignalExContainerStructs.EcgInfoRec info = ecgInfo.mEcgInfoRec;
            sampleRate = info.mSampleRate;
            channelCount = info.mChannelCount;
            leadSystem = info.mLeadSystem;
            reconstructionMethod = info.mReconstructionMethod;
            storedChannelCount = channelCount;
            // Methods 1 and 2 store only part of the leads; with lead system 2 the header count
            // excludes the four rebuilt ones, so they are added back. Example: header count 8,
            // method 2, lead system 2 gives storedChannelCount 12.
            boolean stored4Channels = (reconstructionMethod == 1 || reconstructionMethod == 2);
            if (stored4Channels && leadSystem == 2) {
                storedChannelCount = channelCount + 4;
            }
        }

        {
            BioSignalExContainerStructs.DataPresenceRec rec = dataPresence.mDataPresenceRec;
            ecgPresent = rec.mECGPresence;
            respPresent = rec.mReSpPresence;
            bikePresent = rec.mBikePresence;
        }

        float unitsPerV2 = (float) ecgInfo.mEcgInfoRec.mUnitsPermVNumerator;
        long denominator = ecgInfo.mEcgInfoRec.mUnitsPermVDenominator;
        // A zero denominator keeps the bare numerator as the scale instead of dividing by zero.
        // Example: 41943040 / 10000 gives 4194.304.
        if (denominator != 0)
            unitsPerV2 = unitsPerV2 / denominator;
        unitsPerV = unitsPerV2;

        cableCode = ecgInfo.mEcgInfoRec.mCableCode;
        filterStatus = (int) ecgInfo.mEcgInfoRec.mFilterStatus;

        // With the header loaded, both calls now read the stored ECG-analysis and bike records;
        // the earlier loadBikeInfo call in the private constructor saw the section as built before
        // any loading.
        loadEcgInfo();

        loadBikeInfo();

        // A cue section at position 0 means the file has no cue table. indexCues rebuilds it from
        // the data blocks and saveRecording stores it, but saveRecording only writes in mode 1, so
        // in mode 0 the rebuilt cues stay in memory.
        boolean cueEmpty = cueing.getPosition() == 0;
        if (cueEmpty) {
            indexCues();
            saveRecording();
        }

        // Each table takes the cues of its own data type; these match the types writeBlock uses
        // (0x20 = 32 ECG, 0x21 = 33 respiration, 0x25 = 37 battery, 0x27 = 39 electrodes, 0x28 =
        // 40 bike, 0x26 = 38 buttons, 0x29 = 41 beats). A type with no cues leaves its table
        // without blocks.
        BioSignalExContainerStructs.Cues cues = cueing.cuesByType(0x20);
        if (cues != null)
            ecgTable.addCues(cues.getCuesList());
        ecgTable.setInput(in);
        // Set before setEncoding and setLeadSystem, because each of those recomputes the stride
        // from the table's channel count.
        ecgTable.setChannelCount(storedChannelCount);
        ecgTable.setEncoding(reconstructionMethod);
        ecgTable.setLeadSystem(leadSystem);

        BioSignalExContainerStructs.Cues resp = cueing.cuesByType(0x21);
        if (resp != null)
            respTable.addCues(resp.getCuesList());
        respTable.setInput(in);

        BioSignalExContainerStructs.Cues battery = cueing.cuesByType(0x25);
        if (battery != null)
            batteryTable.addCues(battery.getCuesList());
        batteryTable.setInput(in);

        BioSignalExContainerStructs.Cues electrodes = cueing.cuesByType(0x27);
        if (electrodes != null)
            electrodesTable.addCues(electrodes.getCuesList());
        electrodesTable.setInput(in);

        BioSignalExContainerStructs.Cues bike = cueing.cuesByType(0x28);
        if (bike != null)
            bikeTable.addCues(bike.getCuesList());
        bikeTable.setInput(in);

        BioSignalExContainerStructs.Cues button = cueing.cuesByType(0x26);
        if (button != null)
            buttonTable.addCues(button.getCuesList());
        buttonTable.setInput(in);

        BioSignalExContainerStructs.Cues beat = cueing.cuesByType(0x29);
        if (beat != null)
            beatTable.addCues(beat.getCuesList());
        beatTable.setInput(in);

    }

    /**
     * Converts the stored ECG-analysis record into the EcgParameters object kept in ecgParameters.
     * Integer fields pass through toOptionalInt, so stored limit values come back as null;
     * amplitudes and signals are keyed by lead name, so a repeated lead keeps only its last
     * record.
     */
    private void loadEcgInfo() {
        Map<String, EcgParameters.Amplitudes> amplitudeMap = new HashMap<>();
        for (BioSignalExContainerStructs.EcgAmpParametersRec rec : ecgParametersStruct.mEcgParametersRec.amplitudes.values()) {
            EcgParameters.Amplitudes pp = new EcgParameters.Amplitudes(
                    rec.lead,
                    rec.leadCode,
                    toOptionalInt(rec.p),
                    toOptionalInt(rec.q),
                    toOptionalInt(rec.r),
                    toOptionalInt(rec.s),
                    toOptionalInt(rec.t),
                    toOptionalInt(rec.j),
                    toOptionalInt(rec.j20),
                    toOptionalInt(rec.j40),
                    toOptionalInt(rec.j60),
                    toOptionalInt(rec.j80)
            );

            amplitudeMap.put(rec.lead, pp);
        }
        // Ordered by EcgParametersUtils.sortAmplitudes; only the sorted map is kept.
        Map<String, EcgParameters.Amplitudes> sortedAmplitudeMap = EcgParametersUtils.sortAmplitudes(amplitudeMap);

        Map<String, EcgParameters.Signal> signalMap = new HashMap<>();

        for (BioSignalExContainerStructs.SignalRec rec : ecgParametersStruct.mEcgParametersRec.signals.values()) {
            EcgParameters.Signal signal = new EcgParameters.Signal(
                    rec.leadCode,
                    rec.sampleRate,
                    rec.units,
                    rec.lead,
                    toList(rec.data),
                    rec.signalQualityIndex
            );
            signalMap.put(rec.lead, signal);

        }

        List<EcgParameters.GpimxSyndromicCode> syndromicCodes = new ArrayList<>();
        List<EcgParameters.GpimxMinnesotaCode> minnesotaCodes = new ArrayList<>();
        List<EcgParameters.GpimxSeattleCode> seattleCodes = new ArrayList<>();
        for (BioSignalExContainerStructs.GpimxSyndromicCodeRec rec : ecgParametersStruct.mEcgParametersRec.syndromicCodes) {
            // Numeric severities are turned into text here; setEcgParameters turns them back with
            // parseSeverity.
            syndromicCodes.add(new EcgParameters.GpimxSyndromicCode(rec.code, rec.section, EcgParametersUtils.severityToString(rec.abnormality)));
        }
        for (BioSignalExContainerStructs.GpimxMinnesotaCodeRec rec : ecgParametersStruct.mEcgParametersRec.minnesotaCodes) {
            minnesotaCodes.add(new EcgParameters.GpimxMinnesotaCode(rec.codeId, rec.code, rec.section, rec.site, EcgParametersUtils.severityToString(rec.abnormality)));
        }
        for (BioSignalExContainerStructs.GpimxSeattleCodeRec rec : ecgParametersStruct.mEcgParametersRec.seattleCodes) {
            seattleCodes.add(new EcgParameters.GpimxSeattleCode(rec.codeId, rec.code, rec.name, EcgParametersUtils.severityToString(rec.abnormality)));
        }
        EcgParameters.GpimxInference gpimxInference = new EcgParameters.GpimxInference(syndromicCodes, minnesotaCodes, seattleCodes);

        ecgParameters = new EcgParameters(
                new EcgParameters.TimeParameters(
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.qrsWidth),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.axisAngle),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.pp),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.pq),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.pr),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.qt),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.qtc),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.qtcf)
                ),
                sortedAmplitudeMap, signalMap,
                new EcgParameters.HrvParameters(
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.hrvParametersRec.averageMrr),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.hrvParametersRec.modeNn),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.hrvParametersRec.sdnn),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.hrvParametersRec.sdarr),
                        ecgParametersStruct.mEcgParametersRec.hrvParametersRec.cv,
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.hrvParametersRec.averageHr),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.hrvParametersRec.minHr),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.hrvParametersRec.maxHr),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.hrvParametersRec.sdsd),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.hrvParametersRec.rmssd),
                        ecgParametersStruct.mEcgParametersRec.hrvParametersRec.pnn50,
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.hrvParametersRec.iars),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.hrvParametersRec.stressIndex)
                ),
                new EcgParameters.Frequency(
                        convertPower(ecgParametersStruct.mEcgParametersRec.frequencyRec.total),
                        convertPower(ecgParametersStruct.mEcgParametersRec.frequencyRec.vlf),
                        convertPower(ecgParametersStruct.mEcgParametersRec.frequencyRec.lf),
                        convertPower(ecgParametersStruct.mEcgParametersRec.frequencyRec.hf),
                        convertPower(ecgParametersStruct.mEcgParametersRec.frequencyRec.lfhf),
                        convertPower(ecgParametersStruct.mEcgParametersRec.frequencyRec.vlfhf),
                        convertPower(ecgParametersStruct.mEcgParametersRec.frequencyRec.ic)
                ),
                new EcgParameters.Summary(
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.summaryRec.overall),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.summaryRec.emotional),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.summaryRec.arrhythmia),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.summaryRec.energy),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.summaryRec.stamina),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.summaryRec.myocardium),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.summaryRec.heartRisk),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.summaryRec.ageFrom),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.summaryRec.ageTo),
                        toOptionalInt(ecgParametersStruct.mEcgParametersRec.summaryRec.stress)
                ),
                gpimxInference,
                ecgParametersStruct.mEcgParametersRec.ecgParametersInfoRec.detectorCode,
                ecgParametersStruct.mEcgParametersRec.ecgParametersInfoRec.processingId
        );
    }

    /**
     * Boxes each sample into a raw list for EcgParameters.Signal; toIntArray does the reverse when
     * saving.
     */
    private List toList(int[] data) {
        List list = new ArrayList<>(data.length);
        for (int i : data) {
            list.add(i);
        }
        return list;
    }

    /**
     * A missing power record maps to null, while toPowerRec writes a new record with default
     * fields for a null power.
     */
    private EcgParameters.Power convertPower(BioSignalExContainerStructs.PowerRec rec) {
        if (rec == null) return null;
        return new EcgParameters.Power(rec.powerMs, rec.powerPercent, rec.powerNu);
    }

    private BioSignalExContainerStructs.PowerRec toPowerRec(EcgParameters.Power power) {
        BioSignalExContainerStructs.PowerRec rec = new BioSignalExContainerStructs.PowerRec();
        if (power == null) return rec;
        rec.powerMs = power.getPowerMs();
        rec.powerPercent = power.getPowerPercent();
        rec.powerNu = power.getPowerNu();
        return rec;
    }

    /**
     * Encodes a missing value as Integer.MAX_VALUE for storage; toOptionalInt reads it back as
     * null because it lies outside the open int16 range.
     */
    private int toMaxIfNull(Integer code) {
        return code == null ? Integer.MAX_VALUE : code;
    }

    // values at the int16 limits mean "not set"
    private Integer toOptionalInt(int code) {
        // Examples: 32766 and -32767 are kept as they are, while 32767, -32768 and
        // Integer.MAX_VALUE all become null.
        return code > Short.MIN_VALUE && code < Short.MAX_VALUE ? code : null;
    }

    /**
     * Derives the interleaved count from the total by removing the four rebuilt leads under
     * methods 1 and 2. Example: total 12 with method 1 gives 8, and method 0 keeps 12.
     * setChannelCount and setRecordType both call this, so the order of those two calls does not
     * matter.
     */
    private void updateChannelCount() {
        boolean inStoredChannelCount = (reconstructionMethod == 1 || reconstructionMethod == 2);
        channelCount = inStoredChannelCount ? storedChannelCount - 4 : storedChannelCount;
    }

    /**
     * Bike length in table time counts. In reading modes it is the bike table's end time; in
     * writing mode it is the finish time of the last bike cue writeBlock added. Any other mode, or
     * no bike cues, gives 0.
     */
    private int getDuration2() {
        int duration = 0;
        if (fileMode == 0 || fileMode == 1) {
            duration = bikeTable.getEndTime();
        } else if (fileMode == 65280) {
            BioSignalExContainerStructs.Cues bike = cueing.cuesByType(0x28);
            if (bike != null) {
                ArrayList<BioSignalExContainerStructs.Cues.CuePoint> list = bike.getCuesList();
                int i = list.size() - 1;
                if (i >= 0) {
                    duration = list.get(i).cueFinishTimeCount();
                }
            }
        }
        return duration;
    }

    /**
     * Commits everything in a writable mode. Pending stream bytes go out as a final block, then
     * the container's additional sections are stored after the clusters region, or after the
     * header when no clusters exist yet. Finally saveInfo and store rewrite the header with the
     * updated cues. I/O errors are printed, not thrown.
     */
    private void saveRecording() {
        if (fileMode == 65280 || fileMode == 1) {
            // Only stream bytes are counted here, so pending markers and beats are written only
            // together with stream data.
            if (getAvailableBytes() > 0) {
                writeBlock();
            }

            try {
                if (clusters.getPosition() > 0) {
                    container.storeAdditional(out, clusters.getPosition() + clusters.getSize());
                } else {
                    // With no clusters region yet, the header is stored first and its size is used
                    // as the offset for the additional sections.
                    saveInfo();
                    container.storeAdditional(out, container.getHeaderSize());
                }

                saveInfo();
                container.store(out);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Unboxes a list into an int array; a null list gives an empty array.
     */
    private int[] toIntArray(List<Integer> data) {
        if (data == null) return new int[0];
        final int[] ints = new int[data.size()];
        int pos = 0;
        for (int i : data) {
            ints[pos++] = i;
        }
        return ints;
    }

    /**
     * Copies the bike record into a new BikeParameters and parses its protocol string as JSON into
     * the load list; the null check covers a container that builds no bike section.
     */
    private void loadBikeInfo() {
        if (bikeInfoStruct == null)
            return;
        BioSignalExContainerStructs.BikeInfoRec bikeInfoRec = bikeInfoStruct.mBikeInfoRec;
        bikeParameters = new BikeParameters();
        bikeParameters.submaxPulse = bikeInfoRec.mSubmaxPulse;
        bikeParameters.initPulse = bikeInfoRec.mInitPulse;
        bikeParameters.protocolKind = bikeInfoRec.mProtocolKind;
        bikeParameters.protocolString = bikeInfoRec.mProtocolString;

        BikeProtocolPattern pattern = new BikeProtocolPattern().fromJson(bikeParameters.protocolString);
        bikeParameters.protocol = pattern.getLoadList();
    }

    /**
     * Copies the live settings into the data-presence and ECG info records, then stores the
     * container. Presence flags other than ECG, respiration and bike are always written as false,
     * and every channel amplification is set to 1.
     */
    private void saveInfo() {
        if (fileMode == 65280 || fileMode == 1) {
            try {
                BioSignalExContainerStructs.DataPresenceRec info = dataPresence.mDataPresenceRec;
                info.mECGPresence = ecgPresent;
                info.mBPPresence = false;
                info.mReSpPresence = respPresent;
                info.mSpO2Presence = false;
                info.mAAPresence = false;
                info.mPMPresence = false;
                info.mElectrodesQualityPresence = false;
                info.mBatPresence = false;
                info.mDicPresence = false;
                info.mButtonPresence = false;
                info.mBikePresence = bikePresent;

                BioSignalExContainerStructs.EcgInfoRec ecgInfoRec = ecgInfo.mEcgInfoRec;
                ecgInfoRec.mSampleRate = sampleRate;
                ecgInfoRec.mChannelCount = channelCount;
                Arrays.fill(ecgInfoRec.mChannelAmplification, 1f);
                // The scale is kept to four decimals: 4194.304 is stored as about 41943040 over
                // 10000.
                ecgInfoRec.mUnitsPermVNumerator = (long) (unitsPerV * 10000);
                ecgInfoRec.mUnitsPermVDenominator = 10000;
                ecgInfoRec.mLeadSystem = leadSystem;
                ecgInfoRec.mReconstructionMethod = reconstructionMethod;
                ecgInfoRec.mCableCode = cableCode;
                ecgInfoRec.mFilterStatus = filterStatus;

                container.store(out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Electrode status kept as nine flag bytes in this order: lead-off, loose patch, noise, the V,
     * W, X, Y and Z faults, and pace fault. This matches the 9-byte records that writeElectrodes
     * writes and ElectrodesStatusTable reads. Any non-zero byte reads as set; copyFrom writes 0xFF
     * for set and 0 for clear, and a null status clears all nine.
     */
    private static class BseElectrodesStatus extends SignalDataProcessor.ElectrodesStatus {
        private final byte[] flags = new byte[9];

        public BseElectrodesStatus() {
        }

        @Override
        public boolean hasLeadOff() {
            return (flags[0] & 0xFF) > 0;
        }

        @Override
        public boolean hasNoise() {
            return (flags[2] & 0xFF) > 0;
        }

        @Override
        public boolean hasLoosePatch() {
            return (flags[1] & 0xFF) > 0;
        }

        @Override
        public boolean hasVFault() {
            return (flags[3] & 0xFF) > 0;
        }

        @Override
        public boolean hasWFault() {
            return (flags[4] & 0xFF) > 0;
        }

        @Override
        public boolean hasXFault() {
            return (flags[5] & 0xFF) > 0;
        }

        @Override
        public boolean hasYFault() {
            return (flags[6] & 0xFF) > 0;
        }

        @Override
        public boolean hasZFault() {
            return (flags[7] & 0xFF) > 0;
        }

        @Override
        public boolean hasPaceFault() {
            return (flags[8] & 0xFF) > 0;
        }

        public void copyFrom(SignalDataProcessor.ElectrodesStatus status) {
            if (status == null) {
                Arrays.fill(flags, (byte) 0);
                return;
            }
            flags[0] = status.hasLeadOff() ? (byte) 0xFF : 0;
            flags[1] = status.hasLoosePatch() ? (byte) 0xFF : 0;
            flags[2] = status.hasNoise() ? (byte) 0xFF : 0;
            flags[3] = status.hasVFault() ? (byte) 0xFF : 0;
            flags[4] = status.hasWFault() ? (byte) 0xFF : 0;
            flags[5] = status.hasXFault() ? (byte) 0xFF : 0;
            flags[6] = status.hasYFault() ? (byte) 0xFF : 0;
            flags[7] = status.hasZFault() ? (byte) 0xFF : 0;
            flags[8] = status.hasPaceFault() ? (byte) 0xFF : 0;
        }

        /**
         * Reads nine bytes from start, so the caller must leave at least nine bytes there; store
         * writes the same nine bytes back.
         */
        public void load(byte[] buffer, int start) {
            System.arraycopy(buffer, start, flags, 0, flags.length);
        }

        public void store(byte[] buffer, int start) {
            System.arraycopy(flags, 0, buffer, start, flags.length);
        }

    }

    /**
     * Reads electrode-status blocks; the buffer holds 4000 records of 9 bytes, and a larger block
     * is cut down to that.
     */
    private static class ElectrodesStatusTable extends SignalTableT<SignalDataProcessor.ElectrodesStatus> {
        private InputStream in;
        private final int capacity = 4000;
        private final byte[] buffer = new byte[0x9 * capacity];

        private ElectrodesStatusTable() {
        }

        @Override
        protected void onBlockLoad(SignalBlock block) {
            releaseFarthestBlock(blocks.indexOf(block));
            int num = 0;

            // Electrode cues point at the block header itself, so the 7-byte header is read here
            // to learn the data size; the plain sample tables instead skip the header by adding 7
            // to the position.
            long position = block.timestamp;
            if (position > 0) {
                try {
                    in.reset();
                    if (position != in.skip(position)) {
                        throw new IOException("position != skip " + position);
                    } else {
                        final int headerSize = 7;
                        // A short read returns without marking the block loaded, so the next
                        // access tries to load it again.
                        if (in.read(buffer, 0, headerSize) < headerSize) {
                            return;
                        }
                        BioSignalExContainerStructs.DataBlockHeaderRec dataBlockHeaderRec = new BioSignalExContainerStructs.DataBlockHeaderRec();
                        dataBlockHeaderRec.load(buffer);
                        int read = Math.min(dataBlockHeaderRec.mDataSize, buffer.length);
                        // Example: a data size of 90 bytes gives 10 statuses; a trailing partial
                        // record is ignored.
                        num = read / 9;
                        if (in.read(buffer, 0, read) < read) {
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            // A cue with position 0 has no file data and loads as an empty array that is still
            // marked loaded.
            block.channels.clear();
            SignalDataProcessor.ElectrodesStatus[] rec = new SignalDataProcessor.ElectrodesStatus[num];
            block.channels.add(rec);

            int dst = 0;
            if (num > 0) {
                for (int i = 0; i < num; i++) {
                    BseElectrodesStatus status = new BseElectrodesStatus();
                    status.load(buffer, i * 0x9);
                    rec[dst++] = status;
                }
            }

            block.loaded = true;
            incrementUpdateCount();
        }

        public void addCues(ArrayList<BioSignalExContainerStructs.Cues.CuePoint> cuesList) {
            for (BioSignalExContainerStructs.Cues.CuePoint cue : cuesList) {
                SignalBlock block = new SignalBlock();
                block.start = cue.mCueTime;
                block.length = cue.mCueTimeLength;
                block.timestamp = cue.mCuePosition;
                appendBlock(block);
            }
        }

        public void setInput(InputStream inputStream) {
            this.in = inputStream;
        }
    }

    /**
     * Reads bike blocks made of 16-byte records that follow the 7-byte block header.
     */
    private static class BikeSignalTable extends SignalTableT<BikeData> {
        private InputStream in;
        private final int capacity = 20480;
        private final byte[] buffer = new byte[40960];

        private BikeSignalTable() {
        }

        @Override
        protected void onBlockLoad(SignalBlock block) {
            releaseFarthestBlock(blocks.indexOf(block));
            long position = block.timestamp;
            if (position > 0) {
                int headerSize = 7;
                position += headerSize;
                try {
                    in.reset();
                    if (position != in.skip(position)) {
                        throw new IOException("position != skip");
                    } else {
                        // Expects 16 bytes per record per channel; a short read leaves the block
                        // unloaded.
                        int read = block.length * channelCount * 16;
                        if (in.read(buffer, 0, read) < read) {
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                // A block without file data is filled with 0xFF bytes instead of being read.
                Arrays.fill(buffer, 0, block.length * channelCount, (byte) 0xFF);
            }

            block.channels.clear();
            for (int ch = 0; ch < channelCount; ++ch) {

                BikeDataStructImp[] dst = new BikeDataStructImp[block.length];
                block.channels.add(dst);
                int to = 0;

                // Deinterleaves channel ch by taking every channelCount-th record; with one
                // channel, record i starts at byte i × 16.
                for (int i = ch; i < block.length * channelCount; i += channelCount) {
                    BikeDataStructImp rec = new BikeDataStructImp();
                    rec.load(buffer, channelCount * i * 16, rec.getSize());
                    dst[to++] = rec;
                }

            }
            block.loaded = true;
            incrementUpdateCount();
        }

        public void addCues(ArrayList<BioSignalExContainerStructs.Cues.CuePoint> cuesList) {
            for (BioSignalExContainerStructs.Cues.CuePoint cue : cuesList) {
                SignalBlock block = new SignalBlock();
                block.start = cue.mCueTime;
                block.length = cue.mCueTimeLength;
                block.timestamp = cue.mCuePosition;
                appendBlock(block);
            }
        }

        public void setInput(InputStream inputStream) {
            this.in = inputStream;
        }

    }

    private static class EcgFileSignalTable extends SignalTable {
        private InputStream in;
        private final int capacity = 20480;
        private final byte[] buffer = new byte[40960];
        private int channelStride;
        private int encoding;
        private int leadSystem;

        private EcgFileSignalTable() {

        }

        public void addCues(ArrayList<BioSignalExContainerStructs.Cues.CuePoint> cuesList) {
            for (BioSignalExContainerStructs.Cues.CuePoint cue : cuesList) {
                SignalBlock block = new SignalBlock();
                block.start = cue.mCueTime;
                block.length = cue.mCueTimeLength;
                block.timestamp = cue.mCuePosition;
                appendBlock(block);
            }
        }

        public void setInput(InputStream inputStream) {
            this.in = inputStream;
        }

        public void setLeadSystem(int leadSystem) {
            this.leadSystem = leadSystem;
            updateStride();
        }

        public void setEncoding(int encoding) {
            this.encoding = encoding;
            updateStride();
        }

        public void updateStride() {
            boolean inStoredChannelCount = (encoding == 1 || encoding == 2);
            // Example: channel count 12, encoding 1 and lead system 2 give a stride of 8; encoding
            // 0, or any other lead system, keeps 12.
            channelStride = (inStoredChannelCount && leadSystem == 2) ? (channelCount - 4) : channelCount;
        }

        @Override
        protected void onBlockLoad(SignalBlock block) {
            releaseFarthestBlock(blocks.indexOf(block));
            int encodedBytes = 0;
            long position = block.timestamp;
            if (position > 0) {
                // ADPCM takes half a byte per sample plus four bytes per channel, so 500 samples
                // over 8 channels take (250 + 4) × 8 = 2032 bytes; 16-bit storage takes 500 × 8 ×
                // 2 = 8000 bytes. readCueData inverts both formulas to find block lengths.
                if (encoding == 2) {
                    encodedBytes = (block.length / 2 + 4) * channelStride;
                } else {
                    encodedBytes = block.length * channelStride * Short.BYTES;
                }
                try {
                    in.reset();
                    int headerSize = 7;
                    // Sample data starts right after the 7-byte block header.
                    position += headerSize;
                    if (position != in.skip(position)) {
                        throw new IOException("position != skip");
                    } else {
                        if (in.read(buffer, 0, encodedBytes) < encodedBytes) {
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                encodedBytes = 0;
            }
            if (encoding == 2) {
                // ADPCM-encoded channels
                int[][] xy = AdpcmDecoder.decodeChannels(buffer, channelStride, encodedBytes);
                if (leadSystem != 2) {
                    copyAdpcmLeads(block, xy);
                } else {
                    decodeAdpcmLeads(block, xy);
                }
            } else {
                // 16-bit samples are little-endian and interleaved frame after frame. A block
                // without file data is filled with 32766, which the derived-lead code carries
                // through as a missing-sample marker.
                int dataLength = block.length * channelStride;
                short[] arr = new short[dataLength];
                if (encodedBytes > 0) {
                    ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(arr);
                } else {
                    Arrays.fill(arr, 0, dataLength, (short) 32766);
                }
                block.channels.clear();
                // Encoding 0 is plain interleaved samples and encoding 1 goes through the
                // derived-lead decoder; any other value reaching here leaves the block without
                // channels.
                switch (encoding) {
                    case 0: {
                        fillRawLeads(block, arr);
                        break;
                    }
                    case 1: {
                        decodeDeltaLeads(block, arr);
                        break;
                    }
                    default: {
                        break;
                    }
                }

            }
            block.loaded = true;
        }

        /**
         * Hands out the first channelCount decoded channels in their stored order.
         */
        private void copyAdpcmLeads(SignalBlock block, int[][] xy) {
            for (int i = 0; i < channelCount; ++i) {
                int[] data = xy[i];
                block.channels.add(data);
            }
        }

        // leads III, aVR, aVL and aVF are derived from I and II
        private void decodeAdpcmLeads(SignalBlock block, int[][] xy) {
            // Channels 0, 1 and 6 to 13 fall through to a copy of the stored channel chosen by
            // mapLeadIndex. Channels 2 to 5 are computed per sample as III = II - I, aVR = -(I +
            // II) / 2, aVL = (2I - II) / 2 and aVF = (2II - I) / 2. Example: I = 100 and II = 300
            // give 200, -200, -50 and 250.
            final int size = block.length;
            for (int i = 0; i < channelCount; ++i) {
                int ii;
                int[] dst;
                switch (i) {
                    case 0: {   //I
                    }
                    case 1: {   //II
                    }
                    case 6: {   //V1
                    }
                    case 7: {   //V2
                    }
                    case 8: {   //V3
                    }
                    case 9: {   //V4
                    }
                    case 10: {   //V5
                    }
                    case 11: {   //V6
                    }
                    case 12: {
                    }
                    case 13: {
                        ii = mapLeadIndex(i);
                        dst = xy[ii];
                        block.channels.add(dst);
                        break;
                    }
                    case 2: {    //III
                        ii = 0;
                        int[] src1 = xy[ii];
                        int[] src2 = xy[ii + 1];
                        dst = new int[block.length];
                        for (int j = 0; j < Math.min(size, src1.length); ++j) {
                            int a1 = src1[j];
                            if (a1 == 32766) {
                                dst[j] = 32766;
                            } else {
                                dst[j] = src2[j] - a1;
                            }
                        }
                        block.channels.add(dst);
                        break;
                    }
                    case 3: {    //aVR
                        ii = 0;
                        int[] src1 = xy[ii];
                        int[] src2 = xy[ii + 1];
                        dst = new int[block.length];

                        for (int j = 0; j < Math.min(size, src1.length); ++j) {
                            int a1 = src1[j];
                            if (a1 == 32766) {
                                dst[j] = 32766;
                            } else {
                                dst[j] = -(a1 + src2[j]) / 2;
                            }
                        }
                        block.channels.add(dst);
                        break;
                    }

                    case 4: {    //aVL
                        ii = 0;
                        int[] src1 = xy[ii];
                        int[] src2 = xy[ii + 1];
                        dst = new int[block.length];

                        for (int j = 0; j < Math.min(size, src1.length); ++j) {
                            int a1 = src1[j];
                            if (a1 == 32766) {
                                dst[j] = 32766;
                            } else {
                                dst[j] = (a1 * 2 - src2[j]) / 2;
                            }
                        }
                        block.channels.add(dst);
                        break;
                    }
                    case 5: {    //aVF
                        ii = 0;
                        int[] src1 = xy[ii];
                        int[] src2 = xy[ii + 1];
                        dst = new int[block.length];
                        for (int j = 0; j < Math.min(size, src1.length); ++j) {
                            int a1 = src1[j];
                            if (a1 == 32766) {
                                dst[j] = 32766;
                            } else {
                                dst[j] = (src2[j] * 2 - a1) / 2;
                            }
                        }
                        block.channels.add(dst);
                        break;
                    }
                }

            }
        }

        /**
         * Deinterleaves plain samples; encoding 0 makes the stride equal to the channel count, so
         * frame width and channel count agree here. Example with 3 channels: channel 1 takes
         * indexes 1, 4, 7 and so on.
         */
        private void fillRawLeads(SignalBlock block, short[] data) {
            for (int ch = 0; ch < channelCount; ++ch) {
                int[] dst = new int[block.length];
                block.channels.add(dst);
                int to = 0;
                for (int i = ch; i < block.length * channelCount; i += channelCount) {
                    dst[to++] = data[i];
                }
            }
        }

        // leads III, aVR, aVL and aVF are derived from I and II
        private void decodeDeltaLeads(SignalBlock block, short[] data) {
            final int size = block.length;
            final int src_channel_count = channelStride;
            final int dataLength = size * src_channel_count;
            for (int i = 0; i < channelCount; ++i) {
                final int[] dst = new int[block.length];
                block.channels.add(dst);
                int src_pos = mapLeadIndex(i);
                switch (i) {
                    case 0: {   //I
                    }
                    case 1: {   //II
                    }
                    case 6: {   //V1
                    }
                    case 7: {   //V2
                    }
                    case 8: {   //V3
                    }
                    case 9: {   //V4
                    }
                    case 10: {   //V5
                    }
                    case 11: {   //V6
                    }
                    case 12: {
                    }
                    case 13: {
                        int to = 0;
                        for (; src_pos < dataLength; src_pos += src_channel_count) {
                            dst[to++] = data[src_pos];
                        }
                        break;
                    }
                    case 2: {    //III
                        int to = 0;
                        for (; src_pos < dataLength; src_pos += src_channel_count) {
                            short s0 = data[src_pos];
                            if (s0 == 32766) {
                                dst[to++] = 32766;
                            } else {
                                short s1 = data[src_pos + 1];
                                dst[to++] = s1 - s0;
                            }
                        }
                        break;
                    }
                    case 3: {    //aVR
                        int to = 0;
                        for (; src_pos < dataLength; src_pos += src_channel_count) {
                            short s0 = data[src_pos];
                            if (s0 == 32766) {
                                dst[to++] = 32766;
                            } else {
                                short s1 = data[src_pos + 1];
                                dst[to++] = -(s0 + s1) / 2;
                            }
                        }
                        break;
                    }

                    case 4: {    //aVL
                        int to = 0;
                        for (; src_pos < dataLength; src_pos += src_channel_count) {
                            short s0 = data[src_pos];
                            if (s0 == 32766) {
                                dst[to++] = 32766;
                            } else {
                                short s1 = data[src_pos + 1];
                                dst[to++] = (s0 * 2 - s1) / 2;
                            }
                        }
                        break;
                    }
                    case 5: {    //aVF
                        int to = 0;
                        for (; src_pos < dataLength; src_pos += src_channel_count) {
                            short s0 = data[src_pos];
                            if (s0 == 32766) {
                                dst[to++] = 32766;
                            } else {
                                short s1 = data[src_pos + 1];
                                dst[to++] = (s1 * 2 - s0) / 2;
                            }
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Maps an output lead to its slot in the stored frame, which holds I, II, V1 to V6 and
         * then any extra channels: 1 maps to 1, 6 to 11 map to 2 to 7, 12 maps to 8, 13 maps to 9,
         * and 0 and the derived leads 2 to 5 map to 0.
         */
        private int mapLeadIndex(int i) {
            if (i >= 12) return i - 4;
            switch (i) {
                case 1: return 1;//II
                case 6: return 2;//V1
                case 7: return 3;//V2
                case 8: return 4;//V3
                case 9: return 5;//V4
                case 10: return 6;//V5
                case 11: return 7;//V6
                default: return 0;//I
            }
        }

    }

    /**
     * Reads blocks of little-endian 16-bit samples interleaved by channel after the 7-byte header;
     * used for both respiration and battery voltage.
     */
    private static class FileSignalTable extends SignalTable {
        private InputStream in;

        private final int capacity = 20480;
        private final byte[] buffer = new byte[40960];

        private FileSignalTable() {
        }

        @Override
        protected void onBlockLoad(SignalBlock block) {
            releaseFarthestBlock(blocks.indexOf(block));
            short[] arr = new short[block.length * channelCount];
            if (block.timestamp > 0) {
                ShortBuffer xBuf = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                long position = block.timestamp;
                int headerSize = 7;
                position += headerSize;
                try {
                    in.reset();
                    if (position != in.skip(position)) {
                        throw new IOException("position != skip");
                    } else {
                        // Example: 250 samples on 1 channel read 500 bytes; the 40960-byte buffer
                        // holds at most 20480 samples.
                        int n = block.length * channelCount * Short.BYTES;
                        if (in.read(buffer, 0, n) < n) {
                            return;
                        }
                        xBuf.get(arr);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                // A block without file data reads as 32766 in every sample.
                Arrays.fill(arr, 0, block.length * channelCount, (short) 32766);
            }
            block.channels.clear();
            for (int i = 0; i < channelCount; ++i) {
                int[] dst = new int[block.length];
                block.channels.add(dst);
                int to = 0;
                for (int j = i; j < block.length * channelCount; j += channelCount) {
                    dst[to++] = arr[j];
                }
            }
            block.loaded = true;
        }

        public void addCues(ArrayList<BioSignalExContainerStructs.Cues.CuePoint> cuesList) {
            for (BioSignalExContainerStructs.Cues.CuePoint cue : cuesList) {
                SignalBlock block = new SignalBlock();
                block.start = cue.mCueTime;
                block.length = cue.mCueTimeLength;
                block.timestamp = cue.mCuePosition;
                appendBlock(block);
            }
        }

        public void setInput(InputStream inputStream) {
            this.in = inputStream;
        }
    }

    /**
     * Reads button markers stored as 16-bit little-endian offsets from the block's start time, in
     * the form writeIntRegister writes them.
     */
    private static class ButtonTable extends SignalTableT<Integer> {
        private InputStream in;
        private final int capacity = 10240;
        private final byte[] buffer = new byte[20480];

        private ButtonTable() {
        }

        @Override
        protected void onBlockLoad(SignalBlock block) {
            releaseFarthestBlock(blocks.indexOf(block));
            int num = 0;

            long position = block.timestamp;
            if (position > 0) {
                try {
                    in.reset();
                    if (position != in.skip(position)) {
                        throw new IOException("position != skip");
                    } else {
                        final int headerSize = 7;
                        if (in.read(buffer, 0, headerSize) < headerSize) {
                            return;
                        }
                        BioSignalExContainerStructs.DataBlockHeaderRec dataBlockHeaderRec = new BioSignalExContainerStructs.DataBlockHeaderRec();
                        dataBlockHeaderRec.load(buffer);
                        // The header's size is clamped to the range 0 to buffer length, so a
                        // negative or oversized value cannot overrun the buffer. Example: with one
                        // channel, 10 bytes give 5 markers.
                        final int read = Math.max(0, Math.min(dataBlockHeaderRec.mDataSize, buffer.length));
                        num = read / (Short.BYTES * channelCount);
                        if (in.read(buffer, 0, read) < read) {
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            block.channels.clear();
            for (int i = 0; i < channelCount; ++i) {
                Integer[] dst = new Integer[num];
                block.channels.add(dst);
                int to = 0;
                for (int j = i; j < channelCount * num; j += channelCount) {
                    // Rebuilds the absolute time: bytes 0x2C and 0x01 give offset 300, which with
                    // block start 5000 is marker 5300.
                    dst[to++] = block.start + ((buffer[j * 2] & 0xFF) + ((buffer[j * 2 + 1] & 0xFF) << 8));
                }
            }
            block.loaded = true;
            incrementUpdateCount();
        }

        // returns the markers that fall inside [offset, offset + length]
        @Override
        protected int copyFromBlock(SignalBlock block, int channel, int offset, int length, Integer[] buffer, int start) {
            // Loads the block on first use even when it has no file position, then scans every
            // marker in the block instead of stopping early.
            if (!block.loaded) {
                onBlockLoad(block);
            }
            Integer[] data = (Integer[]) block.channels.get(channel);
            int count = 0;
            for (Integer item : data) {
                if (item.intValue() >= offset && item.intValue() <= offset + length) {
                    buffer[start + count++] = item;
                }
            }
            return count;
        }

        public void addCues(ArrayList<BioSignalExContainerStructs.Cues.CuePoint> cuesList) {
            for (BioSignalExContainerStructs.Cues.CuePoint cue : cuesList) {
                SignalBlock block = new SignalBlock();
                block.start = cue.mCueTime;
                block.length = cue.mCueTimeLength;
                block.timestamp = cue.mCuePosition;
                appendBlock(block);
            }
        }

        public void setInput(InputStream inputStream) {
            this.in = inputStream;
        }
    }

    /**
     * Reads beat blocks of 6-byte BeatRec records, each holding a time offset from the block start
     * and the value writeBeatRegister took from beatType.
     */
    private static class BeatTable extends SignalTableT<SignalDataProcessor.Beat> {
        private InputStream in;
        private final int capacity = 4000;
        private final byte[] buffer = new byte[28000];

        private BeatTable() {
        }

        @Override
        protected void onBlockLoad(SignalBlock block) {
            releaseFarthestBlock(blocks.indexOf(block));
            int num = 0;

            long position = block.timestamp;
            if (position > 0) {
                try {
                    in.reset();
                    if (position != in.skip(position)) {
                        throw new IOException("position != skip " + position);
                    } else {
                        final int headerSize = 7;
                        if (in.read(buffer, 0, headerSize) < headerSize) {
                            return;
                        }
                        BioSignalExContainerStructs.DataBlockHeaderRec dataBlockHeaderRec = new BioSignalExContainerStructs.DataBlockHeaderRec();
                        dataBlockHeaderRec.load(buffer);
                        int read = Math.min(dataBlockHeaderRec.mDataSize, buffer.length);
                        // Example: 60 bytes with one channel give 10 beats.
                        num = read / (channelCount * 6);
                        if (in.read(buffer, 0, read) < read) {
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            block.channels.clear();
            for (int ch = 0; ch < channelCount; ++ch) {
                SignalDataProcessor.Beat[] dst = new SignalDataProcessor.Beat[num];
                block.channels.add(dst);
                if (num > 0) {
                    BioSignalExContainerStructs.BeatRec rec = new BioSignalExContainerStructs.BeatRec();
                    int to = 0;
                    for (int i = ch; i < channelCount * num; i += channelCount) {
                        rec.load(buffer, i * 6, 6);
                        // Example: block start 10000 and a stored time of 250 give a beat at
                        // 10250.
                        dst[to++] = new SignalDataProcessor.Beat(rec.mTime + block.start, rec.mHr);
                    }
                }
            }
            block.loaded = true;
            incrementUpdateCount();
        }

        // returns the beats that fall inside [offset, offset + length]
        @Override
        protected int copyFromBlock(SignalBlock block, int channel, int offset, int length, SignalDataProcessor.Beat[] buffer, int start) {
            // Blocks without a file position are never loaded, and an unloaded block adds nothing.
            // Copying stops at the first beat past offset + length or when the buffer is full, so
            // later beats are not examined.
            if (!block.loaded && block.timestamp > 0) {
                onBlockLoad(block);
            }
            int dst = start;
            if (block.loaded) {
                SignalDataProcessor.Beat[] data = (SignalDataProcessor.Beat[]) block.channels.get(channel);
                for (int i = 0; i < data.length; i++) {
                    SignalDataProcessor.Beat beat = data[i];
                    int position = beat.position;
                    if (position > offset + length || dst >= buffer.length) {
                        break;
                    }
                    if (position >= offset) {
                        buffer[dst++] = beat;
                    }
                }
            }
            return dst - start;
        }

        // like copyFromBlock, but also keeps the beat just before the range and the one just after it
        @Override
        protected int copyExtra(SignalBlock block, int channel, int offset, int length, SignalDataProcessor.Beat[] buffer, int start) {
            // Example: beats at 100, 200, 300 and 400 with offset 150 and length 200 give 100,
            // 200, 300 and 400. The earlier beat is added only if the buffer has room for it and
            // one more.
            if (!block.loaded && block.timestamp > 0) {
                onBlockLoad(block);
            }
            int dst = start;
            if (block.loaded) {
                SignalDataProcessor.Beat[] data = (SignalDataProcessor.Beat[]) block.channels.get(channel);
                SignalDataProcessor.Beat previous = null;
                boolean started = false;
                for (int i = 0; i < data.length; i++) {
                    SignalDataProcessor.Beat beat = data[i];
                    int position = beat.position;
                    if (dst >= buffer.length) {
                        break;
                    }
                    if (position > offset + length) {
                        buffer[dst++] = beat;
                        break;
                    }
                    if (position >= offset) {
                        if (!started) {
                            if (previous != null && dst + 1 < buffer.length) {
                                buffer[dst++] = previous;
                            }
                            started = true;
                        }
                        buffer[dst++] = beat;
                    }
                    previous = beat;
                }
            }
            return dst - start;
        }

        public void addCues(ArrayList<BioSignalExContainerStructs.Cues.CuePoint> cuesList) {
            for (BioSignalExContainerStructs.Cues.CuePoint cue : cuesList) {
                SignalBlock block = new SignalBlock();
                block.start = cue.mCueTime;
                block.length = cue.mCueTimeLength;
                block.timestamp = cue.mCuePosition;
                appendBlock(block);
            }
        }

        public void setInput(InputStream inputStream) {
            this.in = inputStream;
        }
    }

    /**
     * Returns filterStatus, the value loaded from and saved to the ECG record's filter status;
     * setPulse writes the same field.
     */
    @Override
    public int getPulse() {
        return filterStatus;
    }

    @Override
    public int getBatteryLevel() {
        return 0;
    }

    @Override
    public SignalDataProcessor.Acc getAccelerometer() {
        return null;
    }

    @Override
    public int getFirmwareVersion() {
        return 0;
    }

    @Override
    public int getLeadCount() {
        return 0;
    }

    /**
     * Writes 65535 (Short.MAX_VALUE * 2 + 1) to the flip field when started and 0 otherwise;
     * isRunning tests that field for a positive value.
     */
    @Override
    public void setFlagO(boolean isStarted) {
        extendedInfo.mExtendedInfoRec.mFlip = isStarted ? Short.MAX_VALUE * 2 + 1 : 0;
    }

    /**
     * Sets ecgPresent, the flag isFlagT returns and getDuration uses to choose ECG samples as the
     * length source.
     */
    @Override
    public void setFlagT(boolean isBattery) {
        ecgPresent = isBattery;
    }

    /**
     * Moves the read position and refreshes the values read there. Bike, battery and electrode
     * values come from second seekPosition / 1000, so 7500 reads second 7. The heart value comes
     * from the first beat beatTable.read returns from the position with a span of 2000.
     */
    @Override
    public void setMode(int second) {
        this.seekPosition = second;

        {
            BikeData[] rec = new BikeData[1];
            copyBikeData(seekPosition / 1000, rec, 1);
            // rec[0] stays null when nothing is read, so bikeData, and likewise electrodesStatus,
            // can become null.
            bikeData = rec[0];
        }

        {
            int[] rec = new int[1];
            readVoltage(seekPosition / 1000, rec, 1);
            batteryStatus.voltage = rec[0];
        }

        {
            SignalDataProcessor.ElectrodesStatus[] rec = new SignalDataProcessor.ElectrodesStatus[1];
            copyElectrodesStatus(seekPosition / 1000, rec, 1);
            electrodesStatus = rec[0];
        }

        {
            int beatCount = beatTable.read(beatBuffer, 0, seekPosition, 2000);
            if (beatCount > 0) {
                heartRate = beatBuffer[0].beatType;
            }
        }

    }

    /**
     * Reads outBikeData.length records from channel 0 of the bike table, starting at the given
     * second.
     */
    @Override
    public int copyBikeData(int second, BikeData[] outBikeData, int n) {
        return bikeTable.read(outBikeData, 0, second, outBikeData.length);
    }

    /**
     * Only buffered; the marker reaches the file with the next block writeBlock writes.
     */
    @Override
    public void addMarker(int time) {
        buttonRegister.add(time);
    }

    @Override
    public int copyElectrodesStatus(int second, SignalDataProcessor.ElectrodesStatus[] outElectrodesStatus, int n) {
        return electrodesTable.read(outElectrodesStatus, 0, second, n);
    }

    @Override
    public boolean isSignalValid() {
        return false;
    }

    @Override
    public Date getTimestamp() {
        return extendedInfo.mExtendedInfoRec.mRecordDateTime;
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    @Override
    public SignalDataProcessor.ElectrodesStatus getElectrodesStatus() {
        return electrodesStatus;
    }

    @Override
    public void setPulse(int pulse) {
        filterStatus = pulse;
    }

    /**
     * Replaces the voltage scale that getVoltageScale returns and saveInfo stores.
     */
    @Override
    public void setGain(float gain) {
        unitsPerV = gain;
    }

    /**
     * Returns cableCode, which setPatientCode sets, saveInfo stores as the cable code, and
     * getLeadName uses to choose lead names.
     */
    @Override
    public int getGain() {
        return cableCode;
    }

    @Override
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public int copyEcgChannel(int position, int channel, int[] buffer, int maxCount) {
        return ecgTable.read(buffer, channel, position, maxCount);
    }

    @Override
    public boolean isRunning() {
        return extendedInfo.mExtendedInfoRec.mFlip > 0;
    }

    /**
     * In writing mode this is the output's size. Otherwise it is what the input reports as
     * available from its current position, which moves as the tables load blocks. An I/O error
     * gives 0.
     */
    @Override
    public long getDataLength() {
        long srcDataLength;
        try {
            if (fileMode == 65280) {
                srcDataLength = out.size();
            } else {
                srcDataLength = in.available();
            }
        } catch (IOException e) {
            e.printStackTrace();
            srcDataLength = 0;
        }
        return srcDataLength;
    }

    @Override
    public void setPatientCode(int patientCode) {
        cableCode = patientCode;
    }

    @Override
    public boolean isFlagT() {
        return ecgPresent;
    }

    /**
     * In reading modes this is the ECG table's last time plus one. In writing mode it is the time
     * counts covered since the first write: a first timeCount of 1000 followed by three 250-sample
     * writes gives 1750 - 1000 = 750.
     */
    @Override
    public int getSampleTotal() {
        int len = 0;
        if (fileMode == 0 || fileMode == 1) {
            len = ecgTable.getEndTime() + 1;
        } else if (fileMode == 65280) {
            len = ecgStream.nextTime - ecgTimeBase;
        }
        return len;
    }

    /**
     * Sets the reconstruction method and derives the interleaved channel count again from
     * storedChannelCount.
     */
    @Override
    public void setRecordType(int type) {
        reconstructionMethod = type;
        updateChannelCount();
    }

    @Override
    public float getVoltageScale() {
        return unitsPerV;
    }

    /**
     * With ECG present, samples × 1000 / sample rate is computed in long arithmetic, so 750
     * samples at 250 Hz give 3000 and long records cannot overflow int before the division; the
     * sample rate must not be 0. Without ECG the result is the bike length times 1000, or 0 when
     * there is no bike data.
     */
    @Override
    public int getDuration() {
        if (isFlagT()) {
            return (int) ((long) this.getSampleTotal() * 1000L / this.getSampleRate());
        } else {
            return this.hasBikeData() ? getDuration2() * 1000 : 0;
        }
    }

    /**
     * Appends ecgLength samples per channel at timeCount to the ECG stream. Each list element is
     * an int array of at least ecgLength samples; the values are cast to short, so anything
     * outside the 16-bit range wraps.
     */
    @Override
    public void writeEcgSamples(List channels, int timeCount, int ecgLength) {
        if (out == null) return;
        // nextTime 0 means nothing has been written yet, so the first call sets the time base that
        // getSampleTotal uses.
        if (ecgStream.nextTime == 0) {
            ecgTimeBase = timeCount;
            ecgStream.nextTime = timeCount;
        }
        // A gap or overlap ends the current run. Pending data is packed by writeBlock and the
        // stream restarts at timeCount, so the next ECG cue starts there. writeBlock moves at most
        // one block's worth of data, so bytes can remain in the stream, which the check below
        // logs.
        if (ecgStream.nextTime != timeCount) {
            Log.w(BseRecordFile.class.getSimpleName(), "mEcgCircularStream.nextPos " + ecgStream.nextTime + " != timeCount " + timeCount);
            if (ecgStream.nextTime > timeCount) {
                Log.e(BseRecordFile.class.getSimpleName(), "mEcgCircularStream.nextPos > timeCount");
            }
            writeBlock();
            ecgStream.writtenCount = timeCount;
            ecgStream.nextTime = timeCount;

            try {
                if (ecgStream.input.available() != 0) {
                    Log.e(BseRecordFile.class.getSimpleName(), "mEcgCircularStream.in.available() != 0");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ecgStream.nextTime += ecgLength;
        // Frames are interleaved: sample i of stored channel chp goes to index i × channelCount +
        // chp.
        ByteBuffer writeBuffer = ByteBuffer.allocate(ecgLength * channelCount * Short.BYTES);
        writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shortBuffer = writeBuffer.asShortBuffer();
        short[] data = new short[ecgLength * channelCount];
        for (int ch = 0, chp = 0; ch < channels.size(); ch++) {
            // Example with 12 inputs and method 1: inputs 0, 1 and 6 to 11 fill slots 0 to 7 of
            // each 8-channel frame.
            if (reconstructionMethod == 1 || reconstructionMethod == 2) {
                // channels 2..5 are not stored, they are reconstructed on reading
                if (ch == 2 || ch == 3 || ch == 4 || ch == 5) {
                    continue;
                }
            }
            int[] channel = (int[]) channels.get(ch);
            for (int i = 0; i < ecgLength; i++) {
                data[i * channelCount + chp] = (short) channel[i];
            }
            ++chp;
        }
        shortBuffer.put(data);
        byte[] inBuf = writeBuffer.array();
        try {
            ecgStream.output.write(inBuf, writeBuffer.arrayOffset(), writeBuffer.capacity());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Writes full blocks as soon as the buffers hold more than one block's capacity.
        flushIfFull();
    }

    /**
     * Appends battery voltages as 16-bit little-endian values. Unlike ECG, a timeCount earlier
     * than expected drops the whole chunk, while a later one packs pending data and restarts the
     * stream there.
     */
    @Override
    public void writeVoltages(int[] voltages, int timeCount, int length) {
        if (out == null) return;
        if (batteryStream.nextTime == 0) {
            // Sets the time base only while ECG has not started; the first ECG write replaces it.
            if (ecgStream.nextTime == 0) ecgTimeBase = timeCount;
            batteryStream.nextTime = timeCount;
        }
        int nextTime = batteryStream.nextTime;
        if (nextTime != timeCount) {
            if (nextTime > timeCount) {
                return;
            }
            writeBlock();
            batteryStream.writtenCount = timeCount;
            batteryStream.nextTime = timeCount;

            try {
                if (batteryStream.input.available() != 0) {
                    Log.e(BseRecordFile.class.getSimpleName(), "mEcgCircularStream.in.available() != 0");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        batteryStream.nextTime += length;
        ByteBuffer writeBuffer = ByteBuffer.allocate(length * Short.BYTES);
        writeBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shortBuffer = writeBuffer.asShortBuffer();
        short[] data = new short[length];
        // A voltages array shorter than length leaves the remaining slots at 0.
        for (int i = 0; i < Math.min(length, voltages.length); i++) {
            data[i] = (short) voltages[i];
        }
        shortBuffer.put(data);
        byte[] inBuf = writeBuffer.array();
        try {
            batteryStream.output.write(inBuf, writeBuffer.arrayOffset(), writeBuffer.capacity());
        } catch (IOException e) {
            e.printStackTrace();
        }
        flushIfFull();
    }

    /**
     * Appends one 9-byte record per status, following the same rule as writeVoltages: earlier
     * chunks are dropped and later ones restart the stream. statuses must hold at least length
     * entries, and a null entry is stored with all flags clear.
     */
    @Override
    public void writeElectrodes(SignalDataProcessor.ElectrodesStatus[] statuses, int timeCount, int length) {
        if (out == null) return;
        if (electrodesStream.nextTime == 0) {
            if (ecgStream.nextTime == 0) ecgTimeBase = timeCount;
            electrodesStream.nextTime = timeCount;
        }
        int nextTime = electrodesStream.nextTime;
        if (nextTime != timeCount) {
            if (nextTime > timeCount) {
                return;
            }
            writeBlock();
            electrodesStream.writtenCount = timeCount;
            electrodesStream.nextTime = timeCount;

            try {
                if (electrodesStream.input.available() != 0) {
                    Log.e(BseRecordFile.class.getSimpleName(), "mEcgCircularStream.in.available() != 0");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        electrodesStream.nextTime += length;
        int size = length * 9;
        byte[] buf = new byte[size];
        BseElectrodesStatus status = new BseElectrodesStatus();
        for (int i = 0; i < length; i++) {
            status.copyFrom(statuses[i]);
            status.store(buf, i * 9);
        }
        try {
            electrodesStream.output.write(buf, 0, size);
        } catch (IOException e) {
            e.printStackTrace();
        }
        flushIfFull();
    }

    /**
     * Sums unread bytes over the five streams; if an I/O error occurs, the partial sum is
     * returned.
     */
    private int getAvailableBytes() {
        int n = 0;
        try {
            for (int i = 0; i < streams.size(); ++i) {
                n += streams.get(i).input.available();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return n;
    }

    /**
     * Closes through fileSource when there is one, and otherwise only the output channel.
     */
    @Override
    public void close() {
        try {
            if (fileSource != null) fileSource.close();
            else if (out != null) out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getRecordingMode() {
        return leadSystem;
    }

    /**
     * Built once from cableCode, leadSystem and storedChannelCount; later changes to these do not
     * reach the cached names.
     */
    @Override
    public String getLeadName(int channel) {
        if (leadNames == null) {
            leadNames = ElectrodeUtils.getElectrodeNames(getGain(), getRecordingMode(), getChannelCount());
        }
        return leadNames[channel];
    }

    @Override
    public int getChannelCount() {
        return storedChannelCount;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getSampleCount() {
        return seekPosition;
    }

    /**
     * Reads respiration values from channel 0, filling the whole buffer from position onward.
     */
    @Override
    public int copyLeadValues(int position, int[] buffer, int maxChannelCount) {
        return respTable.read(buffer, 0, position, buffer.length);
    }

    @Override
    public int copyLeadOff(int offset, int length, boolean[] buffer, int start) {
        return ElectrodeUtils.getElectrodeFlags(this, offset, length, buffer, start);
    }

    /**
     * Builds a new BloodPressureData list from the bike record's blood-pressure entries, with
     * times relative to the offset writeBeatPositions subtracted.
     */
    @Override
    public List getBeats() {
        final List<BloodPressureData> beats = new ArrayList<>();
        for (BioSignalExContainerStructs.BikeBpRec item : bikeInfoStruct.mBikeInfoRec.mBpArrayRec.mBikeBpList) {
            beats.add(new BloodPressureData(item.mTime, item.mSys, item.mDias, item.mMean));
        }
        return beats;
    }

    /**
     * Reuses outMarkers when one is given, clearing it first; markers in the span from to to are
     * copied from the button table through buttonBuffer.
     */
    @Override
    public List readPositions(int from, int to, List outMarkers) {
        if (outMarkers != null)
            outMarkers.clear();
        else
            outMarkers = new ArrayList<>();
        int count = buttonTable.read(buttonBuffer, 0, from, to - from);
        outMarkers.addAll(Arrays.asList(buttonBuffer).subList(0, count));
        return outMarkers;
    }

    @Override
    public List readSamples(int from, int to, List outBeats) {
        if (outBeats != null)
            outBeats.clear();
        else
            outBeats = new ArrayList<>();

        // Walks the range in chunks of beatBuffer.length × 200 = 800000 time counts; for 0 to
        // 2000000 that gives chunks of 800000, 800000 and 400000, each read with readFromStart.
        int k;
        for (int i = from; i < to; i += k) {
            k = Math.min(to - i, beatBuffer.length * 200);

            int count = beatTable.readFromStart(beatBuffer, 0, i, k);
            outBeats.addAll(Arrays.asList(beatBuffer).subList(0, count));
        }

        return outBeats;
    }

    @Override
    public int getBeatCount() {
        return heartRate;
    }

    @Override
    public List readBeats(int from, int to, List outBeats) {
        if (outBeats != null)
            outBeats.clear();
        else
            outBeats = new ArrayList<>();

        // Uses the same chunking as readSamples, but reads each chunk with read instead of
        // readFromStart.
        for (int i = from; i < to; i += beatBuffer.length * 200) {
            int k = Math.min(to - i, beatBuffer.length * 200);

            int count = beatTable.read(beatBuffer, 0, i, k);
            outBeats.addAll(Arrays.asList(beatBuffer).subList(0, count));
        }

        return outBeats;
    }

    @Override
    public EcgParameters getEcgParameters() {
        return ecgParameters;
    }

    /**
     * Reads one bike record per time count of getDuration2, starting at second 0; for example, a
     * length of 300 allocates and returns 300 entries.
     */
    @Override
    public List getBikeSamples() {
        int filesLen = getDuration2();
        List<BikeData> oldBikeData = new ArrayList<>();
        if (filesLen > 0) {
            BikeData[] buffer = new BikeData[filesLen];
            copyBikeData(0, buffer, buffer.length);
            oldBikeData.addAll(Arrays.asList(buffer).subList(0, buffer.length));
        }
        return oldBikeData;
    }

    @Override
    public BikeData getLastBikeData() {
        return bikeData;
    }

    @Override
    public BikeParameters getParameters() {
        return bikeParameters;
    }

    /**
     * Returns a new PatientInfo copy on each call; edits to it do not change the header until it
     * is passed to setPatientInfo.
     */
    @Override
    public PatientInfo getPatientInfo() {
        PatientInfo patientInfo = new PatientInfo();
        BioSignalExContainerStructs.PatientInfoRec rec = patientInfoStruct.mPatientInfoRec;
        patientInfo.name = rec.mName;
        patientInfo.birthdate = rec.mBirthDate;
        patientInfo.gender = rec.mGender;
        patientInfo.height = rec.mHeight;
        patientInfo.weight = rec.mWeight;
        patientInfo.note = rec.mNote;
        patientInfo.idCode = rec.mIdCode;
        patientInfo.address = rec.mAddress;
        patientInfo.phone = rec.mPhone;
        patientInfo.doctor = rec.mDoctor;
        patientInfo.organization = rec.mOrganization;
        patientInfo.organisationAddress = rec.mOrganizationAddress;
        patientInfo.organisationPhone = rec.mOrganizationPhone;
        patientInfo.extra = rec.mExtra;
        patientInfo.email = rec.mEmail;
        patientInfo.organisationEmail = rec.mOrganizationEmail;
        return patientInfo;
    }

    /**
     * Writes into the header record only; the file changes with the next saveInfo or store.
     */
    @Override
    public void setPatientInfo(PatientInfo patientInfo) {
        BioSignalExContainerStructs.PatientInfoRec rec = patientInfoStruct.mPatientInfoRec;
        rec.mName = patientInfo.name;
        rec.mBirthDate = patientInfo.birthdate;
        rec.mGender = patientInfo.gender;
        rec.mHeight = patientInfo.height;
        rec.mWeight = patientInfo.weight;
        rec.mNote = patientInfo.note;
        rec.mIdCode = patientInfo.idCode;
        rec.mAddress = patientInfo.address;
        rec.mPhone = patientInfo.phone;
        rec.mDoctor = patientInfo.doctor;
        rec.mOrganization = patientInfo.organization;
        rec.mOrganizationAddress = patientInfo.organisationAddress;
        rec.mOrganizationPhone = patientInfo.organisationPhone;
        rec.mExtra = patientInfo.extra;
        rec.mEmail = patientInfo.email;
        rec.mOrganizationEmail = patientInfo.organisationEmail;
    }

    /**
     * Keeps the object and copies it into the stored ECG-analysis record. A null section leaves
     * its earlier record values in place. Missing numbers become Integer.MAX_VALUE through
     * toMaxIfNull, which loadEcgInfo reads back as null.
     */
    @Override
    public void setEcgParameters(EcgParameters ecgParameters) {
        this.ecgParameters = ecgParameters;
        if (ecgParameters.getTimeParameters() != null) {
            ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.qrsWidth = toMaxIfNull(ecgParameters.getTimeParameters().getQrsWidth());
            ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.axisAngle = toMaxIfNull(ecgParameters.getTimeParameters().getAxisAngle());
            ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.pp = toMaxIfNull(ecgParameters.getTimeParameters().getPp());
            ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.pq = toMaxIfNull(ecgParameters.getTimeParameters().getPq());
            ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.pr = toMaxIfNull(ecgParameters.getTimeParameters().getPr());
            ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.qt = toMaxIfNull(ecgParameters.getTimeParameters().getQt());
            ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.qtc = toMaxIfNull(ecgParameters.getTimeParameters().getQtc());
            ecgParametersStruct.mEcgParametersRec.ecgTimeParametersRec.qtcf = toMaxIfNull(ecgParameters.getTimeParameters().getQtcf());
        }

        ecgParametersStruct.mEcgParametersRec.ecgParametersInfoRec.detectorCode = ecgParameters.getDetectorCode();
        ecgParametersStruct.mEcgParametersRec.ecgParametersInfoRec.processingId = ecgParameters.getProcessingId();

        // Amplitudes and signals are rebuilt from scratch on every call; a missing lead code is
        // parsed from the lead name.
        ecgParametersStruct.mEcgParametersRec.amplitudes.clear();
        if (ecgParameters.getAmplitudes() != null) {
            for (EcgParameters.Amplitudes item : ecgParameters.getAmplitudes().values()) {
                BioSignalExContainerStructs.EcgAmpParametersRec rec = new BioSignalExContainerStructs.EcgAmpParametersRec();
                rec.lead = item.getLead();
                rec.leadCode = item.getLeadCode() == null ? EcgParametersUtils.parseLeadCode(item.getLead()) : item.getLeadCode().intValue();
                rec.p = toMaxIfNull(item.getP());
                rec.q = toMaxIfNull(item.getQ());
                rec.r = toMaxIfNull(item.getR());
                rec.s = toMaxIfNull(item.getS());
                rec.t = toMaxIfNull(item.getT());
                rec.j = toMaxIfNull(item.getJ());
                rec.j20 = toMaxIfNull(item.getJ20());
                rec.j40 = toMaxIfNull(item.getJ40());
                rec.j60 = toMaxIfNull(item.getJ60());
                rec.j80 = toMaxIfNull(item.getJ80());

                ecgParametersStruct.mEcgParametersRec.amplitudes.put(item.getLead(), rec);
            }
        }

        ecgParametersStruct.mEcgParametersRec.signals.clear();
        if (ecgParameters.getSignals() != null) {

            for (EcgParameters.Signal item : ecgParameters.getSignals().values()) {
                BioSignalExContainerStructs.SignalRec rec = new BioSignalExContainerStructs.SignalRec();

                rec.leadCode = item.getLeadCode() == null ? EcgParametersUtils.parseLeadCode(item.getLead()) : item.getLeadCode().intValue();
                rec.sampleRate = item.getSampleRate();
                rec.units = item.getUnits();
                rec.lead = item.getLead();
                rec.lead = item.getLead();
                rec.data = toIntArray(item.getData());
                rec.signalQualityIndex = item.getSignalQualityIndex();
                ecgParametersStruct.mEcgParametersRec.signals.put(item.getLead(), rec);
            }
        }

        if (ecgParameters.getHrvParameters() != null) {
            ecgParametersStruct.mEcgParametersRec.hrvParametersRec.averageMrr = toMaxIfNull(ecgParameters.getHrvParameters().getAverageMrr());
            ecgParametersStruct.mEcgParametersRec.hrvParametersRec.modeNn = toMaxIfNull(ecgParameters.getHrvParameters().getModeNn());
            ecgParametersStruct.mEcgParametersRec.hrvParametersRec.sdnn = toMaxIfNull(ecgParameters.getHrvParameters().getSdnn());
            ecgParametersStruct.mEcgParametersRec.hrvParametersRec.sdarr = toMaxIfNull(ecgParameters.getHrvParameters().getSdarr());
            ecgParametersStruct.mEcgParametersRec.hrvParametersRec.cv = ecgParameters.getHrvParameters().getCv();
            ecgParametersStruct.mEcgParametersRec.hrvParametersRec.averageHr = toMaxIfNull(ecgParameters.getHrvParameters().getAverageHr());
            ecgParametersStruct.mEcgParametersRec.hrvParametersRec.minHr = toMaxIfNull(ecgParameters.getHrvParameters().getMinHr());
            ecgParametersStruct.mEcgParametersRec.hrvParametersRec.maxHr = toMaxIfNull(ecgParameters.getHrvParameters().getMaxHr());
            ecgParametersStruct.mEcgParametersRec.hrvParametersRec.sdsd = toMaxIfNull(ecgParameters.getHrvParameters().getSdsd());
            ecgParametersStruct.mEcgParametersRec.hrvParametersRec.rmssd = toMaxIfNull(ecgParameters.getHrvParameters().getRmssd());
            ecgParametersStruct.mEcgParametersRec.hrvParametersRec.pnn50 = ecgParameters.getHrvParameters().getPnn50();
            ecgParametersStruct.mEcgParametersRec.hrvParametersRec.iars = toMaxIfNull(ecgParameters.getHrvParameters().getIars());
            ecgParametersStruct.mEcgParametersRec.hrvParametersRec.stressIndex = toMaxIfNull(ecgParameters.getHrvParameters().getStressIndex());
        }

        if (ecgParameters.getFrequency() != null) {
            ecgParametersStruct.mEcgParametersRec.frequencyRec.total = toPowerRec(ecgParameters.getFrequency().getTotal());
            ecgParametersStruct.mEcgParametersRec.frequencyRec.vlf = toPowerRec(ecgParameters.getFrequency().getVlf());
            ecgParametersStruct.mEcgParametersRec.frequencyRec.lf = toPowerRec(ecgParameters.getFrequency().getLf());
            ecgParametersStruct.mEcgParametersRec.frequencyRec.hf = toPowerRec(ecgParameters.getFrequency().getHf());
            ecgParametersStruct.mEcgParametersRec.frequencyRec.lfhf = toPowerRec(ecgParameters.getFrequency().getLfhf());
            ecgParametersStruct.mEcgParametersRec.frequencyRec.vlfhf = toPowerRec(ecgParameters.getFrequency().getVlfhf());
            ecgParametersStruct.mEcgParametersRec.frequencyRec.ic = toPowerRec(ecgParameters.getFrequency().getIc());
        }

        if (ecgParameters.getSummary() != null) {
            ecgParametersStruct.mEcgParametersRec.summaryRec.overall = toMaxIfNull(ecgParameters.getSummary().getOverall());
            ecgParametersStruct.mEcgParametersRec.summaryRec.emotional = toMaxIfNull(ecgParameters.getSummary().getEmotional());
            ecgParametersStruct.mEcgParametersRec.summaryRec.arrhythmia = toMaxIfNull(ecgParameters.getSummary().getArrhythmia());
            ecgParametersStruct.mEcgParametersRec.summaryRec.energy = toMaxIfNull(ecgParameters.getSummary().getEnergy());
            ecgParametersStruct.mEcgParametersRec.summaryRec.stamina = toMaxIfNull(ecgParameters.getSummary().getStamina());
            ecgParametersStruct.mEcgParametersRec.summaryRec.myocardium = toMaxIfNull(ecgParameters.getSummary().getMyocardium());
            ecgParametersStruct.mEcgParametersRec.summaryRec.heartRisk = toMaxIfNull(ecgParameters.getSummary().getHeartRisk());
            ecgParametersStruct.mEcgParametersRec.summaryRec.ageFrom = toMaxIfNull(ecgParameters.getSummary().getAgeFrom());
            ecgParametersStruct.mEcgParametersRec.summaryRec.ageTo = toMaxIfNull(ecgParameters.getSummary().getAgeTo());
            ecgParametersStruct.mEcgParametersRec.summaryRec.stress = toMaxIfNull(ecgParameters.getSummary().getStress());
        }

        // The syndromic list is always cleared. The Minnesota and Seattle lists are cleared and
        // refilled only when inference data is present, and otherwise keep their earlier content.
        ecgParametersStruct.mEcgParametersRec.syndromicCodes.clear();
        if (ecgParameters.getGpimxInference() != null) {
            for (EcgParameters.GpimxSyndromicCode item : ecgParameters.getGpimxInference().getSyndromic_codes()) {
                BioSignalExContainerStructs.GpimxSyndromicCodeRec rec = new BioSignalExContainerStructs.GpimxSyndromicCodeRec();
                // Null codes and null code ids are stored as 0.
                rec.code = item.getCode() == null ? 0 : item.getCode();
                rec.section = item.getSection();
                rec.abnormality = EcgParametersUtils.parseSeverity(item.getAbnormality());
                ecgParametersStruct.mEcgParametersRec.syndromicCodes.add(rec);
            }

            ecgParametersStruct.mEcgParametersRec.minnesotaCodes.clear();
            for (EcgParameters.GpimxMinnesotaCode item : ecgParameters.getGpimxInference().getMinnesota_codes()) {
                BioSignalExContainerStructs.GpimxMinnesotaCodeRec rec = new BioSignalExContainerStructs.GpimxMinnesotaCodeRec();
                rec.codeId = item.getCode_id() == null ? 0 : item.getCode_id().intValue();
                rec.code = item.getCode();
                rec.section = item.getSection();
                rec.site = item.getSite();
                rec.abnormality = EcgParametersUtils.parseSeverity(item.getAbnormality());
                ecgParametersStruct.mEcgParametersRec.minnesotaCodes.add(rec);
            }

            ecgParametersStruct.mEcgParametersRec.seattleCodes.clear();
            for (EcgParameters.GpimxSeattleCode item : ecgParameters.getGpimxInference().getSeattle_codes()) {
                BioSignalExContainerStructs.GpimxSeattleCodeRec rec = new BioSignalExContainerStructs.GpimxSeattleCodeRec();
                rec.codeId = item.getCode_id() == null ? 0 : item.getCode_id().intValue();
                rec.code = item.getCode();
                rec.name = item.getName();
                rec.abnormality = EcgParametersUtils.parseSeverity(item.getAbnormality());
                ecgParametersStruct.mEcgParametersRec.seattleCodes.add(rec);
            }
        }

    }

    /**
     * Keeps the object even when it is null. The header record is updated only when both the
     * section and the parameters exist, and the protocol load list is not parsed again here.
     */
    @Override
    public void setBikeParameters(BikeParameters bikeParameters) {
        this.bikeParameters = bikeParameters;
        if (bikeInfoStruct != null && bikeParameters != null) {
            BioSignalExContainerStructs.BikeInfoRec rec = bikeInfoStruct.mBikeInfoRec;
            rec.mSubmaxPulse = bikeParameters.submaxPulse;
            rec.mInitPulse = bikeParameters.initPulse;
            rec.mProtocolKind = bikeParameters.protocolKind;
            rec.mProtocolString = bikeParameters.protocolString;
        }
    }

    @Override
    public void setAlarmSettings(SignalDataProcessor.AlarmSettings recordAlarmSettings) {
    }

    @Override
    public void setRecordTime(Date date) {
        extendedInfo.mExtendedInfoRec.mRecordDateTime = date;
    }

    @Override
    public void setHandler(Handler mHandler) {

    }

    @Override
    public AdditionalInfo getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public void reset() {
    }

    /**
     * Stores blood-pressure readings later than timestampOffset, with times relative to it and a
     * mean of 0. Example: time 5300 with offset 5000 is stored as 300, while 5000 itself is
     * skipped.
     */
    @Override
    public void writeBeatPositions(List bloodPressureData, int timestampOffset) {
        if (bloodPressureData == null)
            return;
        for (BloodPressureData item : (List<BloodPressureData>) bloodPressureData) {
            int deltaTime = item.getTime() - timestampOffset;
            if (deltaTime > 0) {
                BioSignalExContainerStructs.BikeBpRec rec = new BioSignalExContainerStructs.BikeBpRec(item.getTime() - timestampOffset, item.getSysBp(), item.getDiaBp(), 0);
                bikeInfoStruct.mBikeInfoRec.mBpArrayRec.mBikeBpList.add(rec);
            }
        }
    }

    /**
     * Buffered until writeBlock packs it, keeping its position and beat type.
     */
    @Override
    public void addBeat(SignalDataProcessor.Beat beat) {
        beatRegister.add(beat);
    }

    /**
     * Appends 16-byte bike records using the restart-on-gap rule of writeEcgSamples. An earlier
     * timeCount is logged but still written, and this writer leaves the time base alone.
     */
    @Override
    public void writeBikeData(BikeData[] bikeRecords, int timeCount, int bikeDataLen) {
        if (out == null) return;
        if (bikeStream.nextTime == 0) {
            bikeStream.nextTime = timeCount;
        }
        if (bikeStream.nextTime != timeCount) {
            Log.w(BseRecordFile.class.getSimpleName(), "mBikeCircularStream.nextPos " + bikeStream.nextTime + " != timeCount " + timeCount);
            if (bikeStream.nextTime > timeCount) {
                Log.e(BseRecordFile.class.getSimpleName(), "mBikeCircularStream.nextPos > timeCount");
            }
            writeBlock();
            bikeStream.writtenCount = timeCount;
            bikeStream.nextTime = timeCount;

            try {
                if (bikeStream.input.available() != 0) {
                    Log.e(BseRecordFile.class.getSimpleName(), "mBikeCircularStream.in.available() != 0");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bikeStream.nextTime += bikeDataLen;
        BikeDataStruct data = new BikeDataStruct();
        int size = bikeDataLen * 16;
        try {
            byte[] buf = new byte[size];
            int offset = 0;
            for (int i = 0; i < bikeDataLen; i++) {
                BikeData datum = bikeRecords[i];
                // The same struct is reused, so a null entry repeats the previous entry's fields,
                // or the struct's initial fields when no entry came before.
                if (datum != null) {
                    data.mStep = datum.getStep();
                    data.mTime = datum.getTime();
                    data.mPulse = datum.getPulse();
                    data.mPedalRpm = datum.getPedalRpm();
                    data.mSpeed = datum.getSpeed();
                    data.mDistance = datum.getDistance();
                    data.mDestPower = datum.getDestPower();
                    data.mEnergy = datum.getEnergy();
                    data.mRealPower = datum.getRealPower();
                }
                data.write(buf, offset, 16);
                offset += 16;
            }
            bikeStream.output.write(buf, 0, size);
        } catch (IOException e) {
            e.printStackTrace();
        }
        flushIfFull();
    }

    /**
     * Sets the total channel count and derives the interleaved count again; for example, 12 with
     * method 2 gives 8.
     */
    @Override
    public void setChannelCount(int count) {
        storedChannelCount = count;
        updateChannelCount();
    }

    @Override
    public void setBikeIncluded(boolean include) {
        bikePresent = include;
    }

    @Override
    public boolean hasBikeData() {
        return bikePresent;
    }

    @Override
    public void setEcgIncluded(boolean include) {
        respPresent = include;
    }

    @Override
    public boolean isEcgConnected() {
        return respPresent;
    }

    /**
     * Sets the lead system that getRecordingMode returns and saveInfo stores.
     */
    @Override
    public void setMode2(int mode) {
        leadSystem = mode;
    }

    // scans the data blocks of a file without a cue table and rebuilds it
    private void indexCues() {
        // Data is expected after a 10240-byte header area, so the clusters region is first grown
        // to end there; for example, position 512 and size 0 add 9728. For each block header read,
        // the listener fills cue lengths through readCueData, the block's cues are added and the
        // clusters region grows by the block's size.
        try {
            if (clusters.getPosition() == 0) {
                saveInfo();
            }
            final int cueRegionSize = 10240;
            long position = cueRegionSize;
            clusters.extendSize((int) (cueRegionSize - clusters.getPosition() - clusters.getSize()));
            BioSignalExContainerStructs.BeatRec item = new BioSignalExContainerStructs.BeatRec();
            blockHeader.setDataReadListener((is, blockPosition, n, dataFileId, cue) -> readCueData(item, is, blockPosition, n, dataFileId, cue));
            in.reset();
            // After reset(), available() is taken as the length of the file to scan.
            final long end = in.available();
            int dataFileId = 0;
            while (position < end) {
                in.reset();
                if (position != in.skip(position)) {
                    throw new IOException("position != skip " + position);
                }

                blockHeader.clear();
                blockHeader.readExternal(in, position);

                position += blockHeader.getSize();

                // The first block's rec id marks this recording; a block with another id ends the
                // scan and keeps the cues found so far.
                if (dataFileId == 0) {
                    dataFileId = blockHeader.getRecId();
                }
                if (blockHeader.getRecId() != dataFileId) {
                    Log.e(BseRecordFile.class.getSimpleName(), "getRecId() != dataFileId");
                    return;
                }

                ArrayList<BioSignalExContainerStructs.Cues.CuePoint> cues = blockHeader.getCueList();
                cueing.addCues(cues);
                clusters.extendSize(blockHeader.getSize());
            }
        } catch (IOException | BioSignalExContainerStructs.FileCorruptedException e) {
            e.printStackTrace();
        }
    }

    // fills in the time length of a cue and skips its data
    private void readCueData(BioSignalExContainerStructs.BeatRec item, InputStream is, long position, int n, int dataFileId, BioSignalExContainerStructs.Cues.CuePoint cue) throws IOException {
        // Called for each data item of a block header being indexed, where n is the item's size in
        // bytes; a short skip or read throws and ends the scan.
        switch (cue.mDataType) {
            case 32: {
                if (channelCount == 0) return;
                // Uses the interleaved count. Example: ADPCM 2032 bytes over 8 channels give (2032
                // - 32) × 2 / 8 = 500 samples, and 16-bit 8000 bytes give 8000 / 16 = 500.
                cue.mCueTimeLength = reconstructionMethod == 2 ? ((cue.mCueDataSize - channelCount * 4) * 2 / channelCount) : (cue.mCueDataSize / (channelCount * Short.BYTES));
                long n1 = is.skip(n);
                if (n != n1) {
                    throw new IOException("ecg n != skip " + n);
                }
                break;
            }
            case 33: {
                // Respiration takes 2 bytes per sample, so 500 bytes give 250 samples; battery
                // below uses the same rule.
                cue.mCueTimeLength = cue.mCueDataSize / 2;
                long n1 = is.skip(n);
                if (n != n1) {
                    throw new IOException("resp n != skip " + n);
                }
                break;
            }
            case 37: {
                cue.mCueTimeLength = cue.mCueDataSize / 2;
                long n1 = is.skip(n);
                if (n != n1) {
                    throw new IOException("battery n != skip " + n);
                }
                break;
            }
            // Button cues keep the length read from the block header.
            case 38: {
                long n1 = is.skip(n);
                if (n != n1) {
                    throw new IOException("button n != skip " + n);
                }
                break;
            }
            case 39: {
                // Electrode status takes 9 bytes per record, so 90 bytes give 10.
                cue.mCueTimeLength = cue.mCueDataSize / 9;
                long n1 = is.skip(n);
                if (n != n1) {
                    throw new IOException("battery n != skip " + n);
                }
                break;
            }
            // Every 6-byte beat record is loaded in turn, and the length is the last record's time
            // offset plus one; for example, 1200 gives 1201.
            case 41: {
                byte[] buf = new byte[n];
                int n1 = is.read(buf);
                if (n1 != n) {
                    throw new IOException("beat n != skip " + n);
                }
                for (int j = 0; j < n; j += item.getSize()) {
                    item.load(buf, j, item.getSize());
                }
                cue.mCueTimeLength = item.mTime + 1;

                break;
            }
            // Bike data, type 40, and any other type only skip their bytes and keep the header's
            // length.
            default: {
                long n1 = is.skip(n);
                if (n != n1) {
                    throw new IOException("n != skip " + n);
                }
                break;
            }
        }
    }

    /**
     * Packs blocks while the streams hold more than one block's capacity, so at most about one
     * block stays buffered between writes.
     */
    private void flushIfFull() {
        // A failed write stops the loop, as it leaves the data unwritten.
        while (getAvailableBytes() > BioSignalExContainerStructs.MultiDataBlockHeader.CAPACITY) {
            if (!writeBlock()) break;
        }
    }

    /**
     * Commits through saveRecording in the writable modes; in mode 0 it does nothing.
     */
    @Override
    public void flush() {
        if (fileMode == 65280 || fileMode == 1) {
            saveRecording();
        }
    }

    /**
     * Packs as many pending register values as fit, stored as 16-bit little-endian offsets from
     * the first one. Example: 10 values with 4 already written, 2 bytes each and 8 bytes free give
     * min(12, 8) / 2 = 4 items.
     */
    private int writeIntRegister(SampleHistory register, int dataType, int itemSize, int writtenCount) {
        if (itemSize == 0) return 0;
        int capacity = blockHeader.getAvailable();
        final int n = Math.min((register.getCount() - writtenCount) * itemSize, capacity) / itemSize;
        final int size = n * itemSize;
        if (n > 0) {
            byte[] data = new byte[size];
            int start_time = register.getDelayed(writtenCount);
            // The cue length spans the first to the last value: 5000, 5120 and 5300 give offsets
            // 0, 120 and 300 with length 301. Offsets must fit in 16 bits, since higher bits are
            // dropped.
            int len = register.getDelayed(writtenCount + n - 1) - start_time + 1;
            int dst = 0;
            for (int i = writtenCount; i < writtenCount + n; i++) {
                int item = register.getDelayed(i) - start_time;
                data[dst++] = (byte) (item & 0xFF);
                data[dst++] = (byte) ((item & 0xFF00) >> 8);
            }
            blockHeader.addData(dataType, start_time, len, data, 0, size);
        }
        return n;
    }

    /**
     * Packs beats the same way: each becomes a 6-byte BeatRec of its position relative to the
     * first packed beat and its beatType.
     */
    private int writeBeatRegister(CircularRegister register, int dataType, int itemSize, int writtenCount) {
        if (itemSize == 0) return 0;
        int capacity = blockHeader.getAvailable();
        final int n = Math.min((register.getCount() - writtenCount) * itemSize, capacity) / itemSize;
        final int size = n * itemSize;
        if (n > 0) {
            byte[] data = new byte[size];
            int start_time = ((SignalDataProcessor.Beat) register.getItem(writtenCount)).position;
            int len = ((SignalDataProcessor.Beat) register.getItem(writtenCount + n - 1)).position - start_time + 1;
            int dst = 0;
            for (int i = writtenCount; i < writtenCount + n; i++) {
                SignalDataProcessor.Beat item = (SignalDataProcessor.Beat) register.getItem(i);
                BioSignalExContainerStructs.BeatRec rec = new BioSignalExContainerStructs.BeatRec(item.position - start_time, item.beatType);
                rec.write(data, dst * itemSize, itemSize);
                dst++;
            }
            blockHeader.addData(dataType, start_time, len, data, 0, size);
        }
        return n;
    }

    /**
     * Moves whole items from a stream into the block. Free space is rounded down to whole items:
     * 1000 bytes with 16-byte items give 992 bytes, or 62 records. The cue starts at writtenCount
     * and spans count items.
     */
    private int writeStream(InputStream inputStream, int dataType, int itemSize, int writtenCount) {
        int count = 0;
        if (itemSize == 0) return 0;
        int capacity = blockHeader.getAvailable();
        capacity -= capacity % itemSize;
        try {
            final int n = Math.min(inputStream.available(), capacity);
            if (n > 0) {
                final byte[] data = new byte[n];
                final int size = inputStream.read(data, 0, n);
                count = size / itemSize;
                if (count > 0) {
                    blockHeader.addData(dataType, writtenCount, count, data, 0, size);
                } else {
                    Log.e(BseRecordFile.class.getSimpleName(), "size == 0, circularBuffer.setReadPosition(circularBuffer.size())");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Writes one block and returns false on an I/O error. On an empty output the header is stored
     * first and the write position is moved to its end.
     */
    public boolean writeBlock() {
        try {
            if (out.position() == 0) {
                saveInfo();
                out.seek(out.size());
            }
            long offset = out.position();
            final int n = BioSignalExContainerStructs.MultiDataBlockHeader.CAPACITY;
            // Blocks start on multiples of CAPACITY, so an offset of 2.5 × CAPACITY gets 0.5 ×
            // CAPACITY zero bytes, which are counted into the clusters region.
            int pos = (int) (offset % n);
            if (pos != 0) {
                // pad to the block boundary
                final byte[] data = new byte[n - pos];
                out.write(data);
                clusters.extendSize(data.length);
            }

            blockHeader.setRecId(recordId);
            int adv;

            // Buttons, beats, battery, electrodes, respiration and bike are packed first and ECG
            // last. Each takes only the space left, so ECG gets the remainder and any excess stays
            // buffered for the next block. Each writtenCount advances by the number of items
            // packed.
            adv = writeIntRegister(buttonRegister, 38, 2, buttonRegister.writtenCount);
            buttonRegister.writtenCount += adv;

            adv = writeBeatRegister(beatRegister, 41, 6, beatRegister.writtenCount);
            beatRegister.writtenCount += adv;

            adv = writeStream(batteryStream.input, 37, 2, batteryStream.writtenCount);
            batteryStream.writtenCount += adv;

            adv = writeStream(electrodesStream.input, 39, 9, electrodesStream.writtenCount);
            electrodesStream.writtenCount += adv;

            adv = writeStream(respStream.input, 33, 2, respStream.writtenCount);
            respStream.writtenCount += adv;

            adv = writeStream(bikeStream.input, 40, 16, bikeStream.writtenCount);
            bikeStream.writtenCount += adv;

            // One ECG item is a whole frame of channelCount × 2 bytes, for example 16 bytes for 8
            // channels.
            adv = writeStream(ecgStream.input, 32, channelCount * Short.BYTES, ecgStream.writtenCount);
            ecgStream.writtenCount += adv;

            // The header and its data are written at the current position, then the block's size
            // and cues are recorded and the header is cleared for the next block.
            blockHeader.writeExternal(out, out.position());

            clusters.extendSize(blockHeader.getSize());
            cueing.addCues(blockHeader.getCueList());

            blockHeader.clear();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}

/*
 * Records a live ECG stream, and optionally a second stream of bike data, into a record file, with
 * all file work done on a private worker thread. Public calls such as start and stop only post
 * messages; handleMessage2 runs them as startRecording, a once-per-second writeEcgData, an
 * electrode wait loop and stopRecording. The index fields remember how far each stream has been
 * copied into the file, so each pass appends only new data. Results go to the UI handler as state
 * and error messages, with the extras bundle merged into every state message.
 */
package com.dalvevan.telecardian.client.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile;
import com.dalvevan.telecardian.client.controllers.communication.StreamCommunicator;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporter;
import com.dalvevan.telecardian.client.controllers.fazagraf.FazagrafConverter;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.SimpleLocationInfo;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.structs.BioSignalExContainerStructs;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.RecordFileUtils;
import com.dalvevan.telecardian.client.utils.WorkerThread;
import com.dalvevan.utils.BestLocationListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the worker callback so that handleMessage2, and every method it calls, runs on the
 * worker thread rather than on the caller's thread.
 */
public class FileRecorder implements WorkerThread.Callback {
    private static final String TAG = "FileRecorder";

    // Recording states: 10720 idle, 10721 recording, 10722 waiting for a delayed start,
    // 10723 waiting for the electrodes before recording.
    // Worker messages: 10721 start, 10722 stop, 10723 write data, 10724 check start.

    private RecordFile recordFile;

    /**
     * Supplies ECG samples, markers, beats, electrode status and battery data; it is obtained by
     * registering with the main communicator in start.
     */
    private SignalDataProcessor ecgProcessor;
    /**
     * Refers to the same object as ecgProcessor unless a second communicator was set before start.
     */
    private SignalDataProcessor bikeProcessor;

    private final WorkerThread workerThread;
    private final Context context;
    private final StreamCommunicator communicator;
    private final String recorderModel;
    private final String recorderSerialNo;
    private final long firmwareVersion;

    private int recordingState = 10720;

    /**
     * Holds one int[1000] per channel, refilled for each chunk of at most 1000 samples before the
     * chunk is handed to the file.
     */
    private final List ecgBuffers = new ArrayList();
    /**
     * Stream sample index up to which ECG samples are already in the file; at start it is moved
     * back by the requested history.
     */
    private int ecgWrittenIndex;
    private boolean bikeRequired;

    /**
     * Stream position in ms that becomes time zero in the file and is subtracted from marker and
     * beat positions; with duration 65000 and history 5000 it is 60000, so a beat at 61200 is
     * stored at 1200.
     */
    private int startOffset;
    /**
     * Next stream position from which markers are read; it always moves one past the last read
     * range so no marker is written twice.
     */
    private int ecgBeatIndex;
    private int beatIndex;
    /**
     * Caps each write of electrode status at 500 one-second entries.
     */
    private final SignalDataProcessor.ElectrodesStatus[] electrodesBuffer = new SignalDataProcessor.ElectrodesStatus[500];
    private final BikeData[] bikeBuffer = new BikeData[1000];
    private int bikeWrittenIndex;
    /**
     * First bike second included in the file; it is also passed as the start index when beat
     * positions are written at stop.
     */
    private int bikeStartIndex;
    private final List beatPositions = new ArrayList();
    private final List beatList = new ArrayList();

    /**
     * ms of recording still wanted after start, already reduced by any history the stream could
     * not supply; it bounds both the sample-count check and the delayed stop message.
     */
    private int fileDuration;
    /**
     * Wall-clock ms whose meaning depends on state: when the delayed start fires, the limit of the
     * electrode wait, or the time of the file's first sample.
     */
    private long deadline;

    private StreamCommunicator streamCommunicator;

    private Handler handler;

    private String recordFileName;
    /**
     * Holds the duration reported by the record file at stop, or -1 when there was no file.
     */
    private int storedSampleCount;
    private boolean exportToFaz;
    private String exportPath;

    private Bundle extras;
    private long recordId;

    private PatientInfo patientInfo;

    /**
     * startCode and priority are copied into the file only inside startRecording, so their setters
     * must be called before the start message runs.
     */
    private int startCode;
    private int priority = 0;

    public FileRecorder(Context context, StreamCommunicator communicator, String recorderModel, String recorderSerialNo, long firmwareVersion) {
        this.context = context;
        this.communicator = communicator;
        this.recorderModel = recorderModel;
        this.recorderSerialNo = recorderSerialNo;
        this.firmwareVersion = firmwareVersion;

        workerThread = new WorkerThread(this);
        Log.v(TAG, "mWorkerThread.start();");
        workerThread.start();
        workerThread.initHandler();
    }

    /**
     * True only when a bike is required and at least two of loose patch, lead off and noise are
     * reported; for example, lead off plus noise gives true, while noise alone gives false.
     */
    private boolean isBikeWaitNeeded() {
        return ((ecgProcessor.getElectrodesStatus().hasLoosePatch() || ecgProcessor.getElectrodesStatus().hasLeadOff()) &&
                (ecgProcessor.getElectrodesStatus().hasLoosePatch() || ecgProcessor.getElectrodesStatus().hasNoise()) &&
                (ecgProcessor.getElectrodesStatus().hasLeadOff() || ecgProcessor.getElectrodesStatus().hasNoise())) && bikeRequired;
    }

    /**
     * The bike stream is counted in whole seconds (duration / 1000), written through bikeBuffer in
     * chunks of at most 1000; with duration 2500 and nothing written yet, two entries go out and
     * the half second waits for the next call.
     */
    private void writeBikeData() {
        if (recordFile==null) {
            return;
        }

        int bikeCount = bikeProcessor.getDuration() / 1000;
        while (bikeWrittenIndex < bikeCount) {
            int bCount = Math.min(bikeCount - bikeWrittenIndex, 1000);
            bikeProcessor.copyBikeData(bikeWrittenIndex, bikeBuffer, bCount);
            recordFile.writeBikeData(bikeBuffer, bikeWrittenIndex, bCount);
            bikeWrittenIndex += bCount;
        }
    }

    /**
     * Appends everything new since the last call in a fixed order: bike data, markers and beats,
     * battery voltage, electrode status, then ECG samples.
     */
    private void writeEcgData() {
        if (recordFile==null) {
            return;
        }

        // write bike info
        writeBikeData();

        // write pulse info
        while (ecgBeatIndex < ecgProcessor.getDuration()) {
            // Snapshots the current duration as the end of the range, so data arriving while the
            // loop runs is left for the next pass.
            int nIndex = ecgProcessor.getDuration();
            ecgProcessor.readPositions(ecgBeatIndex, nIndex, beatPositions);
            for (int i = 0; i < beatPositions.size(); i++) {
                int value = (int) beatPositions.get(i);
                // Markers are shifted by startOffset so they are relative to the file's first
                // sample.
                recordFile.addMarker(value - startOffset);
            }
            ecgBeatIndex = nIndex + 1;

            // Beats have their own cursor, moved to one past the last beat returned; beats with
            // type 0 are skipped and the others are shifted by startOffset.
            ecgProcessor.readBeats(beatIndex, nIndex, beatList);
            if (beatList.size() > 0) {
                SignalDataProcessor.Beat beat = (SignalDataProcessor.Beat) beatList.get(beatList.size() - 1);
                beatIndex = beat.position + 1;
                for (Object o : beatList) {
                    SignalDataProcessor.Beat b = (SignalDataProcessor.Beat) o;
                    if (b.beatType != 0) {
                        recordFile.addBeat(new SignalDataProcessor.Beat(b.position - startOffset, b.beatType));
                    }
                }
            }
        }

        // write power info
        recordFile.writeVoltages(new int[]{ (int) (ecgProcessor.getBatteryStatus().voltage * 1000) }, ecgProcessor.getDuration() / 10000, 1);

        // write electrodes info
        int secondIndex = ecgWrittenIndex / recordFile.getSampleRate();
        // Starts at the second matching the samples already written (5000 samples at 500 Hz is
        // second 10) and copies up to the end of the stream, at most 500 seconds per call.
        int secondCount = ecgProcessor.getDuration() / 1000 - secondIndex;
        int eCount = ecgProcessor.copyElectrodesStatus(secondIndex, electrodesBuffer, Math.min(secondCount, electrodesBuffer.length));
        recordFile.writeElectrodes(electrodesBuffer, secondIndex, eCount);

        // write ecg samples
        int channelCount = Math.min(ecgBuffers.size(), ecgProcessor.getChannelCount());
        while (ecgWrittenIndex < ecgProcessor.getSampleTotal()) {
            // Chunks are at most 1000 samples, matching the size of each ecgBuffers array.
            int sCount = Math.min(ecgProcessor.getSampleTotal() - ecgWrittenIndex, 1000);

            for (int j = 0; j < channelCount; j++) {
                ecgProcessor.copyEcgChannel(ecgWrittenIndex, j, (int[]) ecgBuffers.get(j), sCount);
            }
            recordFile.writeEcgSamples(ecgBuffers, ecgWrittenIndex, sCount);
            // File length in ms is sampleTotal * 1000 / sampleRate, so 30000 samples at 500 Hz is
            // 60000; once it reaches fileDuration, the recording stops with status 6 and the
            // method returns without advancing the index.
            if (recordFile.getSampleTotal() * 1000L / recordFile.getSampleRate() >= fileDuration) {
                stopRecording(6);
                return;
            }
            ecgWrittenIndex += sCount;
        }
    }

    /**
     * Lets the anonymous location callback read the field when a fix arrives, so a fix that comes
     * after the file reference was cleared is dropped.
     */
    static RecordFile getRecordFile(FileRecorder processor) {
        return processor.recordFile;
    }

    /**
     * durationMs is the requested recording length; historyMs is how much already-buffered stream
     * to put before the current moment. Any exception from file creation is reported as an error
     * and the state stays idle.
     */
    private void startRecording(int durationMs, int historyMs) {
        Log.v(TAG, "StartRecording " + durationMs + " " + historyMs);

        try {
            if (false) {
                throw new IOException();
            }
            if (false) {
                throw (BioSignalExContainerStructs.FileCorruptedException) null;
            }
            // prepare buffers
            int recordingMode = ecgProcessor.getRecordingMode();
            int channelCount = ecgProcessor.getChannelCount();
            int sampleRate = ecgProcessor.getSampleRate();
            float gain = ecgProcessor.getVoltageScale();

            // Buffers are rebuilt for each recording because the channel count can differ between
            // recordings.
            ecgBuffers.clear();
            for (int i = 0; i < channelCount; i++) {
                ecgBuffers.add(new int[1000]);
            }

            // create file
            recordFile = new BseRecordFile(context, AppUtils.createDocumentUri(context, AppUtils.generateUniqueName(".bse")).toString(), 65280);

            // Whenever a usable location arrives, even after recording has begun, it is stored in
            // the file's additional info.
            BestLocationListener locationListener = new BestLocationListener(new BestLocationListener.LocationCallback() {
                @Override
                public void onBestLocation(Location location) {
                    if (location == null) {
                        return;
                    }
                    RecordFile file = getRecordFile(FileRecorder.this);
                    if (file == null) {
                        return;
                    }
                    SimpleLocationInfo li = new SimpleLocationInfo(location);
                    file.getAdditionalInfo().setLocation(li);
                }
            });
            // The last known GPS and network fixes are offered first, then one fresh update is
            // requested from the best fine-accuracy provider on the calling thread's looper.
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationListener.onNewLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationListener.onNewLocation(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    String bestProvider = lm.getBestProvider(criteria, false);
                    if (bestProvider != null) {
                        lm.requestSingleUpdate(bestProvider, locationListener, Looper.myLooper());
                    }
                }
            }

            // fill record info
            recordFile.getAdditionalInfo().setRecordId(System.currentTimeMillis());
            recordFile.setPatientCode(ecgProcessor.getGain());
            recordFile.setPulse(ecgProcessor.getPulse());
            recordFile.setChannelCount(channelCount);
            recordFile.setSampleRate(sampleRate);
            recordFile.setGain(gain);
            recordFile.setMode2(recordingMode);
            // Record type is 1 for recording mode 2 and 0 for every other mode.
            recordFile.setRecordType(recordingMode == 2 ? 1 : 0);
            recordFile.setFlagT(ecgProcessor.isFlagT());
            recordFile.setEcgIncluded(ecgProcessor.isEcgConnected());
            recordFile.setBikeIncluded(bikeProcessor.hasBikeData());
            recordFile.setRecordTime(Calendar.getInstance().getTime());
            recordFile.getAdditionalInfo().setStartCode(startCode);
            recordFile.getAdditionalInfo().setRecorderModel(recorderModel);
            recordFile.getAdditionalInfo().setRecorderSerialNo(recorderSerialNo);
            recordFile.getAdditionalInfo().setRecorderFwVersionCode(firmwareVersion);
            recordFile.setPatientInfo(patientInfo);
            recordFile.getAdditionalInfo().setRecordPriority(priority);

            // initialize indexes
            int position = Math.max(ecgProcessor.getDuration() - historyMs, 0);
            startOffset = position;
            // History is converted to samples: 10000 ms at 500 Hz moves the index back by 5000
            // samples.
            ecgWrittenIndex = Math.max(ecgProcessor.getSampleTotal() - (int) (historyMs * sampleRate / 1000L), 0);
            ecgBeatIndex = position;
            beatIndex = position;

            // Part of the history the stream does not have yet; with history 30000 and 20000 ms
            // buffered it is 10000, so durationMs 60000 gives fileDuration 50000, a specified
            // duration of 80 s and a deadline 20000 ms before now.
            int missingHistoryMs = Math.max(historyMs - (int) (ecgProcessor.getSampleTotal() * 1000L / sampleRate), 0);
            fileDuration = durationMs - missingHistoryMs;
            recordFile.getAdditionalInfo().setSpecifiedDuration((fileDuration + historyMs) / 1000);
            deadline = System.currentTimeMillis() - historyMs + missingHistoryMs;
            Log.e(TAG, "StartRecording " + fileDuration + " " + historyMs + " " + missingHistoryMs + " " + ecgWrittenIndex + " " + ecgProcessor.getSampleTotal());

            // initialize bike indexes
            bikeStartIndex = Math.max((bikeProcessor.getDuration() - historyMs) / 1000, 0);
            bikeWrittenIndex = bikeStartIndex;

            // With faulty electrodes and a required bike, the code waits up to 30 s, checking
            // every second; checkStartDeadline then replaces the history indexes set above.
            if (isBikeWaitNeeded()) {
                deadline = System.currentTimeMillis() + 30 * 1000;

                workerThread.sendMessageDelayed(10724, 1000);
                recordingState = 10723;
            } else {
                // The first write runs one second later and reschedules itself; the stop message
                // carries status 6 and is delayed by fileDuration.
                workerThread.sendMessageDelayed(10723, 1000);
                recordingState = 10721;

                // start file count down
                workerThread.sendMessageDelayed(10722, 6, 0, null, fileDuration);
            }
        } catch (IOException | BioSignalExContainerStructs.FileCorruptedException e) {
            Log.e(TAG, "Error create file!");
            e.printStackTrace();
            // The state is reset to idle, and the sendState below still runs, so the UI gets a
            // state message on both paths.
            recordingState = 10720;
            sendError(context.getString(R.string.record_file_create_error_pattern, e.getLocalizedMessage()));
        }
        sendState(null);
    }

    /**
     * Does nothing when idle, so a second stop, such as the countdown after the sample limit
     * already stopped the recording, finishes the file only once. Pending write and wait messages
     * end on their own because they check the state.
     */
    private void stopRecording(int stopStatus) {
        Log.v(TAG, "StopRecording");
        if (recordingState == 10720) {
            Log.v(TAG, "mRecordingState == RECORDING_STATE_NONE");
            return;
        }
        workerThread.removeMessages(10722);
        workerThread.removeMessages(10721);

        recordingState = 10720;
        // Unregisters from both communicators so the processors stop serving this recorder.
        communicator.unregisterStreamClient(this);
        if (streamCommunicator != null) {
            streamCommunicator.unregisterStreamClient(this);
        }

        String fileName = "";
        long recordId = -1;
        int duration = -1;

        if (recordFile != null) {
            fileName = recordFile.getFileName();
            recordFile.getAdditionalInfo().setStopStatus(stopStatus);
            recordFile.setBikeParameters(bikeProcessor.getParameters());
            // For a bike processor of the Kettler type, getBeats returns its blood pressure
            // entries; they are written with the first bike second as the start index.
            recordFile.writeBeatPositions(bikeProcessor.getBeats(), bikeStartIndex);
            recordFile.flush();
            duration = recordFile.getDuration();

            // Files whose reported duration reaches 9000 are closed and imported, and the archive
            // returns a record id; shorter ones are closed, deleted and reported as too short, and
            // the name is cleared.
            if (recordFile.getDuration() >= 9000) {
                recordFile.close();
                recordId = ArchiveImporter.importFile(context, fileName, true);

                // The export reopens the saved file and converts it into the Downloads folder;
                // failures are only logged and do not affect the import.
                if (exportToFaz) {
                    try {
                        if (false) {
                            throw (BioSignalExContainerStructs.FileCorruptedException) null;
                        }
                        RecordFile recordFile = RecordFileUtils.openRecordFile(context, fileName);
                        File outFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "faz_export" + ".faz");
                        exportPath = outFile.getAbsolutePath();
                        FazagrafConverter.export(recordFile, new FileOutputStream(outFile));
                        recordFile.close();
                    } catch (IOException | BioSignalExContainerStructs.FileCorruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                recordFile.close();
                recordFile = null;
                boolean delete = AppUtils.deleteFile(context, fileName);
                if (!delete) {
                    Log.e(TAG, "doStopRecording error delete");
                }
                fileName = "";
                sendError(context.getString(R.string.record_too_short_file));
            }
        }

        // Results are stored for the getters before the state is sent; the bundle carries an empty
        // name and id -1 when no file was kept.
        recordFileName = fileName;
        this.storedSampleCount = duration;
        this.recordId = recordId;
        Bundle bundle = new Bundle();
        bundle.putString("RECORD_FILE_NAME", recordFileName);
        bundle.putLong("RECORD_ID", this.recordId);
        sendState(bundle);

        // Status 2 comes from an expired electrode wait; with no file kept, it is reported as a
        // cancellation.
        if (stopStatus == 2 &&
                TextUtils.isEmpty(fileName)) {
            sendError(context.getString(R.string.record_cancelled));
        }
    }

    /**
     * Returns true to keep the once-per-second polling going. When the 30 s limit passes, it stops
     * with status 2. When the electrodes become acceptable, it starts from the current stream end
     * with no history and returns false.
     */
    private boolean checkStartDeadline() {
        long currentTimeMillis = deadline - System.currentTimeMillis();
        if (currentTimeMillis <= 0) {
            stopRecording(2);
            return false;
        }

        if (!isBikeWaitNeeded()) {
            deadline = System.currentTimeMillis();

            // initialize indexes
            int position = Math.max(ecgProcessor.getDuration(), 0);
            // History is dropped: every cursor jumps to the current end of the stream, so the file
            // starts at this moment.
            startOffset = position;
            ecgWrittenIndex = Math.max(ecgProcessor.getSampleTotal(), 0);
            ecgBeatIndex = position;
            beatIndex = position;

            workerThread.sendMessageDelayed(10723, 1000);
            recordingState = 10721;

            // start file count down
            workerThread.sendMessageDelayed(10722, 6, 0, null, fileDuration);

            sendState(null);
            return false;
        }
        return true;
    }

    /**
     * Sends message 10725 with the text; it is dropped when no handler has been set.
     */
    private void sendError(String message) {
        if (handler == null) {
            return;
        }
        Message uiMessage = handler.obtainMessage(10725);
        Bundle bundle = new Bundle();
        bundle.putString("RECORD_ERROR_MESSAGE", message);
        uiMessage.setData(bundle);
        uiMessage.sendToTarget();
    }

    /**
     * Sends message 10724 with the current recordingState, plus any given values and the extras.
     */
    private void sendState(Bundle bundle) {
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(10724);
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("RECORDING_STATE", recordingState);
        bundle.putAll(extras);
        message.setData(bundle);
        message.sendToTarget();
    }


    public void setStartCode(int startCode) {
        this.startCode = startCode;
    }

    /**
     * Ignored unless idle. A negative startOffsetMs posts the start with -startOffsetMs as the
     * delay and no history (-5000 starts after 5 s), and sets the waiting state. Otherwise
     * startOffsetMs is used at once as the history length.
     */
    public void start(int durationMs, int startOffsetMs) {
        if (recordingState != 10720) {
            return;
        }
        ecgProcessor = communicator.registerStreamClient(this);
        if (ecgProcessor == null) {
            Log.e(TAG, "mEcgDataProcessor == null");
            return;
        }
        if (streamCommunicator == null) {
            bikeProcessor = ecgProcessor;
        } else {
            bikeProcessor = streamCommunicator.registerStreamClient(this);
            if (bikeProcessor == null) {
                Log.e(TAG, "mBikeDataProcessor == null");
                // The ECG registration is undone so a failed start leaves nothing registered.
                communicator.unregisterStreamClient(this);
                return;
            }
        }

        if (startOffsetMs < 0) {
            deadline = System.currentTimeMillis() - startOffsetMs;
            workerThread.sendMessageDelayed(10721, durationMs, 0, null, -startOffsetMs);
            recordingState = 10722;
            sendState(null);
        } else {
            workerThread.sendMessage(10721, durationMs, startOffsetMs, null);
        }
    }

    /**
     * Status 4 marks a user stop; the worker writes the remaining data before finishing the file.
     */
    public void stop() {
        workerThread.sendMessage(10722, 4, 0, null);
    }


    /**
     * For start, arg1 is the duration and arg2 the history; for stop, arg1 is the stop status.
     */
    @Override
    public void handleMessage2(Message msg) {
        switch (msg.what) {
            case 10721:
                startRecording(msg.arg1, msg.arg2);
                break;

            case 10722:
                writeEcgData();
                stopRecording(msg.arg1);
                break;

            case 10723:
                if (recordingState == 10721) {
                    writeEcgData();
                    // Reschedules itself every second only while recording, so a stop ends the
                    // loop.
                    workerThread.sendMessageDelayed(10723, 1000);
                }
                break;

            case 10724:
                if (recordingState == 10723) {
                    if (checkStartDeadline()) {
                        workerThread.sendMessageDelayed(10724, 1000);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Closes and drops the file without flushing, importing or deleting it.
     */
    public void closeRecordFile() {
        if (recordFile != null) {
            recordFile.close();
            recordFile = null;
        }
    }

    public String getExportPath() {
        return exportPath;
    }

    public String getFileName() {
        return recordFileName;
    }

    public long getFileDuration() {
        return fileDuration;
    }

    public long getRecordId() {
        return recordId;
    }

    public int getStopStatus() {
        return storedSampleCount;
    }

    public long getDeadline() {
        return deadline;
    }

    public void quitWorker() {
        Log.v(TAG, "mWorkerThread.quit();");
        workerThread.quit();
    }

    public int getRecordingState() {
        return recordingState;
    }

    public void setExportToFaz(boolean exportToFaz) {
        this.exportToFaz = exportToFaz;
    }

    /**
     * Must be set before start for bike data to come from a second stream instead of the ECG
     * processor.
     */
    public void setCommunicator(StreamCommunicator secondCommunicator) {
        this.streamCommunicator = secondCommunicator;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setBikeRequired(boolean bikeRequired) {
        this.bikeRequired = bikeRequired;

    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setPatientInfo(PatientInfo patientInfo) {
        this.patientInfo = patientInfo;
    }

    public void setPriority(int recordPriority) {
        this.priority = recordPriority;
    }
}

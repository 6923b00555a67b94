/*
 * Runs one recorder connection for a device service. It builds a Communicator from the stored
 * communicator mode and relays that communicator's Handler events to service clients as Messages
 * carrying its manager id. It also carries out client requests that arrive through processMessage.
 * Device address, transport mode, model and serial are kept in a SharedPreferences file for this
 * manager, while stream-server and startup flags live in the default preferences. Writes to either
 * file come back through onSharedPreferenceChanged, which rebuilds the communicator or the stream
 * server. Connect attempts pass through a TaskQueue, and delayed retries go through delayHandler
 * every 3 seconds while anything still needs the device.
 */
package com.dalvevan.telecardian.client.controllers.service;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile;
import com.dalvevan.telecardian.client.controllers.FileRecorder;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.controllers.communication.Communicator;
import com.dalvevan.telecardian.client.controllers.communication.KettlerCommunicator;
import com.dalvevan.telecardian.client.controllers.communication.StreamCommunicator;
import com.dalvevan.telecardian.client.controllers.communication.TcCommunicator;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporter;
import com.dalvevan.telecardian.client.controllers.net.TcpCommunicator;
import com.dalvevan.telecardian.client.controllers.net.TcpSignalStreamServer;
import com.dalvevan.telecardian.client.models.BatteryStatus;
import com.dalvevan.telecardian.client.models.DeviceInfo;
import com.dalvevan.telecardian.client.models.DeviceRecordingState;
import com.dalvevan.telecardian.client.models.DeviceSettings;
import com.dalvevan.telecardian.client.models.EcgConfiguration;
import com.dalvevan.telecardian.client.models.InvParams;
import com.dalvevan.telecardian.client.models.Parameters;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.ProgressInfo;
import com.dalvevan.telecardian.client.models.RecorderInfo;
import com.dalvevan.telecardian.client.models.SyncFileInfo;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.models.structs.BioSignalExContainerStructs;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.utils.FileUtils;
import com.dalvevan.utils.TaskQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import loader.ArchiveLoader;

/**
 * Listens to both preference files it registers with in the constructor, so keys from either file
 * reach onSharedPreferenceChanged.
 */
public class RecorderCommunicatorManager implements StreamClientCommunicatorManager,
    CommunicatorManagerInterface,
    SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String TAG = "RecorderCommunicatorManager";

  /**
   * Used to reach clients, to show or remove foreground notifications by id, and to look up other
   * managers by id in combineWithBike.
   */
  private final DeviceServiceListener serviceListener;
  private final Context context;
  /**
   * settingsPrefs and defaultPrefs both come from PreferenceManager.getDefaultSharedPreferences,
   * so they name the same preference file.
   */
  private final SharedPreferences settingsPrefs;
  private final SharedPreferences defaultPrefs;

  /**
   * Private file named "communicator_manager_" plus managerId, so manager 1 uses
   * communicator_manager_1. It holds the last device address, transport mode, model, serial and
   * the stream server address.
   */
  private final SharedPreferences managerPrefs;
  /**
   * Passed with every client message and notification request. Id 1 also forces communicator mode
   * 4 in initCommunicator.
   */
  private final int managerId;

  /**
   * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
   * creates this manager. Communicators and FileRecorder post their events here.
   */
  private final HandlerClass handler = new HandlerClass(this);

  /**
   * Replaced by setCommunicatorMode and set to null by release.
   */
  private Communicator communicator;

  /**
   * Starts at -1 so the first setCommunicatorMode call with any other mode builds a communicator.
   */
  private int communicatorMode = -1;
  /**
   * Set by request 551 and cleared by 554 and release. It only gates reconnects that are wanted
   * because reconnectClients is non-empty.
   */
  private boolean connecting = true;

  /**
   * Holds tokens from 556 requests and waitFilesToken. Being a set, a token added twice is removed
   * by a single stopReconnect.
   */
  private final Set reconnectClients = new HashSet();
  /**
   * Holds connect and client-registration tasks until a 571 request runs them in processMessage.
   */
  private final TaskQueue taskQueue = new TaskQueue();

  /**
   * Non-null from startRecording until recordingStateChanged handles state 10720.
   */
  private FileRecorder fileRecorder;
  /**
   * Non-null while the stream server is enabled. Its presence alone keeps scheduleReconnect
   * retrying.
   */
  private TcpSignalStreamServer streamServer;
  /**
   * Set by combineWithBike to the bike manager, or to this manager when none is found. While it is
   * non-null, finished records are not uploaded in case 10724.
   */
  private RecorderCommunicatorManager combinedManager;
  /**
   * Taken from the device's ecgConfiguration in applyOperationMode and set to 1 by
   * resetOperationMode.
   */
  private int operationMode;

  /**
   * Key that startWaitFiles and stopWaitFiles add to and remove from reconnectClients.
   */
  private final Object waitFilesToken = new Object();
  /**
   * Ensures message 338 goes to clients at most once per sync, until 10562 resets it.
   */
  private boolean fileReceiveNotified;
  /**
   * SyncFileInfo entries received with 10562, indexed by ProgressInfo.filePos in 10564.
   */
  private ArrayList syncFiles;
  /**
   * Patient chosen by a client through request 338 for received files that carry no patient name.
   */
  private PatientInfo syncPatient;
  private boolean syncEndReceived;
  /**
   * Patient last read from device parameters in updatePatientInfo. The archive listener compares
   * it with the app's default patient.
   */
  private PatientInfo currentPatient;

  /**
   * Watches the archive's patient_id and doctor_id columns so a patient change made in the app can
   * be pushed to the device.
   */
  private final ArchiveLoader archiveLoader;

  /**
   * On each load, compares the device's patient with the app's default patient. If they differ and
   * the device is in state 5, a locked recorder (on study or in Holter state) makes clients
   * receive 10567 with the default patient, and the archive is rewritten from the device.
   * Otherwise the default patient is applied to the device.
   */
  private final Loader.OnLoadCompleteListener patientChangeListener = new Loader.OnLoadCompleteListener() {
    @Override
    public void onLoadComplete(Loader loader, Object data) {
      Cursor cursor = (Cursor) data;

      // sync patient to device
      PatientInfo defaultPatient = AppUtils.getDefaultPatientInfo(context);
      // sameText counts null and empty as equal. A null birthdate on the device skips the
      // birthdate comparison, so it alone never triggers a sync.
      if (currentPatient != null && (
              !sameText(currentPatient.name, defaultPatient.name) ||
                      !sameText(currentPatient.doctor, defaultPatient.doctor) ||
                      (currentPatient.birthdate != null &&
                              !currentPatient.birthdate.equals(defaultPatient.birthdate))
      )) {
        StreamCommunicator streamCommunicator = getStreamCommunicator();
        if (streamCommunicator != null && streamCommunicator.getConnectState() == 5) {
          if (isRecorderOnStudy(streamCommunicator.getParameters()) ||
                  isHolterState(streamCommunicator.getRecordingState())) {
            // 10567 carries the patient the app wanted, wrapped as PatientServiceInfo, so clients
            // can report that the change was refused.
            Message msg = Message.obtain(null, 10567);
            Bundle dataBundle = new Bundle();
            dataBundle.putSerializable("PATIENT_INFO", new PatientServiceInfo(defaultPatient));
            msg.setData(dataBundle);

            sendClient(msg, null);

            // revert patient change when it is locked
            updatePatientInfo(streamCommunicator.getParameters());
          } else {
            streamCommunicator.applyPatientInfo(defaultPatient);
          }
        }
      }
    }
  };

  /**
   * Plain Handler on the constructing thread's looper, carrying delayedConnect and
   * waitConnectTask.
   */
  private final Handler delayHandler = new Handler();
  /**
   * Runs 3 seconds after scheduleReconnect. It reconnects only if the communicator is in state 0
   * and a stored address exists, and uses the stored transport mode with it.
   */
  private final Runnable delayedConnect = new Runnable() {
    @Override
    public void run() {
      if (communicator != null && communicator.getConnectState() == 0) {

        String lastDeviceAddress = managerPrefs.getString("last_device_address", "");
        int lastDeviceTransportMode = managerPrefs.getInt("last_device_transport_mode", 0);
        Log.e(TAG, "delayed mRegCommunicator.connect " + lastDeviceAddress);
        if (!TextUtils.isEmpty(lastDeviceAddress)) {
          communicator.connect(lastDeviceAddress, lastDeviceTransportMode);
        }
      }

    }
  };

  /**
   * Polls every 100 ms until the communicator reaches state 0, for example after unpair stopped
   * it. It then pauses the delayHandler thread for 500 ms and queues a connect attempt.
   */
  private final Runnable waitConnectTask = new Runnable() {
    @Override
    public void run() {
      // wait connect state none then start connecting
      if (communicator.getConnectState() == 0) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          // interrupted
        }

        queueConnectAttempt();
      } else {
        // Removing before reposting keeps at most one pending copy of this task.
        delayHandler.removeCallbacks(waitConnectTask);
        delayHandler.postDelayed(waitConnectTask, 100);
      }
    }
  };

  /**
   * Preferences and listeners are set up before initCommunicator runs, because setCommunicatorMode
   * reads managerPrefs and defaultPrefs, attaches the handler and messages clients through
   * serviceListener. The archive loader starts with listener id 10.
   */
  RecorderCommunicatorManager(Context context, DeviceServiceListener serviceListener,
                              int managerId) {
    Log.i(TAG, "RecorderCommunicatorManager Created");
    this.context = context;
    // Mode 0 is Context.MODE_PRIVATE.
    managerPrefs = context.getSharedPreferences("communicator_manager_" + managerId,
        0);
    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    this.managerId = managerId;
    this.serviceListener = serviceListener;

    managerPrefs.registerOnSharedPreferenceChangeListener(this);
    settingsPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    settingsPrefs.registerOnSharedPreferenceChangeListener(this);

    archiveLoader = new ArchiveLoader(context, Archive.Defaults.CONTENT_URI,
        new String[]{"patient_id", "doctor_id"},
        null, null, null);
    archiveLoader.registerListener(10, patientChangeListener);
    archiveLoader.startLoading();

    initCommunicator();
  }

  /**
   * Treats null and "" as the same text, so sameText(null, "") is true, while sameText("A", "a")
   * is false.
   */
  private static boolean sameText(String str1, String str2) {
    return TextUtils.equals(str1, str2) || (TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2));
  }

  /**
   * A null state counts as not Holter.
   */
  private static boolean isHolterState(DeviceRecordingState recordingState) {
    return recordingState != null ? recordingState.onHolterInv() : false;
  }

  /**
   * Null parameters or null invParams count as not on study.
   */
  private static boolean isRecorderOnStudy(Parameters params) {
    return params != null && params.invParams != null ? params.invParams.isRecorderOnStudy() : false;
  }

  /**
   * Casts the manager found under bikeId to this class. When both sides have stream communicators,
   * the bike stream is given the ECG stream's data processor, so both feed one processor.
   */
  private void combineWithBike(int bikeId) {
    RecorderCommunicatorManager managerBike = (RecorderCommunicatorManager) serviceListener.getManager(bikeId);
    if (managerBike != null) {
      combinedManager = managerBike;
      StreamCommunicator streamBike = managerBike.getStreamCommunicator();
      StreamCommunicator streamEcg = getStreamCommunicator();
      if (streamBike != null && streamEcg != null) {
        streamBike.applyDataProcessor(streamEcg.getDataProcessor());
      }
    } else {
      Log.e(TAG, "combineBike managerBike null");
      // Falling back to this still leaves combinedManager non-null, so uploads in 10724 stay
      // suppressed and startRecording attaches this manager's own stream.
      combinedManager = this;
    }
  }

  /**
   * Despite the method name, the value stored is communicatorMode under COMMUNICATOR_MODE.
   * ensureBundle supplies a new 570 message when msg is null.
   */
  private Message addOperationMode(Message msg) {
    msg = ensureBundle(msg);
    msg.getData().putInt("COMMUNICATOR_MODE", communicatorMode);
    return msg;
  }

  /**
   * Returns msg unchanged, possibly null, when there is no communicator. sendClient then logs and
   * drops a null message.
   */
  private Message addConnectInfo(Message msg) {
    if (communicator == null) {
      return msg;
    }
    msg = ensureBundle(msg);
    Bundle data = msg.getData();
    data.putInt("CONNECT_STATE", communicator.getConnectState());
    // Address, model and serial come from managerPrefs, so after unpair clients receive empty
    // strings.
    data.putString("DEVICE_ADDRESS",
        managerPrefs.getString("last_device_address", ""));
    data.putString("DEVICE_MODEL",
        managerPrefs.getString("last_device_model", ""));
    data.putString("DEVICE_SERIAL",
        managerPrefs.getString("last_device_serial", ""));
    return msg;
  }

  /**
   * Adds nothing, and may return null, when the communicator is not a StreamCommunicator.
   */
  private Message addConnectState(Message msg) {
    StreamCommunicator streamCommunicator = getStreamCommunicator();
    if (streamCommunicator != null) {
      msg = ensureBundle(msg);
      msg.getData().putInt("COMMUNICATOR_STATE", streamCommunicator.getState());
    }
    return msg;
  }

  /**
   * Puts the current syncFiles list, which may be null, under FILES_SYNC_LIST. Callers pass
   * messages that are already non-null.
   */
  private void addSyncList(Message msg) {
    msg = ensureBundle(msg);
    msg.getData().putSerializable("FILES_SYNC_LIST", syncFiles);
  }

  /**
   * Handles events posted to handler by the communicator and FileRecorder. Every branch returns
   * true, so HandlerClass never calls super.handleMessage a second time. Unknown codes are
   * forwarded to clients as copies.
   */
  private boolean handleCommunicatorMessage(Message msg) {
    switch (msg.what) {
      // Shows the record error text to the user and then treats arg1 as a connect state, like 210.
      case 10725:
        String message = msg.getData().getString("RECORD_ERROR_MESSAGE");
        AppUtils.sendServiceMessage(context, message);
        // falls through to connect state handling
      case 210:
        Log.d(TAG, "MESSAGE_CONNECT_STATE_CHANGE " + msg.arg1);
        // State 5 stores the connected address and transport mode. State 0 removes sync
        // notification 193, ends any sync and may schedule a reconnect.
        switch (msg.arg1) {
          case 5:
            if (communicator != null) {
              String address = communicator.getDeviceAddress();
              if (!TextUtils.isEmpty(address)) {
                saveBtAddress(address, communicator.getTransportMode());
              } else {
                Log.e(TAG, "address empty " + address);
              }
              Log.v(TAG, "STATE_CONNECTED");
            }
            break;

          case 0:
            serviceListener.removeForegroundNotification(193);

            resetSyncFiles();

            scheduleReconnect();
            break;
        }

        // Every connect-state change, whatever arg1 is, sends fresh connect info to clients.
        sendClient(addConnectInfo(null), null);
        return true;

      // The address is stored again for these two codes. A copy is forwarded because the Looper
      // recycles the original message after handleMessage returns.
      case 10553:
      case 10554:
        String deviceAddress = communicator.getDeviceAddress();
        if (!TextUtils.isEmpty(deviceAddress)) {
          saveBtAddress(deviceAddress, communicator.getTransportMode());
        }
        sendClient(Message.obtain(msg), null);
        return true;

      // Device parameters arrived. Model and serial are saved, the operation mode is taken from
      // the ECG configuration, and the device patient is written into the archive before clients
      // get the connect info with the parameters.
      case 10552:
        Message clientMsg = addConnectInfo(null);
        addParameters(clientMsg);
        if (getStreamCommunicator() != null && getStreamCommunicator().getParameters() != null) {
          saveDevInfo(getStreamCommunicator().getParameters());

          applyOperationMode(getStreamCommunicator().getParameters());
          updatePatientInfo(getStreamCommunicator().getParameters());
        }

        sendClient(clientMsg, null);
        return true;

      case 10561:
        sendClient(addRecordingState(null), null);
        return true;

      // Recorder events 10 to 13 are shown to the user as text. Any other event code is forwarded
      // to clients.
      case 10560:
        switch (msg.arg1) {
          case 10:
            AppUtils.sendServiceMessage(context, context.getString(R.string.recorder_event_10));
            break;
          case 11:
            AppUtils.sendServiceMessage(context, context.getString(R.string.recorder_event_11));
            break;
          case 12:
            AppUtils.sendServiceMessage(context, context.getString(R.string.recorder_event_12));
            break;
          case 13:
            AppUtils.sendServiceMessage(context, context.getString(R.string.recorder_event_13));
            break;

          default:
            sendClient(Message.obtain(msg), null);
        }

        return true;

      // Recording state report from FileRecorder, with record id, new state and the recording
      // parameters.
      case 10724:
        Bundle data = msg.getData();
        long recordId = data.getLong("RECORD_ID");
        int recordingState = data.getInt("RECORDING_STATE");
        RecordServiceParam param = (RecordServiceParam) data.getSerializable("RECORD_PARAM");
        // upload the finished record when requested by the recording parameters
        if (recordingState == 10720 && combinedManager == null && recordId >= 0L) {
          // SEND_TYPE is a bit set: 1 for uploadTc, 4 for uploadEmail, 8 for uploadProcessing and
          // 2 for uploadDrive. For example, uploadTc with uploadDrive gives 1 | 2 = 3.
          int sendType = param != null && param.uploadTc ? 1 : 0;
          boolean uploadEmail = param != null && param.uploadEmail;
          String sendAddress = param != null ? param.sendAddress : "";
          if (uploadEmail) {
            sendType |= 4;
          }
          if (param != null && param.uploadProcessing) {
            // The processing bit needs the recorder's stop status to reach the resource minimum
            // less 1000. A minimum of 30000 gives a threshold of 29000.
            int minLength = context.getResources().getInteger(R.integer.cardiolyse_min_length_milli);
            if (fileRecorder.getStopStatus() >= minLength - 1000) {
              sendType |= 8;
            }
          }
          if (param != null && param.uploadDrive) {
            sendType |= 2;
          }
          if (sendType > 0) {
            Intent uploadIntent = new Intent(context, UploadService.class);
            uploadIntent.putExtra("SEND_ADDRESS", sendAddress);
            uploadIntent.putExtra("SEND_TYPE", sendType);
            uploadIntent.putExtra("UPLOAD_RECS", new long[]{recordId});
            ContextCompat.startForegroundService(context, uploadIntent);
          }
        }
        // Runs after the upload decision because recordingStateChanged sets fileRecorder to null,
        // and getStopStatus above needs it.
        recordingStateChanged(recordingState);
        return true;

      // A data stream error stops the communicator. Any resulting connect-state report then passes
      // through case 210.
      case 10558:
        Log.e(TAG, "MESSAGE_DATA_STREAM_ERROR");
        if (communicator != null) {
          communicator.stop();
        }
        return true;

      case 10559:
        sendClient(addBatteryStatus(null), null);
        return true;

      case 290:
        Log.w(TAG, "MESSAGE_COMMUNICATOR_STATE_CHANGE");
        sendClient(addConnectState(null), null);
        return true;

      // A new sync begins. The list is taken from msg.obj, both flags are reset, and the list goes
      // out as 570 with msg.replyTo passed along.
      case 10562:
        Log.i(TAG, "handleMessage MESSAGE_START_FILE_RECEIVE");
        syncFiles = (ArrayList) msg.obj;
        syncEndReceived = false;

        fileReceiveNotified = false;

        Message syncListMsg = Message.obtain(null, 570);
        addSyncList(syncListMsg);
        sendClient(syncListMsg, msg.replyTo);

        // Notification 193 and the 10562 broadcast are sent only when the list has entries.
        if (!syncFiles.isEmpty()) {
          serviceListener.handleNotificationRequest(193, managerId, null);
          sendClient(Message.obtain(null, 10562), null);
        }
        return true;

      case 10564:
        Log.i(TAG, "handleMessage MESSAGE_FILE_RECEIVE_PROGRESS");
        // import the received file and update the sync list

        ProgressInfo info = (ProgressInfo) msg.obj;
        int pos = info.filePos;
        SyncFileInfo fileInfo = info.fileInfo;
        // A progress report without a file is neither stored nor forwarded.
        if (fileInfo == null) {
          return true;
        }

        if (fileInfo.received) {
          // Only the first file that needs a patient during a sync sends 338 to clients. Every
          // other outcome except a failed import calls onFileImported. The flag is reset by 10562.
          boolean imported = importReceivedFile(fileInfo);
          if (!imported && fileInfo.needPatient && !fileReceiveNotified) {
            fileReceiveNotified = true;
            sendClient(Message.obtain(null, 338), null);
          } else if (imported || fileInfo.needPatient) {
            StreamCommunicator streamCommunicator = getStreamCommunicator();
            if (streamCommunicator != null) {
              streamCommunicator.deleteReceivedFiles();
            }
          }
        }

        // A position equal to the list size appends, and one inside the list replaces. With 3
        // entries, pos 3 appends, pos 1 replaces and pos 5 is ignored.
        if (syncFiles != null) {
          if (pos == syncFiles.size()) {
            syncFiles.add(fileInfo);
          } else if (pos >= 0 && pos < syncFiles.size()) {
            syncFiles.set(pos, fileInfo);
          }
        }

        sendClient(Message.obtain(msg), null);
        return true;

      case 10565:
        AppUtils.sendServiceMessage(context, context.getString(R.string.recorder_patient_saved));
        return true;

      // The device signalled the end of sync. checkEndSync decides whether every file is done.
      case 10563:
        serviceListener.removeForegroundNotification(193);

        syncEndReceived = true;
        checkEndSync();
        return true;

      case 10566:
        AppUtils.sendServiceMessage(context, context.getString(R.string.recorder_request_failed));
        return true;

      case 10570:
        AppUtils.sendServiceMessage(context, context.getString(R.string.ecg_start_failed));
        return true;

      // Removes the entry by equality. Removing the last one clears syncPatient and tells clients
      // the sync ended with 10563.
      case 10569:
        SyncFileInfo removedFile = (SyncFileInfo) msg.obj;
        syncFiles.remove(removedFile);
        if (syncFiles.isEmpty()) {
          syncPatient = null;
          sendClient(Message.obtain(null, 10563), null);
        }
        return true;

      case 10568:
        resetSyncFiles();
        return true;

      default:
        sendClient(Message.obtain(msg), null);
        return true;
    }
  }

  /**
   * A null msg becomes a new 570 message, so callers can build replies from null.
   */
  private Message ensureBundle(Message msg) {
    if (msg == null) {
      msg = Message.obtain(null, 570);
    }
    if (msg.getData() == null) {
      msg.setData(new Bundle());
    }
    return msg;
  }

  /**
   * Clears the list in place rather than replacing it, then drops the chosen patient and tells
   * clients the sync ended with 10563.
   */
  private void resetSyncFiles() {
    if (syncFiles != null) {
      syncFiles.clear();
    }
    syncPatient = null;
    sendClient(Message.obtain(null, 10563), null);
  }

  /**
   * Runs client requests. streamCommunicator is read once at the top, so cases that change the
   * communicator still use the one that was current on entry.
   */
  @Override
  public void processMessage(Message msg) {
    StreamCommunicator streamCommunicator = getStreamCommunicator();

    switch (msg.what) {
      case 551:
        // Marks that the client wants a connection, so reconnects driven by reconnectClients are
        // allowed again.
        connecting = true;

        // disconnect if address change
        boolean addressChanged = setConnectAddress(msg);

        // check address is valid
        if (!communicator.isAddressValid()) {
          Log.e(TAG, "RegCommunicator !readyToConnect");
        } else {
          // wait for disconnect before connecting if address changed
          if (addressChanged) {
            delayHandler.removeCallbacks(waitConnectTask);
            delayHandler.postDelayed(waitConnectTask, 100);
          } else {
            // queue connect attempt
            queueConnectAttempt();
          }
        }
        break;

      case 555:
        unpair();
        break;

      case 343:
        // Starts only when no recording is active. With no FileRecorder, getRecordingState reports
        // 10720.
        if (getRecordingState() != 10720) {
          return;
        }
        Bundle dataB = msg.getData();
        RecordServiceParam p = (RecordServiceParam) dataB.getSerializable("RECORD_PARAM");
        if (p == null) {
          return;
        }

        int interval = p.duration;
        int timer = p.preliminary;

        // A negative preliminary counts as 0 when computing the start offset, but start still gets
        // the raw value. For example, duration 60 and preliminary -1 give start(60, -1).
        int timeInSecTo = timer < 0 ? 0 : timer;
        // startRecording stops and replaces any earlier FileRecorder, so every field set below
        // applies to the new one.
        startRecording();
        // Duration plus the clamped preliminary time. For example, duration 60 and preliminary 10
        // give start(70, 10).
        int timeInSecFrom = interval + timeInSecTo;

        if (fileRecorder != null) {
          fileRecorder.setExtras(dataB);
          fileRecorder.setExportToFaz(p.exportToFaz);
          fileRecorder.setStartCode(p.startCode);
          fileRecorder.setPriority(p.priority);
          fileRecorder.setPatientInfo(p.patientInfo);
          fileRecorder.setBikeRequired(p.electrodeControl);

          fileRecorder.start(timeInSecFrom, timer);
        }
        break;

      case 344:
        stopRecording();
        break;

      case 554:
        // Clearing connecting stops reconnects requested through reconnectClients. Turning off the
        // stream server only writes the preference; the listener stops the server.
        connecting = false;
        setStreamServerEnabled(false);
        stopRecording();
        communicator.stop();
        sendClient(addConnectInfo(null), null);
        break;

      case 558:
        // Request 558 shows the waiting notification and adds waitFilesToken to reconnectClients;
        // 349 and 559 both undo it.
        startWaitFiles();
        break;

      case 349:
        stopWaitFiles();
        break;

      case 559:
        stopWaitFiles();
        break;

      case 345:
        dataB = msg.getData();
        if (streamCommunicator != null) {
          // ACTION_CODE and the whole bundle are handed to the stream communicator unchanged.
          streamCommunicator.onAction(dataB.getInt("ACTION_CODE"), dataB);
        }
        break;

      case 346:
        boolean electrodeControl = (Boolean) msg.getData().
            getSerializable("RECORD_ELECTRODE_CONTROL");
        if (fileRecorder != null) {
          fileRecorder.setBikeRequired(electrodeControl);
        }
        break;

      case 556:
        // The CONNECT_CLIENT value is the token; the same value must come with 557 to remove it.
        startReconnect(msg.getData().getSerializable("CONNECT_CLIENT"));
        break;

      case 557:
        stopReconnect(msg.getData().getSerializable("CONNECT_CLIENT"));
        break;

      // Each key is optional and applied only if present, in this order: parameters, ECG
      // configuration, device settings, patient, inv params.
      case 333:
        dataB = msg.getData();
        // apply updated parameters to the communicator
        if (streamCommunicator != null) {
          if (dataB.containsKey("PARAMETERS")) {
            streamCommunicator.applyParameters((Parameters) dataB.getSerializable("PARAMETERS"));
          }
          if (dataB.containsKey("ECG_CONFIGURATION")) {
            streamCommunicator.applyEcgConfiguration((EcgConfiguration) dataB.getSerializable("ECG_CONFIGURATION"));
          }
          if (dataB.containsKey("DEVICE_SETTINGS")) {
            streamCommunicator.applyDeviceSettings((DeviceSettings) dataB.getSerializable("DEVICE_SETTINGS"));
          }
          if (dataB.containsKey("PATIENT_INFO")) {
            streamCommunicator.applyPatientInfo((PatientInfo) dataB.getSerializable("PATIENT_INFO"));
          }
          if (dataB.containsKey("INV_PARAMS")) {
            streamCommunicator.applyInvParams((InvParams) dataB.getSerializable("INV_PARAMS"));
          }
        }
        break;

      case 334:
        if (streamCommunicator != null) {
          streamCommunicator.onConnectNone();
        }
        break;

      case 335:
        sendClient(addBatteryStatus(null), null);
        break;

      // 350 starts the Holter study (delete the old one, start recording), 351 stops it.
      case 350:
        if (streamCommunicator != null) {
          streamCommunicator.onStreamStop();
        }
        break;

      case 351:
        if (streamCommunicator != null) {
          streamCommunicator.onDisconnected();
        }
        break;

      case 352:
        if (streamCommunicator != null) {
          streamCommunicator.onConnectNone();
        }
        break;

      case 337:
        // Replies only with the current sync list, which may be null.
        Message reply = Message.obtain(null, 570);
        addSyncList(reply);
        sendClient(reply, msg.replyTo);
        break;

      case 338:
        dataB = msg.getData();
        // The patient is stored only when the key is present. sendPendingFiles then imports the
        // files that were waiting for it.
        if (dataB.containsKey("FILES_SYNC_PATIENT_INFO")) {
          syncPatient = (PatientInfo) dataB.getSerializable("FILES_SYNC_PATIENT_INFO");
          sendPendingFiles();
        }
        break;

      case 339:
        finishSyncing();
        break;

      // Builds a full status snapshot in one 570 reply: stream server, communicator mode, connect
      // info, parameters, battery, communicator state, recording state and recording times.
      case 540:
        reply = Message.obtain(null, 570);
        addStreamServerInfo(reply);
        addOperationMode(reply);
        addConnectInfo(reply);
        addParameters(reply);
        addBatteryStatus(reply);
        addConnectState(reply);
        addRecordingState(reply);
        addRecordingTimes(reply, getRecordingState());
        sendClient(reply, msg.replyTo);
        break;

      case 541:
        // Only preferences are written here. onSharedPreferenceChanged then reinitialises the
        // communicator or the stream server. A new server address reaches the communicator only
        // when it is a TcpCommunicator.
        dataB = msg.getData();
        if (dataB.containsKey("COMMUNICATOR_MODE")) {
          int mode = dataB.getInt("COMMUNICATOR_MODE");
          defaultPrefs.edit().putInt("communicator_mode", mode).apply();
        }

        if (dataB.containsKey("REMOTE_STREAM_SERVER")) {
          boolean enabled = dataB.getBoolean("REMOTE_STREAM_SERVER");
          setStreamServerEnabled(enabled);
        }
        if (dataB.containsKey("REMOTE_STREAM_SERVER_ADDRESS")) {
          String address = dataB.getString("REMOTE_STREAM_SERVER_ADDRESS");
          managerPrefs.edit().putString("stream_server_address", address).apply();
        }

        break;

      case 341:
        dataB = msg.getData();
        // Asks the device to change mode. The operationMode field changes only when parameters
        // come back through applyOperationMode.
        setOperationMode(dataB.getInt("OPERATION_MODE"));
        break;

      case 353:
        dataB = msg.getData();
        combineWithBike(dataB.getInt("BIKE_ID"));
        break;

      case 571:
        // Runs the connect and registration tasks queued by queueConnectAttempt and
        // registerClient.
        taskQueue.run();
        break;
    }
  }

  /**
   * With no FileRecorder the state is reported as 10720, the state that also ends a recording.
   */
  private int getRecordingState() {
    // return current recording state
    return fileRecorder != null ? fileRecorder.getRecordingState() :
        10720;
  }

  /**
   * Does nothing until a patient with a non-empty name is chosen. Each received file that needs a
   * patient is imported, and 10564 reports its index whatever the import result. checkEndSync runs
   * after every index.
   */
  private void sendPendingFiles() {

    if (syncFiles == null) return;
    if (syncPatient == null || TextUtils.isEmpty(syncPatient.name)) {
      return;
    }

    for (int i = 0; i < syncFiles.size(); i++) {
      SyncFileInfo file = (SyncFileInfo) syncFiles.get(i);

      if (file != null && file.received && file.needPatient) {
        importReceivedFile(file);
        sendClient(Message.obtain(null, 10564,
            new ProgressInfo(i, syncFiles.size(), 0, file, 0, 0)), null);
      }
      checkEndSync();
    }
  }

  /**
   * Opens the received BSE file and fills in a patient from the file or from syncPatient. It gives
   * it a record id, copies it to a new document, deletes the temporary file and imports it into
   * the archive. It returns false, with needPatient set, when no patient name is available, and
   * false when an IOException or FileCorruptedException is caught.
   */
  private boolean importReceivedFile(SyncFileInfo fileInfo) {
    File file = new File(fileInfo.fileName);
    Log.i(TAG, "MESSAGE_RECEIVED_FILE " + file);

    try {
      if (false) {
        throw (BioSignalExContainerStructs.FileCorruptedException) null;
      }

      BseRecordFile rec = new BseRecordFile(context, file.getAbsolutePath(), 1);

      PatientInfo pInfo;
      try {
        pInfo = rec.getPatientInfo();
        if (pInfo == null || TextUtils.isEmpty(pInfo.name)) {
          if (syncPatient == null || TextUtils.isEmpty(syncPatient.name)) {
            fileInfo.needPatient = true;
            // Returning here still closes the record in the finally block and leaves the temporary
            // file in place for a later import.
            return false;
          } else {
            rec.setPatientInfo(syncPatient);
            pInfo = syncPatient;
          }
        }
        fileInfo.needPatient = false;
        fileInfo.patientName = pInfo.name;

        // assign record id if missing
        if (Math.abs(rec.getAdditionalInfo().getRecordId()) < 100L) {
          rec.getAdditionalInfo().setRecordId(System.currentTimeMillis());
        }

        rec.flush();
      } finally {
        rec.close();
      }

      // The copy is made only after rec.close, so the flushed patient and record id are in the
      // copied file.
      Uri uri = AppUtils.createDocumentUri(context, AppUtils.generateUniqueName(".bse"));

      FileUtils.copy(new FileInputStream(file), AppUtils.openOutputStream2(context, uri));

      // The temporary file is deleted only after the copy, and a failed delete is only logged.
      if (!file.delete()) {
        Log.e(TAG, "can't delete temp file " + file.getAbsolutePath());
      }

      long rowId = ArchiveImporter.importFile(context, uri.toString(), false, 1);

      boolean autoUpload;
      int flagsEmail;
      String sendAddress;

      autoUpload = defaultPrefs.getBoolean("auto_upload_tc", context.getResources().getBoolean(R.bool.auto_upload_tc_default));
      boolean emailUpload = defaultPrefs.getBoolean("auto_upload_email", false);
      sendAddress = AppUtils.getSendEmailAddress(context);
      boolean uploadScp = defaultPrefs.getBoolean("auto_upload_processing", true);
      boolean uploadDrive = defaultPrefs.getBoolean("auto_upload_drive", false);
      // Same bit layout as case 10724. auto_upload_processing defaults to true, so the flags are
      // at least 8 and an upload starts unless that preference was turned off.
      flagsEmail = (emailUpload ? 4 : 0) |
              (autoUpload ? 1 : 0) |
              (uploadScp ? 8 : 0) |
              (uploadDrive ? 2 : 0);
      if (flagsEmail > 0) {
        Intent uploadSvrIntent = new Intent(context, UploadService.class);
        uploadSvrIntent.putExtra("SEND_ADDRESS", sendAddress);
        uploadSvrIntent.putExtra("SEND_TYPE", flagsEmail);
        uploadSvrIntent.putExtra("UPLOAD_RECS", new long[]{rowId});
        ContextCompat.startForegroundService(context, uploadSvrIntent);
      }

    } catch (IOException | BioSignalExContainerStructs.FileCorruptedException e) {
      AppUtils.sendServiceMessage(context, "Load file error: " + e.getMessage());
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Posts delayedConnect only for a StreamCommunicator that is not in state 5 and still needed by
   * stream clients, by a running stream server, or by reconnectClients while connecting is true.
   * For example, state 0 with one reconnect token and connecting true schedules a retry.
   */
  private void scheduleReconnect() {
    StreamCommunicator streamCommunicator = getStreamCommunicator();
    if (streamCommunicator == null) {
      return;
    }

    Log.e(TAG, "reconnect getConnectState() " + streamCommunicator.getConnectState());
    if (streamCommunicator.getConnectState() != 5 &&
        (streamCommunicator.getStreamClientCount() != 0 || streamServer != null ||
        (reconnectClients.size() != 0 && connecting))) {
      // Removing before posting restarts the 3-second wait instead of stacking retries.
      delayHandler.removeCallbacks(delayedConnect);
      delayHandler.postDelayed(delayedConnect, 3 * 1000);
    }
  }

  private boolean isStreamServerEnabled() {
    return settingsPrefs.getBoolean("stream_server_enable",
        context.getResources().getBoolean(R.bool.stream_server_enable_default));
  }

  /**
   * Connects unless the communicator supports reconnect and Bluetooth is absent or off.
   * Communicators that do not support reconnect connect whatever the Bluetooth state.
   */
  private boolean connectIfBluetoothReady() {
    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    // check reconnect support and bluetooth state
    boolean ret = !(communicator.supportsReconnect() && (btAdapter == null || !btAdapter.isEnabled()));
    if (ret) {
      communicator.connect();
    }
    return ret;
  }

  /**
   * Registers the client with the stream only under the same Bluetooth condition as
   * connectIfBluetoothReady, and returns that condition.
   */
  private boolean sendToCommunicator(StreamCommunicator streamCommunicator, Object client) {

    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    // check reconnect support and bluetooth state
    boolean ret = !(communicator.supportsReconnect() && (btAdapter == null
        || !btAdapter.isEnabled()));
    if (ret) {
      streamCommunicator.registerStreamClient(client);
    }

    return ret;
  }

  /**
   * Model, serial and firmware come from the connected device's parameters, or default to "", ""
   * and 0 when none are known.
   */
  private void startRecording() {
    Log.v(TAG, "startRecording");
    if (fileRecorder != null) {
      fileRecorder.stop();
      fileRecorder.quitWorker();
    }

    String modelId = "";
    String recorderId = "";
    long fwVersion = 0;

    if (communicator != null) {
      StreamCommunicator streamCommunicator = getStreamCommunicator();
      Parameters parameters = streamCommunicator != null ? streamCommunicator.getParameters() : null;

      RecorderInfo recorderInfo = (parameters == null) ? null : parameters.recorderInfo;
      if (recorderInfo != null) {
        modelId = recorderInfo.getModelIdStr();
        recorderId = recorderInfo.getSerialNoStr();
        fwVersion = recorderInfo.getFwVersionCode();
      }
    }

    fileRecorder = new FileRecorder(context, getStreamCommunicator(),
        modelId, recorderId, fwVersion);

    // When combined with a bike manager, the recorder is also given that manager's stream
    // communicator.
    if (combinedManager != null) {
      StreamCommunicator streamBike = combinedManager.getStreamCommunicator();
      fileRecorder.setCommunicator(streamBike);
    }

    // The shared handler lets the recorder's reports reach handleCommunicatorMessage.
    fileRecorder.setHandler(handler);
  }

  private void startWaitFiles() {
    Log.i(TAG, "startWaitFiles");

    // The notification text depends on whether the communicator is currently in state 5.
    String text = context.getString(
        communicator != null && communicator.getConnectState() == 5 ? R.string.waiting_for_files : R.string.recorder_not_connected);

    serviceListener.handleNotificationRequest(192, managerId, text);
    startReconnect(waitFilesToken);
  }

  private void stopWaitFiles() {
    serviceListener.removeForegroundNotification(192);
    stopReconnect(waitFilesToken);
  }

  /**
   * Returns early without a stream communicator. Otherwise it may queue a connect attempt, then
   * queues the client's registration so it runs through the same task queue.
   */
  @Override
  public void registerClient(Object client) {
    StreamCommunicator streamCommunicator = getStreamCommunicator();
    if (streamCommunicator == null) return;

    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    if (communicator.supportsReconnect() && (btAdapter == null || !btAdapter.isEnabled())) {
      queueConnectAttempt();
    }
    taskQueue.offer(() -> sendToCommunicator(streamCommunicator, client));
  }

  @Override
  public void unregisterClient(Object client) {
    StreamCommunicator streamCommunicator = getStreamCommunicator();
    if (streamCommunicator != null) {
      streamCommunicator.unregisterStreamClient(client);
    }
  }

  /**
   * Clears connecting before anything else, stops recording, cancels pending connect tasks, stops
   * the stream server and its notification, releases the communicator and detaches the archive
   * loader.
   */
  @Override
  public void release() {
    Log.i(TAG, "quit");

    connecting = false;

    stopRecording();

    delayHandler.removeCallbacks(delayedConnect);
    delayHandler.removeCallbacks(waitConnectTask);

    if (streamServer != null) {
      streamServer.stop();
      streamServer = null;
      serviceListener.removeForegroundNotification(191);
    }

    if (communicator != null) {
      communicator.release();
      communicator = null;
    }
    if (archiveLoader != null) {
      archiveLoader.unregisterListener(patientChangeListener);
      archiveLoader.cancelLoad();
      archiveLoader.close();
    }
  }

  @Override
  public SignalDataProcessor getDataProcessor() {
    StreamCommunicator streamCommunicator = getStreamCommunicator();
    return streamCommunicator != null ? streamCommunicator.getDataProcessor() : null;
  }

  /**
   * Only stops the recorder. The instance is kept until recordingStateChanged handles 10720.
   */
  private void stopRecording() {
    Log.v(TAG, "stopRecording");
    if (fileRecorder != null) {
      fileRecorder.stop();
    }
  }

  /**
   * communicator_mode rebuilds the communicator only if the mode actually changed, because
   * setCommunicatorMode ignores equal modes.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if ("stream_server_enable".equals(key)) {
      updateStreamServer();
    } else if ("communicator_mode".equals(key)) {
      initCommunicator();
    } else if ("stream_server_address".equals(key) && communicator instanceof TcpCommunicator) {
      String address = managerPrefs.getString("stream_server_address", "");
      ((TcpCommunicator) communicator).setTcpAddress(address);
      updateStreamServer();
    }
  }

  /**
   * Null parameters, as passed by unpair, store empty model and serial and a DeviceInfo built from
   * null.
   */
  private void saveDevInfo(Parameters params) {
    String model = params != null && params.recorderInfo != null ? params.recorderInfo.getModelIdStr() : "";
    String serial = params != null && params.recorderInfo != null ? params.recorderInfo.getSerialNoStr() : "";

    Log.e(TAG, "saveDevInfo " + model + " " + serial);
    DeviceInfo dInfo = new DeviceInfo(params);
    AppUtils.saveDeviceInfo(context, dInfo);

    SharedPreferences.Editor edit = managerPrefs.edit();
    edit.putString("last_device_model", model);
    edit.putString("last_device_serial", serial);
    edit.apply();
  }

  /**
   * A null address is ignored, while an empty string, as passed by unpair, clears the stored
   * address and resets the transport mode to 0.
   */
  private void saveBtAddress(String address, int transportMode) {
    Log.e(TAG, "saveBtAddress " + address +  " mode " + transportMode);
    if (address != null) {
      SharedPreferences.Editor edit = managerPrefs.edit();
      edit.putString("last_device_address", address);
      edit.putInt("last_device_transport_mode", transportMode);
      edit.apply();
    }
  }

  /**
   * Reads the enable flag from default preferences and the address from managerPrefs.
   */
  private Message addStreamServerInfo(Message msg) {
    msg = ensureBundle(msg);
    Bundle data = msg.getData();
    data.putBoolean("REMOTE_STREAM_SERVER", isStreamServerEnabled());
    data.putString("REMOTE_STREAM_SERVER_ADDRESS", getStreamServerAddress());
    return msg;
  }

  private Message addParameters(Message msg) {
    StreamCommunicator streamCommunicator = getStreamCommunicator();
    if (streamCommunicator != null) {
      msg = ensureBundle(msg);
      Parameters parameters = streamCommunicator.getParameters();
      if (parameters != null) {
        msg.getData().putSerializable("PARAMETERS", parameters);
      }
    }
    return msg;
  }

  /**
   * Stores whatever getBatteryStatus returns, including null.
   */
  private Message addBatteryStatus(Message msg) {
    StreamCommunicator streamCommunicator = getStreamCommunicator();
    if (streamCommunicator != null) {
      msg = ensureBundle(msg);
      BatteryStatus batteryStatus = streamCommunicator.getBatteryStatus();
      msg.getData().putSerializable("BATTERY", batteryStatus);
    }
    return msg;
  }

  private Message addRecordingState(Message msg) {
    StreamCommunicator streamCommunicator = getStreamCommunicator();
    if (streamCommunicator != null) {
      msg = ensureBundle(msg);
      // update recording state
      DeviceRecordingState recordingState = streamCommunicator.getRecordingState();
      msg.getData().putSerializable("DEVICE_RECORDING_STATE", recordingState);
    }
    return msg;
  }

  /**
   * Packs the finished record's file name, export path, id and length under fixed keys.
   */
  private Message addRecordingInfo(Message msg, String filename, long recordId, String exportPath,
                                   int timeInSecTo, int recordingState) {
    msg = ensureBundle(msg);
    Bundle data = msg.getData();

    data.putInt("RECORDING_STATE", recordingState);
    data.putString("RECORDING_FILE_NAME", filename);
    data.putString("FAZ_FILE_NAME", exportPath);
    data.putLong("RECORDING_REC_ID", recordId);
    data.putInt("RECORDING_REC_LENGTH", timeInSecTo);

    msg.setData(data);
    return msg;
  }

  /**
   * For 10720 it collects the finished record's data, quits the worker, closes the file and drops
   * the recorder. For 10721 it shows notification 190. Any state then gets recording times and
   * goes to clients.
   */
  private void recordingStateChanged(int state) {
    Log.v(TAG, "recordingStateChanged " + state);
    Message msg = null;
    switch (state) {
      case 10720:
        String filename = "";
        long recordId = -1;
        String exportPath = "";
        // These defaults ("", -1, "", -1) are sent when no recorder exists.
        int timeInSecTo = -1;

        if (fileRecorder != null) {
          filename = fileRecorder.getFileName();
          recordId = fileRecorder.getRecordId();
          exportPath = fileRecorder.getExportPath();
          timeInSecTo = fileRecorder.getStopStatus();
          fileRecorder.quitWorker();
          fileRecorder.closeRecordFile();

          fileRecorder = null;
          serviceListener.removeForegroundNotification(190);
        }

        msg = addRecordingInfo(msg, filename, recordId, exportPath, timeInSecTo, state);
        break;

      case 10721:
        serviceListener.handleNotificationRequest(190, managerId, null);
        break;
    }
    // For 10720 the recorder is already null, so that message carries RECORDING_STATE but no start
    // or maximum time.
    msg = addRecordingTimes(msg, state);
    sendClient(msg, null);
  }

  private Message addRecordingTimes(Message msg, int state) {
    msg = ensureBundle(msg);
    Bundle data = msg.getData();

    data.putInt("RECORDING_STATE", state);
    if (fileRecorder != null) {
      long deadline = fileRecorder.getDeadline();
      long fileDuration = fileRecorder.getFileDuration();
      data.putLong("RECORDING_START_TIME", deadline);
      data.putLong("RECORDING_MAX_TIME", fileDuration);
    }

    return msg;
  }

  /**
   * Creates and starts the server once. A failed start is only printed and the object is kept. The
   * current stream communicator is attached on every enabled call, so a rebuilt communicator
   * reaches the server. Clients always get the new server info.
   */
  private void updateStreamServer() {
    if (isStreamServerEnabled()) {
      serviceListener.handleNotificationRequest(191, managerId, null);
      if (streamServer == null) {
        streamServer = new TcpSignalStreamServer();
        try {
          streamServer.start();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      streamServer.setCommunicator(getStreamCommunicator());

    } else {
      if (streamServer != null) {
        streamServer.stop();
        streamServer = null;
        serviceListener.removeForegroundNotification(191);
      }
    }
    sendClient(addStreamServerInfo(null), null);
  }

  /**
   * Every message goes out with this manager's id.
   */
  private void sendClient(Message msg, Messenger replyClient) {
    if (msg != null) {
      serviceListener.sendToClients(msg, replyClient, managerId);
    } else {
      Log.e(TAG, "sendClient msg is null");
    }
  }

  /**
   * Manager 1 always uses mode 4 whatever the preference says. Other managers use the stored mode
   * or the resource default.
   */
  private void initCommunicator() {
    int mode = defaultPrefs.getInt("communicator_mode", context.getResources().getInteger(R.integer.communicator_mode_default));
    setCommunicatorMode(managerId == 1 ? 4 : mode);
  }

  /**
   * Stops and releases the old communicator, then builds one for the mode. Mode 4 gives
   * KettlerCommunicator, 2 a TcCommunicator with the stored address, transport mode and sync
   * enabled, 3 a TcpCommunicator with the stored server address, and any other value a plain
   * TcCommunicator.
   */
  private void setCommunicatorMode(int mode) {

    if (communicatorMode == mode) return;

    communicatorMode = mode;

    // stop existing communication
    if (communicator != null) {
      communicator.stop();
      communicator.release();
    }

    switch (communicatorMode) {
      case 4:
        communicator = new KettlerCommunicator(context, defaultPrefs);
        break;

      case 2:
        String address = managerPrefs.getString("last_device_address", "");
        int deviceOutputMode = managerPrefs.getInt("last_device_transport_mode", 0);

        // This local variable hides the field, so the field is assigned through this.communicator
        // below.
        TcCommunicator communicator = new TcCommunicator(context, defaultPrefs);
        if (!TextUtils.isEmpty(address)) {
          communicator.setAddress(address);
        }
        communicator.setTransportMode(deviceOutputMode);
        communicator.setSyncEnabled(true);

        this.communicator = communicator;
        break;

      case 3:
        address = managerPrefs.getString("stream_server_address", "");
        TcpCommunicator tcpCommunicator = new TcpCommunicator();
        tcpCommunicator.setTcpAddress(address);
        this.communicator = tcpCommunicator;
        break;

      default:
        this.communicator = new TcCommunicator(context, defaultPrefs);
    }

    // attach handler
    communicator.setHandler(handler);

    // notify clients about the mode
    sendClient(addOperationMode(null), null);

    // start or stop stream server according to settings
    updateStreamServer();
  }

  /**
   * With stored A and new B, it unpairs, returns true and uses B with transport mode 0. With new
   * empty or A, it keeps A and the stored mode. With nothing stored and new B, it uses B with mode
   * 0 and returns false.
   */
  private boolean setConnectAddress(Message msg) {
    boolean addressChanged = false;
    Bundle data = msg.getData();
    String newAddress = data.getString("DEVICE_ADDRESS");
    String storedAddress = managerPrefs.getString("last_device_address", "");

    // disconnect and remove old pairing if address changed
    if (!TextUtils.isEmpty(storedAddress) &&
        !TextUtils.isEmpty(newAddress) && !TextUtils.equals(newAddress, storedAddress)) {
      unpair();
      addressChanged = true;
    }

    // use stored address if new address is empty or the same
    String deviceAddress;
    int transportMode;
    if (TextUtils.isEmpty(newAddress) || TextUtils.equals(newAddress, storedAddress)) {
      deviceAddress = storedAddress;
      transportMode = managerPrefs.getInt("last_device_transport_mode", 0);
    } else {
      deviceAddress = newAddress;
      transportMode = 0;
    }

    Log.v(TAG, "setConnectAddress " + deviceAddress);
    if (!TextUtils.isEmpty(deviceAddress)) {
      communicator.setAddress(deviceAddress);
    }

    // The transport mode is applied even when there is no address.
    communicator.setTransportMode(transportMode);

    return addressChanged;
  }

  private void queueConnectAttempt() {
    final RecorderCommunicatorManager self = this;
    // If offer returns false, message 571 goes out to clients. A 571 that arrives in
    // processMessage runs the task queue.
    if (!taskQueue.offer(self::connectIfBluetoothReady)) {
      sendClient(Message.obtain(null, 571), null);
    }
  }

  /**
   * Synchronises on this manager while adding the token and scheduling a retry.
   */
  private void startReconnect(Object client) {
    synchronized (RecorderCommunicatorManager.this) {
      reconnectClients.add(client);
      Log.e(TAG, "startReconnect " + reconnectClients.size());
      scheduleReconnect();
    }
  }

  /**
   * Only removes the token. A delayedConnect already posted still runs.
   */
  private void stopReconnect(Object client) {
    synchronized (RecorderCommunicatorManager.this) {
      reconnectClients.remove(client);
      Log.e(TAG, "stopReconnect " + reconnectClients.size());
    }
  }

  /**
   * Stops recording and the communicator, clears the address on the communicator and in
   * preferences, and clears the device info. It then turns off the stream server, resets the
   * operation mode to 1 and sends the emptied connect info to clients.
   */
  private void unpair() {
    Log.e(TAG, "unpair");
    stopRecording();
    communicator.stop();
    communicator.setAddress("");
    saveBtAddress("", 0);
    saveDevInfo(null);
    setStreamServerEnabled(false);
    resetOperationMode();
    sendClient(addConnectInfo(null), null);
  }

  /**
   * Only writes the preference. onSharedPreferenceChanged starts or stops the server.
   */
  private void setStreamServerEnabled(boolean enabled) {
    settingsPrefs.edit()
        .putBoolean("stream_server_enable", enabled)
        .apply();
  }

  private void setOperationMode(int operationMode) {
    if (operationMode != this.operationMode && getStreamCommunicator() != null) {
      getStreamCommunicator().onParameterChanged(operationMode);
    }
  }

  private void resetOperationMode() {
    operationMode = 1;
    settingsPrefs.edit().putInt("operation_mode", operationMode).apply();
  }

  /**
   * Any operation mode other than 0 and 1 turns off the startup view, auto-start recording and
   * close-after-record preferences.
   */
  private void applyOperationMode(Parameters parameters) {
    EcgConfiguration ecgConfiguration = parameters.ecgConfiguration;
    if (ecgConfiguration != null) {
      this.operationMode = ecgConfiguration.operationMode;

      if (this.operationMode != 1
              && this.operationMode != 0) {
        settingsPrefs.edit()
            .putBoolean("show_view_on_startup", false)
            .putBoolean("auto_start_recording", false)
            .putBoolean("close_after_record", false)
            .apply();
      }
    }
  }

  private String getStreamServerAddress() {
    return managerPrefs.getString("stream_server_address", "");
  }

  /**
   * Stores the device patient as currentPatient, inserts its doctor and patient, and compares
   * their ids with the first archive defaults row. The row is updated only when they differ. An
   * empty cursor returns with no update, and a null cursor counts as ids -1.
   */
  private void updatePatientInfo(Parameters parameters) {
    if (parameters == null || parameters.patientInfo == null) {
      currentPatient = null;
      return;
    } else {
      currentPatient = parameters.patientInfo;
    }

    ContentResolver resolver = context.getContentResolver();

    long new_doctor_id = ArchiveImporter.insertDoctor(context, parameters.patientInfo, false);
    long new_patient_id = ArchiveImporter.insertPatient(context, parameters.patientInfo, new_doctor_id);

    Uri contentUri = Archive.Defaults.CONTENT_URI;

    int patientId;
    int doctorId;

    Cursor cursor = resolver.query(contentUri,
        new String[]{"doctor_id", "patient_id"},
        null, null, null);

    if (cursor != null) {
      if (!cursor.moveToFirst()) {
        cursor.close();
        return;
      }
      patientId = cursor.getInt(cursor.getColumnIndex("patient_id"));
      doctorId = cursor.getInt(cursor.getColumnIndex("doctor_id"));
    } else {
      patientId = -1;
      doctorId = -1;
    }

    if (patientId == new_patient_id && doctorId == new_doctor_id) {
      return;
    }

    ContentValues values = new ContentValues();
    values.put("patient_id", new_patient_id);
    values.put("doctor_id", new_doctor_id);

    resolver.update(contentUri, values, null, null);

    if (new_patient_id != -1) {
      // notify observers that the patient changed
      Uri updateUri = ContentUris.withAppendedId(Archive.Patients.CONTENT_URI, new_patient_id);
      // The empty update on the patient's URI makes observers of that patient see a change.
      resolver.update(updateUri, new ContentValues(), null, null);
    }
  }

  /**
   * Needs the device's end-of-sync signal and a list. Null entries are skipped, and an empty list
   * counts as finished. When every file is received and none needs a patient, the stream
   * communicator gets onRecordingUpdate.
   */
  private void checkEndSync() {
    Log.i(TAG, "checkEndSync");
    if (!syncEndReceived || syncFiles == null) {
      return;
    }
    boolean filesReceived = true;
    for (int i = 0; i < syncFiles.size(); i++) {
      SyncFileInfo file = (SyncFileInfo) syncFiles.get(i);
      if (file != null && (!file.received || file.needPatient)) {
        filesReceived = false;
        break;
      }
    }

    if (filesReceived) {
      StreamCommunicator streamCommunicator = getStreamCommunicator();
      if (streamCommunicator != null) {
        streamCommunicator.onRecordingUpdate();
      }
    }
  }

  /**
   * "Stop sync" on the sync screen: the sync ends for the clients (list cleared, 10563); the files
   * stay on the recorder.
   */
  private void finishSyncing() {
    serviceListener.removeForegroundNotification(193);
    resetSyncFiles();
  }

  /**
   * Null when the communicator is not a StreamCommunicator or has been released. Every caller
   * checks for null.
   */
  private StreamCommunicator getStreamCommunicator() {
    return communicator instanceof StreamCommunicator ? (StreamCommunicator) communicator : null;
  }

  /**
   * Holds its manager through a WeakReference, so pending messages do not keep the manager alive.
   * Messages arriving after it is collected are dropped.
   */
  private static class HandlerClass extends Handler {
    private final WeakReference owner;

    HandlerClass(RecorderCommunicatorManager owner) {
      this.owner = new WeakReference(owner);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      RecorderCommunicatorManager manager = (RecorderCommunicatorManager) this.owner.get();
      if (manager != null && !manager.handleCommunicatorMessage(msg)) {
        super.handleMessage(msg);
      }
    }
  }
}

/*
 * Uploads ECG records and raw byte payloads into a Drive folder named DiaCard, in the formats
 * switched on in preferences. Public calls wrap their work as tasks in taskQueue and start sign-in
 * when the queue refuses a task. After connection the folder is found or created, its id is stored
 * in folderId and the queue is run; each queued task returns false until that id is known. A
 * record task looks up the record's file, converts it on a background thread to each enabled
 * format and uploads each result, tracking completion in a shared flag array. Once every enabled
 * format has uploaded, a message is shown and the record's sent flags gain bit value 2.
 */
package com.dalvevan.telecardian.client.controllers.googleDrive;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.BseToHl7Converter;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.controllers.fazagraf.FazagrafConverter;
import com.dalvevan.telecardian.client.controllers.telecardian.DeviceValidDate;
import com.dalvevan.telecardian.client.models.Interval;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.models.structs.BioSignalExContainerStructs;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.RecordFileUtils;
import com.dalvevan.telecardian.client.views.PrintCustomContent;
import com.dalvevan.utils.FileUtils;
import com.dalvevan.utils.TaskQueue;

import edf.EdfConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DiacardDriveSync extends DriveSyncRest {
    private final static String TAG = DiacardDriveSync.class.getSimpleName();
    /**
     * Holds the work submitted through the public methods; each queued lambda returns a boolean,
     * which is false while folderId is still null.
     */
    private final TaskQueue taskQueue = new TaskQueue();
    private boolean notify;
    /**
     * Id of the DiaCard Drive folder, set only by onFolderReady; each queued task checks it before
     * doing anything.
     */
    private String folderId;
    /**
     * Which formats each record is sent in; read once at construction, with the resource defaults
     * used when a key is absent.
     */
    private boolean sendBse, sendPdf, sendHl7, sendFaz, sendEdf;

    public DiacardDriveSync(Activity activity) {
        super(activity);
        loadPreferences(activity);
    }

    public DiacardDriveSync(Context context, boolean notify) {
        super(context);
        this.notify = notify;
        loadPreferences(context);
    }

    /**
     * Called after connection; the lookup's callback receives the folder id as a String and hands
     * it to onFolderReady.
     */
    private void syncDiaCard() {
        findOrCreateFolder("DiaCard", true, aLong -> onFolderReady(aLong));
    }

    /**
     * Runs only from the constructors, so preference changes made later are not seen by this
     * instance.
     */
    private void loadPreferences(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sendBse = sharedPreferences.getBoolean("send_format_bse", context.getResources().getBoolean(R.bool.pref_send_format_bse_default));
        sendPdf = sharedPreferences.getBoolean("send_format_pdf", context.getResources().getBoolean(R.bool.pref_send_format_pdf_default));
        sendHl7 = sharedPreferences.getBoolean("send_format_hl7aecg", context.getResources().getBoolean(R.bool.pref_send_format_hl7_aecg_default));
        sendFaz = sharedPreferences.getBoolean("send_format_faz", context.getResources().getBoolean(R.bool.pref_send_format_faz_default));
        sendEdf = sharedPreferences.getBoolean("send_format_edf", context.getResources().getBoolean(R.bool.pref_send_format_edf_default));
    }

    /**
     * The id is stored before the queue runs, so queued tasks that check folderId find it set.
     */
    private void onFolderReady(String id) {
        folderId = id;
        taskQueue.run();
    }

    /**
     * If the queue refuses the task, sign-in is started; after onConnected the folder lookup runs
     * the queue.
     */
    public void uploadAsync(FileResult fileResult, String fileName, byte[] content) {
        if (!taskQueue.offer(() -> uploadBytesToFolder(fileResult, fileName, content))) {
            startSignIn();
        }
    }

    /**
     * Queued task body: returns false while the folder is unknown, leaving the bytes unsent;
     * otherwise hands them to the superclass upload into the folder.
     */
    private boolean uploadBytesToFolder(FileResult fileResult, String fileName, byte[] content) {
        if (folderId == null)
            return false;
        uploadBytes(folderId, fileResult, fileName, content);
        return true;
    }

    /**
     * Queues one record for conversion and upload, with the same sign-in fallback as uploadAsync.
     */
    public void sendRecord(long recordId) {
        if (!taskQueue.offer(() -> processRecord(recordId))) {
            startSignIn();
        }
    }

    public void sendRecords(long[] recordIds) {
        if (!taskQueue.offer(() -> sendRecordIds(recordIds))) {
            startSignIn();
        }
    }

    /**
     * Does not process ids itself: each id is re-submitted through sendRecord, so every record
     * becomes its own queued task. An empty array queues nothing and still returns true.
     */
    private boolean sendRecordIds(long[] recordIds) {
        if (folderId == null)
            return false;

        for (long id : recordIds) {
            sendRecord(id);
        }
        return true;
    }

    /**
     * A negative id returns true with no work, so the task counts as handled; a missing row also
     * returns true with nothing sent.
     */
    private boolean processRecord(long recordId) {
        if (folderId == null)
            return false;
        if (recordId < 0)
            return true;
        Uri uri = Archive.Invs.CONTENT_URI;
        String[] args = new String[]{String.valueOf(recordId)};
        // Queries Archive.Invs but filters on records._id, so the row is matched by the record
        // table's id.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id", "file_name"}, "records._id = ?", args, null);
        if (cursor != null && cursor.moveToFirst()) {
            String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
            // Conversion runs on its own thread, so this task returns before any upload finishes.
            startConversion(recordId, fileName);
        }
        // Closed on every path after the lookup, including when no row matched.
        if (cursor != null) {
            cursor.close();
        }
        return true;
    }

    /**
     * Only reached through showMessage, which checks activity for null and runs this on the UI
     * thread.
     */
    private void showToast(String s) {
        AppUtils.showToast(activity, s);
    }

    /**
     * Callers reach this only after a queued task found folderId set.
     */
    private void startUpload(String filePath, String fileName, FileResult fileResult) {
        uploadFile(folderId, filePath, fileName, fileResult);
    }

    /**
     * File work runs on a new thread. The sender address from the unique_id preferences (empty
     * when absent) is written into the record and flushed before any export, so each output
     * carries it. If opening or flushing fails, the stack trace is printed and nothing is
     * uploaded.
     */
    private void startConversion(final long recordId, final String fileName) {
        new Thread() {
            @Override
            public void run() {
                RecordFile recordFile;
                try {
                    recordFile = RecordFileUtils.openRecordFile(context, fileName);
                    SharedPreferences sharedPreferences = context.getSharedPreferences("unique_id", Context.MODE_PRIVATE);
                    String senderAddress = sharedPreferences.getString("unique_id", "");
                    recordFile.getAdditionalInfo().setSenderAddress(senderAddress);
                    recordFile.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // Uploads happen only for a valid recorder model and serial number: validity 1
                // sends each enabled format, 0 reports an invalid recorder, and any other value
                // reports a validation error naming the patient.
                DeviceValidDate.checkDeviceValidDateStatus(context,
                        recordFile.getAdditionalInfo().getRecorderModel(),
                        recordFile.getAdditionalInfo().getRecorderSerialNo(),
                        (status) -> {
                            if (status.validity == 1) {
                                // Order: pdf, hl7, faz, bse, edf; formats that are not sent count as done
                                final boolean[] sent = new boolean[]{!sendPdf, !sendHl7, !sendFaz, !sendBse, !sendEdf};
                                // Example: with only PDF and BSE enabled, sent starts as {false,
                                // true, true, false, true}. A PDF success gives {true, true, true,
                                // false, true}, and only the later BSE success makes every entry
                                // true, so the record is marked sent once.
                                if (sendPdf) {
                                    String name = AppUtils.buildRecordFileName(recordFile, ".pdf");
                                    createPdf(recordFile, recordId, name, new FileResult() {
                                        @Override
                                        public void onError(Exception exception) {
                                            // A failed PDF upload only shows a message; sent[0]
                                            // stays false, so the record is not marked sent.
                                            showMessage(context.getString(R.string.pattern_err_convert_file, exception.getMessage()));
                                        }

                                        @Override
                                        public void onSuccess(String id) {
                                            Log.i(TAG, "pdf file created: " + id);
                                            sent[0] = true;
                                            finishIfAllDone(sent, recordId);
                                        }
                                    });
                                }
                                if (sendHl7) {
                                    String outFileName = AppUtils.buildRecordFileName(recordFile, ".xml");
                                    // HL7, FAZ and EDF outputs are written into the shared PDF
                                    // directory under the record-based name, then uploaded from
                                    // there.
                                    File outFile = new File(AppUtils.getSharedPdfDir(context), outFileName);
                                    try {
                                        BseToHl7Converter.convert(recordFile, new FileOutputStream(outFile));

                                        startUpload(outFile.getAbsolutePath(), outFileName, new FileResult() {
                                            @Override
                                            public void onError(Exception e) {
                                                showMessage(context.getString(R.string.pattern_err_convert_file, e.getMessage()));
                                            }

                                            @Override
                                            public void onSuccess(String id) {
                                                Log.i(TAG, "hl7 file created: " + id);
                                                sent[1] = true;
                                                finishIfAllDone(sent, recordId);
                                            }
                                        });
                                    } catch (FileNotFoundException | RuntimeException e) {
                                        // A failed conversion or unopenable output file is only
                                        // printed; no upload starts, sent[1] stays false and the
                                        // record is not marked sent.
                                        e.printStackTrace();
                                    }
                                }
                                if (sendFaz) {
                                    String outFileName = AppUtils.buildRecordFileName(recordFile, ".faz");
                                    File outFile = new File(AppUtils.getSharedPdfDir(context), outFileName);
                                    try {
                                        // Unlike the HL7 branch, only FileNotFoundException is
                                        // caught here; when the output file cannot be opened
                                        // nothing is uploaded and sent[2] stays false.
                                        FazagrafConverter.export(recordFile, new FileOutputStream(outFile));

                                        startUpload(outFile.getAbsolutePath(), outFileName, new FileResult() {
                                            @Override
                                            public void onError(Exception e) {
                                                showMessage(context.getString(R.string.pattern_err_convert_file, e.getMessage()));
                                            }

                                            @Override
                                            public void onSuccess(String id) {
                                                Log.i(TAG, "faz file created: " + id);
                                                sent[2] = true;
                                                finishIfAllDone(sent, recordId);
                                            }
                                        });
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (sendEdf) {
                                    String outFileName = AppUtils.buildRecordFileName(recordFile, ".edf");
                                    File outFile = new File(AppUtils.getSharedPdfDir(context), outFileName);
                                    // No exception handling surrounds the EDF conversion; the
                                    // upload starts as soon as it returns.
                                    EdfConverter.convert(recordFile, outFile.getAbsolutePath(), 0);

                                    startUpload(outFile.getAbsolutePath(), outFileName, new FileResult() {
                                        @Override
                                        public void onError(Exception e) {
                                            showMessage(context.getString(R.string.pattern_err_convert_file, e.getMessage()));
                                        }

                                        @Override
                                        public void onSuccess(String id) {
                                            Log.i(TAG, "edf file created: " + id);
                                            // EDF uses index 4 and BSE index 3, following the
                                            // array order pdf, hl7, faz, bse, edf rather than the
                                            // order of these blocks.
                                            sent[4] = true;
                                            finishIfAllDone(sent, recordId);
                                        }
                                    });
                                }
                                if (sendBse) {
                                    // BSE sends the stored record file unconverted; the extension
                                    // is taken from its stored name, so the record-based upload
                                    // name keeps the original extension.
                                    String outExt = FileUtils.getFileExtension(AppUtils.getFileName(fileName));
                                    String outFileName = AppUtils.buildRecordFileName(recordFile, outExt);
                                    // The stored file name serves directly as the local path to
                                    // upload.
                                    startUpload(fileName, outFileName, new FileResult() {
                                        @Override
                                        public void onError(Exception e) {
                                            showMessage(context.getString(R.string.pattern_err_convert_file, e.getMessage()));
                                        }

                                        @Override
                                        public void onSuccess(String id) {
                                            Log.i(TAG, "bse file created: " + id);
                                            sent[3] = true;
                                            finishIfAllDone(sent, recordId);
                                        }
                                    });
                                }
                            } else if (status.validity == 0) {
                                // Toasts are posted to the main looper because Toast needs a
                                // thread with a looper, and this callback's thread is not
                                // guaranteed to have one.
                                new Handler(Looper.getMainLooper()).post(
                                        () -> {
                                            String errorMessage = context.getString(R.string.pattern_err_convert_file, context.getString(R.string.msg_invalid_recorder));
                                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                );
                            } else {
                                // Any validity other than 1 or 0 ends here; the message names the
                                // patient from the record.
                                new Handler(Looper.getMainLooper()).post(
                                        () -> {
                                            String errorMessage = context.getString(R.string.pattern_err_convert_file, context.getString(R.string.pattern_err_record_validate, recordFile.getPatientInfo().name));
                                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                );
                            }
                        });
            }
        }.start();
    }

    /**
     * Called from each format's success callback. Disabled formats start as true, so only the last
     * enabled format to succeed finds every flag true and triggers the message and markSent;
     * earlier successes just set their own flag.
     */
    private void finishIfAllDone(boolean[] list, long recordId) {
        boolean sent = true;
        for (boolean b : list) {
            if (!b) {
                sent = false;
                break;
            }
        }

        if (sent) {
            showMessage(context.getString(R.string.msg_record_sent));
            markSent(recordId);
        }
    }

    /**
     * Builds one report interval from 0 to the smaller of the record duration and the
     * defaultReportInterval resource; for example, duration 120 with an interval of 60 gives [0,
     * 60], and duration 45 gives [0, 45]. Title and ECG-parameter printing default to true when
     * unset. The PDF is written to the shared PDF directory and then uploaded, so completion is
     * reported only through the caller's callback.
     */
    private void createPdf(RecordFile recordFile, long recordId, String name, FileResult callback) {
        ArrayList<Interval> intervals = new ArrayList<>();
        int interval = context.getResources().getInteger(R.integer.defaultReportInterval);
        intervals.add(new Interval(0, Math.min(recordFile.getDuration(), interval)));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean listTitle = sharedPreferences.getBoolean("print_print_title", true);
        boolean listParams = sharedPreferences.getBoolean("print_print_ecg_parameters", true);
        PrintCustomContent content = AppUtils.buildPrintContent(context, recordFile, recordId, intervals, AppUtils.getPrintSensitivity(context), AppUtils.getPrintSweepSpeed(context), listTitle, listParams);

        File pdfFile = new File(AppUtils.getSharedPdfDir(context), name);
        content.writeToFile(pdfFile);

        startUpload(pdfFile.getAbsolutePath(), name, callback);
    }

    /**
     * With an activity, the text is toasted on its UI thread, since the upload callbacks that call
     * this may run elsewhere; without an activity, a notification is posted instead.
     */
    private void showMessage(String message) {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                showToast(message);
            });
        } else {
            AppUtils.showNotification(context, message);
        }
    }

    /**
     * Sets bit value 2 in the record's sent column without touching other bits, and writes only
     * when that bit was clear. Example: flags 1 becomes 3 and is updated; flags 3 is left as is,
     * with no update. Negative ids and missing rows do nothing.
     */
    private void markSent(long recordId) {
        if (recordId < 0)
            return;
        Uri uri = ContentUris.withAppendedId(Archive.Records.CONTENT_URI, recordId);
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id", "file_name", "sent"}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int flags = cursor.getInt(cursor.getColumnIndex("sent"));
            // Bit 2 marks the record as uploaded to Drive
            if ((flags & 2) == 0) {
                flags = flags | 2;
                ContentValues values = new ContentValues();
                values.put("sent", flags);
                context.getContentResolver().update(uri, values, null, null);
            }

        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onConnected(String accountName) {
        // The superclass handling runs first, then the folder lookup, whose callback stores the
        // folder id and runs the queued tasks.
        super.onConnected(accountName);
        syncDiaCard();
    }
}

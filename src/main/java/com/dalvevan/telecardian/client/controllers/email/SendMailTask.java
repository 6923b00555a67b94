/*
 * Sends one record file by e-mail on a background thread. send creates a task for the given
 * recipients and runs it on the serial AsyncTask executor, and the constructor reads from
 * preferences which formats to attach. doInBackground copies the record into the external cache
 * and builds one message holding the copy and any enabled converted files. It then retries sending
 * until the send succeeds or the task is cancelled. Failures go into the inherited error field,
 * and each failed attempt publishes progress -1.
 */
package com.dalvevan.telecardian.client.controllers.email;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.BseToHl7Converter;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.controllers.email.MailSender.Mail;
import com.dalvevan.telecardian.client.controllers.fazagraf.FazagrafConverter;
import com.dalvevan.telecardian.client.models.Interval;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.NetworkTask;
import com.dalvevan.telecardian.client.utils.RecordFileUtils;
import com.dalvevan.telecardian.client.views.PrintContent;
import com.dalvevan.utils.FileUtils;
import com.dalvevan.utils.ProgressCallback2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import edf.EdfConverter;

public class SendMailTask extends NetworkTask<SendMailTask.RecordInfo, Integer> {

    private static final String TAG = SendMailTask.class.getSimpleName();
    /**
     * Comma-separated addresses; buildMessage splits the list and adds each piece as a TO
     * recipient.
     */
    private String recipientList;
    private Context context;
    /**
     * Format switches read once in the constructor; each one enabled adds one attachment in
     * buildMessage.
     */
    private boolean sendBse;
    private boolean sendPdf;
    private boolean sendHl7;
    private boolean sendFaz;
    private boolean sendEdf;

    private SendMailTask(Context context, String recipientList, ProgressCallback2 callback) {
        super(callback);
        this.context = context;
        this.recipientList = recipientList;

        // Each flag comes from the default shared preferences, falling back to a boolean resource
        // when the key has never been set.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sendBse  = sp.getBoolean("send_format_bse",  context.getResources().getBoolean(R.bool.defaultSendFormatBse));
        sendPdf  = sp.getBoolean("send_format_pdf",  context.getResources().getBoolean(R.bool.defaultSendFormatPdf));
        sendHl7  = sp.getBoolean("send_format_hl7aecg",  context.getResources().getBoolean(R.bool.defaultSendFormatHl7aecg));
        sendFaz  = sp.getBoolean("send_format_faz",  context.getResources().getBoolean(R.bool.defaultSendFormatFaz));
        sendEdf  = sp.getBoolean("send_format_edf",  context.getResources().getBoolean(R.bool.defaultSendFormatEdf));
    }

    /**
     * Copies the record into a shared_files folder in the external cache and returns the copy's
     * absolute path. It returns an empty string if the folder cannot be created or the source
     * cannot be opened; an IOException is only printed.
     */
    private String exportToCache(String srcPath) {

        File sharedFilesDir = new File(context.getExternalCacheDir(), "shared_files");
        if(!sharedFilesDir.exists()) {
            if(sharedFilesDir.mkdirs() == false) return "";
        }

        InputStream is = null;
        File fOut = null;
        String outFileName = AppUtils.getFileName(srcPath);

        try {
            is = AppUtils.openInputStream2(context, srcPath);
            if (is != null) {
                // A name without an extension gets .bse, so record123 becomes record123.bse.
                if(FileUtils.getFileExtension(outFileName).equals("")) outFileName += ".bse";
                fOut = new File(sharedFilesDir, outFileName);
                FileUtils.copy(is, new FileOutputStream(fOut));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fOut != null ? fOut.getAbsolutePath() : "";

    }

    /**
     * Opens the record once and takes the patient info and timestamp for the subject and body,
     * then adds one attachment per enabled format. Converted files are written to the shared PDF
     * folder under names built from the record. A file that is missing after writing is logged and
     * left out instead of failing the message.
     */
    private MimeMessage buildMessage(MailSender sender, String srcPath, long interval) throws FileNotFoundException, MessagingException {
        RecordFile rf = RecordFileUtils.openRecordFile(context, srcPath);

        Mail.MailBuilder builder = new Mail.MailBuilder();

        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        String recordedDateTime = df.format(rf.getTimestamp());
        // When the patient has no e-mail the contact line is an empty string, so that slot in the
        // body text stays blank.
        String contactEmailStr = TextUtils.isEmpty(rf.getPatientInfo().email) ? "" : context.getString(R.string.contact_email_str, rf.getPatientInfo().email);

        builder.setSender("no-reply@mailservice.example")
                .setSubject(context.getString(R.string.msg_mail_subject5, rf.getPatientInfo().name, AppUtils.formatDateTime(rf.getTimestamp())))
                .setTextBody(context.getString(R.string.msg_mail_body5, contactEmailStr, rf.getPatientInfo().name, recordedDateTime));
        // For example, a,b gives two TO recipients, a and b.
        for (String r : recipientList.split(",")) {
            builder.addRecipient(new Mail.Recipient(r));
        }

        int maxEcgDuration = context.getResources().getInteger(R.integer.getMaxEcgDuration);
        if(sendBse) {
            String path = srcPath;
            // srcPath is the cache copy from exportToCache; its extension is reused in the
            // attachment name.
            if(new File(path).exists()) {
                builder.addAttachment(new Mail.Attachment(path, AppUtils.buildRecordFileName(rf, FileUtils.getFileExtension(srcPath))));
            } else {
                Log.e(TAG, "File Not Exist " + path);
            }
        }

        if(sendPdf) {
            ArrayList<Interval> intervals = new ArrayList<>();
            // The PDF covers the span from 0 to the record duration, capped by the
            // getMaxEcgDuration resource; a record shorter than the cap is printed whole.
            intervals.add(new Interval(0, Math.min(rf.getDuration(), maxEcgDuration)));

            // The title and parameter flags default to true when they are unset.
            float gain = AppUtils.getPrintSensitivity(context);
            float sweepSpeed = AppUtils.getPrintSweepSpeed(context);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean printTitle = sp.getBoolean("print_print_title", true);
            boolean printParameters = sp.getBoolean("print_print_ecg_parameters", true);
            PrintContent printContent = AppUtils.buildPrintContent(context, rf, interval, intervals, gain, sweepSpeed, printTitle, printParameters);

            String fileName = printContent.getDocumentName();
            File folder = AppUtils.getSharedPdfDir(context);
            File file = new File(folder, fileName + ".pdf");
            // The attachment is added only if writing actually produced the file.
            printContent.writeToFile(file);

            if (file.exists()) {
                builder.addAttachment(new Mail.Attachment(file.getPath(), AppUtils.buildRecordFileName(rf, ".pdf")));
            } else {
                Log.e(TAG, "File Not Exist " + file.getPath());
            }
        }

        if(sendHl7) {
            String fileName = AppUtils.buildRecordFileName(rf, ".xml");
            File folder = AppUtils.getSharedPdfDir(context);
            File file = new File(folder, fileName);
            BseToHl7Converter.convert(rf, new FileOutputStream(file));
            if (file.exists()) {
                builder.addAttachment(new Mail.Attachment(file.getPath(), fileName));
            } else {
                Log.e(TAG, "File Not Exist " + file.getPath());
            }
        }

        // A FAZ file is made only when the record duration is below 125000. Longer records get no
        // FAZ attachment and no log entry.
        if(sendFaz && rf.getDuration() < 125000) {
            String fileName = AppUtils.buildRecordFileName(rf, ".faz");
            File folder = AppUtils.getSharedPdfDir(context);
            File file = new File(folder, fileName);
            FazagrafConverter.export(rf, new FileOutputStream(file));
            if (file.exists()) {
                builder.addAttachment(new Mail.Attachment(file.getPath(), fileName));
            } else {
                Log.e(TAG, "File Not Exist " + file.getPath());
            }
        }

        if(sendEdf) {
            String fileName = AppUtils.buildRecordFileName(rf, ".edf");
            File folder = AppUtils.getSharedPdfDir(context);
            File file = new File(folder, fileName);
            // The EDF export is limited by the same resource value that caps the PDF interval.
            int maxEdfDuration = context.getResources().getInteger(R.integer.getMaxEcgDuration);
            EdfConverter.export(rf, file.getPath(), maxEdfDuration);
            if (file.exists()) {
                builder.addAttachment(new Mail.Attachment(file.getPath(), fileName));
            } else {
                Log.e(TAG, "File Not Exist " + file.getPath());
            }
        }
        // This only builds the message parts; nothing is sent yet.
        MimeMessage message = sender.createMessage(builder.build());
        return message;
    }

    /**
     * SERIAL_EXECUTOR runs tasks one at a time in the order they were submitted, so concurrent
     * send calls queue up instead of running in parallel.
     */
    public static void send(Context context, String path, long interval, String recipientList, ProgressCallback2 callback) {
        SendMailTask task = new SendMailTask(context, recipientList, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new RecordInfo(path, interval));
    }


    @Override
    protected Integer doInBackground(RecordInfo... params) {
        MimeMessage message;
        MailSender sender;

        // The rest of the task works on the cache copy, not on the original path.
        String path = exportToCache(params[0].path);

        try {
            // The sender and the message are built only once. Any failure here, such as a record
            // that cannot be opened, sets error and returns null before any send attempt.
            sender = new MailSender("0tjvZ5oIo0E=]xu7I09+6Gaipsa8GxKB3mQ==]n20I1gMJNrp5ZNdEOvu4/pZNObvMM5vzZndQrbgswgM=",
                    "tYDM/wfPP9g=]kaKtEyymkB1nQ1stEUB/gA==]bbZ47OtN2YpzHF3oaJtTTw==");
            message = buildMessage(sender, path, params[0].interval);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
            return null;
        }

        Integer result = null;

        // Retry sending until it succeeds, waiting longer after each failure
        int num = 0;
        // num counts rounds and is capped at 6. The wait after a failed or offline round is
        // therefore 5 s, 10 s, 15 s, 20 s, 25 s, and then 30 s from the sixth round on.
        while (result == null) {
            boolean needWait = true;
            ++num;
            // Cancellation is checked on every round, online or offline.
            if (isCancelled())  return null;
            // When there is no connectivity, no send is tried and no progress is published; the
            // round only waits.
            if (checkConnectivity()) {
                try {
                    // Cleared before each attempt, so error holds only the latest failure and
                    // stays null after a success.
                    error = null;
                    sender.sendMessage(message);
                    result = 0;
                    needWait = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    error = e;
                    // Progress -1 tells the callback that one attempt failed; the loop keeps
                    // retrying.
                    publishProgress(new Integer [] {-1});
                }
            }
            if (needWait) {
                num = Math.min(6, num);
                try {
                    // cancel(true) interrupts this sleep. The exception is caught, and the
                    // isCancelled check in the next round ends the task with null.
                    Thread.sleep(5000*num);
                } catch (InterruptedException ie) {}
            }
        }
        return result;
    }

    @Override
    public void cancel() {
        // Passes true so that a running doInBackground is interrupted, which cuts short any retry
        // wait.
        cancel(true);
    }


    /**
     * Holds one record's path and the interval passed to buildPrintContent for the PDF.
     */
    public static class RecordInfo {
        String path;
        long interval;

        public RecordInfo(String path, long interval) {
            this.path = path;
            this.interval = interval;
        }
    }
}

/*
 * Static helpers for an Android ECG recording app. They convert time periods, label filter flags
 * and codes, and find the archive location. The archive is the first persisted document-tree grant
 * on API 21 and up, or else a file directory from the preferences. Record files are opened,
 * created, listed and deleted through the ContentResolver, and patient and doctor details come
 * from the archive provider. Emergency-use dates, device info and the theme live in
 * SharedPreferences. init must run before showNotification, because it creates the notification
 * channel that showNotification posts on.
 */
package com.dalvevan.telecardian.client.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.api.client.http.InputStreamContent;
import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.controllers.db.ArchiveProvider;
import com.dalvevan.telecardian.client.models.DeviceInfo;
import com.dalvevan.telecardian.client.models.EcgParameters;
import com.dalvevan.telecardian.client.models.EcgPrintParam;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.views.EmergencyActivity;
import com.dalvevan.telecardian.client.views.PrintContent;
import com.dalvevan.utils.FileUtils;
import com.dalvevan.utils.HexUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Period indexes match getLabelForIndex and parseToSeconds: 0 is hours, 1 is minutes, and any
     * other value leaves seconds unchanged. Integer division truncates, so period 0 with sec 5400
     * gives 1, not 1.5.
     */
    public static int fromSeconds(int period, int sec) {
        switch (period) {
            case 0:
                return sec / 3600;

            case 1:
                return sec / 60;

            default:
                return sec;
        }
    }

    /**
     * Gives the unit label for the same period index that fromSeconds and parseToSeconds use. An
     * index outside 0..2 yields an empty string rather than null, so callers can show it directly.
     */
    public static String getLabelForIndex(Context context, int index) {
        String result;
        switch (index) {
            case 0:
                result = context.getString(R.string.unit_hours);
                break;
            case 1:
                result = context.getString(R.string.unit_minutes);
                break;
            case 2:
                result = context.getString(R.string.unit_seconds);
                break;
            default:
                result = "";
        }
        return result;
    }

    /**
     * Inverse of fromSeconds: period 1 with value "15" gives 900, and period 0 with "2" gives
     * 7200. Null, blank or non-numeric text makes parseInt throw, and the method then returns 0.
     */
    public static int parseToSeconds(int period, String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
            switch (period) {
                case 0:
                    return result * 60 * 60;

                case 1:
                    return result * 60;

                default:
                    return result;
            }
        } catch (NumberFormatException e) {
            // ignore
        }
        // Only reached after parseInt threw, so result still holds its initial 0.
        return result;
    }

    // Label for a single flag bit, or null for an unknown bit
    private static String getFlagLabel(Context context, int flag) {
        // Matches exact single-bit values only, so a combined mask such as 3 falls through to
        // null; describeFlags therefore passes one bit at a time.
        switch (flag) {
            case 1:
                return context.getString(R.string.filter_low_pass);
            case 2:
                return context.getString(R.string.filter_notch_50hz);
            case 4:
                return context.getString(R.string.filter_notch_60hz);
            case 8:
                return context.getString(R.string.filter_drift);
            case 16:
                return context.getString(R.string.filter_tremor_1);
            case 32:
                return context.getString(R.string.filter_tremor_2);
            case 64:
                return context.getString(R.string.filter_high_pass_1);
            case 128:
                return context.getString(R.string.filter_high_pass_2);
            case 256:
                return context.getString(R.string.filter_high_pass_3);
            case 512:
                return context.getString(R.string.filter_high_pass_4);
            case 1024:
                return context.getString(R.string.filter_finger);
        }
        return null;
    }

    /**
     * Bits are tested in a fixed display order: the high-pass group, the tremor filters, the notch
     * filters, low-pass, drift, and finger last. This is not numeric order. For example, flags 11
     * (bits 1, 2 and 8) gives the 50 Hz notch label, then low-pass, then drift, joined with ", ".
     * Zero gives an empty string, and bits above 1024 are ignored.
     */
    public static String describeFlags(Context context, int flags) {
        ArrayList<String> res = new ArrayList<>();
        if ((flags & 256) > 0)
            addFlagLabel(context, res, 256);
        if ((flags & 128) > 0)
            addFlagLabel(context, res, 128);
        if ((flags & 64) > 0)
            addFlagLabel(context, res, 64);
        if ((flags & 512) > 0)
            addFlagLabel(context, res, 512);
        if ((flags & 16) > 0)
            addFlagLabel(context, res, 16);
        if ((flags & 32) > 0)
            addFlagLabel(context, res, 32);
        if ((flags & 2) > 0)
            addFlagLabel(context, res, 2);
        if ((flags & 4) > 0)
            addFlagLabel(context, res, 4);
        if ((flags & 1) > 0)
            addFlagLabel(context, res, 1);
        if ((flags & 8) > 0)
            addFlagLabel(context, res, 8);
        if ((flags & 1024) > 0)
            addFlagLabel(context, res, 1024);
        return TextUtils.join(", ", res);
    }

    /**
     * Skips a null label so the joined text never contains "null". Every bit that describeFlags
     * tests currently has a case in getFlagLabel.
     */
    private static void addFlagLabel(Context context, ArrayList<String> res, int flag) {
        String label = getFlagLabel(context, flag);
        if (label != null) {
            res.add(label);
        }
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23, so older devices get the flags back unchanged. For
     * example, withImmutableFlag(0) on API 31 returns FLAG_IMMUTABLE alone.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static int withImmutableFlag(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Places a home-screen shortcut that opens EmergencyActivity. API 26 and up asks the launcher
     * through ShortcutManager.requestPinShortcut. Older versions send the launcher
     * install-shortcut broadcast instead. A null context returns without doing anything.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createSosShortcut(Context context) {
        if (context == null)
            return;

        // Built on the application context, so the shortcut intent does not hold a reference to
        // the calling activity.
        Intent sosIntent = new Intent(context.getApplicationContext(),
                EmergencyActivity.class);
        sosIntent.setAction(Intent.ACTION_MAIN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                // Only runs when ShortcutManager is available; if the service is null, nothing is
                // requested and no fallback broadcast is sent.
                Icon icon = Icon.createWithResource(context, R.mipmap.ic_sos_shortcut);

                ShortcutInfo mShortcut =
                        new ShortcutInfo.Builder(context, "DiaCardSOS")
                                .setIcon(icon)
                                .setShortLabel("SOS - DiaCard")
                                .setIntent(sosIntent)
                                .build();
                // The PendingIntent wraps the intent from createShortcutResultIntent, so the
                // system can broadcast the result once the user confirms. Any exception from the
                // request is logged here and does not reach the caller.
                try {
                    shortcutManager.requestPinShortcut(mShortcut, PendingIntent
                            .getBroadcast(context, 0, shortcutManager.createShortcutResultIntent(mShortcut), withImmutableFlag(0))
                            .getIntentSender());
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        else {
            // Launchers read the target intent, the label and the icon resource from these extras.
            Intent shortcutintent = new Intent();
            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, sosIntent);
            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "SOS - DiaCard");
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context,
                    R.mipmap.ic_sos_shortcut);
            shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            shortcutintent
                    .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // Asks launchers that honour this extra not to add a second copy when the shortcut
            // already exists.
            shortcutintent.putExtra("duplicate", false);
            context.sendBroadcast(shortcutintent);
        }
    }

    /**
     * Accepts a plain path or any URI string because it goes through toUri. getLastPathSegment
     * decodes escapes, so an encoded slash inside a document id comes back as "/", and only the
     * text after the last slash is kept. For "/sdcard/ECG/a.dat" the result is "a.dat". A slash at
     * index 0 is not stripped, because the check is pos > 0.
     */
    public static String getFileName(String path) {
        String file = toUri(path).getLastPathSegment();
        int pos = file.lastIndexOf("/");
        if (pos > 0)
            file = file.substring(pos + 1);
        return file;
    }

    /**
     * The preference takes precedence over the default doctor's email. The result is "" when the
     * default doctor has no email, and null when there is no default doctor.
     */
    public static String getSendEmailAddress(Context context) {
        // A non-empty address in the preference wins, and the archive is not queried at all.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String to = sharedPref.getString("send_email_address", "");
        if (!TextUtils.isEmpty(to))
            return to;

        Cursor cursor = context.getContentResolver()
                .query(Archive.Defaults.CONTENT_DOCTOR_URI,
                        new String[]{"email"},
                        null, null, null);
        // Only the first default-doctor row is read. A null email is turned into "" so callers can
        // tell a doctor without email ("") from no doctor at all (null).
        if (cursor != null && cursor.moveToFirst()) {
            int col = cursor.getColumnIndex("email");
            to = cursor.getString(col);
            if (to == null)
                to = "";
        } else {
            to = null;
        }
        // The cursor is closed on both branches, including when it had no rows.
        if (cursor != null)
            cursor.close();
        return to;
    }

    /**
     * The archive folder comes from the "archive_path" preference, or by default from external
     * storage plus a suffix resource. mkdir creates only the last folder level, so the parent must
     * already exist, and a failure returns "". If the folder exists but is not writable, the
     * app-specific external "ECG" folder is used instead.
     */
    private static String getArchivePath(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String path = sharedPref.getString("archive_path", Environment
                .getExternalStorageDirectory() + context.getResources().getString(R.string.archive_folder_suffix));

        File f = new File(path);
        if ((!f.exists() || !f.isDirectory()) && !f.mkdir()) {
            return "";
        }
        if (!f.canWrite()) {
            f = context.getExternalFilesDir("ECG");
            if ((!f.exists() || !f.isDirectory()) && !f.mkdir())
                return "";
        }
        return f.getPath();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Uri getArchiveUri(Context context) {
        Uri result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = getPersistedTreeUri(context);
        }
        if (result == null) {
            result = Uri.fromFile(new File(getArchivePath(context)));
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getArchivePathSummary(Context context) {
        String result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri treeUri = getPersistedTreeUri(context);
            if (treeUri != null) {
                result = queryDisplayName(context, treeUri);
            }
        }
        return TextUtils.isEmpty(result) ? getArchivePath(context) : result;
    }

    /**
     * Uses a short date with a medium-length time, in the default locale and time zone. A date in
     * or before year 1900 is treated as unset and gives "".
     */
    public static String formatDateTime(Date time) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        int year = c.get(Calendar.YEAR);
        if (c.get(Calendar.YEAR) > 1900)
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(
                    c.getTime());
        else
            return "";
    }

    /**
     * Builds "sourceId patientName dateTime suffix". An empty sourceId drops both the prefix and
     * its space. Locale date and time separators are replaced, "/" with "-" and ":" with ".", so a
     * time shown as 10:05:30 becomes 10.05.30 and no separator adds a path segment.
     */
    public static String buildFileName(String sourceId, String patientName, Date time, String suffix) {
        return ((TextUtils.isEmpty(sourceId) ? "" : sourceId + " ") + patientName + " "
                + AppUtils.formatDateTime(time) + suffix)
                .replace("/", "-").replace(":", ".");
    }

    /**
     * The recorder serial number is the name prefix, and method becomes the suffix passed to
     * buildFileName.
     */
    public static String buildRecordFileName(RecordFile recordFile, String method) {
        return AppUtils.buildFileName(recordFile.getAdditionalInfo().getRecorderSerialNo(),
                recordFile.getPatientInfo().name,
                recordFile.getTimestamp(),
                method);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String queryDisplayName(Context context, Uri treeUri) {

        final ContentResolver resolver = context.getContentResolver();
        final Uri childrenUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));

        Cursor c = null;
        String result = "";
        try {
            c = resolver.query(childrenUri, new String[]{
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE
            }, null, null, null);

            while (c.moveToNext()) {
                result = c.getString(0);
                break;
            }
        } finally {
            if (c != null)
                c.close();
        }
        return result;
    }

    /**
     * Codes 1 to 3 map to a single label. Codes 11 to 14 combine the alarm label with a quoted
     * alarm type; for example, 12 gives the alarm label followed by the quoted bradycardia label.
     * Unknown codes give "".
     */
    public static String getErrorMessage(Context context, int code) {
        switch (code) {
            case 1:
                return context.getString(R.string.start_code_button);
            case 2:
                return context.getString(R.string.start_code_timer);
            case 3:
                return context.getString(R.string.start_code_alarm);
            case 11:
                return String.format("%s \"%s\"",
                        context.getString(R.string.start_code_alarm),
                        context.getString(R.string.start_code_tachycardia));
            case 12:
                return String.format("%s \"%s\"",
                        context.getString(R.string.start_code_alarm),
                        context.getString(R.string.start_code_bradycardia));
            case 13:
                return String.format("%s \"%s\"",
                        context.getString(R.string.start_code_alarm),
                        context.getString(R.string.start_code_arrhythmia));
            case 14:
                return String.format("%s \"%s\"",
                        context.getString(R.string.start_code_alarm),
                        context.getString(R.string.start_code_pause));
            default:
                return "";
        }
    }

    /**
     * Short forms for the same codes getErrorMessage handles: 13 gives "AA" and 2 gives "T".
     * Unknown codes give "".
     */
    public static String getCodeLetter(int code) {
        switch (code) {
            case 1:
                return "B";
            case 2:
                return "T";
            case 3:
                return "A";
            case 11:
                return "AT";
            case 12:
                return "AB";
            case 13:
                return "AA";
            case 14:
                return "AP";
            default:
                return "";
        }
    }

    /**
     * Locale.ROOT keeps the digits and separators the same in every locale. The version is
     * appended only when the code is positive: model "M", serial "12" and a non-zero version
     * produce "M #12, v-" followed by formatVersion's output.
     */
    public static String formatRecorderInfo(String recorderModel, String recorderSerialNo, long recorderFwVersionCode) {
        if (recorderFwVersionCode > 0)
            return String.format(Locale.ROOT, "%s #%s, v-%s", recorderModel, recorderSerialNo,
                    formatVersion(recorderFwVersionCode));
        else
            return String.format(Locale.ROOT, "%s #%s", recorderModel, recorderSerialNo);
    }

    /**
     * Unpacks four 16-bit fields, from most to least significant: major, versionCode, minor1,
     * minor. Major is always printed, and every later field is printed only when non-zero. So
     * 0x0001000200000005 gives major 1, versionCode 2, minor1 0, minor 5, and prints "1.2.5". With
     * major 1 and only minor 3 set, it prints "1.3".
     */
    public static String formatVersion(long version) {
        int minor = (int) (version & 0x000000000000ffffL);
        int minor1 = (int) ((version & 0x00000000ffff0000L) >> 16);
        int versionCode = (int) ((version & 0x0000ffff00000000L) >> 32);
        int major = (int) ((version & 0xffff000000000000L) >> 48);

        List<String> list = new ArrayList<>();
        list.add(String.format(Locale.ROOT, "%d", major));
        if (versionCode != 0) {
            list.add(String.format(Locale.ROOT, "%d", versionCode));
        }
        if (minor1 != 0) {
            list.add(String.format(Locale.ROOT, "%d", minor1));
        }
        if (minor != 0) {
            list.add(String.format(Locale.ROOT, "%d", minor));
        }
        return TextUtils.join(".", list);
    }

    /**
     * The preference stores an index into the printout_sensitivity_values array, not the value
     * itself. An index outside the array falls back to element 0, so a stale index still yields a
     * valid sensitivity.
     */
    public static float getPrintSensitivity(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int index = sharedPref.getInt("print_sensitivity", context.getResources().getInteger(
                R.integer.settings_sensitivity_default));
        Float[] values = FileUtils.getFloatArray(context.getResources(),
                R.array.printout_sensitivity_values);
        return (index >= 0 && index < values.length) ? values[index] : values[0];
    }

    /**
     * Same index scheme as getPrintSensitivity, but over the sweep-speed array and its own
     * preference key and default.
     */
    public static float getPrintSweepSpeed(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int index = sharedPref.getInt("print_sweep_speed", context.getResources()
                .getInteger(R.integer.settings_sweep_speed_default));
        Float[] values = FileUtils.getFloatArray(context.getResources(),
                R.array.printout_sweep_speed_values);
        return (index >= 0 && index < values.length) ? values[index] : values[0];
    }

    /**
     * Wraps a file or content URI as an upload body of type application/octet-stream. The length
     * is taken from available() when the stream is opened. On an IOException, including a missing
     * file, it returns null. The stream is not closed here, so whoever consumes the content owns
     * it.
     */
    public static InputStreamContent openInputStreamContent(Context context, String path) {
        Uri uri = toUri(path);
        InputStreamContent result = null;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            result = new InputStreamContent("application/octet-stream", inputStream)
                    .setLength(inputStream.available());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public interface OnBeatListener {
        void onBeat(int beatInfo);
    }

    /**
     * Looks up the doctor and the patient by exact name through selection arguments. When several
     * rows match, buildPatientInfo uses only the first, and it closes both cursors.
     */
    public static PatientInfo getPatientInfo(Context context, String patient, String doctor) {
        Cursor doctorCursor = context.getContentResolver()
                .query(Archive.Doctors.CONTENT_URI, DOCTOR_COLUMNS,
                        "doctor_name" + "=?",
                        new String[]{doctor}, null);
        Cursor cursor = context.getContentResolver()
                .query(Archive.Patients.CONTENT_URI, PATIENT_COLUMNS,
                        "name" + "=?",
                        new String[]{patient}, null);
        return buildPatientInfo(doctorCursor, cursor);
    }

    /**
     * Reads the provider's default doctor and default patient with no selection, then merges them
     * the same way getPatientInfo does.
     */
    public static PatientInfo getDefaultPatientInfo(Context context) {
        Cursor doctorCursor = context.getContentResolver()
                .query(Archive.Defaults.CONTENT_DOCTOR_URI, DOCTOR_COLUMNS, null, null, null);
        Cursor cursor = context.getContentResolver()
                .query(Archive.Defaults.CONTENT_PATIENT_URI, PATIENT_COLUMNS, null, null, null);

        return buildPatientInfo(doctorCursor, cursor);
    }

    /**
     * Takes ownership of both cursors and closes them, so callers must not use them afterwards.
     * Either cursor may be null or empty, and the matching fields then keep PatientInfo's
     * defaults. Columns are looked up by name, so the cursors must come from queries that include
     * DOCTOR_COLUMNS and PATIENT_COLUMNS.
     */
    public static PatientInfo buildPatientInfo(Cursor doctorCursor, Cursor cursor) {
        PatientInfo pi = new PatientInfo();
        if (doctorCursor != null && doctorCursor.moveToFirst()) {
            pi.organization = doctorCursor.getString(doctorCursor.getColumnIndex("organization"));
            pi.doctor = doctorCursor.getString(doctorCursor.getColumnIndex("doctor_name"));
            // Both tables have an "address" column: the doctor's goes into organisationAddress,
            // and the patient's later goes into address.
            pi.organisationAddress = doctorCursor.getString(doctorCursor.getColumnIndex("address"));
            pi.organisationPhone = doctorCursor.getString(doctorCursor.getColumnIndex("telephone"));
            pi.organisationEmail = doctorCursor.getString(doctorCursor.getColumnIndex("email"));
        }
        if (doctorCursor != null)
            doctorCursor.close();

        if (cursor != null && cursor.moveToFirst()) {
            pi.name = cursor.getString(cursor.getColumnIndex("name"));
            // The birth date is stored as text, and ArchiveProvider.parseDate turns it into the
            // PatientInfo value.
            pi.birthdate = ArchiveProvider
                    .parseDate(cursor.getString(cursor.getColumnIndex("birth_date")));
            pi.gender = cursor.getInt(cursor.getColumnIndex("gender"));
            pi.height = cursor.getInt(cursor.getColumnIndex("height"));
            pi.weight = cursor.getInt(cursor.getColumnIndex("weight"));
            pi.note = cursor.getString(cursor.getColumnIndex("note"));
            pi.idCode = cursor.getString(cursor.getColumnIndex("id_code"));
            pi.address = cursor.getString(cursor.getColumnIndex("address"));
            pi.phone = cursor.getString(cursor.getColumnIndex("telephone"));
            pi.email = cursor.getString(cursor.getColumnIndex("email"));
        }
        if (cursor != null)
            cursor.close();

        return pi;
    }

    /**
     * Projection for patient queries. It must list every column buildPatientInfo reads by name, or
     * getColumnIndex returns -1 for the missing one.
     */
    public static final String[] PATIENT_COLUMNS = {
            "_id",
            "name",
            "gender",
            "birth_date",
            "height",
            "weight",
            "note",
            "id_code",
            "address",
            "telephone",
            "email"
    };

    /**
     * Projection for doctor queries, with the same rule: every column buildPatientInfo reads from
     * the doctor cursor must appear here.
     */
    public static final String[] DOCTOR_COLUMNS = new String[]{
            "_id",
            "organization",
            "doctor_name",
            "address",
            "telephone",
            "email"
    };

    /**
     * True only for MEDIA_MOUNTED; a read-only mount (MEDIA_MOUNTED_READ_ONLY) gives false.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows a long toast with a custom layout. The view is inflated from the caller's context so
     * its theme applies, while the Toast uses the application context. A null context returns null
     * and shows nothing. The Toast is returned so the caller can cancel it.
     */
    public static Toast showToast(Context context, CharSequence text) {
        if (context == null)
            return null;

        LayoutInflater layoutInflater
                = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.toast_layout, null);
        TextView textView = view.findViewById(R.id.toast_message);
        textView.setText(text);

        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
        return toast;
    }

    /**
     * toUri always yields a non-null scheme, so the scheme check cannot dereference null. File
     * URIs are deleted with File.delete. Other URIs go to DocumentsContract.deleteDocument, which
     * expects a document URI the app holds write access for. Any exception is printed, and the
     * method returns false.
     */
    public static boolean deleteFile(Context context, String path) {
        Uri uri = toUri(path);
        try {
            if (uri != null && context.getContentResolver() != null) {
                if(uri.getScheme().equalsIgnoreCase("file"))
                    return new File(uri.getPath()).delete();
                else
                    return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Prints whole values without ".0": 10.0f gives "10", while 2.5f gives "2.5". Values too large
     * for an int saturate in the cast, fail the comparison, and print as a float.
     */
    public static String formatFloat(float gain) {
        int gain_ = (int) gain;
        return gain == gain_ ? String.valueOf(gain_) : String.valueOf(gain);
    }

    public static Uri toUri(String path) {
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null)
            uri = Uri.fromFile(new File(path));
        return uri;
    }

    /**
     * Returns null when the target cannot be opened. The caller owns the stream and must close it.
     */
    public static InputStream openInputStream2(Context context, String path) {
        Uri uri = toUri(path);
        InputStream result = null;
        try {
            result = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Creates a new empty document named name in the root of the persisted tree, with type
     * application/octet-stream. If there is no tree, creation fails, or createDocument returns
     * null, it falls back to a file URI inside getArchivePath. In that case no file is created
     * until the URI is opened for writing.
     */
    public static Uri createDocumentUri(Context context, String name) {
        Uri result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri treeUri = getPersistedTreeUri(context);
            if (treeUri != null)
                result = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                        DocumentsContract.getTreeDocumentId(treeUri));
        }
        if (result != null) {
            try {
                Uri newDir = result;
                result = DocumentsContract.createDocument(context.getContentResolver(), newDir,
                        "application/octet-stream", name);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                result = null;
            }
        }
        if (result == null)
            result = Uri.fromFile(new File(getArchivePath(context), name));
        return result;
    }

    /**
     * Combines document creation with opening a stream. It returns null if the stream cannot be
     * opened, even when a document was already created.
     */
    public static OutputStream openOutputStreamByName(Context context, String name) {
        Uri uri = createDocumentUri(context, name);
        return openOutputStream2(context, uri);
    }

    /**
     * Returns null when the URI cannot be opened for writing. The caller must close a non-null
     * stream.
     */
    public static OutputStream openOutputStream2(Context context, Uri uri) {
        OutputStream result = null;
        try {
            result = context.getContentResolver().openOutputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Local broadcast on the "SERVICE_MESSAGE" action, delivered only inside this process.
     * sendServiceCode uses the same action with a "CODE" extra, so receivers tell the two apart by
     * which extra is present.
     */
    public static void sendServiceMessage(Context context, String message) {
        Intent intent = new Intent("SERVICE_MESSAGE");
        intent.putExtra("MESSAGE", message);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The int goes under "CODE" rather than "MESSAGE"; there is no separate action for codes.
     */
    public static void sendServiceCode(Context context, int code) {
        Intent intent = new Intent("SERVICE_MESSAGE");
        intent.putExtra("CODE", code);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Uri getPersistedTreeUri(Context context) {
        List<UriPermission> perms = context.getContentResolver().getPersistedUriPermissions();
        return perms.isEmpty() ? null : perms.get(0).getUri();
    }

    /**
     * The folder lives under the external cache directory. It returns null when the folder neither
     * exists nor can be created with mkdirs.
     */
    public static File getSharedPdfDir(Context context) {
        File dir = new File(context.getExternalCacheDir(), "shared_pdfs");
        if (dir.exists() || dir.mkdirs())
            return dir;
        return null;
    }

    /**
     * Maps each child's name to its URI. File URIs are listed directly with listFiles, where null
     * (not a folder, or a read error) gives an empty map. Other schemes are read as document trees
     * on API 21 and up. Below API 21 they give an empty map.
     */
    public static Map listFileUriMap(Context context, Uri directory) {
        if ("file".equals(directory.getScheme())) {
            Map res = new HashMap();
            File file = new File(directory.getPath());
            File[] subfiles = file.listFiles();
            if (subfiles != null) {
                for (File subfile : subfiles) {
                    res.put(subfile.getName(), Uri.fromFile(subfile));
                }
            }
            return res;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return listChildDocumentMap(context, directory);
        } else {
            return new HashMap();
        }
    }

    /**
     * Same dispatch as listFileUriMap, but returns only the URIs, in the order the file system or
     * provider lists them.
     */
    public static List listFileUris(Context context, Uri directory) {
        if ("file".equals(directory.getScheme())) {
            List res = new ArrayList();
            File file = new File(directory.getPath());
            File[] subfiles = file.listFiles();
            if (subfiles != null) {
                for (File subfile : subfiles) {
                    res.add(Uri.fromFile(subfile));
                }
            }
            return res;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return listChildDocumentUris(context, directory);
        } else {
            return new ArrayList();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Map listChildDocumentMap(Context context, Uri treeUri) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));

        Map result = new HashMap();
        Cursor c = null;
        try {
            c = resolver.query(childrenUri, new String[] {
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME },
                    null, null, null);
            while (c.moveToNext()) {
                final String docId = c.getString(0);
                final Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                result.put(c.getString(1), uri);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed query: " + e);
        } finally {
            closeQuietly(c);
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List listChildDocumentUris(Context context, Uri treeUri) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));

        List result = new ArrayList();
        Cursor c = null;
        try {
            c = resolver.query(childrenUri, new String[] {
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
            while (c.moveToNext()) {
                final String docId = c.getString(0);
                final Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                result.add(uri);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed query: " + e);
        } finally {
            closeQuietly(c);
        }
        return result;
    }

    /**
     * Null is ignored. Checked exceptions from close are swallowed, but runtime exceptions are
     * rethrown so programming errors still show up.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Dates from recordEmergencyUse fill five slots, "em" plus indexSuffix(0..4), in the "em"
     * preferences file. It counts the slots older than the cutoff, which is now minus 30 days,
     * keeping the current time of day. Any empty slot returns 5 at once, as if every slot had
     * expired. Unparsable dates are skipped and not counted.
     */
    public static int countExpiredEmergencyRecords(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -30);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

        int count = 0;

        for (int i = 0; i < 5; i++) {
            Date time = null;
            try {
                String date = prefs.getString("em" + FileUtils.indexSuffix(i), "");
                if (date.equals("")) {
                    return 5;
                }
                time = sdf.parse(date);
                // A stored date parses to midnight. The entry from exactly 30 days ago therefore
                // falls before a cutoff taken at, say, 14:00 and is counted.
                if (time != null && time.before(cal.getTime()))
                    count++;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Gives the same answer as countExpiredEmergencyRecords(context) > 0, but stops at the first
     * empty or expired slot. Unparsable slots are skipped, just as the count skips them.
     */
    public static boolean hasExpiredEmergencyRecord(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -30);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

        for (int i = 0; i < 5; i++) {
            Date time = null;
            try {
                String date = prefs.getString("em" + FileUtils.indexSuffix(i), "");
                if (date.equals("")) {
                    return true;
                }
                time = sdf.parse(date);
                if (time != null && time.before(cal.getTime()))
                    return true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Stores today's date in a ring of five slots. The next slot index lives in the default
     * preferences under "emergency_rec_index", while the dates live in the "em" file. After
     * writing, the index advances and wraps from 4 to 0, so the sixth use overwrites the first.
     * Both writes use apply, so they finish asynchronously.
     */
    public static void recordEmergencyUse(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int index = sharedPref.getInt("emergency_rec_index", 0);
        prefs.edit().putString("em" + FileUtils.indexSuffix(index), sdf.format(cal.getTime())).apply();
        index++;
        if (index>=5)
            index = 0;
        sharedPref.edit().putInt("emergency_rec_index", index).apply();
    }

    /**
     * Encodes the low 48 bits of the current time in milliseconds as six big-endian bytes, which
     * is 12 hex digits. For example, 0x0123456789AB gives "0123456789ab" plus ext. The extension
     * is lowercased too. Two calls in the same millisecond produce the same name.
     */
    public static String generateUniqueName(String ext) {
        long timestamp = System.currentTimeMillis();
        byte[] ts = new byte[6];
        for (int i = 0; i < 6; i++)
            ts[i] = (byte)(timestamp >> ((6 - i - 1) * 8));
        return (HexUtils.toHex(ts) + ext).toLowerCase();
    }

    /**
     * Returns a capacity in seconds, computed as whole hours times 3600. Model code 60060 allows
     * one hour per 2097152 flash blocks, plus one hour, and four times that in preview: 4194304
     * blocks give 3 hours, which is 10800 s, or 12 hours in preview. Model code 60070 uses fixed
     * hours per factor, and 168 hours in preview. Every other model uses the block formula below.
     */
    public static int getMaxRecordLength(int recorderModel, long flashBlocks, int recorderFactor, int adc_sps, boolean isPreview) {
        int recordingHours;
        // Number of blocks taken off before the capacity is computed; it applies only in the
        // generic branch.
        final int MIN_VALUE = 10 * 1024;
        if (recorderModel == 60060) {
            int multiplier = isPreview ? 4 : 1;
            recordingHours = (int) ((flashBlocks / 2097152L + 1L) * multiplier);
        } else if (recorderModel == 60070) {
            if (isPreview) {
                recordingHours = 7 * 24;
            } else {
                // Factor 1 gives 144 hours, 2 gives 72, and 3 gives 48. Factors 5, 8 and 0 take
                // the 24-hour default.
                int factor = getRecorderFactor(recorderFactor);
                switch (factor) {
                    case 1:
                        recordingHours = 6 * 24;
                        break;
                    case 2:
                        recordingHours = 3 * 24;
                        break;
                    case 3:
                        recordingHours = 2 * 24;
                        break;
                    default:
                        recordingHours = 24;
                }
            }
        } else {
            int factor = getRecorderFactor(recorderFactor);
            // Block length grows with the factor and with adc_sps. An unknown recorderFactor maps
            // to factor 0, which leaves only the gap term in block_length.
            final int BLOCK_TIME_SEC = 60 * factor * 2;
            final int GAP_TIME_SEC = 60 * 2;

            int block_length = BLOCK_TIME_SEC * adc_sps;
            if (isPreview)
                block_length /= 4;
            block_length += GAP_TIME_SEC;
            // Worked case: factor 1, adc_sps 500 and 100000000 flash blocks. The block length is
            // 120*500+120 = 60120. Then (100000000-10240)/(60120+1012) = 1635, times 95/100 gives
            // 1553, and /60 gives 25 hours.
            recordingHours = (int) ((flashBlocks - MIN_VALUE) / (block_length + 12 + 1000) * 95L / 100L / 60L);
            // Rounds down to a multiple of 6 hours, so the 25 hours above become 24, which is
            // 86400 s.
            recordingHours -= recordingHours % 6;
        }
        return recordingHours * 3600;
    }

    /**
     * Groups codes into factors 1, 2, 3, 5 and 8. Any code not listed gives 0.
     */
    public static int getRecorderFactor(int recorderFactor) {
        int factor = 0;
        switch (recorderFactor) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 19:
                factor = 1;
                break;
            case 1:
            case 2:
            case 8:
            case 22:
            case 23:
                factor = 3;
                break;
            case 9:
            case 10:
            case 16:
            case 17:
            case 20:
            case 21:
                factor = 2;
                break;
            case 3:
            case 4:
                factor = 5;
                break;
            case 5:
            case 6:
                factor = 8;
                break;
        }
        return factor;
    }

    /**
     * Stored as Gson JSON under "last_device_info" and read back by getLastDeviceInfo. Each call
     * replaces the previous value.
     */
    public static void saveDeviceInfo(Context context, DeviceInfo deviceInfo) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        com.google.gson.Gson gson = new com.google.gson.Gson();
        String value = gson.toJson(deviceInfo);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("last_device_info", value);
        editor.apply();
    }

    /**
     * Returns null when nothing is stored or when the JSON cannot be turned back into a
     * DeviceInfo; the error is logged, not thrown.
     */
    public static DeviceInfo getLastDeviceInfo(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String lastDeviceInfo = sharedPref.getString("last_device_info", null);
        if (lastDeviceInfo == null)
            return null;
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            return gson.fromJson(lastDeviceInfo, DeviceInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                Log.e("getDeviceInfo error", e.getMessage());
        }
        return null;
    }

    // Color resource for a heart rate value
    public static int getColorForValue(int value) {
        // Ranges: below 50 is critical, 50 to 59 is a warning, 60 to 99 is normal, 100 to 119 is a
        // warning, and 120 or above is critical. Negative values fall into the first branch.
        if (value < 50) {
            return R.color.hr_critical;
        }
        if (value < 60) {
            return R.color.hr_warning;
        }

        if (value < 100)
            return R.color.hr_normal;

        if (value < 120) {
            return R.color.hr_warning;
        }

        return R.color.hr_critical;
    }

    /**
     * An explicit "color_theme" value wins. The "night_mode" boolean only picks the fallback:
     * true, the default, means follow the system, and false means light.
     */
    public static void applySavedColorTheme(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean nightMode = sharedPref.getBoolean("night_mode", true);
        int mode = sharedPref.getInt("color_theme", nightMode ?
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : AppCompatDelegate.MODE_NIGHT_NO);
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * Selects the stored mode's radio item: 0 follows the system, 1 is light, 2 is dark, and any
     * other mode selects item 0. On OK, the mode is saved and applied and the activity is
     * recreated, but only when the choice differs from the mode read when the dialog was built.
     */
    public static void showThemeDialog(Activity context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean nightMode = sharedPref.getBoolean("night_mode", true);
        int mode = sharedPref.getInt("color_theme", nightMode ?
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : AppCompatDelegate.MODE_NIGHT_NO);
        int checked = 0;
        switch (mode) {

            case AppCompatDelegate.MODE_NIGHT_NO:
                checked = 1;
                break;
            case AppCompatDelegate.MODE_NIGHT_YES:
                checked = 2;
            break;
        }

        CharSequence[] items = new CharSequence[3];
        items[0] = context.getString(R.string.theme_follow_system);
        items[1] = context.getString(R.string.theme_light);
        items[2] = context.getString(R.string.theme_dark);

        AlertDialog.Builder alertDialogBuilder
                = new AlertDialog.Builder(context)
                .setSingleChoiceItems(items, checked, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                    // -1 is the value of AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, so position
                    // 0, or no checked item at all, saves follow-system.
                    int new_mode = -1;
                    switch(selectedPosition) {
                        case 1:
                            new_mode = AppCompatDelegate.MODE_NIGHT_NO;
                            break;
                        case 2:
                            new_mode = AppCompatDelegate.MODE_NIGHT_YES;
                        break;
                    }
                    if (mode != new_mode) {

                        sharedPref.edit().putInt("color_theme", new_mode).apply();
                        AppCompatDelegate.setDefaultNightMode(new_mode);
                        // Recreating the activity makes the current screen redraw with the new
                        // night mode at once.
                        context.recreate();
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Its signature matches DialogInterface.OnClickListener, so it can serve as a button callback.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * A non-null doctor means a default doctor exists, so its record is opened for editing. Null
     * opens an editor that inserts a new doctor. The dialog is dismissed after the activity
     * starts.
     */
    private static void openDoctorEditor(String doctor, Context context, DialogInterface dialog, int which) {
        Intent intent;
        if (doctor != null)
            intent = new Intent(Intent.ACTION_EDIT, Archive.Defaults.CONTENT_DOCTOR_URI);
        else
            intent = new Intent(Intent.ACTION_INSERT, Archive.Doctors.CONTENT_URI);
        context.startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Returns true without any UI when an address is available. Otherwise it shows a dialog and
     * returns false at once, without waiting for the user. Here addr is either "" (a default
     * doctor without email) or null (no default doctor), and that choice sets both the message and
     * the editor opened on OK.
     */
    public static boolean checkEmailAddress(Context context) {
        String addr = getSendEmailAddress(context);
        if (addr != null && !addr.equals(""))
            return true;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(context.getString(addr != null ? R.string.doctor_email_missing : R.string.email_address_unavailable))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    openDoctorEditor(addr, context, dialog, which);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dismissDialog(dialog, which);
                });
        alertDialogBuilder.show();
        return false;
    }

    /**
     * Assembles everything a printout needs from the record file and the print options. Stored ECG
     * parameters are loaded for recordId and attached only when they carry a non-empty processing
     * id. The recorder line is built with formatRecorderInfo, and the patient details are taken
     * from the record file, not from the archive.
     */
    public static PrintContent buildPrintContent(Context context, RecordFile recordFile,
                                                 long recordId,
                                                 ArrayList selectedIntervals,
                                                 float sensitivity, float sweepSpeed, boolean printTitle,
                                                 boolean printEcgParameters) {
        PrintContent printContent = new PrintContent(context);
        printContent.setProcessor(recordFile);

        EcgParameters ecgParameters = EcgParametersUtils.loadFromRecordFile(context, recordId, 2);

        if (ecgParameters != null) {
            if (!TextUtils.isEmpty(ecgParameters.getProcessingId()))
                printContent.setEcgParameters(ecgParameters);
        }
        EcgPrintParam printParam = new EcgPrintParam();
        printParam.recorder = AppUtils.formatRecorderInfo(recordFile.getAdditionalInfo().getRecorderModel(),
                recordFile.getAdditionalInfo().getRecorderSerialNo(),
                recordFile.getAdditionalInfo().getRecorderFwVersionCode());
        printParam.recordCableType = recordFile.getGain();
        printParam.recordStartCode = recordFile.getAdditionalInfo().getStartCode();
        printParam.recordTime = recordFile.getTimestamp();
        printParam.sweepSpeed = sweepSpeed;
        printParam.sensitivity = sensitivity;
        printParam.selectedIntervals = selectedIntervals;
        printParam.printTitle = printTitle;
        printParam.printEcgParameters = printEcgParameters;
        printParam.recordComment = recordFile.getAdditionalInfo().getComment();
        printParam.conclusion = recordFile.getAdditionalInfo().getConclusion();
        printParam.filterStatus = recordFile.getPulse();
        printContent.setPrintParam(printParam);

        printContent.setPatientInfo(recordFile.getPatientInfo());
        return printContent;
    }

    public static String getLogDirectory(Context context) {
        File logDir = null;
        // Below API 31, with storage mounted, it uses a fixed folder at the root of external
        // storage and creates that folder first, because the "log" subfolder is made with a single
        // mkdir. Otherwise, or if that folder cannot be created, it uses the app-specific external
        // "Log" folder. It returns "" when no folder can be found or created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && AppUtils.isExternalStorageMounted()) {
            File diacardDir = new File(
                    Environment.getExternalStorageDirectory() + "/DiaCard");
            boolean dirCreated = (diacardDir.exists() || diacardDir.mkdir());
            if (dirCreated) {
                logDir = new File(diacardDir + "/log");
            }
        }
        if (logDir == null) {
            logDir = context.getExternalFilesDir("Log");
        }
        if (logDir == null)
            return "";
        if (logDir.exists() || logDir.mkdir()) {
            return logDir.getPath();
        }
        return "";
    }

    /**
     * Run once at application start: puts the stored colour theme into force for every screen and
     * creates the channel that showNotification posts on.
     */
    public static void init(Context context) {
        // The theme is set before any activity is created, so the first screen already uses the
        // stored mode.
        applySavedColorTheme(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id comes from the same string resource that showNotification uses.
            // Creating a channel again with an existing id does not add a second channel.
            android.app.NotificationChannel channel = new android.app.NotificationChannel(
                    context.getString(com.dalvevan.telecardian.client.R.string.default_notification_channel_id),
                    context.getString(com.dalvevan.telecardian.client.R.string.app_name),
                    android.app.NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(android.app.NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Clears the log buffer and streams it into a new timestamped file in logDir.
     */
    public static void enableLogging(Context context, String logDir) {
        // The file name carries the current time in milliseconds, so every call starts a new file.
        File logFile = new File(logDir, "logcat" + System.currentTimeMillis() + ".txt");
        try {
            // Each command runs as its own process: the first clears the buffer, and the second
            // writes entries with timestamps to the file. Neither process is waited for or kept.
            Runtime.getRuntime().exec("logcat -c");
            Runtime.getRuntime().exec("logcat -v time -f " + logFile);
        } catch (IOException e) {
            Log.e(TAG, "enableLogging", e);
        }
    }

    /**
     * Shows message as a notification, for callers that have no activity to show a toast in.
     * The same message replaces its earlier notification.
     */
    public static void showNotification(Context context, String message) {
        android.app.Notification notification = new androidx.core.app.NotificationCompat.Builder(context,
                context.getString(com.dalvevan.telecardian.client.R.string.default_notification_channel_id))
                .setSmallIcon(com.dalvevan.telecardian.client.R.drawable.ic_launcher)
                .setContentTitle(context.getString(com.dalvevan.telecardian.client.R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .build();
        // The notification id is the message's hashCode, so two different texts with equal hashes
        // also replace each other. setAutoCancel removes the notification when it is tapped.
        context.getSystemService(android.app.NotificationManager.class).notify(message.hashCode(), notification);
    }
}

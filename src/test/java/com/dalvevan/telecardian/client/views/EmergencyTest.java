/*
 * Exercises the emergency screens under Robolectric: EmergencyActivity, the view activities it
 * opens, and EditInfoActivity, which writes the emergency preferences. The Contacts provider is
 * registered under the com.android.contacts authority and answers contact lookups. Tests write the
 * preferences directly and call PatientInfoRepository.refresh after they change what it caches.
 * They then move between screens with open, which clicks a button and builds the activity from the
 * intent that the click started. locate makes the location manager report a GPS fix, sendOption
 * picks an entry from the send dialog, and saveAndSend runs UploadService by hand against
 * VendorServerStandIn. The result of an upload is read from the sent column of the Records row.
 */
package com.dalvevan.telecardian.client.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.android.emergency.edit.EditInfoActivity;
import com.android.emergency.view.ViewContactsActivity;
import com.android.emergency.view.ViewDoctorActivity;
import com.android.emergency.view.ViewInfoActivity;
import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.service.UploadService;
import com.dalvevan.telecardian.client.controllers.telecardian.ShadowXmlParse;
import com.dalvevan.telecardian.client.models.db.Archive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import data.PatientInfoRepository;
import vendorserver.VendorServerStandIn;

/** The emergency (SOS) screens as EmergencyActivity opens them, with the preferences EditInfoFragment writes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXmlParse.class)
public class EmergencyTest {
    /**
     * The last path segment, Bob, is the name the Contacts provider returns for this URI.
     */
    private static final String BOB = "content://com.android.contacts/data/phones/Bob";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    /** Phone entries as the contacts picker returns them: the last path segment is the name. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns a single row whatever the URI: its last path segment, then "+100". MatrixCursor
         * rejects a row whose length differs from the projection, so callers must ask for exactly
         * two columns.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{uri.getLastPathSegment(), "+100"});
            return c;
        }
        /**
         * The remaining operations store nothing: insert returns null, and delete and update
         * report 0 rows.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Binds the device service before each test, and registers the contacts provider before
        // any screen queries it.
        ScreenTestSupport.bindDeviceService();
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        PatientInfoRepository.refresh(app); // its cache is static and outlives a test
    }

    private static void await(BooleanSupplier done) {
        // Allows 30 s of wall time; the loop asserts with "timed out" as soon as that deadline
        // passes.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs the tasks already queued without moving the looper's clock, and the 20 ms
            // sleep gives other threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Clicks the button, and nextStarted finds the intent that the click started for screen; the
     * activity is built from that intent and set up fully.
     */
    private <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, ScreenTestSupport.nextStarted(from, screen)).setup().get();
    }

    private static PreferenceFragmentCompat content(FragmentActivity a, int id) {
        // Looks up the fragment in the container id and casts it, so findPreference can read rows
        // by key.
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(id);
    }

    /** A fresh GPS fix at Kyiv as Robolectric's location manager gives it (its geocoder knows no address). */
    private void locate() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 50.45 and 30.52 give the 50°27'0"N 30°31'12"E that shareTextHasBothCoordinates expects.
        fix.setLatitude(50.45);
        fix.setLongitude(30.52);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Taps the save-and-share button and the given entry of its list. */
    private static void sendOption(EmergencyActivity activity, int index) {
        // The button opens a list dialog; idle lets it show before ShadowDialog returns it as the
        // latest dialog.
        activity.findViewById(R.id.emergency_btn_send).performClick();
        ScreenTestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passes index both as the position and as the id; saveAndSend uses entry 0 to save and
        // upload, and shareTextHasBothCoordinates uses entry 1 to share text.
        dialog.getListView().performItemClick(null, index, index);
        ScreenTestSupport.idle();
    }

    /** The main screen's one-time prompt pins the SOS shortcut, which opens the emergency screen. */
    @Test
    public void sosShortcutPinnedFromPrompt() {
        // Commits only the licence flag; sos_icon_added is not set here.
        app.getSharedPreferences("LicenceAgreement", Context.MODE_PRIVATE).edit().putBoolean("licenseAgreementAccepted", true).commit();
        android.content.pm.ShortcutManager shortcuts = app.getSystemService(android.content.pm.ShortcutManager.class);
        // Pin requests are reported as supported, so the prompt's positive button can request the
        // SOS shortcut.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenTestSupport.idle();
        // Opens EmergencyActivity from the first pinned shortcut's intent, as tapping the shortcut
        // would.
        Intent sos = shortcuts.getPinnedShortcuts().get(0).getIntent();
        assertTrue(Robolectric.buildActivity(EmergencyActivity.class, sos).setup().get().findViewById(R.id.emergency_btn_send).isShown());
    }

    @Test
    public void screensShowPatientDoctorAndContacts() {
        // Adds a patient row with height 170 that the emergency_name preference names, so the info
        // screen can show its height.
        ContentValues ann = new ContentValues();
        ann.put("name", "Ann Lee");
        ann.put("height", 170);
        app.getContentResolver().insert(Archive.Patients.CONTENT_URI, ann);
        prefs.edit().putString("emergency_name", "Ann Lee").putString("emergency_doctor_name", "Dr House")
                .putString("emergency_contacts", BOB).commit();
        PatientInfoRepository.refresh(app); // as EditInfoFragment's change listener does

        EmergencyActivity sos = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
        ViewInfoActivity info = open(sos, R.id.emergency_btn_info, ViewInfoActivity.class);
        assertEquals("Ann Lee", ((TextView) info.findViewById(R.id.emergency_name)).getText().toString());
        // The expected summary is R.string.height_format filled with 170.
        assertEquals(app.getString(R.string.height_format, 170),
                content(info, R.id.content_frame).findPreference("emergency_height").getSummary().toString());
        ViewDoctorActivity doctor = open(sos, R.id.emergency_btn_doctor, ViewDoctorActivity.class);
        assertEquals("Dr House", content(doctor, R.id.content_frame).findPreference("emergency_doctor_name").getSummary().toString());
        ViewContactsActivity contacts = open(sos, R.id.emergency_btn_contacts, ViewContactsActivity.class);
        PreferenceGroup list = content(contacts, R.id.content_frame).findPreference("emergency_contacts");
        // BOB yields exactly one contact row, titled from the provider's name column.
        assertEquals(1, list.getPreferenceCount());
        assertEquals("Bob", list.getPreference(0).getTitle().toString());
    }

    /** No emergency patient chosen: the screens open, the name row is hidden and the patient's fields stay unset. */
    @Test
    public void noPatientChosen() {
        EmergencyActivity sos = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
        ViewInfoActivity info = open(sos, R.id.emergency_btn_info, ViewInfoActivity.class);
        assertEquals(View.GONE, info.findViewById(R.id.emergency_container).getVisibility());
        // With no emergency patient chosen, the height preference keeps a null summary.
        assertEquals(null, content(info, R.id.content_frame).findPreference("emergency_height").getSummary());
        sos.findViewById(R.id.emergency_btn_send).performClick();
        // Send with no location fix shows the location-not-available toast and opens no dialog.
        assertEquals(app.getString(R.string.msg_location_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTextHasBothCoordinates() {
        // The fix is given before the activity is built, so the activity has it when it starts.
        locate();
        EmergencyActivity sos = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
        ScreenTestSupport.idle();
        // Worked through: 0.45° × 60 = 27′ 0″, and 0.52° × 60 = 31.2′, which is 31′ 12″.
        assertEquals("50°27'0\"N 30°31'12\"E", ((TextView) sos.findViewById(R.id.emergency_location_coordinates)).getText().toString());
        await(() -> ((TextView) sos.findViewById(R.id.emergency_location_address)).length() > 0); // the geocoder answers on its own thread
        sendOption(sos, 1);
        // Entry 1 starts a chooser, and the send intent it wraps is read from EXTRA_INTENT.
        Intent chooser = shadowOf(sos).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text carries the decimal coordinates, then a map search link built from the same
        // pair.
        assertEquals("50.45, 30.52 https://www.google.com/maps/search/?api=1&query=50.45,30.52",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private int sent(long recId) {
        // The try-with-resources block closes the cursor; moveToFirst is not checked, so a missing
        // row fails in getInt.
        try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(Archive.Records.CONTENT_URI, recId), new String[]{"sent"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Saves a location-only record from the screen and runs the upload it starts; returns the record id. */
    private long saveAndSend(EmergencyActivity sos) {
        // Entry 0 saves a location-only record and starts UploadService among other services; the
        // loop skips past the others.
        sendOption(sos, 0);
        Intent upload;
        do upload = shadowOf(app).getNextStartedService();
        while (!UploadService.class.getName().equals(upload.getComponent().getClassName()));
        // create and startCommand run the upload service on the test thread, with flags 0 and
        // start id 1.
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        // The record id is the first entry of the UPLOAD_RECS array.
        return upload.getLongArrayExtra("UPLOAD_RECS")[0];
    }

    /** Server send turned on in the edit screen: the unpaid recorder's emergency record goes within 5 sends in 30 days and is refused past them. */
    @Test
    public void emergencyRecordSentWithinQuotaRefusedPast() throws Exception {
        // The server is closed in finally, so a failed assertion does not leave it running.
        VendorServerStandIn server = VendorServerStandIn.start();
        try {
            locate();
            EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class).setup().get();
            // Clicking the emergency_send_telecardian preference turns on sending to the server.
            content(edit, android.R.id.content).findPreference("emergency_send_telecardian").performClick();
            EmergencyActivity sos = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
            ScreenTestSupport.idle();
            long first = saveAndSend(sos);
            // The first record is marked sent and the server holds exactly one file.
            await(() -> sent(first) == 1);
            assertEquals(1, server.files.size());

            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
            SharedPreferences.Editor em = app.getSharedPreferences("em", Context.MODE_PRIVATE).edit();
            // Writes four keys, em1 to em4, each holding today's date as yyyy-MM-dd in the "em"
            // preferences; after this the next send must be refused.
            for (int i = 1; i < 5; i++) em.putString("em" + i, today);
            em.commit();
            long second = saveAndSend(sos);
            // The refusal text is R.string.error filled with activation_date_is_unknown; it is
            // read from the toast's own toast_message view.
            String refused = app.getString(R.string.error, app.getString(R.string.activation_date_is_unknown));
            await(() -> ShadowToast.getLatestToast() != null
                    && refused.equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString()));
            // The refused record stays unsent, and the server still holds only the first file.
            assertEquals(0, sent(second));
            assertEquals(1, server.files.size());
        } finally {
            server.close();
        }
    }

    /** The edit screen adds a contact from the picker and removes one after confirming. */
    @Test
    public void editInfoChangesContacts() {
        // Grants the contacts and phone permissions before the edit screen opens, so the picker
        // flow can start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        prefs.edit().putString("emergency_contacts", BOB).commit();
        EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class).setup().get();
        PreferenceFragmentCompat screen = content(edit, android.R.id.content);
        screen.findPreference("emergency_add_emergency_contact").performClick();
        // Adding a contact starts an ACTION_PICK for a result; the Carol URI is then handed back
        // as the picked entry.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/Carol")));

        PreferenceGroup list = screen.findPreference("emergency_contacts");
        // Bob from the preferences plus Carol from the picker make two rows.
        assertEquals(2, list.getPreferenceCount());
        // Clicking the first row, Bob, asks for confirmation; the positive button removes him,
        // leaving only Carol's URI in the preference.
        list.getPreference(0).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenTestSupport.idle();
        assertEquals("content://com.android.contacts/data/phones/Carol", prefs.getString("emergency_contacts", ""));
        assertEquals("Carol", list.getPreference(0).getTitle().toString());

        ContentValues doctor = new ContentValues();
        doctor.put("doctor_name", "Dr Who");
        doctor.put("organization", "Clinic");
        // Adds a doctor row so the doctor list has an entry at position 0.
        app.getContentResolver().insert(Archive.Doctors.CONTENT_URI, doctor);
        screen.findPreference("emergency_clinic").performClick();
        pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // Resolves the pick intent with its data and type to check that it lands on
        // DoctorsListActivity.
        assertEquals(DoctorsListActivity.class.getName(), app.getPackageManager().resolveActivity(
                new Intent(pick).setDataAndType(pick.getData(), pick.resolveType(app)), 0).activityInfo.name);
        DoctorsListActivity doctors = Robolectric.buildActivity(DoctorsListActivity.class, new Intent(pick)).setup().get();
        // Picking the first doctor sets the list's result, and that result is passed back to the
        // edit screen as the pick's answer.
        shadowOf(doctors.getListView()).performItemClick(0);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(doctors).getResultIntent());
        ScreenTestSupport.idle();
        // The chosen doctor's name is stored under emergency_doctor_name.
        assertEquals("Dr Who", prefs.getString("emergency_doctor_name", ""));
    }
}

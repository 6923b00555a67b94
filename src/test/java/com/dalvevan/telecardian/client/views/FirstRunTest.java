/*
 * Drives the first launch as a user sees it, under Robolectric: the splash screen gives way to the
 * main screen, which opens the start wizard. `startWizard` builds each activity from the intent
 * its predecessor started, so the real hand-off between screens is exercised rather than each
 * screen started on its own. `patientFields` then accepts the licence and opens the patient
 * editor, returning its edit texts by index. The tests check the licence preference, the default
 * patient saved through the archive provider, the exit taken when the licence is declined, and the
 * validation that keeps a bad entry from being saved.
 */
package com.dalvevan.telecardian.client.views;

import static com.dalvevan.telecardian.client.views.ScreenTestSupport.idle;
import static com.dalvevan.telecardian.client.views.ScreenTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.views.ui.main.PatientInfoEditFragment;
import com.dalvevan.telecardian.client.views.ui.main.StartInfoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** First run: splash, main screen, then the start wizard over it (licence, profile, patient entry, start info). */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Before
    public void setUp() {
        ScreenTestSupport.bindDeviceService();
    }

    private StartMasterActivity startWizard() {
        // The splash is set up and the looper drained so it can finish. Main is built only from
        // the intent the splash started, and the wizard only from the intent main started, so a
        // break anywhere in that chain fails here.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        assertTrue(splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(splash, MainActivity.class)).setup().get();
        return Robolectric.buildActivity(StartMasterActivity.class, nextStarted(main, StartMasterActivity.class)).setup().get();
    }

    /** The patient editor's fields in layout order: name, birth date, id code, height, weight, ... */
    private List<EditText> patientFields(StartMasterActivity wizard) {
        // Accepting the licence is the wizard's first step. A click on the second layout then puts
        // the patient editor into the container, which the instanceof check confirms before any
        // field is read.
        wizard.findViewById(R.id.accept_button).performClick();
        idle();
        wizard.findViewById(R.id.second_layout).performClick();
        idle();
        Fragment editor = wizard.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(editor instanceof PatientInfoEditFragment);
        List<EditText> fields = new ArrayList<>();
        ScreenTestSupport.editTexts(editor.requireView(), fields);
        return fields;
    }

    @Test
    public void wizardSavesTheDefaultPatientAndReturnsToTheMainScreen() {
        StartMasterActivity wizard = startWizard();
        List<EditText> fields = patientFields(wizard);
        // Acceptance is stored as a private preference as soon as the licence is accepted, before
        // the patient is saved.
        assertTrue(wizard.getSharedPreferences("LicenceAgreement", Context.MODE_PRIVATE).getBoolean("licenseAgreementAccepted", false));
        // Indices follow layout order: 0 name, 1 birth date in dd.MM.yyyy form, 3 height, 4
        // weight. Index 2 (id code) is left blank, so the save does not require it.
        fields.get(0).setText("Ann Lee");
        fields.get(1).setText("15.06.1980");
        fields.get(3).setText("170");
        fields.get(4).setText("65");
        wizard.findViewById(R.id.action_save).performClick();
        idle();

        // The saved patient is read back through the default-patient URI rather than the patients
        // table, so this proves the patient became the default. The wizard then moves on to the
        // start-info page, and its button ends the wizard.
        Cursor c = wizard.getContentResolver().query(Archive.Defaults.CONTENT_PATIENT_URI, new String[]{"name", "birth_date"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Ann Lee", c.getString(0));
        c.close();
        assertTrue(wizard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StartInfoFragment);
        wizard.findViewById(R.id.startClientBtn).performClick();
        assertTrue(wizard.isFinishing());
    }

    /** Declining the licence finishes the wizard and ends the process (System.exit, caught here). */
    @Test
    public void declineExits() {
        StartMasterActivity wizard = startWizard();
        SecurityManager old = System.getSecurityManager();
        // `System.exit` cannot run inside the test JVM, so `checkExit` turns it into a
        // `SecurityException` that carries the status code, and the test can assert on it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // This is left empty so that every other permission check passes, including the one
            // made when the manager is swapped back in the finally block.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // The decline click must reach `System.exit` synchronously. If the click returns
            // normally, `fail` reports that no exit was attempted.
            wizard.findViewById(R.id.decline_button).performClick();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored even when an assertion fails, so later tests in the
            // same JVM still see the usual exit behaviour.
            System.setSecurityManager(old);
        }
        assertTrue(wizard.isFinishing());
        // A decline must never record acceptance: the flag reads false, with false as the default
        // when the key is absent.
        assertFalse(wizard.getSharedPreferences("LicenceAgreement", Context.MODE_PRIVATE).getBoolean("licenseAgreementAccepted", false));
    }

    @Test
    public void emptyNameOrBadDateKeepsThePatientUnsaved() {
        StartMasterActivity wizard = startWizard();
        List<EditText> fields = patientFields(wizard);
        // The name is left empty and the date is given in ISO form, which the editor rejects,
        // while "15.06.1980" passes in the other test. Both fields must therefore show an error
        // after the save.
        fields.get(1).setText("1980-06-15");
        fields.get(3).setText("170");
        fields.get(4).setText("65");
        wizard.findViewById(R.id.action_save).performClick();
        idle();
        assertNotNull(fields.get(0).getError());
        assertNotNull(fields.get(1).getError());
        fields.get(0).setText("Ann Lee");
        wizard.findViewById(R.id.action_save).performClick();
        idle();
        // Once the name is filled in, its error clears, but the bad date alone still blocks the
        // save. The editor stays in the container, and no "Ann Lee" row reaches the patients
        // table.
        assertNull(fields.get(0).getError());
        assertTrue(wizard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PatientInfoEditFragment);
        Cursor c = wizard.getContentResolver().query(Archive.Patients.CONTENT_URI, new String[]{"_id"}, "name = ?", new String[]{"Ann Lee"}, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}

/*
 * Exercises the patient list and the patient editor the way other screens reach them: through
 * intents on archive URIs. `routed` asks the provider for the intent's MIME type and lets the
 * package manager pick the activity, so the manifest's intent filters are tested as well. One test
 * adds a patient from the list, edits it from a tap, and deletes it through the row's context
 * menu. The other test checks that search text filters the list and that, in PICK mode, a tap sets
 * the default patient and returns the patient's URI as the result. Rows are always read back
 * through the content resolver.
 */
package com.dalvevan.telecardian.client.views;

import static com.dalvevan.telecardian.client.views.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.models.db.Archive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Patients through the list and the editor, reached by the archive URIs' intents as the manifest routes them. */
@RunWith(RobolectricTestRunner.class)
public class PatientsTest {
    /**
     * This is the application context. Provider queries and intent resolution go through it, not
     * through any single activity.
     */
    private Context context;

    @Before
    public void setUp() {
        ScreenTestSupport.bindDeviceService();
        context = RuntimeEnvironment.getApplication();
    }

    /** The activity the system would start for an intent on an archive URI (its type comes from the provider). */
    private Intent routed(Intent intent) {
        // `resolveType` asks the provider behind the URI for its MIME type. Without a type on the
        // intent, filters that name a mime type would not match.
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(context));
        // The manifest's filters choose the target. A null result here means no activity handles
        // this action and type, and the test fails with a NullPointerException.
        String target = context.getPackageManager().resolveActivity(typed, 0).activityInfo.name;
        // Making the intent explicit lets Robolectric build the chosen activity directly while
        // keeping the original action and data.
        return typed.setClassName(context, target);
    }

    private String query(Uri uri, String column) {
        // Answers with the first row's column, or null when the URI matches no row; the delete
        // check relies on that null.
        Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    private void saveInEditor(Intent intent, String weight) {
        Activity editor = Robolectric.buildActivity(PatientInfoEditActivity.class, routed(intent)).setup().get();
        List<EditText> fields = new ArrayList<>();
        ScreenTestSupport.editTexts(editor.findViewById(android.R.id.content), fields);
        // A new patient arrives with an empty birth date and gets a valid one here. An edited
        // patient keeps its stored date, so the save still passes the editor's date check.
        if (fields.get(1).length() == 0)
            fields.get(1).setText("15.06.1980");
        fields.get(3).setText("170");
        fields.get(4).setText(weight);
        // The name is never typed in this helper. For an insert it comes from whatever the list
        // passed to the editor.
        editor.findViewById(R.id.action_save).performClick();
        idle();
        // A finishing editor means validation passed and the save ran. An invalid entry would
        // leave the editor open instead.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void patientAddedEditedDeleted() {
        // a patient without a birth date is listed too
        ContentValues bob = new ContentValues();
        // Bob has no birth date. The later count of 2 shows that such a row is still listed.
        bob.put("name", "Bob");
        context.getContentResolver().insert(Archive.Patients.CONTENT_URI, bob);

        PatientsListActivity list = Robolectric.buildActivity(PatientsListActivity.class,
                new Intent(Intent.ACTION_PICK, Archive.Patients.CONTENT_URI)).setup().get();
        ((EditText) list.findViewById(R.id.patient_search)).setText("Ann Lee");
        // The search text "Ann Lee" is set first. The patient found under that name after the save
        // shows that the editor was given it.
        list.findViewById(R.id.patient_add).performClick();
        Intent insert = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // Saving through the insert intent also makes the new patient the default, as the
        // default-URI check below confirms.
        saveInEditor(insert, "60");
        Cursor c = context.getContentResolver().query(Archive.Patients.CONTENT_URI, new String[]{"_id"}, "name = ?", new String[]{"Ann Lee"}, null);
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        c.close();
        Uri ann = ContentUris.withAppendedId(Archive.Patients.CONTENT_URI, id);
        assertEquals("Ann Lee", query(Archive.Defaults.CONTENT_PATIENT_URI, "name"));

        // a tap in the list opened without PICK edits the patient
        list = Robolectric.buildActivity(PatientsListActivity.class).setup().get();
        // A second list is opened without PICK. Idling lets its rows load before the adapter is
        // counted.
        idle();
        ListView listView = list.findViewById(android.R.id.list);
        assertEquals(2, listView.getAdapter().getCount());
        // Row order is not assumed. Whichever position holds Ann's id is used, and Bob is in the
        // other row, at 1 - pos.
        int pos = listView.getAdapter().getItemId(0) == id ? 0 : 1;
        assertEquals("Bob", ((TextView) listView.getChildAt(1 - pos).findViewById(R.id.patient_name)).getText().toString());
        // `onItemClick` is called directly, with no row view, because the list decides only from
        // the position and id.
        list.onItemClick(listView, null, pos, id);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        saveInEditor(edit, "62");
        assertEquals("62", query(ann, "weight"));

        // delete from the row's context menu, confirmed
        ContextMenu.ContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(listView.getChildAt(pos), pos, id);
        // There is no real long-press here. The menu item is given menu info that names Ann's row,
        // so the delete handler can find which patient to remove.
        RoboMenuItem delete = new RoboMenuItem(R.id.context_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return row;
            }
        };
        list.onContextItemSelected(delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, query(ann, "name"));
    }

    /** Typed text filters the list; in PICK a tapped patient becomes the default and is returned. */
    @Test
    public void patientsSearchedAndPickedAsDefault() {
        // Two names contain "Ray" with a capital R and one does not, so the lowercase search below
        // also checks that matching ignores case.
        for (String name : new String[]{"Ann Lee", "Bob Ray", "Joanna Ray"}) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            context.getContentResolver().insert(Archive.Patients.CONTENT_URI, values);
        }
        PatientsListActivity list = Robolectric.buildActivity(PatientsListActivity.class,
                new Intent(Intent.ACTION_PICK, Archive.Patients.CONTENT_URI)).setup().get();
        ListView listView = list.findViewById(android.R.id.list);
        ((EditText) list.findViewById(R.id.patient_search)).setText("ray");
        // Filtering is asynchronous. The loop polls up to 50 times until exactly two rows remain,
        // and the assertion after it fails if they never do.
        for (int i = 0; i < 50 && listView.getAdapter().getCount() != 2; i++)
            ScreenTestSupport.pause();
        assertEquals(2, listView.getAdapter().getCount());
        // The filtered rows can come in either order, so Bob's row is found by its displayed name.
        int bob = "Bob Ray".contentEquals(((TextView) listView.getChildAt(0).findViewById(R.id.patient_name)).getText()) ? 0 : 1;
        // In PICK mode the nested item's click sets the default patient, sets `RESULT_OK` with the
        // patient's URI, and finishes the list. The three assertions check each of these.
        listView.getChildAt(bob).findViewById(R.id.nested_list_item).performClick();

        assertEquals("Bob Ray", query(Archive.Defaults.CONTENT_PATIENT_URI, "name"));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The result intent's data is queried as a URI. A wrong or missing id would give null
        // here, not "Bob Ray".
        assertEquals("Bob Ray", query(shadowOf(list).getResultIntent().getData(), "name"));
        assertTrue(list.isFinishing());
    }
}

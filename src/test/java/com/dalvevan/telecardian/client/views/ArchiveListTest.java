package com.dalvevan.telecardian.client.views;

import static com.dalvevan.telecardian.client.views.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.models.db.Archive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The exam list reached from a patient's row, filtered by the patient's name, then by what is typed. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveListTest {
    private Context context;

    @Before
    public void setUp() {
        ScreenTestSupport.bindDeviceService();
        context = RuntimeEnvironment.getApplication();
    }

    private long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return ContentUris.parseId(context.getContentResolver().insert(uri, values));
    }

    private void exam(String patient, String file) {
        long patientId = insert(Archive.Patients.CONTENT_URI, "name", patient);
        long invId = insert(Archive.Invs.CONTENT_URI, "patient_id", patientId);
        insert(Archive.Records.CONTENT_URI, "inv_id", invId, "file_name", file);
    }

    @Test
    public void examsFilteredByPatient() {
        exam("Ann Lee", "a.bse");
        exam("Bob Ray", "b.bse");
        exam("Joanna Ray", "c.bse");

        PatientsListActivity patients = Robolectric.buildActivity(PatientsListActivity.class).setup().get();
        idle();
        ListView list = patients.findViewById(android.R.id.list);
        int bob = 0;
        while (!"Bob Ray".contentEquals(((TextView) list.getChildAt(bob).findViewById(R.id.patient_name)).getText()))
            bob++;
        list.getChildAt(bob).findViewById(R.id.nested_list_item).performClick();
        Intent view = shadowOf(patients).getNextStartedActivity();
        Intent typed = new Intent(view).setDataAndType(view.getData(), view.resolveType(context));
        assertEquals(ArchiveActivity.class.getName(), context.getPackageManager().resolveActivity(typed, 0).activityInfo.name);

        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, view).setup().get();
        idle();
        RecyclerView exams = archive.findViewById(R.id.recycler_invs);
        assertEquals(1, loaded(exams, 1));
        ((TextView) archive.findViewById(R.id.edit_name)).setText("ray");
        assertEquals(2, loaded(exams, 2));
        archive.findViewById(R.id.button_clear).performClick();
        assertEquals(3, loaded(exams, 3));
    }

    /** The list's loader queries on a background thread: wait (up to 5 s) for it to deliver the expected rows. */
    private static int loaded(RecyclerView list, int expected) {
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() != expected; i++) {
            idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return list.getAdapter().getItemCount();
    }
}

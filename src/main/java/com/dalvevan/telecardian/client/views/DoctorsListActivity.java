/*
 * Lists every doctor in the archive as a name over an organization and hands the tapped row back
 * to the caller. onCreate queries the doctors table once and binds it to a two-line list. A click
 * builds the row's URI; on PICK it also writes that doctor as the default. It then returns the URI
 * with RESULT_OK and closes.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dalvevan.telecardian.client.models.db.Archive;

/**
 * The doctors of the archive, for PICK and VIEW on the doctors URI (the main screen's doctor row and the
 * emergency info's doctor field). A click returns the doctor's URI; PICK also makes that doctor the default,
 * as PatientsListActivity does for patients.
 */
public class DoctorsListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The _id column must be in the projection: SimpleCursorAdapter needs it, and its value
        // becomes the id passed to onListItemClick.
        Cursor cursor = getContentResolver().query(Archive.Doctors.CONTENT_URI,
                new String[]{"_id", "doctor_name", "organization"}, null, null, null);
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[]{"doctor_name", "organization"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Uri uri = ContentUris.withAppendedId(Archive.Doctors.CONTENT_URI, id);
        if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
            ContentValues values = new ContentValues();
            values.put("doctor_id", id);
            // The update carries no selection and writes only doctor_id; no other default column
            // is in values.
            getContentResolver().update(Archive.Defaults.CONTENT_URI, values, null, null);
        }
        setResult(Activity.RESULT_OK, new Intent().setData(uri));
        finish();
    }
}

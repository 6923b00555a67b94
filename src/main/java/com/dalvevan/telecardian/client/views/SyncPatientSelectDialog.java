/*
 * Shows a dialog listing patients from a content URI, narrowed by the name typed into a text
 * field, and returns the chosen patient's URI to the caller. onCreateDialog first resolves the URI
 * and builds the cursor adapter and views, then starts loader 0. Each text change stores the
 * filter and restarts that loader, so onCreateLoader rebuilds the LIKE query and onLoadFinished
 * swaps the new cursor into the adapter. Tapping a row asks for confirmation and then sends
 * RESULT_OK with that row's URI. The add button or the Enter key starts an insert activity for the
 * typed name.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.db.ArchiveProvider;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.SimpleTextWatcher;
import com.dalvevan.utils.BaseDialogFragment;

import loader.ArchiveLoader;

public class SyncPatientSelectDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Column order matters here: onItemClicked reads the name at index 1, and the view binder
     * treats index 2 as the birth date.
     */
    private static final String[] PROJECTION = {"_id", "name", "birth_date"};

    private FragmentActivity activity;

    private EditText mNameInput;
    /**
     * This is set in onCreateDialog before loader 0 starts. Both the query and the insert intent
     * depend on it.
     */
    private Uri patientsUri;
    /**
     * Null when the input is empty, which makes onCreateLoader query without any selection.
     */
    private String nameFilter;
    private SimpleCursorAdapter adapter;

    /**
     * An empty field gets an error on the input and nothing is launched. Otherwise the insert
     * activity starts with request code 101, carrying the filter that the text watcher keeps in
     * step with the field.
     */
    private void launchAddPatient() {
        String name = mNameInput.getText().toString();
        if (name.length() < 1) {
            mNameInput.setError(getString(R.string.dialog_err_no_name));
        } else {
            Intent intent;
            intent = new Intent(Intent.ACTION_INSERT, patientsUri);
            intent.putExtra("NAME", nameFilter);
            intent.putExtra("SET_DEF_PATIENT", false);
            startActivityForResult(intent, 101);
        }
    }

    private void onAddClicked(View v) {
        launchAddPatient();
    }

    private boolean onNameKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            launchAddPatient();
            return true;
        }
        return false;
    }

    /**
     * The row id is appended to patientsUri (id 42 gives patientsUri/42). The confirmation dialog
     * is closed, the result is sent, and then this dialog is cancelled.
     */
    private void onPatientChosen(long id, DialogInterface dialog, int which) {
        dialog.dismiss();
        Uri uri = ContentUris.withAppendedId(patientsUri, id);
        sendResult(Activity.RESULT_OK, new Intent().setData(uri));
        getDialog().cancel();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // The adapter moves its cursor to the clicked position, so column 1 is that row's name.
        Cursor cursor = (Cursor) adapter.getItem(position);
        String name = cursor.getString(1);

        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.sync_choose_patient, name))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onPatientChosen(id, dialog, which))
                .setNegativeButton(android.R.string.no, SyncPatientSelectDialog::dismissDialog).show();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so the list no longer reads from the cursor being released.
        adapter.changeCursor(null);
    }

    /**
     * Only loader 0 feeds the list. changeCursor closes the previous cursor.
     */
    public void applyLoadedCursor(Loader loader, Cursor data) {
        if (loader.getId() == 0) {
            adapter.changeCursor(data);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Both stay null for an empty filter, so every row under patientsUri is loaded.
        String selection = null;
        String[] selectionArgs = null;
        switch (id) {
            case 0:
                // build query
                if (!TextUtils.isEmpty(nameFilter)) {
                    selection = "name LIKE ? COLLATE NOCASE";
                }
                if (!TextUtils.isEmpty(nameFilter)) {
                    // The filter is wrapped in % wildcards. With COLLATE NOCASE, typing "an"
                    // matches both "Anna" and "Jan".
                    selectionArgs = new String[]{"%" + nameFilter + "%"};
                }
                return new ArchiveLoader(this.activity, patientsUri, PROJECTION, selection, selectionArgs, null);
        }
        // Any other loader id gets no loader.
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = requireActivity();
        Bundle bundle = getArguments();
        // take the uri from the arguments, else fall back to all patients
        if (bundle != null && bundle.containsKey("URI")) {
            patientsUri = Uri.parse(bundle.getString("URI"));
        }
        // This covers missing arguments and a missing URI key alike.
        if (patientsUri == null) {
            patientsUri = Archive.Patients.CONTENT_URI;
        }
        String[] fromColumns = {"name", "birth_date"};
        int[] toViews = {android.R.id.text1, android.R.id.text2};

        // The adapter starts with no cursor; loader 0 supplies one later. Flag 0 means the loader,
        // not the adapter, drives updates.
        adapter = new SimpleCursorAdapter(activity, R.layout.list_item_with_icons,
                null, fromColumns, toViews, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            private final java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(activity);

            String formatBirthDate(String iso8601string) {
                return dateFormat.format(ArchiveProvider.parseDate(iso8601string));
            }

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Index 2 is birth_date per PROJECTION. The stored ISO 8601 string is parsed and
                // shown in the device's medium date format. Returning false lets the name use the
                // default text binding.
                if(columnIndex == 2) {  //set the datetime text
                    String date = cursor.getString(columnIndex);
                    ((TextView)view).setText(formatBirthDate(date));
                    return true; //true because the data was bound to the view
                }
                return false;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialog = activity.getLayoutInflater().inflate(R.layout.dialog_sync_select_by_patient, null);
        builder.setView(dialog);
        builder.setTitle(R.string.dialog_sync_select_patient);

        ImageButton btnAdd = (ImageButton) dialog.findViewById(R.id.patientAdd);
        // The add button is optional in the layout. The other views are used without null checks.
        if (btnAdd != null) {
            btnAdd.setOnClickListener(this::onAddClicked);
        }

        mNameInput = (EditText) dialog.findViewById(R.id.dialog_patient_name);
        mNameInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change restarts loader 0 so the list follows the text, and an empty string
                // becomes null so the query is unfiltered. Non-empty text clears the error set by
                // launchAddPatient.
                String newFilter = mNameInput.getText().toString();
                nameFilter = newFilter;
                nameFilter = !TextUtils.isEmpty(nameFilter) ? nameFilter : null;
                LoaderManager.getInstance(activity).restartLoader(0, null, SyncPatientSelectDialog.this);
                if (!newFilter.equals("")) {
                    mNameInput.setError(null);
                }
            }
        });
        mNameInput.setOnKeyListener(this::onNameKey);

         ListView listView = (ListView) dialog.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onItemClicked);

        // initLoader reuses an existing loader 0 if there is one; otherwise it creates one through
        // onCreateLoader.
        LoaderManager.getInstance(activity).initLoader(0, null, this);

        return builder.create();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Because the callbacks use the raw type, data arrives as Object and has to be cast to
        // Cursor.
        applyLoadedCursor(loader, (Cursor) data);
    }
}

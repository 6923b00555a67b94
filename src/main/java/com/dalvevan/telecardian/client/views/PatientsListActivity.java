/*
 * Lists patients from a content URI, which is either the intent's data or
 * Archive.Patients.CONTENT_URI, and narrows the list by the text typed in the search field. Loader
 * 0 feeds the list, and loader 1 puts the default patient's name into the action bar title. The
 * intent action decides what a row pick does: ACTION_PICK stores the patient as the default and
 * returns its URI, ACTION_VIEW only returns the URI, and any other action opens the patient for
 * editing. The search text also serves as the name for a new patient, inserted through the add
 * button or the Enter key. A context menu offers open, show records and delete, where delete also
 * removes the patient's record files.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.db.ArchiveProvider;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.SimpleTextWatcher;
import com.dalvevan.utils.FileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Displays a list of patients from the archive db
 */
public class PatientsListActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    /**
     * Columns for loader 0, in this order: the binder's cases 2 to 5 and onCreateContextMenu's
     * getString(1) rely on these positions.
     */
    private final static String[] PROJECTION = new String[]{
            "_id", "name", "birth_date", "gender",
            "record_count", "photo"
    };
    private ListView listView;
    private SimpleCursorAdapter cursorAdapter;
    /**
     * Base URI for the list query, for per-patient URIs built by appending an id, and for the
     * insert action.
     */
    private Uri dataUri;
    private EditText searchField;
    /**
     * Current search text, or null when the field is empty; used both as the LIKE filter and as
     * the name of a new patient.
     */
    private String filterText;

    /**
     * Attached to each row's nested item. A patient with at least one record opens the records
     * view filtered by name; one without records falls through to onItemClick as a normal row
     * click.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is resolved from the view because one listener instance is shared by
            // all recycled rows.
            int pos = listView.getPositionForView(v);
            if (pos != ListView.INVALID_POSITION) {
                Cursor c = cursorAdapter.getCursor();
                // Moves the adapter's own cursor, so the three columns below are read from the
                // tapped row.
                c.moveToPosition(pos);
                long id = c.getLong(c.getColumnIndex("_id"));
                int recordCount = c.getInt(c.getColumnIndex("record_count"));
                String name = c.getString(c.getColumnIndex("name"));
                if (recordCount > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Archive.Invs.CONTENT_URI);
                    intent.putExtra("name", name);
                    startActivity(intent);
                } else {
                    listView.performItemClick(v, pos, id);
                }
            }
        }
    };

    /**
     * Needs at least one typed character. It launches the insert screen with request code 1, and
     * an OK result from it finishes this list in onActivityResult.
     */
    private void insertPatient() {
        if (searchField.getText().toString().length() < 1) {
            searchField.setError(getString(R.string.patient_edit_req_almost_one_name));
        } else {
            final Intent intent = new Intent(Intent.ACTION_INSERT, dataUri);
            // filterText equals the field text here because the field is non-empty.
            intent.putExtra("NAME", filterText);
            intent.putExtra("SET_DEF_PATIENT", true);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Collects the file names of the patient's records before the patient row is deleted. Files
     * are removed only if the delete reports at least one row, and a file that fails to delete is
     * logged and skipped.
     */
    private void deletePatientArchive(Uri uri, long id) {
        final String[] selectionArgs = new String[]{String.valueOf(id)};
        Cursor cursor = getContentResolver().query(Archive.Invs.CONTENT_URI,
                new String[]{"file_name"},
                "patients._id = ?", selectionArgs, null);
        List<String> files = new ArrayList<>();
        // moveToFirst returns false on an empty result, which leaves the file list empty.
        if (cursor != null && cursor.moveToFirst()) {
            int fileNameIndex = cursor.getColumnIndex("file_name");
            do {
                files.add(cursor.getString(fileNameIndex));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        int deletedRowsCount = getContentResolver().delete(uri, null, null);
        if (deletedRowsCount > 0) {
            for (String file : files) {
                if (!AppUtils.deleteFile(this, file))
                    Log.e("PatientsListActivity", "File not deleted " + file);

            }
        }
    }

    private void confirmDelete(Uri uri, AdapterView.AdapterContextMenuInfo info, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        deletePatientArchive(uri, info.id);
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void onAddClicked(View view) {
        insertPatient();
    }

    /**
     * Only the key-down of Enter adds a patient; returning true consumes it so the key-up and
     * other keys keep their default handling.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            insertPatient();
            return true;
        }
        return false;
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        // Loader 1 supplies the title text and loader 0 supplies the list rows.
        switch (loader.getId()) {
            case 1:
                // An empty or null cursor, meaning no default patient was found, shows the
                // not-found string as the title.
                String text = (data != null && data.moveToFirst()) ?
                        data.getString(data.getColumnIndex("name")) :
                        getString(R.string.patient_not_found);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(text);
                }
                break;
            case 0:
                // changeCursor also closes the previous cursor, so the old filter result is
                // released on each restart.
                cursorAdapter.changeCursor(data);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes only from insertPatient; after a successful insert this list closes
        // as well.
        if (requestCode == 1 && resultCode == RESULT_OK)
            finish();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // A menu info of another type makes the cast throw, and the item is then reported as
            // not handled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("PatientsListActivity", "bad menuInfo", e);
            return false;
        }
        Uri uri = ContentUris.withAppendedId(dataUri, info.id);
        int itemId = item.getItemId();
        if (itemId == R.id.context_open) {
            startActivity(new Intent(Intent.ACTION_EDIT, uri));
            return true;
        } else if (itemId == R.id.context_show_invs) {
            // onItemClick uses only the id, so the null parent and view are not read.
            onItemClick(null, null, info.position, info.id);
            return true;
        } else if (itemId == R.id.context_delete) {
            // getItem returns the adapter cursor positioned on the long-pressed row, which
            // supplies the name and record count for the message.
            Cursor cursor = (Cursor) cursorAdapter.getItem(info.position);
            int recordCount = cursor.getInt(cursor.getColumnIndex("record_count"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.patient_del_confirm, name, recordCount))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> confirmDelete(uri, info, dialog, which))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dismissDialog(dialog, which))
                    .show();
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceView) {
        super.onCreate(savedInstanceView);

        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        // Lets typed keys start a local search while the layout is being set up.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        setContentView(R.layout.patient_search);
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        ImageButton addButton = (ImageButton) findViewById(R.id.patient_add);
        if (addButton != null)
            addButton.setOnClickListener(PatientsListActivity.this::onAddClicked);

        setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);
        final Intent intent = getIntent();
        dataUri = intent.getData();
        // No data URI on the intent falls back to the full patients table.
        if (dataUri == null) {
            dataUri = Archive.Patients.CONTENT_URI;
        }

        // Each column in from fills the view at the same index in to; the binder below overrides
        // how most of them are shown.
        String[] from = new String[]{
                "name", "birth_date", "gender",
                "record_count", "photo"
        };
        int[] to = new int[]{R.id.patient_name, R.id.patient_birth, R.id.patient_gender, R.id.patient_invs, R.id.photo};
        // With flags 0 the adapter installs no content observer of its own; fresh cursors arrive
        // from loader 0 instead.
        int flags = 0;
        cursorAdapter = new PatientCursorAdapter(this, R.layout.patient_list_item,
                null, from, to, flags);

        cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            private final java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(PatientsListActivity.this);

            String formatDate(Date date) {
                return (date == null) ? "" : dateFormat.format(date);
            }

            // A null date yields the current time, so a missing second date means today.
            public Calendar toCalendar(Date d) {
                Calendar c = Calendar.getInstance();
                if (d != null)
                    c.setTime(d);
                return c;
            }

            // Counts whole years by subtracting the year numbers and taking one off if the later
            // month and day come before the earlier ones; for example, a year difference of 24
            // with a birth date of month 6, day 15, against a current date of month 6, day 14,
            // gives 23.
            public int yearsBetween(Date d1, Date d2) {
                Calendar before = toCalendar(d1);
                Calendar after = toCalendar(d2);
                int years = after.get(Calendar.YEAR) - before.get(Calendar.YEAR);
                if (before.get(Calendar.MONTH) > after.get(Calendar.MONTH) ||
                        (before.get(Calendar.MONTH) == after.get(Calendar.MONTH) &&
                                before.get(Calendar.DATE) > after.get(Calendar.DATE))) {
                    years--;
                }
                return years;
            }

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // columnIndex is a position in PROJECTION, so 2 is birth_date, 3 is gender, 4 is
                // record_count and 5 is photo.
                switch (columnIndex) {
                    case 2: // birthdate
                        String stringVal = cursor.getString(columnIndex);
                        Date birthDate = ArchiveProvider.parseDate(stringVal);
                        // If parseDate gives null, the age is computed against now, giving 0, and
                        // the date part prints as an empty string.
                        int age = yearsBetween(birthDate, null);
                        TextView textView = (TextView) view;
                        textView.setText(String.format(Locale.ROOT, "%s (%d),", formatDate(birthDate), age));
                        return true;
                    case 3: // gender
                        int intValue = cursor.getInt(columnIndex);
                        textView = (TextView) view;
                        // A value of 0 shows male; any other value shows female.
                        textView.setText(getString((intValue == 0) ? R.string.gender_male : R.string.gender_female));
                        return true;
                    case 4: // archive count
                        intValue = cursor.getInt(columnIndex);
                        textView = (TextView) view;
                        textView.setText(FileUtils.formatInt(intValue));
                        return true;
                    case 5: // photo
                        // A null blob shows a placeholder icon tinted black; a real photo clears
                        // the tint so the bitmap keeps its colours.
                        byte[] photoBytes = cursor.getBlob(columnIndex);
                        ImageView photoView = (ImageView) view;
                        if (photoBytes != null) {
                            photoView.setImageBitmap(
                                    BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length)
                            );
                            ImageViewCompat.setImageTintList(photoView, null);
                        } else {
                            photoView.setImageDrawable(ContextCompat.getDrawable(PatientsListActivity.this, R.drawable.ic_account_box_black_24dp));
                            ImageViewCompat.setImageTintList(photoView, ColorStateList.valueOf(ContextCompat.getColor(PatientsListActivity.this, R.color.colorBlack)));
                        }
                        return true;
                    default:
                }
                // Returning false lets the adapter bind the remaining column, the name, as plain
                // text.
                return false;
            }
        });

        searchField = (EditText) findViewById(R.id.patient_search);
        // Each edit restarts loader 0, so onCreateLoader reads the new filterText; once the field
        // is non-empty, any earlier empty-name error is cleared.
        searchField.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchText = searchField.getText().toString();
                filterText = (TextUtils.isEmpty(searchText)) ? null : searchText;
                getLoaderManager().restartLoader(0, null, PatientsListActivity.this);
                if (!searchText.equals(""))
                    searchField.setError(null);
            }
        });
        searchField.setOnKeyListener(PatientsListActivity.this::onSearchKey);

        listView = (ListView) findViewById(android.R.id.list);
        if (listView != null) {
            listView.setOnItemClickListener(this);
            listView.setOnCreateContextMenuListener(this);

            listView.setAdapter(cursorAdapter);
        }
        // Loader 0 builds the patient list and loader 1 reads the default patient for the title.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);
    }

    /**
     * Requires each row layout to contain a nested_list_item view, otherwise findViewById returns
     * null in getView.
     */
    private class PatientCursorAdapter extends SimpleCursorAdapter {
        public PatientCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // we're over-riding getview here since we just want to tie a default click listener to
            // the view. We're otherwise doing standard behavior
            View view = super.getView(position, convertView, parent);
            View.OnClickListener l = itemClickListener;
            view.findViewById(R.id.nested_list_item)
                    .setOnClickListener(l);
            return view;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e("PatientsListActivity", "bad menuInfo", e);
            return;
        }

        // A null cursor for the pressed position leaves the menu without items.
        Cursor cursor = (Cursor) cursorAdapter.getItem(info.position);
        if (cursor == null)
            return;

        // Index 1 is "name" in PROJECTION.
        String title = cursor.getString(1);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_patient, menu);
        SpannableString s = new SpannableString(title);
        s.setSpan(new RelativeSizeSpan(1.25f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        menu.setHeaderTitle(s);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                // Case-insensitive substring match; for example, typing "an" binds the parameter
                // "%an%". A null filterText loads every row.
                String querySelection = (filterText == null) ? null :
                        "name" + " LIKE ?" + " COLLATE NOCASE";
                String[] queryParameters = (filterText == null) ? null : new String[]{"%" + filterText + "%"};
                return new CursorLoader(this, dataUri,
                        PROJECTION, querySelection, queryParameters, null);
            case 1:
                String[] projection = new String[]{
                        "_id", "name"
                };
                // Loader 1 reads only the id and name of the default patient.
                return new CursorLoader(this, Archive.Defaults.CONTENT_PATIENT_URI,
                        projection, null, null, null);

        }
        // Any loader id other than 0 or 1 gets no loader.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_invs, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {
        // The id from the row or context menu is appended to dataUri to address one patient.
        Uri uri = ContentUris.withAppendedId(dataUri, id);
        final String action = getIntent().getAction();
        if (Intent.ACTION_PICK.equals(action)) {
            // Picking a patient first stores its id as the default, then issues an update with no
            // values on the patient row, and then returns the row URI.
            Uri uri_def = Archive.Defaults.CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put("patient_id", id);
            getContentResolver().update(uri_def, values, null, null);

            getContentResolver().update(uri, new ContentValues(), null, null);

            final Intent result = new Intent().setData(uri);
            setResult(Activity.RESULT_OK, result);
            finish();
            return;
        } else if (Intent.ACTION_VIEW.equals(action)) {
            final Intent result = new Intent().setData(uri);
            setResult(Activity.RESULT_OK, result);
            finish();
            return;
        }
        // Without ACTION_PICK or ACTION_VIEW the row opens in the editor, and this list stays on
        // the back stack.
        startActivity(new Intent(Intent.ACTION_EDIT, uri));
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Only the list cursor is dropped on reset; the title set from loader 1 stays as it is.
        cursorAdapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.menu_set_default) {
            // In view mode the caller receives RESULT_OK with null data. Otherwise the stored
            // default patient_id becomes -1 and the activity finishes without setting a result.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                final Intent result = new Intent().setData(null);
                setResult(Activity.RESULT_OK, result);
                finish();
                return true;
            } else {
                Uri uri_def = Archive.Defaults.CONTENT_URI;
                ContentValues values = new ContentValues();
                values.put("patient_id", -1);
                getContentResolver().update(uri_def, values, null, null);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

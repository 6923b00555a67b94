/*
 * Shows a form for one doctor entry, checks it and writes it through the ContentResolver.
 * onCreateView reads the STATE, URI and SET_DEF_DOCTOR arguments, binds the six EditText fields
 * and attaches validators to organization, doctor name and email; onResume fills the fields from
 * the stored row in edit mode. Saving, from the layout button or the menu item, runs every
 * validator, then updates or inserts the row, may point the defaults table at a newly inserted
 * doctor, and publishes savedUri and finished on the shared DoctorEditInfoViewModel.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.TextValidator;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

public final class DoctorInfoEditFragment extends Fragment {
    /**
     * Every field but urlEditText is null-checked before each use and throws an
     * uninitialized-property error when unset, so the fields must only be touched after
     * onCreateView.
     */
    private EditText addressEditText;
    private EditText organizationEditText;
    private EditText emailEditText;
    private EditText doctorNameEditText;
    private EditText telephoneEditText;
    private EditText urlEditText;
    /**
     * Result of the edit-mode query: null until the first onResume in state 0, then closed once it
     * is read but kept set, so later resumes skip the query.
     */
    private Cursor cursor;
    /**
     * Holds the row URI in edit mode or the collection URI for insert; insertEntry replaces it
     * with the URI the provider returns.
     */
    private Uri entryUri;
    /**
     * Read from the STATE argument; a value other than 0 or 1 makes saving log an error and leave
     * the screen open.
     */
    private int state;
    /**
     * When true, a newly inserted doctor becomes the default; edit mode ignores it.
     */
    private boolean setAsDefault;
    /**
     * Scoped to the activity's ViewModelStore through the three producers, so other code reading
     * that store sees the same finished and savedUri values.
     */
    private final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(
            DoctorEditInfoViewModel.class), new DoctorInfoEditFragmentViewModelStoreProducer(this),
            new DoctorInfoEditFragmentCreationExtrasProducer(null, this), new DoctorInfoEditFragmentFactoryProducer(this));
    /**
     * saveEntry runs these in the order they are added: organization, doctor name, email.
     */
    private final ArrayList validators = new ArrayList();

    private final DoctorEditInfoViewModel getViewModel() {
        return (DoctorEditInfoViewModel) viewModel.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.doctor_info_edit, container, false);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
        // requireArguments throws if the fragment was created without a bundle; a missing STATE
        // key reads as 0, which is edit mode.
        state = requireArguments().getInt("STATE");
        // Without a URI the Doctors collection URI is used, which is the target insertEntry
        // inserts into.
        Uri uri = (Uri)requireArguments().getParcelable("URI");
        if (uri == null){
            uri = Archive.Doctors.CONTENT_URI;
        }
        entryUri = uri;
        setAsDefault = requireArguments().getBoolean("SET_DEF_DOCTOR");
        View  findViewById = view.findViewById(R.id.organizationEditText);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.organizationEditText)");
        organizationEditText = (EditText)findViewById;
        findViewById = view.findViewById(R.id.doctorNameEditText);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.doctorNameEditText)");
        doctorNameEditText = (EditText)findViewById;
        findViewById = view.findViewById(R.id.emailEditText);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.emailEditText)");
        emailEditText = (EditText)findViewById;
        findViewById = view.findViewById(R.id.addressEditText);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.addressEditText)");
        addressEditText = (EditText)findViewById;
        findViewById = view.findViewById(R.id.telephoneEditText);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.telephoneEditText)");
        telephoneEditText = (EditText)findViewById;
        // No check is made here; later uses of urlEditText go through checkNotNull instead.
        urlEditText = view.findViewById(R.id.urlEditText);
        EditText oe = organizationEditText;
        // throwUninitializedPropertyAccessException always throws, so the null assignment after it
        // is never reached; the same pattern repeats for each field below.
        if (oe == null){
            Intrinsics.throwUninitializedPropertyAccessException("mOrganizationEditText");
            oe = null;
        }
        // Rejects an empty field and clears the error otherwise; it reads the text from textView
        // rather than from the text argument.
        final TextValidator organizationValidator = new TextValidator(oe) {
            @Override
            public boolean isValid(TextView textView, String text) {
                Intrinsics.checkNotNullParameter(textView, "textView");
                Intrinsics.checkNotNullParameter(text, "text");
                if (Intrinsics.areEqual(textView.getText().toString(), "")) {
                    textView.setError(getString(R.string.cannot_be_empty));
                    return false;
                } else {
                    textView.setError(null);
                    return true;
                }
            }
        };
        EditText ewt = organizationEditText;
        if (ewt == null){
            Intrinsics.throwUninitializedPropertyAccessException("mOrganizationEditText");
            ewt = null;
        }
        ewt.addTextChangedListener(organizationValidator);
        validators.add(organizationValidator);

        ewt = doctorNameEditText;
        if (ewt == null){
            Intrinsics.throwUninitializedPropertyAccessException("mDoctorNameEditText");
            ewt = null;
        }
        // Same empty-field rule as the organization check, applied to the doctor name.
        final TextValidator doctorNameValidator = new TextValidator(ewt) {
            @Override
            public boolean isValid(TextView textView, String text) {
                Intrinsics.checkNotNullParameter(textView, "textView");
                Intrinsics.checkNotNullParameter(text, "text");
                if (Intrinsics.areEqual(textView.getText().toString(), "")) {
                    textView.setError(getString(R.string.cannot_be_empty));
                    return false;
                } else {
                    textView.setError(null);
                    return true;
                }
            }
        };
        ewt = doctorNameEditText;
        if (ewt == null){
            Intrinsics.throwUninitializedPropertyAccessException("mDoctorNameEditText");
            ewt = null;
        }
        ewt.addTextChangedListener(doctorNameValidator);
        validators.add(doctorNameValidator);

        ewt = emailEditText;
        if (ewt == null){
            Intrinsics.throwUninitializedPropertyAccessException("mEmailEditText");
            ewt = null;
        }
        // The email must be non-empty and contain '@' somewhere: "a@b" passes, "ab" shows
        // error_invalid_email and "" shows cannot_be_empty.
        final TextValidator emailValidator = new TextValidator(ewt) {
            @Override
            public boolean isValid(TextView textView, String text) {
                Intrinsics.checkNotNullParameter(textView, "textView");
                Intrinsics.checkNotNullParameter(text, "text");
                String text2 = textView.getText().toString();
                if (Intrinsics.areEqual(text2, "")) {
                    textView.setError(getString(R.string.cannot_be_empty));
                    return false;
                } else if (!StringsKt.contains(text2, (CharSequence) "@", false)) {
                    textView.setError(getString(R.string.error_invalid_email));
                    return false;
                } else {
                    textView.setError(null);
                    return true;
                }
            }
        };
        ewt = emailEditText;
        if (ewt == null){
            Intrinsics.throwUninitializedPropertyAccessException("mEmailEditText");
            ewt = null;
        }
        ewt.addTextChangedListener(emailValidator);
        validators.add(emailValidator);

        // If the layout has no such button, saving can only be reached through the options menu
        // item.
        Button btn = view.findViewById(R.id.button_save);
        if (btn != null){
            DoctorInfoEditFragment fragment = this;
            btn.setOnClickListener(v -> onSaveClick(fragment, v));
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        inflater.inflate(R.menu.menu_editor, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only edit mode loads stored values. The query runs on the first resume only, so text
        // typed before the fragment was paused is kept.
        if (this.state == 0 && this.cursor == null) {
            ContentResolver contentResolver = this.requireContext().getContentResolver();
            Uri uri = this.entryUri;
            Intrinsics.checkNotNull(uri);
            this.cursor = contentResolver.query(uri, cursorProjection, null, null, null);
        }

        // In insert mode the field stays null and nothing is read; a closed cursor means the
        // values were already loaded.
        if (cursor != null && !cursor.isClosed()) {
            Cursor cursor = this.cursor;
            Intrinsics.checkNotNull(cursor);
            // An empty result leaves every field blank, but the cursor is still closed below.
            if (cursor.moveToFirst()) {
                // getColumnIndex returns -1 for a column that is not in the result; all six names
                // read here are in cursorProjection.
                int index = cursor.getColumnIndex("organization");
                EditText ewt = organizationEditText;
                if (ewt == null){
                    Intrinsics.throwUninitializedPropertyAccessException("mOrganizationEditText");
                    ewt = null;
                }
                Cursor cr = this.cursor;
                Intrinsics.checkNotNull(cr);
                ewt.setText(cr.getString(index));
                index = cursor.getColumnIndex("doctor_name");
                ewt = doctorNameEditText;
                if (ewt == null){
                    Intrinsics.throwUninitializedPropertyAccessException("mDoctorNameEditText");
                    ewt = null;
                }
                cr = this.cursor;
                Intrinsics.checkNotNull(cr);
                ewt.setText(cr.getString(index));
                index = cursor.getColumnIndex("email");
                ewt = emailEditText;
                if (ewt == null){
                    Intrinsics.throwUninitializedPropertyAccessException("mEmailEditText");
                    ewt = null;
                }
                cr = this.cursor;
                Intrinsics.checkNotNull(cr);
                ewt.setText(cr.getString(index));
                index = cursor.getColumnIndex("address");
                ewt = addressEditText;
                if (ewt == null){
                    Intrinsics.throwUninitializedPropertyAccessException("mAddressEditText");
                    ewt = null;
                }
                cr = this.cursor;
                Intrinsics.checkNotNull(cr);
                ewt.setText(cr.getString(index));
                index = cursor.getColumnIndex("telephone");
                ewt = telephoneEditText;
                if (ewt == null){
                    Intrinsics.throwUninitializedPropertyAccessException("mTelephoneEditText");
                    ewt = null;
                }
                cr = this.cursor;
                Intrinsics.checkNotNull(cr);
                ewt.setText(cr.getString(index));
                index = cursor.getColumnIndex("url");
                ewt = urlEditText;
                Intrinsics.checkNotNull(ewt);
                cr = this.cursor;
                Intrinsics.checkNotNull(cr);
                ewt.setText(cr.getString(index));
            }
            cursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        boolean rv;
        switch(item.getItemId()) {
            // The Up button ends the screen without saving and without setting savedUri.
            case android.R.id.home:
                this.getViewModel().getFinished().setValue(true);
                rv = true;
                break;
            case R.id.button_save:
                this.saveEntry();
                rv = true;
                break;
            default:
                rv = super.onOptionsItemSelected(item);
        }

        return rv;
    }

    private final void saveEntry() {
        boolean hasErrors = false;
        // validate() reports true when its field holds an error
        for (Object elem : validators) {
            var validator = (TextValidator) elem;
            // validate() is called before the || so every validator runs and shows its error even
            // after an earlier one failed; with hasErrors first, short-circuiting would skip the
            // remaining validators.
            hasErrors = validator.validate() || hasErrors;
        }
        if(hasErrors) {
            return;
        }
        // state 0 edits an existing entry, state 1 inserts a new one
        switch(this.state) {
            case 0:
                this.updateEntry();
                // savedUri is set before finished, so an observer that reacts to finished can
                // already read the URI.
                this.getViewModel().getSavedUri().setValue(String.valueOf(this.entryUri));
                this.getViewModel().getFinished().setValue(true);
                break;
            case 1:
                this.insertEntry();
                if(setAsDefault) {
                    Intrinsics.checkNotNull(this.entryUri);
                    // insertEntry has replaced entryUri with the provider's result, so parseId
                    // reads its trailing id; a returned URI ending in /42 writes doctor_id 42, and
                    // parseId throws if the last segment is not a number.
                    long doctorId = ContentUris.parseId(this.entryUri);

                    var values = new ContentValues();
                    values.put("doctor_id", doctorId);
                    var contentResolver = this.requireContext().getContentResolver();
                    // No selection is passed, so which default rows change is left to the provider
                    // behind Defaults.CONTENT_URI.
                    contentResolver.update(Archive.Defaults.CONTENT_URI, values, null, null);
                }
                this.getViewModel().getSavedUri().setValue(String.valueOf(this.entryUri));
                this.getViewModel().getFinished().setValue(true);
                break;
            default:
                // Neither savedUri nor finished is set, so the screen stays open.
                Log.e(logTag, "Unknown state");
        }
    }

    /**
     * Writes every form field and a new modified time over the row at entryUri.
     */
    private final void updateEntry() {
        var values = new ContentValues();
        this.fillValues(values);
        var contentResolver = this.requireContext().getContentResolver();
        Intrinsics.checkNotNull(this.entryUri);
        contentResolver.update(this.entryUri, values, null, null);
    }

    /**
     * Inserts at entryUri and keeps the returned URI, which saveEntry then publishes and, when
     * setAsDefault is true, parses for the id.
     */
    private final void insertEntry() {
        ContentValues values = new ContentValues();
        this.fillValues(values);
        ContentResolver contentResolver = this.requireContext().getContentResolver();
        Intrinsics.checkNotNull(this.entryUri);
        this.entryUri = contentResolver.insert(this.entryUri, values);
    }

    /**
     * Copies all six fields as strings, empty text included, so an update overwrites stored values
     * with blanks when address, telephone or url were cleared.
     */
    private final void fillValues(ContentValues values) {
        EditText ewt = this.organizationEditText;
        if (ewt == null){
            Intrinsics.throwUninitializedPropertyAccessException("mOrganizationEditText");
            ewt = null;
        }
        String organization = ewt.getText().toString();

        ewt = this.doctorNameEditText;
        if (ewt == null){
            Intrinsics.throwUninitializedPropertyAccessException("mDoctorNameEditText");
            ewt = null;
        }
        String doctorName = ewt.getText().toString();

        ewt = this.emailEditText;
        if (ewt == null){
            Intrinsics.throwUninitializedPropertyAccessException("mEmailEditText");
            ewt = null;
        }
        String email = ewt.getText().toString();

        ewt = this.addressEditText;
        if (ewt == null){
            Intrinsics.throwUninitializedPropertyAccessException("mAddressEditText");
            ewt = null;
        }
        String address = ewt.getText().toString();

        ewt = this.telephoneEditText;
        if (ewt == null){
            Intrinsics.throwUninitializedPropertyAccessException("mTelephoneEditText");
            ewt = null;
        }
        String telephone = ewt.getText().toString();

        ewt = this.urlEditText;
        Intrinsics.checkNotNull(ewt);
        String url = ewt.getText().toString();

        // modified is refreshed on every insert and update, in milliseconds since the epoch.
        values.put("modified", System.currentTimeMillis());
        values.put("organization", organization);
        values.put("doctor_name", doctorName);
        values.put("email", email);
        values.put("address", address);
        values.put("telephone", telephone);
        values.put("url", url);
    }

    /**
     * Static click target for the save button; the captured fragment is passed in and must be
     * non-null.
     */
    private static void onSaveClick(DoctorInfoEditFragment fragment, View v){
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.saveEntry();
    }

    /**
     * Has no members; the public constructor that takes a DefaultConstructorMarker only delegates
     * to the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

    }

    /**
     * Tag for the Log.e call in saveEntry; it resolves to the class's simple name.
     */
    private static final String logTag = Reflection.getOrCreateKotlinClass(DoctorInfoEditFragment.class).getSimpleName();

    /**
     * Columns onResume reads; _id is requested but not copied into any field.
     */
    private static final String[] cursorProjection = new String[]{"_id", "organization", "doctor_name", "email", "address", "telephone", "url"};

    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
}

/*
 * Backs a screen that creates or edits one patient row through the ContentResolver. patientUri
 * starts as the patients collection URI. loadPatient replaces it with a row URI and fills the
 * form, and insertPatient replaces it with the URI the insert returns, so updatePatient must come
 * after loadPatient to target a single row. The loaded values are kept as a Patient snapshot,
 * which hasChanges compares against the form. Results reach the view through LiveData: the saved
 * URI as text, an unsaved-changes event and a close event.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvevan.telecardian.client.controllers.db.ArchiveProvider;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.models.db.Patient;
import com.dalvevan.utils.SingleLiveEvent;

import java.util.Date;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PatientEditInfoViewModel extends AndroidViewModel {
    private Uri patientUri;

    /**
     * Snapshot of the form taken at the end of loadPatient; it stays null for a new patient, so
     * any form then counts as changed.
     */
    private Patient patient;

    private final MutableLiveData savedUriLiveData;
    private final MutableLiveData unsavedChangesEvent;
    private final SingleLiveEvent closeEvent;

    /**
     * Set only by setPhoto; loadPatient writes photoLiveData directly and leaves this false.
     */
    private boolean photoChanged;

    private PatientEditForm form;

    private MutableLiveData photoLiveData;

    private static final String[] PROJECTION;

    public static final Companion Companion = new Companion();

    public PatientEditInfoViewModel(Application application) {
        super(application);
        this.patientUri = Archive.Patients.CONTENT_URI;
        // Lets the form fetch the Application as its Context for error strings.
        final class PatientFormContextProvider extends Lambda implements Function0 {
            @Override
            public final Context invoke() {
                return PatientEditInfoViewModel.this.getApplication();
            }

            PatientFormContextProvider() {
                super(0);
            }
        }
        this.form = new PatientEditForm(new PatientFormContextProvider());
        this.photoLiveData = new MutableLiveData();
        this.closeEvent = new SingleLiveEvent();
        this.savedUriLiveData = new MutableLiveData();
        this.unsavedChangesEvent = new MutableLiveData();
    }

    /**
     * Builds a Patient from the form with the same constructor arguments, in the same order, that
     * loadPatient uses for the snapshot, so unedited fields compare equal; a changed photo counts
     * as a change regardless.
     */
    private final boolean hasChanges() {
            PatientEditForm form = this.form;
            Patient p = new com.dalvevan.telecardian.client.models.db.Patient(form.getName(), form.getGender(), form.getBirthDate(), form.getHeight(), form.getWeight(), form.getIdCode(), form.getNote(), form.getAddress(),form.getTelephone(),form.getEmail())  ;

            return !Intrinsics.areEqual(p, this.patient) || photoChanged;
        }

    /**
     * Every column is written from the form, and modified is set to the current time in
     * milliseconds; the photo is whatever photoLiveData holds, which may be null.
     */
    private final ContentValues buildContentValues() {

            ContentValues values = new ContentValues();
            PatientEditForm form = this.form;
            values.put("height", form.getHeight());
            values.put("weight", form.getWeight());

            try {
                byte[] photo = (byte[]) this.getPhoto().getValue();
                values.put("photo", photo);
            } catch (NumberFormatException e) {
                // the photo is left out on failure
            }

            values.put("modified", System.currentTimeMillis());
            values.put("name", form.getName());
            values.put("id_code", form.getIdCode());
            values.put("birth_date", ArchiveProvider.formatDate(form.getBirthDate()));
            values.put("gender", form.getGender());
            values.put("note", form.getNote());
            values.put("address", form.getAddress());
            values.put("telephone", form.getTelephone());
            values.put("email", form.getEmail());
        return values;
    }

    public final boolean isFormValid() {
        return this.form.isValid();
    }

    public final void requestClose() {
        this.closeEvent.setValue(null);
    }

    /**
     * Writes nothing: with changes it raises unsavedChangesEvent for the view to handle, and
     * without changes it only requests closing.
     */
    public final void save() {
        if (hasChanges())
            this.unsavedChangesEvent.setValue(null);
        else this.closeEvent.setValue(null);
    }

    public final LiveData getCloseEvent() {
        return this.closeEvent;
    }

    public final PatientEditForm getForm() {
        return this.form;
    }

    public final LiveData getPhoto() {
        return this.photoLiveData;
    }

    public final LiveData getSavedUri() {
        return this.savedUriLiveData;
    }

    public final LiveData getUnsavedChangesEvent() {
        return this.unsavedChangesEvent;
    }

    /**
     * Inserts into patientUri, which is the collection URI unless something was loaded or inserted
     * before. When setDefault is true, the row id parsed from the returned URI is written as
     * patient_id to Archive.Defaults, and checkNotNull throws if the insert returned no URI.
     */
    public final void insertPatient(boolean setDefault) {
            ContentResolver contentResolver = this.getApplication().getContentResolver();
            Uri insertUri = this.patientUri;
            Intrinsics.checkNotNull(insertUri);

            this.patientUri = contentResolver.insert(insertUri, this.buildContentValues());
            Uri insertedUri;
            if (setDefault) {
                insertedUri = this.patientUri;
                Intrinsics.checkNotNull(insertedUri);
                long patientId = ContentUris.parseId(insertedUri);
                ContentValues values = new ContentValues();
                values.put("patient_id", (patientId));
                getApplication().getContentResolver().update(Archive.Defaults.CONTENT_URI, values, null, null);
            }
        // The saved URI is set before the close event.
        this.savedUriLiveData.setValue(String.valueOf(this.patientUri));
            this.closeEvent.setValue(null);
    }

    public final void setPhoto(byte[] imageData) {
            this.photoLiveData.setValue(imageData);
            this.photoChanged = true;
        }

    /**
     * patientUri is replaced by uri even when the cursor is null or empty; in that case the form
     * and the snapshot are left as they were.
     */
    public final void loadPatient(Uri uri) {

            this.patientUri = uri;
            ContentResolver contentResolver = this.getApplication().getContentResolver();

            Cursor cursor = contentResolver.query(uri, PROJECTION, (String) null, (String[])null, (String) null);
            boolean hasRow = false;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    hasRow = true;
                } else {
                    hasRow = false;
                }
            }

            if (hasRow) {
                int colNameIndex = cursor.getColumnIndex("name");
                int colIdCodeIndex = cursor.getColumnIndex("id_code");
                int colBirthDateIndex = cursor.getColumnIndex("birth_date");
                int colHeightIndex = cursor.getColumnIndex("height");
                int colWeightIndex = cursor.getColumnIndex("weight");
                // Bypasses setPhoto, so the loaded photo is not counted as a change.
                this.photoLiveData.setValue(cursor.getBlob(cursor.getColumnIndex("photo")));
                PatientEditForm form = this.form;
                String name = cursor.getString(colNameIndex);
                // Each validating form setter runs here, so errors for missing or out-of-range
                // stored values show right after loading.
                form.setName(name);
                String idCode = cursor.getString(colIdCodeIndex);
                form.setIdCode(idCode);
                Date birthDate = ArchiveProvider.parseDate(cursor.getString(colBirthDateIndex));
                form.setBirthDate(birthDate);
                int gender = cursor.getInt(cursor.getColumnIndex("gender"));
                form.setGender(gender);
                // A null height or weight column becomes 0, which the form's range check then
                // reports as too small.
                Integer height = !cursor.isNull(colHeightIndex) ? Integer.valueOf(cursor.getInt(colHeightIndex)) : 0;
                form.setHeight(height);
                Integer weight = !cursor.isNull(colWeightIndex)? Integer.valueOf(cursor.getInt(colWeightIndex)) : 0;
                form.setWeight(weight);
                String note = cursor.getString(cursor.getColumnIndex("note"));
                form.setNote(note);
                String address = cursor.getString(cursor.getColumnIndex("address"));
                form.setAddress(address);
                String telephone = cursor.getString(cursor.getColumnIndex("telephone"));
                form.setTelephone(telephone);
                String email = cursor.getString(cursor.getColumnIndex("email"));
                form.setEmail(email);
                // The snapshot is built from the form's getters after all the setters, so it
                // matches what hasChanges rebuilds when nothing has been edited.
                this.patient = new Patient(form.getName(), form.getGender(), form.getBirthDate(), form.getHeight(), form.getWeight(), form.getIdCode(), form.getNote(), form.getAddress(),form.getTelephone(), form.getEmail());
            }

        if (cursor != null) {
            cursor.close();
        }
    }


    /**
     * Writes the whole form to patientUri with no selection; before any load or insert, that is
     * the collection URI.
     */
    public final void updatePatient() {

        ContentValues values = this.buildContentValues();
        ContentResolver contentResolver = this.getApplication().getContentResolver();
        Uri updateUri = this.patientUri;
        Intrinsics.checkNotNull(updateUri);

        contentResolver.update(updateUri, values, (String) null, (String[]) null);
        this.savedUriLiveData.setValue(String.valueOf(this.patientUri));
        this.closeEvent.setValue(null);
    }

    static {
         PROJECTION = new String[]{"_id", "name", "gender", "birth_date", "height", "weight", "id_code", "note", "address", "telephone", "email", "uri", "extra", "photo"};
    }

    public static final class Companion {
        private Companion() {
        }
    }
}

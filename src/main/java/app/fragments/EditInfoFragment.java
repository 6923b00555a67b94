/*
 * Builds an emergency-info settings screen from an XML preference resource and wires click and
 * change listeners onto its entries. Pickers for a phone contact, an archived patient, an archived
 * doctor and Google sign-in are launched with startActivityForResult, and onActivityResult routes
 * their results by request code. Runtime permissions are requested under codes 1002 to 1004, and
 * onRequestPermissionsResult resumes the matching action once they are granted. Picked archive
 * rows are written into the default SharedPreferences, and refreshPreferences then makes each
 * preference listed in PreferenceKeys.KEYS reread its value. The Drive backup toggle, the account
 * entry and the sign-in client are all set up in onCreatePreferences, and the methods that use
 * them rely on that having run.
 */
package app.fragments;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.android.emergency.preferences.AutoCompleteEditTextPreference;
import com.android.emergency.preferences.EmergencyContactsPreference;
import com.android.settingslib.CustomEditTextPreference;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.h6ah4i.android.preference.NumberPickerPreferenceCompat;
import com.h6ah4i.android.preference.NumberPickerPreferenceDialogFragmentCompat;
import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.models.Cable;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.AppUtils;

import data.PatientInfoRepository;
import settings.PreferenceKeys;
import settings.Refreshable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditInfoFragment extends PreferenceFragmentCompat {

    /**
     * Filled once in onCreatePreferences with every key from PreferenceKeys.KEYS, including keys
     * the XML lacks, which are stored as null. refreshPreferences walks the values and casts each
     * one to Refreshable, so every listed key must name a Refreshable preference that exists in
     * the XML.
     */
    private final Map<String, Preference> preferencesByKey = new HashMap<>();
    /**
     * Receives the contact URIs picked under request 1001 and is refreshed after the keyed
     * preferences.
     */
    private EmergencyContactsPreference contactsPreference;
    /**
     * Unchecked when sign-in does not succeed, when the storage permission is refused, or when the
     * account summary is cleared.
     */
    private TwoStatePreference sendDriveBackupPreference;
    /**
     * Its summary shows the signed-in account name, or null when there is no account.
     */
    private Preference accountPreference;
    /**
     * Built in onCreatePreferences with the two Drive scopes and an email request;
     * startDriveSignIn calls signOut on it before checking the scopes.
     */
    private GoogleSignInClient driveSignInClient;

    /**
     * Forced off whenever the doctor email is empty or reported missing.
     */
    private TwoStatePreference sendEmailPreference;
    /**
     * Raw list filled with Cable values; selectCableByCode casts each element back to Cable.
     */
    private List cables;
    /**
     * Set only by selectCableByCode and null until that call finds a match.
     */
    private Cable selectedCable;

    /**
     * Opens the system picker over phone-number rows under request 1001. Returns true once the
     * picker is launched. Returns false after logging and showing a toast when no activity can
     * handle the intent. requestContactPermissionAndPick passes this value back as its click
     * result.
     */
    private boolean pickPhoneContact() {
        Intent contactPickerIntent =
                new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

        try {
            startActivityForResult(contactPickerIntent, 1001);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(EditInfoFragment.class.getSimpleName(), "No contact app available to display the " +
                    "contacts", e);
            Toast.makeText(getActivity(),
                    getString(R.string.no_contacts_app),
                    Toast.LENGTH_LONG)
                    .show();
        }

        return false;
    }

    /**
     * Calls signOut first, then checks whether the last signed-in account already holds both Drive
     * scopes. If it does not, the sign-in intent is launched under 1005 and onActivityResult
     * finishes the flow. If it does, the summary is updated at once.
     */
    private void startDriveSignIn() {
        driveSignInClient.signOut();

        if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(getActivity()),
                new Scope("https://www.googleapis.com/auth/drive.file"),
                new Scope("https://www.googleapis.com/auth/drive.appdata"))) {
            startActivityForResult(
                    driveSignInClient.getSignInIntent(), 1005);
        } else {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
            if (account != null) {
                updateAccountSummary(account.getAccount());
            }
        }
    }

    /**
     * Returns the Account of the last Google sign-in, or null when there is none.
     */
    private Account getGoogleAccount() {
        final GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
        return googleSignInAccount == null ? null : googleSignInAccount.getAccount();
    }

    /**
     * A null account unchecks the Drive backup toggle and sets the summary to null. Any other
     * account only sets the summary to the account name.
     */
    private void updateAccountSummary(Account account) {
        if (account == null) {
            sendDriveBackupPreference.setChecked(false);
        }

        String summary = (account != null ? account.name : null);
        accountPreference.setSummary(summary);
    }

    /**
     * Sign-in needs both storage permissions. If either one is missing, both are requested under
     * 1004, and the grant path in onRequestPermissionsResult calls startDriveSignIn. On API 23 and
     * later the fragment's own requestPermissions is used; earlier releases go through
     * ActivityCompat on the host activity.
     */
    private void requestStoragePermissionAndSignIn() {
        String[] permissionsRequired = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        if (!hasPermissions(getActivity(), permissionsRequired)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsRequired, 1004);
            } else {
                ActivityCompat.requestPermissions(getActivity(), permissionsRequired, 1004);
            }
        } else {
            startDriveSignIn();
        }
    }

    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * an empty array all yield true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context,
                        permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Dispatches on the request code: 1001 is the contact pick, 1005 is Drive sign-in, 1006 is an
     * archived patient and 1007 is an archived doctor. Any other code does nothing beyond the
     * super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactUri = data.getData();
                    contactsPreference.addNewEmergencyContact(contactUri);
                }
                break;
            case 1005:
                // On success the account is read again from GoogleSignIn rather than from the
                // intent, and a null account leaves the summary as it was. Any other result clears
                // the summary and unchecks the backup toggle.
                if (resultCode == Activity.RESULT_OK) {
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
                    if (account != null) {
                        updateAccountSummary(account.getAccount());
                    }
                } else {
                    updateAccountSummary(null);
                }
                break;
            case 1006: // Patient chosen from the archive
                if (resultCode == Activity.RESULT_OK && getActivity() != null && data != null) {
                    Uri contactUri = data.getData();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // With a URI, the row's name replaces the stored name, and the four medical
                    // fields are removed so that no values from before stay next to the new name.
                    if (contactUri != null) {
                        Cursor cursor = getActivity().getContentResolver().query(contactUri,
                                new String[]{"name",
                                        "address"},
                                null, null, null);

                        // Only the first row is read. An empty cursor changes nothing, but it is
                        // still closed below.
                        if (cursor != null && cursor.moveToFirst()) {
                            String name = cursor.getString(
                                    cursor.getColumnIndex("name"));
                            sp.edit()
                                    .putString("emergency_name", name)
                                    .remove("emergency_blood_type")
                                    .remove("emergency_allergies")
                                    .remove("emergency_medications")
                                    .remove("emergency_medical_conditions")
                                    .apply();
                            // Each cleared field's summary is set back to the not-set text so the
                            // screen matches the removed values.
                            findPreference("emergency_blood_type")
                                    .setSummary(getString(R.string.value_not_set));
                            findPreference("emergency_allergies")
                                    .setSummary(getString(R.string.value_not_set));
                            findPreference("emergency_medications")
                                    .setSummary(getString(R.string.value_not_set));
                            findPreference("emergency_medical_conditions")
                                    .setSummary(getString(R.string.value_not_set));
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    } else {
                        sp.edit()
                                .remove("emergency_name")
                                .remove("emergency_blood_type")
                                .remove("emergency_allergies")
                                .remove("emergency_medications")
                                .remove("emergency_medical_conditions")
                                .apply();
                        findPreference("emergency_blood_type")
                                .setSummary(getString(R.string.value_not_set));
                        findPreference("emergency_allergies")
                                .setSummary(getString(R.string.value_not_set));
                        findPreference("emergency_medications")
                                .setSummary(getString(R.string.value_not_set));
                        findPreference("emergency_medical_conditions")
                                .setSummary(getString(R.string.value_not_set));
                    }
                    // Runs after either branch, so the repository refresh and the preference
                    // refresh both follow the edits.
                    PatientInfoRepository.refresh(getActivity());
                    refreshPreferences();
                }
                break;
            case 1007: // Doctor chosen from the archive
                if (resultCode == Activity.RESULT_OK && getActivity() != null && data != null) {
                    Uri contactUri = data.getData();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    if (contactUri != null) {
                        Cursor cursor = getActivity().getContentResolver().query(contactUri,
                                new String[]{"doctor_name",
                                        "organization",
                                        "telephone",
                                        "email"},
                                null, null, null);

                        // Copies the four doctor columns into their preference keys. An empty or
                        // null email unchecks send-email, because there is no address to send to.
                        if (cursor != null && cursor.moveToFirst()) {
                            String name = cursor.getString(
                                    cursor.getColumnIndex("doctor_name"));
                            String clinic = cursor.getString(
                                    cursor.getColumnIndex("organization"));
                            String tel = cursor.getString(
                                    cursor.getColumnIndex("telephone"));
                            String email = cursor.getString(
                                    cursor.getColumnIndex("email"));

                            sp.edit()
                                    .putString("emergency_doctor_name", name)
                                    .putString("emergency_clinic", clinic)
                                    .putString("emergency_doctor_telephone", tel)
                                    .putString("emergency_doctor_email", email)
                                    .apply();

                            if (TextUtils.isEmpty(email)) {
                                sendEmailPreference.setChecked(false);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    } else {
                        // A null URI sets the four doctor fields to empty strings rather than
                        // removing them, and stores send-email as false as well as unchecking it.
                        sp.edit()
                                .putString("emergency_doctor_name", "")
                                .putString("emergency_clinic", "")
                                .putString("emergency_doctor_telephone", "")
                                .putString("emergency_doctor_email", "")
                                .putBoolean("emergency_send_email", false)
                                .apply();

                        sendEmailPreference.setChecked(false);
                    }
                    // This branch calls only refreshPreferences, not
                    // PatientInfoRepository.refresh.
                    refreshPreferences();
                }
                break;
        }
    }


    /**
     * Calls refresh on each keyed preference through the Refreshable cast, then on the contacts
     * list. A keyed preference that is not Refreshable makes the cast throw.
     */
    public void refreshPreferences() {
        for (Preference preference : preferencesByKey.values()) {
            ((Refreshable) preference).refresh();
        }
        contactsPreference.refresh();
    }

    /**
     * Each case ANDs every grant result. An empty result array counts as denial because of the
     * length check. 1002 continues to the contact picker, 1003 opens the phone-number dialog, and
     * 1004 starts sign-in or unchecks the backup toggle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1002:
                boolean allowed = true;
                for (int i = 0; i < permissions.length; i++) {
                    allowed = allowed && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }

                if (grantResults.length > 0 && allowed) {
                    pickPhoneContact();
                } else {
                    Toast.makeText(getActivity(), "The app was not allowed to access contact", Toast.LENGTH_LONG).show();
                }
                break;
            case 1003:
                allowed = true;
                for (int i = 0; i < permissions.length; i++) {
                    allowed = allowed && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }

                if (grantResults.length > 0 && allowed) {
                    Preference telephoneNumberPreference =
                            findPreference("emergency_telephone_number");
                    // showDialog comes back through onDisplayPreferenceDialog, which now passes
                    // its CALL_PHONE check.
                    getPreferenceManager().showDialog(telephoneNumberPreference);
                } else {
                    Toast.makeText(getActivity(), "The app was not allowed to call phone", Toast.LENGTH_LONG).show();
                }
                break;
            case 1004:
                Log.d(EditInfoFragment.class.getSimpleName(), "onRequestPermissionsResult PERMISSION_SIGN_IN");
                allowed = true;
                for (int i = 0; i < permissions.length; i++) {
                    allowed = allowed && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }

                if (grantResults.length > 0 && allowed) {
                    startDriveSignIn();
                } else {
                    Toast.makeText(getActivity(), "The app was not allowed to write to your storage.",
                            Toast.LENGTH_LONG).show();
                    sendDriveBackupPreference.setChecked(false);
                }
                break;
        }
    }

    /**
     * Refreshes all preferences on every resume. A present account overwrites the summary, while a
     * null account leaves the previous summary in place.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshPreferences();

        Account account = getGoogleAccount();
        if (account != null) {
            accountPreference.setSummary(account.name);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference.getKey().equals("emergency_telephone_number")
                && !hasPermissions(getActivity(), Manifest.permission.CALL_PHONE)) {
            return;
        }

        PreferenceDialogFragmentCompat dialogFragment = null;
        if (preference instanceof CustomEditTextPreference) {
            dialogFragment = CustomEditTextPreference.EditTextPreferenceFragment.newInstance(preference.getKey());
        } else if (preference instanceof AutoCompleteEditTextPreference) {
            dialogFragment = AutoCompleteEditTextPreference.AutoCompleteEditTextPreferenceFragment.newInstance(preference.getKey());
        } else if (preference instanceof NumberPickerPreferenceCompat) {
            dialogFragment = NumberPickerPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        }

        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), "dialog_preference");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.edit_emergency_info, rootKey);

        boolean hideAddToHomeScreenBtn = false;

        // The launching intent may ask to hide "Add to home screen"
        if (getActivity() != null && getActivity().getIntent().getExtras() != null) {
            final Bundle args = getActivity().getIntent().getExtras();
            // The launching intent's HIDE_ADD_SHORTCUT extra hides the home-screen button, and it
            // defaults to showing it.
            hideAddToHomeScreenBtn = args.getBoolean("HIDE_ADD_SHORTCUT", false);
        }

        // Each key in KEYS must exist in the XML, because the value stored here is dereferenced
        // later by refreshPreferences.
        for (String prefName : PreferenceKeys.KEYS) {
            Preference preference = findPreference(prefName);
            preferencesByKey.put(prefName, preference);
        }

        // A single shared listener refreshes the repository and then delegates to the preference,
        // as described at handlePreferenceChange.
        Preference.OnPreferenceChangeListener onPreferenceChangeListener = this::handlePreferenceChange;
        for (String prefName : PreferenceKeys.KEYS) {
            Preference preference = findPreference(prefName);
            if (preference != null) {
                preference.setOnPreferenceChangeListener(onPreferenceChangeListener);
            }
        }

        // Clicking the patient name opens the archive patient picker instead of editing in place.
        findPreference("emergency_name").setOnPreferenceClickListener(this::pickPatient);

        // All four doctor fields open the same doctor picker, so picking a doctor fills them
        // together.
        findPreference("emergency_doctor_name").setOnPreferenceClickListener(this::pickDoctor);
        findPreference("emergency_clinic").setOnPreferenceClickListener(this::pickDoctor);

        Preference emergencyDoctorEmailPreference = findPreference("emergency_doctor_email");
        emergencyDoctorEmailPreference.setOnPreferenceClickListener(this::pickDoctor);
        findPreference("emergency_doctor_telephone").setOnPreferenceClickListener(this::pickDoctor);

        sendEmailPreference = (TwoStatePreference) findPreference("emergency_send_email");
        // The send-email click checks the doctor email preference, which is captured here rather
        // than held in a field.
        sendEmailPreference.setOnPreferenceClickListener((p) -> handleSendEmailChange(emergencyDoctorEmailPreference, p));

        contactsPreference = (EmergencyContactsPreference) findPreference("emergency_contacts");

        Preference addEmergencyContactPreference = findPreference("emergency_add_emergency_contact");
        addEmergencyContactPreference.setOnPreferenceClickListener(this::requestContactPermissionAndPick);

        findPreference("emergency_telephone_number").setOnPreferenceClickListener(this::requestCallPermissionAndDial);

        // This key is wired outside the KEYS loop, so it gets the shared listener even though it
        // is not stored in the map.
        findPreference("emergency_inv_length").setOnPreferenceChangeListener(onPreferenceChangeListener);

        Preference addToHomeScreenBtn = findPreference("emergency_add_to_home_screen");
        addToHomeScreenBtn.setVisible(!hideAddToHomeScreenBtn);
        addToHomeScreenBtn.setOnPreferenceClickListener(this::addShortcutToHomeScreen);

        // Sign-in options requesting access to the app's Google Drive files.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"),
                        new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        driveSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        sendDriveBackupPreference =
                (TwoStatePreference) findPreference("emergency_send_google_drive");
        // Turning the backup toggle on without an account starts the permission and sign-in flow.
        sendDriveBackupPreference.setOnPreferenceChangeListener(this::handleSendDriveBackupChange);

        accountPreference = findPreference("emergency_selected_account");
        accountPreference.setOnPreferenceClickListener(this::chooseAccount);

        // Builds a two-element cable list and selects the element whose code is 13; if neither
        // matches, selectedCable stays null.
        cables = new ArrayList();
        cables.add(Cable.CABLE_2F);
        cables.add(Cable.CABLE_3AB);
        selectCableByCode(cables, 13);
    }

    /**
     * A null list selects CABLE_NONE. Otherwise the loop does not stop at the first hit, so the
     * last element whose mCode equals the code wins, and no match leaves the field unchanged.
     */
    private void selectCableByCode(List cables, int code) {
        if (cables == null) {
            selectedCable = Cable.CABLE_NONE;
            return;
        }

        for (Object cable1 : cables) {
            Cable cable = (Cable) cable1;
            if (cable.mCode == code) {
                selectedCable = cable;
            }
        }
    }

    /**
     * Returns true, reporting the click as handled after the permission and sign-in flow starts.
     */
    private boolean chooseAccount(Preference p) {
        requestStoragePermissionAndSignIn();
        return true;
    }

    /**
     * The new value is always accepted by returning true. Turning the toggle on without an account
     * starts sign-in, and a later failure unchecks it. Turning it off triggers nothing more.
     */
    private boolean handleSendDriveBackupChange(Preference p, Object newValue) {
        boolean newState = (Boolean) newValue;
        if (newState) {
            final Account account = getGoogleAccount();
            if (account == null) {
                requestStoragePermissionAndSignIn();
            }
        }
        return true;
    }

    /**
     * Requests CALL_PHONE under 1003 only when it is missing, and always returns true, reporting
     * the click as handled.
     */
    private boolean requestCallPermissionAndDial(Preference p) {
        String[] permissions = {Manifest.permission.CALL_PHONE};

        if (!hasPermissions(getActivity(), permissions)) {
            // Do not have permissions, request them now
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, 1003);
            } else {
                ActivityCompat.requestPermissions(getActivity(), permissions, 1003);
            }
        }
        return true;
    }

    /**
     * Both READ_CONTACTS and CALL_PHONE are required. If either is missing, both are requested
     * under 1002 and the picker opens after they are granted. Otherwise the picker opens now and
     * its launch result becomes the click result.
     */
    private boolean requestContactPermissionAndPick(Preference p) {
        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE};
        if (!hasPermissions(getActivity(), permissions)) {
            // Do not have permissions, request them now
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, 1002);
            } else {
                ActivityCompat.requestPermissions(getActivity(), permissions, 1002);
            }
            return true;
        } else {
            // Permission already granted
            return pickPhoneContact();
        }
    }

    /**
     * Passes the host activity to AppUtils to create the shortcut, and always reports the click as
     * handled.
     */
    private boolean addShortcutToHomeScreen(Preference p) {
        Context context = getActivity();
        AppUtils.createSosShortcut(context);

        return true;
    }

    /**
     * The first parameter is the doctor email preference and the second, the clicked preference,
     * is unused. If the email preference reports missing data, the toggle is forced off, a toast
     * is shown and false is returned; otherwise the result is true.
     */
    private boolean handleSendEmailChange(Preference preference, Preference p) {
        final Refreshable emailReciever = (Refreshable) preference;
        if (emailReciever.hasMissingData()) {
            sendEmailPreference.setChecked(false);
            Toast.makeText(getActivity(),
                    R.string.doctor_email_missing,
                    Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Opens the doctor archive with ACTION_VIEW under 1007 and returns false, reporting the click
     * as not handled.
     */
    private boolean pickDoctor(Preference p) {
        startActivityForResult(
                new Intent(Intent.ACTION_VIEW, Archive.Doctors.CONTENT_URI),
                1007
        );
        return false;
    }

    /**
     * Opens the patient archive with ACTION_VIEW under 1006 and returns false, reporting the click
     * as not handled.
     */
    private boolean pickPatient(Preference p) {
        startActivityForResult(
                new Intent(Intent.ACTION_VIEW, Archive.Patients.CONTENT_URI),
                1006
        );
        return false;
    }

    /**
     * Refreshes the repository on every change. If the preference itself is also a change
     * listener, its own verdict is returned so it can reject the value; otherwise the change is
     * accepted.
     */
    private boolean handlePreferenceChange(Preference preference, Object p) {
        PatientInfoRepository.refresh(getActivity());
        if (Preference.OnPreferenceChangeListener.class.isInstance(preference)) {
            return ((Preference.OnPreferenceChangeListener) preference).onPreferenceChange(preference, p);
        }
        return true;
    }

}

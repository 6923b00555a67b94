/*
 * Hosts one of three preference screens, chosen by the launching intent's action: a common screen,
 * a medical thresholds screen and a general screen. The medical and general fragments attach
 * change listeners so each preference's summary shows its current value. They also replace the
 * default dialog for their custom preference types with a dedicated dialog fragment. The general
 * fragment picks the archive folder: a document-tree picker from Android 11, a directory dialog
 * before that. It also puts logging and account selection behind storage permission requests, and
 * drives Google sign-in and content-provider sync for the chosen account. Permission and sign-in
 * results come back under request codes 1, 3 and 4, which continue the flow that the click
 * started.
 */
package com.dalvevan.telecardian.client.views;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.h6ah4i.android.preference.NumberPickerPreferenceCompat;
import com.h6ah4i.android.preference.NumberPickerPreferenceDialogFragmentCompat;
import com.ls.directoryselector.DirectoryPreference;
import com.ls.directoryselector.DirectoryPreferenceDialog;
import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.service.ArchiveImporterService;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.utils.FileUtils;

import java.util.HashSet;
import java.util.Set;

public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any other action, including the null action of an explicit intent, falls through to the
        // common screen. Only the two specialised screens set their own title.
        String action = getIntent().getAction();
        if (action != null && action.equals("com.dalvevan.telecardian.client.SETTINGS_MEDICAL")) {
            setTitle(getString(R.string.title_activity_settings_medical));
            // Replacing into android.R.id.content shows the fragment as the window's content.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragmentMedical()).commit();
        } else if (action != null && action.equals("com.dalvevan.telecardian.client.SETTINGS_GENERAL")) {
            setTitle(getString(R.string.title_activity_settings_general));
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragmentGeneral()).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar Up button just closes this screen, so the user returns to whichever
        // screen opened settings.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Common screen: it loads the shared preference XML and hooks only the colour theme entry,
     * whose click opens a theme dialog instead of a stock editor.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_common);
            Preference actionColorTheme = findPreference("action_color_theme");
            // The lookup returns null when the XML has no such key, so the listener is attached
            // only when the entry exists.
            if (actionColorTheme != null) {
                actionColorTheme.setOnPreferenceClickListener(this::onColorThemeClicked);
            }
        }

        private boolean onColorThemeClicked(Preference preference) {
            Activity activity = requireActivity();
            AppUtils.showThemeDialog(activity);
            // Returning true marks the click as handled, so no default action follows.
            return true;
        }
    }

    /**
     * Medical thresholds screen: five number-picker preferences whose summaries mirror their
     * current values.
     */
    public static class SettingsFragmentMedical extends PreferenceFragmentCompat {
        // Sets the summary of the preference to the string representation of its new value.
        private static boolean updateSummaryFromValue(Preference preference, Object value) {
            preference.setSummary(value.toString());
            return true;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_medical);

            // One shared listener serves all five pickers, since each only mirrors its value.
            Preference.OnPreferenceChangeListener sBindPreferenceSummaryListener = SettingsFragmentMedical::updateSummaryFromValue;

            NumberPickerPreferenceCompat tachy_value = (NumberPickerPreferenceCompat) findPreference("tachy_value");
            if (tachy_value != null) {
                // The change listener fires only on later edits, so the initial summary is seeded
                // here from the stored value.
                tachy_value.setSummary(Integer.toString(tachy_value.getValue()));
                tachy_value.setOnPreferenceChangeListener(sBindPreferenceSummaryListener);
            }
            NumberPickerPreferenceCompat brady_value = (NumberPickerPreferenceCompat) findPreference("brady_value");
            if (brady_value != null) {
                brady_value.setSummary(Integer.toString(brady_value.getValue()));
                brady_value.setOnPreferenceChangeListener(sBindPreferenceSummaryListener);
            }
            NumberPickerPreferenceCompat arrhythmia_rr_bias = (NumberPickerPreferenceCompat) findPreference("arrhythmia_rr_bias");
            if (arrhythmia_rr_bias != null) {
                arrhythmia_rr_bias.setSummary(Integer.toString(arrhythmia_rr_bias.getValue()));
                arrhythmia_rr_bias.setOnPreferenceChangeListener(sBindPreferenceSummaryListener);
            }
            NumberPickerPreferenceCompat pause_value = (NumberPickerPreferenceCompat) findPreference("pause_value");
            if (pause_value != null) {
                pause_value.setSummary(Integer.toString(pause_value.getValue()));
                pause_value.setOnPreferenceChangeListener(sBindPreferenceSummaryListener);
            }
            NumberPickerPreferenceCompat pause_value_lt = (NumberPickerPreferenceCompat) findPreference("pause_value_lt");
            if (pause_value_lt != null) {
                pause_value_lt.setSummary(Integer.toString(pause_value_lt.getValue()));
                pause_value_lt.setOnPreferenceChangeListener(sBindPreferenceSummaryListener);
            }
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // If a dialog fragment with this tag is already showing, the request is ignored, so
            // two dialogs never stack.
            if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") != null) {
                return;
            }
            NumberPickerPreferenceDialogFragmentCompat fragment = null;
            if (preference instanceof NumberPickerPreferenceCompat) {
                // The dialog is built from the key alone and finds the preference again through
                // its target fragment, which is why setTargetFragment is set below.
                fragment = NumberPickerPreferenceDialogFragmentCompat.newInstance(preference.getKey());
            }
            if (fragment != null) {
                fragment.setTargetFragment(this, 0);
                fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                // Any other dialog preference falls back to the stock dialogs.
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    public static class SettingsFragmentGeneral extends PreferenceFragmentCompat {
        private static final String TAG = SettingsFragmentGeneral.class.getSimpleName();
        /**
         * Default shared preferences, set in onCreatePreferences and read later by
         * configurePeriodicSync, so that method must not run before the screen is created.
         */
        private SharedPreferences sharedPreferences;

        /**
         * These references are kept as fields because the permission, sign-in and resume callbacks
         * update them after onCreatePreferences returns.
         */
        private TwoStatePreference loggingPreference;
        private GoogleSignInClient signInClient;
        private Preference selectedAccountPreference;
        private ListPreference syncFrequencyPreference;

        /**
         * The account comes from the last Google sign-in, not from the stored selected_account
         * string; it is null when nobody is signed in.
         */
        private Account getSelectedAccount() {
            GoogleSignInAccount account =
                    GoogleSignIn.getLastSignedInAccount(getContext());
            return account == null ? null : account.getAccount();
        }

        /**
         * Returns true only if every listed permission is granted. A null context, a null array or
         * an empty array also yields true.
         */
        public static boolean hasPermissions(Context context, String... permissions) {
            if (context != null && permissions != null) {
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
            return true;
        }

        // Sets the summary of the preference to the string representation of its new value.
        private static boolean updateSummaryFromValue(Preference preference, Object value) {
            preference.setSummary(value.toString());
            return true;
        }

        /**
         * Shows the readable entry rather than the raw value. Example: with values {"50","60"} and
         * entries {"50 Hz","60 Hz"}, a new value of 60 gives index 1 and the summary "60 Hz". An
         * unknown value (index -1) leaves the summary unchanged, and the change is accepted either
         * way.
         */
        private static boolean updateListSummary(Preference preference, Object value) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                final int selectedMode = listPreference.findIndexOfValue(String.valueOf(value));
                CharSequence[] options = listPreference.getEntries();
                if (selectedMode >= 0 && options != null) {
                    preference.setSummary(options[selectedMode]);
                }
            }
            return true;
        }

        private void startArchiveImport() {
            // Start the archive importer service for the archive location.
            Uri archiveUri = AppUtils.getArchiveUri(getContext());
            Intent importIntent = new Intent(getContext(), ArchiveImporterService.class);
            // The archive location travels as a string extra under "URI"; getArchiveUri must
            // return non-null here, or toString throws.
            importIntent.putExtra("URI", archiveUri.toString());
            ArchiveImporterService.enqueueWork(getContext(), importIntent);
        }

        /**
         * Handles the tree picker result; a null URI means the user cancelled, and nothing
         * changes. Otherwise every earlier persisted grant is released first, so only the newly
         * chosen folder keeps lasting access, and then the archive is imported again from the new
         * location.
         */
        private void onArchiveFolderPicked(Preference pref, Uri treeUri) {
            if (treeUri == null) return;
            for (UriPermission permission : getContext().getContentResolver().getPersistedUriPermissions()) {
                getContext().getContentResolver().releasePersistableUriPermission(permission.getUri(),
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // A persistable grant keeps read/write access to the folder after the app restarts.
            getContext().getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pref.setSummary(AppUtils.getArchivePathSummary(getContext()));
            startArchiveImport();
        }

        /**
         * Opens the system folder picker at the currently persisted tree. With no grant, or if
         * DocumentFile cannot wrap the URI, it passes null and the picker starts at its default
         * location.
         */
        private boolean launchArchivePicker(ActivityResultLauncher launcher, Preference pref) {
            Uri preloadUri = AppUtils.getPersistedTreeUri(getContext());
            DocumentFile folder = preloadUri == null
                    ? null : DocumentFile.fromTreeUri(getContext(), preloadUri);
            launcher.launch(folder == null ? null : folder.getUri());
            return true;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_general);

            Preference.OnPreferenceChangeListener sBindPreferenceSummaryListener = SettingsFragmentGeneral::updateSummaryFromValue;
            Preference.OnPreferenceChangeListener sBindListPreferenceSummaryListener = SettingsFragmentGeneral::updateListSummary;

            // Must be assigned before any listener can reach configurePeriodicSync, which reads
            // sync_frequency from this field.
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

            DirectoryPreference archivePref = (DirectoryPreference) findPreference("archive_path");
            Preference archiveSafPref = findPreference("archive_path_saf");

            // From Android 11 the folder is chosen through the document-tree picker and kept by
            // URI grants. Earlier versions show a plain directory path preference instead. Only
            // one of the two entries is ever visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                archivePref.setVisible(false);
                archiveSafPref.setSummary(AppUtils.getArchivePathSummary(getContext()));
                // registerForActivityResult must be called while the fragment is being created,
                // before it starts, so the launcher is made here and only used later by the click
                // listener.
                ActivityResultLauncher pickArchiveLauncher =
                        registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), uri -> onArchiveFolderPicked(archiveSafPref, (Uri) uri));
                archiveSafPref.setOnPreferenceClickListener(pref -> launchArchivePicker(pickArchiveLauncher, pref));
            } else {
                archiveSafPref.setVisible(false);
                final String defDir = Environment.getExternalStorageDirectory() + getResources().getString(R.string.archive_directory);

                String lastDir = sharedPreferences.getString("archive_path", null);
                // On first run no path is stored, so the default is written. apply updates the
                // in-memory preferences at once, so the read below returns it and setPath gets a
                // non-null path.
                if (lastDir == null) {
                    sharedPreferences.edit().putString("archive_path", defDir).apply();
                }
                lastDir = sharedPreferences.getString("archive_path", null);
                archivePref.setDefaultValue(Environment.getExternalStorageDirectory() + getResources().getString(R.string.archive_directory));
                archivePref.setPath(lastDir);
                archivePref.setSummary(archivePref.getPath());
                // Later choices from the directory dialog show the raw path string as the summary.
                archivePref.setOnPreferenceChangeListener(sBindPreferenceSummaryListener);
            }

            ListPreference acFreqType = (ListPreference) findPreference("ac_freq_type");
            // getEntry gives the label of the stored value, or null when no stored value matches
            // the list.
            acFreqType.setSummary(acFreqType.getEntry());
            acFreqType.setOnPreferenceChangeListener(sBindListPreferenceSummaryListener);

            EditTextPreference email_preference = (EditTextPreference) findPreference("send_email_address");
            email_preference.setSummary(email_preference.getText());
            email_preference.setOnPreferenceChangeListener(sBindPreferenceSummaryListener);

            TwoStatePreference stream_server_enable = (TwoStatePreference) findPreference("stream_server_enable");
            // The summary is computed by FileUtils rather than taken from the switch state.
            stream_server_enable.setSummary(FileUtils.getStreamServerSummary(getContext()));

            ListPreference sync_recorder_files_mode = (ListPreference) findPreference("sync_recorder_files_mode");
            if (sync_recorder_files_mode != null) {
                sync_recorder_files_mode.setSummary(sync_recorder_files_mode.getEntry());
                sync_recorder_files_mode.setOnPreferenceChangeListener(sBindListPreferenceSummaryListener);
            }

            ListPreference recViewTheme = (ListPreference) findPreference("rec_view_theme");
            if (recViewTheme != null) {
                recViewTheme.setSummary(recViewTheme.getEntry());
                recViewTheme.setOnPreferenceChangeListener(sBindListPreferenceSummaryListener);
            }

            loggingPreference = (TwoStatePreference) findPreference("logging_enable");
            loggingPreference.setOnPreferenceChangeListener((preference, value) -> {
                // isChecked still holds the old state while the listener runs, so false means the
                // user is turning logging on. Turning it off is always accepted.
                if (!loggingPreference.isChecked()) {
                    // if trying to enable logging
                    final String[] PERMISSIONS_STORAGE = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                    int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Storage permission is requested only below Android 12. On Android 12 and
                    // later, or once the permission is granted, logging is enabled at once.
                    // Returning false keeps the switch off until onRequestPermissionsResult with
                    // code 1 turns it on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && permission != PackageManager.PERMISSION_GRANTED) {
                        // We don't have permission, so prompt the user
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The fragment's own request makes the result arrive in this
                            // fragment's onRequestPermissionsResult.
                            requestPermissions(
                                    PERMISSIONS_STORAGE,
                                    1
                            );
                        } else {
                            // Below Android 6 the request is routed through the host activity.
                            ActivityCompat.requestPermissions(
                                    getActivity(),
                                    PERMISSIONS_STORAGE,
                                    1
                            );
                        }
                        return false;
                    } else {
                        String logStorageLocation = AppUtils.getLogDirectory(getContext());
                        // Without a usable log directory the switch stays off.
                        if (TextUtils.isEmpty(logStorageLocation)) {
                            return false;
                        } else {
                            AppUtils.enableLogging(getContext(), logStorageLocation);
                        }
                    }
                }
                return true;
            });

            // Sign-in asks for two Drive scopes plus the email; requestDriveSignIn later checks
            // exactly these two scopes.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"),
                            new Scope("https://www.googleapis.com/auth/drive.appdata"))
                    .requestEmail()
                    .build();
            signInClient = GoogleSignIn.getClient(getContext(), gso);

            selectedAccountPreference = findPreference("selected_account");
            // Below Android 12, choosing an account first needs both storage permissions. If they
            // are missing, a request is sent under code 3 and sign-in continues from
            // onRequestPermissionsResult. On Android 12 and later, missing permissions are ignored
            // and sign-in starts at once.
            selectedAccountPreference.setOnPreferenceClickListener(preference -> {
                final String[] STORAGE_PERMISSIONS = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                if (!hasPermissions(getContext(), STORAGE_PERMISSIONS)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // No storage permission request on Android 12 and later.
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(STORAGE_PERMISSIONS, 3);
                        return true;
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), STORAGE_PERMISSIONS, 3);
                        return true;
                    }
                }
                requestDriveSignIn();
                return true;
            });

            syncFrequencyPreference = (ListPreference) findPreference("sync_frequency");
            // The value is written here first because the preference persists it only after this
            // listener returns true, and configurePeriodicSync reads the stored value.
            syncFrequencyPreference.setOnPreferenceChangeListener((preference, value) -> {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("sync_frequency", (String) value);
                editor.apply();
                configurePeriodicSync(getSelectedAccount());
                return true;
            });

            // Operation mode 0 or 1 (1 when unset) enables the three startup options; any other
            // value greys them out.
            boolean operationMode = sharedPreferences.getInt("operation_mode", 1) == 1 ||
                    sharedPreferences.getInt("operation_mode", 1) == 0;

            Preference show_view_on_startup = findPreference("show_view_on_startup");
            if (show_view_on_startup != null)
                show_view_on_startup.setEnabled(operationMode);
            Preference close_after_record = findPreference("close_after_record");
            if (close_after_record != null)
                close_after_record.setEnabled(operationMode);
            Preference auto_start_recording = findPreference("auto_start_recording");
            if (auto_start_recording != null)
                auto_start_recording.setEnabled(operationMode);

            Preference ignoreBatteryOptimizations = findPreference("ignore_battery_optimizations");
            if (ignoreBatteryOptimizations != null) {
                final Context ctx = getContext();
                // The entry gets a click action only on Android 6 and later, and only while the
                // app is not yet exempt; otherwise tapping it does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ctx != null) {
                    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    if (pm != null && !pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) {
                        ignoreBatteryOptimizations.setOnPreferenceClickListener(pref -> {
                            // Opens the system list of battery optimisation settings rather than a
                            // request for this app alone.
                            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            startActivity(intent);
                            return true;
                        });
                    }
                }
            }
        }

        /**
         * Uses the same single-dialog guard as the medical screen, here for the directory chooser
         * that archive_path uses below Android 11.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") != null) {
                return;
            }
            DirectoryPreferenceDialog fragment = null;
            if (preference instanceof DirectoryPreference) {
                fragment = DirectoryPreferenceDialog.newInstance(preference);
            }
            if (fragment != null) {
                fragment.setTargetFragment(this, 0);
                fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only code 4, the sign-in activity started by requestDriveSignIn, is handled. On
            // success the last signed-in account is applied.
            switch (requestCode) {
                case 4:
                    // Result of the Google sign-in activity.
                    if (resultCode == Activity.RESULT_OK) {
                        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());
                        if (account != null) {
                            applySyncAccount(account.getAccount());
                        }
                    } else {
                        // Any non-OK result clears the selection: applySyncAccount(null) stores a
                        // null name and turns off automatic sync for the current account.
                        applySyncAccount(null);
                    }
                    break;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case 3:
                    Log.d(TAG, "onRequestPermissionsResult PERMISSION_SIGN_IN");
                    // Code 3 continues the account flow only if every returned grant succeeded. An
                    // empty result, as when the request is interrupted, counts as a denial.
                    boolean allGranted = true;
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                    if (grantResults.length > 0 && allGranted) {
                        requestDriveSignIn();
                    } else {
                        // A storage permission was denied.
                        Toast.makeText(getContext(),
                                "The app was not allowed to write to your storage.",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    break;

                case 1: {
                    Log.d(TAG, "setStartEcgStream onRequestPermissionsResult");
                    // Code 1 finishes turning the logging switch on. setChecked does not call the
                    // change listener, so enabling does not loop back through the permission
                    // check.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission has been granted.
                        String logStorageLocation = AppUtils.getLogDirectory(getContext());
                        if (!TextUtils.isEmpty(logStorageLocation)) {
                            AppUtils.enableLogging(getContext(), logStorageLocation);
                            loggingPreference.setChecked(true);
                        }
                    } else {
                        // The user has denied the write_external_storage permission.
                        Toast.makeText(getContext(),
                                "The app was not allowed to write to your storage.",
                                Toast.LENGTH_LONG)
                                .show();
                        loggingPreference.setChecked(false);
                    }
                    break;
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshes the account summary each time the screen returns, for example after
            // sign-in; with nobody signed in, the existing summary stays.
            Account account = getSelectedAccount();
            if (account != null) {
                selectedAccountPreference.setSummary(account.name);
            }
        }

        /**
         * Switches sync to a new account or to none. Automatic sync is turned off for the
         * currently signed-in account, the name is stored and shown, and periodic sync is set up
         * for the new account. Then an immediate, expedited manual sync is requested for whichever
         * account getSelectedAccount returns at that point.
         */
        private void applySyncAccount(Account account) {
            Account old = getSelectedAccount();
            if (old != null) {
                ContentResolver.setSyncAutomatically(old, "com.dalvevan.telecardian.provider.Archive", false);
            }
            String accountName = account != null ? account.name : null;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("selected_account", accountName);
            editor.apply();
            selectedAccountPreference.setSummary(accountName);
            configurePeriodicSync(account);
            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(getSelectedAccount(), "com.dalvevan.telecardian.provider.Archive", bundle);
        }

        /**
         * Does nothing for a null account. sync_frequency holds a period as a string, and
         * addPeriodicSync takes it in seconds: a stored "3600" adds an hourly sync. A value of 0
         * or less turns automatic sync off instead. The summary is looked up by index, so the
         * stored value must be one of the list's values.
         */
        private void configurePeriodicSync(Account account) {
            if (account != null) {
                String value = sharedPreferences.getString("sync_frequency", getResources().getString(R.string.sync_daily));
                long mills = Long.parseLong(value);
                syncFrequencyPreference.setSummary(syncFrequencyPreference.getEntries()[syncFrequencyPreference.findIndexOfValue(value)]);
                if (mills > 0) {
                    ContentResolver.setSyncAutomatically(account, "com.dalvevan.telecardian.provider.Archive", true);
                    ContentResolver.addPeriodicSync(account, "com.dalvevan.telecardian.provider.Archive", new Bundle(), mills);
                } else {
                    ContentResolver.setSyncAutomatically(account, "com.dalvevan.telecardian.provider.Archive", false);
                }
            }
        }

        /**
         * Sign-out is started first. If the last signed-in account lacks either Drive scope, the
         * sign-in activity is launched and its result returns under code 4; otherwise that account
         * is applied directly.
         */
        private void requestDriveSignIn() {
            signInClient.signOut();
            Set<Scope> requestedScopes = new HashSet<>();
            requestedScopes.add(new Scope("https://www.googleapis.com/auth/drive.file"));
            requestedScopes.add(new Scope("https://www.googleapis.com/auth/drive.appdata"));
            GoogleSignInAccount signInAccount = GoogleSignIn
                    .getLastSignedInAccount(getContext());
            boolean isGranted = GoogleSignIn.hasPermissions(signInAccount,
                    requestedScopes.toArray(new Scope[0]));
            if (!isGranted) {
                startActivityForResult(
                        signInClient.getSignInIntent(),
                        4);
            } else {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());
                if (account != null) {
                    applySyncAccount(account.getAccount());
                }
            }

        }
    }
}

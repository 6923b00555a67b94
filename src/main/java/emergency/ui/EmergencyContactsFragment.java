/*
 * Shows the emergency contacts preference screen from a layout resource and keeps a handle to its
 * contacts preference, so that the list reloads on every resume. onCreatePreferences runs during
 * creation, before onResume.
 */
package emergency.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.android.emergency.preferences.EmergencyContactsPreference;
import com.dalvevan.telecardian.client.R;

public class EmergencyContactsFragment extends PreferenceFragmentCompat {

    private EmergencyContactsPreference contactsPreference;

    public static Fragment newInstance() {
        return new EmergencyContactsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // contactsPreference is assigned only in onCreatePreferences, so it is null until onCreatePreferences has run.
        contactsPreference.refresh();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.emergency_contacts);

        // The cast assumes the resource declares emergency_contacts with this preference type; any
        // other type throws ClassCastException.
        contactsPreference = (EmergencyContactsPreference)findPreference("emergency_contacts");
    }
}

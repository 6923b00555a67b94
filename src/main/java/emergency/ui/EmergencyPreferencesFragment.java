/*
 * Shows the emergency preferences screen and refreshes the preferences it lists each time the
 * fragment resumes. onCreatePreferences inflates the layout and collects the preference for each
 * key in PreferenceKeys.preferenceKeys. onResume needs that list to be filled first.
 */
package emergency.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dalvevan.telecardian.client.R;

import settings.PreferenceKeys;
import settings.Refreshable;

import java.util.ArrayList;
import java.util.List;

public class EmergencyPreferencesFragment extends PreferenceFragmentCompat {

    private final List<Preference> preferences = new ArrayList<>();

    public static Fragment newInstance() {
        return new EmergencyPreferencesFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each preference collected in onCreatePreferences must implement Refreshable, or this cast throws
        // ClassCastException.
        for (Preference preference : preferences) {
            ((Refreshable)preference).refresh();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.emergency_preferences, rootKey);

        // collect Refreshable preferences
        for (String key : PreferenceKeys.preferenceKeys) {
            Preference p = findPreference(key);
            preferences.add(p);
        }
    }

}

package emergency.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.h_2;

import com.dalvevan.telecardian.client.R;

import settings.PreferenceKeys;
import settings.Refreshable;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows emergency_preferences and refreshes every preference named in
 * PreferenceKeys.preferenceKeys.
 */
public class EmergencyPreferencesFragment extends h_2 {

    private final List<Preference> preferences = new ArrayList<>();

    public static Fragment newInstance() {
        return new EmergencyPreferencesFragment();
    }

    @Override
    public void g1() {
        super.g1();

        // Each preference collected in s2 must implement Refreshable, or this cast throws
        // ClassCastException.
        for (Preference preference : preferences) {
            ((Refreshable)preference).refresh();
        }
    }

    @Override
    public void s2(Bundle savedInstanceState, String rootKey) {
        A2(R.xml.emergency_preferences, rootKey);

        // collect Refreshable preferences
        for (String key : PreferenceKeys.preferenceKeys) {
            Preference p = b(key);
            preferences.add(p);
        }
    }

}

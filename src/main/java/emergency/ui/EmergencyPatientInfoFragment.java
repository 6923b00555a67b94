/*
 * Shows the patient's stored details on a preference screen. onCreatePreferences inflates the
 * layout and collects the preference for each key in PreferenceKeys.patientInfoKeys. It then fills
 * the summaries for sex, birth date, height, weight, ID code and address from
 * PatientInfoRepository. Each onResume refreshes the collected preferences and adds them to the
 * screen again.
 */
package emergency.ui;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.models.PatientInfo;

import data.PatientInfoRepository;
import settings.PreferenceKeys;
import settings.Refreshable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class EmergencyPatientInfoFragment extends PreferenceFragmentCompat {

    /**
     * Filled in onCreatePreferences with one entry per key in PreferenceKeys.patientInfoKeys, in
     * that order, and read only by onResume.
     */
    private final List<Preference> preferences = new ArrayList<>();

    public static Fragment newInstance() {
        return new EmergencyPatientInfoFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each entry is cast to Refreshable, so a preference that doesn't implement it throws
        // ClassCastException. A key missing from the resource gives null, so refresh throws
        // NullPointerException.
        for (Preference preference : preferences) {
            ((Refreshable)preference).refresh();

            getPreferenceScreen().addPreference(preference);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.emergency_patient_info, rootKey);

        // collect Refreshable preferences
        for (String key : PreferenceKeys.patientInfoKeys) {
            Preference p = findPreference(key);
            preferences.add(p);
        }

        // update sex
        PatientInfo info = PatientInfoRepository.getPatientInfo(getActivity());

        Preference pSex = findPreference("emergency_sex");
        // A gender of 1 shows the male string; any other value, 0 included, shows female.
        pSex.setSummary(getString(info.gender == 1 ? R.string.male : R.string.female));

        // update date of birth
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
        Preference pDateOfBirth = findPreference("emergency_date_of_birth");
        // The medium date format follows the device's locale settings.
        pDateOfBirth.setSummary(dateFormat.format(info.birthdate));

        // update height
        if (info.height > 0) {
            Preference pHeight = findPreference("emergency_height");
            pHeight.setSummary(getString(R.string.height_format, info.height));
        }

        // update weight
        if (info.weight > 0) {
            Preference pWeight = findPreference("emergency_weight");
            pWeight.setSummary(getString(R.string.weight_format, info.weight));
        }

        // update id code
        if (!TextUtils.isEmpty(info.idCode)) {
            Preference pId = findPreference("emergency_patient_id");
            pId.setSummary(info.idCode);
        }

        // update address
        if (!TextUtils.isEmpty(info.address)) {
            Preference pAddress = findPreference("emergency_address");
            pAddress.setSummary(info.address);
        }

    }

}

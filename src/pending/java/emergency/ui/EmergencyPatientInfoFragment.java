package emergency.ui;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.h_2;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.models.PatientInfo;

import data.PatientInfoRepository;
import settings.PreferenceKeys;
import settings.Refreshable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class EmergencyPatientInfoFragment extends h_2 {

    private final List<Preference> preferences = new ArrayList<>();

    public static Fragment newInstance() {
        return new EmergencyPatientInfoFragment();
    }

    @Override
    public void g1() {
        super.g1();

        // Every key in PreferenceKeys.patientInfoKeys must name a Refreshable preference, or the
        // cast throws.
        for (Preference preference : preferences) {
            ((Refreshable)preference).refresh();

            o2().T0(preference);
        }
    }

    @Override
    public void s2(Bundle savedInstanceState, String rootKey) {
        A2(R.xml.emergency_patient_info, rootKey);

        // collect Refreshable preferences
        for (String key : PreferenceKeys.patientInfoKeys) {
            Preference p = b(key);
            preferences.add(p);
        }

        // update sex
        PatientInfo info = PatientInfoRepository.getPatientInfo(z());

        Preference pSex = b("emergency_sex");
        // Only gender 1 shows male; any other value shows female.
        pSex.H0(j0(info.gender == 1 ? R.string.male : R.string.female));

        // update date of birth
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(z());
        // The date is formatted in the device locale's medium style.
        Preference pDateOfBirth = b("emergency_date_of_birth");
        pDateOfBirth.H0(dateFormat.format(info.birthdate));

        // update height
        if (info.height > 0) {
            Preference pHeight = b("emergency_height");
            pHeight.H0(k0(R.string.height_format, info.height));
        }

        // update weight
        if (info.weight > 0) {
            Preference pWeight = b("emergency_weight");
            pWeight.H0(k0(R.string.weight_format, info.weight));
        }

        // update id code
        if (!TextUtils.isEmpty(info.idCode)) {
            Preference pId = b("emergency_patient_id");
            pId.H0(info.idCode);
        }

        // update address
        if (!TextUtils.isEmpty(info.address)) {
            Preference pAddress = b("emergency_address");
            pAddress.H0(info.address);
        }

    }

}

package emergency.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.h_2;

import com.android.emergency.preferences.EmergencyContactsPreference;
import com.dalvevan.telecardian.client.R;

public class EmergencyContactsFragment extends h_2 {

    private EmergencyContactsPreference contactsPreference;

    public static Fragment newInstance() {
        return new EmergencyContactsFragment();
    }

    @Override
    public void g1() {
        super.g1();
        // contactsPreference is assigned only in s2, so it is null until s2 has run.
        contactsPreference.refresh();
    }

    @Override
    public void s2(Bundle savedInstanceState, String rootKey) {
        j2(R.xml.emergency_contacts);

        // The cast fails unless emergency_contacts is an EmergencyContactsPreference in the XML.
        contactsPreference = (EmergencyContactsPreference)b("emergency_contacts");
    }
}

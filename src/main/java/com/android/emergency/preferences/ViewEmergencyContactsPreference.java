/*
 * Gives each contact entry created by the emergency contacts preference a click listener that
 * forwards the click to the entry's own handleClick.
 */
package com.android.emergency.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * Emergency contacts preference whose contact entries handle clicks.
 */
public class ViewEmergencyContactsPreference extends EmergencyContactsPreference {

    public ViewEmergencyContactsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onCreateContactAction(final ContactPreference contactPreference) {
        contactPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                contactPreference.handleClick();
                // Returning true marks the click handled, so the entry's default click handling,
                // such as launching an intent or fragment, does not run.
                return true;
            }
        });
    }
}

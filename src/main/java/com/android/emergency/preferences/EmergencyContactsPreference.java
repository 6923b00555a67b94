/*
 * Keeps the emergency contacts as one persisted string and mirrors it as child rows. Add and
 * remove read the list, change it, write it back joined, then call refresh, which rebuilds every
 * row from the stored string. The stored string is the only state; rows are never edited in place.
 * Each row reads its name and number from the contacts provider when it is built. A subclass can
 * change what tapping a row does by overriding onCreateContactAction.
 */
package com.android.emergency.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.dalvevan.telecardian.client.R;

import settings.Refreshable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The emergency contacts: phone entry URIs from the contacts picker, stored under this
 * preference's key as one string joined by "|", each shown as a ContactPreference row.
 */
public class EmergencyContactsPreference extends PreferenceCategory implements Refreshable {

    public EmergencyContactsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * split takes a regex, so the bar is escaped. For example "a|b" gives [a, b]. An empty store
     * gives an empty list rather than a list holding one empty string. The result is a fresh
     * ArrayList, so callers may add to it and remove from it.
     */
    private List<String> getContactUris() {
        String stored = getPersistedString("");
        return TextUtils.isEmpty(stored) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(stored.split("\\|")));
    }

    public void addNewEmergencyContact(Uri phoneUri) {
        List<String> uris = getContactUris();
        // A URI that is already stored leaves the string unchanged, so the same phone entry never
        // appears twice. The rows are refreshed either way.
        if (!uris.contains(phoneUri.toString())) {
            uris.add(phoneUri.toString());
            persistString(TextUtils.join("|", uris));
        }
        refresh();
    }

    private void removeEmergencyContact(ContactPreference contactPreference) {
        List<String> uris = getContactUris();
        // remove drops at most one equal entry. Removing the last contact persists the empty
        // string, which getContactUris reads back as an empty list.
        uris.remove(contactPreference.getPhoneUri().toString());
        persistString(TextUtils.join("|", uris));
        refresh();
    }

    /**
     * Rebuilds the rows from the stored list.
     */
    @Override
    public void refresh() {
        // Clearing first means a removed contact's row disappears and no row is added twice.
        removeAll();
        for (String uri : getContactUris()) {
            ContactPreference contactPreference = new ContactPreference(getContext(), Uri.parse(uri));
            // The click action is attached before the row is added, so every row responds as soon
            // as it shows.
            onCreateContactAction(contactPreference);
            addPreference(contactPreference);
        }
    }

    @Override
    public boolean hasMissingData() {
        return getContactUris().isEmpty();
    }

    /**
     * On the edit screen a tap on a contact offers to remove it.
     */
    protected void onCreateContactAction(final ContactPreference contactPreference) {
        // The contact is removed only on the positive button; cancel just closes the dialog.
        // Returning true marks the click as handled.
        contactPreference.setOnPreferenceClickListener(preference -> {
            new AlertDialog.Builder(getContext())
                    .setMessage(getContext().getString(R.string.confirm_remove, contactPreference.getTitle()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> removeEmergencyContact(contactPreference))
                    .show();
            return true;
        });
    }

    /**
     * One contact: its name as title and its number as summary, read from the phone entry.
     */
    public static class ContactPreference extends Preference {
        private final Uri phoneUri;
        private String phoneNumber;

        public ContactPreference(Context context, Uri phoneUri) {
            super(context);
            this.phoneUri = phoneUri;
            // The row stores nothing itself. Its data comes from the contacts provider, and the
            // list of rows is persisted by the category.
            setPersistent(false);
            // The query runs on the calling thread during construction. Columns are read by
            // projection position: 0 is the display name and 1 is the number.
            Cursor cursor = context.getContentResolver().query(phoneUri,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null) {
                // Only the first result row is used. With no row, the title, summary and
                // phoneNumber stay unset.
                if (cursor.moveToFirst()) {
                    setTitle(cursor.getString(0));
                    phoneNumber = cursor.getString(1);
                    setSummary(phoneNumber);
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }

        public Uri getPhoneUri() {
            return phoneUri;
        }

        /**
         * Calls the contact's number; CALL_PHONE was asked for when the contact was added.
         */
        public void handleClick() {
            getContext().startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
        }
    }
}

// Stand-in for com.ls.directoryselector.DirectoryPreference (the directory selector library is not
// served by Maven Central): a preference that stores a folder path, picked in
// DirectoryPreferenceDialog.
package com.ls.directoryselector;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class DirectoryPreference extends DialogPreference {

    public DirectoryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getPath() {
        return getPersistedString(null);
    }

    public void setPath(String path) {
        persistString(path);
        notifyChanged();
    }
}

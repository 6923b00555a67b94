// Stand-in for the folder dialog of the directory selector library (not served by Maven Central):
// lists the subfolders of the current folder, ".." goes up, and OK stores the folder shown.
package com.ls.directoryselector;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import java.io.File;
import java.util.Arrays;

public class DirectoryPreferenceDialog extends PreferenceDialogFragmentCompat {
    private File dir;

    public static DirectoryPreferenceDialog newInstance(Preference preference) {
        DirectoryPreferenceDialog dialog = new DirectoryPreferenceDialog();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, preference.getKey());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        String path = ((DirectoryPreference) getPreference()).getPath();
        dir = new File(path != null ? path : "/");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File next = position == 0 ? dir.getParentFile() : new File(dir, adapter.getItem(position));
            if (next != null) dir = next;
            showFolders(adapter);
        });
        showFolders(adapter);
        return list;
    }

    private void showFolders(ArrayAdapter<String> adapter) {
        adapter.clear();
        adapter.add("..");
        File[] folders = dir.listFiles(File::isDirectory);
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) adapter.add(folder.getName());
        }
        if (getDialog() != null) getDialog().setTitle(dir.getPath());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        DirectoryPreference preference = (DirectoryPreference) getPreference();
        if (positiveResult && preference.callChangeListener(dir.getPath())) preference.setPath(dir.getPath());
    }
}

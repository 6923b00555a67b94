/*
 * Hosts PatientInfoEditFragment and turns its view model's events into the activity result. The
 * observers are attached before the fragment is added. The fragment gets the intent's extras plus
 * the data URI, and a STATE of 1 for insert or 0 for anything else.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.dalvevan.telecardian.client.views.ui.main.PatientEditInfoViewModel;
import com.dalvevan.telecardian.client.views.ui.main.PatientInfoEditFragment;

/**
 * Patient editor for ACTION_EDIT on a patient URI (STATE 0) and ACTION_INSERT on the patients URI
 * (STATE 1). The intent's extras (NAME, SET_DEF_PATIENT) go on to the fragment; the saved row's URI
 * is the result, and the editor closes on the view model's close event.
 */
public class PatientInfoEditActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PatientEditInfoViewModel viewModel = new ViewModelProvider(this).get(PatientEditInfoViewModel.class);
        // The result is set on every saved URI, so the last save before closing is what the caller
        // receives.
        viewModel.getSavedUri().observe(this, uri -> setResult(RESULT_OK, new Intent().setData(Uri.parse((String) uri))));
        viewModel.getCloseEvent().observe(this, event -> finish());
        // This runs only on first creation. After a recreation the fragment manager restores the
        // fragment, and adding it again would put a second editor in the container.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            args.putParcelable("URI", getIntent().getData());
            args.putInt("STATE", Intent.ACTION_INSERT.equals(getIntent().getAction()) ? 1 : 0);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, PatientInfoEditFragment.class, args).commit();
        }
    }
}

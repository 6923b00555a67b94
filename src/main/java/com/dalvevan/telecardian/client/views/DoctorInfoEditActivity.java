/*
 * Connects the intent to a DoctorInfoEditFragment through a view model. The intent becomes the
 * fragment's arguments, and the view model's saved URI and finished events become the activity's
 * result and its end.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.dalvevan.telecardian.client.views.ui.main.DoctorEditInfoViewModel;
import com.dalvevan.telecardian.client.views.ui.main.DoctorInfoEditFragment;

/**
 * Doctor editor for ACTION_EDIT on a doctor URI (STATE 0) and ACTION_INSERT on the doctors URI
 * (STATE 1). The intent's extras (SET_DEF_DOCTOR) go on to the fragment; the saved row's URI is
 * the result, and the editor closes when the view model reports finished.
 */
public class DoctorInfoEditActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this activity, so the same instance survives rotation, and the observers below
        // see what the editor posts.
        DoctorEditInfoViewModel viewModel = new ViewModelProvider(this).get(DoctorEditInfoViewModel.class);
        // The result is set each time a URI is posted, so finish returns the last one saved.
        viewModel.getSavedUri().observe(this, uri -> setResult(RESULT_OK, new Intent().setData(Uri.parse(uri))));
        viewModel.getFinished().observe(this, finished -> finish());
        // After recreation the fragment manager restores the fragment along with its arguments, so
        // the fragment is added only once.
        if (savedInstanceState == null) {
            // The extras are copied so that adding URI and STATE does not change the intent's own
            // bundle.
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            args.putParcelable("URI", getIntent().getData());
            // Any action other than ACTION_INSERT, including no action, counts as editing.
            args.putInt("STATE", Intent.ACTION_INSERT.equals(getIntent().getAction()) ? 1 : 0);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, DoctorInfoEditFragment.class, args).commit();
        }
    }
}

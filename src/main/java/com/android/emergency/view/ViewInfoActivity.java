/*
 * Hosts the fragment from EmergencyPatientInfoFragment.newInstance in content_frame, beneath a
 * toolbar and a header showing a name kept in default shared preferences. onCreate builds the
 * screen and caches what updateEmergencyName needs; onResume then calls it so the header follows
 * the latest stored value.
 */
package com.android.emergency.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.views.BaseActivity;

import data.PatientInfoRepository;
import emergency.ui.EmergencyPatientInfoFragment;

public class ViewInfoActivity extends BaseActivity {

    private SharedPreferences prefs;

    private LinearLayout emergencyContainer;
    private TextView emergencyNameView;

    private void updateEmergencyName() {
        String name = prefs.getString("emergency_name", "");
        if (TextUtils.isEmpty(name)) {
            emergencyContainer.setVisibility(View.GONE);
        } else {
            emergencyContainer.setVisibility(View.VISIBLE);
            emergencyNameView.setText(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Goes through the override below, so the toolbar is installed before the header views are
        // looked up.
        setContentView(R.layout.activity_view_emergency_info);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        emergencyContainer = (LinearLayout) findViewById(R.id.emergency_container);
        emergencyNameView = (TextView) findViewById(R.id.emergency_name);

        // Guarding on an empty content_frame adds the fragment only on first creation; after
        // recreation the restored instance stays and no duplicate is stacked.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
            Fragment fragment = EmergencyPatientInfoFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }

        PatientInfoRepository.setup(this);
        // Asks the window to dismiss a non-secure lock screen when it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    public void setContentView(int resId)
    {
        super.setContentView(resId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        // Only the up arrow is handled, by finishing the activity; other items return false so
        // they are not consumed here.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateEmergencyName();
    }
}

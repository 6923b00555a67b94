/*
 * Puts an EditInfoFragment in as the activity's whole content and adds nothing else.
 */
package com.android.emergency.edit;

import android.os.Bundle;

import com.dalvevan.telecardian.client.views.BaseActivity;

import app.fragments.EditInfoFragment;

/**
 * Hosts EditInfoFragment, which reads this activity's extras (HIDE_ADD_SHORTCUT) itself.
 */
public class EditInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment it already holds. Adding one
        // only on a fresh start keeps a second copy from stacking over it.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new EditInfoFragment()).commit();
    }
}

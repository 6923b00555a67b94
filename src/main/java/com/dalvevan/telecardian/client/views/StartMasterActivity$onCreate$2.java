/*
 * Handles the chosen profile. The value is first written to the default shared preferences under
 * "app_profile", and then the container is swapped for an editor fragment picked by that value.
 * Profile 2 opens the doctor editor; every other value, for example 1 or 0, opens the patient
 * editor. Both editors get the same "STATE" argument of 1 plus a flag set to true, named for each
 * editor.
 */
package com.dalvevan.telecardian.client.views;

import android.content.SharedPreferences;

import androidx.core.os.BundleKt;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.views.ui.main.DoctorInfoEditFragment;
import com.dalvevan.telecardian.client.views.ui.main.PatientInfoEditFragment;

import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class StartMasterActivity$onCreate$2 extends Lambda implements Function1 {
    /**
     * The activity serves as the preferences context and also owns the title and the fragment
     * manager.
     */
    final StartMasterActivity activity;

    StartMasterActivity$onCreate$2(StartMasterActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object obj) {
        onProfileSelected((Integer) obj);
        return Unit.INSTANCE;
    }

    // Stores the chosen profile and opens the doctor (profile 2) or patient editor
    public final void onProfileSelected(Integer profile) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        // A null profile throws here, after the editor is obtained but before anything is stored.
        Intrinsics.checkNotNullExpressionValue(profile, "it");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads in this process see the new profile immediately.
        editor.putInt("app_profile", profile).apply();
        int intValue = profile;
        // Shared by both branches and passed unchanged as the "STATE" argument.
        Integer state = 1;
        if (intValue == 2) {
            this.activity.setTitle(this.activity.getString(R.string.title_doctor_info));
            FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(transaction, "beginTransaction()");
            transaction.setReorderingAllowed(true);
            // The fragment receives this bundle as its arguments: "STATE" = 1 and "SET_DEF_DOCTOR"
            // = true, with no tag.
            Intrinsics.checkNotNullExpressionValue(transaction.replace(R.id.container, DoctorInfoEditFragment.class,
                    BundleKt.bundleOf(TuplesKt.to("STATE", state), TuplesKt.to("SET_DEF_DOCTOR", Boolean.TRUE)), null),
                    "replace(containerViewId, F::class.java, args, tag)");
            transaction.commit();
        } else {
            FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(transaction, "beginTransaction()");
            this.activity.setTitle(this.activity.getString(R.string.title_patient_info));
            transaction.setReorderingAllowed(true);
            // Same "STATE" value as the doctor branch, but the flag key is "SET_DEF_PATIENT".
            Intrinsics.checkNotNullExpressionValue(transaction.replace(R.id.container, PatientInfoEditFragment.class,
                    BundleKt.bundleOf(TuplesKt.to("STATE", state), TuplesKt.to("SET_DEF_PATIENT", Boolean.TRUE)), null),
                    "replace(containerViewId, F::class.java, args, tag)");
            transaction.commit();
        }
    }
}

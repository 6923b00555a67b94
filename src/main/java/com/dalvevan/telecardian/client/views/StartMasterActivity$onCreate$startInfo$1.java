/*
 * Shows the start-info screen. It sets the activity title and replaces the container's fragment
 * with the start-info fragment, passing no arguments and no tag. One instance is built in onCreate
 * and run both when the patient editor closes and when the doctor editor finishes, so both paths
 * end on the same screen.
 */
package com.dalvevan.telecardian.client.views;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.views.ui.main.StartInfoFragment;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class StartMasterActivity$onCreate$startInfo$1 extends Lambda implements Function0 {
    final StartMasterActivity activity;

    StartMasterActivity$onCreate$startInfo$1(StartMasterActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        showStartInfo();
        return Unit.INSTANCE;
    }

    public final void showStartInfo() {
        this.activity.setTitle(this.activity.getString(R.string.title_start_info));
        FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Intrinsics.checkNotNullExpressionValue(transaction, "beginTransaction()");
        // Lets the fragment manager optimise the remove and add that make up this replace.
        transaction.setReorderingAllowed(true);
        Intrinsics.checkNotNullExpressionValue(transaction.replace(R.id.container, StartInfoFragment.class, null, null),
                "replace(containerViewId, F::class.java, args, tag)");
        transaction.commit();
    }
}

/*
 * Reacts to the licence answer by moving the activity on to the profile picker. invoke casts and
 * unboxes the value and passes it to onLicenceAccepted. On true, that method sets the title and
 * replaces whatever fragment sits in the container; a false answer leaves the screen unchanged.
 */
package com.dalvevan.telecardian.client.views;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.views.ui.main.SelectProfileFragment;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class StartMasterActivity$onCreate$1 extends Lambda implements Function1 {
    /**
     * Activity whose title and fragment manager this callback changes.
     */
    final StartMasterActivity activity;

    StartMasterActivity$onCreate$1(StartMasterActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object obj) {
        onLicenceAccepted((Boolean) obj);
        return Unit.INSTANCE;
    }

    // Once the licence is accepted, the profile selection is shown
    public final void onLicenceAccepted(Boolean accepted) {
        // A null answer throws here, before it would fail when unboxed by the test below.
        Intrinsics.checkNotNullExpressionValue(accepted, "it");
        if (accepted) {
            this.activity.setTitle(this.activity.getString(R.string.title_select_profile));
            FragmentManager fragmentManager = this.activity.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(transaction, "beginTransaction()");
            transaction.setReorderingAllowed(true);
            Intrinsics.checkNotNullExpressionValue(transaction.replace(R.id.container, SelectProfileFragment.class, null, null), "replace(containerViewId, F::class.java, args, tag)");
            // commit only schedules the transaction, so the swap happens on a later main-thread
            // pass rather than before this method returns.
            transaction.commit();
        }
    }
}

/*
 * Runs a step-by-step setup flow in one fragment container: licence agreement, profile choice, a
 * doctor or patient editor, and then a start-info screen. Four activity-scoped view models are
 * created lazily through ViewModelLazy, and onCreate subscribes to one signal from each. Every
 * handler sets the title and swaps the container's fragment. onCreate places only the first step
 * itself, and only on a fresh start, so the title is saved and restored across recreation.
 */
package com.dalvevan.telecardian.client.views;

import android.os.Bundle;

import androidx.core.os.BundleKt;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelLazy;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.views.ui.main.DoctorEditInfoViewModel;
import com.dalvevan.telecardian.client.views.ui.main.LicenceAgreementFragment;
import com.dalvevan.telecardian.client.views.ui.main.LicenceAgreementViewModel;
import com.dalvevan.telecardian.client.views.ui.main.PatientEditInfoViewModel;
import com.dalvevan.telecardian.client.views.ui.main.SelectProfileModel;

import kotlin.Lazy;
import kotlin.TuplesKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class StartMasterActivity extends BaseActivity {
    /**
     * Each delegate creates its view model from the activity's ViewModelStore on the first
     * getValue and returns that same instance afterwards.
     */
    private final Lazy doctorViewModel$delegate;
    private final Lazy licenceViewModel$delegate;
    private final Lazy patientViewModel$delegate;
    private final Lazy selectProfileModel$delegate;

    /**
     * Patient close handler: the event value is ignored and the shared start-info step runs.
     */
    private static final void onCloseEvent(Function0 startInfo, Object obj) {
        Intrinsics.checkNotNullParameter(startInfo, "$startInfo");
        startInfo.invoke();
    }

    public StartMasterActivity() {
        // layout resource of the activity
        super(R.layout.start_master_activity);
        // The arguments are the model class, then the store, factory and extras producers. Each
        // extras producer here is given null, so the activity's default creation extras are used
        // for all four models.
        this.licenceViewModel$delegate = new ViewModelLazy(Reflection.getOrCreateKotlinClass(LicenceAgreementViewModel.class), new StartMasterActivity$special$$inlined$viewModels$default$2(this), new StartMasterActivity$special$$inlined$viewModels$default$1(this), new StartMasterActivity$special$$inlined$viewModels$default$3(null, this));
        this.patientViewModel$delegate = new ViewModelLazy(Reflection.getOrCreateKotlinClass(PatientEditInfoViewModel.class), new StartMasterActivity$special$$inlined$viewModels$default$5(this), new StartMasterActivity$special$$inlined$viewModels$default$4(this), new StartMasterActivity$special$$inlined$viewModels$default$6(null, this));
        this.doctorViewModel$delegate = new ViewModelLazy(Reflection.getOrCreateKotlinClass(DoctorEditInfoViewModel.class), new StartMasterActivity$special$$inlined$viewModels$default$8(this), new StartMasterActivity$special$$inlined$viewModels$default$7(this), new StartMasterActivity$special$$inlined$viewModels$default$9(null, this));
        this.selectProfileModel$delegate = new ViewModelLazy(Reflection.getOrCreateKotlinClass(SelectProfileModel.class), new StartMasterActivity$special$$inlined$viewModels$default$11(this), new StartMasterActivity$special$$inlined$viewModels$default$10(this), new StartMasterActivity$special$$inlined$viewModels$default$12(null, this));
    }

    private final DoctorEditInfoViewModel getDoctorViewModel() {
        return (DoctorEditInfoViewModel) this.doctorViewModel$delegate.getValue();
    }

    private final LicenceAgreementViewModel getLicenceViewModel() {
        return (LicenceAgreementViewModel) this.licenceViewModel$delegate.getValue();
    }

    private final PatientEditInfoViewModel getPatientViewModel() {
        return (PatientEditInfoViewModel) this.patientViewModel$delegate.getValue();
    }

    private final SelectProfileModel getSelectProfileModel() {
        return (SelectProfileModel) this.selectProfileModel$delegate.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Observers are registered with the activity as owner on every create, before the
        // fresh-start check, so a recreated activity still reacts to the same view models.
        getLicenceViewModel().getAccepted().observe(this, new StartMasterActivity$sam$androidx_lifecycle_Observer$0(new StartMasterActivity$onCreate$1(this)));
        getSelectProfileModel().getProfileSelection().observe(this, new StartMasterActivity$sam$androidx_lifecycle_Observer$0(new StartMasterActivity$onCreate$2(this)));
        Function0 startInfo = new StartMasterActivity$onCreate$startInfo$1(this);
        // A plain Java lambda works here because Observer has a single abstract method. Unlike the
        // adapter used on the other lines, it compares by identity.
        getPatientViewModel().getCloseEvent().observe(this, obj -> onCloseEvent(startInfo, obj));
        getDoctorViewModel().getFinished().observe(this, new StartMasterActivity$sam$androidx_lifecycle_Observer$0(new StartMasterActivity$onCreate$4(startInfo)));
        // On recreation the fragment manager restores the current step by itself, so adding the
        // licence fragment again would put a second fragment in the container.
        if (savedInstanceState == null) {
            setTitle(getString(R.string.title_licence_agreement));
            // The only argument the licence fragment receives is "CONSENT_REQUIRED" = true.
            Bundle args = BundleKt.bundleOf(TuplesKt.to("CONSENT_REQUIRED", Boolean.TRUE));
            FragmentManager fragmentManager = getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(transaction, "beginTransaction()");
            transaction.setReorderingAllowed(true);
            Intrinsics.checkNotNullExpressionValue(transaction.add(R.id.container, LicenceAgreementFragment.class, args, null), "add(containerViewId, F::class.java, args, tag)");
            transaction.commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(savedInstanceState, "savedInstanceState");
        // Restores the title saved below, because onCreate sets a title only on a fresh start.
        setTitle(savedInstanceState.getString("title"));
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(savedInstanceState, "savedInstanceState");
        // The title is stored as a string under "title" before the superclass saves its own state.
        savedInstanceState.putString("title", getTitle().toString());
        super.onSaveInstanceState(savedInstanceState);
    }
}

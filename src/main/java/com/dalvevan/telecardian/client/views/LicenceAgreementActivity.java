/*
 * Shows the licence agreement screen. It inflates the layout, watches the view model's accepted
 * flag and closes the activity once that flag is true. On first creation only, it adds the
 * agreement fragment to the container and passes the launching intent's extras as the fragment's
 * arguments. The view model is built lazily on first access and scoped to this activity's
 * ViewModelStore.
 */
package com.dalvevan.telecardian.client.views;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelLazy;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.views.ui.main.LicenceAgreementFragment;
import com.dalvevan.telecardian.client.views.ui.main.LicenceAgreementViewModel;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class LicenceAgreementActivity extends BaseActivity {
    public static final Companion Companion = new Companion(null);
    private final Lazy viewModel;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public LicenceAgreementActivity() {
        super();
        // The model is resolved on the first getValue using this activity's store, default factory
        // and creation extras, so the same instance survives configuration changes.
        this.viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(LicenceAgreementViewModel.class), () -> this.getViewModelStore(), () -> this.getDefaultViewModelProviderFactory(), () -> this.getDefaultViewModelCreationExtras());
    }

    private final LicenceAgreementViewModel getViewModel() {
        return (LicenceAgreementViewModel) this.viewModel.getValue();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.licence_agreement_activity);
        // Closes the screen once the agreement has been accepted
        final class AcceptedListener extends Lambda implements Function1 {
            AcceptedListener() {
                super(1);
            }

            @Override
            public Unit invoke(Object obj) {
                invoke((Boolean) obj);
                return Unit.INSTANCE;
            }

            public final void invoke(Boolean bool) {
                // A null emitted value throws here instead of counting as false.
                Intrinsics.checkNotNullExpressionValue(bool, "it");
                if (bool.booleanValue()) {
                    LicenceAgreementActivity.this.finish();
                }
            }
        }
        // Using this activity as the lifecycle owner means callbacks run only while it is started
        // and stop when it is destroyed.
        getViewModel().getAccepted().observe(this, new FunctionObserver(new AcceptedListener()));
        // On recreation the fragment manager restores the earlier fragment, so adding it again
        // would put a duplicate in the container.
        if (bundle == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(transaction, "beginTransaction()");
            transaction.setReorderingAllowed(true);
            // The fragment is created from its class with no tag and receives the intent extras,
            // which may be null, as its arguments.
            Intrinsics.checkNotNullExpressionValue(transaction.add(R.id.container, LicenceAgreementFragment.class, getIntent().getExtras(), null), "add(containerViewId, F::class.java, args, tag)");
            transaction.commit();
        }
    }
}

/*
 * Runs the pay flow for one recorder: the MODEL, SERIAL_NO and PROCESSING extras pick the title
 * and are handed to a RecorderPayFragment in fragment_container. The RecorderPayViewModel's pay
 * items are observed, and each item delivered replaces that fragment with a PayWebViewFragment
 * that posts the item's fields to a payment page. The web fragment reports URIs through handleUri;
 * one containing /personal/balance saves the recorder status and finishes with RESULT_OK. finish
 * always echoes the three extras back, with RESULT_CANCELED unless that path set RESULT_OK.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelLazy;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.telecardian.DeviceValidDate;
import com.dalvevan.telecardian.client.viewmodel.PayItem;
import com.dalvevan.telecardian.client.viewmodel.RecorderPayViewModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

public final class RecorderPayActivity extends BaseActivity implements PayWebViewFragment.onHandleUriListener {

    private String model;
    private String serialNo;
    private boolean processing;
    /**
     * Starts at 0, which is RESULT_CANCELED; only handleUri changes it, to RESULT_OK.
     */
    private int resultCode;

    public static final Companion Companion = new Companion(null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras no layout or fragment is set up, and finish later reports a null model
        // and serial with PROCESSING false.
        if (extras == null) {
            return;
        }
        model = extras.getString("MODEL");
        serialNo = extras.getString("SERIAL_NO");
        processing = extras.getBoolean("PROCESSING");

        // Processing mode picks its title by whether the model supports analysis; otherwise the
        // balance title is used.
        if (processing) {
            if (DeviceValidDate.isAnalysisSupported(model))
                setTitle(R.string.get_suite_24h_internal);
            else
                setTitle(R.string.get_suite_24h);
        } else {
            setTitle(R.string.activity_get_balance_title);
        }

        setContentView(R.layout.activity_recorder_pay);
        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the fragment manager restores the fragments, so adding again would
            // duplicate them. Pay items are observed either way.
            if (savedInstanceState == null) {
                FragmentManager fm = this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setReorderingAllowed(true);

                // The activity's own extras become the fragment's arguments.
                ft.add(R.id.fragment_container, RecorderPayFragment.class, this.getIntent().getExtras(), null);
                ft.commit();
            }

            // The view model lives in the activity's store with the default factory and creation
            // extras, so it survives recreation and the observer below reattaches to the same pay
            // items.
            final ViewModelLazy viewModelDelegate = new ViewModelLazy(Reflection.getOrCreateKotlinClass(RecorderPayViewModel.class), new RecorderPayActivity$onCreate$$inlined$viewModels$default$2(this), new RecorderPayActivity$onCreate$$inlined$viewModels$default$1(this), new RecorderPayActivity$onCreate$$inlined$viewModels$default$3(null, this));
            Object itemLD = getViewModel(viewModelDelegate).getPayItems();
            // Each pay item delivered by the view model opens its payment page
            Function1<PayItem, Unit> function = new Function1<PayItem, Unit>() {
                @Override
                public Unit invoke(PayItem item) {
                    RecorderPayActivity.startPaymentPage(RecorderPayActivity.this, item.getServiceId(), item.getRecordId(), item.getCourseId(), item.getDescription());
                    return Unit.INSTANCE;
                }
            };
            ((LiveData) itemLD).observe(this, new RecorderPayActivity$sam$androidx_lifecycle_Observer$0(function));
        }
    }

    @Override
    public void finish() {
        Intent resultIntent = new Intent();
        // The extras received in onCreate go back unchanged alongside the result code.
        resultIntent.putExtra("MODEL", this.model);
        resultIntent.putExtra("SERIAL_NO", this.serialNo);
        resultIntent.putExtra("PROCESSING", this.processing);
        setResult(this.resultCode, resultIntent);
        super.finish();
    }

    private static RecorderPayViewModel getViewModel(Lazy viewModelLazy) {
        // Resolving the lazy creates the view model on first access and returns the same one
        // afterwards.
        return (RecorderPayViewModel) viewModelLazy.getValue();
    }

    public static final void startPaymentPage(RecorderPayActivity activity, String serviceId, String recordId, String courseId, String description) {
        activity.showPaymentPage(serviceId, recordId, courseId, description);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

    }

    private void showPaymentPage(String serviceId, String recordId, String curs, String description) {

        // Create new fragment and transaction
        Fragment newFragment = new PayWebViewFragment();

        Bundle args = new Bundle();
        args.putString("URL", "https://www.recorder-service.example/recorder_processing_prepay_exec.php");

        // For example, serviceId 7, recordId abc, curs USD and description "a b" give
        // service=7&rGUID=abc&currency=USD&description=a+b; only the description is URL-encoded.
        String postData = "service=" + serviceId + "&rGUID=" + recordId + "&currency=" + curs + "&description=";
        try {
            String urlsafeDescription = URLEncoder.encode(description, "UTF-8");
            args.putString("POST_DATA", postData + urlsafeDescription);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            Toast.makeText(RecorderPayActivity.this, this.getString(R.string.payment_failed) + " " + e1.getMessage(), Toast.LENGTH_SHORT).show();
        }

        newFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.fragment_container, newFragment);
        // Back navigation returns from the payment page to RecorderPayFragment instead of leaving
        // the activity.
        transaction.addToBackStack(null);
        // Commit the transaction
        transaction.commit();
    }

    @Override
    public boolean handleUri(Uri uri) {
        String uriString = uri.toString();
        // Case-sensitive substring test anywhere in the URI, so a query string or any other part
        // containing the path also matches.
        if (StringsKt.contains(uriString, "/personal/balance", false)) {
            // Records the status for this model and serial before finish sends RESULT_OK with the
            // extras.
            DeviceValidDate.saveRecorderStatusResult(this, this.model, this.serialNo, null);
            resultCode = RESULT_OK;
            finish();
            return true;
        } else {
            // False tells the web fragment this URI was not handled here.
            return false;
        }
    }

}

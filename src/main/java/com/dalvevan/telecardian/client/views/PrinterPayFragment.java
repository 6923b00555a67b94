/*
 * Shows the price of one service converted into a currency the user picks, and hands the chosen
 * service, printer and currency to the host activity when the pay button is tapped.
 * onActivityCreated wires views found in the host activity's layout and starts three independent
 * requests: printer id, services and currency courses. Their callbacks fill printerId,
 * serviceResult and the course list. updateAmount recomputes the shown amount whenever the service
 * or the spinner selection changes, so the order in which the replies arrive does not matter. The
 * last chosen currency is kept in default shared preferences under "currency" and restored when
 * the courses arrive.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.telecardian.TelecardianApi;
import com.dalvevan.utils.NamedValue;
import com.dalvevan.utils.ProgressCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PrinterPayFragment extends Fragment {
    /**
     * Set in onAttach from the host context. requestPayment calls it without a null check, so the
     * fragment must be attached first.
     */
    OnPaySelectedListener listener;

    public interface OnPaySelectedListener {
        void onPaySelected(String serviceCode, String printerId, String courseId, String courseName);
    }

    private static final String TAG = PrinterPayFragment.class.getSimpleName();
    private FragmentActivity hostActivity;
    private EditText amountText;
    private ProgressBar progressBar;
    private String printerId;
    private String serviceCode;
    private String currencyCode;
    private Spinner currencySpinner;
    /**
     * Backing list of the spinner adapter, holding NamedValue items that pair a label such as "EUR
     * (1.234)" with its CoursesResult. It is cleared and refilled in place so the adapter keeps
     * pointing at the same list.
     */
    private ArrayList courses;
    private ArrayAdapter coursesAdapter;
    /**
     * First entry of the services reply. It stays null until that reply arrives, and until then
     * updateAmount shows nothing.
     */
    private TelecardianApi.ServiceResult serviceResult;

    /**
     * Recomputes the amount text from the selected course and the service price, and returns early
     * until both exist. For example, payValue 10 with rate 2.5 and currency EUR shows "25.00 EUR";
     * Locale.ROOT keeps a dot as the decimal separator on every device locale. It also records
     * currencyCode and serviceCode for the later payment call.
     */
    private void updateAmount(){
        if (currencySpinner.getSelectedItem() == null)
            return;
        if (serviceResult == null)
            return;

        TelecardianApi.CoursesResult courseResult = ((NamedValue<TelecardianApi.CoursesResult>)currencySpinner.getSelectedItem()).value;
        float rate = courseResult.rate;
        String currency = courseResult.currency;
        currencyCode = courseResult.id;
        // save selected currency
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("currency", currency);
        editor.apply();

        float payValue = serviceResult.payValue;
        serviceCode = serviceResult.id;
        amountText.setText(String.format(Locale.ROOT, "%.2f %s", payValue * rate, currency));
    }

    /**
     * Replaces the spinner entries with the downloaded courses, then selects the first entry whose
     * currency matches the saved one, or "USD" if none was saved. setSelection fires
     * onItemSelected, which runs updateAmount; when nothing matches, no selection call is made and
     * the spinner keeps its current item.
     */
    private void populateCourses(List<TelecardianApi.CoursesResult> coursesResults){
        courses.clear();
        for (TelecardianApi.CoursesResult courseResult : coursesResults) {
            courses.add(new NamedValue<>(
                    String.format(Locale.ROOT, "%s (%.3f)", courseResult.currency, courseResult.rate), courseResult));
        }
        coursesAdapter.notifyDataSetChanged();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        String currency = sharedPref.getString("currency", "USD");
        for (int i = 0; i < currencySpinner.getCount(); i++) {
            NamedValue<TelecardianApi.CoursesResult> item = (NamedValue<TelecardianApi.CoursesResult>)currencySpinner.getItemAtPosition(i);
            if (item.value.currency.equals(currency)) {
                currencySpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * serviceCode, printerId and currencyCode are still null if the request that fills each one
     * has not returned yet.
     */
    private void requestPayment() {
        listener.onPaySelected(serviceCode, printerId, currencyCode, getString(R.string.stringTestMode));
    }

    private void onPayClicked(View view) {
        requestPayment();
    }

    private void setPrinterId(String printerId){
        this.printerId = printerId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up in the activity rather than in this fragment's inflated view, so the
        // activity's layout must contain these ids. With no arguments or no activity, nothing is
        // wired and no request is started.
        hostActivity = getActivity();
        Bundle params = getArguments();
        if (params == null){
            return;
        }
        if (hostActivity == null){
            return;
        }

        String address = params.getString("PRINTER_ADDRESS");

        progressBar = hostActivity.findViewById(R.id.progressBar);
        amountText = hostActivity.findViewById(R.id.amountText);

        courses = new ArrayList<>();
        coursesAdapter = new ArrayAdapter<>(hostActivity, android.R.layout.simple_spinner_dropdown_item, courses);
        currencySpinner = hostActivity.findViewById(R.id.currencySpinner);
        currencySpinner.setAdapter(coursesAdapter);
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateAmount();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // PRINTER ID
        TelecardianApi.fetchPrinterGuid(address, new ProgressCallback<String>(hostActivity, progressBar) {
            @Override
            public void onResult(String printerId){
                setPrinterId(printerId);
            }
        });

        // SERVICES
        TelecardianApi.loadServicesByCode("TC014", new ProgressCallback<List<TelecardianApi.ServiceResult>>(hostActivity, progressBar) {
            @Override
            public void onResult(List<TelecardianApi.ServiceResult> serviceResults){
                applyServiceResult(serviceResults);
            }
        });

        // COURSES
        TelecardianApi.downloadCourses(new ProgressCallback<List<TelecardianApi.CoursesResult>>(hostActivity, progressBar) {
            @Override
            public void onResult(List<TelecardianApi.CoursesResult> coursesResults){
                populateCourses(coursesResults);
            }
        });

        Button button = hostActivity.findViewById(R.id.pay_button);
        // Without this button in the layout, payment cannot be requested from this fragment.
        if (button != null) {
            button.setOnClickListener(this::onPayClicked);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host must implement OnPaySelectedListener; otherwise attaching fails with a
            // ClassCastException that names the context.
            listener = (OnPaySelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement OnPaySelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.printer_pay_fragment, container, false);
    }

    /**
     * Takes the first service of the reply and refreshes the amount. An empty list leaves the
     * previous state untouched, and a reply arriving after the fragment is detached is logged and
     * dropped.
     */
    private void applyServiceResult(List<TelecardianApi.ServiceResult> serviceResults) {
        if (!isAdded()) {
            Log.e(TAG, "!isAdded()");
            return;
        }

        if (serviceResults.size() > 0) {
            serviceResult = serviceResults.get(0);
            updateAmount();
        }
    }

}

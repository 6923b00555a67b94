/*
 * Shows a pay screen for one recorder. onCreateView reads the model, serial number and processing
 * flag from the fragment arguments and passes them to a view model taken from the host activity's
 * store. It then binds that model's LiveData to the layout. Courses and services lists become
 * label lists behind two spinners; spinner choices go back to the view model by index, and the
 * view model's selected-index LiveData moves the spinners in turn. The pay button asks the view
 * model to create a pay item, and the binding exists only between onCreateView and onDestroyView.
 */
package com.dalvevan.telecardian.client.views;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.telecardian.TelecardianApi;
import com.dalvevan.telecardian.client.databinding.FragmentRecorderPayBinding;
import com.dalvevan.telecardian.client.viewmodel.RecorderPayViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class RecorderPayFragment extends Fragment {
    public static final Companion Companion = new Companion(null);

    private static final String TAG = RecorderPayFragment.class.getSimpleName();
    /**
     * Set in onCreateView and cleared in onDestroyView, so getBinding returns null outside that
     * window.
     */
    private FragmentRecorderPayBinding binding;

    /**
     * The store, extras and factory suppliers all read from the host activity, so this
     * RecorderPayViewModel instance is shared with anything else in that activity that asks for
     * the same class; it is created on the first getViewModel call.
     */
    private final Lazy viewModelLazy =
            FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(RecorderPayViewModel.class),
                    new ViewModelStoreSupplier(this),
                    new ViewModelExtrasSupplier(null, this),
                    new ViewModelFactorySupplier(this));

    /**
     * Backing list held by coursesAdapter; it is cleared and refilled in place so the adapter sees
     * new rows after notifyDataSetChanged.
     */
    private ArrayList<String> courseLabels = new ArrayList<>();

    private ArrayAdapter<String> coursesAdapter;

    /**
     * Backing list held by periodAdapter, refilled in place with one entry per service in list
     * order, so a spinner position equals the index sent to selectService.
     */
    private ArrayList<String> periodLabels = new ArrayList<>();

    private ArrayAdapter<String> periodAdapter;

    public RecorderPayFragment() {
    }

    private final FragmentRecorderPayBinding getBinding() {
        FragmentRecorderPayBinding binding = this.binding;
        return binding;
    }

    private final RecorderPayViewModel getViewModel() {
        return (RecorderPayViewModel) this.viewModelLazy.getValue();
    }

    /**
     * Builds one label per course in list order, so the spinner position passed to selectCourse is
     * also the course's index in this list.
     */
    private final void updateCourseLabels(List<TelecardianApi.CoursesResult> courses) {
        this.courseLabels.clear();
        Iterator iterator = courses.iterator();

        while(iterator.hasNext()) {
            TelecardianApi.CoursesResult course = (TelecardianApi.CoursesResult)iterator.next();
            // Locale.ROOT keeps a dot as the decimal separator on any device, and %.3f rounds to
            // three places: currency "EUR" with rate 1.23456 gives "EUR (1.235)".
            String label = String.format(Locale.ROOT, "%s (%.3f)", Arrays.copyOf(new Object[]{course.currency, course.rate}, new Object[]{course.currency, course.rate}.length));
            this.courseLabels.add(label);
        }

        ArrayAdapter adapter = this.coursesAdapter;
        adapter.notifyDataSetChanged();
    }

    private static final void onPayClick(RecorderPayFragment fragment, View view) {
        fragment.getViewModel().createPayItem();
    }

    private final void updatePeriodLabels(List<TelecardianApi.ServiceResult> services) {
        // getString needs an attached context, so while detached the update is only logged and the
        // previous labels stay.
        if (!this.isAdded()) {
            Log.e(TAG, "" + "!isAdded()");
        } else {
            this.periodLabels.clear();
            Iterator iterator = services.iterator();

            while (iterator.hasNext()) {
                TelecardianApi.ServiceResult service = (TelecardianApi.ServiceResult) iterator.next();
                int kind = service.kind;
                // Kind 1200 shows the localized pay_period_year text; every other kind shows its
                // number as decimal digits.
                if (kind == 1200) {
                    this.periodLabels.add(this.getString(R.string.pay_period_year));
                } else {
                    this.periodLabels.add(String.valueOf(kind));
                }
            }

            ArrayAdapter adapter = this.periodAdapter;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing MODEL or SERIAL_NO values fall back to empty strings, giving a title of " #" at
        // worst; requireArguments itself throws when no arguments bundle was set.
        String model = this.requireArguments().getString("MODEL");
        if (model == null) {
            model = "";
        }

        String serialNo = this.requireArguments().getString("SERIAL_NO");
        if (serialNo == null) {
            serialNo = "";
        }

        // getBoolean yields false when PROCESSING is absent.
        boolean processing = this.requireArguments().getBoolean("PROCESSING");
        this.binding = FragmentRecorderPayBinding.inflate(inflater, container, false);
        this.getBinding().recorderName.setText(model + " #" + serialNo);
        // Observers on the view lifecycle owner receive nothing until the view reaches STARTED, so
        // both adapters created below already exist when the first courses or services list is
        // delivered.
        RecorderPayViewModel viewModel = this.getViewModel();
        LiveData liveData = viewModel.getSelectedService();
        LifecycleOwner owner = this.getViewLifecycleOwner();
        liveData.observe(owner, new FunctionObserver(new PeriodSelectionObserver()));
        liveData = viewModel.getProcessing();
        owner = this.getViewLifecycleOwner();
        liveData.observe(owner, new FunctionObserver(new ProcessingObserver()));
        liveData = viewModel.getMessage();
        owner = this.getViewLifecycleOwner();
        liveData.observe(owner, new FunctionObserver(new MessageObserver()));
        liveData = viewModel.getSelectedCourse();
        owner = this.getViewLifecycleOwner();
        liveData.observe(owner, new FunctionObserver(new CourseSelectionObserver()));
        // setRecorder hands the recorder identity to the view model and returns the services
        // LiveData that fills the period spinner.
        liveData = viewModel.setRecorder(model, serialNo, processing);
        owner = this.getViewLifecycleOwner();
        liveData.observe(owner, new FunctionObserver(new ServicesObserver()));
        liveData = viewModel.getCourses();
        owner = this.getViewLifecycleOwner();
        liveData.observe(owner, new FunctionObserver(new CoursesObserver()));
        liveData = viewModel.getTotal();
        owner = this.getViewLifecycleOwner();
        liveData.observe(owner, new FunctionObserver(new TotalObserver()));

        this.coursesAdapter = new ArrayAdapter<>(this.requireContext(), android.R.layout.simple_spinner_dropdown_item, this.courseLabels);
        this.getBinding().coursesSpinner.setAdapter(this.coursesAdapter);
        // Positions map one-to-one onto the courses list because updateCourseLabels keeps list
        // order.
        this.getBinding().coursesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View selectedItemView, int position, long id) {
                getViewModel().selectCourse(position);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
        this.periodAdapter = new ArrayAdapter<>(this.requireContext(), android.R.layout.simple_spinner_dropdown_item, this.periodLabels);
        this.getBinding().periodSpinner.setAdapter(this.periodAdapter);
        this.getBinding().periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View selectedItemView, int position, long id) {
                getViewModel().selectService(position);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
        this.getBinding().payButton.setOnClickListener(v -> onPayClick(this, v));
        LinearLayout root = getBinding().getRoot();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Observers tied to getViewLifecycleOwner are removed when that lifecycle is destroyed, so
        // none of them reach getBinding after it turns null here.
        binding = null;
    }

    /**
     * Has no members; the marker constructor only delegates to the private one so the static
     * Companion field can be built.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Each observer class below follows one pattern for FunctionObserver: the Object overload
     * casts the LiveData value to its type and returns Unit, the typed overload does the work, and
     * super(1) declares a one-argument function.
     */
    private final class PeriodSelectionObserver extends Lambda implements Function1 {
        @Override
        public Object invoke(Object value) {
            this.invoke((Integer)value);
            return Unit.INSTANCE;
        }

        public final void invoke(Integer it) {
            AdapterView spinner = getBinding().periodSpinner;
            // Moves the period spinner to the index held by the view model.
            spinner.setSelection(it);
        }

        PeriodSelectionObserver() {
            super(1);
        }
    }

    private final class ProcessingObserver extends Lambda implements Function1 {
        @Override
        public Object invoke(Object value) {
            this.invoke((Boolean)value);
            return Unit.INSTANCE;
        }

        public final void invoke(Boolean it) {
            ProgressBar progressBar = getBinding().progressBar;
            // true starts the indeterminate animation and false stops it.
            progressBar.setIndeterminate(it);
        }

        ProcessingObserver() {
            super(1);
        }
    }

    private final class MessageObserver extends Lambda implements Function1 {
        @Override
        public Object invoke(Object value) {
            this.invoke((String)value);
            return Unit.INSTANCE;
        }

        public final void invoke(String it) {
            getBinding().messageText.setText(it);
        }

        MessageObserver() {
            super(1);
        }
    }

    private final class CoursesObserver extends Lambda implements Function1 {
        @Override
        public Object invoke(Object value) {
            this.invoke((List<TelecardianApi.CoursesResult>)value);
            return Unit.INSTANCE;
        }

        public final void invoke(List<TelecardianApi.CoursesResult> it) {
            updateCourseLabels(it);
        }

        CoursesObserver() {
            super(1);
        }
    }

    private final class ServicesObserver extends Lambda implements Function1 {

        @Override
        public Object invoke(Object value) {
            this.invoke((List<TelecardianApi.ServiceResult>)value);
            return Unit.INSTANCE;
        }

        public final void invoke(List<TelecardianApi.ServiceResult> it) {
            updatePeriodLabels(it);
        }

        ServicesObserver() {
            super(1);
        }
    }

    private final class CourseSelectionObserver extends Lambda implements Function1 {
        @Override
        public Object invoke(Object value) {
            this.invoke((Integer)value);
            return Unit.INSTANCE;
        }

        public final void invoke(Integer it) {
            AdapterView spinner = getBinding().coursesSpinner;
            spinner.setSelection(it);
        }

        CourseSelectionObserver() {
            super(1);
        }
    }

    private final class TotalObserver extends Lambda implements Function1 {

        @Override
        public Object invoke(Object value) {
            this.invoke((String)value);
            return Unit.INSTANCE;
        }

        public final void invoke(String it) {
            getBinding().totalText.setText(it);
        }

        TotalObserver() {
            super(1);
        }
    }
}

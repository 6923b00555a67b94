/*
 * Declares the typed view fields of the patient_info_edit_fragment layout on top of
 * ViewDataBinding, plus the view model slot that the bindings read. Both inflate() overloads go
 * through ViewDataBinding.inflateInternal, which inflates the layout and returns the binding
 * object the library maps to it. PatientInfoEditFragmentBindingImpl is a concrete subclass: it
 * fills these fields through the constructor and implements setViewModel().
 */
package com.dalvevan.telecardian.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.views.ui.main.PatientEditInfoViewModel;

/**
 * Abstract because the binding logic lives in a subclass. Every view here is a non-null final
 * reference fixed at construction.
 */
public abstract class PatientInfoEditFragmentBinding extends ViewDataBinding {
    @NonNull
    public final Button button;
    @NonNull
    public final FrameLayout frameLayout;
    @NonNull
    public final EditText firstEditText;
    @NonNull
    public final ImageView firstImageView;
    @NonNull
    public final TextView firstTextView;
    @NonNull
    public final EditText fifthEditText;
    @NonNull
    public final EditText fourthEditText;
    @NonNull
    public final EditText eighthEditText;
    @NonNull
    public final MaskedEditText maskedEditText;
    @NonNull
    public final EditText seventhEditText;
    @NonNull
    public final EditText sixthEditText;
    @NonNull
    public final EditText secondEditText;
    @NonNull
    public final TextView fifthTextView;
    @NonNull
    public final TextView fourthTextView;
    @NonNull
    public final TextView eighthTextView;
    @NonNull
    public final TextView secondTextView;
    @NonNull
    public final TextView seventhTextView;
    @NonNull
    public final TextView sixthTextView;
    @NonNull
    public final ImageButton imageButton;
    @NonNull
    public final ScrollView scrollView;
    @NonNull
    public final TextView ninthTextView;
    @NonNull
    public final Spinner spinner;
    @NonNull
    public final EditText thirdEditText;
    @NonNull
    public final ImageView secondImageView;
    @NonNull
    public final TextView thirdTextView;
    @NonNull
    public final TextView tenthTextView;
    /**
     * Set through setViewModel(). The subclass's watchers and executeBindings() read it, and while
     * it is null, user edits are dropped and the fields are bound empty.
     */
    protected PatientEditInfoViewModel viewModel;

    /**
     * The parameter order differs from the field declaration order and follows the order in which
     * the subclass passes its mapped views, so a new view must be inserted at the matching
     * position in both. The int i goes to ViewDataBinding as the count of locally observed
     * objects, and the subclass passes 1.
     */
    protected PatientInfoEditFragmentBinding(Object obj, View view, int i, FrameLayout frameLayout, EditText firstEditText, MaskedEditText maskedEditText, EditText secondEditText, EditText thirdEditText, EditText fourthEditText, EditText fifthEditText, EditText sixthEditText, EditText seventhEditText, EditText eighthEditText, ImageView firstImageView, ImageButton imageButton, ImageView secondImageView, Button button, ScrollView scrollView, Spinner spinner, TextView firstTextView, TextView secondTextView, TextView thirdTextView, TextView fourthTextView, TextView fifthTextView, TextView sixthTextView, TextView seventhTextView, TextView eighthTextView, TextView ninthTextView, TextView tenthTextView) {
        super(obj, view, i);
        this.frameLayout = frameLayout;
        this.firstEditText = firstEditText;
        this.maskedEditText = maskedEditText;
        this.secondEditText = secondEditText;
        this.thirdEditText = thirdEditText;
        this.fourthEditText = fourthEditText;
        this.fifthEditText = fifthEditText;
        this.sixthEditText = sixthEditText;
        this.seventhEditText = seventhEditText;
        this.eighthEditText = eighthEditText;
        this.firstImageView = firstImageView;
        this.imageButton = imageButton;
        this.secondImageView = secondImageView;
        this.button = button;
        this.scrollView = scrollView;
        this.spinner = spinner;
        this.firstTextView = firstTextView;
        this.secondTextView = secondTextView;
        this.thirdTextView = thirdTextView;
        this.fourthTextView = fourthTextView;
        this.fifthTextView = fifthTextView;
        this.sixthTextView = sixthTextView;
        this.seventhTextView = seventhTextView;
        this.eighthTextView = eighthTextView;
        this.ninthTextView = ninthTextView;
        this.tenthTextView = tenthTextView;
    }

    @NonNull
    public static PatientInfoEditFragmentBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z) {
        DataBindingUtil.getDefaultComponent();
        // Delegates with a null component object.
        return inflate(layoutInflater, viewGroup, z, null);
    }

    @NonNull
    public static PatientInfoEditFragmentBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean z, @Nullable Object obj) {
        // z is passed through as attachToParent, so with z true the library attaches the inflated
        // root to viewGroup. The cast assumes the layout maps to a binding of this type.
        return (PatientInfoEditFragmentBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.patient_info_edit_fragment, viewGroup, z, obj);
    }

    /**
     * Implementations store the model and schedule a rebind so that the form's values reach the
     * views.
     */
    public abstract void setViewModel(@Nullable PatientEditInfoViewModel patientEditInfoViewModel);
}

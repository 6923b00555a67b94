/*
 * Binds a PatientEditInfoViewModel's form to the patient edit views in both directions.
 * executeBindings() pulls values and error strings from viewModel.getForm() into the edit texts
 * and spinner, while ten InverseBindingListener watchers push user edits back through the form
 * setters. The form is observed in registration slot 0. Its property notifications arrive in
 * onFieldChange, onFieldChanged turns them into dirty bits, and the next pass applies only the
 * parts those bits select. Watchers are attached only on a full rebind, so invalidateAll() must
 * run before any edit can reach the form, and the constructor calls it.
 */
package com.dalvevan.telecardian.client.databinding;

import android.util.SparseIntArray;
import android.view.View;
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
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.views.ui.main.PatientDataBindingAdapter;
import com.dalvevan.telecardian.client.views.ui.main.PatientEditForm;
import com.dalvevan.telecardian.client.views.ui.main.PatientEditInfoViewModel;

/**
 * Dirty-flag bits: 1 marks a form change for field id 0, 2 marks a new view model, 4, 8, 16 and 32
 * mark field ids 5, 1, 3 and 6, and 64 marks a full rebind. Setters OR bits in under the lock, and
 * executeBindings() applies them.
 */
public class PatientInfoEditFragmentBindingImpl extends PatientInfoEditFragmentBinding {
    // View ids mapped to their index in the bound views array
    @NonNull
    private static final SparseIntArray viewIndices = new SparseIntArray();

    /**
     * Each watcher reads its view's current value and writes it to the matching form setter. If
     * the view model or its form is null, the edit is dropped silently. This one copies
     * firstEditText into setAddress.
     */
    private InverseBindingListener firstFieldWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            String text = TextViewBindingAdapter.getTextString(PatientInfoEditFragmentBindingImpl.this.firstEditText);
            PatientEditInfoViewModel viewModel = PatientInfoEditFragmentBindingImpl.this.viewModel;
            if (viewModel != null) {
                PatientEditForm form = viewModel.getForm();
                if (form != null) {
                    form.setAddress(text);
                }
            }
        }
    };
    /**
     * The masked birth-date field is read as plain text and stored through setBirthDateText.
     */
    private InverseBindingListener secondFieldWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            String text = TextViewBindingAdapter.getTextString(PatientInfoEditFragmentBindingImpl.this.maskedEditText);
            PatientEditInfoViewModel viewModel = PatientInfoEditFragmentBindingImpl.this.viewModel;
            if (viewModel != null) {
                PatientEditForm form = viewModel.getForm();
                if (form != null) {
                    form.setBirthDateText(text);
                }
            }
        }
    };
    private InverseBindingListener thirdFieldWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            String text = TextViewBindingAdapter.getTextString(PatientInfoEditFragmentBindingImpl.this.secondEditText);
            PatientEditInfoViewModel viewModel = PatientInfoEditFragmentBindingImpl.this.viewModel;
            if (viewModel != null) {
                PatientEditForm form = viewModel.getForm();
                if (form != null) {
                    form.setEmail(text);
                }
            }
        }
    };
    private InverseBindingListener fourthFieldWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Height goes through PatientDataBindingAdapter.getIntText, so the form receives an
            // Integer rather than the raw text.
            Integer value = PatientDataBindingAdapter.getIntText(PatientInfoEditFragmentBindingImpl.this.thirdEditText);
            PatientEditInfoViewModel viewModel = PatientInfoEditFragmentBindingImpl.this.viewModel;
            if (viewModel != null) {
                PatientEditForm form = viewModel.getForm();
                if (form != null) {
                    form.setHeight(value);
                }
            }
        }
    };
    private InverseBindingListener fifthFieldWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            String text = TextViewBindingAdapter.getTextString(PatientInfoEditFragmentBindingImpl.this.fourthEditText);
            PatientEditInfoViewModel viewModel = PatientInfoEditFragmentBindingImpl.this.viewModel;
            if (viewModel != null) {
                PatientEditForm form = viewModel.getForm();
                if (form != null) {
                    form.setIdCode(text);
                }
            }
        }
    };
    /**
     * From here, watcher names run one ahead of what they touch. This one reads fifthEditText and
     * calls setNote.
     */
    private InverseBindingListener setSixthFieldWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            String text = TextViewBindingAdapter.getTextString(PatientInfoEditFragmentBindingImpl.this.fifthEditText);
            PatientEditInfoViewModel viewModel = PatientInfoEditFragmentBindingImpl.this.viewModel;
            if (viewModel != null) {
                PatientEditForm form = viewModel.getForm();
                if (form != null) {
                    form.setNote(text);
                }
            }
        }
    };
    /**
     * sixthEditText feeds setName, and its error comes from getNameError under mask 0x47.
     */
    private InverseBindingListener setSeventhFieldWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            String text = TextViewBindingAdapter.getTextString(PatientInfoEditFragmentBindingImpl.this.sixthEditText);
            PatientEditInfoViewModel viewModel = PatientInfoEditFragmentBindingImpl.this.viewModel;
            if (viewModel != null) {
                PatientEditForm form = viewModel.getForm();
                if (form != null) {
                    form.setName(text);
                }
            }
        }
    };
    private InverseBindingListener eighthFieldWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            String text = TextViewBindingAdapter.getTextString(PatientInfoEditFragmentBindingImpl.this.seventhEditText);
            PatientEditInfoViewModel viewModel = PatientInfoEditFragmentBindingImpl.this.viewModel;
            if (viewModel != null) {
                PatientEditForm form = viewModel.getForm();
                if (form != null) {
                    form.setTelephone(text);
                }
            }
        }
    };
    private InverseBindingListener ninthFieldWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            // eighthEditText is the weight field, converted to an Integer in the same way as
            // height.
            Integer value = PatientDataBindingAdapter.getIntText(PatientInfoEditFragmentBindingImpl.this.eighthEditText);
            PatientEditInfoViewModel viewModel = PatientInfoEditFragmentBindingImpl.this.viewModel;
            if (viewModel != null) {
                PatientEditForm form = viewModel.getForm();
                if (form != null) {
                    form.setWeight(value);
                }
            }
        }
    };
    /**
     * The spinner's selection is converted by getGenderSelection and stored with setGender.
     * bindGenderChanged attaches this watcher in executeBindings().
     */
    private InverseBindingListener spinnerWatcher = new InverseBindingListener() {
        @Override
        public void onChange() {
            Integer value = PatientDataBindingAdapter.getGenderSelection(PatientInfoEditFragmentBindingImpl.this.spinner);
            PatientEditInfoViewModel viewModel = PatientInfoEditFragmentBindingImpl.this.viewModel;
            if (viewModel != null) {
                PatientEditForm form = viewModel.getForm();
                if (form != null) {
                    form.setGender(value);
                }
            }
        }
    };
    /**
     * Starts at -1, so every bit is set and hasPendingBindings() is true until the constructor's
     * invalidateAll() replaces the value with 64.
     */
    private long dirtyFlags = -1L;

    static {
        // Slots 11 to 25 hold views found by id. Slots 0 to 10 are filled by mapBindings with the
        // tagged views that carry bindings.
        viewIndices.put(R.id.patient_scroll_view, 11);
        viewIndices.put(R.id.patientPhotoImageView, 12);
        viewIndices.put(R.id.patient_label_8, 13);
        viewIndices.put(R.id.patient_label_2, 14);
        viewIndices.put(R.id.imageButtonBirthDate, 15);
        viewIndices.put(R.id.patient_label_4, 16);
        viewIndices.put(R.id.patient_label_6, 17);
        viewIndices.put(R.id.patient_label_5, 18);
        viewIndices.put(R.id.patient_label_10, 19);
        viewIndices.put(R.id.patient_label_1, 20);
        viewIndices.put(R.id.patient_label_9, 21);
        viewIndices.put(R.id.patient_label_3, 22);
        viewIndices.put(R.id.patient_label_7, 23);
        viewIndices.put(R.id.action_save, 24);
        viewIndices.put(R.id.clearPhotoButton, 25);
    }

    public PatientInfoEditFragmentBindingImpl(@Nullable DataBindingComponent component, @NonNull View view) {
        // mapBindings collects 26 views into an array indexed as in viewIndices and hands it to
        // the private constructor.
        this(component, view, ViewDataBinding.mapBindings(component, view, 26, null, viewIndices));
    }

    /**
     * Turns a form property notification into dirty bits. Ids 0, 5, 1, 3 and 6 set bits 1, 4, 8,
     * 16 and 32 and return true to request a rebind, and any other id returns false, so nothing is
     * redrawn. Example: id 3 sets bit 16, which only the height error mask 0x53 contains, so the
     * next pass updates just thirdEditText's error.
     */
    private boolean onFieldChanged(@Nullable PatientEditForm patientEditForm, int i) {
        if (i == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1L;
                return true;
            }
        }
        if (i == 5) {
            synchronized (this) {
                this.dirtyFlags |= 4L;
                return true;
            }
        }
        if (i == 1) {
            synchronized (this) {
                this.dirtyFlags |= 8L;
                return true;
            }
        }
        if (i == 3) {
            synchronized (this) {
                this.dirtyFlags |= 16L;
                return true;
            }
        }
        if (i == 6) {
            synchronized (this) {
                this.dirtyFlags |= 32L;
                return true;
            }
        }
        return false;
    }

    private PatientInfoEditFragmentBindingImpl(DataBindingComponent component, View view, Object[] objArr) {
        // Passes 1 as the observed-object count because only the form, in registration slot 0, is
        // watched. The objArr indices pair each slot with a typed field; for example, slot 7
        // becomes firstEditText and slot 3 the spinner.
        super(component, view, 1, (FrameLayout) objArr[0], (EditText) objArr[7], (MaskedEditText) objArr[2], (EditText) objArr[9], (EditText) objArr[5], (EditText) objArr[4], (EditText) objArr[10], (EditText) objArr[1], (EditText) objArr[8], (EditText) objArr[6], (ImageView) objArr[25], (ImageButton) objArr[15], (ImageView) objArr[12], (Button) objArr[24], (ScrollView) objArr[11], (Spinner) objArr[3], (TextView) objArr[20], (TextView) objArr[14], (TextView) objArr[22], (TextView) objArr[16], (TextView) objArr[18], (TextView) objArr[17], (TextView) objArr[23], (TextView) objArr[13], (TextView) objArr[21], (TextView) objArr[19]);
        // Clears the tags on the eleven tagged views before setRootTag marks the root with this
        // binding.
        this.frameLayout.setTag(null);
        this.firstEditText.setTag(null);
        this.maskedEditText.setTag(null);
        this.secondEditText.setTag(null);
        this.thirdEditText.setTag(null);
        this.fourthEditText.setTag(null);
        this.fifthEditText.setTag(null);
        this.sixthEditText.setTag(null);
        this.seventhEditText.setTag(null);
        this.eighthEditText.setTag(null);
        this.spinner.setTag(null);
        setRootTag(view);
        // Sets bit 64, so the first executeBindings() both fills the views and attaches the
        // watchers.
        invalidateAll();
    }

    @Override
    public void setViewModel(@Nullable PatientEditInfoViewModel patientEditInfoViewModel) {
        this.viewModel = patientEditInfoViewModel;
        synchronized (this) {
            this.dirtyFlags |= 2L;
        }
        // Bit 2 is set before notifying, and it is part of every value and error mask in executeBindings(), so a
        // new model refreshes all fields but does not reattach watchers.
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs. 64 is in every mask executeBindings() tests, so the full
            // pass covers any bits that were pending.
            this.dirtyFlags = 64L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long flags;
        synchronized (this) {
            flags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        PatientEditInfoViewModel viewModel = this.viewModel;
        Integer thirdValue;
        String sixthText;
        String seventhText;
        String thirdValueError;
        Integer eighthValue;
        String fourthText;
        String maskedText;
        String secondText;
        String firstText;
        int spinnerPosition;
        String fifthText;
        String eighthValueError;
        String sixthTextError;
        String maskedTextError;
        // 0x7f covers all seven bits, so any pending change fetches the form again and
        // re-registers it.
        if ((flags & 0x7fL) != 0L) {
            PatientEditForm form;
            if (viewModel != null) {
                form = viewModel.getForm();
            } else {
                form = null;
            }
            // Observes the current form in slot 0, replacing any earlier form, so its
            // notifications reach onFieldChange. A null form leaves nothing observed in that slot.
            updateRegistration(0, form);
            // 0x43 is bits 1, 2 and 64, so values are read only on a whole-form change, a new
            // model or a full rebind. With a null form, every value stays null and the spinner
            // position stays 0, so the views are cleared.
            if ((flags & 0x43L) != 0L && form != null) {
                thirdValue = form.getHeight();
                sixthText = form.getName();
                seventhText = form.getTelephone();
                eighthValue = form.getWeight();
                fourthText = form.getIdCode();
                maskedText = form.getBirthDateText();
                secondText = form.getEmail();
                firstText = form.getAddress();
                // getGender() feeds spinnerPosition, which setGenderSelection later applies to the
                // spinner.
                spinnerPosition = form.getGender();
                fifthText = form.getNote();
            } else {
                thirdValue = null;
                sixthText = null;
                seventhText = null;
                eighthValue = null;
                fourthText = null;
                maskedText = null;
                secondText = null;
                firstText = null;
                spinnerPosition = 0;
                fifthText = null;
            }
            // Each error has its own mask on top of bits 1, 2 and 64: 0x63 adds bit 32 for weight,
            // 0x53 adds bit 16 for height, 0x4b adds bit 8 for birth date and 0x47 adds bit 4 for
            // name.
            if ((flags & 0x63L) != 0L && form != null) {
                eighthValueError = form.getWeightError();
            } else {
                eighthValueError = null;
            }
            thirdValueError = (flags & 0x53L) != 0L && form != null ? form.getHeightError() : null;
            if ((flags & 0x4bL) != 0L && form != null) {
                maskedTextError = form.getBirthDateError();
            } else {
                maskedTextError = null;
            }
            if ((flags & 0x47L) != 0L && form != null) {
                sixthTextError = form.getNameError();
            } else {
                sixthTextError = null;
            }
        } else {
            // With no bits set, every local is null or 0 and none of the guarded blocks below
            // runs.
            maskedTextError = null;
            thirdValue = null;
            sixthText = null;
            seventhText = null;
            fifthText = null;
            fourthText = null;
            maskedText = null;
            spinnerPosition = 0;
            eighthValue = null;
            secondText = null;
            firstText = null;
            sixthTextError = null;
            thirdValueError = null;
            eighthValueError = null;
        }
        // Values are written only under the same 0x43 mask they were read with, so an error-only
        // change leaves the typed text untouched.
        if ((flags & 0x43L) != 0L) {
            TextViewBindingAdapter.setText(this.firstEditText, firstText);
            TextViewBindingAdapter.setText(this.maskedEditText, maskedText);
            TextViewBindingAdapter.setText(this.secondEditText, secondText);
            // The two numeric fields use setIntText, the counterpart of the getIntText call in
            // their watchers.
            PatientDataBindingAdapter.setIntText(this.thirdEditText, thirdValue);
            TextViewBindingAdapter.setText(this.fourthEditText, fourthText);
            TextViewBindingAdapter.setText(this.fifthEditText, fifthText);
            TextViewBindingAdapter.setText(this.sixthEditText, sixthText);
            TextViewBindingAdapter.setText(this.seventhEditText, seventhText);
            PatientDataBindingAdapter.setIntText(this.eighthEditText, eighthValue);
            PatientDataBindingAdapter.setGenderSelection(this.spinner, spinnerPosition);
        }
        // Only bit 64 attaches the watchers, so this runs once per invalidateAll(). Each listener
        // is handed in as the text-changed callback.
        if ((flags & 0x40L) != 0L) {
            TextViewBindingAdapter.setTextWatcher(this.firstEditText, null, null, null, this.firstFieldWatcher);
            TextViewBindingAdapter.setTextWatcher(this.maskedEditText, null, null, null, this.secondFieldWatcher);
            TextViewBindingAdapter.setTextWatcher(this.secondEditText, null, null, null, this.thirdFieldWatcher);
            TextViewBindingAdapter.setTextWatcher(this.thirdEditText, null, null, null, this.fourthFieldWatcher);
            TextViewBindingAdapter.setTextWatcher(this.fourthEditText, null, null, null, this.fifthFieldWatcher);
            TextViewBindingAdapter.setTextWatcher(this.fifthEditText, null, null, null, this.setSixthFieldWatcher);
            TextViewBindingAdapter.setTextWatcher(this.sixthEditText, null, null, null, this.setSeventhFieldWatcher);
            TextViewBindingAdapter.setTextWatcher(this.seventhEditText, null, null, null, this.eighthFieldWatcher);
            TextViewBindingAdapter.setTextWatcher(this.eighthEditText, null, null, null, this.ninthFieldWatcher);
            PatientDataBindingAdapter.bindGenderChanged(this.spinner, this.spinnerWatcher);
        }
        // Errors are applied mask by mask, so a notification for field id 1 refreshes only the
        // birth-date error on maskedEditText.
        if ((flags & 0x4bL) != 0L) {
            this.maskedEditText.setError(maskedTextError);
        }
        if ((flags & 0x53L) != 0L) {
            this.thirdEditText.setError(thirdValueError);
        }
        if ((flags & 0x47L) != 0L) {
            this.sixthEditText.setError(sixthTextError);
        }
        if ((flags & 0x63L) != 0L) {
            this.eighthEditText.setError(eighthValueError);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any dirty bit is set, including the all-ones initial value.
        synchronized (this) {
            if (this.dirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected boolean onFieldChange(int i, @Nullable Object obj, int i2) {
        // Only local field 0, the registered form, is handled. Its property id i2 selects the
        // dirty bit in onFieldChanged.
        if (i != 0) {
            return false;
        }
        return onFieldChanged((PatientEditForm) obj, i2);
    }
}

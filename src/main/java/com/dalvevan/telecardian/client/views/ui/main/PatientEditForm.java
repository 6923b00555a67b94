/*
 * Holds the fields of a patient edit form for data binding and checks them as they change. The
 * setters for name, birth date, height and weight store a value only when it differs from the
 * current one, then run the matching validator. Each validator fills or clears an error string and
 * notifies that error's property id; the other fields are stored without checks. Error text comes
 * from string resources through the Context returned by contextProvider, so a null Context leaves
 * the error null while the field still counts as invalid. The birth date is kept both as a Date
 * and as text, and each of its setters derives the other.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import android.content.Context;
import android.text.TextUtils;

import androidx.databinding.BaseObservable;

import com.dalvevan.telecardian.client.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PatientEditForm extends BaseObservable {
    /**
     * Invoked each time an error message is built, and must return a Context or null.
     */
    private final Function0 contextProvider;

    private Date birthDate;

    private String email;

    private int gender;

    private Integer height;

    private String heightError;

    private String idCode;

    private String name;

    private String nameError;

    private String note;

    private String telephone;

    private Integer weight;

    private String weightError;

    /**
     * Birth date as typed, or as formatted from birthDate; validation reads this text, not
     * birthDate.
     */
    private String birthDateText;

    private String birthDateError;

    private String address;

    /**
     * Birth dates on or before this instant fail validation.
     */
    private static final Date MIN_BIRTH_DATE;

    /**
     * Shared by every form instance; parseDate sets its time zone to UTC, and that setting then
     * holds for all later formatting and parsing.
     */
    private static final SimpleDateFormat DATE_FORMAT;

    public static final Companion Companion = new Companion();

    /**
     * Name and text fields start empty and gender starts at 1, while birth date, height and weight
     * start null, so a fresh form fails isValid until those three are set.
     */
    public PatientEditForm(Function0 contextProvider) {
        super();
        this.contextProvider = contextProvider;
        this.name = "";
        this.gender = 1;
        this.idCode = "";
        this.note = "";
        this.address = "";
        this.telephone = "";
        this.email = "";
    }

    /**
     * Returns null for null text or text that does not match dd.MM.yyyy, e.g. "31.12.1980" parses
     * but "1980-12-31" gives null.
     */
    private final Date parseDate(String dateText) {
        Date parseResult = null;

        try {
            DateFormat dateFormat = DATE_FORMAT;
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            parseResult = dateText != null ? dateFormat.parse(dateText) : null;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parseResult;
    }

    /**
     * Null, or a date in 1900 or earlier, gives empty text, which validateBirthDate then rejects
     * with the format message.
     */
    private final String formatDate(Date date) {
        if (date == null) {
            return "";
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            return year > 1900 ? DATE_FORMAT.format(calendar.getTime()) : "";
        }
    }

    /**
     * A null text gives the required-field error, text that does not parse gives a format error
     * that names the pattern, and a date not after MIN_BIRTH_DATE gives the invalid-date error.
     */
    private final boolean validateBirthDate() {
        boolean valid = false;
        String dateText = this.getBirthDateText();
        if (dateText != null) {
            try {
                Date date = DATE_FORMAT.parse(dateText);
                Intrinsics.checkNotNull(date);
                if (date.compareTo(MIN_BIRTH_DATE) <= 0) {
                    Context context = (Context) contextProvider.invoke();
                    this.birthDateError = context != null ? context.getString(R.string.birth_date_invalid) : null;
                } else {
                    this.birthDateError = null;
                    valid = true;
                }
            } catch (Exception e) {
                Context context = (Context) contextProvider.invoke();
                this.birthDateError = context != null ? context.getString(R.string.birth_date_format_error, DATE_FORMAT.toPattern()) : null;
            }
        } else {
            Context context = (Context) contextProvider.invoke();
            this.birthDateError = context != null ? context.getString(R.string.field_required) : null;
        }

        // property id of the birth date error
        this.notifyPropertyChanged(1);
        return valid;
    }

    /**
     * Height must lie in 30..250 inclusive: e.g. 29 gives the too-small message with 30 as its
     * argument, 251 gives the too-large message, and null gives the required message.
     */
    private final boolean validateHeight() {
        boolean valid = false;
        if (this.height != null) {
            int intHeight = this.height;
            if (intHeight < 30) {
                Context context = (Context) this.contextProvider.invoke();
                this.heightError = context != null ? context.getString(R.string.value_too_small, 30) : null;
            } else if (intHeight > 250) {
                Context context = (Context) this.contextProvider.invoke();
                this.heightError = context != null ? context.getString(R.string.value_too_large) : null;
            } else {
                this.heightError = null;
                valid = true;
            }
        } else {
            Context context = (Context) this.contextProvider.invoke();
            this.heightError = context != null ? context.getString(R.string.field_required) : null;
        }

        // property id of the height error
        this.notifyPropertyChanged(3);
        return valid;
    }

    /**
     * An empty or null name is the only failure.
     */
    private final boolean validateName() {
        boolean valid = !TextUtils.isEmpty(this.name);
        if (!valid) {
            Context context = (Context) this.contextProvider.invoke();
            this.nameError = context != null ? context.getString(R.string.field_required) : null;
        } else {
            this.nameError = null;
        }

        // property id of the name error
        this.notifyPropertyChanged(5);
        return valid;
    }

    /**
     * Weight must lie in 2..250 inclusive, checked the same way as height, so 1 gives the
     * too-small message with 2 as its argument.
     */
    private final boolean validateWeight() {
        boolean valid = false;
        if (this.weight != null) {
            int intWeight = this.weight;
            if (intWeight < 2) {
                Context context = (Context) this.contextProvider.invoke();
                this.weightError = context != null ? context.getString(R.string.value_too_small, 2) : null;
            } else if (intWeight > 250) {
                Context context = (Context) this.contextProvider.invoke();
                this.weightError = context != null ? context.getString(R.string.value_too_large) : null;
            } else {
                this.weightError = null;
                valid = true;
            }
        } else {
            Context context = (Context) this.contextProvider.invoke();
            this.weightError = context != null ? context.getString(R.string.field_required) : null;
        }

        // property id of the weight error
        this.notifyPropertyChanged(6);
        return valid;
    }

    /**
     * Each validator is called on the left of &&, so all four always run and every error message
     * is refreshed even after an earlier one fails.
     */
    public final boolean isValid() {
        boolean valid = this.validateName();
        valid = this.validateBirthDate() && valid;
        valid = this.validateHeight() && valid;
        valid = this.validateWeight() && valid;
        return valid;
    }

    public final String getAddress() {
        return this.address;
    }

    public final Date getBirthDate() {
        return this.birthDate;
    }

    public final String getBirthDateError() {
        return this.birthDateError;
    }

    public final String getBirthDateText() {
        return this.birthDateText;
    }

    public final String getEmail() {
        return this.email;
    }

    public final int getGender() {
        return this.gender;
    }

    public final Integer getHeight() {
        return this.height;
    }

    public final String getHeightError() {
        return this.heightError;
    }

    public final String getIdCode() {
        return this.idCode;
    }

    public final String getName() {
        return this.name;
    }

    public final String getNameError() {
        return this.nameError;
    }

    public final String getNote() {
        return this.note;
    }

    public final String getTelephone() {
        return this.telephone;
    }

    public final Integer getWeight() {
        return this.weight;
    }

    public final String getWeightError() {
        return this.weightError;
    }

    public final void setAddress(String note) {
        this.address = note;
    }

    /**
     * Setting the Date rewrites birthDateText so the two stay in step, then validates that text.
     */
    public final void setBirthDate(Date birthDate) {
        if (!Intrinsics.areEqual(this.birthDate, birthDate)) {
            this.birthDate = birthDate;
            this.birthDateText = formatDate(birthDate);
            this.validateBirthDate();
        }

    }

    /**
     * Text that cannot be parsed sets birthDate to null but keeps the text, so the format error
     * stays visible.
     */
    public final void setBirthDateText(String value) {
        if (!Intrinsics.areEqual(this.birthDateText, value)) {
            this.birthDateText = value;
            this.birthDate = parseDate(value);
            this.validateBirthDate();
        }

    }

    public final void setEmail(String note) {
        this.email = note;
    }

    public final void setGender(int value) {
        this.gender = value;
    }

    public final void setHeight(Integer height) {
        if (!Intrinsics.areEqual(this.height, height)) {
            this.height = height;
            this.validateHeight();
        }

    }

    public final void setIdCode(String note) {
        this.idCode = note;
    }

    public final void setName(String value) {
        if (!Intrinsics.areEqual(this.name, value)) {
            this.name = value;
            this.validateName();
        }

    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final void setTelephone(String note) {
        this.telephone = note;
    }

    public final void setWeight(Integer weight) {
        if (!Intrinsics.areEqual(this.weight, weight)) {
            this.weight = weight;
            this.validateWeight();
        }

    }

    static {
        // Month index 0 is January, so this is midnight on 1 January 1900 in the default time
        // zone.
        Date minDate = (new GregorianCalendar(1900, 0, 1)).getTime();
        MIN_BIRTH_DATE = minDate;
        DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    }

    public static final class Companion {
        private Companion() {
        }
    }
}

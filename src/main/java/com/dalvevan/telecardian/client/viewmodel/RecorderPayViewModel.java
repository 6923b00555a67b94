/*
 * Drives a payment screen for a recorder. setRecorder stores the recorder's model, serial number
 * and mode. The first read of the services LiveData then fetches the recorder status and one or
 * two service lists. The first read of the courses LiveData downloads currency courses and
 * preselects one matching the saved or locale-derived currency. Every request here replies through
 * a ResultProgressCallback, whose hooks set the processing flag and error text. selectCourse and
 * selectService store indexes and ids and recompute the formatted total and message, and
 * createPayItem combines the status guid with the chosen ids into a PayItem.
 */
package com.dalvevan.telecardian.client.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.telecardian.TelecardianApi;
import com.dalvevan.telecardian.client.controllers.telecardian.DeviceValidDate;
import com.dalvevan.telecardian.client.utils.Cancelable;
import com.dalvevan.utils.ProgressCallback2;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class RecorderPayViewModel extends AndroidViewModel {
    /**
     * Latest result of fetchRecorderStatus; its validity dates drive filterServices and its guid
     * is required by createPayItem.
     */
    private final MutableLiveData recorderStatus = new MutableLiveData();
    /**
     * Receives a new PayItem each time createPayItem finds the status guid, service id and course
     * id all present.
     */
    private final MutableLiveData payItems = new MutableLiveData();

    private String recorderModel;
    private String serialNo;
    /**
     * Built on first access only, and that access also starts the loading, so setRecorder must
     * have stored the recorder fields before anything reads it.
     */
    private final Lazy services;
    /**
     * First access triggers loadCourses; later accesses return the same LiveData without
     * reloading.
     */
    private final Lazy courses;
    /**
     * Hold list indexes into the courses and services lists, not ids; updateTotal reads them back
     * to find the chosen items.
     */
    private final MutableLiveData selectedCourse = new MutableLiveData();
    private final MutableLiveData selectedService = new MutableLiveData();
    private final MutableLiveData total = new MutableLiveData();
    private final MutableLiveData message = new MutableLiveData();
    /**
     * Ids of the chosen course and service, read by createPayItem; updateTotal overwrites both,
     * and sets courseCode to an empty string rather than null when no course is found.
     */
    private String courseCode;
    private String serviceCode;
    private final Lazy errorText;

    /**
     * True while a request runs: set by onProgress code 1 and cleared by onFinished.
     */
    private final Lazy processing;
    /**
     * Result of DeviceValidDate.isAnalysisSupported for the model; picks which pair of service
     * codes loadServicesProcessing requests.
     */
    private boolean validDate;
    /**
     * Chooses between the two-list filtered load and the single-list load when services are first
     * read.
     */
    private boolean processingMode;

    /**
     * Base for every API callback in this class, sharing the application context and feeding the
     * processing flag and error text, so each subclass only adds onResult.
     */
    public abstract class ResultProgressCallback<T> implements ProgressCallback2<T> {
        @Override
        public Context getContext() {
            return RecorderPayViewModel.this.getApplication().getApplicationContext();
        }

        @Override
        public void setCancelable(Cancelable cancelable) {
            // The cancelable is only checked for null and is not kept.
            Intrinsics.checkNotNullParameter(cancelable, "cancelable");
        }

        @Override
        public void onFinished() {
            RecorderPayViewModel.this.getProcessing().setValue(Boolean.FALSE);
        }

        // -1 and -2 report an error, 1 reports that the request has started
        @Override
        public void onProgress(int init, int start, String message) {
            // Codes other than -1, -2 and 1 are ignored; an error sets the text but leaves
            // processing as it is, which only onFinished clears.
            if (init != -2 && init != -1) {
                if (init == 1) {
                    RecorderPayViewModel.this.getProcessing().setValue(Boolean.TRUE);
                    return;
                }
                return;
            }
            Context context = RecorderPayViewModel.this.getApplication().getApplicationContext();
            RecorderPayViewModel.this.errorTextLiveData().setValue(context.getString(R.string.recorder_status_error));
        }

        protected ResultProgressCallback() {
        }
    }

    public RecorderPayViewModel(Application application) {
        super(application);
        Intrinsics.checkNotNullParameter(application, "application");
        // The initializer runs once and reads processingMode at that moment, so a later
        // setRecorder call with another mode does not reload services.
        this.services = LazyKt.lazy(new Function0() {
            @Override
            public final MutableLiveData invoke() {
                // Returned empty; the load callbacks fill it later through servicesData().
                MutableLiveData servicesLiveData = new MutableLiveData();
                if (RecorderPayViewModel.this.processingMode) {
                    RecorderPayViewModel.this.loadServicesProcessing();
                } else {
                    RecorderPayViewModel.this.loadServicesSend();
                }
                return servicesLiveData;
            }
        });
        this.courses = LazyKt.lazy(new Function0() {
            @Override
            public final MutableLiveData invoke() {
                MutableLiveData coursesData = new MutableLiveData();
                RecorderPayViewModel.this.loadCourses();
                return coursesData;
            }
        });
        this.errorText = LazyKt.lazy(new Function0() {
            @Override
            public final MutableLiveData invoke() {
                return new MutableLiveData();
            }
        });
        this.processing = LazyKt.lazy(new Function0() {
            @Override
            public final MutableLiveData invoke() {
                return new MutableLiveData();
            }
        });
    }

    private final MutableLiveData servicesData() {
        return (MutableLiveData) this.services.getValue();
    }

    /**
     * The matching index is set directly on selectedCourse, so courseCode and the total stay unset
     * until selectCourse or selectService calls updateTotal.
     */
    private final void loadCourses() {
        TelecardianApi.downloadCourses(new ResultProgressCallback<List<? extends TelecardianApi.CoursesResult>>() {
            @Override
            public void onResult(List result) {
                Intrinsics.checkNotNullParameter(result, "result");
                RecorderPayViewModel.this.coursesLiveData().setValue(result);
                Context context = getContext();
                Intrinsics.checkNotNull(context);
                // A saved currency wins, and resolveCurrency is only the default. The first course
                // with that currency is chosen, e.g. courses USD, UAH with saved UAH selects index
                // 1; if none matches, no course is preselected.
                String currency = PreferenceManager.getDefaultSharedPreferences(context).getString("currency", RecorderPayViewModel.this.resolveCurrency());
                int size = result.size();
                for (int i = 0; i < size; i++) {
                    if (Intrinsics.areEqual(((TelecardianApi.CoursesResult) result.get(i)).currency, currency)) {
                        RecorderPayViewModel.this.getSelectedCourse().setValue(Integer.valueOf(i));
                        return;
                    }
                }
            }
        });
    }

    /**
     * Throws if setRecorder has not stored model and serial. The status is stored before onLoaded
     * runs, so the service loaders can read recorderStatus from inside onLoaded.
     */
    private final void loadRecorderId(final Function0 onLoaded) {
        String model = this.recorderModel;
        String serial = null;
        if (model == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recorderModel");
            model = null;
        }
        String serialValue = this.serialNo;
        if (serialValue == null) {
            Intrinsics.throwUninitializedPropertyAccessException("serialNo");
        } else {
            serial = serialValue;
        }
        TelecardianApi.fetchRecorderStatus(model, serial, new ResultProgressCallback<TelecardianApi.RecorderStatusResult>() {
            @Override
            public void onResult(TelecardianApi.RecorderStatusResult result) {
                Intrinsics.checkNotNullParameter(result, "result");
                RecorderPayViewModel.this.recorderStatus.setValue(result);
                onLoaded.invoke();
            }
        });
    }

    /**
     * Chained requests: status, then the first service list, then the second; each later request
     * starts only from the onResult of the one before, and filterServices receives both lists
     * together.
     */
    private final void loadServicesProcessing() {
        loadRecorderId(new Function0() {
            @Override
            public final Unit invoke() {
                // validDate switches the pair from TC015 and TC016 to TC017 and TC018.
                TelecardianApi.loadServicesByCode(RecorderPayViewModel.this.validDate ? "TC017" : "TC015", new RecorderPayViewModel.ResultProgressCallback<List<? extends TelecardianApi.ServiceResult>>() {
                    @Override
                    public void onResult(final List processing) {
                        Intrinsics.checkNotNullParameter(processing, "result");
                        TelecardianApi.loadServicesByCode(RecorderPayViewModel.this.validDate ? "TC018" : "TC016", new RecorderPayViewModel.ResultProgressCallback<List<? extends TelecardianApi.ServiceResult>>() {
                            @Override
                            public void onResult(List send) {
                                Intrinsics.checkNotNullParameter(send, "resultSend");
                                RecorderPayViewModel.this.filterServices(processing, send);
                            }
                        });
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Loads the TC013 list once the status is stored and publishes it unfiltered.
     */
    private final void loadServicesSend() {
        loadRecorderId(new Function0() {
            @Override
            public final Unit invoke() {
                TelecardianApi.loadServicesByCode("TC013", new RecorderPayViewModel.ResultProgressCallback<List<? extends TelecardianApi.ServiceResult>>() {
                    @Override
                    public void onResult(List result) {
                        Intrinsics.checkNotNullParameter(result, "result");
                        RecorderPayViewModel.this.servicesData().setValue(result);
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Counts calendar-month steps from date to date2, ignoring the day: fields 1 and 2 are
     * Calendar.YEAR and the zero-based Calendar.MONTH. From month 10 of one year to month 1 of the
     * next gives 12 + (1 - 10) = 3; the result is negative when date2 is earlier.
     */
    private final int monthsBetween(Date date, Date date2) {
        Calendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTime(date);
        Calendar gregorianCalendar2 = new GregorianCalendar();
        gregorianCalendar2.setTime(date2);
        return ((gregorianCalendar2.get(1) - gregorianCalendar.get(1)) * 12) + (gregorianCalendar2.get(2) - gregorianCalendar.get(2));
    }

    /**
     * Each selected index must lie within its current list, otherwise list.get throws.
     */
    private final void updateTotal() {
        Context applicationContext = getApplication().getApplicationContext();
        TelecardianApi.CoursesResult coursesResult = null;
        Integer courseIndex = (Integer) this.selectedCourse.getValue();
        if (courseIndex != null) {
            List list = (List) coursesLiveData().getValue();
            coursesResult = list != null ? (TelecardianApi.CoursesResult) list.get(courseIndex.intValue()) : null;
        }
        Float rate = coursesResult != null ? coursesResult.rate : null;
        String currency = coursesResult != null ? coursesResult.currency : null;
        String courseId = "";
        // An absent course or id yields an empty string, so createPayItem's null check on
        // courseCode passes with an empty id.
        if (coursesResult == null || (courseId = coursesResult.id) == null) {
            courseId = "";
        }
        this.courseCode = courseId;
        // The chosen course currency is saved so the next loadCourses preselects the same
        // currency.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
        editor.putString("currency", currency);
        editor.apply();
        Integer serviceIndex = (Integer) this.selectedService.getValue();
        List serviceList = serviceIndex != null ? (List) servicesData().getValue() : null;
        TelecardianApi.ServiceResult serviceResult = serviceList != null ? (TelecardianApi.ServiceResult) serviceList.get(serviceIndex.intValue()) : null;
        Float payValue = serviceResult != null ? serviceResult.payValue : null;
        this.serviceCode = serviceResult != null ? serviceResult.id : null;
        // The total is only updated when both numbers are known, otherwise the previous text
        // stays. With rate 40.5 and payValue 2 it becomes "81.00 UAH"; Locale.ROOT keeps the dot
        // as decimal separator whatever the device language.
        if (rate != null && payValue != null) {
            MutableLiveData totalData = this.total;
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            String format = String.format(Locale.ROOT, "%.2f %s", Arrays.copyOf(new Object[]{Float.valueOf(rate.floatValue() * payValue.floatValue()), currency}, 2));
            Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
            totalData.setValue(format);
        }
        // message shows recorder_pay_message2 for TC016 or TC018 services and is cleared for any
        // other code; with no service or no code it keeps its old value.
        if (serviceResult != null && serviceResult.code != null) {
            boolean isTc016 = Intrinsics.areEqual(serviceResult.code, "TC016");
            MutableLiveData messageData = this.message;
            messageData.setValue(Intrinsics.areEqual(serviceResult.code, "TC018") | isTc016 ? applicationContext.getString(R.string.recorder_pay_message2) : "");
        }
    }

    /**
     * The first list keeps offers whose kind is at most the months remaining on the recorder, the
     * second list keeps offers whose kind exceeds it, and the joined list replaces the services
     * value.
     */
    private final void filterServices(List list, List list2) {
        Calendar calendar = Calendar.getInstance();
        // Far-past fallback used when the status lacks either date; a missing validDate makes the
        // month count strongly negative.
        calendar.set(1900, 0, 1);
        Date time = calendar.getTime();
        TelecardianApi.RecorderStatusResult recorderStatusResult = (TelecardianApi.RecorderStatusResult) this.recorderStatus.getValue();
        Date validUntil = recorderStatusResult != null ? recorderStatusResult.validDate : null;
        if (validUntil == null) {
            validUntil = time;
        }
        TelecardianApi.RecorderStatusResult recorderStatusResult2 = (TelecardianApi.RecorderStatusResult) this.recorderStatus.getValue();
        Date analysisDate = recorderStatusResult2 != null ? recorderStatusResult2.validDateAnalysis : null;
        if (analysisDate != null) {
            time = analysisDate;
        }
        Date now = Calendar.getInstance().getTime();
        // time becomes the later of now and the analysis date, so months are counted from
        // whichever comes last.
        if (!now.before(time)) {
            time = now;
        }
        Intrinsics.checkNotNullExpressionValue(time, "time");
        Intrinsics.checkNotNullExpressionValue(validUntil, "validDate");
        // E.g. 3 months left: first-list kinds 1, 3, 6 keep 1 and 3, second-list kinds 1, 6, 12
        // keep 6 and 12, giving 1, 3, 6, 12 with first-list items ahead.
        int monthsBetween = monthsBetween(time, validUntil);
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            TelecardianApi.ServiceResult serviceResult = (TelecardianApi.ServiceResult) it.next();
            if (serviceResult.kind <= monthsBetween) {
                arrayList.add(serviceResult);
            }
        }
        Iterator it2 = list2.iterator();
        while (it2.hasNext()) {
            TelecardianApi.ServiceResult serviceResult2 = (TelecardianApi.ServiceResult) it2.next();
            if (serviceResult2.kind > monthsBetween) {
                arrayList.add(serviceResult2);
            }
        }
        servicesData().setValue(arrayList);
    }

    /**
     * Uses the country of the primary locale, the first LocaleList entry on API 24 and later or
     * Configuration.locale before; an empty country or UA gives UAH, any other gives USD.
     */
    private final String resolveCurrency() {
        Context applicationContext = getApplication().getApplicationContext();
        String country = "";
        if (Build.VERSION.SDK_INT >= 24) {
            if (applicationContext != null) {
                Resources resources = applicationContext.getResources();
                Configuration configuration = resources != null ? resources.getConfiguration() : null;
                if (configuration != null) {
                    LocaleList locales = configuration.getLocales();
                    if (locales != null) {
                        Locale locale = locales.get(0);
                        if (locale != null) {
                            country = locale.getCountry();
                        }
                    }
                }
            }
        } else if (applicationContext != null) {
            Resources resources2 = applicationContext.getResources();
            Configuration configuration2 = resources2 != null ? resources2.getConfiguration() : null;
            if (configuration2 != null) {
                Locale locale2 = configuration2.locale;
                if (locale2 != null) {
                    country = locale2.getCountry();
                }
            }
        }
        return (TextUtils.isEmpty(country) || TextUtils.equals(country, "UA")) ? "UAH" : "USD";
    }

    private final MutableLiveData coursesLiveData() {
        return (MutableLiveData) this.courses.getValue();
    }

    private final MutableLiveData errorTextLiveData() {
        return (MutableLiveData) this.errorText.getValue();
    }

    public final MutableLiveData getPayItems() {
        return this.payItems;
    }

    public final MutableLiveData getSelectedService() {
        return this.selectedService;
    }

    public final MutableLiveData getProcessing() {
        return (MutableLiveData) this.processing.getValue();
    }

    /**
     * Does nothing unless the status guid, serviceCode and courseCode are all non-null; model and
     * serial must be set, and the description fills recorder_pay_message with "model #serial".
     */
    public final void createPayItem() {
        Context applicationContext = getApplication().getApplicationContext();
        TelecardianApi.RecorderStatusResult recorderStatusResult = (TelecardianApi.RecorderStatusResult) this.recorderStatus.getValue();
        String guid = recorderStatusResult != null ? recorderStatusResult.guid : null;
        if (guid != null) {
            String serviceId = this.serviceCode;
            if (serviceId != null) {
                String courseId = this.courseCode;
                if (courseId != null) {
                    MutableLiveData payItemsData = this.payItems;
                    String model = this.recorderModel;
                    if (model == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("recorderModel");
                        model = null;
                    }
                    String serial = this.serialNo;
                    if (serial == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("serialNo");
                        serial = null;
                    }
                    String string = applicationContext.getString(R.string.recorder_pay_message, model + " #" + serial);
                    Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.stri…ecorderModel #$serialNo\")");
                    payItemsData.setValue(new PayItem(guid, serviceId, courseId, string));
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * index must be within the loaded courses; selectedCourse is set before updateTotal because
     * updateTotal reads it back.
     */
    public final void selectCourse(int index) {
        String courseId;
        List list = (List) coursesLiveData().getValue();
        TelecardianApi.CoursesResult coursesResult = list != null ? (TelecardianApi.CoursesResult) list.get(index) : null;
        if (coursesResult != null) {
            courseId = coursesResult.id;
        } else {
            courseId = null;
        }
        this.courseCode = courseId;
        this.selectedCourse.setValue(Integer.valueOf(index));
        updateTotal();
    }

    public final void selectService(int index) {
        String serviceId;
        // Set before the lookup and updateTotal, because updateTotal reads selectedService back to
        // find the service.
        this.selectedService.setValue(Integer.valueOf(index));
        List list = (List) servicesData().getValue();
        TelecardianApi.ServiceResult serviceResult = list != null ? (TelecardianApi.ServiceResult) list.get(index) : null;
        if (serviceResult != null) {
            serviceId = serviceResult.id;
        } else {
            serviceId = null;
        }
        this.serviceCode = serviceId;
        updateTotal();
    }

    public final MutableLiveData getTotal() {
        return this.total;
    }

    public final MutableLiveData getMessage() {
        return this.message;
    }

    public final MutableLiveData getCourses() {
        return coursesLiveData();
    }

    /**
     * Must run before anything reads the services; the returned LiveData is the services list, and
     * the first call starts its loading with the values stored here.
     */
    public final MutableLiveData setRecorder(String model, String serialNo, boolean processingMode) {
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(serialNo, "serialNo");
        this.recorderModel = model;
        this.serialNo = serialNo;
        this.processingMode = processingMode;
        this.validDate = DeviceValidDate.isAnalysisSupported(model);
        return servicesData();
    }

    public final MutableLiveData getSelectedCourse() {
        return this.selectedCourse;
    }
}

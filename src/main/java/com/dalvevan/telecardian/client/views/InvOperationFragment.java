/*
 * Drives the recorder study screen. It inflates a bound layout, observes LiveData from a view
 * model shared with the host activity, and renders study parameters, the cable, status text and
 * file-transfer progress. Tapping the grid copies the current Parameters into Intent extras and
 * starts InvActivity through an activity-result launcher. An OK result is written back into the
 * same Parameters objects and handed to the view model's send methods. Tapping the progress bar,
 * or a sync request from the view model, opens FilesSyncActivity. The binding exists only between
 * onCreateView and onDestroyView, and a main-looper Handler re-runs the status text while a study
 * is being prepared.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.LiveData;

import androidx.activity.result.contract.ActivityResultContracts;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.databinding.FragmentInvOperationBinding;
import com.dalvevan.telecardian.client.models.Cable;
import com.dalvevan.telecardian.client.models.DeviceSettings;
import com.dalvevan.telecardian.client.models.EcgConfiguration;
import com.dalvevan.telecardian.client.models.InvParams;
import com.dalvevan.telecardian.client.models.Parameters;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.ProgressInfo;
import com.dalvevan.telecardian.client.models.RecorderInfo;
import com.dalvevan.telecardian.client.models.SyncFileInfo;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.views.ui.main.InvOperationModel;
import com.dalvevan.utils.FileUtils;

import kotlin.Lazy;
import kotlin.Unit;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class InvOperationFragment extends Fragment {
    public static final Companion Companion = new Companion(null);
    /**
     * Logging tag.
     */
    public static final String TAG;
    /**
     * Resolved on the first getValue, not at construction. The store, extras and factory all come
     * from requireActivity(), so the InvOperationModel lives in the activity's ViewModelStore and
     * is the instance any other user of that store gets. First access before the fragment is
     * attached throws.
     */
    private final Lazy viewModelDelegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(InvOperationModel.class), new ViewModelStoreProducer(this), new CreationExtrasProducer(null, this), new ViewModelFactoryProducer(this));
    /**
     * Registered in the constructor because AndroidX requires registerForActivityResult before the
     * fragment reaches CREATED. Results are routed to handleSettingsResult.
     */
    private final ActivityResultLauncher settingsLauncher;

    /**
     * Bound to the main looper, so delayed status refreshes run on the UI thread where views may
     * be touched. updateStatusText also clears its queue before posting.
     */
    private final Handler mainHandler;

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * exists.
     */
    private FragmentInvOperationBinding binding;

    /**
     * Has no members of its own; the public constructor takes an unused marker and delegates to
     * the private one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    static {
        // The tag is the plain class name, computed once when the class loads.
        String simpleName = InvOperationFragment.class.getSimpleName();
        Intrinsics.checkNotNullExpressionValue(simpleName, "InvOperationFragment::class.java.simpleName");
        TAG = simpleName;
    }

    public InvOperationFragment() {
        // The lambda passes this fragment to the static handler, so the result reaches the current
        // view model when it arrives.
        ActivityResultLauncher launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleSettingsResult(this, (ActivityResult) result));
        Intrinsics.checkNotNullExpressionValue(launcher, "registerForActivityResul\u2026}\n            }\n        }");
        this.settingsLauncher = launcher;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Goes through the lazy delegate on every call. The first call fetches or creates the model,
     * and later calls return the cached instance.
     */
    private final InvOperationModel getViewModel() {
        return (InvOperationModel) this.viewModelDelegate.getValue();
    }

    /**
     * Starts FilesSyncActivity with no extras and expects no result.
     */
    private final void openFilesSync() {
        startActivity(new Intent(requireContext(), FilesSyncActivity.class));
    }

    /**
     * Throws when called outside the onCreateView to onDestroyView window, for example from a
     * callback that runs after the view is gone.
     */
    private final FragmentInvOperationBinding getBinding() {
        FragmentInvOperationBinding fragmentInvOperationBinding = this.binding;
        Intrinsics.checkNotNull(fragmentInvOperationBinding);
        return fragmentInvOperationBinding;
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        this.binding = FragmentInvOperationBinding.inflate(inflater, container, false);
        // A plain click opens the study settings. The same grid is also registered for the
        // long-press menu built in onCreateContextMenu.
        getBinding().gridLayout.setOnClickListener(view -> handleStudyClick(this, view));
        registerForContextMenu(getBinding().gridLayout);
        getBinding().progressBar.setOnClickListener(view -> handleSyncClick(this, view));
        // The observers below use getViewLifecycleOwner rather than the fragment. They are removed
        // when the view is destroyed and added afresh on the next onCreateView, so they do not
        // pile up.
        LiveData<Parameters> parameters = getViewModel().getParameters();
        final class ParametersCallback extends Lambda implements Function1 {
            ParametersCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                update((Parameters) o);
                return Unit.INSTANCE;
            }

            public final void update(Parameters latestParameters) {
                // Runs on the main thread for each Parameters emission, including the current
                // value delivered when the view becomes active.
                InvOperationFragment.this.showParameters(latestParameters);
            }
        }
        final ParametersCallback parametersCallback = new ParametersCallback();
        // Wrapped in ObserverAdapter so the function can be registered as an Observer tied to the
        // view lifecycle.
        parameters.observe(getViewLifecycleOwner(), new ObserverAdapter(parametersCallback));
        // The event payload is ignored; any emission shows the cable-not-connected toast.
        getViewModel().getEcgCableNotConnectedEvent().observe(getViewLifecycleOwner(), obj -> showSyncError(this, obj));
        LiveData<ProgressInfo> progressInfo = getViewModel().getProgressInfo();
        final class ProgressCallback extends Lambda implements Function1 {
            ProgressCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                update((ProgressInfo) o);
                return Unit.INSTANCE;
            }

            /**
             * Any progress update makes the bar and remaining-file count visible, even if
             * FileReceiveCallback hid them. Primary progress is used as given, and secondary
             * progress is the position inside the current file as a percentage.
             */
            public final void update(ProgressInfo latestProgress) {
                InvOperationFragment.this.getBinding().progressBar.setVisibility(View.VISIBLE);
                InvOperationFragment.this.getBinding().textViewThird.setVisibility(View.VISIBLE);
                InvOperationFragment.this.getBinding().progressBar.setProgress(latestProgress.progress);
                SyncFileInfo syncFileInfo = latestProgress.fileInfo;
                // The product is computed in long to avoid int overflow on large files, and a size
                // of 0 or less yields 0 instead of a division by zero. Example: pos 512 and size
                // 2048 give 51200 / 2048 = 25.
                InvOperationFragment.this.getBinding().progressBar.setSecondaryProgress(syncFileInfo.size > 0 ? (int) ((syncFileInfo.pos * 100L) / syncFileInfo.size) : 0);
                // Shows the files still to come. For example, filesCount 10 with filePos 3
                // displays 7.
                InvOperationFragment.this.getBinding().textViewThird.setText(FileUtils.formatInt(latestProgress.filesCount - latestProgress.filePos));
            }
        }
        final ProgressCallback progressCallback = new ProgressCallback();
        progressInfo.observe(getViewLifecycleOwner(), new ObserverAdapter(progressCallback));
        // Raw LiveData, so values arrive as Object and are cast to Boolean in the callback.
        LiveData liveData = getViewModel().getFileReceive();
        final class FileReceiveCallback extends Lambda implements Function1 {
            FileReceiveCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                toggle((Boolean) o);
                return Unit.INSTANCE;
            }

            /**
             * A null value fails the not-null check and throws. True shows the progress bar and
             * counter, and false removes both from the layout with GONE.
             */
            public final void toggle(Boolean bool) {
                View progressBar = InvOperationFragment.this.getBinding().progressBar;
                Intrinsics.checkNotNullExpressionValue(bool, "it");
                progressBar.setVisibility(bool.booleanValue() ? View.VISIBLE : View.GONE);
                InvOperationFragment.this.getBinding().textViewThird.setVisibility(bool.booleanValue() ? View.VISIBLE : View.GONE);
            }
        }
        final FileReceiveCallback fileReceiveCallback = new FileReceiveCallback();
        liveData.observe(getViewLifecycleOwner(), new ObserverAdapter(fileReceiveCallback));
        // Any sync request from the view model opens the file sync screen, just as a tap on the
        // progress bar does.
        getViewModel().getRequestSyncPatientInfo().observe(getViewLifecycleOwner(), obj -> handleSyncRequest(this, obj));
        LiveData<PatientInfo> patientChangeRequest = getViewModel().getPatientChangeRequest();
        final class PatientChangeCallback extends Lambda implements Function1 {
            PatientChangeCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                showPatientDialog((PatientInfo) o);
                return Unit.INSTANCE;
            }

            /**
             * Asks for confirmation before the patient is switched. Only OK forwards the
             * PatientInfo to the view model; Cancel just closes the dialog.
             */
            public final void showPatientDialog(final PatientInfo patientInfo) {
                new AlertDialog.Builder(InvOperationFragment.this.requireContext()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(InvOperationFragment.this.getString(R.string.confirm_patient_change))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> confirmPatient(InvOperationFragment.this, patientInfo, dialog, which))
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> dismissDialog(dialog, which)).show();
            }

            /**
             * Dismisses first, then sends the info captured from the emission that opened this
             * dialog.
             */
            private void confirmPatient(InvOperationFragment fragment, PatientInfo info, DialogInterface dialog, int which) {
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
                fragment.getViewModel().sendPatientInfo(info);
            }

            private void dismissDialog(DialogInterface dialog, int which) {
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                dialog.dismiss();
            }
        }
        final PatientChangeCallback patientChangeCallback = new PatientChangeCallback();
        patientChangeRequest.observe(getViewLifecycleOwner(), new ObserverAdapter(patientChangeCallback));
        LinearLayout linearLayoutRoot = getBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(linearLayoutRoot, "binding.root");
        return linearLayoutRoot;
    }

    /**
     * Opens the study settings screen. It needs Parameters with both invParams and recorderInfo;
     * otherwise it shows the not-connected toast, and a recorder without study support gets its
     * own toast. After these checks, the recorderInfo and invParams ternaries always take the
     * non-null branch. ecgConfiguration and deviceSettings can still be null, and their keys are
     * then put with null values.
     */
    private static final void handleStudyClick(InvOperationFragment fragment, View v) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // Reads the latest value synchronously; it is null until the view model has set one.
        Parameters parameters = (Parameters) fragment.getViewModel().getParameters().getValue();
        if ((parameters != null ? parameters.invParams : null) == null || parameters.recorderInfo == null) {
            AppUtils.showToast(fragment.getActivity(), fragment.getString(R.string.recorder_not_connected));
            return;
        }
        if (!parameters.recorderInfo.getSupportedStudy()) {
            AppUtils.showToast(fragment.getActivity(), fragment.getString(R.string.study_not_supported));
            return;
        }
        // The editable extras are read back under the same keys by handleSettingsResult.
        Intent intent = new Intent(fragment.requireContext(), (Class<?>) InvActivity.class);
        // Capability keys are only sent and never read back: model, supported cables, default
        // cable, compression support, preliminary-duration support and charging.
        intent.putExtra("RECORDER_MODEL", parameters.recorderInfo != null ? Integer.valueOf(parameters.recorderInfo.getModeId()) : null);
        intent.putExtra("SUPPORTED_CABLES", parameters.recorderInfo != null ? parameters.recorderInfo.getSupportedCables() : null);
        intent.putExtra("DEF_CABLE", parameters.recorderInfo != null ? Integer.valueOf(parameters.recorderInfo.getDefStudyCable()) : null);
        intent.putExtra("CABLE", parameters.ecgConfiguration != null ? Integer.valueOf(parameters.ecgConfiguration.cableCode) : null);
        intent.putExtra("COMPRESS_ECG", parameters.ecgConfiguration != null ? Boolean.valueOf(parameters.ecgConfiguration.compressEcg) : null);
        intent.putExtra("COMPRESS_ECG_ENABLE", parameters.recorderInfo != null ? Boolean.valueOf(parameters.recorderInfo.getCompressEcgSupport()) : null);
        // Record length is sent as recordDuration() and stored back through setExamDuration, not
        // through a plain field.
        intent.putExtra("RECORD_LENGTH", parameters.ecgConfiguration != null ? Integer.valueOf(parameters.ecgConfiguration.recordDuration()) : null);
        InvParams invParams = parameters.invParams;
        intent.putExtra("STUDY_START_TIME", invParams != null ? invParams.invStartDate : null);
        InvParams invParams2 = parameters.invParams;
        intent.putExtra("STUDY_DURATION", invParams2 != null ? Integer.valueOf(invParams2.invDuration) : null);
        InvParams invParams3 = parameters.invParams;
        intent.putExtra("PRELIMINARY_DURATION", invParams3 != null ? Integer.valueOf(invParams3.preliminaryDuration) : null);
        intent.putExtra("SUPPORT_PRELIMINARY_DURATION", parameters.recorderInfo != null ? Boolean.valueOf(parameters.recorderInfo.getSupportedStudyLoop()) : null);
        InvParams invParams4 = parameters.invParams;
        intent.putExtra("SCHEDULE_ENABLE", invParams4 != null ? Boolean.valueOf(invParams4.scheduleEnable) : null);
        InvParams invParams5 = parameters.invParams;
        intent.putExtra("SCHEDULE_TABLE", invParams5 != null ? invParams5.scheduleTable : null);
        InvParams invParams6 = parameters.invParams;
        intent.putExtra("ALARMS_ENABLE", invParams6 != null ? Boolean.valueOf(invParams6.alarmsEnable) : null);
        InvParams invParams7 = parameters.invParams;
        intent.putExtra("TACHY_ENABLE", invParams7 != null ? Boolean.valueOf(invParams7.tachyEnable) : null);
        InvParams invParams8 = parameters.invParams;
        intent.putExtra("TACHY_VALUE", invParams8 != null ? Integer.valueOf(invParams8.tachyThreshold) : null);
        InvParams invParams9 = parameters.invParams;
        intent.putExtra("BRADY_ENABLE", invParams9 != null ? Boolean.valueOf(invParams9.bradyEnable) : null);
        InvParams invParams10 = parameters.invParams;
        intent.putExtra("BRADY_VALUE", invParams10 != null ? Integer.valueOf(invParams10.bradyThreshold) : null);
        InvParams invParams11 = parameters.invParams;
        intent.putExtra("ARRHYTHMIA_ENABLE", invParams11 != null ? Boolean.valueOf(invParams11.arrhythmiaEnable) : null);
        InvParams invParams12 = parameters.invParams;
        intent.putExtra("ARRHYTHMIA_RR_BIAS", invParams12 != null ? Integer.valueOf(invParams12.arrhythmiaThreshold) : null);
        InvParams invParams13 = parameters.invParams;
        intent.putExtra("PAUSE_ENABLE", invParams13 != null ? Boolean.valueOf(invParams13.pauseEnable) : null);
        InvParams invParams14 = parameters.invParams;
        intent.putExtra("PAUSE_VALUE_MIN", invParams14 != null ? Integer.valueOf(invParams14.pauseMin) : null);
        InvParams invParams15 = parameters.invParams;
        intent.putExtra("PAUSE_VALUE_MAX", invParams15 != null ? Integer.valueOf(invParams15.pauseMax) : null);
        InvParams invParams16 = parameters.invParams;
        intent.putExtra("NO_SIGNAL_ENABLE", invParams16 != null ? Boolean.valueOf(invParams16.noSignalEnable) : null);
        InvParams invParams17 = parameters.invParams;
        intent.putExtra("GUARD_INTERVAL", invParams17 != null ? Integer.valueOf(invParams17.guardInterval) : null);
        // beep is an int flag, and only the value 1 counts as sound on. handleSettingsResult
        // writes back 1 or 0.
        intent.putExtra("EVENTS_SOUND", parameters.deviceSettings != null ? Boolean.valueOf(parameters.deviceSettings.beep == 1) : null);
        intent.putExtra("EVENTS_SOUND_NIGHT", parameters.deviceSettings != null ? Boolean.valueOf(parameters.deviceSettings.beepPassive) : null);
        intent.putExtra("START_PASSIVE_HOUR", parameters.deviceSettings != null ? Integer.valueOf(parameters.deviceSettings.passiveStartHour) : null);
        intent.putExtra("START_PASSIVE_MIN", parameters.deviceSettings != null ? Integer.valueOf(parameters.deviceSettings.passiveStartMin) : null);
        intent.putExtra("END_PASSIVE_HOUR", parameters.deviceSettings != null ? Integer.valueOf(parameters.deviceSettings.passiveEndHour) : null);
        intent.putExtra("END_PASSIVE_MIN", parameters.deviceSettings != null ? Integer.valueOf(parameters.deviceSettings.passiveEndMin) : null);
        intent.putExtra("AUTO_UPLOAD_TC", parameters.ecgConfiguration != null ? Boolean.valueOf(parameters.ecgConfiguration.autoSendTc) : null);
        intent.putExtra("AUTO_UPLOAD_DRIVE", parameters.ecgConfiguration != null ? Boolean.valueOf(parameters.ecgConfiguration.autoSendDrive) : null);
        intent.putExtra("AUTO_UPLOAD_EMAIL", parameters.ecgConfiguration != null ? Boolean.valueOf(parameters.ecgConfiguration.autoSendEmail) : null);
        intent.putExtra("UPLOAD_EMAIL_ADDRESS", fragment.getViewModel().getAppVersionText());
        intent.putExtra("RECEIVE_CARDIOLYSE_RESULT", fragment.getViewModel().isReceiveCardiolyseResult());
        intent.putExtra("AUTO_UPLOAD_CARDIOLYSE", parameters.ecgConfiguration != null ? Boolean.valueOf(parameters.ecgConfiguration.autoSendCardiolyse) : null);
        // getValue may be null here; the value is passed as a Serializable extra either way.
        intent.putExtra("CHARGING", (Serializable) fragment.getViewModel().getBatteryStatus().getValue());
        // The chosen values come back through handleSettingsResult.
        fragment.settingsLauncher.launch(intent);
    }

    /**
     * Applies the settings returned by InvActivity. A result other than RESULT_OK, a missing
     * Intent, missing extras or a null current Parameters value changes nothing.
     */
    private static final void handleSettingsResult(InvOperationFragment fragment, ActivityResult result) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            Bundle extras = intent != null ? intent.getExtras() : null;
            if (extras != null) {
                // The current Parameters objects are edited in place, and this method posts no new
                // LiveData value itself.
                Parameters parameters = (Parameters) fragment.getViewModel().getParameters().getValue();
                if (parameters == null) {
                    return;
                }
                // Each field is guarded on its own, so a null ecgConfiguration, invParams or
                // deviceSettings just skips its keys. A missing int or boolean key reads as 0 or
                // false from the Bundle and overwrites the field with that default.
                if (parameters.ecgConfiguration != null) {
                    parameters.ecgConfiguration.cableCode = extras.getInt("CABLE");
                }
                if (parameters.ecgConfiguration != null) {
                    parameters.ecgConfiguration.compressEcg = extras.getBoolean("COMPRESS_ECG");
                }
                if (parameters.ecgConfiguration != null) {
                    parameters.ecgConfiguration.setExamDuration(extras.getInt("RECORD_LENGTH"));
                }
                if (parameters.ecgConfiguration != null) {
                    // Set to this fixed value on every accepted result; it is not read from the
                    // extras.
                    parameters.ecgConfiguration.measFreq = 250;
                }
                InvParams invParams = parameters.invParams;
                if (invParams != null) {
                    // A missing key gives null, which the cast accepts, so invStartDate becomes
                    // null.
                    invParams.invStartDate = (Date) extras.getSerializable("STUDY_START_TIME");
                }
                InvParams invParams2 = parameters.invParams;
                if (invParams2 != null) {
                    invParams2.invDuration = extras.getInt("STUDY_DURATION");
                }
                InvParams invParams3 = parameters.invParams;
                if (invParams3 != null) {
                    invParams3.preliminaryDuration = extras.getInt("PRELIMINARY_DURATION");
                }
                InvParams invParams4 = parameters.invParams;
                if (invParams4 != null) {
                    invParams4.scheduleEnable = extras.getBoolean("SCHEDULE_ENABLE");
                }
                InvParams invParams5 = parameters.invParams;
                if (invParams5 != null) {
                    // A missing key stores null in scheduleTable.
                    invParams5.scheduleTable = extras.getByteArray("SCHEDULE_TABLE");
                }
                InvParams invParams6 = parameters.invParams;
                if (invParams6 != null) {
                    invParams6.alarmsEnable = extras.getBoolean("ALARMS_ENABLE");
                }
                InvParams invParams7 = parameters.invParams;
                if (invParams7 != null) {
                    invParams7.tachyEnable = extras.getBoolean("TACHY_ENABLE");
                }
                InvParams invParams8 = parameters.invParams;
                if (invParams8 != null) {
                    invParams8.tachyThreshold = extras.getInt("TACHY_VALUE");
                }
                InvParams invParams9 = parameters.invParams;
                if (invParams9 != null) {
                    invParams9.bradyEnable = extras.getBoolean("BRADY_ENABLE");
                }
                InvParams invParams10 = parameters.invParams;
                if (invParams10 != null) {
                    invParams10.bradyThreshold = extras.getInt("BRADY_VALUE");
                }
                InvParams invParams11 = parameters.invParams;
                if (invParams11 != null) {
                    invParams11.arrhythmiaEnable = extras.getBoolean("ARRHYTHMIA_ENABLE");
                }
                InvParams invParams12 = parameters.invParams;
                if (invParams12 != null) {
                    invParams12.arrhythmiaThreshold = extras.getInt("ARRHYTHMIA_RR_BIAS");
                }
                InvParams invParams13 = parameters.invParams;
                if (invParams13 != null) {
                    invParams13.pauseEnable = extras.getBoolean("PAUSE_ENABLE");
                }
                InvParams invParams14 = parameters.invParams;
                if (invParams14 != null) {
                    invParams14.pauseMin = extras.getInt("PAUSE_VALUE_MIN");
                }
                InvParams invParams15 = parameters.invParams;
                if (invParams15 != null) {
                    invParams15.pauseMax = extras.getInt("PAUSE_VALUE_MAX");
                }
                InvParams invParams16 = parameters.invParams;
                if (invParams16 != null) {
                    invParams16.noSignalEnable = extras.getBoolean("NO_SIGNAL_ENABLE");
                }
                InvParams invParams17 = parameters.invParams;
                if (invParams17 != null) {
                    // Fixed value set on every accepted result; it is not read from the extras.
                    invParams17.noSignalThreshold = 10;
                }
                InvParams invParams18 = parameters.invParams;
                if (invParams18 != null) {
                    invParams18.guardInterval = extras.getInt("GUARD_INTERVAL");
                }
                DeviceSettings deviceSettings = parameters.deviceSettings;
                if (deviceSettings != null) {
                    // Turns the boolean back into the int flag: true becomes 1 and false becomes
                    // 0.
                    deviceSettings.beep = extras.getBoolean("EVENTS_SOUND") ? 1 : 0;
                }
                DeviceSettings deviceSettings2 = parameters.deviceSettings;
                if (deviceSettings2 != null) {
                    deviceSettings2.beepPassive = extras.getBoolean("EVENTS_SOUND_NIGHT");
                }
                DeviceSettings deviceSettings3 = parameters.deviceSettings;
                if (deviceSettings3 != null) {
                    deviceSettings3.passiveStartHour = extras.getInt("START_PASSIVE_HOUR");
                }
                DeviceSettings deviceSettings4 = parameters.deviceSettings;
                if (deviceSettings4 != null) {
                    deviceSettings4.passiveStartMin = extras.getInt("START_PASSIVE_MIN");
                }
                DeviceSettings deviceSettings5 = parameters.deviceSettings;
                if (deviceSettings5 != null) {
                    deviceSettings5.passiveEndHour = extras.getInt("END_PASSIVE_HOUR");
                }
                DeviceSettings deviceSettings6 = parameters.deviceSettings;
                if (deviceSettings6 != null) {
                    deviceSettings6.passiveEndMin = extras.getInt("END_PASSIVE_MIN");
                }
                if (parameters.ecgConfiguration != null) {
                    // Unlike the keys above, the auto-upload flags fall back to their current
                    // values when absent, so a result without them leaves them unchanged.
                    parameters.ecgConfiguration.autoSendTc = extras.getBoolean("AUTO_UPLOAD_TC", parameters.ecgConfiguration != null ? parameters.ecgConfiguration.autoSendTc : false);
                }
                if (parameters.ecgConfiguration != null) {
                    parameters.ecgConfiguration.autoSendDrive = extras.getBoolean("AUTO_UPLOAD_DRIVE", parameters.ecgConfiguration != null ? parameters.ecgConfiguration.autoSendDrive : false);
                }
                if (parameters.ecgConfiguration != null) {
                    parameters.ecgConfiguration.autoSendEmail = extras.getBoolean("AUTO_UPLOAD_EMAIL", parameters.ecgConfiguration != null ? parameters.ecgConfiguration.autoSendEmail : false);
                }
                if (parameters.ecgConfiguration != null) {
                    parameters.ecgConfiguration.autoSendCardiolyse = extras.getBoolean("AUTO_UPLOAD_CARDIOLYSE", parameters.ecgConfiguration != null ? parameters.ecgConfiguration.autoSendCardiolyse : false);
                }
                // These two settings live in the view model rather than in Parameters. A missing
                // address becomes an empty string, and a missing flag falls back to the app's
                // resource default.
                fragment.getViewModel().setSendEmailAddress(extras.getString("UPLOAD_EMAIL_ADDRESS", ""));
                fragment.getViewModel().setReceiveCardiolyseResult(extras.getBoolean("RECEIVE_CARDIOLYSE_RESULT", fragment.getResources().getBoolean(R.bool.receive_cardiolyse_result_default)));
                // Device settings are sent only when present. The ECG configuration and study
                // parameters are then sent in that order on every accepted result.
                if (parameters.deviceSettings != null) {
                    fragment.getViewModel().sendDeviceSettings(parameters.deviceSettings);
                }
                fragment.getViewModel().sendEcgConfiguration(parameters.ecgConfiguration);
                fragment.getViewModel().sendInvParams(parameters.invParams);
            }
        }
    }

    private static final void handleSyncClick(InvOperationFragment fragment, View v) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.openFilesSync();
    }

    private static final void showSyncError(InvOperationFragment fragment, Object obj) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        AppUtils.showToast(fragment.requireContext(), fragment.getString(R.string.ecg_cable_not_connected));
    }

    private static final void handleSyncRequest(InvOperationFragment fragment, Object obj) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.openFilesSync();
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        Log.e(TAG, "onDestroyView unbindDeviceService");
        // Dropping the binding lets the old view hierarchy be collected. The view-lifecycle
        // LiveData observers stop at the same point.
        this.binding = null;
        super.onDestroyView();
    }

    /**
     * Builds the menu for the grid registered in onCreateView. Inflation uses the host activity's
     * MenuInflater and is skipped when the fragment has no activity.
     */
    @Override // androidx.fragment.app.Fragment
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(v, "v");
        super.onCreateContextMenu(menu, v, menuInfo);
        Activity activity = getActivity();
        MenuInflater menuInflater = activity != null ? activity.getMenuInflater() : null;
        if (menuInflater != null) {
            menuInflater.inflate(R.menu.menu_recorder_operation, menu);
        }
    }

    /**
     * Renders a Parameters value, which may be null. It returns at once when the fragment is not
     * added, so the binding is not touched then.
     */
    private final void showParameters(Parameters parameters) {
        RecorderInfo recorderInfo;
        if (!(isAdded())) {
            return;
        }
        updateStatusText(parameters);
        // The cable comes from CABLES_MAP by cableCode. With no configuration, or when the lookup
        // finds nothing, it stays null, the label is empty and cableView receives null.
        Cable cable = null;
        EcgConfiguration ecgConfiguration = parameters != null ? parameters.ecgConfiguration : null;
        if (ecgConfiguration != null) {
            int cableCode = ecgConfiguration.cableCode;
            cable = (Cable) Cable.CABLES_MAP.get(cableCode);
        }
        TextView second = getBinding().textViewSecond;
        String string = cable != null ? cable.toString() : null;
        if (string == null) {
            string = "";
        }
        second.setText(string);
        // The mode id falls back to 0 when Parameters or its recorderInfo is missing.
        getBinding().cableView.showCable(cable, (parameters == null || (recorderInfo = parameters.recorderInfo) == null) ? 0 : recorderInfo.getModeId());
        TextView textView5 = getBinding().textView5;
        EcgConfiguration ecgConfiguration2 = parameters != null ? parameters.ecgConfiguration : null;
        String str = "";
        if (ecgConfiguration2 != null) {
            InvParams invParams = parameters.invParams;
            if (invParams != null) {
                // Shows the preliminary duration and the remainder of the record.
                // preliminaryDuration 30 with recordDuration() 120 gives "30/90" followed by the
                // seconds unit string. Locale.ROOT keeps the digits ASCII whatever the device
                // language. Both ecgConfiguration and invParams are required; otherwise the text
                // is empty.
                String format = String.format(Locale.ROOT, "%d/%d %s", Arrays.copyOf(new Object[]{Integer.valueOf(invParams.preliminaryDuration), Integer.valueOf(parameters.ecgConfiguration.recordDuration() - parameters.invParams.preliminaryDuration), getString(R.string.unit_seconds)}, 3));
                Intrinsics.checkNotNullExpressionValue(format, "format(locale, format, *args)");
                str = format;
            }
        }
        textView5.setText(str);
    }

    /**
     * With no Parameters or no invParams, result stays null and the status line is cleared. When
     * invParams exists but the fragment is detached, result is still set, so the view is left
     * untouched.
     */
    private final void updateStatusText(final Parameters parameters) {
        String text;
        Object result = null;
        if (parameters != null) {
            InvParams invParams = parameters.invParams;
            if (invParams != null) {
                // The end time is invStartDate advanced by invDuration. Only the running branch
                // shows it, as a medium date with a short time.
                DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(invParams.invStartDate);
                calendar.add(13, invParams.invDuration);
                Date time = calendar.getTime();
                // Text is written only while the fragment is attached to an activity.
                if (getActivity() != null && isAdded()) {
                    TextView textView8 = getBinding().textView8;
                    // Preparing is checked before running, so a state that reports both shows as
                    // preparing. In this branch all pending mainHandler callbacks are removed
                    // first, so at most one refresh is queued. This method then runs again with
                    // the same Parameters after 5000 ms; the other branches post nothing.
                    if (invParams.isRecordingPrepare()) {
                        this.mainHandler.removeCallbacksAndMessages(null);
                        this.mainHandler.postDelayed(() -> refreshStatusLater(this, parameters), 5000L);
                        Context context = getContext();
                        text = context != null ? context.getString(R.string.study_preparing) : null;
                    } else if (invParams.isRecorderOnStudy()) {
                        Context context = getContext();
                        text = context != null ? context.getString(R.string.study_running_until, dateTimeInstance.format(time)) : null;
                    } else {
                        Context context = getContext();
                        text = context != null ? context.getString(R.string.study_not_running) : null;
                    }
                    textView8.setText(text);
                }
                result = Unit.INSTANCE;
            }
        }
        if (result == null) {
            getBinding().textView8.setText("");
        }
    }

    /**
     * Runs on the main thread after the delay and repeats the status update with the Parameters
     * captured when it was posted.
     */
    private static final void refreshStatusLater(InvOperationFragment fragment, Parameters parameters) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        fragment.updateStatusText(parameters);
    }
}

/*
 * Decides whether a recorder, named by model and serial number, is still paid for recording and
 * for record analysis, and asks the user to pay when it is not. Server answers from TelecardianApi
 * are saved in a preferences file under keys built from model plus serial number. computeStatus
 * turns a saved or fresh result into two codes (0 unknown, 1 valid, 2 expired or not available).
 * checkValidDateAndPrompt reads the saved status first, fetches with a progress dialog if needed,
 * then showPayRequestDialog reports -1 or shows PayRequestDialog, whose button presses come back
 * through PayRequestListener to onNoticeDialogResult.
 */
package com.dalvevan.telecardian.client.controllers.telecardian;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.utils.Cancelable;
import com.dalvevan.telecardian.client.views.PayRequestDialog;
import com.dalvevan.telecardian.client.views.RecorderPayActivity;
import com.dalvevan.utils.ProgressCallback2;
import com.dalvevan.utils.ResultCallback;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * класс для проверки валидности рекордера по серийному номеру и модели индефикации и запроса на продление
 */

public class DeviceValidDate {

    /**
     * Pair of codes built by computeStatus; callers compare the field they need with 1, and the
     * pay prompt treats 0 and 2 the same way.
     */
    public static class DeviceValidStatus {
        /** действительность записи: 0 - не проверен, 1 - действителен, 2 - срок истёк */
        public int validity;
        /** действительность расшифровки записи: 0 - не проверен, 1 - действителен, 2 - не действителен */
        public int analysis;
        public DeviceValidStatus(int validity, int analysis) {
            this.validity = validity;
            this.analysis = analysis;
        }
    }

    private static final String TAG = DeviceValidDate.class.getSimpleName();

    /**
     * Интерфейс для получения коллбэка при проверке статуса
     */
    public interface OnValidDateCheckListener {
        /**
         * Receives -1 when the checked status is valid, 0 when the pay dialog is closed with any
         * button other than positive, and 101 when positive is pressed but the pay screen is not
         * opened.
         */
        void onResult(int res);
    }

    /** Интерфейс для получения статуса проверки */
    public interface CheckDeviceValidDateStatusCallback {
        /**
         * Called once the chain of requests ends, with a status computed from the last answer, or
         * from saved data when the server gave none.
         */
        void onStatus(DeviceValidStatus status);
    }

    private static String getTag() {
        return TAG;
    }

    /**
     * Returns true for a null or empty model and for every model except the three listed;
     * buildValidDateMessage uses it to choose between two message resources.
     */
    public static boolean isAnalysisSupported (String model){
        if (TextUtils.isEmpty(model)){
            return true;
        }
        switch (model) {
            case "DC06000.33":
            case "DC06000.34":
            case "DC06000.60":
                return false;
        }
        return true;
    }

    /**
     * Проверка статуса валидности на сервере
     * @param context Контекст для доступа к SharedPreferences
     * @param model модель рекордера
     * @param serialNo серийный номер рекордера
     * @param callback коллбэк с результатом
     */
    public static void checkDeviceValidDateStatus(final Context context, final String model, final String serialNo, final CheckDeviceValidDateStatusCallback callback) {
        // The first request asks for the full status; each answer is both kept in mResult and
        // saved, so a later getDeviceValidStatus call without network sees it.
        TelecardianApi.fetchRecorderStatus(model, serialNo, new ResultCallback<TelecardianApi.RecorderStatusResult>(context) {
            private TelecardianApi.RecorderStatusResult mResult;

            @Override
            public void onResult(TelecardianApi.RecorderStatusResult result) {
                setResult(result);
            }

            @Override
            public void onFinished() {
                if (mResult == null) {
                    Log.e(getTag(), "mResult == null");
                    // нет ответа сервера - используется сохранённый статус
                    callback.onStatus(getDeviceValidStatus(context, model, serialNo));
                } else if (mResult.validDate == null || mResult.validDateAnalysis == null) {
                    // The follow-up callbacks write their answer into this mResult, so a step that
                    // gets no answer goes on with the last answer received.
                    Log.e(getTag(), "checkDeviceValidDateStatus mResult.validDate == null");
                    // Declared before c because c's onFinished hands over to it when the analysis
                    // date is still missing; as the last step, its onFinished reports
                    // computeStatus on whatever mResult holds.
                    ResultCallback<TelecardianApi.RecorderStatusResult> cAnalysis = new ResultCallback<TelecardianApi.RecorderStatusResult>(context) {

                        @Override
                        public void onResult(TelecardianApi.RecorderStatusResult result) {
                            setResult(result);
                        }

                        @Override
                        public void onFinished() {
                            Log.e(getTag(), "finishDownloading " + mResult);
                            callback.onStatus(computeStatus(mResult));
                        }

                        public void setResult(TelecardianApi.RecorderStatusResult result) {
                            mResult = result;
                            saveRecorderStatusResult(context, model, serialNo, result);
                        }

                    };
                    // Requests the missing valid date; when done it either goes on to the analysis
                    // date request or reports the status directly.
                    ResultCallback<TelecardianApi.RecorderStatusResult> c = new ResultCallback<TelecardianApi.RecorderStatusResult>(context) {

                        @Override
                        public void onResult(TelecardianApi.RecorderStatusResult result) {
                            setResult(result);
                        }

                        @Override
                        public void onFinished() {
                            Log.e(getTag(), "finishDownloading " + mResult);
                            // An answer that brings both dates ends the chain here; one that still
                            // lacks the analysis date costs one more request through cAnalysis.
                            if (mResult.validDateAnalysis == null) {
                                TelecardianApi.fetchRegValidDateAnalysis(model, serialNo, cAnalysis);
                            } else {
                                callback.onStatus(computeStatus(mResult));
                            }
                        }

                        public void setResult(TelecardianApi.RecorderStatusResult result) {
                            mResult = result;
                            saveRecorderStatusResult(context, model, serialNo, result);
                        }
                    };

                    // If both dates are missing, the valid date is fetched first and c chains to
                    // the analysis date, so the two requests never run at the same time.
                    if (mResult.validDate == null) {
                        TelecardianApi.fetchRegValidDate(model, serialNo, c);
                    } else if (mResult.validDateAnalysis == null) {
                        TelecardianApi.fetchRegValidDateAnalysis(model, serialNo, cAnalysis);
                    }

                } else {
                    callback.onStatus(computeStatus(mResult));
                }
            }

            // Each answer overwrites the saved entry for this recorder, including answers whose
            // dates are null, which clear the saved dates.
            public void setResult(TelecardianApi.RecorderStatusResult result) {
                mResult = result;
                saveRecorderStatusResult(context, model, serialNo, result);
            }
        });
    }

    /**
     * Асинхронная проверка статуса и запрос на продление
     *
     * @param activity активити для показа диалогов и продления
     * @param model    модель рекордера
     * @param serialNo серийный номер рекордера
     * @param processing проверяется действейсвительность записи или расшифровки записи
     * @param force    принудительная проверка на сервере
     * @param listener коллбэк с результатом
     */
    public static void checkValidDate(final AppCompatActivity activity, final String model, final String serialNo,
                                      final boolean processing, final boolean force, final OnValidDateCheckListener listener) {
        // Always passes promptIfInvalid as true, so a positive answer in the pay dialog opens the
        // payment screen.
        checkValidDateAndPrompt(activity, model, serialNo, processing, force, listener, true);
    }

    /**
     * проверка данных и попытка продлить в случае необходимости
     *
     * @param activity        активити для показа диалогов и продления
     * @param model           модель рекордера
     * @param serialNo        серийный номер рекордера
     * @param processing      проверяется действейсвительность записи или расшифровки записи
     * @param force           принудительная проверка на сервере
     * @param listener        коллбэк с результатом
     * @param promptIfInvalid открывать окно оплаты при подтверждении в диалоге
     */
    public static void checkValidDateAndPrompt(final AppCompatActivity activity, final String model, final String serialNo, final boolean processing, final boolean force, final OnValidDateCheckListener listener, boolean promptIfInvalid) {
        // showPayRequestDialog checks this reference before showing anything; if it is cleared or
        // the activity is finishing, the flow ends without calling the listener.
        final WeakReference<Context> weakContext = new WeakReference<>(activity);

        // Uses saved data only, so this first check makes no request.
        DeviceValidStatus status = computeStatus(loadRecorderStatusResult(activity, model, serialNo));

        // processing selects the analysis code, otherwise the recording code is checked.
        int validStatus = processing ? status.analysis : status.validity;

        // действительный сохранённый статус без принудительной проверки - сразу вернуть результат,
        // иначе запросить статус с сервера
        if (validStatus == 1 && !force) {
            if (listener != null) {
                listener.onResult(-1);
            }
        } else {
            // The fresh status goes through showPayRequestDialog, which itself reports -1 when the
            // server now says valid, so the listener gets -1 for a valid status on both paths.
            fetchStatusWithProgress(activity, model, serialNo, new CheckDeviceValidDateStatusCallback() {
                @Override
                public void onStatus(DeviceValidStatus newStatus) {
                    showPayRequestDialog(processing, listener, weakContext, activity, model, serialNo, promptIfInvalid, newStatus);
                }
            });
        }
    }

    /**
     * Follows the same request chain as checkDeviceValidDateStatus but shows a ProgressDialog;
     * when the server gives no answer it reports (0, 0) instead of the saved status.
     */
    private static void fetchStatusWithProgress(final Context context, final String model, final String serialNo, final CheckDeviceValidDateStatusCallback callback) {

        // One dialog is handed to every callback, so follow-up requests reuse the dialog the first
        // request showed.
        final ProgressDialog progressDialog = new ProgressDialog(context);

        TelecardianApi.fetchRecorderStatus(model, serialNo, new RecorderStatusProgressCallback(context, progressDialog) {

            TelecardianApi.RecorderStatusResult mResult;

            @Override
            public void onResult(TelecardianApi.RecorderStatusResult result) {
                setResult(result);
            }

            @Override
            public void onFinished() {
                // The dialog stays open only when the valid date is missing, because c then runs
                // another request and dismisses it; when only the analysis date is missing it is
                // dismissed here and again in cAnalysis.
                if (mResult == null || mResult.validDate != null) {
                    progressDialog.dismiss();
                }

                if (mResult == null) {
                    Log.e(getTag(), "mResult == null");
                    // With code 0 in both fields, showPayRequestDialog shows the pay request
                    // rather than reporting -1.
                    callback.onStatus(new DeviceValidStatus(0, 0));
                } else if (mResult.validDate == null || mResult.validDateAnalysis == null) {
                    Log.e(getTag(), "checkDeviceValidDateStatusProgress mResult.validDate == null");

                    // Its onProgress updates title, message and cancel handling of the shared
                    // dialog but never calls show.
                    UpdateRecorderValidDateBonusMonthProgressCallback cAnalysis = new UpdateRecorderValidDateBonusMonthProgressCallback(context, progressDialog) {

                        @Override
                        public void onResult(TelecardianApi.RecorderStatusResult result) {
                            setResult(result);
                        }

                        @Override
                        public void onFinished() {
                            Log.e(getTag(), "cAnalysis finishDownloading " + mResult);
                            progressDialog.dismiss();
                            callback.onStatus(computeStatus(mResult));
                        }

                        public void setResult(TelecardianApi.RecorderStatusResult result) {
                            mResult = result;
                            saveRecorderStatusResult(context, model, serialNo, result);
                        }
                    };

                    UpdateRecorderValidDateBonusMonthProgressCallback c = new UpdateRecorderValidDateBonusMonthProgressCallback(context, progressDialog) {

                        @Override
                        public void onResult(TelecardianApi.RecorderStatusResult result) {
                            setResult(result);
                        }

                        @Override
                        public void onFinished() {
                            Log.e(getTag(), "c finishDownloading " + mResult);
                            progressDialog.dismiss();
                            if (mResult.validDateAnalysis == null) {
                                TelecardianApi.fetchRegValidDateAnalysis(model, serialNo, cAnalysis);
                            } else {
                                callback.onStatus(computeStatus(mResult));
                            }
                        }

                        public void setResult(TelecardianApi.RecorderStatusResult result) {
                            mResult = result;
                            saveRecorderStatusResult(context, model, serialNo, result);
                        }
                    };

                    if (mResult.validDate == null) {
                        TelecardianApi.fetchRegValidDate(model, serialNo, c);
                    } else if (mResult.validDateAnalysis == null) {
                        TelecardianApi.fetchRegValidDateAnalysis(model, serialNo, cAnalysis);
                    }

                } else {
                    callback.onStatus(computeStatus(mResult));
                }
            }

            public void setResult(TelecardianApi.RecorderStatusResult result) {
                mResult = result;
                saveRecorderStatusResult(context, model, serialNo, result);
            }
        });


    }

    /**
     * Computes the status from saved data only; for a recorder never saved, both codes are 0.
     */
    public static DeviceValidStatus getDeviceValidStatus(Context context, String model, String serialNo) {
        return computeStatus(loadRecorderStatusResult(context, model, serialNo));
    }

    private static TelecardianApi.RecorderStatusResult loadRecorderStatusResult(final Context context, final String model, final String serialNo) {
        // Mode 0 is Context.MODE_PRIVATE; saveRecorderStatusResult and PrinterValid use the same
        // file.
        SharedPreferences pref = context.getSharedPreferences("com.dalvevan.telecardian.client.device_valid_date_alias", 0);
        // Dates are saved as year, month and day only, so each parsed date is midnight in the
        // default time zone; Locale.ROOT keeps the digits independent of the user's locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        Date validDate = null;
        String validDateS;
        // The base key joins model and serial number with no separator; the other three keys add a
        // suffix to it.
        validDateS = pref.getString(model + serialNo, "");
        // A missing or malformed entry fails to parse and leaves the date null, which
        // computeStatus reports as 0.
        try {
            validDate = sdf.parse(validDateS);
        } catch (ParseException e) {
            // ignore
        }
        Date validDateAnalysis = null;
        String validDateAnalysisS;
        validDateAnalysisS = pref.getString(model + serialNo + "_valid_date_analysis", "");
        try {
            validDateAnalysis = sdf.parse(validDateAnalysisS);
        } catch (ParseException e) {
            // ignore
        }
        // Missing counts read as 0, and computeStatus needs more than 0 left for analysis code 1.
        int recAnalysisCount = pref.getInt(model + serialNo + "_analysis_count", 0);
        int recAnalysisLeft = pref.getInt(model + serialNo + "_analysis_left", 0);
        return new TelecardianApi.RecorderStatusResult("", false, validDate, validDateAnalysis, recAnalysisCount, recAnalysisLeft);
    }

    /**
     * формирует сообщение с данными о валидности рекордера
     *
     * @param activity активити для вспомов функций получения ресознов и форматирования даты
     * @param model    модель рекордера
     * @param result   данные о валидности рекордера
     * @return свормированное сообщение, содержащее дату и тип случаев
     */
    public static String buildValidDateMessage(Context activity, String model, TelecardianApi.RecorderStatusResult result) {
        String txtValidDate;
        // Only year, month and day are set, so the cutoff keeps the current time of day; valid
        // dates at or after it are shown as unlimited.
        Calendar config2099 = Calendar.getInstance();
        config2099.set(2099, 0, 1);
        DeviceValidStatus status = computeStatus(result);
        // Analysis code 1 also implies recording code 1, since computeStatus requires the valid
        // date to be current too; the message then shows the remaining analysis count and the
        // analysis date.
        if (status.analysis == 1) {
            String date = DateUtils.formatDateTime(activity, result.validDateAnalysis.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);
            // Both resources take the count first and the date second; only the three models
            // rejected by isAnalysisSupported get dlg_valid_date_paid_os.
            if (isAnalysisSupported(model)) {
                txtValidDate = activity.getString(R.string.dlg_valid_date_paid7_os, result.recAnalysisLeft, date);
            } else {
                txtValidDate = activity.getString(R.string.dlg_valid_date_paid_os, result.recAnalysisLeft, date);
            }

        } else {
            if (status.validity == 0) {
                txtValidDate = "—";
            } else if (status.validity == 1) {
                if (result.validDate.compareTo(config2099.getTime()) < 0) {
                    String date = DateUtils.formatDateTime(activity, result.validDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);
                    txtValidDate = activity.getString(R.string.dlg_valid_date_paid, date);
                } else if (result.validDate.compareTo(config2099.getTime()) >= 0) {
                    txtValidDate = activity.getString(R.string.dlg_valid_date_paid_infinity);
                } else {
                    txtValidDate = "";
                }
            } else {
                // Reached for code 2, that is, a valid date earlier than yesterday.
                txtValidDate = activity.getString(R.string.dlg_valid_date_unknown);
            }
        }
        return txtValidDate;
    }

    /**
     * Builds the message from saved data only, without a request.
     */
    public static String getValidDateMessage(Context activity, String model, String serialNo) {
        return buildValidDateMessage(activity,model, loadRecorderStatusResult(activity, model, serialNo));
    }

    /**
     * Progress handler of the first status request; it is the only one that shows the shared
     * dialog.
     */
    abstract static class RecorderStatusProgressCallback implements ProgressCallback2<TelecardianApi.RecorderStatusResult> {
        private final Context context;
        private Cancelable task;
        private ProgressDialog progressDialog;

        public RecorderStatusProgressCallback(Context context, ProgressDialog progressDialog) {
            this.context = context;
            this.progressDialog = progressDialog;
        }

        /**
         * The dialog argument is ignored; only the stored task is cancelled, and nothing happens
         * if none was stored.
         */
        private void onCancelRequested(DialogInterface dialog) {
            if (task != null)
                task.cancel();
        }

        @Override
        public void onProgress(int status, int count, String msg) {
            // Code 1 sets up and shows the dialog, codes -1 and -2 show an error toast, and any
            // other code is ignored.
            switch (status) {
                case 1:
                    // The dialog is shown only when it has an owner activity that is not
                    // finishing; otherwise the request goes on with no visible dialog.
                    if (progressDialog.getOwnerActivity() != null && !progressDialog.getOwnerActivity().isFinishing()) {
                        progressDialog.setTitle(context.getString(R.string.msg_information));
                        progressDialog.setMessage(context.getString(R.string.msg_requesting));
                        progressDialog.setCancelable(true);
                        // Cancelling the dialog cancels the request, but only once setCancelable has
                        // stored it.
                        progressDialog.setOnCancelListener(dialog -> onCancelRequested(dialog));
                        progressDialog.show();
                    }
                    break;

                case -2:
                case -1:
                    Toast.makeText(context, context.getString(R.string.error_request), Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        public void setCancelable(Cancelable task) {
            // Kept so that cancelling the dialog can cancel this request.
            this.task = task;
        }

        @Override
        public Context getContext() {
            return this.context;
        }
    }

    /**
     * Progress handler for the follow-up date requests; it reuses the dialog shown by
     * RecorderStatusProgressCallback and does not show it again.
     */
    abstract static class UpdateRecorderValidDateBonusMonthProgressCallback implements ProgressCallback2<TelecardianApi.RecorderStatusResult> {
        private final Context context;
        private Cancelable task;
        private ProgressDialog progressDialog;

        public UpdateRecorderValidDateBonusMonthProgressCallback(Context context, ProgressDialog progressDialog) {
            this.context = context;
            this.progressDialog = progressDialog;
        }

        private void onCancelRequested(DialogInterface dialog) {
            if (task != null)
                task.cancel();
        }

        @Override
        public void onProgress(int status, int count, String msg) {
            // Same code handling as the first handler, except that code 1 only changes the already
            // shown dialog.
            switch (status) {
                case 1:
                    progressDialog.setTitle(context.getString(R.string.msg_information));
                    progressDialog.setMessage(context.getString(R.string.msg_requesting));
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(dialog -> onCancelRequested(dialog));
                    break;

                case -2:
                case -1:
                    Toast.makeText(context, context.getString(R.string.error_request), Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        public void setCancelable(Cancelable task) { // используем для отмены запроса на сервер
            this.task = task;
        }

        @Override
        public Context getContext() {
            return this.context;
        }
    }


    /**
     * Обработчик результата с диалога запроса на продление
     */
    static void onNoticeDialogResult(boolean isProcessing, AppCompatActivity activity, String model, String serialNo,
                                     boolean processing, OnValidDateCheckListener listener,
                                     SharedPreferences preferences, androidx.fragment.app.DialogFragment dialog, int which) {

        // обработка получения результата на запрос на продление
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The first flag is the prompt flag passed in through PayRequestListener and decides
            // whether positive opens the pay screen; processing is only handed to that screen.
            if (isProcessing) {
                // The listener is not called on this path.
                startRecorderPayActivity(activity, model, serialNo, processing);
            } else {
                if (listener != null) {
                    listener.onResult(101);
                }
            }
        } else {
            if (listener != null) {
                listener.onResult(0);
            }
            // A button code of 100 also sets auto_upload_processing to false after the listener
            // gets 0, so showPayRequestDialog stops showing the checkbox later.
            if (which == 100) {
                preferences.edit().putBoolean("auto_upload_processing", false).apply();
            }
        }
    }

    /**
     * Показывает диалог запроса на продление в зависимости от результата и возвращает результат ответа пользователя через коллбэк listener
     *
     * @param _isProcessing    анализ ли нужно продлить
     * @param listener   коллбэк на результат диалога
     * @param weakContext  контекст для показа диалога и получения SharedPreferences
     * @param activity   активити для показа диалога и порлучения SharedPreferences
     * @param model      модель рекордера
     * @param serialNo   серийный номер рекордера
     * @param promptIfNotValid открывать окно оплаты при подтверждении в диалоге
     * @param status     статус валидности
     */
    private static void showPayRequestDialog(final boolean _isProcessing, final OnValidDateCheckListener listener, final WeakReference<Context> weakContext, final AppCompatActivity activity, final String model, final String serialNo, final boolean promptIfNotValid, final DeviceValidStatus status) {
        final boolean isProcessing = _isProcessing;

        // Same choice as in checkValidDateAndPrompt, now made on the freshly fetched status.
        int validStatus = isProcessing ? status.analysis : status.validity;
        if (validStatus == 1) {
            if (listener != null) {
                listener.onResult(-1);
            }
        } else if (validStatus == 2 || validStatus == 0) {
            // запрос на продление
            Context context = weakContext.get();
            // The cast holds because weakContext wraps the activity; a finishing activity gets no
            // dialog and the listener is not called.
            if (context != null && !((Activity) context).isFinishing()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Defaults to true until onNoticeDialogResult clears it.
                boolean autoUploadProcessing = preferences.getBoolean("auto_upload_processing", true);
                PayRequestDialog dialog = new PayRequestDialog();
                // The checkbox appears only for analysis checks while auto_upload_processing is
                // still true.
                dialog.setShowCheckBox(autoUploadProcessing && isProcessing);
                dialog.setMessage(isProcessing ? activity.getString(R.string.dlg_text_no_processing_qty, model, serialNo) : activity.getString(R.string.dlg_message_valid_pay, model, serialNo));
                // PayRequestListener receives promptIfNotValid as its first flag, which
                // onNoticeDialogResult uses to decide whether positive opens the pay screen.
                dialog.setNoticeDialogListener(new PayRequestListener(promptIfNotValid, activity, model, serialNo, isProcessing, listener, preferences));
                dialog.setMessage(isProcessing ? activity.getString(R.string.dlg_text_no_processing_qty, model, serialNo) : activity.getString(R.string.dlg_message_valid_pay, model, serialNo));
                dialog.show(activity.getSupportFragmentManager(), "NoticeDialogFragment");
            }
        }
    }

    /**
     * All four keys are written on every call, so a null result or null date resets the entries to
     * empty text and zero counts, which load back as code 0.
     */
    public static void saveRecorderStatusResult(Context context, String model, String serialNo, TelecardianApi.RecorderStatusResult result) {

        SharedPreferences pref = context.getSharedPreferences("com.dalvevan.telecardian.client.device_valid_date_alias", 0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(model + serialNo, result != null && result.validDate != null ? sdf.format(result.validDate) : "");
        ed.putString(model + serialNo + "_valid_date_analysis", result != null && result.validDateAnalysis != null ? sdf.format(result.validDateAnalysis) : "");
        ed.putInt(model + serialNo + "_analysis_count", result == null ? 0 : result.recAnalysisCount);
        ed.putInt(model + serialNo + "_analysis_left", result == null ? 0 : result.recAnalysisLeft);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following loadRecorderStatusResult already sees the new values.
        ed.apply();
    }

    private static void startRecorderPayActivity(Context activity, String model, String serialNo, boolean processing) {
        // Passes the recorder and the kind of check to RecorderPayActivity as the MODEL, SERIAL_NO
        // and PROCESSING extras.
        Intent intent = new Intent(activity, RecorderPayActivity.class);
        intent.putExtra("MODEL", model);
        intent.putExtra("SERIAL_NO", serialNo);
        intent.putExtra("PROCESSING", processing);
        activity.startActivity(intent);
    }

    /**
     * result must not be null, since its fields are read without a check.
     */
    public static DeviceValidStatus computeStatus(TelecardianApi.RecorderStatusResult result) {
        Calendar now = Calendar.getInstance();
        // Yesterday keeps the current time of day. A saved date parses to midnight, so today's
        // date (midnight today) is not before it and gives 1, while yesterday's date (midnight
        // yesterday) is before it after midnight and gives 2.
        now.add(Calendar.DATE, -1);
        Date yesterday = now.getTime();
        int validStatus = result.validDate == null ? 0 : result.validDate.compareTo(yesterday) < 0 ? 2 : 1;
        // Analysis needs both dates; a null valid date gives 0 even with an analysis date. Both
        // dates current but 0 analyses left gives 2; both current and 3 left gives 1.
        int validateAnalysisStatus = (result.validDate == null || result.validDateAnalysis == null) ? 0 :
                result.validDate.compareTo(yesterday) >= 0 && result.validDateAnalysis.compareTo(yesterday) >= 0 &&
                        result.recAnalysisLeft > 0 ? 1 : 2;
        return new DeviceValidStatus(validStatus, validateAnalysisStatus);
    }

}

/*
 * Turns callbacks from the recorder service into LiveData streams for the UI, forwards settings
 * and patient data to that service, and reads and writes a few shared preferences. The recorder
 * helper is created lazily, and the first read of any stream binds the service and asks for its
 * state. After that, service messages arrive in handleMessage, which fills the matching stream.
 * When the model is cleared, the service is unbound. Each stream is set with the LiveData value
 * setter, so handleMessage has to be called on the main thread.
 */
package com.dalvevan.telecardian.client.views.ui.main

import android.app.Application
import android.content.Intent
import android.os.Message
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.dalvevan.telecardian.client.R
import com.dalvevan.telecardian.client.controllers.service.DeviceServiceHelper
import com.dalvevan.telecardian.client.controllers.service.RecorderServiceHelper
import com.dalvevan.telecardian.client.models.BatteryStatus
import com.dalvevan.telecardian.client.models.DeviceSettings
import com.dalvevan.telecardian.client.models.EcgConfiguration
import com.dalvevan.telecardian.client.models.InvParams
import com.dalvevan.telecardian.client.models.Parameters
import com.dalvevan.telecardian.client.models.PatientInfo
import com.dalvevan.telecardian.client.models.ProgressInfo
import com.dalvevan.telecardian.client.utils.AppUtils
import com.dalvevan.utils.SingleLiveEvent

class InvOperationModel(application: Application) : AndroidViewModel(application),
    DeviceServiceHelper.HelperCallback {
    /**
     * The helper gets this model as its callback, so service messages come back through
     * handleMessage below.
     */
    private val recorderHelperLazy = lazy {
        RecorderServiceHelper(application, 0, this@InvOperationModel)
    }
    private val recorderServiceHelper: RecorderServiceHelper
        get() = recorderHelperLazy.value

    /**
     * Each stream below follows the same pattern: building the LiveData also calls
     * connectRecorder, so whichever stream is read first binds the service. Later reads return the
     * cached instance and do not bind again.
     */
    private val parametersLazy = lazy { MutableLiveData<Parameters?>().also { connectRecorder() } }
    private val parametersMutable get() = parametersLazy.value

    private val batteryStatusLazy = lazy { MutableLiveData<BatteryStatus?>().also { connectRecorder() } }
    private val batteryStatusMutable get() = batteryStatusLazy.value

    private val ecgCableNotConnectedLazy = lazy { MutableLiveData<Any?>().also { connectRecorder() } }
    private val ecgCableNotConnectedMutable get() = ecgCableNotConnectedLazy.value

    private val progressInfoLazy = lazy { MutableLiveData<ProgressInfo?>().also { connectRecorder() } }
    private val progressInfoMutable get() = progressInfoLazy.value

    private val fileReceiveLazy = lazy { MutableLiveData<Boolean?>().also { connectRecorder() } }
    private val fileReceiveMutable get() = fileReceiveLazy.value

    private val requestSyncPatientInfoLazy = lazy { SingleLiveEvent<Any?>().also { connectRecorder() } }
    private val requestSyncPatientInfoMutable get() = requestSyncPatientInfoLazy.value

    private val patientChangeRequestLazy = lazy { MutableLiveData<PatientInfo?>().also { connectRecorder() } }
    private val patientChangeRequestMutable get() = patientChangeRequestLazy.value

    val batteryStatus: LiveData<BatteryStatus?>
        get() = batteryStatusMutable

    val ecgCableNotConnectedEvent: LiveData<Any?>
        get() = ecgCableNotConnectedMutable

    val fileReceive: LiveData<Boolean?>
        get() = fileReceiveMutable

    val parameters: LiveData<Parameters?>
        get() = parametersMutable

    val patientChangeRequest: LiveData<PatientInfo?>
        get() = patientChangeRequestMutable

    val progressInfo: LiveData<ProgressInfo?>
        get() = progressInfoMutable

    val requestSyncPatientInfo: LiveData<*>
        get() = requestSyncPatientInfoMutable // event, data is not used

    val appVersionText: String
        get() = AppUtils.getSendEmailAddress(getApplication<Application>()) ?: ""

    /**
     * The isBound check makes this safe to call from every lazy stream. Only the first call binds
     * and sends the state request, and each later call does nothing while the helper stays bound.
     */
    private fun connectRecorder() {
        if (!recorderServiceHelper.isBound) {
            recorderServiceHelper.bindDeviceService()
            // После подключения сервиса для него отсылается запрос на его состояние
            recorderServiceHelper.getCommunicatorManagerState()
        }
    }

    fun sendDeviceSettings(deviceSettings: DeviceSettings) {
        recorderServiceHelper.setDeviceSettings(deviceSettings)
    }

    fun sendEcgConfiguration(ecgConfiguration: EcgConfiguration) {
        recorderServiceHelper.setEcgConfiguration(ecgConfiguration)
    }

    fun sendInvParams(invParams: InvParams) {
        recorderServiceHelper.setInvParams(invParams)
    }

    fun sendPatientInfo(patientInfo: PatientInfo) {
        recorderServiceHelper.setPatientInfo(patientInfo)
    }

    /**
     * Reads the same key that setReceiveCardiolyseResult writes. If the key has never been
     * written, the boolean resource supplies the default, so a fresh install follows that
     * resource.
     */
    fun isReceiveCardiolyseResult(): Boolean {
        val context = getApplication<Application>()
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val key = "receive_cardiolyse_result"
        val def = context.resources.getBoolean(R.bool.cardiolyse_result_default)
        return sp.getBoolean(key, def)
    }

    fun setReceiveCardiolyseResult(receiveCardiolyseResult: Boolean) {
        val context = getApplication<Application>()
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val key = "receive_cardiolyse_result"
        // apply() writes to disk in the background, but isReceiveCardiolyseResult sees the new
        // value at once because it reads through the same in-memory preferences.
        sp.edit().putBoolean(key, receiveCardiolyseResult).apply()
    }

    fun setSendEmailAddress(value: String) {
        val context = getApplication<Application>()
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val key = "send_email_address"
        sp.edit().putString(key, value).apply()
    }

    override fun onCleared() {
        super.onCleared()
        // отсоединяем сервис
        recorderServiceHelper.unbindDeviceService()
    }

    /**
     * Returns true for every message code it handles, even when the bundle carries nothing useful.
     * Unknown codes, and a null message, return false.
     */
    override fun handleMessage(message: Message?): Boolean {
        if (message == null) return false
        // Обработка оповещения от сервиса
        when (message.what) {
            570 -> {
                val data = message.data
                if (data != null) {
                    // Clearing parameters to null comes before the PARAMETERS check. If one bundle
                    // carries both a state of 0 and parameters, the parameters set second, so they
                    // are the value that stays.
                    if (data.containsKey("CONNECT_STATE")) {
                        when (data.getInt("CONNECT_STATE")) {
                            0 -> {
                                parametersMutable.value = null
                            }
                        }
                    }
                    // A key that is present but holds null also pushes null, which clears any
                    // parameters shown before.
                    if (data.containsKey("PARAMETERS")) {
                        val parameters: Parameters? = data.getSerializable("PARAMETERS") as Parameters?
                        parametersMutable.value = parameters
                    }
                    if (data.containsKey("BATTERY")) {
                        val batteryStatus: BatteryStatus? = data.getSerializable("BATTERY") as BatteryStatus?
                        batteryStatusMutable.value = batteryStatus
                    }
                }
                return true
            }

            // These two codes only flip fileReceive to true or false. They carry no data.
            10562 -> {
                fileReceiveMutable.value = true
                return true
            }

            10563 -> {
                fileReceiveMutable.value = false
                return true
            }

            10564 -> {
                // The progress payload comes in message.obj, not in the bundle used by the other
                // cases.
                val progressInfo: ProgressInfo = message.obj as ProgressInfo
                progressInfoMutable.value = progressInfo
                return true
            }

            338 -> {
                // Setting a value on the single-shot event is what notifies observers. The null
                // payload does not matter.
                requestSyncPatientInfoMutable.value = null
                return true
            }

            10560 -> {
                if (message.arg1 == 15) { // ECG cable not connected
                    // Like the sync request, this event carries only null. Observers react to the
                    // notification, not to the value.
                    ecgCableNotConnectedMutable.value = null
                }
                return true
            }

            10567 -> {
                // A missing PATIENT_INFO key gives null, and that null is still posted to
                // observers.
                val newPatientInfo: PatientInfo? = message.data.getSerializable("PATIENT_INFO") as PatientInfo?
                // запрос смены пациента от устройства
                patientChangeRequestMutable.setValue(newPatientInfo)
                return true
            }
        }
        return false
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
    }
}

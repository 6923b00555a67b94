/*
 * Uploads an ECG record to a remote analysis service, waits for the analysis, and stores the
 * results both through the app's content provider and inside the record file.
 * sendRecordAndGetResult drives the flow on a main-thread scope: it checks connectivity, runs the
 * upload on Dispatchers.IO and, if asked, fetches the summary and GPIMX JSON, then converts the
 * summary through toEcgParameters and saves it. Each HTTP call builds a fresh client and keeps it
 * in a shared field so that cancel can close it. The cancelled flag is polled by the retry loop
 * and by the streaming body. The nested serializable classes mirror the JSON replies, and the
 * companion holds the decoder, the converters and the lead-name mapping.
 */
package com.dalvevan.telecardian.client.controllers.cardiolyse

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

import com.dalvevan.telecardian.client.R
import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile
import com.dalvevan.telecardian.client.models.EcgParameters
import com.dalvevan.telecardian.client.models.db.Archive
import com.dalvevan.telecardian.client.models.structs.BioSignalExContainerStructs
import com.dalvevan.telecardian.client.utils.Cancelable
import com.dalvevan.telecardian.client.utils.EcgParametersUtils
import com.dalvevan.telecardian.client.utils.RecordFileUtils
import com.dalvevan.utils.FileUtils
import com.dalvevan.utils.ProgressCallback2

import com.dalvevan.telecardian.client.BuildConfig
import android.provider.BaseColumns
import android.text.TextUtils

import io.ktor.client.HttpClient
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.takeFrom
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.jvm.nio.copyTo

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import edf.EdfConverter

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

// Client for the Cardiolyse service: uploads ECG records, fetches GPIMX and summary
// results, saves summaries into the record file and exports records to EDF.
class CardiolyseApi(private val context: Context, private val callback: ProgressCallback2<Any?>?, val clUrl: String = BuildConfig.CARDIOLYSE_URL) : Cancelable {

    /**
     * Holds the client most recently built by createClient so that cancel can close a request in
     * flight; each request also closes its own client when it finishes.
     */
    private var client: HttpClient? = null
    /**
     * Main-thread scope for the send loop; cancel tears it down together with any pending retry
     * delay.
     */
    private val scope = MainScope()
    /**
     * Set by cancel and never cleared, so a cancelled instance cannot be reused; polled by the
     * retry loop and by StreamContent between chunks.
     */
    private var cancelled = false

    /**
     * Registers this object with the progress callback so the caller can cancel the upload through
     * it.
     */
    init {
        callback?.setCancelable(this)
    }

    /**
     * Flags a record as sent by setting bit 0x800 in its sent column and leaving the other bits
     * intact. A negative id is ignored, and no update is made when the bit is already set, so
     * repeat calls write nothing. Example: sent = 3 becomes 3 or 0x800 = 2051.
     */
    private fun markRecordSent(recId: Long) {
        if (recId < 0) return
        val recUri = ContentUris.withAppendedId(Archive.Records.CONTENT_URI, recId)

        val cursor = context.contentResolver.query(recUri, arrayOf("_id", "sent"), null, null, null)
        if (cursor?.moveToFirst() == true) {
            val sent = cursor.getInt(cursor.getColumnIndex("sent"))
            if ((sent and 0x800) == 0) {
                val cv = ContentValues()
                cv.put("sent", sent or 0x800)
                context.contentResolver.update(recUri, cv, null, null)
            }
        }
        cursor?.close()
    }

    /**
     * Builds a new client and stores it in client before returning it; callers wrap it in use so
     * it is closed after the single request.
     */
    private fun createClient(): HttpClient {
        return HttpClient(HttpClientConfigurer).also {
            client = it
        }
    }

    private fun checkCancelled(): Boolean {
        return cancelled
    }

    /**
     * Reports status -2 to the callback when getNetworkType finds no transport, so the caller
     * learns why no attempt was made.
     */
    private fun hasNetwork(): Boolean {
        val result = getNetworkType(context) > 0
        if (!result) {
            callback?.onProgress(-2, 0, null)
        }
        return result
    }

    /**
     * Forwards a bare status code with zero progress; sendRecordAndGetResult sends 1 before each
     * upload attempt.
     */
    internal fun notifyStatus(status: Int) {
        callback?.onProgress(status, 0, null)
    }

    /**
     * Stops everything at once: the flag ends the loops, closing the client aborts the current
     * request, and cancelling the scope stops the coroutine, including a retry delay. The flag is
     * set first so that the exception handler triggered by the close sees it and breaks out
     * instead of retrying.
     */
    override fun cancel() {
        cancelled = true
        client?.close()
        scope.cancel()
    }

    /**
     * When several transports are present, the order of the when branches decides: Wi-Fi wins over
     * cellular and cellular over VPN, so a VPN running over Wi-Fi reports 2.
     */
    fun getNetworkType(context: Context): Int {
        var result = 0 // Returns connection type. 0: none; 1: mobile data; 2: wifi; 3: vpn
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M the active network's capabilities are checked; older releases use the
            // NetworkInfo type. A missing ConnectivityManager or no active network leaves the
            // result at 0.
            cm?.getNetworkCapabilities(cm.activeNetwork)?.run {
                result = when {
                    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> 3
                    else -> 0
                }
            }
        } else {
            cm?.activeNetworkInfo?.run {
                result = when (type) {
                    ConnectivityManager.TYPE_WIFI -> 2
                    ConnectivityManager.TYPE_MOBILE -> 1
                    ConnectivityManager.TYPE_VPN -> 3
                    else -> 0
                }
            }
        }
        return result
    }

    /**
     * Converts a stored record to EDF under sent_files in the external cache and returns its
     * absolute path, or an empty string when that directory cannot be created. The name is the
     * patient name plus the record timestamp in the pattern dd-MM-yyyy_HH-mm-ss with an .edf
     * suffix, passed through toSafeFileName. Locale.ROOT keeps the digits independent of the
     * device locale.
     */
    fun exportToEdf(name: String): String {
        val dir = File(context.externalCacheDir, "sent_files")
        if (!dir.exists() && !dir.mkdirs()) {
            return ""
        }
        val recordFile = BseRecordFile(context, name, 0)

        val sdf = SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.ROOT)
        val fileName = recordFile.patientInfo.name + "_" +
                sdf.format(recordFile.timestamp) + ".edf"
        val edfFile = File(dir, FileUtils.toSafeFileName(fileName))

        // The sampling rate given to the converter comes from an app resource, not from the record
        // file.
        val currentSamplingRate = context.resources.getInteger(R.integer.ecg_record_rate)
        EdfConverter.convert(recordFile, edfFile.absolutePath, currentSamplingRate)
        return edfFile.absolutePath
    }

    /**
     * Posts the file to the asynchronous upload endpoint with fileType=EDF and the file's own name
     * as query parameters, and streams the body through StreamContent. The reply is decoded as
     * UploadResponses, whose recordId is the process id that the result requests use. use closes
     * the client whether the call returns or throws.
     */
    internal suspend fun uploadEcg(filePath: String): UploadResponses {
        Log.e(TAG, "uploadEcg")
        val file = File(filePath)
        return createClient().use { it.post<UploadResponses> {
            headers {
                append(HttpHeaders.Accept, "application/json")
                UploadEcgHeaders(this)
            }
            method = HttpMethod.Post
            // takeFrom replaces the whole request URL, so the query parameters must be appended
            // after it to survive.
            val parameters = url.takeFrom("$clUrl/record/upload/ecg/async").parameters
            parameters.append("fileType", "EDF")
            parameters.append("fileName", file.name)
            body = StreamContent(file)
        } }
    }

    /**
     * Fetches the GPIMX result for a process id and returns the body unparsed; it is stored as-is
     * and parsed later with parseGpimxResponses.
     */
    internal suspend fun getRecordGpimx(processId: String): String {
        return createClient().use { it.get<String> {
            headers {
                append(HttpHeaders.Accept, "application/json")
                GetRecordGpimxHeaders(this)
            }
            url("$clUrl/record/$processId/gpimx")
        } }
    }

    /**
     * Same pattern as getRecordGpimx but for the /result summary; sendRecordAndGetResult both
     * parses this raw string and stores it.
     */
    internal suspend fun getRecordSummary(processId: String): String {
        return createClient().use { it.get<String> {
            headers {
                append(HttpHeaders.Accept, "application/json")
                GetRecordSummaryHeaders(this)
            }
            url("$clUrl/record/$processId/result")
        } }
    }

    /**
     * Converts the parsed summary once and writes the same EcgParameters to the database and to
     * the record file, so both copies match.
     */
    private fun saveSummaryToDb(recId: Long, data: SummaryData) {
        Log.e(TAG, "saveSummaryToDb $data")
        val parameters = toEcgParameters(data)
        EcgParametersUtils.saveToDatabase(context, recId, parameters)
        writeParametersToFile(recId, parameters)
    }

    /**
     * Looks up the record's file name through the Invs table, filtered on records._id, and stores
     * the parameters in that file. Only the first matching row is used, and with no row nothing is
     * written. I/O and corrupted-file errors are printed and swallowed, so the database copy saved
     * just before stays even when the file write fails.
     */
    private fun writeParametersToFile(recId: Long, parameters: EcgParameters) {
        val cursor = context.contentResolver.query(
            Archive.Invs.CONTENT_URI, arrayOf("file_name"), "records._id = ?", arrayOf(recId.toString()), null
        )
        if (cursor?.moveToFirst() == true) {
            val fileName = cursor.getString(cursor.getColumnIndex("file_name"))
            try {
                val file = RecordFileUtils.openRecordFile(context, fileName)
                file.ecgParameters = parameters
                file.flush()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: BioSignalExContainerStructs.FileCorruptedException) {
                e.printStackTrace()
            }
        }

        cursor?.close()
    }

    /**
     * Stores both raw JSON replies under record_id and cardiolyse_id, then marks the record sent.
     * findProcessing later reads back the first row that its query returns for the record.
     */
    fun saveSummary(record_id: Long, cardiolyseId: String, jsonStr: String, gpimxStr: String) {
        Log.e(TAG, "saveSummaryToDb $jsonStr")

        val cv = ContentValues().apply {
            put("record_id", record_id)
            put("cardiolyse_id", cardiolyseId)
            put("result_json", jsonStr)
            put("result_gpimx_json", gpimxStr)
        }

        context.contentResolver.insert(Archive.Cardiolyse.CONTENT_URI, cv)

        markRecordSent(record_id)
    }

    /**
     * Runs up to six attempts. Each attempt needs a network: it reports status 1, uploads on
     * Dispatchers.IO and, when from_gpimx is set, fetches and saves the summary and GPIMX results.
     * A failed or offline attempt waits attemptNo times five seconds, giving waits of 5, 10, 15,
     * 20 and 25 s, and the sixth failure ends the loop. The finally block sends onResult(0) only
     * after a full success, and it calls onFinished on every exit, including after cancel or an
     * early return.
     */
    fun sendRecordAndGetResult(fileName: String, record_id: Long, from_gpimx: Boolean) {
        scope.launch {
            var result: Int? = null
            try {
                var attemptNo = 0
                // Up to 6 attempts with a growing delay, until a result has been stored
                do {
                    var retry = true
                    attemptNo++
                    if (hasNetwork()) {
                        // Checked only when a network is present; an offline attempt goes straight
                        // to the delay, which scope cancellation interrupts.
                        if (cancelled) break
                        try {
                            notifyStatus(1)
                            // retry is cleared before the work starts, so only an exception caught
                            // below schedules another attempt.
                            client.use {
                                retry = false
                                // A null upload response ends the coroutine at once, with no retry
                                // and no result; only onFinished runs from the finally block.
                                val response = withContext(Dispatchers.IO) {
                                    uploadRecordWithRetry(this@CardiolyseApi, fileName, from_gpimx)
                                } ?: return@launch
                                Log.e(TAG, "cardiolyse uploadEcg ${response.data.recordId} ${response.message}")
                                // Without from_gpimx only the upload happens: nothing is saved and
                                // the record is not marked sent.
                                if (from_gpimx) {
                                    val summary = withContext(Dispatchers.IO) { fetchSummaryResult(this@CardiolyseApi, response) }
                                    val gpimx = withContext(Dispatchers.IO) { fetchGpimxResult(this@CardiolyseApi, response) }
                                    // If the summary JSON cannot be decoded, report is null and
                                    // the parameter save is skipped, but the raw strings are still
                                    // stored and the record is marked sent.
                                    val report = parseSummaryResponses(summary)
                                    report?.data?.let { saveSummaryToDb(record_id, it); }
                                    saveSummary(record_id, response.data.recordId, summary, gpimx)
                                }
                                Log.e(TAG, "sendRecordAndGetResult 0")
                                result = 0
                            }
                        } catch (e: Exception) {
                            // After cancel, the exception raised by the closed client ends the
                            // loop instead of being reported as status -1.
                            if (cancelled) break
                            e.printStackTrace()
                            callback?.onProgress(-1, 0, e.message)
                            retry = true
                        }
                    }
                    // Example: attempt 3 fails, so the loop waits 15 s before attempt 4. If
                    // attempt 6 fails, the loop breaks with result still null.
                    if (retry) {
                        Log.e(TAG, "attempt $attemptNo")
                        if (attemptNo < 6) {
                            delay((attemptNo * 5000).toLong())
                        } else {
                            break
                        }
                    }
                } while (result == null)
            } finally {
                result?.let { callback?.onResult(it) }
                Log.e(TAG, "finishDownloading")
                callback?.onFinished()
            }
        }
    }

    /**
     * Upload reply: data is required, and message may be absent from the JSON because it has a
     * default.
     */
    @Serializable
    data class UploadResponses(
        val data: UploadData,
        val message: String = ""
    )

    // stream file contents without loading whole file in memory
    inner class StreamContent(private val file: File) : OutgoingContent.WriteChannelContent() {
        /**
         * The length is read once when the object is built, so the percentage is based on the file
         * size at that moment.
         */
        private val length = file.length()
        override val contentLength: Long get() = length
        override val contentType: ContentType = ContentType.Application.OctetStream

        /**
         * Copies the file in chunks of at most 1024 bytes and reports status 7 with a percentage
         * after each chunk. Example: a 2048-byte file reports 50, then 100, and then 100 again
         * when the final copy returns 0 and ends the loop. maxOf keeps an empty file from causing
         * a division by zero, and a cancel between chunks stops the writing early.
         */
        override suspend fun writeTo(channel: ByteWriteChannel) {
            val inputStream = FileInputStream(file).channel
            if (checkCancelled()) return
            var outLen = inputStream.copyTo(channel, 1024L)
            var total = 0L
            while (true) {
                total += outLen
                // 7: upload progress status
                callback?.onProgress(
                    7,
                    ((total * 100) / maxOf(contentLength, 1)).toInt(),
                    null
                )
                if (outLen <= 0) break
                if (checkCancelled()) return
                outLen = inputStream.copyTo(channel, 1024L)
            }
        }
    }

    /**
     * результат разбора кардиолизовского отчета
     */
    @Serializable
    data class SummaryData(
        val id: String?,
        val time: String?,
        val userTime: String?,
        val errorCode: Int? = 0,
        val errorCodeString: String?,
        val overall: Int?,
        val type: String?,
        val reviewed: Boolean?,
        val duration: String?,
        val deviceId: String? = "",
        val deviceName: String? = "",
        val conclusion: String? = "",
        val main: SummaryMain?,
        val signals: Map<String, SummarySignal>?,
        val amplitudes: Map<String, SummaryAmplitude>?,
        val hrvParameters: HrvParameters?,
        val frequency: Frequency?,
        val syndromicCodes: List<SyndromicCode>,
        val minnesotaCodes: List<MinnesotaCode>,
        val seattleCodes: List<SeattleCode>
    )

    /**
     * Summary reply wrapper; because of the JvmName on the getter, Java code reads data through
     * getSummary().
     */
    @Serializable
    data class SummaryResponses(
        @get:JvmName("getSummary") val data: SummaryData,
        val message: String = ""
    )

    @Serializable
    data class UploadData(
        val recordId: String,
    )

    /**
     * GPIMX reply wrapper, decoded by parseGpimxResponses from the stored raw string.
     */
    @Serializable
    data class GpimxResponses(
        var data: GpimxData,
        val message: String = "",
    )

    /**
     * Per-lead amplitudes keyed by lead in the summary. leadIndex and leadName are getters without
     * backing fields, so they are computed from lead on each access and are not part of the
     * serialized form.
     */
    @Serializable
    data class SummaryAmplitude(
        var lead: String?,
        var p: Int?,
        var q: Int?,
        var r: Int?,
        var s: Int?,
        var t: Int?,
        var j: Int?,
        var j20: Int?,
        var j40: Int?,
        var j60: Int?,
        var j80: Int?,
    ) {
        val leadIndex: Int
            get() {
                return CardiolyseApi.getChannelIndex(lead)
            }

        val leadName: String
            get() {
                return CardiolyseApi.getChannelName(lead)
            }
    }

    /**
     * Main summary figures; the JvmName annotations give Java callers getters such as getHr() for
     * bpm and getQrsWidth() for qrsDuration.
     */
    @Serializable
    data class SummaryMain(
        @get:JvmName("getHr") val bpm: Int?,
        val emotional: Int?,
        val arrhythmia: Int?,
        val energy: Int?,
        val stamina: Int?,
        val myocardium: Int?,
        val heartRisk: Int?,
        val ageFrom: Int?,
        val ageTo: Int?,
        val stress: Int?,
        val autonomicBalance: String? = "",
        @get:JvmName("getPr") val prInt: Int?,
        @get:JvmName("getQt") val qtInt: Int?,
        @get:JvmName("getQtc") val qtcInt: Int?,
        @get:JvmName("getQtcf") val qtcFInt: Int?,
        @get:JvmName("getQrsWidth") val qrsDuration: Int?,
        @get:JvmName("getAxisAngle") val qrsAxis: Int?,
        val confidenceIndex: Int? = null,
        val pDuration: Int? = null,
    )

    /*
     * SDNN - стандартное отклонение всех интервалов между нормальными R-зубцами (NN)
     * SDARR - стандартное отклонение среднего RR-интервала, рассчитанное для всех 5-минутных сегментов,
     * полученных при разделении записи полного суточного ЭКГ-мониторинга
     * CV - относительный показатель разброса значений NN интервалов (коэффициент вариации)
     * HR - средний ритм сердечных сокращений
     * RMSSD - квадратный корень из суммы квадратов разностей продолжительности последовательных NN-интервалов
     * pNN50 - процент разностей между соседними NN-интервалами, превышающими 50 мс
     * IARS
     * SI
     */
    @Serializable
    data class HrvParameters(
        var averageMrr: Int?,
        var modeNn: Int?,
        var sdnn: Int?,
        var sdarr: Int?,
        var cv: Float?,
        var averageHr: Int?,
        @get:JvmName("getHrMin") var minHr: Int?,
        @get:JvmName("getHrMax") var maxHr: Int?,
        var sdsd: Int?,
        var rmssd: Int?,
        var pnn50: Float?,
        var iars: Int?,
        var stressIndex: Int?,
    )

    /**
     * Spectral powers per band; convertPower copies each Power field by field, and a null band
     * stays null.
     */
    @Serializable
    data class Frequency(var total: Power?, var vlf: Power?, var lf: Power?, var hf: Power?, var lfhf: Power?, var vlfhf: Power?, var ic: Power?)
    @Serializable
    data class Power(var powerMs: Float?, var powerPercent: Float?, var powerNu: Float?)

    /**
     * One lead's samples. sampleRate is non-nullable and has no default, so a signal without it
     * makes the whole summary fail to decode, and parseSummaryResponses then returns null.
     */
    @Serializable
    data class SummarySignal(
        var sampleRate: Float,
        var units: String?,
        var lead: String?,
        var data: List<Int>?,
        var signalQualityIndex: Float?
    ) {
        val channelIndex: Int get() = getChannelIndex(lead)
        val channelName: String get() = getChannelName(lead)
    }

// Nested serializable models for the syndromic, Minnesota and Seattle ECG codes.
    @Serializable
    data class SyndromicCode(
        val id: Int? = null,
        val abnormality: String?,
        val sectionName: String?,
        val statement: String?
    )

    @Serializable
    data class MinnesotaCode(
        val id: Int?,
        val name: String?,
        val abnormality: String?,
        val site: String?,
        val sectionName: String?,
        val statement: String?
    )

    @Serializable
    data class SeattleCode(
        val id: Int?,
        val code: String?,
        val abnormality: String?,
        val name: String?,
        val description: String?
    )

    /**
     * Top-level GPIMX payload. Each section is nullable, but with explicitNulls set, nullable keys
     * without a default must still appear in the JSON.
     */
    @Serializable
    data class GpimxData(
        var recordId: String?,
        var time: String?,
        var resultCode: String?,
        var errorDesc: String?,
        var basicParameters: GpimxBasicParameters?,
        var allLeads: Map<String, GpimxLeadParams>?,
        var inference: ClGpimxInference?,
        var ecgScores: ClGpimxEcgScores?
    )

    @Serializable
    data class GpimxBasicParameters(
        var heartRate: String?,
        var pDuration: Int?,
        var prInterval: Int?,
        var qrsAxis: Int?,
        var qrsInterval: Int?,
        var qtInterval: Int?,
        var qtcInterval: Int?,
        var qtcfInterval: Int?,
        var pAxis: Int?,
        var tAxis: Int?,
        var rhythm: GpimxRhythm?
    )

    /**
     * events is required and has no default, so a rhythm object without it makes the GPIMX decode
     * fail.
     */
    @Serializable
    data class GpimxRhythm(val events: List<GpimxEvent>) {
        companion object {

        }
    }

    @Serializable
    data class GpimxEvent(
        val beatsCount: Int?,
        val description: String?,
        val duration: Int?,
        val hrAverage: Int?,
        val name: String?,
        val time: Int?
    ) {
        companion object {}
    }

    @Serializable
    data class GpimxLeadParams(
        val qrsAmp: Int?,
        val stAmp: Int?,
        val tAmp: Int?,
        val pAmp: Int?,
        val qAmp: Int?,
        val rAmp: Int?,
        val sAmp: Int?,
        val qDur: Int?
    ) {
        companion object {}
    }

    /**
     * The inference lists use snake_case JSON keys that SerialName maps to camelCase properties;
     * all three lists are required.
     */
    @Serializable
    data class ClGpimxInference(
        @SerialName("syndromic_codes")
        val syndromicCodes: List<ClGpimxSyndromicCode>,
        @SerialName("minnesota_codes")
        val minnesotaCodes: List<ClGpimxMinnesotaCode>,
        @SerialName("seattle_codes")
        val seattleCodes: List<ClGpimxSeattleCode>,
    )

    @Serializable
    data class ClGpimxSyndromicCode(
        val code: Int? = null,
        val description: String?,
        val section: String?
    )

    @Serializable
    data class ClGpimxMinnesotaCode(
        val code: String?,
        val description: String?,
        val section: String?,
        val site: String?
    )

    /**
     * The scores arrive as strings. Only the four multi-word keys differ from their property
     * names.
     */
    @Serializable
    data class ClGpimxEcgScores(
        @SerialName(value = "overall") var overall: String?,
        @SerialName(value = "stamina") var stamina: String?,
        @SerialName(value = "myocardial") var myocardial: String?,
        @SerialName(value = "conclusion") var conclusion: String?,
        @SerialName(value = "psycho_emotional") var psychoEmotional: String?,
        @SerialName(value = "heart_rhythm_disturbances") var heartRhythmDisturbances: String?,
        @SerialName(value = "risk_of_heart_disorders") var riskOfHeartDisorders: String?,
        @SerialName(value = "sign_of_heart_failure") var signOfHeartFailure: String?
    )

    @Serializable
    data class ClGpimxSeattleCode(
        @SerialName(value = "code") var code: String?,
        @SerialName(value = "name") var name: String?,
        @SerialName(value = "description") var description: String?
    )

@Serializable private data class ApiError(val message: String)

    companion object {
        internal val TAG = CardiolyseApi::class.java.simpleName

        // Shared decoder, built on first use. Unknown keys are skipped, and a null or unknown enum
        // value for a non-null field with a default is replaced by that default. Lenient mode
        // accepts loosely quoted input, and explicitNulls makes nullable fields without defaults
        // required keys.
        internal val json by lazy {
            Json {
                prettyPrint = false
                isLenient = true
                ignoreUnknownKeys = true
                coerceInputValues = true
                useAlternativeNames = false
                encodeDefaults = true
                explicitNulls = true
            }
        }

        private fun getJson(): Json = json

        private fun convertPower(power: Power?): EcgParameters.Power? =
            if (power == null) null else EcgParameters.Power(power.powerMs, power.powerPercent, power.powerNu)

        // Re-keys the signals by normalized channel name and inserts them in ascending channel
        // index, so the map iterates in lead order, Ch1..Ch12 then I..V6. Unrecognized names get
        // index -1 and sort first. If two entries normalize to the same name, the later one
        // replaces the value but keeps the first one's position.
        private fun toSignals(signals: Map<String, SummarySignal>): Map<String, EcgParameters.Signal> =
            buildMap {
                signals.entries.sortedBy { it.value.channelIndex }.map {
                    put(
                        it.value.channelName,
                        EcgParameters.Signal(
                            it.value.channelIndex,
                            it.value.sampleRate,
                            it.value.units,
                            it.value.channelName,
                            it.value.data,
                            it.value.signalQualityIndex
                        )
                    )

                }
            }

        // Applies the same ordering and re-keying as toSignals to the amplitudes: the key is
        // leadName, and each entry also carries leadIndex.
        @JvmStatic
        fun toAmplitudes(
            amplitudes: Map<String, SummaryAmplitude>
        ): Map<String, EcgParameters.Amplitudes> {
            return buildMap {
                amplitudes.entries.sortedBy { it.value.leadIndex }.map {
                    put(
                        it.value.leadName,
                        EcgParameters.Amplitudes(
                            it.value.leadName,
                            it.value.leadIndex,
                            it.value.p, it.value.q, it.value.r, it.value.s, it.value.t,
                            it.value.j, it.value.j20, it.value.j40, it.value.j60, it.value.j80
                        )
                    )
                }
            }
        }

        // Copies the summary's three code lists into the EcgParameters form; the statement and
        // description texts are not carried over.
        fun toGpimxInference(summary: SummaryData): EcgParameters.GpimxInference =
            EcgParameters.GpimxInference(
                summary.syndromicCodes.map {
                    EcgParameters.GpimxSyndromicCode(
                        it.id, it.sectionName, it.abnormality
                    )
                },
                summary.minnesotaCodes.map {
                    EcgParameters.GpimxMinnesotaCode(
                        it.id, it.name, it.sectionName, it.site, it.abnormality
                    )
                },
                summary.seattleCodes.map {
                    EcgParameters.GpimxSeattleCode(
                        it.id, it.code, it.name, it.abnormality
                    )
                }
            )

        // Flattens the summary into one EcgParameters. Missing sections become null fields inside
        // always-present nested objects, except amplitudes and signals, which stay null when
        // absent. processingId falls back to an empty string when the summary has no id.
        @JvmStatic
        fun toEcgParameters(summary: SummaryData): EcgParameters {
            Log.e(TAG, "saveSummaryToDb $summary")
            return EcgParameters(
                timeParameters = EcgParameters.TimeParameters(
                    summary.main?.qrsDuration,
                    summary.main?.qrsAxis,
                    summary.main?.pDuration,
                    0,
                    summary.main?.prInt,
                    summary.main?.qtInt,
                    summary.main?.qtcInt,
                    summary.main?.qtcFInt
                ),
                amplitudes = summary.amplitudes?.let { toAmplitudes(it) },
                signals = summary.signals?.let { toSignals(it) },
                hrvParameters = EcgParameters.HrvParameters(
                    summary.hrvParameters?.averageMrr,
                    summary.hrvParameters?.modeNn,
                    summary.hrvParameters?.sdnn,
                    summary.hrvParameters?.sdarr,
                    summary.hrvParameters?.cv,
                    summary.hrvParameters?.averageHr,
                    summary.hrvParameters?.minHr,
                    summary.hrvParameters?.maxHr,
                    summary.hrvParameters?.sdsd,
                    summary.hrvParameters?.rmssd,
                    summary.hrvParameters?.pnn50,
                    summary.hrvParameters?.iars,
                    summary.hrvParameters?.stressIndex,
                ),
                frequency = EcgParameters.Frequency(
                    convertPower(summary.frequency?.total),
                    convertPower(summary.frequency?.vlf),
                    convertPower(summary.frequency?.lf),
                    convertPower(summary.frequency?.hf),
                    convertPower(summary.frequency?.lfhf),
                    convertPower(summary.frequency?.vlfhf),
                    convertPower(summary.frequency?.ic)
                ),
                summary = EcgParameters.Summary(
                    summary.overall,
                    summary.main?.emotional,
                    summary.main?.arrhythmia,
                    summary.main?.energy,
                    summary.main?.stamina,
                    summary.main?.myocardium,
                    summary.main?.heartRisk,
                    summary.main?.ageFrom,
                    summary.main?.ageTo,
                    summary.main?.stress
                ),
                gpimxInference = toGpimxInference(summary),
                2,
                processingId = summary.id ?: ""
            )

        }

        // Reads back the stored replies for a record. The first row matching record_id gives both
        // JSON strings, and each is parsed on its own, so either half of the pair is null when its
        // text is missing or fails to decode. Without a row, both halves are null.
        fun findProcessing(context: Context, recordId: Long): Pair<SummaryResponses?, GpimxResponses?> {
            var ret: Pair<SummaryResponses?, GpimxResponses?> = Pair(null, null)
            Log.e(TAG, "openRecord $recordId")
            val projection = arrayOf(
                BaseColumns._ID,
                "result_json",
                "result_gpimx_json"
            )
            val selection = "record_id=?"
            val selectionArgs = arrayOf("$recordId")

            val cursor = context.contentResolver.query(
                Archive.Cardiolyse.CONTENT_URI,
                projection, selection, selectionArgs, null
            )

            cursor?.use {
                if (it.moveToFirst()) {
                    val summaryJson =
                        it.getString(it.getColumnIndex("result_json"))
                    val gpimxJson =
                        it.getString(it.getColumnIndex("result_gpimx_json"))

                    ret = Pair(
                        parseSummaryResponses(summaryJson),
                        parseGpimxResponses(gpimxJson)
                    )
                }
            }
            return ret

        }

        // Ignores an empty file name without calling the callback; otherwise it starts the send
        // loop on a new instance. isFullAnalyze becomes from_gpimx, so only a full analysis
        // fetches and saves results.
        fun sendFile(
            context: Context, fileName: String, recordId: Long,
            isFullAnalyze: Boolean, callback: ProgressCallback2<Any?>?
        ) {
            if (TextUtils.isEmpty(fileName)) return

            CardiolyseApi(context, callback).sendRecordAndGetResult(
                fileName,
                recordId,
                isFullAnalyze
            )
        }

        // Turns a raw lead label into a display name through getChannelIndex: channels 1 to 12
        // become Ch1..Ch12, and indices 21 to 32 become the twelve standard lead names. Anything
        // else, including 13 to 20 and -1, returns the input unchanged, or Ch for null. Example:
        // ECG avl maps to 25 and then to aVL.
        fun getChannelName(actualChannelName: String?): String {
            var ind = getChannelIndex(actualChannelName)

            return when (ind) {
                in 1..12 -> "Ch${ind}"
                21 -> "I"
                22 -> "II"
                23 -> "III"
                24 -> "aVR"
                25 -> "aVL"
                26 -> "aVF"
                27 -> "V1"
                28 -> "V2"
                29 -> "V3"
                30 -> "V4"
                31 -> "V5"
                32 -> "V6"
                else -> actualChannelName ?: "Ch"
            }
        }

        // Numbers a lead label. A label containing ECG Ch takes the text after its first six
        // characters, so ECG Ch7 gives 7. Otherwise an ECG prefix is stripped and the standard
        // leads match case-insensitively to 21..32, so ECG V2 gives 28. A bare numeric label such
        // as 5 gives 5, and null or anything unparsable gives -1.
        fun getChannelIndex(actualChannelName: String?): Int {
            if (actualChannelName != null)
                return if (actualChannelName.indexOf("ECG Ch", 0) >= 0) {
                    actualChannelName.substring(6).toIntOrNull() ?: -1
                } else {
                    var sChannelName: String =
                        if (actualChannelName.indexOf("ECG ", 0) >= 0) {
                            actualChannelName.substring(4)
                        } else {
                            actualChannelName
                        }

                    when (sChannelName.uppercase()) {
                        "I" -> 21
                        "II" -> 22
                        "III" -> 23
                        "AVR" -> 24
                        "AVL" -> 25
                        "AVF" -> 26
                        "V1" -> 27
                        "V2" -> 28
                        "V3" -> 29
                        "V4" -> 30
                        "V5" -> 31
                        "V6" -> 32
                        else -> actualChannelName.toIntOrNull() ?: -1
                    }
                }
            else {
                return -1
            }
        }

        // Returns null both for null input and for any decode failure, after printing the
        // exception, so callers only need a null check.
        @JvmStatic
        fun parseSummaryResponses(json: String?): SummaryResponses? {
            var summaryResponses: SummaryResponses? = null
            try {
                Log.e(TAG, "getSummaryFromJson " + json)
                summaryResponses = if (json != null) getJson().decodeFromString(json) else null
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return summaryResponses
        }

        // Same null-on-failure contract as parseSummaryResponses, applied to the GPIMX reply.
        fun parseGpimxResponses(json: String?): GpimxResponses? {
            var gpimxResponses: GpimxResponses? = null
            try {
                Log.e(TAG, "getGpimxFromJson " + json)
                gpimxResponses = if (json != null) getJson().decodeFromString(json) else null
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return gpimxResponses
        }
    }
}

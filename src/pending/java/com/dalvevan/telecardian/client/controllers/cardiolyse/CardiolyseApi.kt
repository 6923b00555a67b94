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

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json

import edf.EdfConverter

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

// Client for the Cardiolyse service: uploads ECG records, fetches GPIMX and summary
// results, saves summaries into the record file and exports records to EDF.
class CardiolyseApi(private val context: Context, private val callback: ProgressCallback2<*>?) : Cancelable {

    private var client: HttpClient? = null
    private val scope = MainScope()
    private var cancelled = false

    init {
        callback?.setCancelable(this)
    }

    /**
     * Bit 0x800 of "sent" is set with OR so other flag bits stay intact. The update is skipped
     * when the bit is already set, and a negative id is ignored.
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
     * Each call builds a new client and replaces the stored one, so cancel() closes only the most
     * recent client.
     */
    private fun createClient(): HttpClient {
        return HttpClient {
            install(JsonFeature) {
                serializer = KotlinxSerializer(json)
            }
        }.also {
            client = it
        }
    }

    private fun isCancelled(): Boolean {
        return cancelled
    }

    private fun hasNetwork(): Boolean {
        val result = getNetworkType(context) > 0
        if (!result) {
            // A status of -2 tells the callback that no network is available.
            callback?.onProgress(-2, 0, null)
        }
        return result
    }

    private fun notifyStatus(status: Int) {
        callback?.onProgress(status, 0, null)
    }

    /**
     * A MainScope cannot be restarted after cancel(), so this instance cannot run new coroutines
     * afterwards.
     */
    override fun cancel() {
        cancelled = true
        client?.close()
        scope.cancel()
    }

    /**
     * The order of checks matters. A VPN running over Wi-Fi reports 2, not 3. A missing
     * ConnectivityManager or no active network gives 0.
     */
    fun getNetworkType(context: Context): Int {
        var result = 0 // Returns connection type. 0: none; 1: mobile data; 2: wifi; 3: vpn
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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

    fun exportToEdf(name: String): String {
        val dir = File(context.externalCacheDir, "sent_files")
        // An empty string means the output directory could not be created.
        if (!dir.exists() && !dir.mkdirs()) {
            return ""
        }
        val recordFile = BseRecordFile(context, name, 0)

        // Locale.ROOT keeps the digits ASCII whatever the device locale. For example, a patient
        // "Ann" gives "Ann_05-03-2021_14-30-00.edf" before the name is sanitised.
        val sdf = SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.ROOT)
        val fileName = recordFile.patientInfo.name + "_" +
                sdf.format(recordFile.timestamp) + ".edf"
        val edfFile = File(dir, FileUtils.toSafeFileName(fileName))

        val currentSamplingRate = context.resources.getInteger(R.integer.ecg_record_rate)
        EdfConverter.convert(recordFile, edfFile.absolutePath, currentSamplingRate)
        return edfFile.absolutePath
    }

    private suspend fun uploadEcg(filePath: String): UploadResponses {
        Log.e(TAG, "uploadEcg")
        val file = File(filePath)
        return createClient().post<UploadResponses> {
            headers {
                append(HttpHeaders.Accept, "application/json")
            }
            method = HttpMethod.Post
            // takeFrom sets the base URL first, and the parameters are then appended as a query:
            // "?fileType=EDF&fileName=<name>".
            val parameters = url.takeFrom("https://api.cardiolyse.com/v2/record/upload/ecg/async").parameters
            parameters.append("fileType", "EDF")
            parameters.append("fileName", file.name)
            // The file is streamed as the request body rather than read fully into memory.
            body = StreamContent(file)
        }
    }

    private suspend fun getRecordGpimx(processId: String): String {
        return createClient().get<String> {
            headers {
                append(HttpHeaders.Accept, "application/json")
            }
            url("https://api.cardiolyse.com/v2/record/$processId/gpimx")
        }
    }

    private suspend fun getRecordSummary(processId: String): String {
        return createClient().get<String> {
            headers {
                append(HttpHeaders.Accept, "application/json")
            }
            url("https://api.cardiolyse.com/v2/record/$processId/result")
        }
    }

    private fun saveSummaryToDb(recId: Long, data: SummaryData) {
        Log.e(TAG, "saveSummaryToDb $data")
        val parameters = buildEcgParameters(data)
        EcgParametersUtils.saveToRecordFile(context, recId, parameters)
        // The parameters are written both through EcgParametersUtils and directly into the record
        // file found by recId.
        writeParametersToFile(recId, parameters)
    }

    private fun writeParametersToFile(recId: Long, parameters: EcgParameters) {
        val cursor = context.contentResolver.query(
            Archive.Invs.CONTENT_URI, arrayOf("file_name"), "records._id = ?", arrayOf(recId.toString()), null
        )
        // If no row matches recId, nothing is written. IO and corruption errors are only printed,
        // never rethrown.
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

    companion object {
        private val TAG = CardiolyseApi::class.java.simpleName

        private val json by lazy {
            // Unknown keys in server responses are ignored, so extra fields do not break decoding.
            Json { ignoreUnknownKeys = true }
        }
    }
}

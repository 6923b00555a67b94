package com.dalvevan.telecardian.client.controllers.cardiolyse

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.dalvevan.telecardian.client.models.db.Archive
import com.dalvevan.telecardian.client.utils.Cancelable
import com.dalvevan.utils.ProgressCallback2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import network.CardiolyseClient

class CardiolyseApi(private val context: Context, private val callback: ProgressCallback2?, private val scope: CoroutineScope) : Cancelable {
    companion object {
        private val TAG = CardiolyseApi::class.java.simpleName
        private val json by lazy { Json(JsonConfiguration.Default.copy(ignoreUnknownKeys = true, encodeDefaults = true, isLenient = true)) }
    }

    private var cancelled = false
    private var client: CardiolyseClient = createClient()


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

    fun sendRecordAndGetResult(fileName: String, record_id: Long, from_gpimx: Boolean) {
        scope.launch {
            var result: Int? = null
            try {
                var attemptNo = 0
                // Up to 6 attempts with a growing delay, until a result has been stored
                do {
                    var retry = true
                    attemptNo++
                    if (checkNetwork()) {
                        if (cancelled) break
                        try {
                            notifyStatusOf(1)
                            client.use {
                                // Cleared before the upload so that only an exception, which sets
                                // it back, leads to another attempt.
                                retry = false
                                val response = withContext(Dispatchers.IO) {
                                    uploadRecord(fileName, from_gpimx)
                                } ?: return@launch
                                Log.e(TAG, "cardiolyse uploadEcg ${response.data.recordId} ${response.message}")
                                if (from_gpimx) {
                                    val summary = withContext(Dispatchers.IO) { fetchSummaryText(response) }
                                    val gpimx = withContext(Dispatchers.IO) { fetchGpimxText(response) }
                                    val report = parseSummaryResponses(summary)
                                    report?.data?.let { invokeSaveSummary(record_id, it); }
                                    // The raw summary and gpimx texts are stored even when parsing
                                    // yields no report data.
                                    saveSummary(record_id, response.data.recordId, summary, gpimx)
                                }
                                Log.e(TAG, "sendRecordAndGetResult 0")
                                result = 0
                            }
                        } catch (e: Exception) {
                            if (cancelled) break
                            e.printStackTrace()
                            callback?.onError(-1, 0, e.message)
                            retry = true
                        }
                    }
                    // An attempt made while checkNetwork() is false keeps retry true, so it counts
                    // toward the six and waits.
                    if (retry) {
                        Log.e(TAG, "attempt $attemptNo")
                        if (attemptNo < 6) {
                            // The waits are 5, 10, 15, 20 and 25 s after attempts 1 to 5; a sixth
                            // failed attempt ends the loop with no result.
                            delay((attemptNo * 5000).toLong())
                        } else {
                            break
                        }
                    }
                } while (result == null)
            } finally {
                // onProgress(0) is sent only after a successful pass; cancellation, a null
                // response and exhausted attempts all skip it.
                result?.let { callback?.onProgress(it) }
                Log.e(TAG, "finishDownloading")
                callback?.onFinished()
            }
        }
    }

}

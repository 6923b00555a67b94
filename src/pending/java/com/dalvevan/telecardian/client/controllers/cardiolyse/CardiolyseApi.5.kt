package com.dalvevan.telecardian.client.controllers.cardiolyse

import android.content.Context
import android.provider.BaseColumns
import android.text.TextUtils
import android.util.Log
import com.dalvevan.telecardian.client.models.EcgParameters
import com.dalvevan.telecardian.client.models.db.Archive
import com.dalvevan.telecardian.client.utils.Cancelable
import com.dalvevan.utils.ProgressCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import network.CardiolyseClient

class CardiolyseApi(private val context: Context, private val callback: ProgressCallback?) :
    Cancelable {

    companion object {

        private val TAG = CardiolyseApi::class.java.simpleName

        /**
         * Unknown keys are ignored so that extra fields in a server response don't fail decoding;
         * defaults are also written when encoding.
         */
        private val json by lazy {
            Json {
                encodeDefaults = true
                ignoreUnknownKeys = true
                prettyPrint = true
            }
        }

        private fun getJson(): Json = json

        /**
         * A missing band stays null instead of becoming an empty Power.
         */
        private fun convertPower(power: Power?): EcgParameters.Power? =
            if (power == null) null else EcgParameters.Power(power.mean, power.low, power.peak)

        private fun toSignals(signals: Map<String, SummarySignal>): Map<String, EcgParameters.Signal> =
            buildMap {
                // Entries are inserted in index order, and buildMap keeps insertion order, so the
                // result iterates by signal index. Two signals with the same name leave only the
                // later one.
                signals.entries.sortedBy { it.value.index }.map {
                    put(
                        it.value.name,
                        EcgParameters.Signal(
                            it.value.index,
                            it.value.frequency,
                            it.value.offset,
                            it.value.name,
                            it.value.leads?.toCharArray(),
                            it.value.description
                        )
                    )

                }
            }

        fun toAmplitudes(
            amplitudes: Map<String, SummaryAmplitude>
        ): Map<String, EcgParameters.Amplitudes> {
            return buildMap {
                // Same ordering rule as for signals: the map iterates by lead index, and a
                // repeated lead name keeps the later entry.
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

        fun buildEcgParameters(summary: SummaryData): EcgParameters {
            Log.e(TAG, "saveSummaryToDb $summary")
            // Every parameter group is always created, even when main, hrvParameters or frequency
            // is absent; the fields inside are then null.
            return EcgParameters(
                time = EcgParameters.TimeParameters(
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
                hrv = EcgParameters.HrvParameters(
                    summary.hrvParameters?.rmssd,
                    summary.hrvParameters?.nn50,
                    summary.hrvParameters?.mean,
                    summary.hrvParameters?.sampEn,
                    summary.hrvParameters?.pnn50,
                    summary.hrvParameters?.sdnn,
                    summary.hrvParameters?.tinn,
                    summary.hrvParameters?.triangularIndex,
                    summary.hrvParameters?.stressIndex,
                    summary.hrvParameters?.sd2,
                    summary.hrvParameters?.sd1,
                    summary.hrvParameters?.hrvIndex,
                    summary.hrvParameters?.totalPower,
                ),
                frequency = EcgParameters.Frequency(
                    convertPower(summary.frequency?.ulf),
                    convertPower(summary.frequency?.vlf),
                    convertPower(summary.frequency?.lf),
                    convertPower(summary.frequency?.hf),
                    convertPower(summary.frequency?.vhf),
                    convertPower(summary.frequency?.lfHf),
                    convertPower(summary.frequency?.total)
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
                gpimx = toGpimxInference(summary),
                2,
                analyzeId = summary.id ?: ""
            )

        }

        fun openRecord(context: Context, recordId: Long): Pair<SummaryResponses?, GpimxResponses?> {
            // Stays (null, null) when the cursor is null or no row matches.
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
                // Only the first matching row is read.
                if (it.moveToFirst()) {
                    val summaryJson =
                        it.getString(it.getColumnIndex("result_json"))
                    val gpimxJson =
                        it.getString(it.getColumnIndex("result_gpimx_json"))

                    // Each JSON column is parsed on its own, so a bad or null column leaves only
                    // its half of the pair null.
                    ret = Pair(
                        parseSummary(summaryJson),
                        parseGpimx(gpimxJson)
                    )
                }
            }
            return ret

        }

        fun requestSummary(
            context: Context, fileName: String, recordId: Long,
            isFullAnalyze: Boolean, callback: ProgressCallback?
        ) {
            // An empty file name is ignored without reporting anything through the callback.
            if (TextUtils.isEmpty(fileName)) return

            // Each request gets its own instance, so its cancel state and client are not shared
            // with other requests.
            CardiolyseApi(context, callback).sendRecordAndGetResult(
                fileName,
                recordId,
                isFullAnalyze
            )
        }

        fun getChannelName(actualChannelName: String?): String {
            var ind = getChannelIndex(actualChannelName)

            // Indexes 1..12 become "Ch<n>" and 21..32 become lead names. Anything else, including
            // -1 and 13..20, returns the given name unchanged, or "Ch" when it is null.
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

        fun getChannelIndex(actualChannelName: String?): Int {
            if (actualChannelName != null)
                // A name containing "ECG Ch" is read as a numbered channel: substring(6) drops the
                // six characters of "ECG Ch", so "ECG Ch3" gives 3. A non-numeric tail gives -1.
                return if (actualChannelName.indexOf("ECG Ch", 0) >= 0) {
                    actualChannelName.substring(6).toIntOrNull() ?: -1
                } else {
                    // The "ECG " prefix is dropped before matching lead names, and matching
                    // ignores case, so "ECG avf" gives 26.
                    var sChannelName: String =
                        if (actualChannelName.indexOf("ECG ", 0) >= 0) {
                            actualChannelName.substring(4)
                        } else {
                            actualChannelName
                        }

                    // Standard leads map to 21..32, kept clear of the numbered channels 1..12.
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

        /**
         * Returns null both for null input and for any decoding failure; the exception is printed,
         * not rethrown.
         */
        fun parseSummary(json: String?): SummaryResponses? {
            var summaryResponses: SummaryResponses? = null
            try {
                Log.e(TAG, "getSummaryFromJson " + json)
                summaryResponses = if (json != null) getJson().decodeFromString(json) else null
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return summaryResponses
        }

        /**
         * Same contract as parseSummary: null input or a decoding failure gives null.
         */
        fun parseGpimx(json: String?): GpimxResponses? {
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

    private val scope: CoroutineScope

    private var cancelled = false

    private var client: CardiolyseClient? = null

    @Serializable
    data class SummaryResponses(
        val data: SummaryData,
        val message: String = ""
    )
}

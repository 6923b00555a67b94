package com.dalvevan.telecardian.client.controllers.cardiolyse

import android.content.Context
import com.dalvevan.telecardian.client.utils.Cancelable
import com.dalvevan.utils.ProgressCallback2
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CardiolyseApi(
    private val context: Context,
    private val callback: ProgressCallback2,
    private val scope: kotlinx.coroutines.CoroutineScope
) : Cancelable {
    private var cancelled = false
    private var client: io.ktor.client.HttpClient? = null

    companion object {
        private val TAG: String = CardiolyseApi::class.java.simpleName
        /**
         * Built once on first use and shared by all instances. Unknown keys are ignored and
         * parsing is lenient, so extra or loosely formatted response fields don't fail decoding.
         */
        private val json by lazy {
            Json {
                prettyPrint = false
                isLenient = true
                ignoreUnknownKeys = true
                coerceInputValues = true
                useAlternativeNames = false
                // Defaults and nulls are always written, so every field appears in encoded output.
                encodeDefaults = true
                explicitNulls = true
            }
        }
    }

    @Serializable
    data class Frequency(var total: Power?, var vlf: Power?, var lf: Power?, var hf: Power?, var lfhf: Power?, var vlfhf: Power?, var ic: Power?)
    @Serializable
    data class Power(var powerMs: Float?, var powerPercent: Float?, var powerNu: Float?)

    @Serializable
    data class SummarySignal(
        var sampleRate: Float,
        var units: String?,
        var lead: String?,
        var data: List<Int>?,
        var signalQualityIndex: Float?
    ) {
        /**
         * Getter-only properties have no backing field, so serialization skips them and they are
         * recomputed from lead on each read.
         */
        val channelIndex: Int get() = getChannelIndex(lead)
        val channelName: String get() = getChannelName(lead)
    }
}

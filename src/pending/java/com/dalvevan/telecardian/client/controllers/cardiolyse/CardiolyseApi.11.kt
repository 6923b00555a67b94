package com.dalvevan.telecardian.client.controllers.cardiolyse

import com.dalvevan.telecardian.client.utils.Cancelable
import kotlinx.coroutines.MainScope
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CardiolyseApi : Cancelable {

    companion object {
        /**
         * Unknown keys in responses are skipped instead of failing decoding, so added server
         * fields don't break parsing.
         */
        private val json by lazy { Json { ignoreUnknownKeys = true } }
    }

    private var cancelled: Boolean = false

    /**
     * MainScope runs launched work on the main thread.
     */
    private val scope = MainScope()

    /**
     * No property has a default, so every key must appear in the JSON, though its value may be
     * null.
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

}

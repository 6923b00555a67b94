package com.dalvevan.telecardian.client.controllers.cardiolyse

import com.dalvevan.telecardian.client.utils.Cancelable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CardiolyseApi : Cancelable {

    /**
     * Nullable fields without a default must still appear in the JSON, even as null; only
     * autonomicBalance, confidenceIndex and pDuration may be left out.
     */
    @Serializable
    data class SummaryMain(
        val bpm: Int?,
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
        val prInt: Int?,
        val qtInt: Int?,
        val qtcInt: Int?,
        val qtcFInt: Int?,
        val qrsDuration: Int?,
        val qrsAxis: Int?,
        val confidenceIndex: Int? = null,
        val pDuration: Int? = null,
    )

    private var cancelled: Boolean = false
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    companion object {
        // Default settings, so decoding fails on any key the target class does not declare.
        private val json: Json by lazy { Json { } }
    }
}

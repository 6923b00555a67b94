package com.dalvevan.telecardian.client.controllers.cardiolyse

import com.dalvevan.telecardian.client.utils.Cancelable
import kotlinx.coroutines.MainScope
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CardiolyseApi : Cancelable {

    private val scope = MainScope()
    private var cancelled = false

    companion object {

        /**
         * Default Json settings reject unknown keys, so a response with extra fields fails to
         * decode.
         */
        private val json by lazy { Json }
    }

    @Serializable
    data class GpimxRhythm(val events: List<GpimxEvent>) {
        companion object {

        }
    }

    /**
     * Nullable fields without defaults still require their key in the input; only an explicit null
     * is accepted.
     */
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
}

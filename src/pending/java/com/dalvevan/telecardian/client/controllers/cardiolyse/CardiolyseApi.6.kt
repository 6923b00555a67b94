package com.dalvevan.telecardian.client.controllers.cardiolyse

import android.content.Context
import com.dalvevan.telecardian.client.utils.Cancelable
import com.dalvevan.utils.ProgressCallback2
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import io.ktor.client.HttpClient

class CardiolyseApi(
    private val context: Context,
    private val callback: ProgressCallback2,
    private val scope: CoroutineScope,
) : Cancelable {

    private var client: HttpClient? = null
    private var cancelled: Boolean = false

    companion object {
        private val TAG: String = CardiolyseApi::class.java.simpleName
        /**
         * One shared instance with the default configuration, so a response carrying keys not
         * declared here fails to decode.
         */
        private val json by lazy { Json { } }
    }

    @Serializable
    data class UploadData(
        val recordId: String,
    )

    @Serializable
    data class GpimxResponses(
        var data: GpimxData,
        val message: String = "",
    )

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
        /**
         * Computed from lead on every read and, having no backing field, never serialized.
         */
        val leadIndex: Int
            get() {
                return CardiolyseApi.getChannelIndex(lead)
            }

        val leadName: String
            get() {
                return CardiolyseApi.getChannelName(lead)
            }
    }

}

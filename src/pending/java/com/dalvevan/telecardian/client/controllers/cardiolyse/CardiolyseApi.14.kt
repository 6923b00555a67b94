package com.dalvevan.telecardian.client.controllers.cardiolyse

import com.dalvevan.telecardian.client.utils.Cancelable
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CardiolyseApi : Cancelable {
    private var cancelled: Boolean = false

    private lateinit var scope: CoroutineScope

    companion object {
        /**
         * Built on first use and shared. ignoreUnknownKeys lets responses with extra fields still
         * decode, and isLenient accepts loosely formatted JSON such as unquoted strings.
         */
        private val json by lazy { Json { ignoreUnknownKeys = true; prettyPrint = true; isLenient = true } }
    }


    /**
     * Fields are nullable but have no defaults, so each key must be present in the JSON; an
     * explicit null decodes, while a missing key fails.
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

}

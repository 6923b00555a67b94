package com.dalvevan.telecardian.client.controllers.cardiolyse

import com.dalvevan.telecardian.client.utils.Cancelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class CardiolyseApi(val clUrl: String = BuildConfig.CARDIOLYSE_URL) : Cancelable {
    private var cancelled = false
    override val isCancelled: Boolean
        get() = cancelled

    /**
     * Cancellation is one-way; nothing resets the flag.
     */
    override fun cancel() {
        cancelled = true
    }

    @Serializable
    data class ClGpimxInference(
        @SerialName("syndromic_codes")
        val syndromicCodes: List<ClGpimxSyndromicCode>,
        @SerialName("minnesota_codes")
        val minnesotaCodes: List<ClGpimxMinnesotaCode>,
        @SerialName("seattle_codes")
        val seattleCodes: List<ClGpimxSeattleCode>,
    )

    /**
     * Only code has a default, so a syndromic entry may omit it.
     */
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
     * Unlike the other code types, every field is non-null, so a null Seattle value fails
     * decoding.
     */
    @Serializable
    data class ClGpimxSeattleCode(
        val code: String,
        val description: String,
        val section: String
    )

@Serializable private data class ApiError(val message: String)
}

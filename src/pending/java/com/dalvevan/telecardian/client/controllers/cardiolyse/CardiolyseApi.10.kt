package com.dalvevan.telecardian.client.controllers.cardiolyse

import com.dalvevan.telecardian.client.utils.Cancelable
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable

// Nested serializable models for the syndromic, Minnesota and Seattle ECG codes.
class CardiolyseApi : Cancelable {

    /**
     * Reading scope before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var scope: CoroutineScope
    private var cancelled = false

    /**
     * Only id may be missing from the JSON. The other fields have no default, so
     * kotlinx.serialization requires their keys, though it accepts null values.
     */
    @Serializable
    data class SyndromicCode(
        val id: Int? = null,
        val abnormality: String?,
        val sectionName: String?,
        val statement: String?
    )

    @Serializable
    data class MinnesotaCode(
        val id: Int?,
        val name: String?,
        val abnormality: String?,
        val site: String?,
        val sectionName: String?,
        val statement: String?
    )

    @Serializable
    data class SeattleCode(
        val id: Int?,
        val code: String?,
        val abnormality: String?,
        val name: String?,
        val description: String?
    )

}

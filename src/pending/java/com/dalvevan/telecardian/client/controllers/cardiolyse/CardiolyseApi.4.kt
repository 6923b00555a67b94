package com.dalvevan.telecardian.client.controllers.cardiolyse

import com.dalvevan.telecardian.client.utils.Cancelable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CardiolyseApi : Cancelable {


    private var cancelled: Boolean = false

    /**
     * Own Job, not tied to any caller's lifecycle; cancelling this Job stops every coroutine
     * started in the scope.
     */
    private val scope: CoroutineScope = CoroutineScope(Job())

    /**
     * результат разбора кардиолизовского отчета
     */
    @Serializable
    data class SummaryData(
        val id: String?,
        val time: String?,
        val userTime: String?,
        val errorCode: Int? = 0,
        val errorCodeString: String?,
        val overall: Int?,
        val type: String?,
        val reviewed: Boolean?,
        val duration: String?,
        val deviceId: String? = "",
        val deviceName: String? = "",
        val conclusion: String? = "",
        val main: SummaryMain?,
        val signals: Map<String, SummarySignal>?,
        val amplitudes: Map<String, SummaryAmplitude>?,
        val hrvParameters: HrvParameters?,
        val frequency: Frequency?,
        val syndromicCodes: List<SyndromicCode>,
        val minnesotaCodes: List<MinnesotaCode>,
        val seattleCodes: List<SeattleCode>
    )

    companion object {
        // Unknown keys are skipped, so report fields not declared in SummaryData do not fail
        // decoding. Built once on first use and shared by all instances.
        private val json by lazy { Json { ignoreUnknownKeys = true } }
    }

}

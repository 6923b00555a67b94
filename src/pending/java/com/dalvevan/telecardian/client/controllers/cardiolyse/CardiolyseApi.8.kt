package com.dalvevan.telecardian.client.controllers.cardiolyse

import com.dalvevan.telecardian.client.utils.Cancelable
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Only scope has no default, so every caller must supply one.
 */
class CardiolyseApi(
    site: Site = Site.ru,
    private val reportType: ReportType = ReportType.pdf,
    private val scope: CoroutineScope,
) : Cancelable {

    private var cancelled = false

    /*
     * SDNN - стандартное отклонение всех интервалов между нормальными R-зубцами (NN)
     * SDARR - стандартное отклонение среднего RR-интервала, рассчитанное для всех 5-минутных сегментов,
     * полученных при разделении записи полного суточного ЭКГ-мониторинга
     * CV - относительный показатель разброса значений NN интервалов (коэффициент вариации)
     * HR - средний ритм сердечных сокращений
     * RMSSD - квадратный корень из суммы квадратов разностей продолжительности последовательных NN-интервалов
     * pNN50 - процент разностей между соседними NN-интервалами, превышающими 50 мс
     * IARS
     * SI
     */
    @Serializable
    data class HrvParameters(
        var averageMrr: Int?,
        var modeNn: Int?,
        var sdnn: Int?,
        var sdarr: Int?,
        var cv: Float?,
        var averageHr: Int?,
        var minHr: Int?,
        var maxHr: Int?,
        var sdsd: Int?,
        var rmssd: Int?,
        var pnn50: Float?,
        var iars: Int?,
        var stressIndex: Int?,
    )

    companion object {
        /**
         * Unknown keys in server responses are skipped instead of failing the decode, so fields
         * not declared in the data classes do not break parsing. The instance is built on first
         * use and shared by every CardiolyseApi.
         */
        private val json by lazy { Json { ignoreUnknownKeys = true } }
    }

}

package com.dalvevan.telecardian.client.controllers.cardiolyse

import android.util.Log
import io.ktor.client.features.ClientRequestException

/**
 * Загрузка ECG на сервис Кардиолюз.
 * При ответе 403 устанавливает статус -3 и возвращает null, прочие ошибки запроса пробрасывает.
 */
internal suspend fun uploadRecordWithRetry(api: CardiolyseApi, ecgData: String, skipDelay: Boolean): CardiolyseApi.UploadResponses? {
    kotlinx.coroutines.delay(1000)
    // Encoding runs outside the try, so its failures always propagate.
    val encodedEcgData = api.exportToEdf(ecgData)
    return try {
        val result = api.uploadEcg(encodedEcgData)
        Log.e(CardiolyseApi.TAG, "uploadEcg End")
        // The 3-second pause follows only a successful upload.
        if (!skipDelay)
            kotlinx.coroutines.delay(3000)
        result
    } catch (e: ClientRequestException) {
        // Ktor raises ClientRequestException only for 4xx responses; server errors are not caught
        // here.
        Log.e(CardiolyseApi.TAG, "HTTP status code: ${e.response.status.value} --> ${e.message}")
        when (e.response.status.value) {
            403 -> { // запрет доступа к сервису: результата нет
                api.notifyStatus(-3)
                null
            }
            else -> throw e
        }
    }
}

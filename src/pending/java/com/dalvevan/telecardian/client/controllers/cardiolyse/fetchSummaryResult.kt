package com.dalvevan.telecardian.client.controllers.cardiolyse

internal suspend fun fetchSummaryResult(api: CardiolyseApi, uploadResponses: CardiolyseApi.UploadResponses): String {
    // Waits before the first poll, unlike the GPIMX fetch. Returns once data.value parses as
    // non-null.
    kotlinx.coroutines.delay(3000)
    var jsonStr = CardiolyseApi.pollSummary(api, uploadResponses.data.id)
    // запрос каждые 3 секунды до завершения обработки
    while (CardiolyseApi.parseSummaryResponses(jsonStr)?.data?.value == null)
    {
        kotlinx.coroutines.delay(3000)
        jsonStr = CardiolyseApi.pollSummary(api, uploadResponses.data.id)
    }
    return jsonStr
}

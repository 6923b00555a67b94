package com.dalvevan.telecardian.client.controllers.cardiolyse

internal suspend fun fetchSummaryResult(api: CardiolyseApi, uploadResponses: CardiolyseApi.UploadResponses): String {
    // Waits before the first poll, unlike the GPIMX fetch. Returns once data.id parses as
    // non-null or the reply does not parse (a malformed result).
    kotlinx.coroutines.delay(3000)
    var jsonStr = api.getRecordSummary(uploadResponses.data.recordId)
    // запрос каждые 3 секунды до завершения обработки
    while (CardiolyseApi.parseSummaryResponses(jsonStr)?.let { it.data.id == null } == true)
    {
        kotlinx.coroutines.delay(3000)
        jsonStr = api.getRecordSummary(uploadResponses.data.recordId)
    }
    return jsonStr
}

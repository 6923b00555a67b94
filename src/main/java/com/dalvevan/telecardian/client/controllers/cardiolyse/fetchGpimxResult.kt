package com.dalvevan.telecardian.client.controllers.cardiolyse

internal suspend fun fetchGpimxResult(api: CardiolyseApi, uploadResponses: CardiolyseApi.UploadResponses): String {
    // Returns once a response has a data recordId; an unparsable (malformed) reply ends the polls too.
    var jsonStr = api.getRecordGpimx(uploadResponses.data.recordId)
    // запрос каждые 3 секунды до завершения обработки
    while (CardiolyseApi.parseGpimxResponses(jsonStr)?.let { it.data.recordId == null } == true)
    {
        kotlinx.coroutines.delay(3000)
        jsonStr = api.getRecordGpimx(uploadResponses.data.recordId)
    }
    return jsonStr
}

package com.dalvevan.telecardian.client.controllers.cardiolyse

internal suspend fun fetchGpimxResult(api: CardiolyseApi, uploadResponses: CardiolyseApi.UploadResponses): String {
    // Returns only once a response parses with a data recordId; an unparsable reply keeps polling.
    var jsonStr = api.getRecordGpimx(uploadResponses.data.recordId)
    // запрос каждые 3 секунды до завершения обработки
    while (CardiolyseApi.parseGpimxResponses(jsonStr)?.data?.recordId == null)
    {
        kotlinx.coroutines.delay(3000)
        jsonStr = api.getRecordGpimx(uploadResponses.data.recordId)
    }
    return jsonStr
}

package com.dalvevan.telecardian.client.controllers.cardiolyse

internal suspend fun fetchGpimxResult(api: CardiolyseApi, uploadResponses: CardiolyseApi.UploadResponses): String {
    // Returns only once a response parses with a data id; an unparsable reply keeps polling.
    var jsonStr = CardiolyseApi.pollGpimx(api, uploadResponses.data.id)
    // запрос каждые 3 секунды до завершения обработки
    while (CardiolyseApi.parseGpimxResponses(jsonStr)?.data?.id == null)
    {
        kotlinx.coroutines.delay(3000)
        jsonStr = CardiolyseApi.pollGpimx(api, uploadResponses.data.id)
    }
    return jsonStr
}

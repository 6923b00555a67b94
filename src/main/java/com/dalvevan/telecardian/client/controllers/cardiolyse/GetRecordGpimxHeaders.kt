/*
 * Appends a fixed X-Api-Key header to whatever HeadersBuilder it is invoked on.
 */
package com.dalvevan.telecardian.client.controllers.cardiolyse

import io.ktor.http.HeadersBuilder

internal object GetRecordGpimxHeaders : (HeadersBuilder) -> Unit {
    override fun invoke(headersBuilder: HeadersBuilder) {
        headersBuilder.append("X-Api-Key", "<API_KEY>")
    }
}

/*
 * Appends a fixed X-Api-Key header to the HeadersBuilder passed to invoke.
 */
package com.dalvevan.telecardian.client.controllers.cardiolyse

import io.ktor.http.HeadersBuilder

internal object UploadEcgHeaders : (HeadersBuilder) -> Unit {
    override fun invoke(headersBuilder: HeadersBuilder) {
        headersBuilder.append("X-Api-Key", "<API_KEY>")
    }
}

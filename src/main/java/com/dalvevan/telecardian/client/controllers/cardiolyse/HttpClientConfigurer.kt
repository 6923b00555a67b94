/*
 * Configures a Ktor client with JSON content handling through kotlinx serialization using
 * CardiolyseApi.json, and with request, connect and socket timeouts.
 */
package com.dalvevan.telecardian.client.controllers.cardiolyse

import io.ktor.client.HttpClientConfig
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer

internal object HttpClientConfigurer : (HttpClientConfig<*>) -> Unit {
    override fun invoke(httpClient: HttpClientConfig<*>) {
        httpClient.install(JsonFeature) {
            serializer = KotlinxSerializer(CardiolyseApi.json)
        }
        httpClient.install(HttpTimeout) {
            // One value, 60,000 ms (one minute), caps all three timeout phases alike.
            val timeout = 60_000L
            this.requestTimeoutMillis = timeout
            connectTimeoutMillis = timeout
            socketTimeoutMillis = timeout
        }
    }
}

/*
 * Builds a new Json per call: unknown keys ignored, lenient parsing, defaults encoded, bad inputs
 * coerced to defaults.
 */
package com.dalvevan.telecardian.client.controllers.cardiolyse

import kotlinx.serialization.json.Json

internal object JsonProvider : () -> Json {
    override fun invoke(): Json {
        return Json {
            ignoreUnknownKeys = true
            isLenient = true
            encodeDefaults = true
            coerceInputValues = true
        }
    }
}

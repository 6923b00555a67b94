/*
 * Initializer for the lazy json delegate in EcgParametersUtils, building a Json from Json.Default
 * with the settings in EcgParametersUtils$Companion$json$2$1. It runs on the first getJsonInstance
 * call.
 */
package com.dalvevan.telecardian.client.utils;

import kotlin.jvm.internal.Lambda;

final class EcgParametersUtils$Companion$json$2 extends Lambda implements kotlin.jvm.functions.Function0 {
    public static final EcgParametersUtils$Companion$json$2 INSTANCE = new EcgParametersUtils$Companion$json$2();

    EcgParametersUtils$Companion$json$2() {
        super(0);
    }

    @Override
    public final kotlinx.serialization.json.Json invoke() {
        return kotlinx.serialization.json.JsonKt.Json(kotlinx.serialization.json.Json.Default, EcgParametersUtils$Companion$json$2$1.INSTANCE);
    }
}

/*
 * Settings block for a kotlinx JsonBuilder. The resulting Json ignores unknown keys, writes
 * properties that hold default values, replaces invalid input values such as null for a non-null
 * field with defaults, and accepts lenient JSON. invoke casts its argument and forwards it to
 * configure.
 */
package com.dalvevan.telecardian.client.utils;

import kotlin.Unit;

import kotlin.jvm.internal.Lambda;

final class EcgParametersUtils$Companion$json$2$1 extends Lambda implements kotlin.jvm.functions.Function1 {
    public static final EcgParametersUtils$Companion$json$2$1 INSTANCE = new EcgParametersUtils$Companion$json$2$1();

    EcgParametersUtils$Companion$json$2$1() {
        super(1);
    }

    public final void configure(kotlinx.serialization.json.JsonBuilder builder) {
        builder.setIgnoreUnknownKeys(true);
        builder.setEncodeDefaults(true);
        builder.setCoerceInputValues(true);
        builder.setLenient(true);
    }

    @Override
    public Object invoke(Object obj) {
        configure((kotlinx.serialization.json.JsonBuilder) obj);
        return Unit.INSTANCE;
    }
}

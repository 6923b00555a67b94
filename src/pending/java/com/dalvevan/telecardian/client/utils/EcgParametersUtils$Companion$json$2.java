package com.dalvevan.telecardian.client.utils;

import s9.s_2;

/**
 * Builds the shared JSON instance with the options from json$2$1. It is reached through the
 * json$delegate field.
 */
final class EcgParametersUtils$Companion$json$2 extends s_2 implements r9.a_2 {
    public static final EcgParametersUtils$Companion$json$2 INSTANCE = new EcgParametersUtils$Companion$json$2();

    EcgParametersUtils$Companion$json$2() {
        super(0);
    }

    @Override
    public final oa.a_2 b() {
        return oa.k_2.b(null, EcgParametersUtils$Companion$json$2$1.INSTANCE, 1, null);
    }
}

package com.dalvevan.telecardian.client.utils;

import g9.w_2;

import s9.s_2;

final class EcgParametersUtils$Companion$json$2$1 extends s_2 implements r9.l_2 {
    public static final EcgParametersUtils$Companion$json$2$1 INSTANCE = new EcgParametersUtils$Companion$json$2$1();

    EcgParametersUtils$Companion$json$2$1() {
        super(1);
    }

    /**
     * Sets four boolean options on the JSON builder. All helpers in EcgParametersUtils share them,
     * so changes affect reading stored rows as well as writing new ones.
     */
    public final void configure(oa.c_2 builder) {
        builder.f(true);
        builder.e(true);
        builder.d(true);
        builder.g(true);
    }

    @Override
    public Object e(Object obj) {
        configure((oa.c_2) obj);
        return w_2.a;
    }
}

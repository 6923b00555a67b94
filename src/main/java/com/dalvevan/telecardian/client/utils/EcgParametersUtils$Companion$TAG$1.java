/*
 * Singleton zero-argument function that builds a new EcgParametersUtils; EcgParametersUtils takes
 * its log tag from this singleton's class simple name.
 */
package com.dalvevan.telecardian.client.utils;

final class EcgParametersUtils$Companion$TAG$1 extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
    public static final EcgParametersUtils$Companion$TAG$1 INSTANCE = new EcgParametersUtils$Companion$TAG$1();

    EcgParametersUtils$Companion$TAG$1() {
        super(0, EcgParametersUtils.class, "<init>", "<init>()V", 0);
    }

    @Override
    public final EcgParametersUtils invoke() {
        return new EcgParametersUtils();
    }
}

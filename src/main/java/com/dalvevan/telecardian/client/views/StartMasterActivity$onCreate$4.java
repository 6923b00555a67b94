/*
 * Bridges the doctor editor's finished signal to the shared start-info step. The stored function
 * runs whatever Boolean arrives, whether true, false or null.
 */
package com.dalvevan.telecardian.client.views;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

final class StartMasterActivity$onCreate$4 extends Lambda implements Function1 {
    /**
     * Start-info step, shared with the patient close handler.
     */
    final Function0 $startInfo;

    StartMasterActivity$onCreate$4(Function0 startInfo) {
        super(1);
        this.$startInfo = startInfo;
    }

    @Override
    public Object invoke(Object obj) {
        onDoctorInfoLoaded((Boolean) obj);
        return Unit.INSTANCE;
    }

    public final void onDoctorInfoLoaded(Boolean bool) {
        this.$startInfo.invoke();
    }
}

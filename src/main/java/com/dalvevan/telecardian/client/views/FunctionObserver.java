/*
 * Turns a Kotlin one-argument function into a lifecycle Observer that passes each changed value to
 * that function, with equality and hashing based on the wrapped function.
 */
package com.dalvevan.telecardian.client.views;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class FunctionObserver implements Observer, FunctionAdapter {
    private final Function1 function;

    FunctionObserver(Function1 function) {
        Intrinsics.checkNotNullParameter(function, "function");
        this.function = function;
    }

    @Override
    public final Function getFunctionDelegate() {
        return this.function;
    }

    @Override
    public final void onChanged(Object obj) {
        this.function.invoke(obj);
    }

    @Override
    public final boolean equals(Object obj) {
        // This also equals any other Observer that is a FunctionAdapter with an equal delegate,
        // not just instances of this class.
        return (obj instanceof Observer) && (obj instanceof FunctionAdapter) && (Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) obj).getFunctionDelegate()));
    }

    @Override
    public final int hashCode() {
        // Hashing the delegate keeps the hash consistent with equals.
        return getFunctionDelegate().hashCode();
    }
}

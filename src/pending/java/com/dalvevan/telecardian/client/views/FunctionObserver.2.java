/*
 * Adapts a one-argument Kotlin function into a LiveData Observer, passing each changed value to
 * the function and discarding its result. Equality and hash code follow the wrapped function, so
 * two wrappers of the same function count as the same observer.
 */
package com.dalvevan.telecardian.client.views;

import androidx.lifecycle.Observer;

import java.util.Objects;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;

final class FunctionObserver implements Observer, FunctionAdapter {
    private final Function1 function;

    FunctionObserver(Function1 function) {
        super();
        this.function = function;
    }

    @Override
    public final void onChanged(Object value) {
        function.invoke(value);
    }

    @Override
    public final Function<?> getFunctionDelegate() {
        return this.function;
    }

    @Override
    public final boolean equals(Object other) {
        boolean result;
        // Any other Observer that also exposes a function delegate is compared by that delegate.
        if (other instanceof Observer && other instanceof FunctionAdapter) {
            result = Objects.equals(this.getFunctionDelegate(), ((FunctionAdapter) other).getFunctionDelegate());
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public final int hashCode() {
        return this.getFunctionDelegate().hashCode();
    }
}

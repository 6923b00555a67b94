package com.dalvevan.telecardian.client.views;

import androidx.lifecycle.Observer;

import g9.c_2;

import r9.l_2;

import s9.m_2;
import s9.r_2;

/**
 * Lets a one-argument function observe LiveData. Equality and hash follow the wrapped function, so
 * two adapters around the same function compare equal.
 */
final class ObserverAdapter implements Observer, m_2 {
    private final l_2 function;

    ObserverAdapter(l_2 function) {
        r_2.f(function, "function");
        this.function = function;
    }

    @Override
    public final c_2 a() {
        return this.function;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object p0) {
        this.function.e(p0);
    }

    @Override
    public final boolean equals(Object other) {
        if ((other instanceof Observer) && (other instanceof m_2)) {
            return r_2.a(a(), ((m_2) other).a());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return a().hashCode();
    }
}

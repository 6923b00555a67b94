/*
 * Wraps a one-argument function as a lifecycle Observer that passes each changed value to it;
 * equality and hash come from the wrapped function, so two wrappers around the same function
 * compare equal.
 */
package com.dalvevan.telecardian.client.views

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class RecViewActivityObserver(
    private val function: (Any?) -> Unit,
) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function
    override fun onChanged(value: Any?) = function(value)

    override fun equals(other: Any?): Boolean =
        (other is Observer<*>) && (other is FunctionAdapter) &&
                getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}

/*
 * Returns the activity's default ViewModelProvider.Factory on each call, reading it at call time
 * rather than when this object is built.
 */
package com.dalvevan.telecardian.client.views

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class RecViewActivityViewModelFactory(
    private val activity: ComponentActivity
) : Lambda<ViewModelProvider.Factory>(0), Function0<ViewModelProvider.Factory> {
    override fun invoke() = activity.defaultViewModelProviderFactory
}

/*
 * Returns the activity's ViewModelStore on each call, reading it at call time rather than when
 * this object is built.
 */
package com.dalvevan.telecardian.client.views

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class RecViewActivityViewModelStore(
    private val activity: ComponentActivity
) : Lambda<ViewModelStore>(0), Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}

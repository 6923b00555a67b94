/*
 * Returns the host activity's ViewModelStore, so view models obtained through it are shared with
 * the activity rather than scoped to the fragment.
 */
package com.dalvevan.telecardian.client.views

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class RecViewFragmentViewModelStore(
    private val fragment: Fragment
) : Lambda<ViewModelStore>(0), Function0<ViewModelStore> {

    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}

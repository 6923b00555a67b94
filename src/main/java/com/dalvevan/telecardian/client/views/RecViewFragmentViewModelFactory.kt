/*
 * Returns the host activity's default ViewModelProvider.Factory rather than the fragment's own;
 * calling it before the fragment is attached throws from requireActivity.
 */
package com.dalvevan.telecardian.client.views

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class RecViewFragmentViewModelFactory(
    private val fragment: Fragment
) : Lambda<ViewModelProvider.Factory>(0), Function0<ViewModelProvider.Factory> {

    override fun invoke() = fragment.requireActivity().defaultViewModelProviderFactory
}

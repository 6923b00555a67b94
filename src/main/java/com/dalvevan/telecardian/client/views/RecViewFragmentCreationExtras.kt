/*
 * Supplies view model CreationExtras for a fragment: the producer's result when it is set and
 * non-null, else the host activity's defaults; requireActivity throws if the fragment is not
 * attached.
 */
package com.dalvevan.telecardian.client.views

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class RecViewFragmentCreationExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
) : Lambda<CreationExtras>(0), Function0<CreationExtras> {
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}

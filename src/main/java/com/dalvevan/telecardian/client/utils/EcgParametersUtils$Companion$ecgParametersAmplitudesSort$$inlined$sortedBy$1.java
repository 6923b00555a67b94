/*
 * Comparator over Map.Entry objects whose values are EcgParameters.Amplitudes, ordering entries by
 * lead code through compareValues, which puts a null before any value; sortAmplitudes uses it.
 */
package com.dalvevan.telecardian.client.utils;

import com.dalvevan.telecardian.client.models.EcgParameters;

import java.util.Comparator;
import java.util.Map;

public final class EcgParametersUtils$Companion$ecgParametersAmplitudesSort$$inlined$sortedBy$1<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((EcgParameters.Amplitudes) ((Map.Entry) first).getValue()).getLeadCode(), ((EcgParameters.Amplitudes) ((Map.Entry) second).getValue()).getLeadCode());
    }
}

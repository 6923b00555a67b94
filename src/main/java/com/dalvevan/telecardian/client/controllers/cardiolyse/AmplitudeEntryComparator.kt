package com.dalvevan.telecardian.client.controllers.cardiolyse

/**
 * Orders map entries by the lead index held in each value, ascending; keys are ignored.
 */
internal class AmplitudeEntryComparator<T> : Comparator<MutableMap.MutableEntry<Int, CardiolyseApi.SummaryAmplitude>> {
    override fun compare(o: MutableMap.MutableEntry<Int, CardiolyseApi.SummaryAmplitude>, o1: MutableMap.MutableEntry<Int, CardiolyseApi.SummaryAmplitude>): Int {
        return compareValues(o.value.leadIndex, o1.value.leadIndex)
    }
}

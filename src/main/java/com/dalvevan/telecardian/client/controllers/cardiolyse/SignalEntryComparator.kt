package com.dalvevan.telecardian.client.controllers.cardiolyse

/**
 * Orders map entries by the channel index held in each value, ascending; keys are ignored.
 */
internal class SignalEntryComparator<T> : Comparator<MutableMap.MutableEntry<Int, CardiolyseApi.SummarySignal>> {
    override fun compare(o: MutableMap.MutableEntry<Int, CardiolyseApi.SummarySignal>, o1: MutableMap.MutableEntry<Int, CardiolyseApi.SummarySignal>): Int {
        return compareValues(o.value.channelIndex, o1.value.channelIndex)
    }
}

/*
 * Unit checks of two helpers: MeanProcessor.groupValues, which turns runs of values sharing a key
 * into groups with a mean, and EcgParametersUtils.parseLeadCode, which maps lead names to numeric
 * codes.
 */
package com.dalvevan.telecardian.client.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The viewer's helpers: HR grouping and lead names from analysis results. */
public class ViewerUtilsTest {

    /**
     * Builds an anonymous MeanProcessor.Value that always returns the given key and value.
     */
    private static MeanProcessor.Value value(int key, int v) {
        return new MeanProcessor.Value() {
            public int getKey() { return key; }
            public int getValue() { return v; }
        };
    }

    /** Runs of one key become one group each, the last run included. */
    @Test
    public void groupValuesKeepsLastGroup() {
        List<MeanProcessor.Value> list = new ArrayList<>();
        list.add(value(1, 60));
        list.add(value(1, 80));
        list.add(value(2, 100));
        List groups = MeanProcessor.groupValues(list);
        assertEquals(2, groups.size());
        // Key 1 holds 60 and 80, so its mean is (60 + 80) / 2 = 70; key 2 holds the single value
        // 100.
        assertEquals(70, ((MeanProcessor.MeanValue) groups.get(0)).getMean());
        assertEquals(100, ((MeanProcessor.MeanValue) groups.get(1)).getMean());
    }

    /** "ECG " names drop just that prefix; "ECG Ch" names give the channel. */
    @Test
    public void leadCodes() {
        assertEquals(21, EcgParametersUtils.parseLeadCode("ECG I"));
        assertEquals(24, EcgParametersUtils.parseLeadCode("ECG aVR"));
        assertEquals(3, EcgParametersUtils.parseLeadCode("ECG Ch3"));
    }
}

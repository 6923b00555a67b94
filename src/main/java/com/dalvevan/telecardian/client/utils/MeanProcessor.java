/*
 * Groups a list of keyed integer samples into MeanValue runs. groupValues walks the list in order
 * and feeds each Value to the current MeanValue. When a sample's key differs, it closes that
 * MeanValue and starts a new one from the sample. Each MeanValue keeps min, max, sum and count for
 * its key, and skips samples equal to Integer.MAX_VALUE.
 */
package com.dalvevan.telecardian.client.utils;

import java.util.ArrayList;
import java.util.List;

public class MeanProcessor {

    public static class MeanValue {
        private int sum;
        private int count;

        public MeanValue(int key) {
            this.key = key;
            // Starting at the opposite extremes lets the first counted sample set both; with
            // nothing counted they stay at MAX_VALUE and MIN_VALUE.
            min = Integer.MAX_VALUE;
            max = Integer.MIN_VALUE;
        }

        /**
         * Returns whether the key matches even when the value was skipped, so a MAX_VALUE sample
         * with the same key stays in the current run.
         */
        protected boolean addSample(Value v) {
            if (v.getKey() == key) {
                if (v.getValue() != Integer.MAX_VALUE) {
                    if (v.getValue() < min) min = v.getValue();
                    if (v.getValue() > max) max = v.getValue();
                    sum += v.getValue();
                    count++;
                }
            }
            return v.getKey() == key;
        }

        public MeanValue(Value v) {
            this(v.getKey());
            addSample(v);
        }

        private int key;
        private int min;
        private int max;

        public int getMax() {
            return max;
        }

        public int getMean() {
            // Integer division truncates, e.g. samples 3 and 4 give 7 / 2 = 3; with no counted
            // samples MAX_VALUE is returned.
            return count > 0 ? sum / count : Integer.MAX_VALUE;
        }

        public int getMin() {
            return min;
        }

        public int getKey() {
            return key;
        }
    }

    public interface Value {
        int getKey();

        int getValue();
    }

    /**
     * Only consecutive equal keys merge: keys 1, 1, 2, 1 give three groups with keys 1, 2 and 1.
     * Empty input gives an empty list.
     */
    public static List groupValues(List<? extends Value> list) {
        List<MeanValue> result = new ArrayList<MeanValue>();
        if (list.size() == 0) return result;
        MeanValue meanValue = new MeanValue(list.get(0));
        for (int i = 1; i < list.size(); ++i) {
            Value v = list.get(i);
            if (!meanValue.addSample(v)) {
                result.add(meanValue);
                meanValue = new MeanValue(v);
            }
        }
        result.add(meanValue);
        return result;
    }

}

/*
 * Turns incoming beat times into RR intervals and a smoothed heart rate. filterBeat derives each
 * interval from the previous beat time, then stores it in rrList only when it lies within two
 * standard deviations (at least 5% of the mean) of the recent mean. rrStats computes that mean and
 * deviation through rrBeatList, which exposes only the recent rrList entries selected by minTime
 * and maxIndex, so filterBeat resets those bounds after each accepted interval.
 */
package com.dalvevan.telecardian.client.utils;

import android.util.Log;

import com.dalvevan.utils.Statistics;

import java.util.Iterator;

/* фильтрация RR-интервалов сердцебиения по отклонению от среднего */
public final class BeatThreeSigmaFilter {
    public static final class BeatRr {
        public int time;
        public int heartRate;
        public int rrInterval;

        public BeatRr(int time, int heartRate, int rr) {
            this.time = time;
            this.heartRate = heartRate;
            this.rrInterval = rr;
        }
    }


    /**
     * Statistics source over rrList: yields rrInterval values from index 0 while entries are newer
     * than minTime and fewer than maxIndex have been read.
     */
    private static final class RrBeatList implements Statistics.Source {
        private final ShiftRegister rrList;
        private int minTime;
        private int maxIndex;



        public RrBeatList(ShiftRegister rrList) {
            this.rrList = rrList;
        }

        public final int getMinTime() {
            return this.minTime;
        }

        public final void setMinTime(int i) {
            this.minTime = i;
        }

        public final int getMaxIndex() {
            return this.maxIndex;
        }

        public final void setMaxIndex(int i) {
            this.maxIndex = i;
        }



        @Override
        public Iterator iterator() {
            return new Itr();
        }

        private final class Itr implements Iterator<Integer> {
            private int index;

            public Itr(){

            }

            /**
             * Stops at the first entry at or before minTime, even if later entries are newer.
             */
            public boolean hasNext() {
                return index < RrBeatList.getRrList(RrBeatList.this).size() && ((BeatRr) RrBeatList.getRrList(RrBeatList.this).get(index)).time > RrBeatList.this.getMinTime() && index < RrBeatList.this.getMaxIndex();
            }

            public Integer next() {
                int result = ((BeatRr) RrBeatList.getRrList(RrBeatList.this).get(index)).rrInterval;
                index++;
                return Integer.valueOf(result);
            }

            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }

        public static final ShiftRegister getRrList(RrBeatList rrBeatList) {
            return rrBeatList.rrList;
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }



    public static final Companion Companion = new Companion();

    private String tag = "BeatThreeSigmaFilter";
    private final ShiftRegister rrList;
    private final RrBeatList rrBeatList;
    private final Statistics rrStats;

    /**
     * 0 means no previous beat, so the first beat only records its time; clear() leaves this
     * value, so the next interval is still measured from it.
     */
    private int lastBeatTime;

    public BeatThreeSigmaFilter() {
        this.rrList = new ShiftRegister(300);
        this.rrBeatList = new RrBeatList(this.rrList);
        this.rrStats = new Statistics(this.rrBeatList);
    }


    /**
     * The rrInterval argument only selects beat or no beat; when non-zero, the interval is
     * recomputed from lastBeatTime, and a zero argument returns heart rate and interval 0.
     */
    public final BeatRr filterBeat(int newBeatTime, int rrInterval) {
        BeatRr newBeatLast = new BeatRr(newBeatTime, 0, 0);
        BeatRr retVal = new BeatRr(newBeatTime, 0, 0);
        // если частота не 0 (биение)
        if(rrInterval != 0){
            // если последнее время тоже не 0
            if(this.lastBeatTime != 0){
                rrInterval = newBeatTime - this.lastBeatTime;
                retVal.rrInterval = rrInterval;
                // Intervals over 2500 empty the history; intervals of 200 or less are not stored
                // but still report the current mean as a rate; exactly 2500 does neither.
                if (rrInterval >= 2500 || rrInterval <= 200) {
                    if (rrInterval > 2500) {
                        Log.e(tag, "rrList.clear");
                        this.rrList.clear();
                    } else if (this.rrStats.getMean() > 100.0d) {
                        retVal.heartRate = (int) (60000.0d / this.rrStats.getMean());
                    }
                } else {
                    int timePeriod;
                    int minCountForFilter;
                    double avgRbInterval = this.rrStats.getMean();
                    // окно и минимальное число интервалов зависят от среднего RR
                    if (avgRbInterval >= 1500.0d) {
                        timePeriod = 7500;
                        minCountForFilter = 4;
                    } else if (avgRbInterval >= 800.0d) {
                        timePeriod = 4800;
                        minCountForFilter = 5;
                    } else if (avgRbInterval >= 500.0d) {
                        timePeriod = 3500;
                        minCountForFilter = 6;
                    } else if (avgRbInterval >= 300.0d) {
                        timePeriod = 2100;
                        minCountForFilter = 7;
                    } else if (avgRbInterval >= 200.0d) {
                        timePeriod = 1800;
                        minCountForFilter = 8;
                    } else {
                        timePeriod = 4800;
                        minCountForFilter = 5;
                    }
                    int start_time = newBeatTime - timePeriod;
                    if (this.rrList.size() >= minCountForFilter) {
                        // The whole history is dropped when the entry at index 0 is older than the
                        // window start.
                        if (((BeatRr) this.rrList.get(0)).time < start_time) {
                            Log.w(this.tag, "rrList.clear time " + ((BeatRr) this.rrList.get(this.rrList.size() - 1)).time);
                            this.rrList.clear();
                        }
                    }
                    avgRbInterval = this.rrStats.getMean();
                    if (this.rrList.size() >= minCountForFilter && avgRbInterval > 0.0d) {
                        // Example: mean 800 and deviation 20 give a bound of max(20, 40) = 40, so
                        // intervals within 80 of the mean are stored: 870 is stored, 900 is not.
                        double doubleVal = Math.max(this.rrStats.getStandardDeviation(), 0.05d * avgRbInterval);
                        if (Math.abs(((double) rrInterval) - avgRbInterval) < 2.0d * doubleVal) {
                            newBeatLast.rrInterval = rrInterval;
                            this.rrList.push(newBeatLast);
                            this.rrBeatList.setMinTime(start_time);
                            this.rrBeatList.setMaxIndex(minCountForFilter);
                            avgRbInterval = this.rrStats.getMean();
                        }
                        // A rejected interval still reports the rate from the unchanged mean, e.g.
                        // 60000 / 800 = 75.
                        retVal.heartRate = newBeatLast.heartRate = (int) (60000.0d / avgRbInterval);
                    } else {
                        newBeatLast.rrInterval = rrInterval;
                        this.rrList.push(newBeatLast);
                        this.rrBeatList.setMinTime(start_time);
                        this.rrBeatList.setMaxIndex(minCountForFilter);
                        retVal.heartRate = (int) (60000.0d / this.rrStats.getMean());
                    }
                    this.rrBeatList.setMinTime(start_time);
                    this.rrBeatList.setMaxIndex(minCountForFilter);
                }
            }
            this.lastBeatTime = newBeatTime;
        }

        return retVal;
    }

    public final void clear() {
        this.rrList.clear();
    }


}

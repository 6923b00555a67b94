/*
 * Classifies each incoming beat into a rhythm code and keeps a history of rhythm episodes,
 * notifying a Handler when a new episode begins. addBeat pushes the beat into beatList, then runs
 * the checks in a fixed priority order, each gated by a flag in alarmSettings: interval anomaly
 * (16), irregular beats (32), low rate (8), high rate (4), pause (1), otherwise 2. Every check
 * scans beatList, reading index 0 as the beat just pushed and higher indices as older beats. The
 * is...Alarm getters read only the latest episode in rhythmList, and reset empties both histories.
 */
package com.dalvevan.telecardian.client.utils;

import android.os.Handler;
import android.util.Log;

import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;

/** Аларм детектор */
public final class AlarmDetector {
    /**
     * One episode of a single rhythm code; addBeat extends its end time while the same code keeps
     * arriving.
     */
    private static final class Rhythm {
        public static final Companion Companion = new Companion();

        public static final class Companion {
            private Companion() {
            }
        }

        private long startTime;

        private long endTime;

        private int code;

        public final long getEndTime() {
            return this.endTime;
        }

        public final int getCode() {
            return this.code;
        }

        public final void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public final void setCode(int code) {
            this.code = code;
        }

        public final void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public Rhythm() {
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * Becomes true the first time addBeat computes a code other than 1; until then a pause result
     * is reported as 2, and reset clears it again.
     */
    private boolean rateStarted;

    /**
     * Gets an empty message with what = 1 each time a new episode is pushed; while null, no
     * message is sent.
     */
    private Handler handler;

    /**
     * setAlarmSettings swaps this whole object, so the defaults written in the constructor apply
     * only to this initial instance.
     */
    private SignalDataProcessor.AlarmSettings alarmSettings = new SignalDataProcessor.AlarmSettings();

    private final ShiftRegister beatList = new ShiftRegister<>(600);

    private final ShiftRegister rhythmList = new ShiftRegister<>(600);

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    public final void setAlarmSettings(SignalDataProcessor.AlarmSettings alarmSettings) {

        this.alarmSettings = alarmSettings;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * The limits are compared in different units: the pulse limits against beatType values, the
     * two SpO2 limits times 1000 against position differences, so 3 and 10 give 3000 and 10000.
     */
    public AlarmDetector() {
        SignalDataProcessor.AlarmSettings alm = this.alarmSettings;
        alm.alarmOnLeadOff = true;
        alm.alarmOnAsystole = true;
        alm.alarmOnArrhythmia = true;
        alm.alarmOnPause = true;
        alm.highPulseLimit = 120;
        alm.lowPulseLimit = 50;
        alm.lowSpO2Limit = 3;
        alm.highSpO2Limit = 10;
        alm.lowRespLimit = 10;
    }

    /**
     * The beat is pushed first so that every check sees it at index 0. After the code is chosen,
     * the latest episode is extended, replaced by a new one, or left unchanged.
     */
    public final synchronized void addBeat(SignalDataProcessor.Beat newBeat) {
        int rhythmCode;
        Rhythm rhythm;
        this.beatList.push(newBeat);
        if (this.hasIntervalAnomaly(newBeat) && this.alarmSettings.alarmOnArrhythmia) {
            rhythmCode = 16;
        } else {
            SignalDataProcessor.AlarmSettings alarmSettings = this.alarmSettings;
            if (this.hasIrregularBeats(newBeat) && alarmSettings.alarmEnabled) {
                rhythmCode = 32;
            } else {
                alarmSettings = this.alarmSettings;
                if (this.hasLowRateBeats(newBeat) && alarmSettings.alarmOnAsystole) {
                    rhythmCode = 8;
                } else {
                    alarmSettings = this.alarmSettings;
                    if (this.hasHighRateBeats(newBeat) && alarmSettings.alarmOnLeadOff) {
                        rhythmCode = 4;
                    } else {
                        alarmSettings = this.alarmSettings;
                        if (this.hasPauseBeat(newBeat) && alarmSettings.alarmOnPause) {
                            rhythmCode = 1;
                        } else {
                            rhythmCode = 2;
                        }
                    }
                }
            }
        }
        if(rhythmCode!=1){
            this.rateStarted = true;
        }
        if (!this.rateStarted && rhythmCode == 1) {
            rhythmCode = 2;
        }
        if (this.rhythmList.size() > 0) {
            rhythm = (Rhythm)this.rhythmList.get(0);
        } else {
            rhythm = null;
        }
        // Each episode covers 2000 position units after its last beat. With endTime 12000, a beat
        // at 11000 changes nothing whatever its code; a beat at 12500 with the same code moves
        // endTime to 14500; with a different code it starts a new episode and notifies the
        // handler.
        if (rhythm != null && rhythm.getEndTime()<newBeat.position && rhythm.getCode() == rhythmCode) {
            rhythm.setEndTime(newBeat.position+2000L);
        } else if (rhythm == null || rhythm.getEndTime()<newBeat.position) {
            Rhythm newRhythm = new Rhythm();
            newRhythm.setCode(rhythmCode);
            newRhythm.setStartTime(newBeat.position);
            newRhythm.setEndTime(newBeat.position+2000L);
            this.rhythmList.push(newRhythm);

            if (this.handler != null) {
                this.handler.sendEmptyMessage(1);
            }
            Log.e("AlarmDetector", "addBeat sendEmptyMessage " + newBeat.position + " " + newBeat.beatType+ " "+rhythmCode);
        }
    }

    /**
     * Measures up to three RR intervals backwards from the new beat, skipping beats with type 0.
     * Example with defaults: earlier beats at 0, 800, 1600 and a new beat at 5600 give rr1 = 4000
     * and rr2 = 800; rr1 - rr2 = 3200 exceeds 3000 and rr1 is below 10000, so it returns true.
     */
    private boolean hasIntervalAnomaly(SignalDataProcessor.Beat beat) {
        Object item;
        int currentTime = beat.position;
        int count = this.beatList.size();
        int rr1 = 0;
        int rr2 = 0;
        int rr3 = 0;

        // три последних RR-интервала, начиная с предыдущего удара
        for(int i = 1; i < count; ++i) {
            item = this.beatList.get(i);
            SignalDataProcessor.Beat i_beat = (SignalDataProcessor.Beat)item;

            if (i_beat.beatType == 0) {
                continue;
            }
            if (rr1 == 0) {
                rr1 = currentTime - i_beat.position;
            } else if (rr2 == 0) {
                rr2 = currentTime - i_beat.position;
            } else {
                rr3 = currentTime - i_beat.position;
                break;
            }
            currentTime = i_beat.position;
        }
        // Stays 0 when fewer than three intervals were found, which avoids dividing by zero.
        int rrDeviation = rr3 != 0 ? (rr3 - rr2) * 100 / rr3 : 0;
        if(rr1 > this.alarmSettings.lowSpO2Limit*1000 && rr1<this.alarmSettings.highSpO2Limit*1000 && rrDeviation < this.alarmSettings.highRespLimit) {
            return true;
        } else if(rr1 - rr2 > this.alarmSettings.lowSpO2Limit*1000 && rr1<this.alarmSettings.highSpO2Limit*1000) {
            return true;
        }
        return false;
    }

    /**
     * Walks from the new beat into older ones, counting intervals whose change from the previous
     * one, as a percentage of the current interval, exceeds highRespLimit, while that previous
     * interval is below lowSpO2Limit*1000.
     */
    private boolean hasIrregularBeats(SignalDataProcessor.Beat beat) {
        if(beat.beatType == 0) {
            return false;
        }
        int count = this.beatList.size();
        SignalDataProcessor.Beat prevBeat = null;
        SignalDataProcessor.Beat currBeat = null;
        int irregularCount = 0;
        int prevRr = 0;
        for(int i = 0; i < count; ++i) {
            currBeat = (SignalDataProcessor.Beat)this.beatList.get(i);
            if(currBeat.beatType == 0) {
                continue;
            }

            int rr;
            boolean irregular = false;
            if(prevBeat != null) {
                rr = prevBeat.position - currBeat.position;
                if(rr != 0 && prevRr != 0 && prevRr < this.alarmSettings.lowSpO2Limit*1000
                        && (rr - prevRr) * 100 / rr > this.alarmSettings.highRespLimit) {
                    irregular = true;
                }
            } else {
                rr = prevRr;
            }

            if(irregular) {
                ++irregularCount;
            }

            // Stops at the first beat more than 12000 older than the new one; the return value
            // needs this cut-off to have been reached, so a shorter history never reports
            // irregular beats.
            if(beat.position - currBeat.position > 12000) {
                break;
            }

            prevRr = rr;
            prevBeat = currBeat;
        }

        return currBeat != null && beat.position - currBeat.position > 12000 && irregularCount >= 2;
    }

    /**
     * Counts non-zero beats back to the first one more than 5000 older and requires the integer
     * percentage with beatType below lowPulseLimit to exceed 95, so 20 of 21 beats gives 95 and
     * fails.
     */
    private boolean hasLowRateBeats(SignalDataProcessor.Beat beat) {
        if(beat.beatType == 0) {
            return false;
        }
        int count = this.beatList.size();
        SignalDataProcessor.Beat prevBeat = null;
        int allBeatCount = 0;
        int lowRateCount = 0;
        for(int i = 0; i < count; ++i) {
            prevBeat = (SignalDataProcessor.Beat)this.beatList.get(i);
            if(prevBeat.beatType == 0) {
                continue;
            }
            int isLowRate = prevBeat.beatType < this.alarmSettings.lowPulseLimit ? 1 : 0;
            ++allBeatCount;
            if(isLowRate!=0) {
                ++lowRateCount;
            }

            if(beat.position - prevBeat.position > 5000) {
                break;
            }
        }

        return prevBeat != null && beat.position - prevBeat.position > 5000 && lowRateCount * 100 / allBeatCount > 95;
    }

    /**
     * Same scan as hasLowRateBeats, but counts beats whose beatType is at least highPulseLimit.
     */
    private boolean hasHighRateBeats(SignalDataProcessor.Beat beat) {
        if(beat.beatType == 0) {
            return false;
        }

        int count = this.beatList.size();
        SignalDataProcessor.Beat prevBeat = null;
        int allBeatCount = 0;
        int highRateCount = 0;
        for(int i = 0; i < count; ++i) {
            prevBeat = (SignalDataProcessor.Beat)this.beatList.get(i);
            if(prevBeat.beatType == 0) {
                continue;
            }

            int isHighRate = prevBeat.beatType >= this.alarmSettings.highPulseLimit ? 1 : 0;
            ++allBeatCount;
            if(isHighRate!=0) {
                ++highRateCount;
            }

            if(beat.position - prevBeat.position > 5000) {
                break;
            }
        }

        return prevBeat != null && beat.position - prevBeat.position > 5000 && highRateCount * 100 / allBeatCount > 95;
    }

    /**
     * Applies only to a type-0 beat, and is true when no beat of non-zero type lies within
     * highSpO2Limit*1000 before it, including when there is none at all.
     */
    private boolean hasPauseBeat(SignalDataProcessor.Beat beat) {
        if(beat.beatType != 0) {
            return false;
        }

        int count = this.beatList.size();
        SignalDataProcessor.Beat prevBeat = null;
        for(int i = 0; i < count; ++i) {
            prevBeat = (SignalDataProcessor.Beat)this.beatList.get(i);
            if(prevBeat.beatType == 0) {
                continue;
            }

            if(beat.position - prevBeat.position < this.alarmSettings.highSpO2Limit*1000) {
                return false;
            }
        }

        return true;
    }

    /**
     * The five getters below test only the code of the most recent episode.
     */
    public final boolean isIrregularAlarm() {
        return this.rhythmList.size() > 0 && ((Rhythm)this.rhythmList.get(0)).getCode() == 32;
    }

    public final boolean isHighRateAlarm() {
        return this.rhythmList.size() > 0 && ((Rhythm)this.rhythmList.get(0)).getCode() == 4;
    }

    public final boolean isLowRateAlarm() {
        return this.rhythmList.size() > 0 && ((Rhythm)this.rhythmList.get(0)).getCode() == 8;
    }

    public final boolean isPauseAlarm() {
        return this.rhythmList.size() > 0 && ((Rhythm)this.rhythmList.get(0)).getCode() == 1;
    }

    public final boolean isIntervalAlarm() {
        return this.rhythmList.size() > 0 && ((Rhythm)this.rhythmList.get(0)).getCode() == 16;
    }

    /**
     * Clearing rateStarted makes pause results report as 2 again until some other code appears.
     */
    public final synchronized void reset() {
        this.beatList.clear();
        this.rhythmList.clear();
        this.rateStarted = false;
        Log.i("AlarmDetector", "resetStartRateStatus");
    }
}

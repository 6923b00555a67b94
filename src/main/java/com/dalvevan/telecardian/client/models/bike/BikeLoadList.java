package com.dalvevan.telecardian.client.models.bike;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Ordered list of load segments: each entry keeps its load up to its time. The methods take the
 * first entry ending at or after a given time as the segment in effect then, so entries must stay
 * in ascending time order.
 */
public class BikeLoadList extends ArrayList<BikeLoadList.LoadValue> {

    /**
     * Обрезка последовательности нагрузок: все нагрузки, начиная с указанного времени, удаляются.
     * @param time время, до которого следует оставить последовательность нагрузок
     */
    private void cropToTime(int time) {
        boolean inserted = false;
        for (ListIterator<LoadValue> iterator = listIterator(); iterator.hasNext();) {
            LoadValue value = iterator.next();
            if (value.time >= time) {
                if (!inserted) {
                    inserted = true;
                    if (value.time > time && time > 0) {
                        value.time = time;
                    }
                    // The segment in effect at time is kept, now ending at time.
                    if (time > 0) continue;
                }
                // Removal goes through the iterator. Removing from the list directly during the
                // loop would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    /**
     * Перенос всех нагрузок, начиная с указанного времени, на указанный сдвиг
     * @param time время, начиная с которого следует сдвинуть нагрузки
     */
    public void extend(int time, int extent) {
        for (LoadValue lv: this) {
            if (lv.time >= time) {
                // The entry ending exactly at time also moves. Ends 60, 120, 180 with extend(120,
                // 30) become 60, 150, 210.
                lv.time += extent;
            }
        }
    }

    /**
     * Снижение нагрузки, начиная с указанной точки, на указанную величину
     * @param time время, в котором нагрузка действует до снижения
     */
    public void loadDown(int time, int newLoad) {
        boolean inserted = false;
        for (ListIterator<LoadValue> iterator = listIterator(); iterator.hasNext();) {
            LoadValue value = iterator.next();
            if (value.time >= time && !inserted) {
                inserted = true;
                if (value.time > time && time > 0) {
                    // Splits the segment at time. A copy ending at time - 1 with the old load goes
                    // in before the current entry, so the load before time is unchanged. For
                    // example, (120, 50), (240, 75) with loadDown(60, 25) becomes (59, 50), (120,
                    // 25), (240, 50). There is no split for time 0 or for an entry ending exactly
                    // at time.
                    iterator.previous();
                    iterator.add(new LoadValue(time - 1, value.load, value.step));
                    // previous() then add() puts the copy before the current entry. next() returns
                    // that same entry again, so the loop goes on from it and never changes the
                    // copy.
                    iterator.next();
                }
            }
            if (inserted) {
                value.load -= newLoad;
            }
        }
    }

    /**
     * Увeличение нагрузки, начиная с указанной точки, на указанную величину
     * @param time время, в котором нагрузка действует до увеличения
     */
    public void loadUp(int time, int newLoad) {
        boolean inserted = false;
        for (ListIterator<LoadValue> iterator = listIterator(); iterator.hasNext();) {
            LoadValue value = iterator.next();
            if (value.time >= time && !inserted) {
                inserted = true;
                if (value.time > time && time > 0) {
                    iterator.previous();
                    iterator.add(new LoadValue(time - 1, value.load, value.step));
                    iterator.next();
                }
            }
            if (inserted) {
                value.load += newLoad;
            }
        }
    }

    /**
     * Установка фазы восстановления
     * @param time время, с которого начинается восстановление
     */
    public void setRecovery(int time) {
        cropToTime(time);
        // Appended after the entries cropToTime kept, which all end before time, so times stay
        // ascending. With time 600 the ends are 660, 720 and 900.
        add(new LoadValue(time + 60, 25, -1));
        add(new LoadValue(time + 120, 25, -2));
        add(new LoadValue(time + 300, 25, -3));
    }

    /**
     * Скачок
     * @param time время
     */
    public void skip(int time) {
        int prevTime = 0;
        for (Iterator<LoadValue> iterator = iterator(); iterator.hasNext(); ) {
            LoadValue lv = iterator.next();
            if (lv.time < time) {
                prevTime = lv.time;
                continue;
            }
            int newTime = time - 1;
            // The entry is removed rather than left ending at or before the previous one. With
            // ends 60, 120, 180, skip(100) gives 60, 99, 180 and skip(61) gives 60, 180.
            if (newTime <= prevTime) {
                iterator.remove();
            } else {
                lv.time = newTime;
            }
            // Only the first entry ending at or after time is touched. Later entries keep their
            // times.
            return;
        }
    }

    /**
     * Значение нагрузки (нагрузка действует до указанного time, начиная от предыдущего или нулевого)
     */
    public static class LoadValue implements Serializable {
        /**
         * Public mutable fields. The list methods change entries in place, so any other holder of
         * a reference sees the change.
         */
        public int time;
        public int load;
        public int step;

        public LoadValue(int time, int load, int step) {
            this.time = time;
            this.load = load;
            this.step = step;
        }
    }

}

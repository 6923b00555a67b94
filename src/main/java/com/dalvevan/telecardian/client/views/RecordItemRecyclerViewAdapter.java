/*
 * Feeds a scrolling list of signal strips, each strip covering widthTc samples from a
 * SignalDataProcessor. A time table row, chosen by view mode (wide or narrow) and by record
 * duration, maps a speed step to a strip length in milliseconds and a strip count per screen, and
 * maps a sensitivity step to a gain. nPages, either 1 or 2, divides the strips per screen. Setters
 * that change these values end in applyTimeWindow or refresh, which recompute widthTc, the item
 * count and the time labels and then notify the list. setViewMode supplies the table that every
 * lookup indexes into, and the selection range is kept in samples and reported through the scroll
 * listener.
 */
package com.dalvevan.telecardian.client.views;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.utils.FileUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import kotlin.ranges.RangesKt;

public final class RecordItemRecyclerViewAdapter extends RecyclerView.Adapter {
    /**
     * Subtracted from a speed step before offsetCount is added, to pick a column of the current
     * time table row.
     */
    private final int stripOffset;
    public static final Companion Companion = new Companion();
    private static final String TAG = RecordItemRecyclerViewAdapter.class.getSimpleName();
    /**
     * Rows are ordered by a rising durationMs bound; findTimeTableIndex takes the first row whose
     * bound exceeds the record duration.
     */
    private static final TimeTableItem[] timeTableWide = new TimeTableItem[] {
            new TimeTableItem(31000, new int[]{5000, 3000}, 0, new int[]{6, 10}, new float[]{1.0f, 3.0f, 5.0f, 10.0f}),
            new TimeTableItem(61000, new int[]{10000, 6000, 5000}, 1, new int[]{6, 10, 12}, new float[]{1.0f, 3.0f, 5.0f, 10.0f}),
            new TimeTableItem(121000, new int[]{20000, 12000, 10000, 8000}, 2, new int[]{6, 10, 12, 15}, new float[]{1.0f, 3.0f, 5.0f, 10.0f}),
            new TimeTableItem(181000, new int[]{18000, 15000, 12000, 9000}, 2, new int[]{10, 12, 15, 20}, new float[]{1.0f, 3.0f, 5.0f, 10.0f}),
            new TimeTableItem(241000, new int[]{20000, 16000, 12000, 10000}, 2, new int[]{12, 15, 20, 24}, new float[]{1.0f, 3.0f, 5.0f, 10.0f}),
            new TimeTableItem(301000, new int[]{20000, 15000, 12500}, 2, new int[]{15, 20, 24}, new float[]{1.0f, 3.0f, 5.0f, 10.0f}) };
    private static final TimeTableItem[] timeTableNarrow = new TimeTableItem[] {
            new TimeTableItem(31000, new int[]{10000}, 0, new int[]{3}, new float[]{1.0f, 3.0f, 5.0f, 10.0f}),
            new TimeTableItem(61000, new int[]{20000, 15000}, 0, new int[]{3, 4}, new float[]{1.0f, 3.0f, 5.0f, 10.0f}),
            new TimeTableItem(121000, new int[]{40000, 30000, 24000}, 1, new int[]{3, 4, 5}, new float[]{1.0f, 3.0f, 5.0f, 10.0f}),
            new TimeTableItem(181000, new int[]{60000, 45000, 36000, 30000}, 2, new int[]{3, 4, 5, 6}, new float[]{1.0f, 3.0f, 5.0f, 10.0f}),
            new TimeTableItem(241000, new int[]{60000, 48000, 40000, 24000}, 2, new int[]{4, 5, 6, 10}, new float[]{1.0f, 3.0f, 5.0f, 10.0f}),
            new TimeTableItem(301000, new int[]{60000, 50000, 30000, 25000}, 2, new int[]{5, 6, 10, 12}, new float[]{1.0f, 3.0f, 5.0f, 10.0f}) };
    private Function3 scrollListener;
    private SignalDataProcessor dataProcessor;
    private Function1 updateListener;
    private int selectedChannel;
    private int sensitivityIndex;
    private int firstPage;
    private int lastPage;
    private int selectionWidth;
    private int widthTc;
    private int sampleRate;
    /**
     * One HH:mm label per strip position, rebuilt by buildTimeLabels.
     */
    private final ArrayList timeLabels;
    private int selectedStart;
    private int selectedEnd;
    /**
     * Upper bound for selectedStart: the processor's sample total, or 0 without a processor.
     */
    private int maxScroll;
    private int selectionTime;
    private int speedIndex;
    private int nPages;
    private int countPerPage;
    private int viewHeight;
    private int viewWidth;
    private final DateFormat timeFormat;
    public TimeTableItem[] timeTable;
    private int tableIndex;
    private int tableMode;

    /**
     * One duration band. For each speed column, widthTimes gives the strip length in milliseconds
     * and countPerNPage gives strips per screen. offsetCount shifts the speed index into those
     * arrays, and sensitivities holds the gain for each sensitivity index.
     */
    public static final class TimeTableItem {
        private final int[] countPerNPage;
        private final float[] sensitivities;
        private final int[] widthTimes;
        private final int offsetCount;
        private final int durationMs;

        public TimeTableItem(int durationMs, int[] widthTimes, int offsetCount, int[] countPerNPage, float[] sensitivities) {
            this.durationMs = durationMs;
            this.widthTimes = widthTimes;
            this.offsetCount = offsetCount;
            this.countPerNPage = countPerNPage;
            this.sensitivities = sensitivities;
        }

        public final int[] getCountPerNPage() {
            return this.countPerNPage;
        }

        public final int getOffsetCount() {
            return this.offsetCount;
        }

        public final float[] getSensitivities() {
            return this.sensitivities;
        }

        public final int getDurationMs() {
            return this.durationMs;
        }

        public final int[] getWidthTimes() {
            return this.widthTimes;
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Defaults are speed step 4 and sensitivity step 1. sampleRate 1 keeps the divisions by
     * sampleRate defined before a data processor arrives.
     */
    public RecordItemRecyclerViewAdapter() {
        sampleRate = 1;
        timeFormat = new SimpleDateFormat("HH:mm", Locale.ROOT);
        timeLabels = new ArrayList();
        stripOffset = 4;
        nPages = 1;
        selectedChannel = 1;
        speedIndex = 4;
        sensitivityIndex = 1;
    }

    /**
     * Gives strips per screen for speed step idx, divided by nPages, or -1 when the column lies
     * outside the row. For example, wide row 2 at speed 4 reads countPerNPage[2] = 12, which gives
     * 6 when nPages is 2.
     */
    private int calcCountAt(int idx) {
        TimeTableItem table = getTimeTable()[tableIndex];
        int tableIdx = idx - stripOffset + table.getOffsetCount();
        boolean inRange = tableIdx >= 0 && tableIdx < table.getCountPerNPage().length;
        int count = inRange ?  table.getCountPerNPage()[tableIdx] / nPages : -1;
        return count;
    }

    /**
     * Bit 0 of mask replaces index with the current speedIndex; callers in this file pass mask 1
     * to read the current speed's strip width.
     */
    public static int getCountPerNPage(RecordItemRecyclerViewAdapter adapter, int index, int mask, Object unused) {
        if ((mask & 1) != 0) {
            index = adapter.speedIndex;
        }
        return adapter.getCountPerNPage(index);
    }

    /**
     * Bit 0 of mask replaces index with the current sensitivityIndex, so a mask of 1 reads the
     * current gain.
     */
    public static float getSensitivity(RecordItemRecyclerViewAdapter adapter, int index, int mask, Object unused) {
        if ((mask & 1) != 0) {
            index = adapter.sensitivityIndex;
        }
        return adapter.getSensitivity(index);
    }

    /**
     * Picks the first row whose durationMs exceeds the record duration. Records longer than 300000
     * ms take the last row, and having no processor gives row 0. For example, a 90000 ms record
     * passes 31000 and 61000 and lands on row 2 (121000).
     */
    private int findTimeTableIndex() {
        int index = 0;
        if (dataProcessor != null) {
            if (dataProcessor.getDuration() > 300000) {
                return getTimeTable().length - 1;
            } else {
                int last = getTimeTable().length - 1;
                while(index <= last) {
                    if (dataProcessor.getDuration() < getTimeTable()[index].getDurationMs()) {
                        return index;
                    }
                    ++index;
                }
            }
        }
        return 0;
    }

    /**
     * Accepts only 1 or 2; other values and the current value are ignored without a refresh.
     */
    private void setNPages(int value) {
        boolean inRange = 1 <= value && value < 3;
        if (inRange && value != nPages) {
            nPages = value;
            refresh();
        }
    }

    private void setSelectionWidth(int value) {
        selectionWidth = value;
        updatePageRange();
    }

    /**
     * Clamped to 0..maxScroll samples, so with no processor the start is always 0. The listener
     * receives the start converted to milliseconds, together with true.
     */
    private void setSelectedStart(int value) {
        selectedStart = RangesKt.coerceIn(value, 0, maxScroll);
        refreshPages();
        Function3 listener = scrollListener;
        if (listener != null) {
            listener.invoke(this, getSelectedTime(), true);
        }
    }

    /**
     * With widthTc 2500, selectedStart 2400 and selectionWidth 500, selectedEnd is 2900, firstPage
     * 0 and lastPage 1, so the selection spans two strips.
     */
    private void updatePageRange() {
        firstPage = selectedStart / widthTc;
        lastPage = (selectedEnd = selectedStart + selectionWidth) / widthTc;
    }

    /**
     * Builds one label more than getItemCount (indices 0 through pages), where strip i starts
     * i*widthTc*1000/sampleRate ms after the processor's timestamp. With 2500-sample strips at 250
     * Hz each step is 10 s, so strips that share one minute show the placeholder after the first.
     * The labels stay as they were when no processor is set.
     */
    private void buildTimeLabels() {
        String previousLabel = "";
        if (dataProcessor != null) {
            Date createdAt = dataProcessor.getTimestamp();
            int count = widthTc;
            timeLabels.clear();
            int pages = getItemCount();
            if (pages >= 0) {
                for(int i = 0;; ++i) {
                    long x = count * i * 1000L / sampleRate;
                    Date labelTime = FileUtils.addMilliseconds((int) x, createdAt);
                    String segment = timeFormat.format(labelTime);
                    // Repeated labels are shown as a placeholder
                    if (!TextUtils.equals(previousLabel, segment)) {
                        timeLabels.add(segment);
                    } else {
                        timeLabels.add("-:-");
                    }
                    previousLabel = segment;
                    if (i == pages) {
                        return;
                    }

                }
            }
        }
    }

    /**
     * Despite the name, returns the strip length in milliseconds from widthTimes for step idx, or
     * 0 outside the row; wide row 2 at speed 4 gives widthTimes[2] = 10000.
     */
    public final int getCountPerNPage(int idx) {
        TimeTableItem table = getTimeTable()[tableIndex];
        int tableIdx = idx - stripOffset + table.getOffsetCount();
        return !(tableIdx >= 0 && tableIdx < table.getWidthTimes().length) ? 0 : table.getWidthTimes()[tableIdx];
    }

    /**
     * Converts a touch to a sample and centres the selection on it. Touching strip 3 at half the
     * view width with widthTc 2500 gives sample 8750, so a 500-sample selection starts at 8500.
     */
    public final void selectAtTouch(RecyclerView.ViewHolder holder,  MotionEvent e) {
        int pos = ((RecordItemViewHolder)holder).getStrip().getPosition();
        float x = e.getX();
        int tc = (int)((pos + x / viewWidth) * widthTc);
        setSelectedStart(tc - selectionWidth / 2);
    }

    /**
     * Strips per screen and labels are recomputed before notifyDataSetChanged so that rebinding
     * sees the new values; the update listener runs last.
     */
    public final void refresh() {
        countPerPage = calcCountAt(speedIndex);
        buildTimeLabels();
        notifyDataSetChanged();
        Function1 listener = updateListener;
        if (listener != null) {
            listener.invoke(this);
        }
    }

    public final int getCountPerPage() {
        return this.countPerPage;
    }

    public final int getNPages() {
        return this.nPages;
    }

    /**
     * Returns the gain for a sensitivity index, or 0 outside the row; callers treat 0 as a
     * rejected step.
     */
    public final float getSensitivity(int index) {
        TimeTableItem table = getTimeTable()[tableIndex];

        boolean inRange = false;
        if (index >= 0) {
            if (index < table.getSensitivities().length) {
                inRange = true;
            }
        }

        return !inRange ? 0.0f : table.getSensitivities()[index];
    }

    public final int getFirstPage() {
        return this.firstPage;
    }

    /**
     * Converts samples to milliseconds in long so that selectedStart * 1000 cannot overflow an
     * int; 2500 samples at 250 Hz give 10000 ms.
     */
    public final int getSelectedTime() {
        return (int)((long)this.selectedStart * 1000L / (long)this.sampleRate);
    }

    public final TimeTableItem[] getTimeTable() {
        return this.timeTable;
    }

    /**
     * Steps the sensitivity by i if that index has a gain. Reaching index 3 or above also tries
     * one more page, which setNPages caps at 2, and a decrease below 3 tries one fewer. For
     * example, going from index 2 to 3 (gain 10) turns nPages 1 into 2.
     */
    public final void increaseSensitivity(int i) {
        Log.e(TAG, "incY(" + i + ") " + this.nPages + " " + this.speedIndex + " " + this.sensitivityIndex);
        if (getSensitivity(this.sensitivityIndex + i) > 0.0f) {
            setSensitivityIndex(this.sensitivityIndex + i);
            if (this.sensitivityIndex / 3 > 0) {
                setNPages(this.nPages + 1);
                Log.e(TAG, "inc nPages");
            } else if (i < 0) {
                setNPages(this.nPages - 1);
                Log.e(TAG, "dec nPages");
            }
            Log.e(TAG, "inc sensitivity " + this.nPages + " " + this.speedIndex + " " + this.sensitivityIndex);
        }
    }

    /**
     * The first branch applies only when moving nPages toward 1 stays inside 1..2, as with nPages
     * 2 and i -1. Otherwise the speed steps if the row has a strip width there, and failing that
     * nPages is tried, which setNPages ignores outside 1..2.
     */
    public final void adjustHorizontal(int i) {
        Log.e(TAG, "incX(" + i + ") " + this.nPages + " " + this.speedIndex + " " + this.sensitivityIndex);
        if (Math.abs(this.nPages) > Math.abs(this.nPages + i) && (1 <= this.nPages + i && this.nPages + i < 3)) {
            setNPages(this.nPages + i);
            Log.e(TAG, "inc1 nPage " + this.nPages + " " + this.speedIndex + " " + this.sensitivityIndex);
        } else if (getCountPerNPage(this.speedIndex + i) > 0) {
            setSpeedIndex(this.speedIndex + i);
            Log.e(TAG, "inc speed " + this.nPages + " " + this.speedIndex + " " + this.sensitivityIndex);
        } else {
            setNPages(this.nPages + i);
            Log.e(TAG, "inc2 nPage " + this.nPages + " " + this.speedIndex + " " + this.sensitivityIndex);
        }
    }


    /**
     * The item height is viewHeight / countPerPage, so countPerPage strips fill the view;
     * countPerPage must be positive when items are bound.
     */
    public void bindItem(final RecordItemViewHolder holder, final int position) {
        holder.getStrip().setEcgDataProcessor(dataProcessor);
        RecViewStrip strip = holder.getStrip();
        strip.setSelectedChannelInd(selectedChannel);
        strip.setWidthTc(widthTc);
        strip.setPosition(position);
        Object label = timeLabels.get(position);
        strip.setTimeLabel((String) label);
        strip.setSensitivity(RecordItemRecyclerViewAdapter.getSensitivity(this, 0, 1, null));
        strip.setStartSelectedPosition(selectedStart);
        strip.setEndSelectedPosition(selectedEnd);
        strip.updateLayout();

        int itemHeight = this.viewHeight / this.countPerPage;
        holder.getRootView().getLayoutParams().height = itemHeight;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RecordItemViewHolder)holder, position);
    }

    @Override
    public RecordItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent size is captured here so that bindItem and selectAtTouch can size and map
        // strips even before setViewSize is called.
        this.viewHeight = parent.getHeight();
        this.viewWidth = parent.getWidth();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_record_item, parent, false);
        return new RecordItemViewHolder(view);
    }

    public final void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.refresh();
    }

    public final void refreshPages() {
        // The old range is saved before updatePageRange overwrites it, and both ranges go to notifyItemRangeChanged.
        int firstPageOld = firstPage;
        int lastPageOld = lastPage;
        updatePageRange();
        notifyItemRangeChanged(firstPage, lastPage - firstPage + 1);
        notifyItemRangeChanged(firstPageOld, lastPageOld - firstPageOld + 1);
    }

    public final void setScrollListener(Function3 listener) {
        scrollListener = listener;
    }

    public final void setUpdateListener(Function1 listener) {
        updateListener = listener;
    }

    /**
     * Mode 1 picks the wide table and any other mode the narrow one. applyTimeWindow then sets
     * widthTc and the labels for the chosen table.
     */
    public final void setViewMode(int mode) {
        tableMode = mode;
        setTimeTable(mode == 1 ? timeTableWide : timeTableNarrow);
        // This still uses the previous tableIndex; the refresh inside applyTimeWindow computes it
        // again from the new row.
        countPerPage = calcCountAt(speedIndex);
        tableIndex = findTimeTableIndex();
        applyTimeWindow();
    }

    public final void setSelectedChannel(int i) {
        selectedChannel = i;
        refresh();
    }

    /**
     * Converts milliseconds to samples, so 2000 ms at 250 Hz gives a 500-sample selection; an
     * unchanged time is ignored.
     */
    public final void setSelectionTime(int i) {
        if (selectionTime == i) return;
        selectionTime = i;
        setSelectionWidth(i * sampleRate / 1000);
    }

    /**
     * Ignores the current index and any index that has no gain in the row.
     */
    public final void setSensitivityIndex(int index) {
        if (index == sensitivityIndex || getSensitivity(index) <= 0.0f) return;
        sensitivityIndex = index;
        refresh();
    }

    /**
     * A null processor resets sampleRate to 1 and maxScroll to 0. The row is picked from the
     * duration before applyTimeWindow derives widthTc from it.
     */
    public final void setDataProcessor(SignalDataProcessor value) {
        dataProcessor = value;
        sampleRate = value != null ? value.getSampleRate() : 1;
        tableIndex = findTimeTableIndex();
        maxScroll = value != null ? value.getSampleTotal() : 0;
        applyTimeWindow();
    }

    /**
     * Accepted only if the row has both a strips-per-screen count and a strip width for index and
     * it differs from the current step; refresh later recomputes countPerPage.
     */
    public final void setSpeedIndex(int index) {
        int count = calcCountAt(index);
        if (count <= 0) return;
        if (getCountPerNPage(index) <= 0) return;
        if (index == speedIndex) return;
        speedIndex = index;
        countPerPage = count;
        applyTimeWindow();
    }

    /**
     * Converts milliseconds to samples, which setSelectedStart then clamps.
     */
    public final void setSelectedStartTime(int i) {
        setSelectedStart((int) (i * sampleRate / 1000L));
    }

    /**
     * Counts the strips needed for the duration, rounded up to whole screens. A 90000 ms record
     * with 10000 ms strips needs 9, and with 12 strips per screen the list has 12 items; without a
     * processor the count is 0.
     */
    @Override
    public int getItemCount() {
        if (dataProcessor != null) {
            int stripCount = (int) Math.ceil(dataProcessor.getDuration() / RecordItemRecyclerViewAdapter.getCountPerNPage(this, 0, 1, null));
            int perPage = countPerPage;
            double stripCountValue = stripCount;
            double perPageValue = perPage;
            // Rounded up to whole pages
            return ((int) Math.ceil(stripCountValue / perPageValue) * perPage);
        }
        return 0;
    }

    public final void setTimeTable(TimeTableItem[] timeTableItemArray) {
        this.timeTable = timeTableItemArray;
    }

    /**
     * Looks up the strip view once per holder and keeps it with the root view.
     */
    public static final class RecordItemViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final RecViewStrip strip;
        public RecordItemViewHolder(View view) {
            super(view);
            this.rootView = view;
            View stripView = view.findViewById(R.id.rec_view_strip);
            this.strip = (RecViewStrip)stripView;
        }

        public final View getRootView() {
            return this.rootView;
        }

        public final RecViewStrip getStrip() {
            return this.strip;
        }
    }

    /**
     * Strip width in samples: 10000 ms at 250 Hz gives 2500. Skipped while no time table is set.
     */
    public final void applyTimeWindow() {
        if (timeTable == null) {
            return;
        }
        widthTc = RecordItemRecyclerViewAdapter.getCountPerNPage(this, 0, 1, null) * sampleRate / 1000;
        updatePageRange();
        refresh();
    }
}

/*
 * Draws a heart-rate or RR-interval chart over a whole recording from a SignalDataProcessor, with
 * time and value axes, a position cursor and marked intervals. The data line is rendered by redraw
 * into an offscreen bitmap that onSizeChanged creates. Each frame, onDraw copies that bitmap and
 * then paints the interval bars, axes, cursor and mode label on top. The chart methods set shared
 * scale state (durationMs, pxPerMs, pxPerValue, valueMin, valueRange), which the overlay and touch
 * code read, so overlays only line up after a chart has been drawn. A touch either moves the
 * cursor and notifies a listener or, as a short tap in the left margin, reports a mode click.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.models.Interval;
import com.dalvevan.telecardian.client.utils.BeatThreeSigmaFilter;
import com.dalvevan.telecardian.client.utils.MeanProcessor;
import com.dalvevan.utils.FileUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HrView extends View {
    private final Context context;
    /**
     * Pixel size that FileUtils.dpToPx gives for 1; every margin, text size and stroke width below
     * is a multiple of it.
     */
    private final float scale;
    private final float halfScale;
    private final Paint textPaint;
    private final Paint accentPaint;
    private final Paint gridPaint;
    private final Paint cursorPaint;
    private final Paint linePaint;
    private final Paint maxLinePaint;
    private final Paint minLinePaint;
    private final Paint intervalPaint;
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ROOT);
    private final Date currentDate = new Date();
    /**
     * Beats for the whole duration; each chart draw refills this list, and buildMeanValues then
     * reads it.
     */
    private List beats = new ArrayList();
    /**
     * Per-beat interval records, rebuilt by both drawRrChart and buildMeanValues, so the content
     * depends on which of them ran last.
     */
    private List rrIntervals = new ArrayList();
    /**
     * Shared scratch path that every drawing method resets before use, so no method can keep a
     * path across a call to another.
     */
    private Path path = new Path();
    private Paint dashedPaint;
    private int viewWidth;
    private int viewHeight;
    private SignalDataProcessor dataProcessor;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    /**
     * Margins inside the padding, in multiples of scale; left and bottom leave room for labels,
     * and a tap left of leftMargin counts as a mode click rather than a seek.
     */
    private float leftMargin;
    private float bottomMargin;
    private float topMargin;
    private float rightMargin;
    private int plotLeft;
    private int plotTop;
    private int plotRight;
    private int plotBottom;
    private float plotWidth;
    private float plotHeight;
    /**
     * Horizontal scale: plotWidth divided by gridIntervalMs, which is the recording length rounded
     * up to whole minutes.
     */
    private float pxPerMs;
    /**
     * Recording length last read from the processor; onDraw compares it with the live length to
     * decide whether the bitmap is stale, and cursor positions are clamped to it.
     */
    private int durationMs;
    /**
     * Cursor time on the same scale as durationMs, kept within 0..durationMs.
     */
    private int positionIndex;
    private RectF clipBounds = new RectF();
    private int gridIntervalMs = 1;
    private boolean canChangePosition;
    private OnTimePositionChangeListener timePositionListener;
    private ArrayList selectedIntervals;
    private boolean hrMode = true;
    /**
     * Scratch buffer for Canvas.drawLines with four floats (x0, y0, x1, y1) per segment, so it
     * holds 1000 tick marks; the time axis caps its tick count to fit.
     */
    private float[] linePoints = new float[1000 * 4];
    private long touchDownTime;
    private float touchDownX;
    private float touchDownY;
    private Rect textBounds = new Rect();
    private View.OnClickListener modeClickListener;
    private float pxPerValue;
    /**
     * Value-axis state set by the chart methods: valueMin lies on the plot bottom and valueRange
     * spans the plot height; both keep their last values when a chart draw returns early.
     */
    private int valueMin;
    private int valueRange;

    /**
     * Takes the theme's primary text color for text, axes and grid, and takes the line and dash
     * colors from the HrView attributes, with the color resources as defaults; all paints are
     * built once here.
     */
    public HrView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        TypedArray a;

        // Load attributes
        TypedArray appearance = context.obtainStyledAttributes(
                new int[]{android.R.attr.textColorPrimary});
        int tmp = appearance.getColor(0, Color.BLACK);
        appearance.recycle();

        int baseColor = tmp;

        int cursorColor = ContextCompat.getColor(context, R.color.hr_view_cursor);
        int dashColor = ContextCompat.getColor(context, R.color.hr_view_dash);
        int lineColor = ContextCompat.getColor(context, R.color.hr_view_line);
        int gridColor = baseColor;
        // The typed array is recycled in finally, so it is released even if a lookup throws.
        a = context.obtainStyledAttributes(attrs, R.styleable.HrView, 0, 0);
        try {
            lineColor = a.getColor(R.styleable.HrView_line_color, lineColor);
            dashColor = a.getColor(R.styleable.HrView_dash_color, dashColor);
        } finally {
            a.recycle();
        }

        scale = FileUtils.dpToPx(context, 1.0f);
        halfScale = FileUtils.dpToPx(context, 0.5f);

        // Margins in scale units: with scale at 3 px, leftMargin is 21.6 px and bottomMargin is
        // 7.2 px.
        leftMargin = scale * 7.2f;
        rightMargin = scale * 1f;
        bottomMargin = scale * 2.4f;
        topMargin = scale * 1f;

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(null);
        linePaint.setAntiAlias(true);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(FileUtils.dpToPx(context, 0.3f));

        maxLinePaint = new Paint();
        maxLinePaint.setAntiAlias(true);
        maxLinePaint.setStyle(Paint.Style.STROKE);
        maxLinePaint.setPathEffect(null);
        maxLinePaint.setAntiAlias(true);
        maxLinePaint.setColor(Color.GRAY);
        maxLinePaint.setStrokeWidth(FileUtils.dpToPx(context, 0.1f));

        minLinePaint = new Paint();
        minLinePaint.setAntiAlias(true);
        minLinePaint.setStyle(Paint.Style.STROKE);
        minLinePaint.setPathEffect(null);
        minLinePaint.setAntiAlias(true);
        minLinePaint.setColor(Color.GRAY);
        minLinePaint.setStrokeWidth(FileUtils.dpToPx(context, 0.1f));

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(gridColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(FileUtils.dpToPx(context, 2.0f));

        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setPathEffect(null);
        accentPaint.setAntiAlias(true);
        accentPaint.setColor(gridColor);
        accentPaint.setStrokeWidth(FileUtils.dpToPx(context, 0.2f));

        intervalPaint = new Paint();
        intervalPaint.setColor(gridColor);
        intervalPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        intervalPaint.setStrokeWidth(0.2f * scale);

        gridPaint = new Paint();
        gridPaint.setColor(gridColor);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(0.2f * scale);

        dashedPaint = new Paint();
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setColor(dashColor);
        dashedPaint.setStrokeWidth(0.1f * scale);
        // Dash pattern of 0.75 scale on and 1.5 scale off, used for the grid lines drawn across
        // the plot.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{halfScale * 1.5f, halfScale * 3}, 0));

        cursorPaint = new Paint();
        cursorPaint.setColor(cursorColor);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(0.2f * scale);
    }

    /**
     * Renders the selected chart into the offscreen bitmap, clipped to the plot inside padding and
     * margins so the line stays off the axis labels; it does nothing until onSizeChanged or
     * setEcgDataProcessor has created the bitmap canvas.
     */
    private void redraw() {
        if (bitmapCanvas == null) {
            return;
        }
        // save and restore bracket the clip, so the next redraw starts with the full canvas.
        bitmapCanvas.save();
        bitmapCanvas.clipRect(new RectF(plotLeft + leftMargin,
                plotTop + topMargin,
                plotRight - rightMargin,
                plotBottom - bottomMargin));
        if (hrMode) {
            drawHrChart();
        } else {
            drawRrChart();
        }
        bitmapCanvas.restore();
    }

    /**
     * Reads every beat for the full duration, sets both scales, and draws the bucketed mean curve,
     * adding min and max envelopes when buckets exceed two seconds.
     */
    private void drawHrChart() {
        if (bitmapCanvas == null) {
            return;
        }
        // CLEAR mode wipes the bitmap to transparent, so the old chart does not show under the new
        // one.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (dataProcessor != null) {
            durationMs = dataProcessor.getDuration();
            dataProcessor.readBeats(0, durationMs, beats);
        }

        // Rounds the duration up to whole minutes: 125000 ms gives seconds 5 and minutes 2, so
        // gridIntervalMs is 180000; the part below one second is dropped, so 60500 gives 60000.
        int seconds = (durationMs / 1000) % 60;
        int minutes = (durationMs / 60000);
        gridIntervalMs = (seconds > 0 ? minutes + 1 : minutes) * 60000;

        int cnt = 0;
        int minVal = 2000;
        int maxVal = 0;
        // Finds the smallest and largest beatType values within 30..2000 and counts the beats in
        // that range.
        for (int i = 0; i < beats.size(); i++) {
            SignalDataProcessor.Beat beat = (SignalDataProcessor.Beat) beats.get(i);
            int val = beat.beatType;
            if (val >= 30 && val < minVal) {
                minVal = val;
            }
            if (val > maxVal && val <= 2000) {
                maxVal = val;
            }

            if (val >= 30 && val <= 2000) {
                cnt++;
            }
        }

        pxPerMs = plotWidth / gridIntervalMs;

        // Returning here leaves valueMin, valueRange and pxPerValue from the last full draw, so
        // the value axis keeps its old scale.
        if (cnt < 2) {
            return;
        }

        // A span under 50 is widened around its midpoint: 60..80 becomes 45..95. Then five percent
        // of the top (4) is added on both sides, giving 41..99 and valueRange 58.
        if (maxVal - minVal < 50) {
            int mean = (maxVal + minVal) / 2;
            maxVal = mean + 25;
            minVal = mean - 25;
        }

        int valueExtra = (int) (maxVal * 0.05f);
        minVal -= valueExtra;
        maxVal += valueExtra;
        valueMin = minVal;
        valueRange = maxVal - minVal;

        pxPerValue = plotHeight / valueRange;

        // Baseline offset chosen so a value v lands at y - v * pxPerValue, which is the plot
        // bottom minus (v - valueMin) * pxPerValue; valueMin sits on the bottom edge.
        float y = plotBottom - bottomMargin + valueMin * pxPerValue;
        float x0 = plotLeft + leftMargin;

        // Bucket length in whole seconds, roughly two pixels wide: one hour over 1000 px gives
        // 7200000 / 1000 / 1000 = 7.2, truncated to 7000 ms. Short recordings truncate to 0, which
        // becomes 1 ms, so keys are the raw beat times.
        int bucketSizeMs = (int) (gridIntervalMs * 2 / plotWidth / 1000.0f) * 1000;
        if (bucketSizeMs == 0) {
            bucketSizeMs = 1;
        }

        final List meanValues = buildMeanValues(bucketSizeMs);

        // Envelopes are drawn only for buckets longer than two seconds, where one bucket spans
        // several beats.
        if (bucketSizeMs > 2000) {
            path.reset();
            boolean lineOpen = false;
            for (int i = 0; i < meanValues.size(); i++) {
                final MeanProcessor.MeanValue mean = (MeanProcessor.MeanValue) meanValues.get(i);

                int max = mean.getMax();
                // A max of Integer.MIN_VALUE marks a bucket with no usable value; it breaks the
                // line, and the next point starts a new segment with moveTo.
                if (max == Integer.MIN_VALUE) {
                    lineOpen = false;
                } else {
                    if (lineOpen) {
                        path.lineTo(x0 + mean.getKey() * bucketSizeMs * pxPerMs, y - max * pxPerValue);
                    } else {
                        path.moveTo(x0 + mean.getKey() * bucketSizeMs * pxPerMs, y - max * pxPerValue);
                    }
                    lineOpen = true;
                }
            }
            bitmapCanvas.drawPath(path, minLinePaint);

            path.reset();
            lineOpen = false;
            for (int i = 0; i < meanValues.size(); i++) {
                final MeanProcessor.MeanValue mean = (MeanProcessor.MeanValue) meanValues.get(i);
                int min = mean.getMin();
                if (min != Integer.MAX_VALUE) {
                    if (lineOpen) {
                        path.lineTo(x0 + mean.getKey() * bucketSizeMs * pxPerMs, y - min * pxPerValue);
                    } else {
                        path.moveTo(x0 + mean.getKey() * bucketSizeMs * pxPerMs, y - min * pxPerValue);
                    }
                }
                // The min curve uses Integer.MAX_VALUE as its empty marker and sets lineOpen after
                // the point, with the same gap effect.
                lineOpen = min != Integer.MAX_VALUE;
            }
            bitmapCanvas.drawPath(path, maxLinePaint);
        }

        path.reset();
        boolean lineOpen = false;
        for (int i = 0; i < meanValues.size(); i++) {
            MeanProcessor.MeanValue mean = (MeanProcessor.MeanValue) meanValues.get(i);

            int value = mean.getMean();
            // A mean of Integer.MAX_VALUE breaks the line; each point's x is the bucket start, key
            // times bucketSizeMs times pxPerMs.
            if (value == Integer.MAX_VALUE) {
                lineOpen = false;
            } else {
                if (lineOpen) {
                    path.lineTo(x0 + mean.getKey() * bucketSizeMs * pxPerMs, y - value * pxPerValue);
                } else {
                    path.moveTo(x0 + mean.getKey() * bucketSizeMs * pxPerMs, y - value * pxPerValue);
                }
                lineOpen = true;
            }
        }
        bitmapCanvas.drawPath(path, linePaint);
    }

    /**
     * Plots each beat's interval to its predecessor at the beat's position, after scaling the
     * value axis to the interval range, and breaks the line wherever an interval is marked
     * invalid.
     */
    private void drawRrChart() {
        if (bitmapCanvas == null) {
            return;
        }
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (dataProcessor == null) {
            return;
        }
        durationMs = dataProcessor.getDuration();
        dataProcessor.readBeats(0, durationMs, beats);
        // Three beats give at least two intervals.
        if (beats.size() < 3) {
            return;
        }

        int seconds = (durationMs / 1000) % 60;
        int minutes = (durationMs / 60000);
        gridIntervalMs = (seconds > 0 ? minutes + 1 : minutes) * 60000;

        int minVal = 2000;
        int maxVal = 0;

        SignalDataProcessor.Beat lastBeat = (SignalDataProcessor.Beat) beats.get(0);
        rrIntervals.clear();
        // The interval is the distance from the previous beat's position. Values under 200 or over
        // 10000, and beats with beatType 0, are set to 0, which leaves a gap in the line and is
        // excluded from the minimum.
        for (int i = 1; i < beats.size(); i++) {
            SignalDataProcessor.Beat beat = (SignalDataProcessor.Beat) beats.get(i);
            int position = beat.position;
            int interval = position - lastBeat.position;
            if (interval > 10000 || interval < 200) { // skip implausible intervals
                interval = 0;
            }
            if (beat.beatType == 0) {
                interval = 0;
            }
            rrIntervals.add(new BeatThreeSigmaFilter.BeatRr(position, beat.beatType, interval));
            if (interval < minVal && interval != 0) {
                minVal = interval;
            }
            // The maximum counts only intervals below 2000, so longer accepted intervals are still
            // plotted but can reach past the top and be clipped.
            if (interval > maxVal && interval < 2000) {
                maxVal = interval;
            }
            lastBeat = beat;
        }

        if (rrIntervals.size() < 1) {
            return;
        }

        // Spans under 600 are widened to 600 around the midpoint: 700..900 becomes 500..1100, and
        // 5% of 1100 (55) pads it to 445..1155. If no interval is valid, minVal 2000 and maxVal 0
        // give midpoint 1000 and 700..1300 before padding.
        if (maxVal - minVal < 600) {
            int mean = (maxVal + minVal) / 2;
            maxVal = mean + 300;
            minVal = mean - 300;
        }

        int valueExtra = (int) (maxVal * 0.05f);
        minVal -= valueExtra;
        maxVal += valueExtra;
        valueMin = minVal;
        valueRange = maxVal - minVal;

        pxPerMs = plotWidth / gridIntervalMs;
        pxPerValue = plotHeight / valueRange;

        float y = plotBottom - bottomMargin + valueMin * pxPerValue;
        float x0 = plotLeft + leftMargin;

        path.reset();
        boolean lineOpen = false;
        for (int i = 0; i < rrIntervals.size(); i++) {
            BeatThreeSigmaFilter.BeatRr item = (BeatThreeSigmaFilter.BeatRr) rrIntervals.get(i);
            int value = item.rrInterval;

            // A non-zero value extends or starts the path; a zero closes it, so the next valid
            // point begins a new segment.
            if (value != 0) {
                if (lineOpen) {
                    path.lineTo(x0 + item.time * pxPerMs, y - value * pxPerValue);
                } else {
                    path.moveTo(x0 + item.time * pxPerMs, y - value * pxPerValue);
                }
            }
            if (value == 0) {
                lineOpen = false;
            } else {
                lineOpen = true;
            }
        }
        bitmapCanvas.drawPath(path, linePaint);
    }

    /**
     * Euclidean distance between two points in pixels, turned into dp by pxToDp so the tap
     * threshold is the same at any screen density.
     */
    private float distanceDp(float x1, float y1, float x2, float y2) {
        x1 = x1 - x2;
        y1 = y1 - y2;
        return pxToDp((float) Math.sqrt(x1 * x1 + y1 * y1));
    }

    /**
     * Draws the axis lines, the clock-time grid with labels, the value grid with labels and both
     * axis titles straight onto the view canvas, using the scales from the last chart draw.
     */
    private void drawTimeAxis(Canvas canvas) {
        float xMin = plotLeft + leftMargin, y0 = plotBottom - bottomMargin, xMax = plotRight - rightMargin, yMax = plotTop + topMargin;

        canvas.drawLine(xMin, y0, xMax, y0, gridPaint);

        float tickHeight = halfScale, textTopMargin = halfScale;
        float textHeight = y0 + textTopMargin;

        // maxLabelCount is how many labels of 00:00 width, plus ten percent spacing, fit across
        // the plot.
        float maxTextWidth = 1.1f * textPaint.measureText("00:00");
        int maxLabelCount = (int) ((xMax - xMin) / (maxTextWidth));
        int gridIntervalSeconds = 60;
        // dtMinutes starts as the number of minutes on the axis, and labelCount becomes the
        // minutes per label, rounded up to a multiple of a step picked by its size. For example,
        // 180 minutes with room for 20 labels gives 9, order 5, rounded to 10: lines every 600
        // seconds, and dtMinutes becomes 18.
        int dtMinutes = gridIntervalMs / gridIntervalSeconds / 1000;
        int labelCount = dtMinutes / maxLabelCount;
        // When every minute fits, labelCount is 0 and the grid stays at one line per minute.
        if (labelCount >= 1) {
            int order;
            if (labelCount < 3) {
                order = 1;
            } else if (labelCount < 5) {
                order = 2;
            } else if (labelCount < 10) {
                order = 5;
            } else if (labelCount < 30) {
                order = 15;
            } else if (labelCount < 60) {
                order = 30;
            } else if (labelCount < 120) {
                order = 60;
            } else if (labelCount < 240) {
                order = 120;
            } else {
                order = 240;
            }

            int delta = labelCount % order;
            if (delta > 0) {
                labelCount += order - delta;
            }

            gridIntervalSeconds = 60 * labelCount;
            dtMinutes = dtMinutes / labelCount;
        }

        // Pixel distance between grid lines: the step in ms times plotWidth / gridIntervalMs.
        float xStep = plotWidth * gridIntervalSeconds * 1000f / gridIntervalMs;

        long timeMs = 0;
        if (dataProcessor != null) {
            timeMs = dataProcessor.getTimestamp().getTime();
        }

        // dt is the delay from the recording start to the next timestamp that is a whole multiple
        // of the step in epoch milliseconds. With a 600 s step and a start 150000 ms past a
        // multiple, the first line falls 450000 ms in.
        int dt = (int) (timeMs % (gridIntervalSeconds * 1000));
        if (dt != 0) {
            dt = gridIntervalSeconds * 1000 - dt;
        }
        float xStart = plotLeft + leftMargin + dt * pxPerMs;
        // The line count is capped at the 1000 segments that linePoints can hold.
        if (dtMinutes > linePoints.length / 4) {
            dtMinutes = linePoints.length / 4;
        }
        path.reset();
        for (int i = 0; i < dtMinutes; i++) {
            float x = xStart + i * xStep;
            currentDate.setTime(timeMs + i * gridIntervalSeconds * 1000 + dt);
            String strTime = timeFormat.format(currentDate);
            // A label is drawn only when it clears both vertical edges by one scale unit; the
            // right-edge test uses textBounds from the previous measurement, taken before this
            // label is measured.
            if (x > xMin + 1 * scale && x + textBounds.right < xMax - 1 * scale) {
                textPaint.getTextBounds(strTime, 0, strTime.length(), textBounds);
                drawLabel(canvas, strTime, x - textBounds.exactCenterX(), textHeight + textBounds.height());
            }
            // Each step adds a dashed full-height line to path and a short tick below the axis to
            // linePoints; each set is drawn in one call after the loop.
            path.moveTo(x, y0);
            path.lineTo(x, yMax);
            linePoints[i * 4 + 0] = x;
            linePoints[i * 4 + 1] = y0;
            linePoints[i * 4 + 2] = x;
            linePoints[i * 4 + 3] = y0 + tickHeight;
        }
        if (dtMinutes > 0) {
            canvas.drawLines(linePoints, 0, dtMinutes * 4, gridPaint);
            canvas.drawPath(path, dashedPaint);
        }

        String timeLabel = context.getString(R.string.common_symbol_time);
        textPaint.getTextBounds(timeLabel, 0, timeLabel.length(), textBounds);
        drawLabel(canvas, timeLabel, plotRight - rightMargin - textBounds.width(), textHeight + textBounds.height());

        canvas.drawLine(xMin, y0, xMin, yMax, gridPaint);

        // without values the time grid interval is reused as the value step
        int yGridIntervalValue = gridIntervalSeconds;
        if (valueRange > 0) {
            textPaint.getTextBounds("0", 0, 1, textBounds);
            // Value step: valueRange is divided by the number of label rows that fit at 1.5 text
            // heights each, and the result is raised to the next of 5, 10, 20, 25, 50, 100, 200,
            // 500 or 1000. Example: valueRange 58 on a 300 px plot with 10 px digits gives 20
            // rows, and 58 / 20 = 2, so the step is 5.
            maxLabelCount = (int) (plotHeight / textBounds.height() / 1.5);
            yGridIntervalValue = valueRange / maxLabelCount;
            if (yGridIntervalValue < 5) {
                yGridIntervalValue = 5;
            } else if (yGridIntervalValue < 10) {
                yGridIntervalValue = 10;
            } else if (yGridIntervalValue < 20) {
                yGridIntervalValue = 20;
            } else if (yGridIntervalValue < 25) {
                yGridIntervalValue = 25;
            } else if (yGridIntervalValue < 50) {
                yGridIntervalValue = 50;
            } else if (yGridIntervalValue < 100) {
                yGridIntervalValue = 100;
            } else if (yGridIntervalValue < 200) {
                yGridIntervalValue = 200;
            } else if (yGridIntervalValue < 500) {
                yGridIntervalValue = 500;
            } else {
                yGridIntervalValue = 1000;
            }
        }

        // remainder shifts the start to a multiple of the step at or below valueMin: valueMin 41
        // with step 5 gives remainder 1, so the lines are labelled 45, 50 and upward, 11 of them,
        // ending at 95.
        int remainder = valueMin % yGridIntervalValue;
        float yOut = plotBottom - bottomMargin + remainder * pxPerValue;
        float yStep = yGridIntervalValue * pxPerValue;
        int valueCount = valueRange / yGridIntervalValue;
        path.reset();
        // With more than 100 lines, or none, the value grid is skipped entirely.
        if (valueCount <= 100 && valueCount > 0) {
            for (int i = 1; i <= valueCount; i++) {
                float y = yOut - yStep * i;
                String strLabel = FileUtils.formatInt(valueMin - remainder + yGridIntervalValue * i);

                // textBounds.top is negative, so a label is drawn only while its top stays more
                // than one scale unit below the plot top.
                if (y + textBounds.top > yMax + 1 * scale) {
                    textPaint.getTextBounds(strLabel, 0, strLabel.length(), textBounds);
                    drawLabel(canvas, strLabel, xMin - textTopMargin - 0.2f * scale - textBounds.width(), y - textBounds.exactCenterY());
                }

                path.moveTo(xMin, y);
                path.lineTo(xMax, y);
                // Value ticks reach left from the axis by tickHeight and fill linePoints from slot
                // 0, because i starts at 1.
                linePoints[(i - 1) * 4 + 0] = xMin;
                linePoints[(i - 1) * 4 + 1] = y;
                linePoints[(i - 1) * 4 + 2] = xMin - tickHeight;
                linePoints[(i - 1) * 4 + 3] = y;
            }
            canvas.drawLines(linePoints, 0, valueCount * 4, gridPaint);
            canvas.drawPath(path, dashedPaint);
        }

        String valueUnits = hrMode ? context.getString(R.string.common_symbol_hr_chart_title_simple) : context.getString(R.string.common_symbol_rr);
        textPaint.getTextBounds(valueUnits, 0, valueUnits.length(), textBounds);
        drawLabel(canvas, valueUnits, plotLeft + scale * 0.4f, plotTop + textBounds.height() + scale * 0.3f);
    }

    private void drawCursor(Canvas canvas) {
        float xMin = plotLeft + leftMargin, y0 = plotBottom - bottomMargin, xMax = plotRight - rightMargin, y1 = plotTop + topMargin;

        float x = xMin + positionIndex * pxPerMs;

        if (x > xMax) {
            return;
        }

        if (x < xMin) {
            x = xMin;
        }

        canvas.drawLine(x, y0, x, y1, cursorPaint);
    }

    /**
     * Draws the HR or RR label below the axis at the left. Its height comes from textBounds as
     * last measured in drawTimeAxis, so it must run after that method in onDraw.
     */
    private void drawModeLabel(Canvas canvas) {
        String label = hrMode ? context.getString(R.string.ecg_hr_view_label_hr) : context.getString(R.string.ecg_hr_view_label_rr);

        float left = plotLeft;
        float top = plotBottom - bottomMargin;

        canvas.drawText(label, left + scale * 0.5f, top + textBounds.height(), textPaint);
    }

    /**
     * Draws a bar halfScale tall at the plot top for each selected interval, with start and end
     * converted by pxPerMs and offset by leftMargin; nothing is drawn before a list is set.
     */
    private void drawIntervals(Canvas canvas) {
        if (selectedIntervals == null) {
            return;
        }
        float top = plotTop + topMargin;

        path.reset();
        for (Interval interval : (ArrayList<Interval>) selectedIntervals) {
            int start = interval.start;
            int end = interval.end;

            canvas.drawRect(leftMargin + start * pxPerMs, top, leftMargin + end * pxPerMs, top + halfScale, intervalPaint);
        }
    }

    private void drawLabel(Canvas canvas, String label, float x, float y) {
        canvas.drawText(label, x, y, textPaint);
    }

    /**
     * Maps a touch x to a time: x 121.6 with leftMargin 21.6 and pxPerMs 0.01 gives 10000, which
     * is then clamped to 0..durationMs. The listener is called with byUser true, and the view
     * redrawn, only when the time changes.
     */
    private void updatePositionFromTouch(float x, float y) {
        if (x < leftMargin) {
            return;
        }

        int tmp = (int) ((x - leftMargin) / pxPerMs);
        tmp = Math.min(Math.max(tmp, 0), durationMs);
        if (tmp != positionIndex) {
            positionIndex = tmp;
            if (timePositionListener != null) {
                timePositionListener.onTimePositionChanged(this, tmp, true);
            }
            invalidate();
        }
    }

    /**
     * Rebuilds rrIntervals from consecutive beat positions and wraps each record as a
     * MeanProcessor.Value. The key is its bucket index; the value is its heartRate, or
     * Integer.MAX_VALUE when heartRate is 0 or the interval lies outside 200..3000.
     * MeanProcessor.groupValues returns the list whose per-key mean, min and max drawHrChart
     * reads.
     */
    private List buildMeanValues(final int bucketSizeMs) {
        rrIntervals.clear();
        List rawValues = new ArrayList();

        // если нет данных - выходим.
        if (beats.size() == 0) {
            return MeanProcessor.groupValues(rawValues);
        }

        if (bucketSizeMs > 0) {
            SignalDataProcessor.Beat lastBeat = (SignalDataProcessor.Beat) beats.get(0);
            for (int i = 1; i < beats.size(); i++) {
                SignalDataProcessor.Beat beat = (SignalDataProcessor.Beat) beats.get(i);
                int position = beat.position;
                final BeatThreeSigmaFilter.BeatRr item = new BeatThreeSigmaFilter.BeatRr(position, beat.beatType, position - lastBeat.position);
                rrIntervals.add(item);
                lastBeat = beat;
            }

            for (int i = 0; i < rrIntervals.size(); i++) {
                final BeatThreeSigmaFilter.BeatRr item = (BeatThreeSigmaFilter.BeatRr) rrIntervals.get(i);

                int hr = item.rrInterval;
                // The validity check is computed once per record and captured by the anonymous
                // Value below.
                final boolean correctBeat = hr >= 200 && hr <= 3000;

                rawValues.add(new MeanProcessor.Value() {
                    @Override
                    public int getKey() {
                        // Bucket index: a beat at 15000 with 7000 ms buckets gets key 2 and is
                        // drawn at x0 + 14000 * pxPerMs.
                        return item.time / bucketSizeMs;
                    }

                    @Override
                    public int getValue() {
                        if (item.heartRate == 0 || !correctBeat) {
                            return Integer.MAX_VALUE;
                        }
                        return item.heartRate;
                    }
                });
            }
        }
        return MeanProcessor.groupValues(rawValues);
    }

    /**
     * Divides by display density, which turns a pixel length into dp.
     */
    private float pxToDp(float value) {
        float density = getResources().getDisplayMetrics().density;
        return value / density;
    }

    public boolean getHrMode() {
        return hrMode;
    }

    /**
     * Only invalidates; onDraw rebuilds the bitmap only when its duration check asks for it.
     */
    public void refresh() {
        invalidate();
    }

    /**
     * Each frame redraws the bitmap if the recording length has moved far enough, copies it, and
     * then paints the overlays in the order that drawModeLabel depends on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap == null) {
            return;
        }

        if (dataProcessor != null) {
            // The bitmap is rebuilt on any length change while the recording is under 10 minutes.
            // After that, it is rebuilt only once the length differs from the drawn one by more
            // than a minute: cached 700000 with live 730000 gives no redraw, but 760001 does.
            if (((durationMs != dataProcessor.getDuration()) && (dataProcessor.getDuration() < 600000))
                    || (Math.abs(durationMs - dataProcessor.getDuration()) > 1000 * 60)
            ) {
                redraw();
            }
        }

        canvas.drawBitmap(bitmap, 0, 0, null);

        drawIntervals(canvas);
        drawTimeAxis(canvas);
        drawCursor(canvas);
        drawModeLabel(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (w == 0 || h == 0) {
            return;
        }

        plotLeft = getPaddingLeft();
        plotTop = getPaddingTop();
        plotRight = w - getPaddingRight();
        plotBottom = h - getPaddingBottom();

        viewWidth = w;
        viewHeight = h;

        plotWidth = plotRight - plotLeft - rightMargin - leftMargin;
        plotHeight = plotBottom - plotTop - bottomMargin - topMargin;

        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);

        redraw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownTime = System.currentTimeMillis();
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            }

            case MotionEvent.ACTION_UP: {
                long delta = System.currentTimeMillis() - touchDownTime;
                if ((event.getX() < leftMargin) && (delta < 1000) && (distanceDp(touchDownX, touchDownY, event.getX(), event.getY()) < 15)) {
                    if (modeClickListener != null) {
                        modeClickListener.onClick(this);
                        return true;
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                break;
            }

            default: {
                return true;
            }
        }

        if (!canChangePosition) {
            return true;
        }

        updatePositionFromTouch(event.getX(), event.getY());
        return true;
    }

    public void setCanChangePosition(boolean canChangePosition) {
        this.canChangePosition = canChangePosition;
    }

    /**
     * Replaces the data source and, once the size is known, starts a fresh bitmap before drawing;
     * before the first onSizeChanged, only the reference is stored.
     */
    public void setEcgDataProcessor(SignalDataProcessor processor) {
        this.dataProcessor = processor;

        if ((viewWidth > 0) && (viewHeight) > 0) {
            bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }

        redraw();
        refresh();
    }

    /**
     * Redraws the bitmap at once, because onDraw's length check would not notice a change of mode.
     */
    public void setHrMode(boolean hrMode) {
        this.hrMode = hrMode;

        redraw();
        refresh();
    }

    public void setOnModeClickListener(View.OnClickListener l) {
        modeClickListener = l;
    }

    public void setOnTimePositionChangeListener(OnTimePositionChangeListener l) {
        timePositionListener = l;
    }

    /**
     * Sets the cursor from outside, clamped to 0..durationMs; unlike a touch, it does not call the
     * listener.
     */
    public void setPositionTime(int msec) {
        int tmp = Math.min(Math.max(msec, 0), durationMs);
        if (tmp != positionIndex) {
            positionIndex = tmp;
            invalidate();
        }
    }

    /**
     * Stores the list by reference without invalidating, so it appears on the next draw.
     */
    public void setSelectedToPrint(ArrayList<Interval> selectedToPrint) {
        this.selectedIntervals = selectedToPrint;
    }

    /**
     * msec is on the positionIndex scale; byUser is true for changes made by touch.
     */
    public interface OnTimePositionChangeListener {
        void onTimePositionChanged(View view, int msec, boolean byUser);
    }
}

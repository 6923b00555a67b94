/*
 * Renders a black-on-white multi-lead ECG sheet with a calibration pulse in the left margin, a
 * millimetre grid, beat ticks with interval labels, and one trace per channel stacked a row apart.
 * A SignalDataProcessor supplies the sample rate, channel count, voltage scale, beats and channel
 * samples. updateLayout turns those, plus the millimetre settings for sweep speed, sensitivity and
 * slice size, into pixel scales and a sample buffer. onDraw then reads the window starting at
 * startTimeCount and passes it to the private drawing helpers. Without a processor only the pulse
 * and grid appear, and every setter that changes scale goes through updateLayout so the derived
 * fields stay consistent.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.utils.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RecViewPrint extends View {

    private static final String[] CHANNEL_NAMES = {"Ch1", "Ch2", "Ch3", "Ch4", "Ch5", "Ch6",
            "Ch7", "Ch8", "Ch9", "Ch10", "Ch11", "Ch12", "Ch13", "Ch14"};
    /**
     * Captions for recording mode 2; updateLayout works on a copy, so renaming index 6 never
     * alters this shared array.
     */
    private static final String[] LEAD_NAMES = {"I", "II", "III", "aVR", "aVL", "aVF", "V1",
            "V2", "V3", "V4", "V5", "V6"};

    private final Paint labelPaint;
    private final float labelMargin = 12;    // 12mm
    private final Paint tracePaint;
    private final Paint fillPaint;
    private final Paint textPaint;
    private final Paint gridPaint;

    private final Context context;

    private int leadCount = 1;
    /**
     * Reused between draws: onDraw passes it to readBeats and then hands the filled list to
     * drawBeatIntervals.
     */
    private List mBeats = new ArrayList<>();

    private SignalDataProcessor ecgDataProcessor;
    private int startTimeCount;
    private int lengthTimeCount;

    private float sweepSpeed = 25; // mm/s
    private float sensitivity = 5; // mm/mV
    private float sliceHeight = 20; // mm
    private float sliceWidth = 175; // mm

    private int sampleRate;
    /**
     * Horizontal pixels per sample, toPx(sweepSpeed) / sampleRate; at 25 and 500 Hz each sample
     * advances toPx(25) / 500 pixels.
     */
    private float pixelsPerSample;
    /**
     * Vertical pixels per signal unit, toPx(sensitivity); multiplied by voltsPerCount it maps a
     * raw count to pixels.
     */
    private float amplitudeScale;
    private float voltsPerCount;
    /**
     * Either 1 or -1; updateLayout sets -1 while the processor reports running, which flips the
     * sign applied to every sample's y.
     */
    private int polarity = 1;

    private String[] captions;
    /**
     * Samples that fit across one slice; drawTrace stops at this count.
     */
    private int samplesPerWindow;
    /**
     * Scratch buffer of samplesPerWindow ints, shared by every channel in onDraw and reallocated
     * whenever updateLayout runs with a processor.
     */
    private int[] sampleBuffer;
    /**
     * Pixel size of one unit from toPx(1), used to scale text offsets, dots and tick heights.
     */
    private final float dpUnit;
    private float rowHeight;
    private float sliceWidthPx;
    private boolean useMmDots;
    /**
     * Set in onSizeChanged; onDraw clips to it before any translation, so it stays null until the
     * first non-zero size.
     */
    private RectF clipBounds;
    private int viewWidth;
    private int viewHeight;

    public RecViewPrint(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Initial pixel sizes from the default millimetre settings; updateLayout recomputes them
        // once a processor is set.
        this.dpUnit = toPx(1);
        this.rowHeight = toPx(sliceHeight);
        this.sliceWidthPx = toPx(sliceWidth);

        this.tracePaint = new Paint();
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setPathEffect(null);
        tracePaint.setAntiAlias(true);
        tracePaint.setColor(Color.BLACK);
        tracePaint.setStrokeWidth(toPx(0.28f));

        this.textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(toPx(3));

        this.fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setColor(Color.WHITE);


        this.gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(null);
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(Color.BLACK);
        gridPaint.setStrokeWidth(toPx(0.22f));

        this.labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setAntiAlias(true);
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        labelPaint.setTextSize(toPx(2.3f));
    }

    /**
     * Draws the trace.
     *
     * @param canvas        The canvas.
     * @param startPosition The position from where to draw the trace.
     * @param values        The channel data.
     * @param valueCount    The number of data points to draw.
     * @param caption       Channel label
     */
    private void drawTrace(Canvas canvas, int startPosition, int[] values, int valueCount, String caption) {

        if (valueCount <= 0) {
            return;
        }

        {
            // caption is drawn left of the trace start
            Rect textBounds = new Rect();
            // Right-aligns the caption so it ends dpUnit left of x = 0, with its baseline dpUnit
            // below the trace's zero line; onDraw's labelMargin translation leaves room for it.
            textPaint.getTextBounds(caption, 0, caption.length(), textBounds);
            canvas.drawText(caption, -textBounds.width() - dpUnit, dpUnit, textPaint);
        }

        int wholeFirstSlicePoints = samplesPerWindow;

        Path path = new Path();
        // A start position beyond one window wraps onto it; with samplesPerWindow 3500 and
        // startPosition 3600, drawing begins 100 samples in.
        int offset = startPosition % wholeFirstSlicePoints;

        float firstX = offset * pixelsPerSample;
        float firstY = 0;

        boolean drawing = false;

        for (int i = 0, sampleInd = 0; i < valueCount; i++) {

            int value = values[i];
            // Only the value 32766 counts as missing; such samples add no point to the path.
            boolean hasData = value != 32766;

            float x = sampleInd * pixelsPerSample + firstX;

            // Raw count divided by the processor's voltage scale, times pixels per sensitivity
            // unit, drawn upward from the row baseline; a polarity of -1 inverts it.
            float y = firstY - value * amplitudeScale * voltsPerCount * polarity;

            // Stops at the window's right edge, so at most samplesPerWindow - offset samples are
            // drawn even when valueCount is larger.
            if (offset + sampleInd >= wholeFirstSlicePoints) {
                break;
            }

            // a gap in the data starts a new segment
            if (hasData && !drawing) {
                path.moveTo(x, y);
            } else if (hasData) {
                path.lineTo(x, y);
            }
            drawing = hasData;
            sampleInd++;

        }
        canvas.drawPath(path, tracePaint);

    }

    /**
     * Draws a short vertical tick at each beat of non-zero type and, between consecutive ticks,
     * the difference of their positions as text, then strokes all ticks in one drawLines call.
     */
    private void drawBeatIntervals(Canvas canvas, List beatList) {
        synchronized (this) {

            float labelHeight = dpUnit * 2.5f;
            float lineHeight = dpUnit * 0.5f;

            final int linesCount = 2 * beatList.size();
            // Four floats (x0, y0, x1, y1) per beat; slots of skipped beats stay unused because
            // only the first index values are drawn.
            float[] lines = new float[2 * linesCount];
            int index = 0;

            // переменные для обработки границы окна
            int prevPos = -1;
            float prevX = -1;

            Iterator it = beatList.iterator();
            while (it.hasNext()) {
                SignalDataProcessor.Beat beat = (SignalDataProcessor.Beat) it.next();
                // Type-0 beats are skipped and never become the previous beat, so the next label
                // spans back to the last non-zero beat.
                if (beat.beatType == 0) continue;

                int pos = beat.position;
                // Beat positions use the millisecond scale onDraw passes to readBeats; the long
                // cast avoids int overflow, as 5,000,000 × 500 exceeds Integer.MAX_VALUE.
                int sp = (int) ((long) beat.position * sampleRate / 1000);
                // отображаемая позиция
                float x = (sp - startTimeCount) * pixelsPerSample;

                // нарисуем надпись только если предыдущий пик был
                if (prevPos >= 0) {
                    // The label is the raw position difference; beats at 1000 and 1800 give "800".
                    String s = String.valueOf(pos - prevPos);
                    // обработаем ситуацию, когда попали на границу затирания
                    float labelX = x;
                    // A tick left of the previous one means the beat wrapped to the window start,
                    // so one full window width is added to place the label after the previous
                    // tick.
                    if (x < prevX) {
                        labelX = samplesPerWindow * pixelsPerSample + x;
                    }
                    float w = labelPaint.measureText(s); // длина надписи
                    // нарисуем надпись только если она влезет между предыдущим и текущим пиком
                    if (labelX - prevX > w * 1.1) {
                        canvas.drawText(s, (labelX + prevX - w) / 2, labelHeight, labelPaint);
                    }
                }

                // отображаемая вертикальная черта
                lines[index++] = x;
                // Each tick runs from y = 2.5 units up to 0.5 units at the beat's x, and the label
                // baseline sits at its lower end.
                lines[index++] = labelHeight;
                lines[index++] = x;
                lines[index++] = lineHeight;

                // запомним позицию предыдущего пика
                prevPos = pos;
                prevX = x;
            }

            canvas.drawLines(lines, 0, index, gridPaint);
        }
    }

    /**
     * Draws the calibration pulse
     */
    private void drawCalibrationPulse(Canvas canvas) {
        // The pulse height is sensitivity passed through toPx, matching the pixel height of one
        // signal unit in the traces; horizontally it spans 0.5 to 5.5 units with a 3-unit-wide
        // top.
        float pulseDurationPx = toPx(3);
        float calibrationPulseHeight = toPx(sensitivity);
        // Baseline half a pulse below rowHeight × (leadCount / 2 + 1); for 12 leads that centre is
        // 7 rows down.
        float y2 = (float) (rowHeight * (leadCount / 2.0f + 1) + calibrationPulseHeight / 2);

        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.BLACK);
        p.setStrokeWidth(toPx(0.2f));

        Path path = new Path();
        path.moveTo(pulseDurationPx - toPx(2.5f), y2);
        path.lineTo(pulseDurationPx - toPx(1.5f), y2);

        float x1 = pulseDurationPx - toPx(1.5f);
        float y1 = y2 - calibrationPulseHeight;
        path.lineTo(x1, y1);

        path.lineTo(toPx(1.5f) + pulseDurationPx, y1);

        path.lineTo(toPx(1.5f) + pulseDurationPx, y2);

        path.lineTo(pulseDurationPx + toPx(2.5f), y2);

        canvas.drawPath(path, p);
    }

    private void drawDot(Canvas canvas, float x, float y, Paint paint) {
        // Fills a square 0.14 units wide centred on (x, y).
        canvas.drawRect(x - dpUnit * 0.07f, y - dpUnit * 0.07f, x + dpUnit * 0.07f, y + dpUnit * 0.07f, paint);
    }

    /**
     * Dots every 6 pixels from xFrom up to and including xTo, because the 3-pixel step alternates
     * between dot and skip.
     */
    private void drawDottedHorizontal(Canvas canvas, float xFrom, float xTo, float y, Paint paint) {

        int drawedCount = 1;
        while (xFrom <= xTo) {
            if (drawedCount % 2 == 1) {
                drawDot(canvas, xFrom, y, paint);
            }

            xFrom += 3;
            drawedCount += 1;
        }

    }

    /**
     * Same 6-pixel pattern vertically, but yTo itself is excluded.
     */
    private void drawDottedVertical(Canvas canvas, float x, float yFrom, float yTo, Paint paint) {

        int drawedCount = 1;
        float y = yFrom;
        while (y < yTo) {
            if (drawedCount % 2 == 1) {
                drawDot(canvas, x, y, paint);
            }

            y += 3;
            drawedCount += 1;
        }

    }

    private void drawGrid(Canvas canvas, float fromX, float fromY, float toX, float toY) {

        // One pixel of tolerance, so a line falling exactly on the edge after float rounding is
        // still drawn.
        float maxY = toY + 1;
        float maxX = toX + 1;


        float mm = toPx(1);
        Paint mmPaint = new Paint();
        mmPaint.setStyle(Paint.Style.FILL);

        mmPaint.setColor(Color.DKGRAY);
        mmPaint.setStrokeWidth(toPx(0.09f));

        Paint minorMmPaint = new Paint();
        minorMmPaint.setStyle(Paint.Style.FILL);
        minorMmPaint.setColor(Color.GRAY);
        minorMmPaint.setStrokeWidth(toPx(0.06f));

        // Dot lattice at every whole unit; the counters jump past each multiple of 5, so x runs 0,
        // 1, 2, 3, 4, 6 … 9, 11, leaving the fifths to the darker major lines.
        if (useMmDots) {
            float y = fromY;
            int yCount = 0;
            while (y <= maxY) {
                {
                    float x = fromX;
                    int xCount = 1;
                    while (x <= maxX) {
                        drawDot(canvas, x, y, minorMmPaint);

                        x = fromX + xCount * mm;
                        xCount += 1;
                        if (xCount % 5 == 0) {
                            xCount += 1;
                        }
                    }
                }

                yCount += 1;
                if (yCount % 5 == 0) {
                    yCount += 1;
                }
                y = fromY + yCount * mm;
            }
        }

        float x = fromX, y = fromY;
        // With dots on, i advances by 5 each pass and every pass lands on a major line; with dots
        // off, i steps by 1 and every unit gets a line, darker on each fifth.
        int skipParam = useMmDots ? 5 : 1;
        // Runs until both axes pass their limits, so the shorter axis stops drawing while the
        // other continues.
        for (int i = 0; x <= maxX || y <= maxY; i++) {

            x = fromX + i * mm;
            y = fromY + i * mm;

            if (i % 5 == 0) {
                if (x <= maxX)
                    canvas.drawLine(x, fromY, x, toY, mmPaint);
                if (y <= maxY)
                    canvas.drawLine(fromX, y, toX, y, mmPaint);
            } else if (!useMmDots) {
                if (x <= maxX)
                    canvas.drawLine(x, fromY, x, toY, minorMmPaint);
                if (y <= maxY)
                    canvas.drawLine(fromX, y, toX, y, minorMmPaint);
            } else {
                if (x <= maxX)
                    drawDottedVertical(canvas, x, fromY, toY, minorMmPaint);
                if (y <= maxY)
                    drawDottedHorizontal(canvas, fromX, toX, y, minorMmPaint);
            }

            i += skipParam - 1;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Drawn before the clip and translation, so it lands in the left label margin at absolute
        // coordinates.
        drawCalibrationPulse(canvas);

        canvas.clipRect(clipBounds);
        // All later drawing is shifted right by the label margin; drawTrace places captions at
        // negative x inside it.
        canvas.translate(toPx(labelMargin), 0);

        canvas.translate(0, 0);
        drawGrid(canvas, 0, 0, viewWidth, viewHeight);

        if (ecgDataProcessor == null) {
            return;
        }

        // there may be invalid data in buffer
        // so we need to check for gap every sample
        int valuesToCopy = Math.min(lengthTimeCount, samplesPerWindow);
        // Sample indices become the millisecond range for readBeats: at 500 Hz, startTimeCount
        // 1000 and 3500 samples read beats from 2000 to 8996 ms.
        ecgDataProcessor.readBeats((int) (startTimeCount * 1000L / sampleRate),
                (int) ((startTimeCount + valuesToCopy - 2) * 1000L / sampleRate), mBeats);
        drawBeatIntervals(canvas, mBeats);

        int[] buff = sampleBuffer;
        // Each channel moves the canvas one more row down, so channel c's baseline is at (c + 1) ×
        // rowHeight and the ticks stay in the band above the first trace.
        for (int c = 0; c < leadCount; c++) {
            // draw channel c
            canvas.translate(0, rowHeight);

            // The returned count replaces valuesToCopy, so later channels never request more
            // samples than the previous one delivered.
            valuesToCopy = ecgDataProcessor.copyEcgChannel(
                    startTimeCount, c, buff, valuesToCopy);
            drawTrace(canvas, 0, buff, valuesToCopy, captions[c]);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        // Wanted size is the label margin plus slice width, and one row more than the lead count,
        // each plus a pixel; EXACTLY takes the parent size, AT_MOST the smaller of both, otherwise
        // the wanted size.
        int wantedWidth = (int) (toPx(labelMargin) + sliceWidthPx + 1);
        int wantedHeight = (int) (rowHeight * (leadCount + 1)) + 1;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(wantedWidth, widthSize);
        } else {
            width = wantedWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(wantedHeight, heightSize);
        } else {
            height = wantedHeight;
        }

        setMeasuredDimension(width, height);

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero sizes are ignored, keeping the previous dimensions and clip.
        if (w != 0 && h != 0) {

            Log.d("RecViewPrint", "surface onSizeChanged");

            this.viewWidth = w;
            this.viewHeight = h;

            // The clip is applied before the margin translation, so it is widened by the margin to
            // cover the translated grid.
            this.clipBounds = new RectF(0, 0, viewWidth + toPx(labelMargin), viewHeight);

        }
    }

    private float toPx(float mm) {
        // Every size in this class goes through FileUtils.dpToPx with the view's context,
        // including the fields named in millimetres.
        return FileUtils.dpToPx(context, mm);
    }

    /**
     * Sets the signal processor.
     */
    public void setEcgDataProcessor(SignalDataProcessor dataProcessor) {
        // Scale, channel count and captions all depend on the processor, so setting it recomputes
        // the layout.
        ecgDataProcessor = dataProcessor;
        updateLayout();
    }

    /**
     * Sets the number of data points to draw.
     *
     * @param lengthTdc Number of data points
     */
    public void setLengthTimeCount(int lengthTdc) {
        // Only changes how many samples are requested, so a redraw is enough.
        lengthTimeCount = lengthTdc;
        invalidate();
    }

    /**
     * Sensitivity, slice size and sweep speed change derived pixel values and therefore go through
     * updateLayout.
     */
    public void setSensitivity(float mmPerMv) {
        sensitivity = mmPerMv;
        updateLayout();
    }

    public void setSliceHeight(float mm) {
        sliceHeight = mm;
        updateLayout();
    }

    public void setSliceWidth(float mm) {
        sliceWidth = mm;
        updateLayout();
    }

    /**
     * Sets the position of first data point to draw.
     *
     * @param startTdc Position of first data point
     */
    public void setStartTimeCount(int startTdc) {
        // Moves the window only; scale values are unaffected.
        startTimeCount = startTdc;
        invalidate();
    }

    public void setSweepSpeed(float mmPerSecond) {
        sweepSpeed = mmPerSecond;
        updateLayout();
    }

    /**
     * Read by drawGrid on the next draw; no redraw is requested here.
     */
    public void setUseMmDots(boolean useMmDots) {
        this.useMmDots = useMmDots;
    }

    /**
     * Recomputes every derived value from the processor and millimetre settings; without a
     * processor it only invalidates, leaving scales and captions unchanged.
     */
    private void updateLayout() {
        if (ecgDataProcessor != null) {
            rowHeight = toPx(sliceHeight);
            sliceWidthPx = toPx(sliceWidth);

            sampleRate = ecgDataProcessor.getSampleRate();

            pixelsPerSample = toPx(sweepSpeed) / sampleRate;

            amplitudeScale = toPx(sensitivity);

            leadCount = ecgDataProcessor.getChannelCount();
            voltsPerCount = 1f / ecgDataProcessor.getVoltageScale();
            polarity = ecgDataProcessor.isRunning() ? -1 : 1;

            // Samples spanning one slice: 500 Hz × 175 / 25 gives 3500.
            samplesPerWindow = (int) (sampleRate * sliceWidth / sweepSpeed);
            sampleBuffer = new int[samplesPerWindow];

            captions = CHANNEL_NAMES;
            // Mode 2 uses lead names, renaming the seventh when exactly 7 channels exist; any
            // other mode keeps the channel names.
            switch (ecgDataProcessor.getRecordingMode()) {
                case 1:
                    captions = CHANNEL_NAMES;
                    break;
                case 2:
                    captions = Arrays.copyOf(LEAD_NAMES, LEAD_NAMES.length);
                    if (leadCount == 7) {
                        captions[6] = "Vx";
                    }
                    break;
            }
            // leadCount and rowHeight set the measured height.
            requestLayout();
        }
        invalidate();
    }

}

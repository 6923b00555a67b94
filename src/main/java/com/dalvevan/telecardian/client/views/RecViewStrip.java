/*
 * Shows one ECG channel as a single strip: background, an outlined selection range, the channel
 * trace centred vertically, a heart-rate label at the right and a time label at the top left. The
 * strip width in samples, widthTc, is set from outside, and updateLayout derives the sweep speed
 * so exactly widthTc samples span the measured width. onSizeChanged supplies that width and then
 * calls updateLayout, which also sets startTimeCount to position × widthTc, so callers page
 * through the record by setting position and widthTc before a layout pass. drawHeartRate runs each
 * beat in the window through a BeatThreeSigmaFilter that is cleared on every draw.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.utils.BeatThreeSigmaFilter;
import com.dalvevan.utils.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.ranges.RangesKt;

public final class RecViewStrip extends View {

    public static final Companion Companion = new Companion();
    private static final String TAG = RecViewStrip.class.getSimpleName();
    private static final String[] CHANNEL_NAMES;
    private static final String[] LEAD_NAMES;

    private final Context context;
    /**
     * Shared scratch bounds: drawTrace and drawHeartRate overwrite them, and onDraw then uses
     * their height to place the time label.
     */
    private final Rect textBounds;
    private final Paint labelBackgroundPaint;
    private final Paint tracePaint;
    private final Paint textPaint;
    private final Paint fillPaint;
    private final Paint gridPaint;

    /**
     * Reused list that readSamples fills on each drawHeartRate call.
     */
    private final List beats;
    private final BeatThreeSigmaFilter beatFilter;

    private SignalDataProcessor ecgDataProcessor;

    private int rowCount;
    private float sweepSpeed;
    /**
     * Width of the strip in samples; all horizontal scale is derived from it.
     */
    private int widthTc;

    private float sensitivity;
    /**
     * Vertical offset of the trace baseline, half the view height once a processor is set.
     */
    private float rowOffset;

    private float sliceHeight;
    private String timeLabel;

    private float amplitudeScale;
    private float voltsPerCount;
    private int polarity;
    private String[] captions;

    private int startTimeCount;
    private boolean useMmDots;
    private int[] sampleBuffer;
    private final float dpUnit;
    private RectF clipBounds;
    private int viewWidth;
    private int viewHeight;
    private float availableWidth;
    /**
     * Available width converted back to toPx units; it feeds sweepSpeed and the measured width.
     */
    private float widthDp;
    private int startSelectedPosition;
    private int endSelectedPosition;
    private int lengthTimeCount;
    /**
     * Page index: updateLayout sets startTimeCount to position × widthTc.
     */
    private int position;
    private int selectedChannelInd;

    private final float leftMargin = 0.0F;

    private final int backgroundColor;
    private float pixelsPerSample;

    public RecViewStrip(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);

        beats = new ArrayList();

        rowCount = 1;
        selectedChannelInd = 1; // second channel
        sweepSpeed = 25.0F;
        sensitivity = 3.0F;
        sliceHeight = 5.0F;

        timeLabel = "";

        polarity = 1;
        beatFilter = new BeatThreeSigmaFilter();

        this.context = mContext;
        this.textBounds = new Rect();

        // Text colour comes from the theme's primary text colour, defaulting to black; the array
        // is recycled once read.
        int[] androidAttrs = {android.R.attr.textColorPrimary, com.google.android.material.R.attr.backgroundColor};
        TypedArray a = getContext().obtainStyledAttributes(androidAttrs);

        int textColor = a.getColor(0, Color.BLACK);
        backgroundColor = ContextCompat.getColor(mContext, R.color.background);
        int timeLabelBackgroundColor = ContextCompat.getColor(mContext, R.color.timeLabelBackground);

        a.recycle();
        this.dpUnit = this.toPx(1.0F);

        this.tracePaint = new Paint();
        this.tracePaint.setStyle(Paint.Style.STROKE);
        this.tracePaint.setPathEffect(null);
        this.tracePaint.setAntiAlias(true);
        this.tracePaint.setColor(ContextCompat.getColor(mContext, R.color.ecgSignal));
        this.tracePaint.setStrokeWidth(this.toPx(0.28F));

        this.gridPaint = new Paint();
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setPathEffect(null);
        this.gridPaint.setAntiAlias(true);
        this.gridPaint.setColor(ContextCompat.getColor(mContext, R.color.gridColor));
        this.gridPaint.setStrokeWidth(this.toPx(0.28F));

        this.textPaint = new Paint();
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setColor(textColor);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(this.toPx(2.0F));

        this.labelBackgroundPaint = new Paint();
        this.labelBackgroundPaint.setStyle(Paint.Style.FILL);
        this.labelBackgroundPaint.setAntiAlias(true);
        this.labelBackgroundPaint.setColor(timeLabelBackgroundColor);

        this.fillPaint = new Paint();
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setStrokeJoin(Paint.Join.ROUND);
        this.fillPaint.setColor(textColor);

    }

    /**
     * Same trace walk as the print view but with widthTc as the window: samples past widthTc -
     * offset are cut, 32766 adds no point, and y scales by amplitudeScale × voltsPerCount ×
     * polarity.
     */
    private void drawTrace(Canvas canvas, int startPosition, int[] values, int valueCount, String caption) {
        if (valueCount <= 0) {
            return;
        }

        // calculate size of caption
        textPaint.getTextBounds(caption, 0, caption.length(), textBounds);

        int wholeFirstSlicePoints = widthTc;

        Path path = new Path();
        int offset = startPosition % wholeFirstSlicePoints;

        float firstX = offset * pixelsPerSample;
        float firstY = 0;

        boolean drawing = false;

        for (int i = 0, sampleInd = 0; i < valueCount; i++) {

            int value = values[i];
            boolean hasData = value != 32766;

            float x = sampleInd * pixelsPerSample + firstX;

            float y = firstY - value * amplitudeScale * voltsPerCount * polarity;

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

    // draws the heart rate of the last beat with a positive filtered value
    private void drawHeartRate(Canvas canvas) {
        SignalDataProcessor p = ecgDataProcessor;
        if (p == null) return;

        // Rounds the total down to whole seconds: 12,345 samples at 500 Hz give 12,000, so a
        // partly filled last second is not shown.
        int recordTotalInSamples = p.getSampleTotal() - p.getSampleTotal() % p.getSampleRate();
        if (startTimeCount >= recordTotalInSamples) return;

        // number of the points to copy
        int pointCount = RangesKt.coerceAtMost(widthTc, recordTotalInSamples - startTimeCount);
        if (pointCount <= 0) return;

        // Sample indices become milliseconds for the read, and the long cast keeps start × 1000
        // from overflowing.
        p.readSamples((int) ((long) startTimeCount * 1000L / p.getSampleRate()), (int) ((long) (startTimeCount + pointCount) * 1000L / p.getSampleRate()), beats);
        // Clearing first means the filter sees only this window's beats, so the rate does not
        // depend on earlier draws.
        beatFilter.clear();
        int heartRate = 0;
        Iterator it = beats.iterator();

        while (it.hasNext()) {
            SignalDataProcessor.Beat beat = (SignalDataProcessor.Beat) it.next();
            int beatHeartRate = beatFilter.filterBeat(beat.position, beat.beatType).heartRate;
            // A later positive result replaces an earlier one, so the last accepted beat's rate is
            // shown; none gives "--".
            if (beatHeartRate > 0) {
                heartRate = beatHeartRate;
            }
        }

        String text = heartRate > 0 ? String.valueOf(heartRate) : "--";

        // find text size to calculate position
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The canvas is translated by rowOffset (half the height), so y = -viewHeight / 2 + text
        // height puts the baseline one text height below the view's top, with x kept 3 pixels from
        // the right edge.
        drawLabel(canvas, text, this.viewWidth - textBounds.width() - 3, -this.viewHeight / 2 + textBounds.height(), textPaint);

    }

    private void drawSelection(Canvas canvas) {
        int margin = 1;
        // Positions are made relative to the window and clamped to one sample beyond each edge, so
        // an off-screen end falls just outside the view.
        float startX = RangesKt.coerceIn(startSelectedPosition - startTimeCount, -margin, widthTc + margin) * pixelsPerSample;
        float endX = RangesKt.coerceIn(endSelectedPosition - startTimeCount, -margin, widthTc + margin) * pixelsPerSample;

        // A range wholly before or after the window clamps both ends to the same value and draws
        // nothing; gridPaint strokes, so the range shows as an outline.
        if ((endX - startX > 0)) {
            canvas.drawRect(startX, 0, endX, this.viewHeight, this.gridPaint);
        }
    }

    private void drawLabel(Canvas canvas, String format, float posX, float posY, Paint textColorPaint) {
        // Draw a time label background with rounded corners
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The box spans from one text size above the baseline to 3 pixels below it, and from 3
            // pixels left of the text to 3 past its measured width, with 4-pixel corners.
            int margin = 3;
            canvas.drawRoundRect(
                    posX - margin,
                    posY - textColorPaint.getTextSize() - margin,
                    posX + textColorPaint.measureText(format) + margin,
                    posY + margin,
                    4f,
                    4f,
                    labelBackgroundPaint);
        } else {
            // The float-coordinate drawRoundRect overload needs API 21, so older versions pass the
            // same box as a RectF.
            final float dpunit = 3;
            canvas.drawRoundRect(
                    new RectF(posX - dpunit, posY - textColorPaint.getTextSize() - dpunit, posX + textColorPaint.measureText(format) + dpunit, posY + dpunit),
                    4f,
                    4f,
                    labelBackgroundPaint);
        }

        // write time label
        canvas.drawText(format, posX, posY, textColorPaint);
    }

    private float toPx(float mm) {
        return FileUtils.dpToPx(this.context, mm);
    }

    /**
     * Recomputes amplitude, captions, sweep speed, pixel scale, start position and buffer from the
     * processor and widthTc; without a processor only a redraw is requested.
     */
    public final void updateLayout() {
        SignalDataProcessor p = this.ecgDataProcessor;
        int position;
        if (p != null) {
            this.amplitudeScale = this.toPx(this.sensitivity);
            this.voltsPerCount = 1 / p.getVoltageScale();
            this.polarity = p.isRunning() ? -1 : 1;
            this.captions = CHANNEL_NAMES;
            switch (p.getRecordingMode()) {
                case 1:
                    captions = CHANNEL_NAMES;
                    break;
                case 2:
                    captions = Arrays.copyOf(LEAD_NAMES, LEAD_NAMES.length);
                    if (rowCount == 7) {
                        captions[6] = "Vx";
                    }
                    break;
            }

            // Chooses the sweep so widthTc samples fill widthDp: 500 Hz, widthDp 350 and widthTc
            // 5000 give 35, and pixelsPerSample becomes toPx(35) / 500.
            this.sweepSpeed = (float) p.getSampleRate() * widthDp / (float) this.widthTc;
            this.pixelsPerSample = this.toPx(this.sweepSpeed) / (float) p.getSampleRate();
            // The local position holds widthTc, not the field; startTimeCount is the page index
            // this.position times the strip width, so page 3 of 5000 starts at 15,000.
            position = this.widthTc;
            startTimeCount = this.position * position;
            // Buffer sized to one strip; onDraw never asks for more than widthTc points.
            this.sampleBuffer = new int[position];
        }

        this.invalidate();
    }

    public final int getEndSelectedPosition() {
        return this.endSelectedPosition;
    }

    public final int getPosition() {
        return this.position;
    }

    public final int getSelectedChannelInd() {
        return this.selectedChannelInd;
    }

    public final int getStartSelectedPosition() {
        return this.startSelectedPosition;
    }

    public final int getStartTimeCount() {
        return this.startTimeCount;
    }

    public final String getTimeLabel() {
        return this.timeLabel;
    }

    public final int getWidthTc() {
        return this.widthTc;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Painted before clipping, so the whole view gets the resource background colour.
        canvas.drawColor(backgroundColor);

        RectF clip = this.clipBounds;
        canvas.clipRect(clip);
        // The selection is drawn before the translation, so it spans the full view height.
        drawSelection(canvas);

        SignalDataProcessor p = this.ecgDataProcessor;
        if (p != null) {

            int recordTotalInSamples = p.getSampleTotal() - p.getSampleTotal() % p.getSampleRate();

            // Returns when the window starts at or after the last whole second, skipping the
            // trace, heart rate and time label.
            if (startTimeCount >= recordTotalInSamples) {
                return;
            }

            // number of the points to copy
            int pointCount = RangesKt.coerceAtMost(widthTc, recordTotalInSamples - startTimeCount);
            if (pointCount > 0) {
                int[] buff = sampleBuffer;
                // Falls back to the last channel when the selected index exceeds the channel
                // count; the default index 1 is only honoured with two or more channels.
                int channelInd = RangesKt.coerceAtMost(selectedChannelInd, p.getChannelCount() - 1);

                // Navigate to the first line of the waveform
                canvas.translate(0.0F, rowOffset);


                // draw the selected channel
                pointCount = p.copyEcgChannel(startTimeCount, channelInd, buff, pointCount);
                String[] mEcgCaptions = this.captions;
                drawTrace(canvas, 0, buff, pointCount, mEcgCaptions[channelInd]);
                this.drawHeartRate(canvas);
            }
        }
        canvas.restore();
        // Drawn after restore in unclipped, untranslated coordinates; its baseline is the height
        // of the last text measured into textBounds, which is the heart-rate text whenever a trace
        // was drawn.
        drawLabel(canvas, timeLabel, 0, textBounds.height(), textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        // An unspecified width asks for toPx(leftMargin + widthDp) + 1, which is 1 pixel until the
        // first size change sets widthDp; the height asks for rowCount + 1 rows, 2 × toPx(5) + 1
        // with the defaults.
        if (widthMode != MeasureSpec.AT_MOST) {
            if (widthMode != MeasureSpec.EXACTLY) {
                width = (int) (this.toPx(this.leftMargin + widthDp) + (float) 1);
            } else {
                width = widthSize;
            }
        } else {
            width = RangesKt.coerceAtMost((int) (this.toPx(this.leftMargin + widthDp) + (float) 1), widthSize);
        }
        int height;
        if (heightMode != MeasureSpec.AT_MOST) {
            if (heightMode != MeasureSpec.EXACTLY) {
                height = (int) ((float) (rowCount + 1) * this.toPx(sliceHeight)) + 1;
            } else {
                height = heightSize;
            }
        } else {
            height = RangesKt.coerceAtMost((int) ((float) (this.rowCount + 1) * this.toPx(this.sliceHeight)) + 1, heightSize);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged(int mw, int mh, int ow, int oh) {
        super.onSizeChanged(mw, mh, ow, oh);

        if (mw != 0 && mh != 0) {

            Log.d(TAG, "surface onSizeChanged");

            this.viewWidth = mw;
            this.viewHeight = mh;

            this.clipBounds = new RectF(toPx(leftMargin), 0.0F, viewWidth, viewHeight);
            this.availableWidth = viewWidth - toPx(leftMargin);

            // Width in toPx units: 700 pixels with dpUnit 2 gives 350.
            this.widthDp = this.availableWidth / this.dpUnit;
            if (this.ecgDataProcessor != null) {
                // one line for the selected channel
                this.rowCount = 1;
                // The single row's baseline sits at half the height, and sliceHeight is converted
                // back to units: height 400 with dpUnit 2 gives rowOffset 200 and sliceHeight 100.
                this.rowOffset = (float) this.viewHeight / (float) (1 + 1);
                this.sliceHeight = this.rowOffset / this.dpUnit;
            }

            // Runs after widthDp is known so sweepSpeed and pixelsPerSample fit the new width.
            updateLayout();

        }
    }

    /**
     * Processor-dependent values are recomputed at once.
     */
    public final void setEcgDataProcessor(SignalDataProcessor ecgDataProcessor) {
        this.ecgDataProcessor = ecgDataProcessor;
        updateLayout();
    }

    public final void setEndSelectedPosition(int endSelectedPosition) {
        this.endSelectedPosition = endSelectedPosition;
    }

    /**
     * Stored and followed by a redraw; onDraw sizes its window from widthTc and the record length.
     */
    public final void setLengthTimeCount(int lengthTdc) {
        this.lengthTimeCount = lengthTdc;
        invalidate();
    }

    /**
     * Takes effect on the next updateLayout, which derives startTimeCount from it.
     */
    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setSelectedChannelInd(int selectedChannelInd) {
        this.selectedChannelInd = selectedChannelInd;
    }

    /**
     * Takes effect on the next updateLayout, which turns it into amplitudeScale.
     */
    public final void setSensitivity(float mmPerMv) {
        this.sensitivity = mmPerMv;
    }

    /**
     * onSizeChanged replaces this with half the view height, in units, whenever a processor is
     * set.
     */
    public final void setSliceHeight(float mm) {
        this.sliceHeight = mm;
        updateLayout();
    }

    public final void setStartSelectedPosition(int startSelectedPosition) {
        this.startSelectedPosition = startSelectedPosition;
    }

    /**
     * Sets the position of first data point to draw.
     */
    public final void setStartTimeCount(int startTdc) {
        // updateLayout overwrites this with position × widthTc whenever a processor is attached.
        this.startTimeCount = startTdc;
    }

    public final void setSweepSpeed(float mmPerSecond) {
        // With a processor attached, the following updateLayout replaces this with the speed
        // derived from widthTc.
        this.sweepSpeed = mmPerSecond;
        updateLayout();
    }

    public final void setTimeLabel(String timeLabel) {
        this.timeLabel = timeLabel;
    }

    public final void setUseMmDots(boolean useMmDots) {
        this.useMmDots = useMmDots;
    }

    /**
     * Needs a positive value before updateLayout runs, since sweepSpeed divides by it and the
     * sample buffer is sized by it.
     */
    public final void setWidthTc(int widthTc) {
        this.widthTc = widthTc;
    }

    public static final class Companion {

        private Companion() {
        }

    }

    static {
        // Static caption tables; updateLayout copies LEAD_NAMES before renaming entry 6.
        CHANNEL_NAMES = new String[]{
                "Ch1", "Ch2", "Ch3", "Ch4", "Ch5",
                "Ch6", "Ch7", "Ch8", "Ch9", "Ch10",
                "Ch11", "Ch12", "Ch13", "Ch14"
        };
        LEAD_NAMES = new String[]{
                "I", "II", "III", "aVR", "aVL", "aVF",
                "V1", "V2", "V3", "V4", "V5", "V6"
        };
    }
}

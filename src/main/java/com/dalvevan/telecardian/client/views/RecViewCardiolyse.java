/*
 * Draws a multichannel ECG record as a custom Android view: a grid like chart paper, a calibration
 * pulse, one labelled trace per channel arranged in columns, and a sensitivity and speed caption.
 * A SignalDataProcessor supplies the sample rate, voltage scale, channel count and recording mode.
 * Setting it or any scale property runs refreshLayout, which derives pixel scales and captions,
 * rebuilds the per-channel PathState positions and requests layout. onMeasure sizes the view with
 * the same column arithmetic, onSizeChanged repositions the channels once the width is known, and
 * onDraw copies each channel's samples into a shared buffer before stroking them.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.utils.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

public final class RecViewCardiolyse extends View {
    /**
     * Captions for recording modes other than 2; with fourteen entries, rebuildChannelStates can
     * label up to fourteen channels from it.
     */
    private static final String[] defaultChannelNames =
        new String[] {
            "Ch1", "Ch2", "Ch3",
            "Ch4", "Ch5", "Ch6",
            "Ch7", "Ch8", "Ch9",
            "Ch10", "Ch11", "Ch12",
            "Ch13", "Ch14",
        };
    /**
     * Twelve lead names used in recording mode 2; with seven channels, the seventh caption of the
     * copy becomes Vx.
     */
    private static final String[] leadNames =
        new String[] {
            "I", "II", "III",
            "aVR", "aVL", "aVF",
            "V1", "V2", "V3",
            "V4", "V5", "V6"
        };
    private boolean useMmDots;
    private int startTimeCount = 0;
    private int lengthTimeCount = 0;
    /**
     * Vertical distance between channel baselines in dp, converted to sliceHeightPx.
     */
    private float sliceHeight = 15.0F;
    /**
     * Deflection in dp for one voltage-scale unit of signal; it is also the height of the
     * calibration pulse.
     */
    private float sensitivity = 5.0F;
    private float sweepWidthUnits = 25.0F;
    /**
     * Trace length in dp per second of signal; with the defaults a 25 dp column holds exactly one
     * second, since samplesPerWidth = sampleRate * 25 / 25.
     */
    private float sweepSpeed = 25.0F;
    /**
     * Left margin, in units of unitPx, before the first column.
     */
    private final float marginUnits = 5f;
    /**
     * One dp in pixels, cached at construction; margins, label offsets and grid marker sizes scale
     * from it.
     */
    private final float unitPx;
    private final Paint pathPaint;
    private final Paint labelPaint;
    private final Paint infoPaint;
    private Paint calibrationPaint;
    /**
     * One PathState per channel, in channel order; drawChannel looks states up by channel index.
     */
    private final ArrayList channelStates;
    /**
     * Sample position where traces start inside a column; refreshLayout centres a record shorter
     * than a column, e.g. 500 samples per column and 300 samples long gives (500 - 300) / 2 = 100.
     */
    private int lineOffset;
    /**
     * Number of samples one column can show; buff has this length.
     */
    private int samplesPerWidth;
    private float sliceHeightPx;
    private float sweepWidthPx;
    private float pixelsPerSample;
    /**
     * Pixels per voltage-scale unit; with timeScale a sample equal to the processor's voltage
     * scale deflects by exactly this much.
     */
    private float sampleScale;
    private float timeScale;
    /**
     * 1 or -1; refreshLayout sets -1 while the processor reports it is running, which flips every
     * trace.
     */
    private int polarity;
    /**
     * Holds the processor's channel count; it sets how many states, captions and traces exist.
     */
    private int sampleCount;
    private String[] ecgCaptions;
    private SignalDataProcessor ecgDataProcessor;
    /**
     * Scratch buffer shared by all channels in onDraw, so it holds one channel's samples at a
     * time.
     */
    private int[] buff;
    private final Context context;
    /**
     * Drawing bounds, stored by onSizeChanged and zero until the first non-zero size.
     */
    private float viewWidth;
    private float viewHeight;
    public static final Companion Companion = new Companion(null);

    /**
     * Draws the channel caption and its trace from the first count samples of ecg, starting start
     * samples into the channel's column. Consecutive valid samples are joined, and the next valid
     * sample after a gap opens a new subpath with moveTo. The trace stops at the column's right
     * edge, so at most samplesPerWidth - start % samplesPerWidth samples are drawn.
     */
    private final void drawChannel(
        Canvas canvas,
        int start,
        int[] ecg,
        int count,
        int chInd) {

        // channels without a state are not drawn
        if (chInd >= this.channelStates.size()) return;

        RecViewCardiolyse.PathState chState =
            (RecViewCardiolyse.PathState) this.channelStates.get(chInd);
        if (!chState.isVisible()) return;
        if (count <= 0) return;

        String text = chState.getText();
        float chX = chState.getX();
        float chY = chState.getY();
        // The caption sits 2 units right of the column edge and 1 unit above the baseline.
        canvas.drawText(text, chX + 2.0F * this.unitPx, chY - 1.0F * this.unitPx, this.labelPaint);

        Path path = new Path();
        // Wraps the start offset into one column; e.g. start 100 with 500 samples per column puts
        // the first sample 100 * pixelsPerSample right of the column edge.
        int etry = start % this.samplesPerWidth;

        float startX = chX + (float) etry * this.pixelsPerSample;
        boolean startPath = false;
        int i = 0;

        // 32766 marks a missing sample and breaks the line
        for (
            boolean isDrawing = false;
            i < count;
            startPath = isDrawing)
        {
            int val = ecg[i];
            isDrawing = val != 32766;
            float pathX = (float) i * this.pixelsPerSample + startX;
            // Canvas y grows downward, so with polarity 1 a positive sample is drawn above the
            // baseline chY.
            float pathY = chY - (float) val * this.sampleScale * this.timeScale * this.polarity;
            // The bound is checked before the point is added, so nothing is drawn into the next
            // column's area.
            if (etry + i >= this.samplesPerWidth) break;

            // startPath holds whether the previous sample was drawn, set by the loop update, so
            // the first sample or one after a gap only moves the pen.
            if (isDrawing && !startPath) {
                path.moveTo(pathX, pathY);
            } else if (isDrawing) {
                path.lineTo(pathX, pathY);
            }

            ++i;
        }

        canvas.drawPath(path, this.pathPaint);
    }

    /**
     * Fills the background, then draws dots every unit, dotted lines every 5 units and solid lines
     * every 10 units. Rows are offset by startN so that a solid horizontal line crosses the
     * vertical centre: with bottom 1000 and 10 units = 30 px, 500 % 30 = 20, startN = -10, and
     * solid lines fall at -10, 20, … 500.
     */
    private final void drawGrid(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.drawColor(ContextCompat.getColor(this.context, R.color.cardiolyse_background));
        float uintPx = dpToPx(1.0F);
        // Truncated to whole pixels.
        float n = (int) (10 * uintPx);
        float startN = bottom / 2 % n - n;
        Paint linePaint1 = new Paint();
        linePaint1.setStyle(Paint.Style.FILL);
        linePaint1.setColor(ContextCompat.getColor(this.context, R.color.cardiolyse_grid));
        // Keeps markers and lines at least one pixel wide.
        linePaint1.setStrokeWidth(RangesKt.coerceAtLeast(dpToPx(0.08F), 1.0F));

        // dots between the grid lines, every fifth position is left to the lines
        int yCount = 1;
        float y = top;
        while (y <= bottom) {
            y = yCount * uintPx + startN;
            float x = left;
            int xCount = 1;
            while (x <= right) {
                // Columns start from 0 whatever left is; only rows are shifted by startN.
                x = xCount * uintPx;
                this.drawMarker(canvas, x, y, linePaint1);
                xCount++;
                if (xCount % 5 == 0) {
                    xCount++;
                }
            }

            yCount++;
            if (yCount % 5 == 0) {
                yCount++;
            }
        }

        float tk = 0.0F;
        float tn = 0.0F;
        int xCount = 0;

        // рисуем линии координатной сетки
        while (tk <= right || tn <= bottom) {
            tk = xCount * uintPx;
            tn = tk + startN;

            if (xCount % 10 == 0) {
                if (tk <= right) {
                    canvas.drawLine(
                        tk,
                        0.0F,
                        tk,
                        bottom,
                        linePaint1
                    );
                }

                if (tn <= bottom) {
                    canvas.drawLine(
                        0.0F,
                        tn,
                        right,
                        tn,
                        linePaint1
                    );
                }
            } else {
                if (tk <= right) {
                    // Places alternating dots down the vertical line x = tk.
                    this.drawDashedHorizontalLines(
                        canvas,
                        tk,
                        0.0F,
                        bottom,
                        linePaint1
                    );
                }

                if (tn <= bottom) {
                    // Places alternating dots along the horizontal line y = tn.
                    this.drawDashedVerticalLines(
                        canvas,
                        0.0F,
                        right,
                        tn,
                        linePaint1
                    );
                }
            }

            xCount = xCount + 5;
        }

    }

    /**
     * Draws a square pulse sensitivity dp high, the same deflection a trace shows for one
     * voltage-scale unit. Its baseline lies sensitivity dp below y, and it spans x + 0.5 dp to x +
     * 5.5 dp: 1 dp flat, a 3 dp plateau, then 1 dp flat.
     */
    private final void drawCalibrationPulse(Canvas canvas, float x, float y) {
        float startX = x + dpToPx(3F);
        float startY = y + dpToPx(sensitivity);
        Path path = new Path();
        path.moveTo(startX - dpToPx(2.5F), startY);
        path.lineTo(startX - dpToPx(1.5F), startY);
        path.lineTo(startX - dpToPx(1.5F), startY - dpToPx(sensitivity));
        path.lineTo(dpToPx(1.5F) + startX, startY - dpToPx(sensitivity));
        path.lineTo(dpToPx(1.5F) + startX, startY);
        path.lineTo(startX + dpToPx(2.5F), startY);
        canvas.drawPath(
            path,
            this.calibrationPaint
        );
    }

    /**
     * Returns how many columns the channels need at width viewW. It fits as many sweepWidthPx
     * columns as the width minus the margin allows, at least one, puts ceil(channels / columns)
     * channels in each and recounts the columns from that. E.g. 12 channels with room for 5
     * columns give 3 per column and so 4 columns; zero or one channel gives 1.
     */
    private final int computeSliceColumns(int viewW) {
        int sliceCount = 1;
        if (this.sampleCount > 1) {
            float marginPx = this.marginUnits * this.unitPx;
            float availableWidth = (float) viewW - marginPx;
            int raw = (int) (availableWidth / this.sweepWidthPx);
            int columns = RangesKt.coerceAtLeast(raw, 1);
            int pointsPerSlice = (int) Math.ceil((double) this.sampleCount / (double) columns);
            sliceCount = (int) Math.ceil((double) this.sampleCount / (double) pointsPerSlice);
        }

        return sliceCount;
    }

    /**
     * Channels per column for that layout; 12 channels in 4 columns gives 3, and no channels gives
     * 0.
     */
    private final int computePointsPerColumn(int viewW) {
        int sliceCount = this.computeSliceColumns(viewW);
        return (int) Math.ceil((double) this.sampleCount / (double) sliceCount);
    }

    /**
     * Puts a marker every 6 px along y = top from left to right, since positions advance 3 px and
     * every other one is skipped.
     */
    private final void drawDashedVerticalLines(
        Canvas canvas,
        float left,
        float right,
        float top,
        Paint paint
    ) {
        boolean isDrawing = true;

        for (float coord = left; coord <= right; coord += 3.0F) {
            if (isDrawing) {
                this.drawMarker(canvas, coord, top, paint);
            }

            isDrawing = !isDrawing;
        }

    }

    private final float dpToPx(float dp) {
        return FileUtils.dpToPx(this.context, dp);
    }

    /**
     * Fills a square 0.14 units wide centred on (left, top); every grid dot and dotted line is
     * built from it.
     */
    private final void drawMarker(Canvas canvas, float left, float top, Paint paint) {
        float rectSize = 0.07F;
        float rectLeft = left - this.unitPx * rectSize;
        float rectTop = top - this.unitPx * rectSize;
        float rectRight = left + this.unitPx * rectSize;
        float rectBottom = top + this.unitPx * rectSize;
        canvas.drawRect(
            rectLeft,
            rectTop,
            rectRight,
            rectBottom,
            paint
        );
    }

    /**
     * Recomputes the scale and layout fields from the current properties and processor, then
     * rebuilds channel positions and requests a new measure pass. Without a processor only those
     * last two steps run, and the earlier scales stay as they were.
     */
    private final void refreshLayout() {
        if (this.ecgDataProcessor != null) {
            this.sliceHeightPx = this.dpToPx(this.sliceHeight);
            this.sweepWidthPx = this.dpToPx(this.sweepWidthUnits);
            SignalDataProcessor processor = this.ecgDataProcessor;
            Intrinsics.checkNotNull(processor);
            int sampleRate = processor.getSampleRate();
            float xPx = this.dpToPx(this.sweepSpeed);
            this.pixelsPerSample = xPx / (float) sampleRate;
            this.sampleScale = this.dpToPx(this.sensitivity);
            processor = this.ecgDataProcessor;
            Intrinsics.checkNotNull(processor);
            this.timeScale = 1 / processor.getVoltageScale();
            processor = this.ecgDataProcessor;
            Intrinsics.checkNotNull(processor);
            this.polarity = processor.isRunning() ? -1 : 1;
            // Samples per column = sampleRate * column width / speed; e.g. 500 Hz with 25 and 25
            // gives 500.
            this.samplesPerWidth = (int) ((float) sampleRate * this.sweepWidthUnits / this.sweepSpeed);
            // A record longer than a column gives a negative difference, clamped to 0 so drawing
            // starts at the column edge.
            this.lineOffset = RangesKt.coerceAtLeast((this.samplesPerWidth - this.lengthTimeCount) / 2, 0);
            // Reallocated at the column length; the first request in onDraw is capped at
            // samplesPerWidth.
            this.buff = new int[this.samplesPerWidth];
            // Set first so that modes other than 1 and 2 keep the default captions.
            this.ecgCaptions = defaultChannelNames;
            if (this.sampleCount != this.ecgDataProcessor.getChannelCount()) {
                processor = this.ecgDataProcessor;
                Intrinsics.checkNotNull(processor);
                this.sampleCount = processor.getChannelCount();
            }

            processor = this.ecgDataProcessor;
            Intrinsics.checkNotNull(processor);
            int recordingMode = processor.getRecordingMode();
            String[] captions;
            if (recordingMode != 1) {
                if (recordingMode == 2) {
                    captions = leadNames;
                    // Copied so that the Vx replacement below leaves the shared leadNames
                    // unchanged.
                    this.ecgCaptions = Arrays.copyOf(captions, captions.length);
                    if (this.sampleCount == 7) {
                        captions = this.ecgCaptions;
                        if (captions == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mEcgCaptions");
                        }

                        captions[6] = "Vx";
                    }
                }
            } else {
                this.ecgCaptions = defaultChannelNames;
            }
        }

        // Runs even without a processor, using the current channel count and captions.
        this.rebuildChannelStates();
        this.requestLayout();
    }

    /**
     * Recreates one PathState per channel with its caption, then places them column by column.
     * Baselines step down by sliceHeightPx from one slice below the top, and after pointsPerColumn
     * channels x moves right by sweepWidthPx and y restarts. E.g. 12 channels at 3 per column give
     * baselines at 1, 2 and 3 slices in four columns.
     */
    private final void rebuildChannelStates() {
        this.channelStates.clear();
        int chInd = this.sampleCount;

        int chY;
        for(chY = 0; chY < chInd; ++chY) {
            RecViewCardiolyse.PathState ch = new RecViewCardiolyse.PathState();
            String[] captions = this.ecgCaptions;
            if (captions == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mEcgCaptions");
            }

            ch.setText(captions[chY]);
            this.channelStates.add(ch);
        }

        chInd = 0;
        float chX = this.marginUnits * this.unitPx;
        float chYY = 0.0F;
        // Uses the current width; at width 0 the result is a single column, and onSizeChanged runs
        // this again with the real width.
        int pointsPerColumn = this.computePointsPerColumn(this.getWidth());
        int i = 0;

        int size;
        for(size = this.channelStates.size(); i < size; ++i) {
            RecViewCardiolyse.PathState chState = (RecViewCardiolyse.PathState)
                this.channelStates.get(i);
            boolean visible = true;
            // Every state is set visible here, so every channel is placed.
            chState.setVisible(visible);
            if (chState.isVisible()) {
                chYY += this.sliceHeightPx;
                chState.setX(chX);
                chState.setY(chYY);
                ++chInd;
                if (chInd >= pointsPerColumn) {
                    chX += this.sweepWidthPx;
                    chYY = 0.0F;
                    chInd = 0;
                }
            }
        }
    }

    /**
     * Puts a marker every 6 px down x = left from top, stopping before bottom.
     */
    private final void drawDashedHorizontalLines(Canvas canvas, float left, float top, float bottom, Paint paint) {
        boolean isDrawing = true;

        for (float coord = top; coord < bottom; coord += 3.0F) {
            if (isDrawing) {
                this.drawMarker(canvas, left, coord, paint);
            }

            isDrawing = !isDrawing;
        }

    }

    /**
     * Formats sensitivity and sweep speed through string resources, joins them with three spaces
     * and draws them one unit from the left and one unit above the bottom of the view.
     */
    private void drawInfoText(Canvas canvas) {
        String speedValue = String.format("%s", Arrays.copyOf(new Object[]{Float.valueOf(this.sweepSpeed)}, 1));
        Intrinsics.checkNotNullExpressionValue(speedValue, "format(format, *args)");
        String speedText = this.context.getString(R.string.sweep_speed_format, speedValue);
        Intrinsics.checkNotNullExpressionValue(speedText, "mContext.getString(R.str\u2026ormat(\"%s\", mSweepSpeed))");
        String sensitivityValue = String.format("%s", Arrays.copyOf(new Object[]{Float.valueOf(this.sensitivity)}, 1));
        Intrinsics.checkNotNullExpressionValue(sensitivityValue, "format(format, *args)");
        String sensitivityText = this.context.getString(R.string.sensitivity_format, sensitivityValue);
        Intrinsics.checkNotNullExpressionValue(sensitivityText, "mContext.getString(R.str\u2026rmat(\"%s\", mSensitivity))");
        String info = sensitivityText + "   " + speedText;
        canvas.drawText(info, this.unitPx, this.viewHeight - this.unitPx, infoPaint);
    }

    public final int getLineOffset() {
        return this.lineOffset;
    }

    /**
     * The grid and calibration pulse are drawn even without a processor, but traces need one. Each
     * channel is copied from startTimeCount into buff and drawn at once, before the next channel
     * overwrites it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        this.drawGrid(canvas, 0.0F, 0.0F, this.viewWidth, this.viewHeight);
        this.drawCalibrationPulse(canvas, 0.0F, 5 * this.unitPx);
        if (this.ecgDataProcessor == null) {
            return;
        }
        // The first request is capped at the buffer length.
        int visibleCount = RangesKt.coerceAtMost(this.lengthTimeCount, this.samplesPerWidth);
        int[] segment = this.buff;
        if (segment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBuff");
        }

        int channelCount = sampleCount;
        for (int chIndex = 0; chIndex < channelCount; chIndex++) {
            SignalDataProcessor dataProcessor = this.ecgDataProcessor;
            Intrinsics.checkNotNull(dataProcessor);
            // the count returned for one channel is the count requested for the next
            visibleCount = dataProcessor.copyEcgChannel(startTimeCount, chIndex, segment, visibleCount);
            this.drawChannel(canvas, this.lineOffset, segment, visibleCount, chIndex);
        }
        this.drawInfoText(canvas);
    }

    /**
     * The desired width covers the margin and all columns, and the desired height is one slice
     * more than the channels in a column, each plus one pixel. E.g. 3 channels per column with
     * sliceHeightPx 45 gives (3 + 1) * 45 + 1 = 181.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int sliceCount = this.computeSliceColumns(widthSize);
        int colPoints = this.computePointsPerColumn(widthSize);
        float margin = this.marginUnits * this.unitPx;
        float columnWidth = (float) sliceCount * this.sweepWidthPx;
        int desiredWidth = (int) (margin + columnWidth + 1);
        float rowHeight = (float) (colPoints + 1) * this.sliceHeightPx;
        int desiredHeight = (int) rowHeight + 1;
        int measuredWidth;
        // -2147483648 and 1073741824 are MeasureSpec.AT_MOST and MeasureSpec.EXACTLY: AT_MOST caps
        // the desired size at the offered size, EXACTLY takes the offered size, and any other mode
        // uses the desired size.
        switch (widthMode) {
            case -2147483648:
                measuredWidth = RangesKt.coerceAtMost(desiredWidth, widthSize);
                break;
            case 1073741824:
                measuredWidth = widthSize;
                break;
            default:
                measuredWidth = desiredWidth;
        }

        int measuredHeight;
        switch(heightMode) {
            case -2147483648:
                measuredHeight = RangesKt.coerceAtMost(desiredHeight, heightSize);
                break;
            case 1073741824:
                measuredHeight = heightSize;
                break;
            default:
                measuredHeight = desiredHeight;
        }

        this.setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != 0 && h != 0) {
            this.viewWidth = w;
            this.viewHeight = h;
            this.rebuildChannelStates();
        }
    }

    public final void setEcgDataProcessor(SignalDataProcessor value) {
        this.ecgDataProcessor = value;
        this.refreshLayout();
    }

    /**
     * This length sets both the centring in lineOffset and the first sample count in onDraw, so a
     * full refresh follows.
     */
    public final void setLengthTimeCount(int value) {
        this.lengthTimeCount = value;
        this.refreshLayout();
    }

    /**
     * Takes effect at the next draw without requesting one; the next refreshLayout with a
     * processor recomputes lineOffset and replaces this value.
     */
    public final void setLineOffset(int value) {
        this.lineOffset = value;
    }

    public final void setSensitivity(float value) {
        this.sensitivity = value;
        this.refreshLayout();
    }

    public final void setSliceHeight(float value) {
        this.sliceHeight = value;
        this.refreshLayout();
    }

    /**
     * Only changes which samples are copied, so a redraw is enough.
     */
    public final void setStartTimeCount(int value) {
        this.startTimeCount = value;
        this.invalidate();
    }

    public final void setSweepSpeed(float value) {
        this.sweepSpeed = value;
        this.refreshLayout();
    }

    public final void setUseMmDots(boolean value) {
        this.useMmDots = value;
    }

    public static final class Companion {
        private Companion() { }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * Caches the dp unit and default pixel sizes, builds the paints and reads one theme colour for
     * caption text. Processor-dependent fields stay unset until setEcgDataProcessor.
     */
    public RecViewCardiolyse(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);

        this.context = (Context) mContext;
        this.polarity = 1;
        this.channelStates = new ArrayList();
        this.unitPx = this.dpToPx(1.0F);
        this.sliceHeightPx = this.dpToPx(this.sliceHeight);
        this.sweepWidthPx = this.dpToPx(this.sweepWidthUnits);
        Paint pathPaint = new Paint();
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setPathEffect(null);
        pathPaint.setAntiAlias(true);
        pathPaint.setColor(
            ContextCompat.getColor(
                mContext, R.color.cardiolyse_signal
            )
        );
        float w = this.dpToPx(0.28F);
        float width = w;
        pathPaint.setStrokeWidth(width);
        this.pathPaint = pathPaint;
        Paint calibrationPaint = new Paint();
        calibrationPaint.setStyle(Paint.Style.STROKE);
        calibrationPaint.setColor(
            ContextCompat.getColor(
                mContext, R.color.cardiolyse_signal
            )
        );
        w = this.dpToPx(0.2F);
        width = w;
        calibrationPaint.setStrokeWidth(width);
        this.calibrationPaint = calibrationPaint;
        TypedArray array = mContext.obtainStyledAttributes(
            new int[]{16842806}
        );
        Intrinsics.checkNotNullExpressionValue(
            array, "mContext.obtainStyledAttributes(androidAttrs)"
        );
        int textColorPrimary = array.getColor(0, -16777216);
        // Recycled as soon as the colour is read; the array must not be used afterwards.
        array.recycle();
        Paint labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(textColorPrimary);
        labelPaint.setAntiAlias(true);
        w = this.dpToPx(2.5F);
        width = w;
        labelPaint.setTextSize(width);
        this.labelPaint = labelPaint;
        Paint infoPaint = new Paint();
        infoPaint.setStyle(Paint.Style.FILL);
        infoPaint.setColor(textColorPrimary);
        infoPaint.setAntiAlias(true);
        w = this.dpToPx(2.0F);
        width = w;
        infoPaint.setTextSize(width);
        this.infoPaint = infoPaint;
    } // constructor

    /**
     * Layout record for one channel: its caption, the column's left edge as x, the trace baseline
     * as y, and the visibility flag that drawChannel checks.
     */
    private static final class PathState {
        private float x;
        private float y;
        private String text = "";
        private boolean visible = true;

        public final String getText() {
            return this.text;
        }

        public final boolean isVisible() {
            return this.visible;
        }

        public final float getX() {
            return this.x;
        }

        public final float getY() {
            return this.y;
        }

        public final void setText(String text) {
            Intrinsics.checkNotNullParameter(text, "<set-?>");
            this.text = text;
        }

        public final void setVisible(boolean visible) {
            this.visible = visible;
        }

        public final void setX(float x) {
            this.x = x;
        }

        public final void setY(float y) {
            this.y = y;
        }
    }
}// class

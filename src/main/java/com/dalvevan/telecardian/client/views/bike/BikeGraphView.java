/*
 * Draws a cycling-session chart on a custom Android View: recorded real power as a filled area and
 * a line, recorded target power, planned load blocks from a BikeLoadList with watt labels, pulse,
 * a dashed maximum-pulse line, blood pressure markers, axes with a grid, a legend, a position line
 * and selected interval bars. onSizeChanged derives the plot rectangle and yScale, which onDraw
 * relies on; onDraw then derives totalTime and xStep and calls the draw methods in a fixed order.
 * The draw methods reuse the shared Path, lineBuffer, textBounds and labelRect, each resetting or
 * overwriting what it uses. Touches move positionTime and notify an OnTimePositionChangeListener.
 */
package com.dalvevan.telecardian.client.views.bike;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.models.Interval;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BikeLoadList;
import com.dalvevan.telecardian.client.models.bike.BloodPressureData;
import com.dalvevan.telecardian.client.models.kettler.KettlerData;
import com.dalvevan.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BikeGraphView extends View {

    /**
     * Pixel length FileUtils.dpToPx gives for 0.5; used for tick lengths, label gaps, dash lengths
     * and the interval bar height.
     */
    private float halfUnit;

    /**
     * Pixel length FileUtils.dpToPx gives for 1; every margin, stroke width, text size and legend
     * offset is a multiple of it.
     */
    float density;

    /**
     * Reused for the legend swatch and for each step label background, so drawing allocates no
     * rectangles.
     */
    private final RectF labelRect = new RectF();

    // color
    private Paint axisPaint;
    private Paint gridPaint;
    private Paint pulsePaint;
    private Paint maxPulsePaint;
    private Paint powerPaint;
    private Paint destPowerPaint;
    private Paint powerFillPaint;
    private Paint axisTextPaint;
    private Paint labelBackgroundPaint;
    private Paint legendTextPaint;
    private Paint bpPaint;
    private Paint positionPaint;
    private Paint intervalPaint;
    private boolean showBpValues;
    private boolean showDestPower;

    /**
     * Recorded samples, each drawn at its list index on the x axis rather than at a time field;
     * elements are cast to BikeData.
     */
    private List bikeDataList;

    /**
     * Planned load values; drawPower draws only those timed after the last recorded sample, and
     * only when showDestPower is set.
     */
    private BikeLoadList destPowerList;

    /**
     * Plot size in pixels inside padding and margins, set in onSizeChanged.
     */
    private float graphWidth;
    private float graphHeight;

    /**
     * Readings cast to BloodPressureData; each is placed by getTime() on the same x scale as the
     * sample index.
     */
    private List bpData;

    /**
     * Totale time
     **/
    private int totalTime = 1;

    private float leftMargin;
    private float bottomMargin;
    private float rightMargin;
    private float topMargin;
    private int bottomY;
    private int rightX;
    private float xStep;
    /**
     * Scratch for Canvas.drawLines, four floats per segment; 480 floats hold 120 segments, which
     * is why drawAxes caps its minute marks at lineBuffer.length / 4.
     */
    float[] lineBuffer = new float[480];
    Path path = new Path();
    private int maxPulse;
    Rect textBounds = new Rect();
    /**
     * Target array for List.toArray: lists of up to 1800 samples are copied into it, while longer
     * lists get a new array.
     */
    private BikeData[] bikeDataBuffer = new BikeData[30*60];
    /**
     * Pixels per y unit, graphHeight / maxPower; power, pulse and blood pressure all share this
     * one scale.
     */
    private float yScale;
    /**
     * Top of the y axis; the power axis gets a tick every 25 and a label and grid line every 50,
     * so 250 gives 10 ticks and 5 labels.
     */
    private int maxPower = 250;
    private int paddingLeft;
    private int paddingTop;
    private Context context;
    /**
     * Position scaled by 1000 against the x axis: drawPositionLine divides by 1000 and touch input
     * multiplies by 1000.
     */
    private int positionTime;
    private OnTimePositionChangeListener timePositionListener;
    /**
     * When false, onTouchEvent returns false and the position never follows touches.
     */
    private boolean canChangePosition;
    /**
     * Intervals whose start and end use the same 1000 scale as positionTime, shown as bars along
     * the top of the plot.
     */
    private ArrayList selectedIntervals;

    /**
     * One labeled power segment collected by drawPower: endTime is the x index where it ends,
     * power the watts shown, step its number; step 0 is never labeled.
     */
    private class Step {
        int endTime;
        int power;
        int step;

        public Step(int endTime, int power, int step) {
            this.endTime = endTime;
            this.power = power;
            this.step = step;
        }
    }

    /**
     * In the layout editor random sample data is generated so the preview has something to draw;
     * paints and margins are set up in every case.
     */
    public BikeGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (this.isInEditMode())
            generateSampleData();
        this.context = context;
        initPaints(context, attrs);
    }

    /**
     * Draws the time axis with a tick every 60 units and labels and dashed grid lines on even
     * minutes, then the power axis with ticks every 25 and labels every 50, then the minute unit
     * text; it needs totalTime as set by onDraw.
     */
    private void drawAxes(Canvas canvas) {
        float startX = paddingLeft + leftMargin;
        float startY = bottomY - bottomMargin;

        float endX = rightX - rightMargin;
        float endY = paddingTop + topMargin;

        // time axis
        canvas.drawLine(startX, startY, endX, startY, axisPaint);

        startX = paddingLeft + leftMargin;
        startY = bottomY - bottomMargin;

        endX = rightX - rightMargin;
        endY = paddingTop + topMargin;

        // Pixels per 60 units. Example: graphWidth 600 and totalTime 1200 give 20 minutes and a
        // timeStep of 30.
        float timeStep = graphWidth / (totalTime / 60f);
        // When a 00:00-wide label is wider than two minute spacings, labels switch to the bare
        // minute number from formatInt instead of formatTime.
        boolean drawSecondUnit = false;
        float v = axisTextPaint.measureText("00:00");
        if (1.1f * v > timeStep * 2)
            drawSecondUnit = true;

        int numMarks = totalTime / 60;
        float x;
        path.reset();
        // Caps the marks at 120 so tick writes stay inside lineBuffer.
        if (numMarks > lineBuffer.length / 4)
            numMarks = lineBuffer.length / 4;
        // Starts at 1 because minute 0 sits on the power axis; ticks run to numMarks - 1, so
        // totalTime 300 gives ticks at minutes 1 to 4.
        for (int i = 1; i < numMarks; i++) {
            x = startX + timeStep * i;
            int t = 60 * i;
            String text = drawSecondUnit ? FileUtils.formatInt(t / 60) : FileUtils.formatTime(t);
            // Only even minutes get a label and a dashed grid line; odd minutes get only the tick.
            if (t / 60 % 2 == 0 && textBounds.right + x < endX) {
                axisTextPaint.getTextBounds(text, 0, text.length(), textBounds);
                // Centers the label under the tick, one text height plus halfUnit below the axis.
                drawText(canvas, text, x - textBounds.exactCenterX(), startY + textBounds.height() + halfUnit);
                path.moveTo(x, startY);
                path.lineTo(x, endY);
            }
            lineBuffer[(i - 1) * 4 + 0] = x;
            lineBuffer[(i - 1) * 4 + 1] = startY;

            lineBuffer[(i - 1) * 4 + 2] = x;
            lineBuffer[(i - 1) * 4 + 3] = startY + halfUnit;
        }
        // Guard needed because (numMarks - 1) * 4 would be negative when totalTime is under 60.
        if (numMarks > 0) {
            canvas.drawLines(lineBuffer, 0, (numMarks - 1) * 4, axisPaint);
            canvas.drawPath(path, gridPaint);
        }

        // power axis
        startX = paddingLeft + leftMargin;
        startY = bottomY - bottomMargin;
        endX = startX;
        endY = paddingTop + topMargin;
        canvas.drawLine(startX, startY, endX, endY, axisPaint);

        // axis scale
        startX = paddingLeft + leftMargin;
        startY = bottomY - bottomMargin;
        endX = rightX - rightMargin;
        // Pixels per 25 units; maxPower / 25 is integer division, giving 10 for 250, so stepY is a
        // tenth of graphHeight.
        float stepY = graphHeight / (maxPower / 25);
        numMarks = maxPower / 25;
        path.reset();
        // With 20 or more ticks, that is maxPower 500 or more, the whole scale with its labels and
        // grid is skipped.
        if (numMarks < 20) {
            for (int i = 1; i <= numMarks; i++) {
                float y = startY - stepY * i;
                int t = 25 * i;
                String text = FileUtils.formatInt(t);
                if (t % 50 == 0) {
                    axisTextPaint.getTextBounds(text, 0, text.length(), textBounds);
                    // Right-aligns the label 2 * halfUnit left of the axis and centers it
                    // vertically on the tick.
                    drawText(canvas, text, startX - 2 * halfUnit - textBounds.width(), y - textBounds.exactCenterY());
                    path.moveTo(startX, y);
                    path.lineTo(endX, y);
                }
                lineBuffer[(i - 1) * 4 + 0] = startX;
                lineBuffer[(i - 1) * 4 + 1] = y;

                lineBuffer[(i - 1) * 4 + 2] = startX - halfUnit;
                lineBuffer[(i - 1) * 4 + 3] = y;
            }
            canvas.drawLines(lineBuffer, 0, numMarks * 4, axisPaint);
            canvas.drawPath(path, gridPaint);
        }

        String text = context.getString(R.string.units_minute);
        axisTextPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Unit label right-aligned to the plot's right edge, on the same baseline formula as the
        // time labels.
        drawText(canvas, text, rightX - rightMargin - textBounds.width(), startY + textBounds.height() + halfUnit);
    }

    /**
     * For each reading, draws a 2-density-wide tick at the systolic height and another at the
     * diastolic height, joined by a vertical line, all in one path stroked with bpPaint. Example:
     * with yScale 1, systolic 120 and diastolic 80 give ticks 120 and 80 pixels above the axis.
     */
    private void drawBloodPressure(Canvas canvas) {
        if (bpData == null || bpData.size() == 0)
            return;
        float leftX = paddingLeft + leftMargin;
        float bottomLineY = bottomY - bottomMargin;
        float x;
        float startX;
        float leftStartY;
        float leftEndY;
        float rightX;
        float rightStartY;
        float rightEndY;

        path.reset();
        for (int i = 0; i < bpData.size(); i++) {
            BloodPressureData bp = (BloodPressureData) bpData.get(i);
            x = leftX + xStep * bp.getTime();

            startX = x - 1 * density;
            leftStartY = bottomLineY - bp.getSysBp() * yScale;

            rightX = x + 1 * density;
            rightStartY = bottomLineY - bp.getSysBp() * yScale;

            path.moveTo(startX, leftStartY);
            path.lineTo(rightX, rightStartY);

            // With values shown, the vertical is broken around the midpoint (sys + dia) / 2:
            // systolic text sits just above it, diastolic text just below, and the gap uses the
            // diastolic text height plus 0.5 density on each side.
            if (showBpValues) {
                path.moveTo(x, rightStartY);
                rightEndY = bottomLineY - (bp.getSysBp() + bp.getDiaBp()) * yScale / 2;

                float y = rightEndY - 0.4f * density;
                String text = FileUtils.formatInt(bp.getSysBp());
                axisTextPaint.getTextBounds(text, 0, text.length(), textBounds);
                drawText(canvas, text, x - textBounds.exactCenterX(), y);

                text = FileUtils.formatInt(bp.getDiaBp());
                axisTextPaint.getTextBounds(text, 0, text.length(), textBounds);
                y = rightEndY + textBounds.height() + 0.4f * density;
                drawText(canvas, text, x - textBounds.exactCenterX(), y);

                path.lineTo(x, rightEndY - textBounds.height() - 0.5f * density);

                path.moveTo(x, rightEndY + textBounds.height() + 0.5f * density);
            } else {
                // Without values the vertical runs unbroken from systolic down to diastolic.
                path.moveTo(x, rightStartY);
            }

            rightEndY = bottomLineY - bp.getDiaBp() * yScale;
            path.lineTo(x, rightEndY);

            startX = x - 1 * density;
            leftEndY = bottomLineY - bp.getDiaBp() * yScale;
            rightX = x + 1 * density;
            rightEndY = bottomLineY - bp.getDiaBp() * yScale;

            path.moveTo(startX, leftEndY);
            path.lineTo(rightX, rightEndY);

        }
        canvas.drawPath(path, bpPaint);
    }

    /**
     * Maps positionTime back to pixels by dividing by 1000; a position past the plot's right edge
     * draws nothing.
     */
    private void drawPositionLine(Canvas canvas) {
        float leftX = paddingLeft + leftMargin;
        float bottomLineY = bottomY - bottomMargin;
        float rightLineX = rightX - rightMargin;
        float topLineY = paddingTop + topMargin;

        float x = leftX + xStep * positionTime / 1000f;
        if (x > rightLineX)
            return;
        if (x < leftX)
            x = leftX;
        canvas.drawLine(x, bottomLineY, x, topLineY, positionPaint);
    }

    /**
     * Draws the legend in the top strip between the padding and topMargin: a power swatch filled
     * and outlined, then short line samples for pulse and blood pressure at fixed offsets of 20
     * and 40 density, each followed by its string resource.
     */
    private void drawLegend(Canvas canvas) {
        float leftX = paddingLeft;
        float topY = paddingTop;

        float sz = 1 * density;
        labelRect.set(leftX + 1.5f * density, topY + 1 * density, leftX + 1.5f * density + 2 * sz, topY + 1 * density + sz);
        canvas.drawRect(labelRect, powerFillPaint);
        canvas.drawRect(labelRect, destPowerPaint);

        canvas.drawText(context.getString(R.string.label_power), leftX + 4 * density, topY + 2.5f * density, legendTextPaint);

        // Reuses the first segment of lineBuffer; each call draws only those 4 floats.
        lineBuffer[0] = leftX + 20 * density;
        lineBuffer[1] = topY + 1.5f * density;

        lineBuffer[2] = leftX + 22 * density;
        lineBuffer[3] = topY + 1.5f * density;
        canvas.drawLines(lineBuffer, 0, 1 * 4, pulsePaint);
        canvas.drawText(context.getString(R.string.title_pulse), leftX + 22.5f * density, topY + 2.5f * density, legendTextPaint);

        lineBuffer[0] = leftX + 40 * density;
        lineBuffer[1] = topY + 1.5f * density;

        lineBuffer[2] = leftX + 42 * density;
        lineBuffer[3] = topY + 1.5f * density;
        canvas.drawLines(lineBuffer, 0, 1 * 4, bpPaint);
        canvas.drawText(context.getString(R.string.title_blood_pressure), leftX + 42.5f * density, topY + 2.5f * density, legendTextPaint);
    }

    /**
     * Dashed line at maxPulse on the shared y scale, labeled at its left end; while maxPulse is
     * still 0 it lies on the time axis.
     */
    private void drawMaxPulseLine(Canvas canvas) {
        float startX = paddingLeft + leftMargin;
        float startY = bottomY - bottomMargin - maxPulse * yScale;
        float endX = rightX - rightMargin;
        float endY = startY;
        path.reset();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        canvas.drawPath(path, maxPulsePaint);
        String text = context.getString(R.string.max_heartrate);
        canvas.drawText(text, startX + 0.5f * density, startY - 0.5f * density, legendTextPaint);
    }


    /**
     * Draws recorded power as a filled area and a line, then recorded target power as a line while
     * collecting Steps at each step-number change, then the planned load blocks after the
     * recording, and finally watt labels for the steps.
     */
    private void drawPower(Canvas canvas) {
        float leftX = paddingLeft + leftMargin;
        float bottomLineY = bottomY - bottomMargin;

        ArrayList<Step> steps = null;
        int numSteps = 0;
        int curPower = 0;
        int curStep = 0;
        int bikePointsCount = 0;
        if (bikeDataList != null) {
            steps = new ArrayList<Step>();
            bikePointsCount = bikeDataList.size();
            // A non-null but empty list returns here, so neither planned load nor step labels are
            // drawn.
            if (bikePointsCount == 0)
                return;
            // Only the first bikePointsCount entries of the returned array are read.
            BikeData[] bikeData = (BikeData[]) bikeDataList.toArray(bikeDataBuffer);
            path.reset();
            float startX = leftX + xStep * 0;
            float leftY = bottomLineY - bikeData[0].getRealPower() * yScale;

            path.moveTo(startX, leftY);
            float rightX;
            float leftEndY;
            int i;
            for (i = 0; i < bikePointsCount; i++) {
                BikeData d = bikeData[i];
                rightX = leftX + xStep * i;
                leftEndY = bottomLineY - d.getRealPower() * yScale;

                path.lineTo(rightX, leftEndY);
            }
            // Drops to the baseline at the last sample and returns to the left edge, so the closed
            // path fills the area under the power curve.
            path.lineTo(leftX + xStep * (bikePointsCount - 1), bottomLineY);
            path.lineTo(leftX, bottomLineY);
            path.close();
            canvas.drawPath(path, powerFillPaint);

            path.reset();
            startX = leftX + xStep * 0;
            leftY = bottomLineY - bikeData[0].getRealPower() * yScale;
            path.moveTo(startX, leftY);
            for (i = 0; i < bikePointsCount; i++) {
                BikeData d = bikeData[i];
                rightX = leftX + xStep * i;
                leftEndY = bottomLineY - d.getRealPower() * yScale;
                path.lineTo(rightX, leftEndY);
            }
            canvas.drawPath(path, powerPaint);

            path.reset();
            startX = leftX + xStep * 0;
            leftY = bottomLineY - bikeData[0].getDestPower() * yScale;
            path.moveTo(startX, leftY);
            for (i = 0; i < bikePointsCount; i++) {
                BikeData d = bikeData[i];
                rightX = leftX + xStep * i;
                leftEndY = bottomLineY - d.getDestPower() * yScale;
                path.lineTo(rightX, leftEndY);

                // On a step-number change the finished step is stored with index i as its end and
                // the power held just before the change; numSteps tracks the largest step number
                // seen.
                if (d.getStep() != curStep) {
                    steps.add(new Step(i, curPower, curStep));
                    curStep = d.getStep();
                    if (curStep > numSteps)
                        numSteps = curStep;
                }
                curPower = d.getDestPower();
            }
            canvas.drawPath(path, powerPaint);
            // Closes the last recorded step at the final sample index.
            steps.add(new Step(bikePointsCount - 1, curPower, curStep));
        }


        if (destPowerList != null && showDestPower) {
            if (steps == null)
                steps = new ArrayList<Step>();
            int prevTime = 0;
            int bikeDataEndTime = 0;
            int commonTime = 0;
            // prevTime starts at the sample count so the first planned block begins where the
            // recording ends; commonTime shifts load times onto sample indices: 400 samples whose
            // last time is 380 give commonTime 20, so a load at time 540 is drawn at index 560.
            if (bikeDataList != null && bikeDataList.size() > 0) {
                prevTime = bikeDataList.size();
                bikeDataEndTime = ((BikeData) bikeDataList.get(bikeDataList.size() - 1)).getTime();
                commonTime = prevTime - bikeDataEndTime;
            }
            path.reset();
            for (int i = 0; i < destPowerList.size(); i++) {
                BikeLoadList.LoadValue d = destPowerList.get(i);
                // Each later load draws a rise from the baseline at prevTime to its load, then a
                // level run to its own time, so a load fills the span that ends at its time.
                if (d.time > bikeDataEndTime) {
                    path.moveTo(leftX + xStep * prevTime, bottomLineY);
                    path.lineTo(leftX + xStep * prevTime, bottomLineY - d.load * yScale);
                    path.lineTo(leftX + xStep * (d.time + commonTime), bottomLineY - d.load * yScale);
                    prevTime = d.time + commonTime;
                    // A load equal to the previous one extends the last Step instead of adding
                    // one; otherwise the step number goes up by one.
                    if (curPower == d.load && steps.size() != 0) {
                        steps.get(steps.size() - 1).endTime = d.time + commonTime;
                    } else {
                        curPower = d.load;
                        curStep += 1;
                        steps.add(new Step(d.time + commonTime, curPower, curStep));
                    }
                }
            }
            // Adds the closing vertical on the right edge of the last block.
            if (destPowerList.size() > 0) {
                BikeLoadList.LoadValue d = destPowerList.get(destPowerList.size() - 1);
                if (d.time > bikeDataEndTime) {
                    path.moveTo(leftX + xStep * (d.time + commonTime), bottomLineY);
                    path.lineTo(leftX + xStep * (d.time + commonTime), bottomLineY - d.load * yScale);
                }
            }
            canvas.drawPath(path, destPowerPaint);
        }

        if (steps != null) {
            float textHeight = axisTextPaint.getTextSize();
            float stringWidth;
            float endX;
            float endY;
            int prevTime = 0;
            // Up to 10 steps all get labels; beyond that only the first labeled step, the last in
            // the list and those numbered numSteps are labeled.
            boolean forceDrawAll = steps.size() <= 10;
            boolean hasDrawn = false;
            for (int i = 0; i < steps.size(); i++) {
                Step d = steps.get(i);
                if (d.step != 0 && (forceDrawAll || !hasDrawn || i == steps.size() - 1 || d.step == numSteps)) {
                    String text = context.getString(R.string.power_watt, d.power);
                    stringWidth = axisTextPaint.measureText(text);

                    // Centers the label over the step span; (prevTime + endTime) / 2 is integer
                    // division, so 120 and 301 give index 210 before scaling by xStep.
                    endX = leftX + (prevTime + d.endTime) / 2 * xStep - stringWidth / 2;
                    // Text baseline 0.5 density above the axis, on a rounded background sized by
                    // text width and text size.
                    endY = bottomLineY - 0.5f * density;

                    labelRect.set(endX, endY - textHeight, endX + stringWidth, endY);
                    canvas.drawRoundRect(labelRect, 0.5f * density, 0.5f * density, labelBackgroundPaint);
                    canvas.drawText(text, endX, endY, axisTextPaint);
                    hasDrawn = true;
                }
                prevTime = d.endTime;
            }
        }
    }

    /**
     * Draws pulse per sample index; a zero pulse breaks the line and the next nonzero sample
     * starts a new subpath. Example: pulses 80, 0, 85 draw no segment from 80 to 85.
     */
    private void drawPulse(Canvas canvas) {
        if (bikeDataList == null)
            return;
        int points = bikeDataList.size();
        if (points == 0)
            return;

        float leftX = paddingLeft + leftMargin;
        float bottomLineY = bottomY - bottomMargin;

        float x;
        float startY;
        int lastPulse = 0;
        path.reset();

        BikeData[] bikeData = (BikeData[]) bikeDataList.toArray(bikeDataBuffer);
        for (int i = 0; i < points; i++) {
            BikeData d = bikeData[i];
            x = leftX + xStep * i;
            startY = bottomLineY - d.getPulse() * yScale;
            // Also covers the first sample, since lastPulse starts at 0.
            if (lastPulse == 0) {
                path.moveTo(x, startY);
            } else {
                if (d.getPulse() != 0) {
                    path.lineTo(x, bottomLineY - d.getPulse() * yScale);
                }
            }
            lastPulse = d.getPulse();
        }
        canvas.drawPath(path, pulsePaint);
    }

    /**
     * Draws each interval as a filled bar halfUnit high along the top of the plot, its ends scaled
     * by 1000 like positionTime.
     */
    private void drawSelectedIntervals(Canvas canvas) {
        if (selectedIntervals == null)
            return;

        float startY = paddingTop + topMargin;

        float x;
        float endX;
        float endY;

        path.reset();
        for (Object object : selectedIntervals) {
            Interval interval = (Interval) object;
            endY = startY + halfUnit;
            x = leftMargin + xStep * interval.start / 1000;
            endX = leftMargin + xStep * interval.end / 1000;

            canvas.drawRect(x, startY, endX, endY, intervalPaint);
        }
    }

    /**
     * Every axis and bp value label goes through axisTextPaint.
     */
    private void drawText(Canvas canvas, String text, float x, float y) {
        canvas.drawText(text, x, y, axisTextPaint);
    }

    /**
     * Reads the theme text color and the view's XML attributes, then builds every Paint, the
     * density-based sizes and the margins that onSizeChanged uses later.
     */
    private void initPaints(Context context, AttributeSet attrs) {

        // get default text color from theme
        int[] textSizeAttr = new int[]{android.R.attr.textColorPrimary};
        int indexOfAttrTextSize = 0;
        TypedArray a = context.obtainStyledAttributes(textSizeAttr);
        int textColor;
        try {
            // Falls back to black when the theme gives no textColorPrimary.
            textColor = a.getColor(indexOfAttrTextSize, Color.BLACK);
        } finally {
            a.recycle();
        }
        int defaultBpColor = ContextCompat.getColor(context, R.color.bike_bp_color);
        int defaultPulseColor = ContextCompat.getColor(context, R.color.bike_pulse_color);
        int defaultPowerColor = ContextCompat.getColor(context, R.color.bike_power_color);
        int defaultPowerFillColor = ContextCompat.getColor(context, R.color.bike_power_fill_color);
        int defaultPositionColor = ContextCompat.getColor(context, R.color.bike_position_color);
        int defaultGridColor = ContextCompat.getColor(context, R.color.bike_grid_color);

        // get attrs from xml

        int bpColor, pulseColor, powerColor, powerFillColor, gridColor;

        a = context.obtainStyledAttributes(attrs, R.styleable.BikeGraphView, 0, 0);
        try {
            // Attributes are read by raw index, so 0 to 6 must match the attribute order of
            // R.styleable.BikeGraphView.
            bpColor = a.getColor(0, defaultBpColor);
            pulseColor = a.getColor(4, defaultPulseColor);
            powerColor = a.getColor(1, defaultPowerColor);
            powerFillColor = a.getColor(2, defaultPowerFillColor);
            gridColor = a.getColor(3, defaultGridColor);
            showBpValues = a.getBoolean(5, false);
            showDestPower = a.getBoolean(6, false);
        } finally {
            a.recycle();
        }

        density = FileUtils.dpToPx(context, 1f);
        halfUnit = FileUtils.dpToPx(context, 0.5f);

        // init paint
        axisTextPaint = new Paint();
        axisTextPaint.setStyle(Paint.Style.FILL);
        axisTextPaint.setColor(textColor);
        axisTextPaint.setAntiAlias(true);
        axisTextPaint.setTextSize(2 * density);

        labelBackgroundPaint = new Paint();
        labelBackgroundPaint.setStyle(Paint.Style.FILL);
        labelBackgroundPaint.setStrokeJoin(Paint.Join.ROUND);
        // With a solid fill color the step label background is color 0, fully transparent; with
        // the gradient fill it is white.
        if (powerFillColor != 0)
            labelBackgroundPaint.setColor(0);
        else
            labelBackgroundPaint.setColor(Color.WHITE);

        legendTextPaint = new Paint();
        legendTextPaint.setStyle(Paint.Style.FILL);
        legendTextPaint.setColor(textColor);
        legendTextPaint.setAntiAlias(true);
        legendTextPaint.setTextSize(2 * density);

        bpPaint = new Paint();
        bpPaint.setStyle(Paint.Style.STROKE);
        bpPaint.setColor(bpColor);
        bpPaint.setStrokeWidth(0.2f * density);

        pulsePaint = new Paint();
        pulsePaint.setStyle(Paint.Style.STROKE);
        pulsePaint.setColor(pulseColor);
        pulsePaint.setStrokeWidth(0.2f * density);

        maxPulsePaint = new Paint();
        maxPulsePaint.setStyle(Paint.Style.STROKE);
        maxPulsePaint.setColor(pulseColor);
        maxPulsePaint.setStrokeWidth(0.2f * density);
        maxPulsePaint.setPathEffect(new DashPathEffect(new float[]{1 * halfUnit, 2 * halfUnit}, 0));

        axisPaint = new Paint();
        axisPaint.setColor(textColor);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(0.2f * density);

        intervalPaint = new Paint();
        intervalPaint.setColor(textColor);
        intervalPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        intervalPaint.setStrokeWidth(0.2f * density);

        // Margins in density units: 5 on the left holds the power labels, 4 at the bottom the time
        // labels and 4 at the top the legend.
        leftMargin = 5 * density;
        rightMargin = 1 * density;
        bottomMargin = 4 * density;
        topMargin = 4 * density;

        powerFillPaint = new Paint();
        powerFillPaint.setStyle(Paint.Style.FILL);
        // A fill color of 0 selects the tiled gradient bitmap instead.
        if (powerFillColor != 0) {
            powerFillPaint.setColor(powerFillColor);
        } else {
            Bitmap gradient = BitmapFactory.decodeResource(getResources(), R.drawable.gradient);
            BitmapShader shader = new BitmapShader(gradient, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            powerFillPaint.setShader(shader);
        }

        destPowerPaint = new Paint();
        destPowerPaint.setStyle(Paint.Style.STROKE);
        destPowerPaint.setColor(powerColor);
        destPowerPaint.setStrokeWidth(0.2f * density);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(0.1f * density);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{1.5f * halfUnit, 3 * halfUnit}, 0));

        powerPaint = new Paint();
        powerPaint.setColor(powerColor);
        powerPaint.setStyle(Paint.Style.STROKE);
        powerPaint.setStrokeWidth(0.2f * density);

        positionPaint = new Paint();
        positionPaint.setColor(defaultPositionColor);
        positionPaint.setStyle(Paint.Style.STROKE);
        positionPaint.setStrokeWidth(0.2f * density);
    }

    /**
     * Fills the view with six blood pressure readings 180 units apart, 420 samples with pulse 60
     * to 79 and power 25 to 124, and load values at 180, 360, 540 and 720 with loads 70, 130, 190
     * and 250.
     */
    private void generateSampleData() {
        Random rnd = new Random();

        bpData = new ArrayList<>();
        bpData.add(new BloodPressureData(0 * 3 * 60, 120 + (int) (20 * rnd.nextFloat()), 80 + (int) (20 * rnd.nextFloat()), 100 + (int) (20 * rnd.nextFloat())));
        bpData.add(new BloodPressureData(1 * 3 * 60, 120 + (int) (20 * rnd.nextFloat()), 80 + (int) (20 * rnd.nextFloat()), 100 + (int) (20 * rnd.nextFloat())));
        bpData.add(new BloodPressureData(2 * 3 * 60, 120 + (int) (20 * rnd.nextFloat()), 80 + (int) (20 * rnd.nextFloat()), 100 + (int) (20 * rnd.nextFloat())));
        bpData.add(new BloodPressureData(3 * 3 * 60, 120 + (int) (20 * rnd.nextFloat()), 80 + (int) (20 * rnd.nextFloat()), 100 + (int) (20 * rnd.nextFloat())));
        bpData.add(new BloodPressureData(4 * 3 * 60, 120 + (int) (20 * rnd.nextFloat()), 80 + (int) (20 * rnd.nextFloat()), 100 + (int) (20 * rnd.nextFloat())));
        bpData.add(new BloodPressureData(5 * 3 * 60, 120 + (int) (20 * rnd.nextFloat()), 80 + (int) (20 * rnd.nextFloat()), 100 + (int) (20 * rnd.nextFloat())));
        maxPulse = 180;

        bikeDataList = new ArrayList<>();
        for (int i = 0; i < 7 * 60; i++) {
            int pulse = 60 + (int) (20 * rnd.nextFloat());
            int power = 25 + (int) (100 * rnd.nextFloat());
            bikeDataList.add(new KettlerData(i / 5, pulse, 0, 0, 0, 0, 0, i, power));
        }

        destPowerList = new BikeLoadList();
        for (int i = 0, n = 0; i + 3 * 60 < 14 * 60; i += 3 * 60, n++) {
            destPowerList.add(new BikeLoadList.LoadValue(i + 3 * 60, 10 + (i + 3 * 60) / 3, n + 1));
        }
    }

    /**
     * Inverse of drawPositionLine: the x offset divided by xStep, times 1000. Example: leftMargin
     * 50, xStep 0.5 and x 150 give 200000. Only a changed value notifies the listener with
     * fromUser true and redraws; y is not used.
     */
    private void updatePositionFromTouch(float x, float y) {
        int pos = (int) ((x - leftMargin) * 1000 / xStep);
        if (pos < 0)
            pos = 0;
        if (pos != positionTime) {
            positionTime = pos;
            if (timePositionListener != null)
                timePositionListener.onTimePositionChanged(this, pos, true);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int bikeDataTime;
        int destPowerTime;

        // bikeDataTime holds the last planned load time when planned load is shown, else 0.
        if (destPowerList != null && destPowerList.size() != 0 && showDestPower) {
            bikeDataTime = destPowerList.get(destPowerList.size() - 1).time;
        } else
            bikeDataTime = 0;

        // destPowerTime holds the sample count minus the last sample time, the same offset
        // drawPower calls commonTime.
        if (bikeDataList != null && bikeDataList.size() != 0) {
            destPowerTime = bikeDataList.size() - ((BikeData) bikeDataList.get(bikeDataList.size() - 1)).getTime();
        } else
            destPowerTime = 0;

        // The axis spans the longer of the planned load mapped to sample indices and the
        // recording. Example: 400 samples ending at time 380 and a last load at 720 give max(740,
        // 400) = 740.
        totalTime = Math.max(bikeDataTime + destPowerTime, bikeDataList != null ? bikeDataList.size() : 0);
        xStep = graphWidth / totalTime;
        // Power is drawn first so its fill sits beneath the other lines.
        drawPower(canvas);
        drawLegend(canvas);
        drawAxes(canvas);
        drawMaxPulseLine(canvas);
        drawBloodPressure(canvas);
        drawPulse(canvas);
        drawPositionLine(canvas);
        drawSelectedIntervals(canvas);
    }

    /**
     * Derives the plot rectangle from size, padding and the margins set in initPaints. Example:
     * height 300, no padding and density 3 give graphHeight 300 - 12 - 12 = 276 and yScale 276 /
     * 250 = 1.104.
     */
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        rightX = newWidth - getPaddingRight();
        bottomY = newHeight - getPaddingBottom();
        graphWidth = rightX - paddingLeft - rightMargin - leftMargin;
        graphHeight = bottomY - paddingTop - bottomMargin - topMargin;
        yScale = graphHeight / maxPower;
    }

    /**
     * While position changes are allowed every event is consumed, ACTION_UP included, but only
     * down and move update the position; returning false otherwise leaves touches to other
     * handlers.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canChangePosition) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    updatePositionFromTouch(event.getX(), event.getY());
                    break;
            }
            return true;
        } else
            return false;
    }

    /**
     * Keeps the list by reference and does not call invalidate, so the caller must trigger a
     * redraw; later changes to the list show on the next draw.
     */
    public void setBikeData(List<BikeData> graphBikeData) {
        bikeDataList = graphBikeData;
    }

    public void setBpData(List<BloodPressureData> data) {
        this.bpData = data;
        invalidate();
    }

    public void setCanChangePosition(boolean canChange) {
        this.canChangePosition = canChange;
    }

    /**
     * Compared by reference, so changing the same list's contents does not redraw.
     */
    public void setDestPower(BikeLoadList destPowerList) {
        if (destPowerList != this.destPowerList) {
            this.destPowerList = destPowerList;
            invalidate();
        }
    }

    public void setMaxPulse(int maxPulse) {
        if (maxPulse != this.maxPulse) {
            this.maxPulse = maxPulse;
            invalidate();
        }
    }

    public void setOnTimePositionChangeListener(OnTimePositionChangeListener timePositionListener) {
        this.timePositionListener = timePositionListener;
    }

    /**
     * Clamps negatives to 0 and redraws only on change; unlike touch input it does not notify the
     * listener.
     */
    public void setPositionTime(int pos) {
        if (pos < 0)
            pos = 0;
        if (pos != positionTime) {
            positionTime = pos;
            invalidate();
        }
    }

    /**
     * Does not redraw; the intervals show on the next draw.
     */
    public void setSelectedToPrint(ArrayList<Interval> selectedIntervals) {
        this.selectedIntervals = selectedIntervals;
    }

    /**
     * Does not redraw; onDraw also reads this flag when computing totalTime.
     */
    public void setShowDestPower(boolean showDestPower) {
        this.showDestPower = showDestPower;
    }

    /**
     * fromUser is true when the change came from touch.
     */
    public interface OnTimePositionChangeListener {
        void onTimePositionChanged(View view, int pos, boolean fromUser);
    }

}

/*
 * Renders one selected ECG interval as a long bitmap strip at 8 pixels per millimetre and hands it
 * to a listener piece by piece. configure reads the print parameters and works out the scales, the
 * sample window, the row layout and the page width. startView then clears the page and draws
 * labels, calibration pulses, the header and an optional patient block, and starts a background
 * thread. About every 500 ms that thread draws the next chunk of samples onto the shared page
 * canvas and passes the newly finished columns to onBitmapReady as a cropped bitmap. When the last
 * sample is reached, the rest of the page is flushed, the thread stops and onViewStopped fires;
 * call the setters before configure, and configure before startView.
 */
package com.dalvevan.telecardian.client.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.models.EcgParameters;
import com.dalvevan.telecardian.client.models.EcgPrintParam;
import com.dalvevan.telecardian.client.models.Interval;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.EcgParametersBluetoothPrinter;
import com.dalvevan.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Traces run along x. Rows of channels sit side by side along x, each one trace-window wide plus a
 * 9 mm gap, and the channels of a row are stacked along y within the fixed bitmap height.
 */
public class RecViewBluetoothPrinter {
    private static final String logTag = RecViewBluetoothPrinter.class.getSimpleName();

    /**
     * Holds one PathState per ECG channel, plus one for respiration when present, and the list
     * index is the channel number that drawChannel and setChannelOffset look up.
     */
    private final ArrayList paths = new ArrayList<>();


    private final Paint wavePaint;
    private final Paint textPaint;
    private final Paint labelPaint;
    private final Context context;
    private final LayoutInflater inflater;
    private int channelCount;
    private float sweepSpeed = 25; // sweep speed mm/sec

    /**
     * Stays -1 until setLinesPerPage runs, and layoutPaths then takes its default branch and puts
     * every path in a single row.
     */
    private int linesPerPage = -1;

    private int sampleRate; // samples per second
    private int windowWidth; // samples

    /**
     * Overwritten by updateScale from the sweep speed and sample rate whenever the sample rate is
     * non-zero.
     */
    private float scaleX = 0.8f; // X pixels per sample
    private float scaleY = 0.2f; // Y pixels per sample unit
    private float sensitivity;

    /**
     * Reciprocal of the processor's voltage scale, applied to every sample value and to the
     * channel offsets.
     */
    private float amplitudeFactor = 1.0f;
    /**
     * Number of samples drawn per render frame, set in configure so that each frame advances about
     * 200 pixels.
     */
    private int chunkSize = 1;

    /**
     * Either 1 or -1, and -1 mirrors every trace vertically.
     */
    private int polarity = 1;
    /**
     * Right edge, in bitmap pixels, of the region that is ready to be sent; lastFlushX is the edge
     * already sent, so each delivered slice covers lastFlushX up to drawX.
     */
    private int drawX;
    private int lastFlushX;
    private int leadSet;
    private boolean hasRespiration;
    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * Only assigned and logged; no drawing reads it.
     */
    private int readPosition;
    /**
     * startSample is where the window begins, sampleCursor is the next sample to draw, and
     * endSample is one past the last sample to draw.
     */
    private int startSample;
    private int sampleCursor;
    private int endSample;
    private EcgRenderThread renderThread;
    private SignalDataProcessor dataProcessor;
    private Canvas pageCanvas;
    private PatientInfo patientInfo;
    private OnDrawBitmapListener drawListener;
    private boolean fullRecord;
    private EcgParameters ecgParameters;

    private EcgPrintParam printParam;
    /**
     * Measured width of the patient view; it shifts the waveforms and the header right only when
     * the title is printed at the beginning.
     */
    private int titleWidth;

    /**
     * Despite its name, this is the x extent of all trace rows together with their gaps, which is
     * where the patient block goes when it is printed at the end.
     */
    private int contentHeight;
    private Bitmap pageBitmap;
    /**
     * One millimetre in pixels, which toPixels makes 8.
     */
    private final float unitPx;
    /**
     * Cleared by every layoutPaths call so that prefetchData recomputes the channel offsets before
     * the next chunk is drawn.
     */
    private boolean dataReady;
    /**
     * Number of side-by-side rows of traces, computed in layoutPaths and used again by drawLabels
     * for the calibration pulses.
     */
    private int rowCount;

    @SuppressLint("ResourceType")
    public RecViewBluetoothPrinter(Context context) {
        this.context = context;

        // Inflated views are measured against a 203 dpi configuration with unscaled fonts, which
        // is close to the 8 pixels per millimetre that toPixels assumes (203 / 25.4 ≈ 7.99).
        Configuration printerConfiguration = new Configuration();
        printerConfiguration.densityDpi = 203;
        printerConfiguration.fontScale = 1.0f;

        Context printerContext = context.createConfigurationContext(printerConfiguration);

        // If the new context does not report the requested density, the configuration is pushed
        // onto its resources so that the layouts' dimensions still resolve at 203 dpi.
        if (printerContext.getResources().getConfiguration().densityDpi != printerConfiguration.densityDpi) {
            Resources resources = printerContext.getResources();
            resources.updateConfiguration(printerConfiguration, resources.getDisplayMetrics());
        }
        printerContext.setTheme(R.style.PrintTheme);
        inflater = LayoutInflater.from(printerContext);

        unitPx = toPixels(1);

        wavePaint = new Paint();
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setPathEffect(null);
        wavePaint.setColor(Color.BLACK);
        // A stroke of 0.3 mm comes to 2.4 pixels.
        wavePaint.setStrokeWidth(toPixels(0.3f));

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(toPixels(2.5f));

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL);
        // Nearly opaque white behind each label, so the label text stays readable where a trace
        // passes under it.
        labelPaint.setColor(0xECFFFFFF);
    }

    private static final String[] channelNames = new String[]{
            "Ch1", "Ch2", "Ch3", "Ch4", "Ch5", "Ch6", "Ch7",
            "Ch8", "Ch9", "Ch10", "Ch11", "Ch12", "Ch13", "Ch14",
    };
    private static final String[] leadNames = new String[]{
            "I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6",
    };

    /**
     * baseline is the x position of a trace's first sample, top is the y position of its zero
     * line, and offset is the scaled mean that prefetchData measures, added back so the trace is
     * centred on top.
     */
    private static class PathState {
        float baseline;
        float offset;
        float top;

        boolean visible = true;
        String label;
    }

    private void setSampleRate(int rate) {
        // A zero rate is ignored, because updateScale would divide by it.
        if (rate == 0) return;
        sampleRate = rate;
        updateScale();
    }

    private void setAmplitudeFactor(float scale) {
        // For example, a scale of 2 gives a factor of 0.5, so every drawn amplitude is halved.
        amplitudeFactor = 1f / scale;
    }

    private void setHasRespiration(boolean hasRespiration) {
        this.hasRespiration = hasRespiration;
    }

    private void setSensitivity(float sensitivity) {
        // Sensitivity is in millimetres per sample unit, so a sensitivity of 10 draws each unit as
        // 80 pixels, before amplitudeFactor is applied.
        scaleY = toPixels(sensitivity);
        this.sensitivity = sensitivity;
    }

    private void setSweepSpeed(float sweepSpeed) {
        this.sweepSpeed = sweepSpeed;
        updateScale();
    }

    /**
     * Raises the requested row size so that few channels still get a valid layout. One path always
     * uses 2, fewer than 4 use 4 unless 2 was asked for, and fewer than 8 use 8 unless 2 or 4 was
     * asked for. For example, 3 paths with 8 requested become 4, which layoutPaths turns into 3
     * channels per row.
     */
    private void setLinesPerPage(int lines) {
        int size = paths.size();
        if (size == 1) {
            lines = 2;
        } else if (size < 4 && lines != 2 && lines != 4) {
            lines = 4;
        } else if (size < 8 && lines != 2 && lines != 4 && lines != 8) {
            lines = 8;
        }
        linesPerPage = lines;
        layoutPaths();
    }

    public interface OnDrawBitmapListener {
        void onBitmapReady(Bitmap bitmap);

        void onViewStopped();
    }

    private void resetBitmap() {
        Log.v(logTag, "setViewSize");
        // The height is fixed at 384 pixels (48 mm), and the paths are laid out again here because
        // the layout done in configure ran before this height was set.
        bitmapHeight = 64 * 6;

        layoutPaths();

        pageBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        pageCanvas = new Canvas(pageBitmap);
        drawPage(pageCanvas);
    }



    private void updateScale() {
        if (sampleRate != 0) {
            // For example, 25 mm/s at 500 Hz gives 200 / 500 = 0.4 pixels per sample.
            scaleX = toPixels(sweepSpeed) / sampleRate;
            layoutPaths();
        }
    }

    /**
     * Places every path by setting its x origin and zero-line y. Paths fill rows in order, rows
     * lie left to right, and the channels of each row are spread evenly over the bitmap height
     * between a 3 mm top padding and a 2 mm bottom padding.
     */
    private void layoutPaths() {

        int pathCount = paths.size();
        if (pathCount == 0) return;
        dataReady = false;

        int linesPerPage = this.linesPerPage;
        float paddingTop = toPixels(3);
        float paddingBottom = toPixels(2);

        // Turns the lines-per-page code into channels per row: 2 means 1, 4 means 3, and 8 means 7
        // when there are exactly 7 paths and 6 otherwise.
        switch (linesPerPage) {
            case 2:
                linesPerPage = 1;
                break;
            case 4:
                linesPerPage = 3;
                break;
            case 8:
                linesPerPage = pathCount == 7 ? 7 : 6;
                break;
            default:
                linesPerPage = pathCount;
                break;
        }
        // This is a rounded-up division; for example, 8 paths at 3 per row give 2 full rows plus a
        // row of 2, so 3 rows.
        rowCount = pathCount / linesPerPage;
        int remains = (pathCount % linesPerPage);
        if (remains > 0) rowCount++;

        float leftOffset = 0;
        if (printParam != null && printParam.printTitleAtBeginning) {
            leftOffset = titleWidth;
        }
        int pageRow = -1;
        int shift = 0;
        int baselineShift = 0;
        int lineIndex = 0;
        for (int i = 0; i < pathCount; ++i) {
            // The first path of each row starts a new row, which resets the vertical spacing and
            // the line index.
            if (i >= (pageRow + 1) * linesPerPage) {

                pageRow += 1;

                // Every row has the full count except the last, which holds the remainder when the
                // division is not exact.
                int channelsOnPage = pageRow < (rowCount - 1) || remains == 0 ? linesPerPage : remains;

                // For example, 3 channels over 384 pixels: (384 - 24 - 16) / 3.5 gives a spacing
                // of 98, the first zero line sits at 24 + 73.5, truncated to 97, and the others
                // follow at 195 and 293.
                shift = (int) (((bitmapHeight - paddingTop - paddingBottom) / (channelsOnPage + 0.5)));
                baselineShift = (int) (paddingTop + shift * 0.75);
                lineIndex = 0;
            }
            PathState pathState = (PathState) paths.get(i);
            pathState.visible = true;

            // Each row starts 9 mm after the left offset and after all earlier rows, and every row
            // is windowWidth samples wide plus a 9 mm gap for the label and the calibration pulse.
            pathState.baseline = unitPx * 9 + leftOffset + pageRow * (windowWidth * scaleX + unitPx * 9);
            pathState.top = baselineShift + lineIndex * shift;
            pathState.offset = 0;
            lineIndex += 1;
        }
        contentHeight = (int) (rowCount * (windowWidth * scaleX + unitPx * 9) + unitPx * 2);

    }

    /**
     * Rebuilds the path list from channelCount, leadSet and hasRespiration, then lays it out
     * again; it drops any offsets already measured.
     */
    private void buildPaths() {
        if (paths.size() > 0) paths.clear();

        String[] channelNames = RecViewBluetoothPrinter.channelNames;
        // A lead set of 2 uses the standard lead names; any other value, 1 included, keeps the
        // generic Ch names.
        switch (leadSet) {
            case 1:
                // use default names
                break;
            case 2:
                // use lead names
                channelNames = Arrays.copyOf(leadNames, leadNames.length);
                if (channelCount == 7) channelNames[6] = "Vx";
        }

        for (int i = 0; i < channelCount; ++i) {
            PathState p = new PathState();
            p.label = channelNames[i];
            paths.add(p);
        }

        if (hasRespiration) {
            PathState p = new PathState();
            p.label = "ReSp";
            paths.add(p);
        }

        layoutPaths();
    }

    private void stopView() {
        // Reached from the render thread through flushPage; clearing the running flag ends the
        // thread's loop after the current pass, and only then is the listener told.
        Log.i(logTag, "viewStop");

        EcgRenderThread thread = renderThread;
        if (thread != null) {
            thread.setRunning(false);
        }

        Log.e(logTag, "viewStopped");
        renderThread = null;

        OnDrawBitmapListener listener = drawListener;
        if (listener != null) {
            listener.onViewStopped();
        }
    }

    /**
     * Builds a single Path for one channel's samples and strokes it. The shift argument, counted
     * in samples from startSample, moves the chunk to its place along the row. Samples marked as
     * missing break the line, so the next valid sample begins a new subpath.
     */
    private void drawChannel(Canvas canvas, int channelNo, int shift, int[] data, int count) {
        if (count <= 0) return;
        if (channelNo >= paths.size()) return;
        PathState pathState = (PathState) paths.get(channelNo);
        if (!pathState.visible) return;

        boolean first = true;
        Path path = new Path();
        float offset = pathState.top + pathState.offset;
        float baseline = pathState.baseline + shift * scaleX;
        for (int i = 0; i < count; i++) {
            int value = data[i];
            // 32766 marks a missing sample
            boolean valid = value != 32766;
            float x = i * scaleX + baseline;
            // Subtracting the scaled value draws positive values upward; the mean folded into
            // offset brings the trace back to its zero line.
            float y = offset - value * scaleY * amplitudeFactor * polarity;
            if (valid && !first) {
                path.lineTo(x, y);
            } else {
                if (valid) {
                    path.moveTo(x, y);
                }
            }
            // After a missing sample, the next valid one uses moveTo, so no line is drawn across
            // the gap.
            first = !valid;
        }
        canvas.drawPath(path, wavePaint);
    }

    /**
     * Draws everything except the waveforms, once per startView: a white background, the channel
     * labels and calibration pulses, the header, and the patient block if requested.
     */
    private void drawPage(Canvas canvas) {
        pageBitmap.eraseColor(Color.WHITE);
        drawLabels(canvas);
        drawHeader(canvas);
        if (printParam.printTitle) {
            drawPatientInfo(canvas);
        }
    }

    /**
     * Stores the channel's scaled mean as its offset; for example, samples 100, 200 and 300 give a
     * mean of 200. prefetchData calls it only with a positive count, so the division is never by
     * zero.
     */
    private void setChannelOffset(int channelNo, int[] data, int count) {

        if (channelNo < paths.size()) {
            int sum = 0;
            for (int i = 0; i < count; i++) {
                sum += data[i];
            }

            PathState pathState = (PathState) paths.get(channelNo);
            pathState.offset = sum * scaleY * amplitudeFactor / count;
        }
    }

    /**
     * Draws one more chunk, then sends only the columns added since the last flush. Reaching
     * bitmapWidth means the whole page has been sent, so rendering stops.
     */
    private void flushPage() {
        advanceRender();
        if (drawX > lastFlushX) {
            if (drawListener != null) {
                Bitmap bitmap = cropBitmap(pageBitmap, lastFlushX, drawX);
                drawListener.onBitmapReady(bitmap);
            }
            if (drawX >= bitmapWidth) stopView();
            lastFlushX = drawX;
        }
    }

    private void resetView() {
        // The bitmap is rebuilt and fully redrawn, and both x cursors go back to 0, so a restart
        // sends the page again from its left edge.
        resetBitmap();
        drawX = 0;
        lastFlushX = 0;
    }

    /**
     * Draws sampleCount samples from sampleStart for every channel and returns how many of them
     * can be counted as drawn.
     */
    private int drawWaveforms(Canvas canvas, int sampleStart, int sampleCount) {
        if (dataProcessor == null) {
            Log.e(logTag, "mDataProcessor == null");
            return 0;
        }

        // The read starts a few samples early, worth 3 pixels, so each chunk overlaps the last and
        // the trace has no breaks; at 0.4 pixels per sample that is 7 samples. It never starts
        // before startSample.
        int leftReserve = (int) (3 / scaleX);
        int bufferSize = sampleCount + leftReserve;
        int data_start = Math.max(startSample, sampleStart - leftReserve);
        int[] data = new int[bufferSize];
        int data_size = bufferSize;
        for (int channelNo = 0; channelNo < channelCount; channelNo++) {
            // Each call's returned count becomes the limit passed for the next channel, so later
            // channels never read more than earlier ones did.
            data_size = dataProcessor.copyEcgChannel(data_start, channelNo, data, data_size);
            if (data_size > 0) {
                drawChannel(canvas, channelNo, data_start - startSample, data, data_size);
            }
        }
        // If the copy filled the whole buffer, the result is sampleCount; every sample short of
        // that, in the last channel's count, reduces it by one, so the cursor does not pass data
        // that is not there yet.
        return sampleCount - bufferSize + data_size;
    }

    private float toPixels(float mm) {
        // Fixed at 8 pixels per millimetre.
        return mm * 8;
    }

    private void drawLabels(Canvas canvas) {

        for (int i = 0; i < paths.size(); ++i) {
            PathState pathState = (PathState) paths.get(i);
            if (pathState.visible) {
                // Each label box sits 5 mm to the left of its trace's origin, with its text
                // baseline 1 mm below the zero line.
                drawLabel(canvas, pathState.label, pathState.baseline - unitPx * 5, pathState.top + unitPx * 1);
            }
        }
        float leftOffset = 0;
        if (printParam.printTitleAtBeginning) {
            leftOffset = titleWidth;
        }
        for (int pageRow = 0; pageRow < rowCount; pageRow++) {
            // One calibration pulse per row, 2 mm into that row's leading 9 mm gap and centred on
            // the bitmap height.
            drawCalibrationPulse(canvas, unitPx * (2) + leftOffset + pageRow * (windowWidth * scaleX + unitPx * 9), bitmapHeight / 2f);
        }
    }

    /**
     * Fills the header layout with amplitude, sweep speed, arrhythmia flags, recording time,
     * recorder and active lead count, with antialiasing turned off on each text, then measures it
     * to the full bitmap height and draws it at the left of the waveform area.
     */
    private void drawHeader(Canvas canvas) {

        String amp = AppUtils.formatFloat(sensitivity);
        String str = context.getString(R.string.report_amplitude, amp);

        String speed = AppUtils.formatFloat(sweepSpeed);
        String speedStr = context.getString(R.string.report_sweep_speed, speed);

        //  Arrhythmia
        String arryth = AppUtils.describeFlags(context, dataProcessor.getPulse());


        if (inflater == null) return;
        View headerView = inflater.inflate(R.layout.rec_view_layout_bluetooth, null);

        TextView viewStripTitle = (TextView) headerView.findViewById(R.id.stripTitle);
        viewStripTitle.getPaint().setAntiAlias(false);
        viewStripTitle.setText(FileUtils.fromHtml("Dia<i>Card</i>"), TextView.BufferType.SPANNABLE);

        TextView e = (TextView) headerView.findViewById(R.id.tvAmplitude);
        e.getPaint().setAntiAlias(false);
        e.setText(str);

        e = (TextView) headerView.findViewById(R.id.tvSweepSpeed);
        e.getPaint().setAntiAlias(false);
        e.setText(speedStr);

        e = (TextView) headerView.findViewById(R.id.tvArutmia);
        e.getPaint().setAntiAlias(false);
        e.setText(arryth);


        String dateStr = formatRecordTime(printParam.recordTime);
        TextView recordTimeView = (TextView) headerView.findViewById(R.id.tvRecordTime);
        recordTimeView.getPaint().setAntiAlias(false);
        recordTimeView.setText(dateStr);

        TextView recorderView = (TextView) headerView.findViewById(R.id.tvRecorder);
        recorderView.getPaint().setAntiAlias(false);
        recorderView.setText(printParam.recorder);

        TextView leadCountView = (TextView) headerView.findViewById(R.id.tvLeadsConnected);
        leadCountView.getPaint().setAntiAlias(false);
        // setMode is called with the window start before getLeadCount, so that the lead count is
        // read afterwards.
        dataProcessor.setMode(startSample);
        int nActiveChannels = dataProcessor.getLeadCount();
        if (nActiveChannels != 0) {
            leadCountView.setText(context.getString(R.string.ecg_active_leads, nActiveChannels));
        } else {
            leadCountView.setText("");
        }


        int heightSpec = View.MeasureSpec.makeMeasureSpec(bitmapHeight, View.MeasureSpec.EXACTLY);


        canvas.save();
        // When the patient block comes first, the header is moved past it so the two do not
        // overlap.
        if (printParam.printTitleAtBeginning) {
            canvas.translate(titleWidth, 0);
        }

        // Layout given views
        try {
            headerView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, heightSpec);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());

        headerView.draw(canvas);

        canvas.restore();
    }

    private void drawCalibrationPulse(Canvas canvas, float x, float y) {
        // The pulse is sensitivity millimetres tall and 4 mm wide, with a 2 mm high section in the
        // middle. y is moved down by half the height so the pulse is centred on the given y; for
        // example, a sensitivity of 10 gives an 80-pixel pulse with its base at y + 40.
        float height = sensitivity * unitPx;
        y = y + height / 2;
        final float w = unitPx * 2;

        Paint pulsePaint = new Paint();
        pulsePaint.setStyle(Paint.Style.STROKE);
        pulsePaint.setColor(Color.BLACK);
        pulsePaint.setStrokeWidth(unitPx * 0.2f);

        Path calibrationPath = new Path();
        calibrationPath.moveTo(x - w, y);
        calibrationPath.lineTo(x - w / 2, y);
        calibrationPath.lineTo(x - w / 2, y - height);
        calibrationPath.lineTo(x + w / 2, y - height);
        calibrationPath.lineTo(x + w / 2, y);
        calibrationPath.lineTo(x + w, y);
        canvas.drawPath(calibrationPath, pulsePaint);
    }

    /**
     * Draws the next chunk onto the page and moves drawX forward. It does nothing until there is a
     * processor and a page canvas, while samples remain, and once prefetchData has succeeded.
     */
    private void advanceRender() {

        if (dataProcessor == null) {
            return;
        }

        if (sampleCursor >= endSample) {
            // nothing to draw
            return;
        }

        if (pageCanvas == null) {
            return;
        }

        // If the first seconds of data are not all available yet, nothing is drawn and the next
        // frame tries again.
        if (!prefetchData())
            return;

        float delta;
        int wantSamples;
        int gotSamples;

        wantSamples = Math.min(endSample - sampleCursor, chunkSize);
        gotSamples = drawWaveforms(pageCanvas, sampleCursor, wantSamples);

        sampleCursor += gotSamples;
        if (sampleCursor >= endSample) {
            // Once the window is finished, drawX jumps to the page width, so the next flush sends
            // everything that is left, including a patient block printed at the end.
            drawX = bitmapWidth;
        } else {
            // For example, 500 samples at 0.4 pixels per sample move drawX by 200 pixels; the +=
            // on an int truncates any fraction.
            delta = gotSamples * scaleX;
            drawX += delta;
        }
    }

    /**
     * Copies the columns from x1 up to x2 at full height into a new bitmap; flushPage calls it
     * only when x2 is greater than x1.
     */
    private Bitmap cropBitmap(Bitmap source, int x1, int x2) {
        Bitmap dest = Bitmap.createBitmap(x2 - x1, source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Rect rect = new Rect(0, 0, x2 - x1, source.getHeight());
        canvas.drawBitmap(source, new Rect(x1, 0, x1 + rect.width(), rect.height()), rect, null);
        return dest;
    }

    private void drawPatientInfo(Canvas canvas) {
        View patView = createPatientView();
        if (patView == null) return;

        canvas.save();
        // When it is not printed at the beginning, the patient block is drawn after all trace
        // rows, at x equal to contentHeight.
        if (!printParam.printTitleAtBeginning) {
            canvas.translate(contentHeight, 0);
        }
        patView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        patView.layout(0, 0, patView.getMeasuredWidth(), patView.getMeasuredHeight());
        patView.draw(canvas);
        canvas.restore();
    }

    private void drawLabel(Canvas canvas, String text, float x, float y) {
        // Version 21 and later use the drawRoundRect overload that takes plain coordinates; older
        // versions go through a RectF.
        if (Build.VERSION.SDK_INT >= 21) {
            canvas.drawRoundRect(x - 3, y - textPaint.getTextSize() - 3,
                    x + unitPx * 5 + 3, y + 3, 4, 4, labelPaint);

        } else {
            RectF rectF = new RectF(x - 3, y - textPaint.getTextSize() - 3,
                    x + unitPx * 5 + 3, y + 3);
            canvas.drawRoundRect(rectF, 4, 4, labelPaint);
        }
        canvas.drawText(text, x, y, textPaint);
    }

    private String formatBirthdate(Date birthdate) {
        if (birthdate == null) return "";
        Calendar c = Calendar.getInstance();
        c.setTime(birthdate);
        int year = c.get(Calendar.YEAR);
        // Returns an empty string for null dates and for years up to 1900, so that those print as
        // a blank field.
        if (year <= 1900) return "";
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
        return df.format(c.getTime());
    }

    private String formatRecordTime(Date recordTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(recordTime);
        int year = c.get(Calendar.YEAR);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        return df.format(c.getTime());
    }

    /**
     * Inflates the patient and parameter block. configure calls it once to measure titleWidth and
     * drawPatientInfo calls it again to draw, so patientInfo must be set before configure. It
     * returns null only when there is no inflater.
     */
    private View createPatientView() {
        if (inflater == null) return null;
        View view = inflater.inflate(R.layout.rec_view_layout_patient, null);

        TextView tv = (TextView) view.findViewById(R.id.tvInstitutionName);
        tv.getPaint().setAntiAlias(false);
        tv.setText(patientInfo.organization);

        tv = (TextView) view.findViewById(R.id.tvDoctor);
        tv.getPaint().setAntiAlias(false);
        tv.setText(patientInfo.doctor);

        tv = (TextView) view.findViewById(R.id.tvPatientName);
        tv.getPaint().setAntiAlias(false);
        tv.setText(patientInfo.name);

        tv = (TextView) view.findViewById(R.id.tvPatientBirthdate);
        tv.getPaint().setAntiAlias(false);
        tv.setText(formatBirthdate(patientInfo.birthdate));

        tv = (TextView) view.findViewById(R.id.tvPatientHeight);
        tv.getPaint().setAntiAlias(false);
        if (patientInfo.height > 0) {
            tv.setText(context.getString(R.string.pat_height, patientInfo.height));
        } else {
            tv.setText("");
        }

        tv = (TextView) view.findViewById(R.id.tvPatientWeight);
        tv.getPaint().setAntiAlias(false);
        if (patientInfo.weight > 0) {
            tv.setText(context.getString(R.string.pat_weight, patientInfo.weight));
        } else {
            tv.setText("");
        }

        tv = (TextView) view.findViewById(R.id.tvPatientGender);
        tv.getPaint().setAntiAlias(false);
        // Gender code 0 prints as female, 1 as male, and any other value as "n/a".
        if (patientInfo.gender == 0) {
            tv.setText(context.getString(R.string.gender_female));
        } else if (patientInfo.gender == 1) {
            tv.setText(context.getString(R.string.gender_male));
        } else {
            tv.setText("n/a");
        }

        View conclusionView = view.findViewById(R.id.llDocComment);
        // The conclusion section is hidden when the conclusion text is null or empty.
        if (printParam.conclusion == null || printParam.conclusion.length() == 0) {
            conclusionView.setVisibility(View.GONE);
        } else {
            conclusionView.setVisibility(View.VISIBLE);
        }
        tv = (TextView) view.findViewById(R.id.tvDocComment);
        tv.getPaint().setAntiAlias(false);
        tv.setText(printParam.conclusion);

        tv = (TextView) view.findViewById(R.id.labPatientName);
        tv.getPaint().setAntiAlias(false);
        tv = (TextView) view.findViewById(R.id.labPatientBirthdate);
        tv.getPaint().setAntiAlias(false);
        tv = (TextView) view.findViewById(R.id.labPatientHeight);
        tv.getPaint().setAntiAlias(false);
        tv = (TextView) view.findViewById(R.id.labPatientWeight);
        tv.getPaint().setAntiAlias(false);
        tv = (TextView) view.findViewById(R.id.labPatientGender);
        tv.getPaint().setAntiAlias(false);
        tv = (TextView) view.findViewById(R.id.labPatientInfo);
        tv.getPaint().setAntiAlias(false);
        tv = (TextView) view.findViewById(R.id.labInstitutionName);
        tv.getPaint().setAntiAlias(false);
        tv = (TextView) view.findViewById(R.id.labDoctor);
        tv.getPaint().setAntiAlias(false);
        tv = (TextView) view.findViewById(R.id.labDocComment);
        tv.getPaint().setAntiAlias(false);

        View parametersView = view.findViewById(R.id.ecgParameters);
        // The parameter section is shown only when parameters are requested and some have been
        // set.
        if (!printParam.printEcgParameters || ecgParameters == null) {
            parametersView.setVisibility(View.GONE);
        } else {
            parametersView.setVisibility(View.VISIBLE);
        }
        if (printParam.printEcgParameters) {
            EcgParametersBluetoothPrinter.setEcgParameters(context, ecgParameters, parametersView);
        }

        return view;
    }

    /**
     * Runs once per layout. It reads up to 1.5 seconds from the window start on each channel to
     * set that channel's offset to the mean of those samples; for example, 500 Hz gives 750
     * samples, or fewer if the window is shorter.
     */
    private boolean prefetchData() {
        if (dataReady) return true;

        if (dataProcessor == null) {
            Log.e(logTag, "mDataProcessor == null");
            return false;
        }
        int bufferSize = endSample - startSample;
        int maxSize = Math.min(bufferSize, (int) (sampleRate * 1.5));
        int data_start = startSample;
        int[] data = new int[maxSize];
        int data_size = maxSize;
        for (int channelNo = 0; channelNo < channelCount; channelNo++) {
            data_size = dataProcessor.copyEcgChannel(data_start, channelNo, data, maxSize);
            if ((data_size > 0)) {
                // A partial read means the data is not all there yet, so it returns false and the
                // offsets are measured again later. A channel that returns nothing is skipped and
                // keeps its old offset.
                if (data_size < maxSize) return false;
                setChannelOffset(channelNo, data, data_size);
            }
        }

        dataReady = true;
        return true;
    }

    public void setDrawListener(OnDrawBitmapListener drawListener) {
        this.drawListener = drawListener;
    }

    public void setPatientInfo(PatientInfo patientInfo) {
        this.patientInfo = patientInfo;
    }

    public void setFullRecord(boolean fullRecord) {
        this.fullRecord = fullRecord;
    }

    /**
     * Redraws the page and starts the render thread. If a thread already exists, none is started,
     * but the page is still reset.
     */
    public void startView() {
        Log.d(logTag, "viewStart " + renderThread);
        resetView();
        if (renderThread == null) {
            renderThread = new EcgRenderThread();
            renderThread.setRunning(true);
            renderThread.start();
        } else {
            Log.e(logTag, "mEcgRenderThread != null");

        }
    }

    /**
     * Copies channel count, respiration, lead set, polarity, sample rate and amplitude factor from
     * the processor, or resets them to defaults when it is null.
     */
    public void setDataProcessor(SignalDataProcessor dataProcessor) {
        this.dataProcessor = dataProcessor;
        if (dataProcessor != null) {
            Log.d(logTag, "setEcgDataProcessor mReadTc " + readPosition);

            setChannelCount(this.dataProcessor.getChannelCount());
            // Respiration is set before setLeadSet, whose buildPaths always runs, so the rebuilt
            // list reflects the new respiration setting even when the channel count did not
            // change.
            setHasRespiration(this.dataProcessor.isEcgConnected());
            setLeadSet(this.dataProcessor.getRecordingMode());
            setInverted(this.dataProcessor.isRunning());
            setSampleRate(this.dataProcessor.getSampleRate());
            setAmplitudeFactor(this.dataProcessor.getVoltageScale());
        } else {
            readPosition = 0;
            setChannelCount(0);
            setHasRespiration(false);
            setLeadSet(1);
            setInverted(false);
            setSampleRate(1);
            setAmplitudeFactor(1);
        }
        layoutPaths();
    }

    private void setChannelCount(int channelCount) {
        // The paths are rebuilt only when the count actually changes.
        if (channelCount == this.channelCount) return;
        this.channelCount = channelCount;
        buildPaths();
    }

    private void setLeadSet(int leadSet) {
        this.leadSet = leadSet;
        buildPaths();

    }

    private void setInverted(boolean state) {
        polarity = state ? -1 : 1;
    }

    public void setEcgParameters(EcgParameters ecgParameters) {
        this.ecgParameters = ecgParameters;
    }

    /**
     * Prepares one print run from the parameters. It refreshes the processor settings, sets the
     * scales and chunk size, takes the sample window from the first selected interval, measures
     * the patient block, clamps the window unless a full record is requested, lays out the rows
     * and computes the page width.
     */
    public void configure(EcgPrintParam ecgPrintParam) {
        setDataProcessor(dataProcessor);
        printParam = ecgPrintParam;
        setSensitivity(printParam.sensitivity);
        setSweepSpeed(printParam.sweepSpeed);
        // The chunk size is about 200 pixels' worth of samples and at least 1; for example, 0.4
        // pixels per sample gives 500 samples.
        chunkSize = Math.max(1, (int) (200 / scaleX));


        Interval interval = printParam.selectedIntervals.get(0);
        // The interval is treated as milliseconds; for example, a length of 10000 at 500 Hz gives
        // a 5000-sample window. Its start is widened to long before multiplying.
        windowWidth = interval.length() * sampleRate / 1000;
        startSample = (int) ((long) interval.start * sampleRate / 1000);
        readPosition = startSample;
        sampleCursor = startSample;
        endSample = sampleCursor + windowWidth;

        titleWidth = 0;
        if (printParam.printTitle) {
            View patView = createPatientView();
            if (patView != null) {
                patView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleWidth = patView.getMeasuredWidth();
            }
        }

        if (!fullRecord) {
            // Unless a full record is requested, the window ends at the processor's last sample,
            // which needs a non-null processor here.
            endSample = Math.min(dataProcessor.getSampleTotal(), endSample);
        }

        // View mode 0 asks for one channel per row; any other mode asks for 4, which means 3
        // channels per row when there are enough paths.
        if (printParam.viewMode == 0) {
            setLinesPerPage(2);
        } else {
            setLinesPerPage(4);
        }

        // The page is the trace area plus titleWidth plus 15 mm. When the patient block is not
        // printed at the end, the trace area is given at least 70 mm of width; for example, 1000
        // pixels of traces plus a 300-pixel block gives 1000 + 300 + 120 = 1420.
        int titleHeight = printParam.printTitle && !printParam.printTitleAtBeginning ? contentHeight : Math.max(contentHeight, (int) (70 * unitPx));
        bitmapWidth = titleHeight + titleWidth + (int) (15 * unitPx);
    }

    /**
     * Calls flushPage about every 500 ms until stopView clears the running flag.
     */
    private class EcgRenderThread extends Thread {
        long lastFrame = 0;
        long frameStart;
        long elapsed;

        private boolean running = false;


        public void setRunning(boolean run) {
            running = run;
        }

        @Override
        public void run() {
            Log.w(logTag, "EcgRenderThread");
            while (running) {

                frameStart = System.currentTimeMillis();
                elapsed = frameStart - lastFrame;
                // The first pass runs at once, because lastFrame starts at 0; later passes sleep
                // for whatever remains of 500 ms since the previous flush began.
                if (elapsed < 500) {
                    try {
                        Thread.sleep(500 - elapsed);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                lastFrame = System.currentTimeMillis();
                flushPage();
            }
            Log.w(logTag, "EcgRenderThread End");
        }


    }


}

/*
 * Draws multichannel signal traces on a grid background, either as a live sweep or as a scrollable
 * review of a recorded signal. Samples come from a SignalDataProcessor and are drawn as paths into
 * Screen bitmaps, each covering screenSamples samples; onDraw then puts two adjacent screens over
 * the cached grid bitmap. In live mode EcgRenderThread calls pumpData about every 50 ms: it reads
 * new samples, draws them, hands beats to a Beater, and syncTimeOffset moves timePosition by
 * wall-clock time. In review mode drawScreens posts missing screens to a WorkerThread, which
 * reaches completeScreen through handleMessage2. Pinch steps sensitivity or sweep speed, scroll
 * and fling move the viewport, and a vertical fling changes the page of tracks; the shared drawing
 * state is guarded by synchronized methods on the view.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.OverScroller;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;
import com.dalvevan.telecardian.client.models.Interval;
import com.dalvevan.telecardian.client.utils.ViewModes;
import com.dalvevan.telecardian.client.utils.WorkerThread;
import com.dalvevan.utils.FileUtils;
import com.dalvevan.utils.PinchDetector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Three threads meet here: the UI thread (onDraw, touch, setters), the render thread (pumpData)
 * and the WorkerThread (completeScreen). The methods that change screens or paths synchronize on
 * the view, so that drawing into a Screen and swapping screens do not interleave.
 */
public class RecView extends View implements WorkerThread.Callback {
    /**
     * In review mode this is the sample index at the left edge of the visible window. In live mode
     * it is the sweep's write position, and syncTimeOffset derives it from wall-clock time.
     */
    public int timePosition;
    public int recordingLength;
    /**
     * currentScreen and nextScreen are the two Screen objects shown right now. In review mode they
     * hold the screen containing timePosition and the one after it; in live mode they hold the
     * screen before the one containing timePosition and that screen.
     */
    private Screen currentScreen;
    private Screen nextScreen;
    private final Rect clipRect = new Rect();
    /**
     * Screen number k covers samples k*screenSamples up to (k+1)*screenSamples and sits at list
     * index k; findScreenAt grows the list on demand, so it only grows while the same recording is
     * shown.
     */
    private final ArrayList screens = new ArrayList<>();
    /**
     * Both mode lists and their iterators are static, so every RecView instance shares one
     * iterator position for sensitivity and one for sweep speed.
     */
    private static final ArrayList sensitivityModes = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6));
    private static final ArrayList sweepSpeedModes = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6));
    private static final OneCallIterator sensitivityIterator = new OneCallIterator<>(sensitivityModes);
    private static final OneCallIterator sweepSpeedIterator = new OneCallIterator<>(sweepSpeedModes);
    /**
     * rebuildPaths takes track labels from one of these arrays in order: the generic channel names
     * for lead system 1 or any unknown system, the standard twelve names for system 2.
     */
    private static final String[] ecgLeadNames = {"Ch1", "Ch2", "Ch3", "Ch4", "Ch5", "Ch6", "Ch7", "Ch8", "Ch9", "Ch10", "Ch11", "Ch12", "Ch13", "Ch14"};
    private static final String[] standardLeadNames = {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6"};
    /**
     * One PathState per displayed track: ECG channels first, then the optional ReSp and SpO2
     * tracks. The list index is the channel number passed to addFlaggedPathSamples, so the track
     * just after the ECG channels receives the lead values.
     */
    private final ArrayList pathStates = new ArrayList<>();
    private boolean spo2Available;
    private boolean respAvailable;
    private int ecgChannelCount;
    private WorkerThread worker;
    /**
     * pumpData copies live samples into readBuffer and caps each read at its length of 4096.
     * copyLeadOff fills beatFlags with one flag per second of signal, and those flags are passed
     * to addFlaggedPathSamples as the errors array.
     */
    private final int[] readBuffer = new int[4096];
    private final boolean[] beatFlags = new boolean[4096];
    /**
     * Formats the time labels as hours, minutes and seconds in the default time zone; Locale.ROOT
     * keeps the digits independent of the user's locale.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
    private final Date tempDate = new Date();
    private final Paint beatLinePaint;
    private float sweepSpeed = 25.f;
    private float sensitivity;
    /**
     * Both modes start at -1, which is not in the mode lists. The first selection therefore always
     * differs and runs through its full update path.
     */
    private int sensitivityMode = -1;
    private int sweepSpeedMode = -1;
    private final Paint labelPaint;
    private final Paint timeLabelPaint;
    private final Paint boldLabelPaint;
    /**
     * Horizontal scale: recalculateScale sets this to the sweep speed, converted as dp to pixels,
     * divided by sampleRate.
     */
    private float pixelsPerSample = 0.8f;
    /**
     * A raw sample is drawn value * sensitivityPixels * millivoltScale pixels from its baseline.
     * With millivoltScale = 1 / oneMillivoltValue, a raw value equal to oneMillivoltValue rises
     * exactly sensitivityPixels above the baseline.
     */
    private float sensitivityPixels = 0.2f;
    private float millivoltScale = 1;
    private final Context context;
    /**
     * Number of samples one Screen bitmap holds. layoutPages recomputes it from viewWidth /
     * pixelsPerSample and keeps it at least 1, because many divisions use it.
     */
    private int screenSamples = 1;
    private int viewWidth;
    private int viewHeight;
    private final Paint labelBackgroundPaint;
    /**
     * Only a starting value; setEcgDataProcessor replaces it with the processor's
     * getVoltageScale(), or with 1 when no processor is set.
     */
    private float oneMillivoltValue = (float) (Math.pow(2, 16 + 3) / 500 / 0.25f);
    private final Paint ecgPaint;
    private final Paint ecgElectrodePaint;
    private final Paint ecgHighlightPaint;
    /**
     * Kept non-zero: setMeasFreq replaces a reported 0 with 1, because sample counts and
     * milliseconds are converted by dividing by this value throughout the class.
     */
    private int sampleRate = 1;
    private int backgroundColor;
    private int gridColor;
    private EcgRenderThread renderThread;
    /**
     * Edge length in pixels of the square grid dots, at least 1 px so the dots stay visible on
     * low-density screens.
     */
    private final float tickSize;
    private final float dp;
    private final Paint selectionPaint;
    private ArrayList<Interval> selectedIntervals;
    private Bitmap background;
    private int leadVariant;
    private int ecgLeadSystem;
    private final PinchDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private SignalDataProcessor ecgDataProcessor;
    private boolean paused;

    private OnChangeListener listener;
    private boolean showBeats;
    private boolean electrodeControl;
    /**
     * Next sample index pumpData reads in live mode. It trails the processor's sample total, and
     * invalidateScreens or a shrinking total can move it back.
     */
    private int readPosition;
    private List beats = new ArrayList<>();
    /**
     * Sample position from which pumpData asks for beats. It is kept within two screens of
     * readPosition and moved to just before the last real beat found, so consecutive reads
     * overlap.
     */
    private int beatsReadPosition;
    /**
     * realTime and running both come from isSignalValid() when a processor is set. setPause then
     * changes only running, which decides whether live samples are drawn and whether touch
     * scrolling is allowed.
     */
    private boolean realTime;
    private boolean running;
    /**
     * pages and currentPage describe the current group of tracks; requestedViewMode is the
     * caller's choice, and getViewMode adjusts it to the number of tracks.
     */
    private int pages;
    private int currentPage = 0;
    private int requestedViewMode = -1;
    /**
     * Multiplies every drawn amplitude, so -1 draws the traces upside down.
     */
    private int flipSign = 1;

    private final OverScroller scroller;
    /**
     * Full recording width in pixels (recordingLength * pixelsPerSample), which limits horizontal
     * scrolling.
     */
    private float contentWidth;
    private EdgeEffect leftEdge;
    private EdgeEffect topEdge;
    private EdgeEffect rightEdge;
    private EdgeEffect bottomEdge;
    /**
     * Set once an edge glow has been triggered during a gesture or fling, so the same edge is not
     * absorbed again until releaseEdges clears it.
     */
    private boolean leftAbsorbed;
    private boolean topAbsorbed;
    private boolean rightAbsorbed;
    private boolean bottomAbsorbed;
    private boolean respVisible;
    private Beater beater;

    /**
     * Visible window: x is in content pixels, with left = timePosition * pixelsPerSample and a
     * width of viewWidth, while y runs from 0 to 1 and has no content range of its own.
     */
    private RectF viewport = new RectF(0, 0, 1, 1);
    private Rect contentRect = new Rect();
    private RectF viewportCopy = new RectF();
    private Point contentSize = new Point();
    /**
     * Position of the last beat handed to the Beater; pumpData skips beats at or before it so each
     * beat is scheduled once.
     */
    private int lastBeatTime;
    /**
     * Wall-clock millisecond that maps to sample 0 in live mode. It is 0 until pumpData first sets
     * it, and syncTimeOffset turns (now - startTime) into timePosition.
     */
    private long startTime;
    /**
     * Shift in samples that syncTimeOffset still has to fold into startTime; pumpData resets it to
     * 0 when drawing falls more than two screens ahead.
     */
    private int pendingTimeShift;
    /**
     * Absolute start time of the recording in ms, read lazily from getTimestamp() by the label
     * drawing and cleared whenever a new processor is set.
     */
    private long baseTime;
    private Toast toast;

    /**
     * Called through the WorkerThread.Callback interface. Message what 1 carries a Screen that
     * requestRender queued, and it is rendered by completeScreen.
     */
    @Override
    public void handleMessage2(Message msg) {
        switch (msg.what) {
            case 1:
                Screen screen = (Screen) msg.obj;
                completeScreen(screen);
                break;
        }
    }

    /**
     * The time values passed to listeners are milliseconds, converted from sample counts with the
     * processor's sample rate.
     */
    public interface OnChangeListener {
        void onLengthChanged(RecView view, int lengthTc);

        void onViewModeChanged(RecView view);

        void onTimeChanged(RecView view, int timeTc, boolean needSeek);

        void onSweepSpeedChanged(RecView view);

        void onLayoutChanged(RecView view);

        void onPauseChanged(boolean paused);

        void onSensitivityChanged(RecView view);
    }

    /**
     * Receives beats found in the live stream, each with a delay in ms from now, and is told to
     * drop its schedule when the time origin moves.
     */
    public interface Beater {
        void scheduleBeat(int beatType, long delay);

        void resetBeats();
    }

    /**
     * Converts timePosition from samples to ms, for example 7500 samples at 500 Hz gives 15000 ms;
     * without a processor or with a rate of 0 it returns 0.
     */
    public int getTime() {
        if (ecgDataProcessor != null && ecgDataProcessor.getSampleRate() != 0)
            return (int) ((timePosition * 1000L) / ecgDataProcessor.getSampleRate());
        return 0;
    }

    /**
     * Converts ms to samples and keeps the result in [0, recordingLength - screenSamples]. If the
     * recording is shorter than one screen the upper bound is negative and the outer max gives 0.
     */
    public void seekToTime(int time) {
        if (ecgDataProcessor != null) {
            int timeCount = (int) ((long) time * ecgDataProcessor.getSampleRate() / 1000L);
            scrollToTimePosition(Math.max(Math.min(timeCount, recordingLength - screenSamples), 0));
        }
    }

    /**
     * Only moves when paused or not running, because in live mode syncTimeOffset owns
     * timePosition. A running fling is aborted first so computeScroll does not override the new
     * position.
     */
    private void scrollToTimePosition(int timeCount) {
        if (timeCount != timePosition && (paused || !running)) {
            if (!scroller.isFinished())
                scroller.abortAnimation();
            setTimePosition(timeCount, false);
            updateViewport();
        }
    }

    public SignalDataProcessor getEcgDataProcessor() {
        return ecgDataProcessor;
    }

    /**
     * Drops every rendered screen so they are redrawn with the current scale, layout or flags. In
     * live mode it also moves the read position back two screens from the newest sample, so the
     * sweep restarts with that much history.
     */
    public synchronized void invalidateScreens() {
        if (viewWidth == 0 || viewHeight == 0)
            return;
        if (realTime) {
            if (ecgDataProcessor != null) {
                readPosition = Math.max(ecgDataProcessor.getSampleTotal() - screenSamples * 2, 0);
                beatsReadPosition = readPosition;
                lastBeatTime = readPosition;
            }
            setTimePosition(readPosition, false);
        }

        // Clearing currentScreen makes drawScreens look up its screens again and request renders
        // on the next frame.
        currentScreen = null;
        for (int i = 0; i < screens.size(); i++) {
            Screen screen = (Screen) screens.get(i);
            screen.reset();
        }

        // Called after all screens are reset so that bitmaps created later match the current view
        // size.
        Screen.resize(viewWidth, viewHeight);
    }

    /**
     * Maps a sample index to its Screen. With skipBusy true it also makes sure the screen has a
     * bitmap, first releasing a far-away screen to limit memory; with false it only looks the
     * screen up. Negative indices get a new Screen outside the list.
     */
    private Screen findScreenAt(int timeCount, boolean skipBusy) {
        int screenInd = timeCount / screenSamples;
        // Integer division truncates toward zero, so for example -10 / 1000 is 0 and the new
        // screen gets index -1, the screen just before the first one.
        if (timeCount < 0) {
            Screen screen = new Screen(viewWidth, viewHeight);
            screen.index = screenInd - 1;
            return screen;
        }

        Screen screen;

        if (screenInd < screens.size()) {
            screen = (Screen) screens.get(screenInd);
            if (screen.needsInit() && skipBusy) {
                releaseFarthestScreen(screenInd);
                screen.initBitmap();
            }
        } else {
            // Grows the list so that every index up to screenInd exists; the screens added in
            // between are created but get no bitmap here.
            while (screenInd >= screens.size())
                addScreen();
            screen = (Screen) screens.get(screenInd);
            if (skipBusy) {
                releaseFarthestScreen(screenInd);
                screen.initBitmap();
            }
        }

        // A screen that still has no bitmap or canvas after setup is only logged; callers check
        // getCanvas() themselves before drawing.
        if (skipBusy && (screen.getBitmap() == null || screen.getCanvas() == null)) {
            Log.e("RecView", "findScreenByTc screen.init()");
        }
        return screen;
    }

    /**
     * Keeps at most five screens active (needsInit() false). Above that it resets the active
     * screen farthest from currentInd, and only one more than five screens away; if none is that
     * far, nothing is released.
     */
    private synchronized void releaseFarthestScreen(int currentInd) {
        if (countActiveScreens() <= 5)
            return;
        int iMax = -1;
        int dist = 5;
        int currInd = 0;
        for (int i = 0; i < screens.size(); i++) {
            Screen screen = (Screen) screens.get(i);
            if (!screen.needsInit()) {
                int tmpDist = Math.abs(currInd - currentInd);
                if (tmpDist > dist) {
                    dist = tmpDist;
                    iMax = currInd;
                }
            }
            currInd++;
        }
        if (iMax >= 0)
            ((Screen) screens.get(iMax)).reset();

        if (iMax == currentInd)
            Log.i("RecView", "iMax " + iMax + " == currentInd " + currentInd);
    }

    /**
     * New screens take the next list index, which keeps the list position equal to the screen
     * number.
     */
    private synchronized Screen addScreen() {
        Screen screen = new Screen(viewWidth, viewHeight);
        screen.index = screens.size();
        screens.add(screen);
        return screen;
    }

    /**
     * Starts a viewing session: reloads the current processor's settings, starts the render thread
     * only in live mode, resumes and creates a new WorkerThread. initHandler runs after start so
     * the worker's thread exists before its handler is set up.
     */
    public void resetScreens() {
        Log.d("RecView", "viewStart " + renderThread);
        setEcgDataProcessor(ecgDataProcessor);
        if (renderThread == null) {
            renderThread = new EcgRenderThread();
            renderThread.setRunning(true);
            if (realTime)
                renderThread.start();
        }
        setPause(false);
        if (worker != null) {
            worker.quit();
        }
        worker = new WorkerThread(this);
        worker.start();
        worker.initHandler();
    }


    /**
     * Ends a session: stops the render loop and joins it, quits the worker, then pauses.
     */
    public void stopRendering() {
        Log.i("RecView", "viewStop");
        if (renderThread != null) {
            renderThread.setRunning(false);
            boolean retry = true;
            // join is retried after an interruption so the method returns only once the render
            // thread has ended.
            while (retry) {
                try {
                    renderThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.e("RecView", "viewStoped");
        renderThread = null;

        if (worker != null) {
            worker.quit();
        }
        worker = null;

        setPause(true);
    }

    /**
     * Colours come from theme attributes, with colour resources used when the theme does not
     * define them; all paints and scroll helpers are created once here and reused for every frame.
     */
    public RecView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(new int[]{
                android.R.attr.textColorPrimary,
                R.attr.recViewBackgroundColor,
                R.attr.recViewLabelBgColor,
                R.attr.recViewGridColor
        });

        int fontColor = a.getColor(0, Color.BLACK);
        backgroundColor = a.getColor(1, ContextCompat.getColor(context, R.color.rec_background_color));
        int labelBgColor = a.getColor(2, ContextCompat.getColor(context, R.color.rec_label_bg_color));
        gridColor = a.getColor(3, ContextCompat.getColor(context, R.color.rec_grid_color));
        a.recycle();

        scaleDetector = new PinchDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());

        // Grid dots use 0.2 dp but at least one pixel.
        tickSize = Math.max((int) FileUtils.dpToPx(context, 0.2f), 1.0f);
        dp = FileUtils.dpToPx(context, 1.f);

        ecgPaint = new Paint();
        ecgPaint.setAntiAlias(true);
        ecgPaint.setStyle(Paint.Style.STROKE);
        ecgPaint.setPathEffect(null);
        ecgPaint.setAntiAlias(true);
        ecgPaint.setColor(ContextCompat.getColor(context, R.color.rec_line_color));
        ecgPaint.setStrokeWidth(FileUtils.dpToPx(context, 0.3f));

        ecgElectrodePaint = new Paint();
        ecgElectrodePaint.setAntiAlias(true);
        ecgElectrodePaint.setStyle(Paint.Style.STROKE);
        ecgElectrodePaint.setPathEffect(null);
        ecgElectrodePaint.setAntiAlias(true);
        ecgElectrodePaint.setColor(ContextCompat.getColor(context, R.color.rec_disabled_line_color));
        ecgElectrodePaint.setStrokeWidth(FileUtils.dpToPx(context, 0.3f));

        ecgHighlightPaint = new Paint();
        ecgHighlightPaint.setAntiAlias(true);
        ecgHighlightPaint.setStyle(Paint.Style.STROKE);
        ecgHighlightPaint.setPathEffect(null);
        ecgHighlightPaint.setAntiAlias(true);
        ecgHighlightPaint.setColor(ContextCompat.getColor(context, R.color.rec_highlighted_line_color));
        ecgHighlightPaint.setStrokeWidth(FileUtils.dpToPx(context, 0.3f));

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(fontColor);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(FileUtils.dpToPx(context, 2.5f));

        boldLabelPaint = new Paint();
        boldLabelPaint.setStyle(Paint.Style.FILL);
        boldLabelPaint.setColor(fontColor);
        boldLabelPaint.setAntiAlias(true);
        boldLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        boldLabelPaint.setTextSize(FileUtils.dpToPx(context, 1.9f));

        labelBackgroundPaint = new Paint();
        labelBackgroundPaint.setStyle(Paint.Style.FILL);
        labelBackgroundPaint.setAntiAlias(true);
        labelBackgroundPaint.setColor(labelBgColor);

        timeLabelPaint = new Paint();
        timeLabelPaint.setAntiAlias(true);
        timeLabelPaint.setPathEffect(null);
        timeLabelPaint.setAntiAlias(true);
        timeLabelPaint.setColor(fontColor);
        timeLabelPaint.setStrokeWidth(FileUtils.dpToPx(context, 0.2f));
        timeLabelPaint.setTextSize(FileUtils.dpToPx(context, 1.9f));

        beatLinePaint = new Paint();
        beatLinePaint.setAntiAlias(true);
        beatLinePaint.setStyle(Paint.Style.STROKE);
        beatLinePaint.setPathEffect(null);
        beatLinePaint.setAntiAlias(true);
        beatLinePaint.setColor(fontColor);
        beatLinePaint.setStrokeWidth(FileUtils.dpToPx(context, 0.2f));

        selectionPaint = new Paint();
        selectionPaint.setStyle(Paint.Style.FILL);
        selectionPaint.setColor(ContextCompat.getColor(context, R.color.rec_selection_color));

        scroller = new OverScroller(context);
        leftEdge = new EdgeEffect(context);
        topEdge = new EdgeEffect(context);
        rightEdge = new EdgeEffect(context);
        bottomEdge = new EdgeEffect(context);
    }

    private synchronized void addPathSamples(int ecgChannel, int firstSample, int[] values, int length) {
        addFlaggedPathSamples(ecgChannel, firstSample, values, length, null);
    }

    /**
     * Draws length samples of one channel, starting at sample firstSample, into the screens that
     * hold them, splitting the path when a screen ends. errors, when given, holds one lead-off
     * flag per second; flagged stretches use the electrode paint, or with electrodeControl the
     * highlight paint with the trace flattened to the baseline.
     */
    private synchronized void addFlaggedPathSamples(int ecgChannel, int firstSample, int[] values, int length, boolean[] errors) {
        if (length <= 0)
            return;
        if (ecgChannel >= pathStates.size())
            return;
        PathState pathState = (PathState) pathStates.get(ecgChannel);
        if (!pathState.visible)
            return;
        Screen screen = findScreenAt(firstSample, true);
        if (screen == null) {
            Log.i("RecView", "addLine screen == null");
            return;
        }
        if (screen.getCanvas() == null) {
            Log.e("RecView", "canvas == null 1");
            return;
        }
        Path path = new Path();
        float baseY = pathState.baseY;
        // x positions are local to the screen bitmap: sample (firstSample % screenSamples) + i is
        // drawn at that count times pixelsPerSample.
        int localSample = firstSample % screenSamples;
        // The paint of the first segment comes from the first second's flag; without flags every
        // segment uses ecgPaint.
        boolean prevError = errors != null && errors[0];
        Paint paint = prevError ? (electrodeControl ? ecgHighlightPaint : ecgElectrodePaint) : ecgPaint;
        float startX = localSample * pixelsPerSample;
        boolean prevVision = false;
        int i = 0;
        while (i < length) {
            int value = values[i];
            // 32766 marks a missing sample
            boolean vision = value != 32766;
            float viewPosX = pixelsPerSample * i + startX;
            // For example, a raw value of 2 * oneMillivoltValue with sensitivityPixels of 20 px is
            // drawn 40 px above baseY, or below it when flipSign is -1.
            float yAdj = value * sensitivityPixels * millivoltScale * flipSign;
            float viewPosY = baseY - yAdj;
            // Converts the sample offset to an index into the per-second flags; copyLeadOff is
            // asked for enough seconds to cover the whole block.
            int sampleOffset = i / sampleRate;
            if (errors != null) {
                boolean error = errors[sampleOffset];
                if (error && electrodeControl) {
                    viewPosY = baseY;
                }
                // A path can carry only one paint, so when the flag changes the path so far is
                // drawn and a new one starts at this point with the matching paint.
                if (prevError != error) {
                    screen.getCanvas().drawPath(path, paint);
                    path = new Path();
                    path.moveTo(viewPosX, viewPosY);
                    paint = errors[sampleOffset] ? electrodeControl ? ecgHighlightPaint : ecgElectrodePaint : ecgPaint;
                }
                prevError = errors[sampleOffset];
            }
            // Crossing the screen edge: the point is first drawn just past the right border, then
            // drawing moves to the next screen. Example with 1000 samples per screen, firstSample
            // 2990 and i 10: the point lands at x = 1000 * pixelsPerSample, localSample becomes
            // -10, and the same sample starts the next screen's path at x 0.
            if (localSample + i >= pathState.columnSamples) {
                if (vision)
                    path.lineTo(viewPosX, viewPosY);
                screen.getCanvas().drawPath(path, paint);
                path = new Path();
                screen = findScreenAt(firstSample + i, true);
                if (screen == null) {
                    return;
                } else if (screen.getCanvas() == null) {
                    Log.e("RecView", "canvas == null 2");
                    return;
                }
                // Shifting localSample by a full column keeps the later x values local to the new
                // screen without changing i.
                localSample -= pathState.columnSamples;
                startX = localSample * pixelsPerSample;
                viewPosX = i * pixelsPerSample + startX;
                if (vision)
                    path.moveTo(viewPosX, viewPosY);
            } else if (vision && !prevVision) {
                path.moveTo(viewPosX, viewPosY);
            } else if (vision) {
                path.lineTo(viewPosX, viewPosY);
            }
            i++;
            prevVision = vision;
        }
        // Draws the last unfinished path; every path that ended earlier was drawn when it was
        // split.
        screen.getCanvas().drawPath(path, paint);
    }

    /**
     * The grid bitmap is drawn first and covers the view, then the traces, then the track labels,
     * then the edge glows, so each layer is drawn over the one before it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(background, 0, 0, null);
        if (ecgDataProcessor == null)
            return;
        if (realTime)
            drawRealTime(canvas);
        else
            drawScreens(canvas);
        for (int i = 0; i < pathStates.size(); i++) {
            PathState pathState = (PathState) pathStates.get(i);
            if (!pathState.visible)
                continue;
            // Labels sit 20 px in from each visible track's left side, on its baseline.
            drawLabel(canvas, pathState.label, pathState.baseX + 20, pathState.baseY, labelPaint);
        }
        drawEdgeEffects(canvas);
    }


    /**
     * Review mode rendering. It uses screens that the worker has rendered and queues those that
     * are missing; until they are ready only the grid shows there. It does nothing while no worker
     * exists, that is before resetScreens or after stopRendering.
     */
    private void drawScreens(Canvas canvas) {
        if (worker == null)
            return;
        int timeCount = timePosition;
        // When the window moves onto other screens, queued renders for the old pair are cancelled
        // first so the worker goes straight to the screens now visible.
        if (currentScreen == null || currentScreen.index != timeCount / screenSamples
                || nextScreen == null || nextScreen.index != (timeCount + screenSamples) / screenSamples) {
            worker.cancelPending(true);

            currentScreen = findScreenAt(timeCount, false);
            if (currentScreen != null && !currentScreen.isStarted())
                requestRender(currentScreen);

            nextScreen = findScreenAt(timeCount + screenSamples, false);
            if (nextScreen != null && !nextScreen.isStarted())
                requestRender(nextScreen);
        }

        // A screen that is neither started nor paused had its render abandoned by completeScreen
        // and is queued again.
        if (currentScreen != null && !currentScreen.isStarted() && !currentScreen.isPaused()) {
            requestRender(currentScreen);
        }
        if (nextScreen != null && !nextScreen.isStarted() && !nextScreen.isPaused()) {
            requestRender(nextScreen);
        }

        // While a render is queued, another frame is requested so the bitmap appears as soon as
        // completeScreen marks it started.
        if (currentScreen != null && currentScreen.isPaused() || nextScreen != null && nextScreen.isPaused()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }

        float xPos;
        if (nextScreen != null) {
            // Offset of a screen relative to the window. For example, with timePosition 2500 and
            // 1000 samples per screen, screen 2 is drawn at -500 * pixelsPerSample and screen 3 at
            // +500 * pixelsPerSample.
            xPos = (nextScreen.index * screenSamples - timeCount) * pixelsPerSample;
            if (nextScreen.isStarted()) {
                canvas.drawBitmap(nextScreen.getBitmap(), xPos, 0, null);
            }
        }
        if (currentScreen != null) {
            xPos = (currentScreen.index * screenSamples - timeCount) * pixelsPerSample;
            if (currentScreen.isStarted())
                canvas.drawBitmap(currentScreen.getBitmap(), xPos, 0, null);
        }
    }

    /**
     * Live sweep drawing. New samples are written into nextScreen at the write position xOffset.
     * Left of it the view shows nextScreen; a 20 px gap after it shows only the grid; the rest
     * still shows the older sweep from currentScreen.
     */
    private void drawRealTime(Canvas canvas) {
        int timeCount;
        synchronized (this) {
            if (sampleRate == 0)
                return;
            timeCount = timePosition;
            // The value from getFirmwareVersion() is used here as a span in ms and converted to
            // samples.
            int deltaCount = ecgDataProcessor.getFirmwareVersion() * sampleRate / 1000;

            if (timeCount > ecgDataProcessor.getSampleTotal() - deltaCount * 0.65
                    || timeCount < ecgDataProcessor.getSampleTotal() - deltaCount * 3) {
                Log.e("RecView", "timeCount > sizeEcg() - latency");
                // Resets startTime so that the newest sample minus 1.2 spans maps to now. Example:
                // span 500 samples at 500 Hz with 10000 samples gives an allowed timePosition of
                // 8500 to 9675; outside that range startTime becomes now - 18800 ms, and
                // syncTimeOffset then puts timePosition at 9400.
                double realTc = (System.currentTimeMillis() - ((ecgDataProcessor.getSampleTotal() - deltaCount * 1.2) * 1000.0 / sampleRate));
                setStartTime((long) realTc);
            }
            // The screen pair is replaced only when the write position has moved into a new
            // screen, because findScreenAt with skipBusy may allocate bitmaps.
            if (currentScreen != null && nextScreen != null) {
                if (currentScreen.index != timeCount / screenSamples - 1 || nextScreen.index != timeCount / screenSamples) {
                    currentScreen = findScreenAt(timeCount - screenSamples, true);
                    nextScreen = findScreenAt(timeCount, true);
                }
            } else {
                currentScreen = findScreenAt(timeCount - screenSamples, true);
                nextScreen = findScreenAt(timeCount, true);
            }
            float xOffset = (nextScreen != null) ? (timeCount - nextScreen.index * screenSamples) * pixelsPerSample : 0.0f;
            // Normally nextScreen fills 0..xOffset. When the 20 px gap would pass the right edge,
            // the gap wraps to the left side instead. Example with a 1000 px screen and xOffset
            // 990: nextScreen covers 10..990 and both strips at the borders show only the grid.
            if (xOffset + 20 <= screenSamples * pixelsPerSample) {
                clipRect.set(0, 0, (int) xOffset, viewHeight);
            } else {
                clipRect.set((int) (xOffset + 20 - screenSamples * pixelsPerSample), 0, (int) xOffset, viewHeight);
            }
            if (nextScreen != null && nextScreen.getBitmap() != null) {
                canvas.drawBitmap(nextScreen.getBitmap(), clipRect, clipRect, null);
            }
            // The older sweep shows only when there is room right of the gap.
            if (xOffset + 20 < screenSamples * pixelsPerSample) {
                clipRect.set((int) xOffset + 20, 0, viewWidth, viewHeight);
                if (currentScreen != null && currentScreen.getBitmap() != null) {
                    canvas.drawBitmap(currentScreen.getBitmap(), clipRect, clipRect, null);
                }
            }
        }
    }

    /**
     * Shades the selected intervals (ms from recording start) that overlap this screen and labels
     * each one. Example at 500 Hz and 1000 samples per screen: screen 3 spans 6000 to 8000 ms and
     * one ms is pixelsPerSample / 2 pixels wide.
     */
    private void drawIntervals(Canvas canvas, int index, float xShift, float viewWidth, float viewHeight) {
        if (canvas == null) {
            return;
        }
        if (baseTime == 0)
            baseTime = ecgDataProcessor.getTimestamp().getTime();
        int sampleRate = this.sampleRate;
        float msStart = (float) ((long) index * screenSamples * 1000) / sampleRate;
        float msEnd = msStart + (float) (screenSamples * 1000) / sampleRate;
        float pxPerMs = pixelsPerSample * sampleRate / 1000;
        RectF vr = new RectF();
        for (Interval item : selectedIntervals) {
            // Any overlap counts, so an interval that crosses a screen border is drawn partly on
            // each screen and clipped by the bitmap edges.
            if (item.start < msEnd && msStart < item.end) {
                vr.left = xShift + (item.start - msStart) * pxPerMs;
                vr.right = xShift + (item.end - msStart) * pxPerMs;
                vr.top = 0f;
                vr.bottom = viewHeight;
                canvas.drawRoundRect(vr, 2 * dp, 2 * dp, selectionPaint);
                canvas.drawText("PRN", vr.left + 3 * dp, vr.bottom - 4 * dp, labelPaint);
            }
        }
    }

    /**
     * Draws a tick every whole second and labels it with baseTime plus that second as HH:mm:ss.
     * When one second is narrower than a label, only even absolute seconds are labelled so labels
     * do not overlap.
     */
    private void drawTimeLabels(Canvas canvas, int index, float xShift, float viewWidth, float viewHeight) {
        if (canvas == null) {
            return;
        }
        if (baseTime == 0)
            baseTime = ecgDataProcessor.getTimestamp().getTime();
        float tickSize = FileUtils.dpToPx(context, 1.5f);
        // Despite its name, msStart holds the screen's start in seconds (samples / rate), and
        // iStart is the whole second at or before it.
        float msStart = (float) (screenSamples * index) / sampleRate;
        int iStart = (int) msStart;
        Rect time = new Rect(0, 0, 0, 0);
        timeLabelPaint.getTextBounds("00:00:00", 0, "00:00:00".length(), time);
        float pxPerSec = pixelsPerSample * sampleRate;
        // sXstart is the x of the whole second at or before the screen start, so it is at or left
        // of xShift.
        float sXstart = xShift + (iStart - msStart) * pxPerSec;

        // Enough labels to cover the width plus one label width, with two more, so labels cut at
        // either edge are also drawn. Example: a 1000 px screen at 50 px per second gets about 22
        // labels.
        int labelsCount = (int) ((viewWidth + time.width() - sXstart) / pxPerSec) + 2;
        if (labelsCount > 0) {
            float[] pts = new float[labelsCount * 4];
            long startTime = (long) baseTime;
            for (int i1 = 0; i1 < labelsCount; i1++) {
                float sx = sXstart + i1 * pxPerSec;
                int realX = iStart + i1;
                tempDate.setTime(startTime + realX * 1000);
                String time1 = timeFormat.format(tempDate);
                // Example: at 0.1 px per sample and 500 Hz a second is 50 px; an 80 px wide label
                // then appears only on even seconds.
                if (pxPerSec > time.width() || (startTime / 1000 + realX) % 2 == 0) {
                    drawLabel(canvas, time1, sx - time.exactCenterX(), viewHeight - 0.4f * dp, timeLabelPaint);
                }
                // Each tick is a short vertical segment of 1.5 dp (this local value hides the
                // tickSize field) just above the label text.
                pts[i1 * 4] = sx;
                pts[i1 * 4 + 1] = viewHeight - time.height() - 0.4f * dp;
                pts[i1 * 4 + 2] = sx;
                pts[i1 * 4 + 3] = viewHeight - tickSize - time.height() - 0.4f * dp;
            }
            canvas.drawLines(pts, timeLabelPaint);
        }
    }

    /**
     * The background box has a fixed width of 5 dp plus 3 px margins, however long the text is.
     * From API 21 the drawRoundRect overload with plain coordinates is used, so no RectF is
     * created.
     */
    private void drawLabel(Canvas canvas, String s, float sx, float sy, Paint labelPaint) {
        if (Build.VERSION.SDK_INT >= 21) {
            canvas.drawRoundRect(sx - 3, sy - labelPaint.getTextSize() - 3, sx + 5 * dp + 3, sy + 3, 4f, 4f, labelBackgroundPaint);
        } else {
            RectF rect = new RectF(sx - 3, sy - labelPaint.getTextSize() - 3, sx + 5 * dp + 3, sy + 3);
            canvas.drawRoundRect(rect, 4f, 4f, labelBackgroundPaint);
        }
        canvas.drawText(s, sx, sy, labelPaint);
    }

    /**
     * Renders one review screen on the worker: every ECG channel with its lead-off flags, the
     * extra lead track, the selections, beats and time labels, then marks the screen started. It
     * returns early while live drawing is running, without a processor, or when the screen is
     * already done.
     */
    private synchronized void completeScreen(Screen screen) {
        if (running | ecgDataProcessor == null)
            return;

        if (screen.isStarted()) {
            return;
        }

        int startSample = screen.index * screenSamples;
        // One extra sample is read so the trace reaches the first point of the next screen and the
        // two screens join without a gap. The negative check only catches int overflow of
        // screenSamples + 1.
        int nPoints = screenSamples + 1;
        if (nPoints < 0)
            return;

        int ecgValues[] = new int[nPoints];
        int c = 0, offset = 0;
        int j;
        for (j = 0; j < ecgChannelCount; j++) {

            // A busy worker means a newer request is waiting, so this render stops. Clearing
            // paused lets drawScreens queue the screen again if it is still visible.
            if (worker == null || worker.isBusy()) {
                screen.setPaused(false);
                return;
            }
            c = ecgDataProcessor.copyEcgChannel(startSample, j, ecgValues, nPoints);
            // Lead-off flags are read per second, from the screen's first second for nPoints /
            // sampleRate + 1 seconds.
            ecgDataProcessor.copyLeadOff(startSample / sampleRate, j, beatFlags, nPoints / sampleRate + 1);
            if (c > 0)
                addFlaggedPathSamples(j, screen.index * screenSamples, ecgValues, c, beatFlags);
        }

        if (nPoints != c)
            Log.w("RecView", "completeScreen readCount " + nPoints + " != length " + c);

        // After the loop j equals ecgChannelCount, so the lead values go to the track that follows
        // the ECG channels, the first of ReSp and SpO2 when present.
        offset = ecgDataProcessor.copyLeadValues(startSample, ecgValues, nPoints);
        if (offset > 0)
            addPathSamples(j, screen.index * screenSamples, ecgValues, offset);
        drawIntervals(screen.getCanvas(), screen.index, 0, viewWidth, viewHeight);
        if (showBeats || realTime) {
            // Beats are read by time in ms. Example: screen 2 with 1000 samples at 500 Hz reads
            // beats from 4000 to 5998 ms, the last sample of this screen, not the extra one.
            int startTime = (int) ((long) startSample * 1000 / sampleRate);
            int endTime = (int) ((long) (startSample + nPoints - 2) * 1000 / sampleRate);
            beats = ecgDataProcessor.readSamples(startTime, endTime, beats);
            drawBeats(beats, true);
        }
        drawTimeLabels(screen.getCanvas(), screen.index, 0, viewWidth, viewHeight);

        // Marks the screen as finished last, so drawScreens shows only complete bitmaps.
        screen.start();
    }

    /**
     * Marks the screen paused, meaning queued, and sends it to the worker as message 1 for
     * handleMessage2. Callers must have a worker, which drawScreens checks first.
     */
    private void requestRender(final Screen screen) {
        screen.setPaused(true);
        worker.sendMessage(1, screen);
    }

    /**
     * A screen counts as active while needsInit() is false; releaseFarthestScreen compares this
     * count with 5.
     */
    private int countActiveScreens() {
        int c = 0;
        for (int i = 0; i < screens.size(); i++) {
            Screen screen = (Screen) screens.get(i);
            if (!screen.needsInit())
                c++;
        }
        return c;
    }

    private String getFormattedString(int resId, Object... args) {
        return this.getResources().getString(resId, args);
    }

    /**
     * Pages wrap around, so the page after the last is the first; with one page nothing changes.
     */
    public void nextPage() {
        if (pages == 1)
            return;
        if (currentPage == pages - 1)
            currentPage = 0;
        else
            currentPage++;
        layoutPages();
        invalidateScreens();
        if (!running)
            postInvalidate();
    }

    public void previousPage() {
        if (pages == 1)
            return;
        if (currentPage == 0)
            currentPage = pages - 1;
        else
            currentPage--;
        layoutPages();
        invalidateScreens();
        if (!running)
            postInvalidate();
    }

    /**
     * Splits tracks into pages by view mode, gives each visible track its baseline, and sets
     * screenSamples from the view width. Track spacing ph leaves half a spacing unused and puts
     * the first baseline 0.75 spacing below the top margin; e.g. 550 px usable for 6 tracks gives
     * ph 84 px.
     */
    private void layoutPages() {
        int nTracksPerPage;
        PathState pathState;
        int nPaths = pathStates.size();
        if (nPaths == 0)
            return;

        float marginTop = FileUtils.dpToPx(context, 3);
        float marginBottom = FileUtils.dpToPx(context, 2);
        int mode = getViewMode();
        switch (mode) {
            case 2:
                nTracksPerPage = 1;
                break;
            case 8:
                nTracksPerPage = nPaths == 7 ? 7 : 6;
                break;
            case 4:
                nTracksPerPage = 3;
                break;
            default:
                nTracksPerPage = nPaths;
                break;
        }

        // Example: 14 tracks in mode 4 give 3 tracks per page, four full pages and one page of 2,
        // so 5 pages.
        pages = nPaths / nTracksPerPage;
        int remTracks = nPaths % nTracksPerPage;
        if (remTracks > 0)
            pages++;
        // A short last page spreads its fewer tracks over the full height instead of keeping
        // full-page spacing.
        int cTracksPerPage = (currentPage < pages - 1 || remTracks == 0) ? nTracksPerPage : remTracks;
        int ph = (int) ((viewHeight - marginTop - marginBottom) / (cTracksPerPage + 0.5));

        int baseY = (int) (marginTop + ph * 0.75);

        int iPathState = 0, trackInd = 0;
        for (Iterator it = pathStates.iterator(); it.hasNext(); ) {
            pathState = (PathState) it.next();
            // Visibility comes from the track index alone, so tracks on other pages are skipped by
            // drawing and by addFlaggedPathSamples.
            pathState.visible = iPathState >= currentPage * nTracksPerPage && iPathState < nTracksPerPage * (currentPage + 1);
            if (pathState.visible) {
                pathState.baseX = 0;
                pathState.baseY = baseY + trackInd * ph;
                // screenSamples is set here only when a track is visible, so callers that change
                // pixelsPerSample or viewWidth rely on this method to keep it current.
                pathState.columnSamples = screenSamples = Math.max(1, (int) (viewWidth / pixelsPerSample));
                trackInd++;
                if (trackInd >= nTracksPerPage) {
                    trackInd = 0;
                }
            }
            iPathState++;

        }
        if (this.listener != null)
            this.listener.onLayoutChanged(this);
    }

    public int getPages() {
        return pages;
    }

    // bit mask of the view modes the current set of tracks allows
    public int getModesSupport() {
        int nPaths = pathStates.size();
        int modes = nPaths > 1 ? 6 : 2;
        if (nPaths > 3)
            modes |= 8;
        return nPaths > 7 ? modes | 1 : modes;
    }

    /**
     * Reduces the requested mode to one the track count allows: 1 track forces 2; under 4 tracks
     * only 2 or 4, otherwise 4; under 8 only 2, 4 or 8, otherwise 8. With 8 or more any request
     * passes, and an unknown mode puts all tracks on one page.
     */
    public int getViewMode() {
        int nPaths = pathStates.size();
        int mode = requestedViewMode;
        if (nPaths == 1)
            mode = 2;
        else if (nPaths < 4 && mode != 2 && mode != 4)
            mode = 4;
        else if (nPaths < 8 && mode != 2 && mode != 4 && mode != 8)
            mode = 8;
        return mode;
    }

    /**
     * Changing the mode goes back to the first page and redraws all screens; asking for the same
     * mode again does nothing.
     */
    public void setViewMode(int viewMode) {
        if (requestedViewMode == viewMode)
            return;
        requestedViewMode = viewMode;
        currentPage = 0;
        layoutPages();
        invalidateScreens();
        if (!running)
            postInvalidate();
        if (this.listener != null) {
            this.listener.onLayoutChanged(this);
            this.listener.onViewModeChanged(this);
        }
    }

    /**
     * Must follow any change of recordingLength or pixelsPerSample, because scrolling limits come
     * from contentWidth.
     */
    void updateLeadScale() {
        contentWidth = (this.recordingLength) * pixelsPerSample;
    }

    public float getSensitivity() {
        return sensitivity;
    }

    /**
     * Per-track layout: label text, baseline, left offset and samples per screen width, and
     * whether the track is on the current page.
     */
    private class PathState {
        String label;
        float baseY;
        float baseX;
        int columnSamples;
        boolean visible = true;

        PathState() {
        }
    }

    /**
     * Live drawing loop: each pass waits until 50 ms have passed since the previous frame, then
     * calls pumpData. setRunning(false) ends it after the current pass.
     */
    private class EcgRenderThread extends Thread {
        long frameStartTime;
        long frameElapsed;
        // наивное приближение к 20 кадрам в секунду
        long lastRenderTime = 0;
        private boolean running = false;
        private final Object lock = new Object();

        EcgRenderThread() {
        }

        public void setRunning(boolean run) {
            running = run;
        }

        @Override
        public void run() {
            synchronized (lock) {
                Log.w("RecView", "EcgRenderThread");
                // The wait releases lock while sleeping, and an interrupted wait is only logged
                // before the frame goes ahead.
                while (running) {
                    frameStartTime = System.currentTimeMillis();
                    frameElapsed = frameStartTime - lastRenderTime;
                    if (frameElapsed < 50) {
                        try {
                            lock.wait(50 - frameElapsed);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    lastRenderTime = System.currentTimeMillis();
                    pumpData();
                }
                Log.w("RecView", "EcgRenderThread End");
            }
        }
    }

    /**
     * Loads a processor's settings in dependency order: the gain sets leadVariant before the
     * setters that rebuild track labels, and the sample rate and scale are set before the final
     * layout. null resets every setting to neutral values so the view can still draw the empty
     * grid.
     */
    public void setEcgDataProcessor(SignalDataProcessor processor) {
        // Screens are dropped before the new processor is stored, so in live mode the read
        // position is first computed from the old processor; it is then set again below.
        invalidateScreens();
        baseTime = 0;
        this.ecgDataProcessor = processor;
        if (ecgDataProcessor != null) {
            readPosition = Math.max(0, ecgDataProcessor.getSampleTotal() - screenSamples);
            beatsReadPosition = readPosition;
            Log.d("RecView", "setEcgDataProcessor mReadTc " + readPosition);

            leadVariant = ecgDataProcessor.getGain();
            setEcgChannelCount(ecgDataProcessor.getChannelCount());
            setRespAvailable(ecgDataProcessor.isEcgConnected());
            setEcgLeadSystem(ecgDataProcessor.getRecordingMode());
            setMeasFreq(ecgDataProcessor.getSampleRate());
            setOneMillivoltValue(ecgDataProcessor.getVoltageScale());
            // Live mode is chosen only when a processor is present, so setPause and pumpData can
            // use ecgDataProcessor whenever realTime is true.
            realTime = ecgDataProcessor.isSignalValid();
            running = ecgDataProcessor.isSignalValid();
            setLengthTc(ecgDataProcessor.getSampleTotal());
            layoutPages();
            updateLeadScale();
        } else {
            readPosition = 0;
            beatsReadPosition = 0;
            setEcgChannelCount(0);
            setRespAvailable(false);
            setEcgLeadSystem(1);
            setMeasFreq(1);
            setOneMillivoltValue(1);
            realTime = false;
            running = false;
            setLengthTc(0);
            layoutPages();
            updateLeadScale();
        }
    }


    /**
     * Stores the length in samples and reports it to the listener in ms, for example 30000 samples
     * at 500 Hz as 30000 ms.
     */
    private void setLengthTc(int lengthTc) {
        recordingLength = lengthTc;
        if (listener != null && ecgDataProcessor != null && ecgDataProcessor.getSampleRate() != 0) {
            listener.onLengthChanged(this, (int) ((recordingLength * 1000L) / ecgDataProcessor.getSampleRate()));
        }
    }

    private void setOneMillivoltValue(float newValue) {
        oneMillivoltValue = newValue;
        millivoltScale = 1 / oneMillivoltValue;
    }

    /**
     * A rate of 0 is replaced by 1 and logged; the scale is then not recomputed, so
     * pixelsPerSample keeps its old value.
     */
    private void setMeasFreq(int sampleRate) {
        if (sampleRate != 0) {
            this.sampleRate = sampleRate;
            recalculateScale();
        } else {
            this.sampleRate = 1;
            Log.e("RecView", "measFreq = 0");
        }
    }

    private void setEcgLeadSystem(int displayMode) {
        ecgLeadSystem = displayMode;
        rebuildPaths();
    }

    private void setRespAvailable(boolean respAvailable1) {
        this.respAvailable = respAvailable1;
        setRespVisible(respAvailable1);
    }

    /**
     * Has effect only in live mode. Pausing steps the window back one screen, with a seek request
     * to the listener, so the last completed sweep stays readable. Resuming redraws from near the
     * newest sample, and running follows the pause state, which also turns touch scrolling on or
     * off.
     */
    public void setPause(boolean newPause) {
        Log.d("RecView", "setPause " + newPause);
        if (!realTime)
            return;
        setLengthTc(ecgDataProcessor.getSampleTotal());
        updateLeadScale();
        if (!this.paused && newPause) {
            // Checked against the old state so that a repeated pause does not step back again.
            setTimePosition(timePosition - screenSamples, true);
        }
        updateViewport();
        this.paused = newPause;
        running = !newPause;
        if (!newPause) {
            invalidateScreens();
        }
        postInvalidate();
        if (this.listener != null)
            this.listener.onPauseChanged(newPause);
    }

    private void setEcgChannelCount(int channels) {
        if (channels == ecgChannelCount)
            return;

        ecgChannelCount = channels;
        rebuildPaths();
    }

    public int getSensitivityMode() {
        return sensitivityMode;
    }

    public void setSensitivityMode(int sensitivityMode) {
        selectSensitivity(sensitivityMode, 0);
    }

    /**
     * Sets sensitivity to the mode n steps from stepStart, kept within modes 1 to 6. A stepStart
     * outside the list starts from mode 1: e.g. stepStart 7 with n 0 gives mode 1 (1.25), while
     * stepStart 3 with n 1 gives mode 4 (10). An unchanged mode returns without redrawing or
     * notifying.
     */
    public void selectSensitivity(int stepStart, int n) {
        OneCallIterator iterator = sensitivityIterator;

        iterator.seek(stepStart);
        int newMode = (int) iterator.advance(n);
        if (newMode == sensitivityMode)
            return;
        sensitivityMode = newMode;
        float sens;
        switch (sensitivityMode) {
            case 1:
                sens = 1.25f; break;
            case 2:
                sens = 2.5f; break;
            case 3:
                sens = 5; break;
            case 4:
                sens = 10; break;
            case 5:
                sens = 20; break;
            case 6:
                sens = 40; break;
            default:
                sens = 1; break;
        }
        // The mode's value is treated as dp per unit of oneMillivoltValue and converted to pixels,
        // before screens are dropped so they are redrawn at the new height.
        sensitivityPixels = FileUtils.dpToPx(context, sens);
        invalidateScreens();
        this.sensitivity = sens;
        if (!running)
            postInvalidate();
        if (this.listener != null)
            this.listener.onSensitivityChanged(this);
    }

    /**
     * Takes the speed value for the mode from ViewModes.getZoomFactor, drops the screens, then
     * recomputes pixelsPerSample, screenSamples and the viewport from it. The shared iterator is
     * moved to this mode so later pinches step from it.
     */
    public void setSweepSpeedMode(int speedMode) {
        if (speedMode == this.sweepSpeedMode)
            return;
        this.sweepSpeedMode = speedMode;
        sweepSpeedIterator.seek(sweepSpeedMode);

        float sweepSpeed = ViewModes.getZoomFactor(sweepSpeedMode);
        invalidateScreens();
        this.sweepSpeed = sweepSpeed;
        recalculateScale();
        if (!running)
            postInvalidate();
        if (this.listener != null)
            this.listener.onSweepSpeedChanged(this);
    }


    public int getSweepSpeedMode() {
        return sweepSpeedMode;
    }

    public float getSweepSpeed() {
        return sweepSpeed;
    }

    /**
     * Every move of the time position is reported in ms. needSeek tells the listener whether the
     * move came from this view and should be followed by a seek.
     */
    private void setTimePosition(int timeCount2, boolean needSeek) {
        timePosition = timeCount2;
        if (listener != null && ecgDataProcessor != null && ecgDataProcessor.getSampleRate() != 0)
            this.listener.onTimeChanged(this, this.getTime(), needSeek);
    }

    public void setShowBeats(boolean show) {
        this.showBeats = show;
    }

    /**
     * Changes which paint and shape lead-off stretches get, so all screens are redrawn.
     */
    public void setElectrodeControl(boolean electrodeControl) {
        this.electrodeControl = electrodeControl;
        invalidateScreens();
        if (!running)
            postInvalidate();
    }

    public void setFlip(boolean flip) {
        this.flipSign = flip ? -1 : 1;
        invalidateScreens();
        if (!running)
            postInvalidate();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    /**
     * A new time origin makes delays already handed to the Beater wrong, so its schedule is
     * cleared. lastBeatTime goes back to 0 so beats still inside the next read window are
     * scheduled again with new delays.
     */
    private void setStartTime(long l) {
        this.startTime = l;
        if (beater != null) {
            beater.resetBeats();
            lastBeatTime = 0;
        }
    }

    /**
     * Paints the grid once into the cached background bitmap. Dots every 1 dp, except at every
     * fifth step, then every fifth step a line, solid at multiples of ten and dashed in between.
     * The same index drives both directions, so the squares stay square.
     */
    private void drawGrid(Canvas background) {
        background.drawColor(backgroundColor);
        int h = this.background.getHeight();
        int w = this.background.getWidth();
        float lineStep = FileUtils.dpToPx(context, 1);

        // Offsets the horizontal grid so a solid line passes through the vertical middle. Example:
        // height 1000 px and 2 px per step gives 500 % 20 - 20 = -20, and step 260 lands on y 500.
        int dy = h / 2 % (int) (lineStep * 10) - (int) (lineStep * 10);
        int dx = 0;

        Paint linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(gridColor);
        linePaint.setStrokeWidth(Math.max(FileUtils.dpToPx(context, 0.08f), 1));

        // Multiples of five are skipped in both dot loops because a solid or dashed line covers
        // those positions.
        int i = 1;
        for (float y = 0; y <= h; ) {
            int x = 1;
            y = i * lineStep + dy;
            for (float xPx = 0; xPx <= w; ) {
                xPx = x * lineStep;
                drawTick(background, xPx + dx, y, linePaint);
                x++;
                if (x % 5 == 0)
                    x++;
            }
            i++;
            if (i % 5 == 0)
                i++;
        }

        // Runs until both directions pass the bitmap edge, drawing each line only while its own
        // coordinate is inside.
        i = 0;
        float xPx = 0, y = 0;
        while (xPx <= w || y <= h) {
            xPx = i * lineStep;
            y = xPx + dy;
            if (i % 10 == 0) {
                if (xPx <= w)
                    background.drawLine(xPx + dx, 0, xPx + dx, h, linePaint);
                if (y <= h)
                    background.drawLine(0, y, w, y, linePaint);
            } else {
                if (xPx <= w)
                    drawDashedVertical(background, xPx + dx, 0, h, linePaint);
                if (y <= h)
                    drawDashedHorizontal(background, 0, w, y, linePaint);
            }
            i += 5;
        }
    }

    /**
     * Dashes are one dot every 6 px: a dot is placed on every other 3 px step.
     */
    private void drawDashedHorizontal(Canvas background, float startX, float endX, float y,
            Paint linePaint) {
        boolean draw = true;
        for (float x = startX; x <= endX; x += 3) {
            if (draw)
                drawTick(background, x, y, linePaint);
            draw = !draw;
        }
    }

    private void drawDashedVertical(Canvas background, float x, float startY, float endY,
            Paint linePaint) {
        boolean draw = true;
        for (float y = startY; y < endY; y += 3) {
            if (draw)
                drawTick(background, x, y, linePaint);
            draw = !draw;
        }
    }

    /**
     * The dot is a tickSize square whose lower right corner is at (x, y).
     */
    private void drawTick(Canvas background, float x, float y, Paint linePaint) {
        background.drawRect(x - tickSize, y - tickSize, x, y, linePaint);
    }

    /**
     * Recomputes the horizontal scale and everything that depends on it, in order: content width,
     * screen width in samples and the viewport.
     */
    private void recalculateScale() {
        if (sampleRate == 0)
            return;
        float mmPerSec = sweepSpeed;
        // Example: sweep speed 25 as 50 px at 2 px per dp, divided by 500 Hz, gives 0.1 px per
        // sample; a 1000 px wide view then holds 10000 samples (20 s) per screen.
        pixelsPerSample = FileUtils.dpToPx(context, mmPerSec) / sampleRate;
        updateLeadScale();
        layoutPages();
        updateViewport();
    }

    /**
     * Rebuilds the viewport's horizontal range from timePosition and asks the listener to seek
     * there.
     */
    private void updateViewport() {
        this.viewport.left = timePosition * pixelsPerSample;
        this.viewport.right = this.viewport.left + viewWidth;
        ViewCompat.postInvalidateOnAnimation(this);
        setTimePosition(timePosition, true);
    }

    /**
     * Recreates the track list: one labelled track per ECG channel, taking names in order, then
     * ReSp and SpO2 when available. layoutPages runs at the end because each rebuild leaves every
     * track at its defaults.
     */
    private synchronized void rebuildPaths() {
        pathStates.clear();
        LinkedHashSet list;
        switch (ecgLeadSystem) {
            case 2:
                List tmp = new ArrayList(Arrays.asList(standardLeadNames));
                // For gain variants 1 and 2 the seventh standard name becomes "Vx".
                if (leadVariant == 1 || leadVariant == 2)
                    tmp.set(6, "Vx");
                list = new LinkedHashSet(tmp);
                break;
            case 1:
            default:
                list = new LinkedHashSet(Arrays.asList(ecgLeadNames));
                break;
        }
        // For gain variants 3 and 4 two names are removed, so the channels after them take the
        // next remaining names.
        if (leadVariant == 3 || leadVariant == 4) {
            list.remove("V2");
            list.remove("V3");
        }
        Iterator it = list.iterator();
        for (int i = 0; i < ecgChannelCount; i++) {
            PathState state = new PathState();
            state.label = (String) it.next();
            pathStates.add(state);
        }

        // The ReSp track follows the ECG channels, where completeScreen and pumpData draw the lead
        // values.
        if (respAvailable) {
            PathState state = new PathState();
            state.label = "ReSp";
            pathStates.add(state);
        }

        if (spo2Available) {
            PathState state = new PathState();
            state.label = "SpO2";
            pathStates.add(state);
        }
        layoutPages();
    }

    public void setSelectedToPrint(ArrayList<Interval> selectedIntervals1) {
        this.selectedIntervals = selectedIntervals1;
    }

    /**
     * Rebuilds the tracks whether or not respVisible changed; the flag itself changes only when a
     * ReSp signal exists.
     */
    public void setRespVisible(boolean respVisible1) {
        if (respAvailable) {
            this.respVisible = respVisible1;
        }
        rebuildPaths();
    }

    /**
     * A pinch takes priority over scroll and fling. The gesture detector sees only events the
     * pinch detector did not use, and any event either one used is reported as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean retVal = scaleDetector.handleTouch(ev);
        if (!retVal)
            retVal = gestureDetector.onTouchEvent(ev);
        return retVal || super.onTouchEvent(ev);
    }


    public void setBeater(Beater beater) {
        this.beater = beater;
    }

    /**
     * Moves the viewport along a running fling while not in live mode, and starts an edge glow the
     * first time the fling passes an end.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (running)
            return;
        boolean needsInvalidate = false;
        if (this.scroller.computeScrollOffset()) {
            computeContentSize(contentSize);

            int currX = scroller.getCurrX();
            int currY = scroller.getCurrY();

            // Glows appear only when there is room to scroll on that axis; vertically the viewport
            // already spans the full 0 to 1 range, so no vertical scrolling happens.
            boolean canScrollHorizontal = viewport.left > 0 || viewport.right < contentWidth;
            boolean canScrollVertical = viewport.top > 0 || viewport.bottom < 1;

            if (canScrollHorizontal && currX < 0 && leftEdge.isFinished() && !leftAbsorbed) {
                leftEdge.onAbsorb((int) scroller.getCurrVelocity());
                leftAbsorbed = true;
                needsInvalidate = true;
            } else if (canScrollHorizontal && currX > contentSize.x - contentRect.width() && rightEdge.isFinished()
                    && !rightAbsorbed) {
                rightEdge.onAbsorb((int) scroller.getCurrVelocity());
                rightAbsorbed = true;
                needsInvalidate = true;
            }

            if (canScrollVertical && currY < 0 && topEdge.isFinished() && !topAbsorbed) {
                topEdge.onAbsorb((int) scroller.getCurrVelocity());
                topAbsorbed = true;
                needsInvalidate = true;
            } else if (canScrollVertical && currY > contentSize.y - contentRect.height() && bottomEdge.isFinished()
                    && !bottomAbsorbed) {
                bottomEdge.onAbsorb((int) scroller.getCurrVelocity());
                bottomAbsorbed = true;
                needsInvalidate = true;
            }

            // Maps the scroller's pixel position back to viewport units; for example, halfway
            // through the scroll range gives half of contentWidth.
            float xSize = (contentWidth - 0) * currX / contentSize.x;
            float ySize = 1.0f - currY * 1.0f / contentSize.y;
            scrollViewport(xSize + 0, ySize);
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Size in scroller pixels: the content rect scaled by how many viewport widths or heights the
     * content holds. With no padding the width equals contentWidth.
     */
    private void computeContentSize(Point size) {
        int contentW = (int) (contentRect.width() * (contentWidth - 0) / viewport.width());
        int contentH = (int) (contentRect.height() * 1.0f / viewport.height());
        size.set(contentW, contentH);
    }

    /**
     * Starts the fling from the viewport's current position, allowing half a content rect of
     * overscroll at each end; a new call cancels any running fling.
     */
    private void fling(int velocityX, int velocityY) {
        releaseEdges();
        computeContentSize(contentSize);
        viewportCopy.set(viewport);

        int startX = (int) (contentSize.x * (viewportCopy.left - 0) / (contentWidth - 0));
        int startY = (int) (contentSize.y * (1 - viewportCopy.bottom) / 1);

        this.scroller.forceFinished(true);
        this.scroller.fling(startX, startY, velocityX, velocityY, 0, contentSize.x
                        - contentRect.width(), 0, contentSize.y - contentRect.height(),
                contentRect.width() / 2, contentRect.height() / 2);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Keeps left within [0, contentWidth - width] and bottom within [height, 1]. The window's left
     * edge becomes timePosition, truncated to whole samples.
     */
    private void scrollViewport(float newLeft, float newBottom) {
        float width = viewport.width();
        float height = viewport.height();

        float left = Math.max(0, Math.min(newLeft, contentWidth - width));
        float bottom = Math.max(0 + height, Math.min(newBottom, 1));
        this.viewport.set(left, bottom - height, left + width, bottom);
        setTimePosition((int) (this.viewport.left / pixelsPerSample), true);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Called at the start of a touch or fling so each edge can glow again.
     */
    private void releaseEdges() {
        bottomAbsorbed = false;
        rightAbsorbed = false;
        topAbsorbed = false;
        leftAbsorbed = false;

        leftEdge.onRelease();
        topEdge.onRelease();
        rightEdge.onRelease();
        bottomEdge.onRelease();
    }

    /**
     * A pinch changes either sweep speed or sensitivity, whichever the span at its start selects,
     * by at most one mode step from the mode at that start.
     */
    private class ScaleListener extends PinchDetector.PinchListener {
        private float sweepScale = 1;
        private float sensitivityScale = 1;
        private int startSensitivityMode;
        private int startSweepSpeedMode;
        private boolean leadS;
        private boolean sweepS;

        @Override
        public boolean onScale(PinchDetector detector) {
            sensitivityScale *= detector.getScaleFactorX();
            sensitivityScale = Math.max(0.01f, Math.min(sensitivityScale, 1000.0f));
            sweepScale *= detector.getScaleFactorY();
            sweepScale = Math.max(0.01f, Math.min(sweepScale, 1000.0f));
            // Step from the scale gathered so far: truncate(2 * log2(scale)), kept within -1..1.
            // Examples: 1.3 gives 0 (no change), 1.5 gives +1 and 0.6 gives -1.
            int xNewMode = Math.max(-1, Math.min(1, (int) (FileUtils.log(sensitivityScale, 2.0) * 2.0)));
            int sNewMode = Math.max(-1, Math.min(1, (int) (FileUtils.log(sweepScale, 2.0) * 2.0)));

            // Seeking back to the start mode on each callback means the step is measured from the
            // start of the gesture, not added up over callbacks.
            if (leadS) {
                sweepSpeedIterator.seek(startSweepSpeedMode);
                int newMode = (int) sweepSpeedIterator.advance(sNewMode);
                if (newMode != sweepSpeedMode) {
                    setSweepSpeedMode(newMode);
                    String mask = getFormattedString(R.string.strSweepSpeedScaleMask,
                            new Object[]{String.format("%s", sweepSpeed)});
                    // One Toast is created and reused, so quick changes update its text instead of
                    // stacking messages.
                    if (toast == null) {
                        toast = Toast.makeText(context, mask, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    }
                    toast.setText(mask);
                    toast.show();
                }
            }
            if (sweepS) {
                sensitivityIterator.seek(startSensitivityMode);
                int newMode = (int) sensitivityIterator.advance(xNewMode);
                if (newMode != sensitivityMode) {
                    setSensitivityMode(newMode);
                    String mask = getFormattedString(R.string.strSensScaleMask,
                            new Object[]{String.format("%s", sensitivity)});
                    if (toast == null) {
                        toast = Toast.makeText(context, mask, Toast.LENGTH_LONG);
                    }
                    toast.setText(mask);
                    toast.show();
                }
            }
            return true;
        }

        /**
         * Records the start modes and resets both gathered scales, so each pinch starts at scale
         * 1.
         */
        @Override
        public boolean onScaleBegin(PinchDetector detector) {
            startSensitivityMode = sensitivityMode;
            startSweepSpeedMode = sweepSpeedMode;

            sweepScale = 1;
            sensitivityScale = 1;

            // The choice is made once per gesture from the span at its start and holds until the
            // pinch ends.
            leadS = detector.getSpanX() > detector.getSpanY();
            sweepS = !leadS;
            return true;
        }
    }

    /**
     * Touch-down stops any fling; scroll drags the window; fling both starts a fling and may
     * change the page.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            releaseEdges();
            viewportCopy.set(viewport);
            scroller.forceFinished(true);
            ViewCompat.postInvalidateOnAnimation(RecView.this);
            return true;
        }

        /**
         * The fling is started before the page check, so a vertical swipe also flings. A page
         * changes only on a mostly vertical swipe longer than 100 px, but not over 1000 px, and
         * faster than 100 px/s; an upward swipe goes to the next page.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            fling((int) -velocityX, (int) -velocityY);
            float dltY = Math.abs(e1.getY() - e2.getY());
            float dltX = Math.abs(e1.getX() - e2.getX());

            if (dltY > 1000) {
            } else if (dltX > dltY) {
            } else if (Math.abs(velocityY) > 100 && dltY > 100) {
                if (e1.getY() > e2.getY())
                    nextPage();
                else
                    previousPage();
            }
            return true;
        }

        /**
         * Ignored in live mode so dragging does not fight the moving sweep; false lets the event
         * fall through.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
            if (running)
                return false;
            // Turns the finger movement into viewport units; dy changes sign because the
            // viewport's y value increases upward here.
            dX = dX * viewport.width() / contentRect.width();
            dY = -dY * viewport.height() / contentRect.height();

            computeContentSize(contentSize);

            // These are the scroller positions the drag would reach without clamping; values past
            // either end drive the matching edge glow.
            int startX = (int) (contentSize.x * (viewport.left + dX - 0) / (contentWidth - 0));
            int startY = (int) (contentSize.y * (1 - viewport.bottom - dY) / 1);

            boolean canScrollHorizontal = viewport.left > 0 || viewport.right < contentWidth;
            boolean canScrollVertical = viewport.top > 0 || viewport.bottom < 1;

            scrollViewport(viewport.left + dX, viewport.bottom + dY);

            if (canScrollHorizontal && startX < 0) {
                leftEdge.onPull((float) startX / contentRect.width());
                leftAbsorbed = true;
            }
            if (canScrollVertical && startY < 0) {
                topEdge.onPull((float) startY / contentRect.height());
                topAbsorbed = true;
            }
            if (canScrollHorizontal && startX > contentSize.x - contentRect.width()) {
                rightEdge.onPull(
                        (float) (startX - contentSize.x + contentRect.width()) / contentRect.width());
                rightAbsorbed = true;
            }
            if (canScrollVertical && startY > contentSize.y - contentRect.height()) {
                bottomEdge.onPull(
                        (float) (startY - contentSize.y + contentRect.height()) / contentRect.height());
                bottomAbsorbed = true;
            }
            return true;
        }

    }

    /**
     * Each glow is drawn in a translated and rotated canvas so one EdgeEffect shape serves every
     * side. Frames are requested again while any glow is still animating.
     */
    private void drawEdgeEffects(Canvas canvas) {
        boolean needsInvalidate = false;

        if (!topEdge.isFinished()) {
            int restoreCount = canvas.save();
            canvas.translate(contentRect.left, contentRect.top);
            topEdge.setSize(contentRect.width(), contentRect.height());
            if (topEdge.draw(canvas)) {
                needsInvalidate = true;
            }
            canvas.restoreToCount(restoreCount);
        }
        if (!bottomEdge.isFinished()) {
            int restoreCount = canvas.save();
            canvas.translate(2 * contentRect.left - contentRect.right, contentRect.bottom);
            canvas.rotate(180, contentRect.width(), 0);
            bottomEdge.setSize(contentRect.width(), contentRect.height());
            if (bottomEdge.draw(canvas)) {
                needsInvalidate = true;
            }
            canvas.restoreToCount(restoreCount);
        }
        if (!leftEdge.isFinished()) {
            int restoreCount = canvas.save();
            canvas.translate(contentRect.left, contentRect.bottom);
            canvas.rotate(-90, 0, 0);
            leftEdge.setSize(contentRect.height(), contentRect.width());
            if (leftEdge.draw(canvas)) {
                needsInvalidate = true;
            }
            canvas.restoreToCount(restoreCount);
        }
        if (!rightEdge.isFinished()) {
            int restoreCount = canvas.save();
            canvas.translate(contentRect.right, contentRect.top);
            canvas.rotate(90, 0, 0);
            rightEdge.setSize(contentRect.height(), contentRect.width());
            if (rightEdge.draw(canvas)) {
                needsInvalidate = true;
            }
            canvas.restoreToCount(restoreCount);
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Zero sizes are ignored. Otherwise padding gives the content rect, tracks are laid out again
     * for the new size, and all screens are redrawn.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        Log.v("RecView", String.format("surface onSizeChanged %d %d", w, h));
        if(w ==0 || h == 0){
            return;
        }
        this.contentRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        viewWidth = w;
        viewHeight = h;
        viewport.right = viewport.left + w;
        layoutPages();
        updateLeadScale();
        // The grid bitmap is remade only when the view grows, so a smaller view reuses the larger
        // bitmap and draws its top left part.
        if (background == null || background.getHeight() < h || background.getWidth() < w) {
            background = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            drawGrid(new Canvas(background));
        }
        this.invalidateScreens();
    }

    public boolean getPause() {
        return paused;
    }

    /**
     * Index over a fixed list whose advance stays within the list's ends.
     */
    private static class OneCallIterator<T> {
        private final List items;
        private int index;

        public OneCallIterator(List items) {
            this.items = items;
        }

        public Object current() {
            return items.get(index);
        }

        /**
         * Example over six items: index 4 with n 3 gives 5, and index 0 with n -2 stays 0.
         */
        public Object advance(int n) {
            index += n;
            index = Math.max(0, Math.min(index, items.size() - 1));
            return items.get(index);
        }

        /**
         * A value not in the list sets the index to -1. advance then clamps it back to 0, so a
         * stepping call that follows returns the first item.
         */
        public void seek(Object v) {
            if (current().equals(v))
                return;
            index = items.indexOf(v);
        }
    }

    /**
     * One live frame, run on the render thread: aligns time, reads new beats and schedules them,
     * draws up to one screen of new samples from readPosition into the screens, then asks for a
     * redraw.
     */
    private synchronized void pumpData() {
        int i1;
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }

        // The first frame puts the newest sample at now minus the span from getFirmwareVersion()
        // (ms), so the display trails the data by that much. Example: 10000 samples at 500 Hz with
        // 1000 ms gives timePosition 9500.
        if (startTime == 0) {
            Log.i("RecView", "mTimeCount = mReadTc " + readPosition);
            setStartTime(System.currentTimeMillis()
                    - ecgDataProcessor.getSampleTotal() * 1000L / sampleRate
                    + ecgDataProcessor.getFirmwareVersion());
        }
        syncTimeOffset();
        int currentTimeCount = (int) (readPosition);
        int readCount = ecgDataProcessor.getSampleTotal() - currentTimeCount;
        int drawTo = 3 * screenSamples;
        // When reading is more than two screens ahead of the visible position, drawing stops for
        // this frame so screens still on display are not overwritten.
        int screensGone = (currentTimeCount - timePosition) / screenSamples;
        if (screensGone > 2) {
            pendingTimeShift = 0;
            postInvalidate();
            return;
        }

        // The beat window starts at most two screens before the read position; after reading, it
        // moves to 10 samples before the last real beat so the next read includes that beat and
        // any beat completed after it.
        beatsReadPosition = Math.max(beatsReadPosition, currentTimeCount - screenSamples * 2);
        beats = ecgDataProcessor.readBeats((int) (beatsReadPosition * 1000L / sampleRate),
                (int) (ecgDataProcessor.getSampleTotal() * 1000L / sampleRate),
                beats);
        for (int i = beats.size() - 1; i >= 0; i--) {
            SignalDataProcessor.Beat beat = (SignalDataProcessor.Beat) beats.get(i);
            if (beat.beatType > 0) {
                beatsReadPosition = (int) ((long) beat.position * sampleRate / 1000L - 10);
                break;
            }
        }

        drawBeats(beats, false);


        // Beats have positions in ms, so startTime + position - now is the delay until the sweep
        // reaches the beat. Beats already past are only logged.
        long time = System.currentTimeMillis();
        for (SignalDataProcessor.Beat beat : (List<SignalDataProcessor.Beat>) beats) {
            if (beat.beatType == 0)
                continue;
            if (beat.position <= lastBeatTime)
                continue;
            lastBeatTime = beat.position;
            long delay = startTime + beat.position - time;
            if (delay >= 0 && beater != null) {
                this.beater.scheduleBeat(beat.beatType, delay);
            } else {
                Log.d("RecView",
                        "Player delay < 0 mReadBeatsTc = " + beatsReadPosition + " mReadTc " + readPosition);
            }
        }
        // With no leads, a type-0 beat with no delay is sent on every frame.
        if (ecgDataProcessor.getLeadCount() == 0 && this.beater != null) {
            this.beater.scheduleBeat(0, 0);
        }

        if (readCount > 1) {
            if (readCount > 2500)
                Log.d("RecView", "readCount > 2500 " + readCount);
            // At most one screen, and never more than the 4096-sample buffer, is read per frame; a
            // larger backlog is drawn over later frames.
            if (readCount > screenSamples)
                readCount = screenSamples;
            if (ecgDataProcessor.getChannelCount() < ecgChannelCount) {
                Log.e("RecView", "mDataProcessor.getEcgChannelCount() < mEcgChannelCount");
                return;
            }

            int length = 0;
            for (i1 = 0; i1 < ecgChannelCount; i1++) {
                if (readCount > this.readBuffer.length)
                    readCount = this.readBuffer.length;
                length = ecgDataProcessor.copyEcgChannel(this.readPosition, i1, this.readBuffer, readCount);

                if (length > 1) {
                    // One flag per second of the block, plus one for a partial second. A return of
                    // 0 passes no flags, so the block is drawn plain.
                    int offs_count = readCount / sampleRate + 1;
                    int f = ecgDataProcessor.copyLeadOff(this.readPosition / sampleRate, i1,
                            this.beatFlags, offs_count);
                    // While paused, samples are still read and readPosition advances, but nothing
                    // is drawn.
                    if (this.running)
                        addFlaggedPathSamples(i1, readPosition, this.readBuffer, length,
                                f == 0 ? null : this.beatFlags);
                } else if (length == 0) {
                    Log.w("RecView", "length == 0");
                    readPosition = ecgDataProcessor.getSampleTotal();
                    beatsReadPosition = readPosition;
                    return;
                }
            }

            int leadLength = ecgDataProcessor.copyLeadValues(readPosition, readBuffer, readCount);
            if (leadLength > 1 && this.running) {
                addPathSamples(i1, readPosition, this.readBuffer, leadLength);
            }
            Screen screen = findScreenAt(readPosition, true);
            if (screen != null)
                drawTimeLabels(screen.getCanvas(), screen.index, 0, viewWidth, viewHeight);
            if (readCount != length) {
                Log.w("RecView", "readCount " + readCount + " != length " + length);
                readCount = length;
            }
            // Advances by one less than the samples read, so the last sample is read again next
            // frame and starts the new path segment. Example: readPosition 1000 with 21 new
            // samples draws 1000..1020 and moves to 1020.
            if (readCount >= 1)
                this.readPosition += readCount - 1;
        } else if (readCount < 0) {
            readPosition = Math.max(ecgDataProcessor.getSampleTotal() - screenSamples, 0);
            Log.d("RecView", "readCount < 0 " + this.readPosition);
        }

        postInvalidate();
    }

    /**
     * Draws a short vertical line above each real beat and, between neighbouring beats, their
     * distance in ms in bold when it fits. Line points are collected per screen and drawn when the
     * beats move to another screen. With newScreen false, only screens that already have a canvas
     * are drawn into.
     */
    private void drawBeats(List beats, boolean newScreen) {
        synchronized (this) {
            if (beats == null)
                return;
            Screen screen = null;
            float beatLabelY = dp * 2.9f;
            float lineEnd = dp * 1.3f;

            float[] pts = new float[beats.size() * 4];
            int ip = 0;
            int lastPos = -1;
            float lastX = -1;
            for (SignalDataProcessor.Beat beat : (List<SignalDataProcessor.Beat>) beats) {
                if (beat.beatType == 0)
                    continue;
                // Converts the beat's ms position to a sample, then to its screen and x; e.g. 1800
                // ms at 500 Hz is sample 900.
                int onTime = (int) ((long) beat.position * sampleRate / 1000);
                int iScreen = onTime / screenSamples;
                float beatX = onTime % screenSamples * pixelsPerSample;
                // The label goes midway between the two beats and only when the gap is over 1.1
                // times the text width. When this beat wrapped to the next screen (x smaller than
                // the last), its x is moved one screen width right so the label's part on the old
                // screen is drawn.
                if (lastPos >= 0 && screen != null && screen.getCanvas() != null) {
                    String stRt = String.valueOf(beat.position - lastPos);
                    float labelX = beatX;
                    if (beatX < lastX) {
                        labelX = beatX + screenSamples * pixelsPerSample;
                    }
                    float textWidth = boldLabelPaint.measureText(stRt);
                    if (labelX - lastX > textWidth * 1.1) {
                        float x = (labelX + lastX - textWidth) / 2;
                        screen.getCanvas().drawText(stRt, x, beatLabelY, this.boldLabelPaint);
                    }
                }
                // Before switching screens the collected lines are drawn on the old screen. The
                // wrapped label is then drawn again on the new screen with the previous x moved
                // one screen left, so each screen shows its part.
                if (screen == null || screen.index != iScreen) {
                    if (screen != null && screen.getCanvas() != null)
                        screen.getCanvas().drawLines(pts, 0, ip, beatLinePaint);
                    ip = 0;
                    screen = findScreenAt(onTime, false);
                    if (screen == null) {
                        continue;
                    }
                    if (screen.getCanvas() == null) {
                        Log.e("RecView", "canvas == null 2");
                        continue;
                    }
                    if (lastPos >= 0) {
                        String st_rt = String.valueOf(beat.position - lastPos);
                        float labelX = lastX;
                        if (beatX < lastX) {
                            labelX = lastX - screenSamples * pixelsPerSample;
                        }
                        float textWidth = boldLabelPaint.measureText(st_rt);
                        if (beatX - labelX > textWidth * 1.1) {
                            float x = (labelX + beatX - textWidth) / 2;
                            screen.getCanvas().drawText(st_rt, x, beatLabelY, this.boldLabelPaint);
                        }
                    }
                }
                // Each beat adds one segment of four floats (x, top, x, bottom); pts holds four
                // floats per beat, which covers the whole list.
                int i = ip + 1;
                pts[ip] = beatX;
                ip = i + 1;
                pts[i] = beatLabelY;
                i = ip + 1;
                pts[ip] = beatX;
                ip = i + 1;
                pts[i] = lineEnd;
                lastPos = beat.position;
                lastX = beatX;
            }
            if (screen != null && screen.getCanvas() != null)
                screen.getCanvas().drawLines(pts, 0, ip, beatLinePaint);
        }
    }

    /**
     * Live clock: sets timePosition to the number of samples since startTime, e.g. 4 s at 500 Hz
     * gives 2000. A non-zero pendingTimeShift is first moved into startTime in steps, and
     * timePosition then stays put until it is used up.
     */
    private void syncTimeOffset() {
        if (startTime != 0 && running) {
            // Elapsed ms are turned into samples using long arithmetic.
            int chunkCount = (int) ((long) (int) (System.currentTimeMillis() - startTime) * sampleRate / 1000L);
            long time;
            int delta;

            // The step is the smaller of the remaining shift and the samples that timePosition
            // trails the clock by. Moving startTime forward slows the clock by that amount.
            if (pendingTimeShift > 0) {
                delta = Math.min(chunkCount - timePosition, pendingTimeShift);
                pendingTimeShift -= delta;
                time = startTime + delta * 1000L / sampleRate;
                setStartTime(time);
            } else if (pendingTimeShift < 0) {
                delta = Math.max(chunkCount - timePosition, -pendingTimeShift);
                time = startTime - delta * 1000L / sampleRate;
                pendingTimeShift += delta;
                setStartTime(time);
            }

            delta = 0;
            if (pendingTimeShift == 0)
                delta = chunkCount - timePosition;
            setTimePosition(timePosition + delta, false);
        }
    }

}

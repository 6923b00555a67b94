/*
 * Tracks the state of a screen that steps through stored recordings. A database cursor set through
 * setCursor supplies each row's id, file name, new flag and sent time. openRecAt moves that cursor
 * and hands the file name to openFile, which loads a RecordFile and publishes it through LiveData
 * with the position reset to 0. A main-looper TimerHandler marks a new record as read once it has
 * stayed open for three seconds. Print selections are sorted Interval lists inside recordExtra and
 * are toggled at the current position, while failures go out as text through errorLiveData.
 */
package com.dalvevan.telecardian.client.views;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.models.Interval;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.models.db.RecordExtraColumn;
import com.dalvevan.telecardian.client.utils.EcgParametersUtils;
import com.dalvevan.telecardian.client.utils.HideTimer;
import com.dalvevan.telecardian.client.utils.RecPlayer;
import com.dalvevan.telecardian.client.utils.RecordFileUtils;
import com.dalvevan.utils.SingleLiveEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The LiveData updates here go through setValue, which must run on the main thread; the plain
 * fields are not synchronized.
 */
public final class RecViewViewModel extends AndroidViewModel {
    private Cursor cursor;
    private boolean cursorOpened;
    private boolean hasSelection;
    private String fileName;
    private HideTimer hideTimer = new HideTimer();
    private int mode;
    private boolean ready;
    private int position;
    private int intervalLength;
    private long recId;
    private final RecordExtraColumn recordExtra;
    public RecPlayer recPlayer;
    private final MutableLiveData recordLiveData;
    public RecordFile recordFile;
    private int recordingState;
    private long sentTime;
    private final MutableLiveData errorLiveData;
    private final MutableLiveData positionLiveData;
    private final SingleLiveEvent triggerLiveData;
    private final MutableLiveData selectionLiveData;
    /**
     * Kept in a field because TimerHandler holds the listener only through a WeakReference; this
     * strong reference keeps it alive as long as the view model.
     */
    private final Function0 newFileListener;
    private final TimerHandler timerHandler;

    public RecViewViewModel(Application application) {
        super(application);
        recordLiveData = new MutableLiveData();
        errorLiveData = new MutableLiveData();
        positionLiveData = new MutableLiveData(0);
        triggerLiveData = new SingleLiveEvent();
        selectionLiveData = new MutableLiveData();
        recordExtra = new RecordExtraColumn();
        recPlayer = new RecPlayer();
        Log.e(RecViewViewModelKt.getTag(), "CreatedModel");
        // Marks the opened record as no longer new once the timer fires
        newFileListener = () -> {
            markRecordRead();
            return Unit.INSTANCE;
        };
        // The listener fires 3000 ms after schedule(), on the main looper.
        timerHandler = new TimerHandler(newFileListener, 3000);
    }

    /**
     * Scans linearly for the first selected interval that contains the current position, treating
     * it as half-open: with start 100 and end 350, position 349 matches and 350 does not. Returns
     * -1 when nothing matches or no list exists.
     */
    private int findSelectedIntervalIndex() {
        int pos = ((Integer)getPositionLiveData().getValue()).intValue();
        if (recordExtra.selectedToPrint == null) {
            return -1;
        }
        int count = recordExtra.selectedToPrint.size();
        int index = 0;
        while(index < count) {
            Interval interval = (Interval)recordExtra.selectedToPrint.get(index);
            if (pos >= interval.start && pos < interval.end) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Writes the current epoch-millisecond time as modified and clears the new flag on the row of
     * recId, using recId as it stands when the timer message arrives.
     */
    private void markRecordRead() {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("modified", Long.valueOf(now));
        values.put("new", 0);
        Uri uri = ContentUris.withAppendedId(Archive.Records.CONTENT_URI, recId);
        getApplication().getContentResolver().update(uri, values, null, null);
    }

    private void clearTrigger() {
        triggerLiveData.setValue(null);
    }

    private String getStringRes(int resId) {
        String string = getApplication().getString(resId);
        return string;
    }

    public final LiveData<Object> getSelectionLiveData() {
        return selectionLiveData;
    }

    public final LiveData<Integer> getPositionLiveData() {
        return positionLiveData;
    }

    public final LiveData<RecordFile> getRecordLiveData() {
        return recordLiveData;
    }

    /**
     * With no cursor set, both hasPrevious and hasNext report true, so movePrevious and moveNext
     * still shift position and call openRecAt, which then only clears the trigger.
     */
    public final boolean hasPrevious() {
        Cursor cursor = this.cursor;
        return !(cursor != null && cursor.isFirst());
    }

    public final boolean hasNext() {
        Cursor cursor = this.cursor;
        return !(cursor != null && cursor.isLast());
    }

    public final boolean isInSelection() {
        return findSelectedIntervalIndex() >= 0;
    }

    public final boolean isModeDefault() {
        return mode == 0;
    }

    /**
     * position is changed before the open and stays changed even if moveToPosition fails.
     */
    public final void movePrevious() {
        if (hasPrevious()) {
            openRecAt(--position);
        }
    }

    /**
     * fileName is stored even when the early return skips reloading. Asking for the file already
     * loaded leaves recordFile, the published record and the position untouched. Otherwise the new
     * file, or null after a failed open, is published and the position goes back to 0.
     */
    public final void openFile(String fileName) {
        this.fileName = fileName;
        if (this.recordFile != null) {
            if (TextUtils.equals(this.recordFile.getFileName(), fileName)) {
                return;
            }
        }
        try {
            Application application = getApplication();
            this.recordFile = RecordFileUtils.openRecordFile(application, fileName);
        } catch (Exception exception) {
            postError("Error open file " + fileName);
            Log.e(RecViewViewModelKt.getTag(), "Error open file!");
            exception.printStackTrace();
            recordFile = null;
        }
        recordLiveData.setValue(recordFile);
        positionLiveData.setValue(0);
    }

    /**
     * Moves the cursor to index and loads that row's record. An out-of-range index or a missing
     * cursor leaves the current record in place and only clears the trigger event.
     */
    public final void openRecAt(int index) {
        Unit trigger = null;
        Cursor cursor = this.cursor;
        if (cursor != null) {
            if (cursor.moveToPosition(index)) {
                int recId = cursor.getInt(cursor.getColumnIndex("_id"));
                String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                int isNew = cursor.getInt(cursor.getColumnIndex("new"));
                this.recId = recId;
                sentTime = cursor.getInt(cursor.getColumnIndex("sent"));
                // Cancelling first means a pending read-mark for the previous record never fires
                // against the new recId, so the mark lands only if this record stays open for the
                // full delay.
                timerHandler.removeMessages(1);
                if (isNew > 0) {
                    timerHandler.schedule();
                }
                openFile(fileName);
                // Runs on every open that leaves a record loaded, including the early return for
                // the same file name, so saveIfMissing can be called again for a record already
                // shown.
                if (recordFile != null) {
                    EcgParametersUtils.Companion companion = EcgParametersUtils.Companion;
                    Application application = getApplication();
                    companion.saveIfMissing(application, this.recId, recordFile);
                }
            } else {
                Log.e(RecViewViewModelKt.getTag(), "openRecPosition mCursor.moveToPosition false");
                clearTrigger();
            }
            // trigger only records that a cursor existed; its value is never read.
            trigger = Unit.INSTANCE;
        }
        if (trigger == null) {
            Log.e(RecViewViewModelKt.getTag(), "openRecPosition mCursor == null");
            clearTrigger();
        }
    }

    public final void moveNext() {
        if (hasNext()) {
            openRecAt(++position);
        }
    }

    /**
     * If the position lies in a selected interval, that interval is removed; otherwise a new
     * interval of intervalLength starting at the position is inserted. Nothing happens while
     * selectedToPrint is null.
     */
    public final void toggleSelectedInterval() {
        int pos = ((Integer)getPositionLiveData().getValue()).intValue();
        if (recordExtra.selectedToPrint == null) {
            return;
        }
        int idx = findSelectedIntervalIndex();
        if (idx >= 0) {
            recordExtra.selectedToPrint.remove(idx);
        } else {
            // Keep the list ordered by interval start
            int insertAt = 0;
            // Stops after the last interval whose start is at or below pos: with starts 0 and 500
            // and pos 300, insertAt ends at 1.
            for (int i = recordExtra.selectedToPrint.size(); insertAt < i && ((Interval)recordExtra.selectedToPrint.get(insertAt)).start <= pos; ++insertAt) {
            }
            recordExtra.selectedToPrint.add(insertAt, new Interval(pos, pos + intervalLength));
        }
        // The emitted value is always null; the emission itself tells observers that the selection
        // list changed.
        selectionLiveData.setValue(null);
    }

    public final void setCursorOpened(boolean z) {
        cursorOpened = z;
    }

    public final void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public final void setHasSelection(boolean value) {
        hasSelection = value;
    }

    public final void setMode(int value) {
        mode = value;
    }

    public final void setReady(boolean value) {
        ready = value;
    }

    public final void setPosition(int value) {
        position = value;
    }

    public final void setIntervalLength(int value) {
        intervalLength = value;
    }

    public final void setRecId(long value) {
        recId = value;
    }

    public final void setRecordingState(int value) {
        recordingState = value;
    }

    public final void setSentTime(long value) {
        sentTime = value;
    }

    /**
     * Skips setValue when the value is unchanged, so observers are not woken by repeated equal
     * positions.
     */
    public final void setPositionValue(int value) {
        Integer current = (Integer) positionLiveData.getValue();
        if (current == null || value != current) {
            positionLiveData.setValue(value);
        }
    }

    public final void postError(String text) {
        errorLiveData.setValue(text);
    }

    /**
     * Returns ready, and when it is false also posts the localized select-patient message as an
     * error.
     */
    public final boolean checkReady() {
        int readyFlag = ready ? 1 : 0;
        if (readyFlag != 0) {
            return true;
        }
        postError(getStringRes(R.string.select_patient_first));
        return false;
    }

    /**
     * Prefers the display name reported by a content provider and falls back to the last path
     * segment; a failed query is logged and the fallback is used. A path of /records/day1/rec.ecg
     * gives rec.ecg. Returns null only when both lookups give nothing.
     */
    public final String resolveFileName(Uri uri) {
        String name = null;
        try {
            String scheme = uri.getScheme();
            if (scheme != null && scheme.equals("content")) {
                Cursor cursor = getApplication().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            name = cursor.getString(cursor.getColumnIndex("_display_name"));
                        }
                    } catch (Throwable e) {
                        cursor.close();
                        throw e;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(RecViewViewModelKt.getTag(), "getFileName query error " + e);
        }
        if (name == null) {
            name = uri.getPath();
            if (name != null)  {
                int cut = name.lastIndexOf('/');
                if (cut != -1) {
                    String tail = name.substring(cut + 1);
                    name = tail;
                }
            }
        }
        return name;
    }

    public final LiveData<Object> getTriggerLiveData() {
        return triggerLiveData;
    }

    public final boolean getCursorOpened() {
        return cursorOpened;
    }

    public final boolean getHasSelection() {
        return hasSelection;
    }

    public final String getFileName() {
        return fileName;
    }

    public final HideTimer getHideTimer() {
        return hideTimer;
    }

    public final int getMode() {
        return mode;
    }

    public final boolean getReady() {
        return ready;
    }

    public final int getPosition() {
        return position;
    }

    public final int getIntervalLength() {
        return intervalLength;
    }

    public final long getRecId() {
        return recId;
    }

    public final RecordExtraColumn getRecordExtra() {
        return recordExtra;
    }

    public final int getRecordingState() {
        return recordingState;
    }

    public final long getSentTime() {
        return sentTime;
    }

    public final LiveData<String> getErrorLiveData() {
        return errorLiveData;
    }

    /**
     * Returns the list held by recordExtra itself, so changes made through it alter the stored
     * selection.
     */
    public final ArrayList<Interval> getSelectedToPrint() {
        ArrayList<Interval> selectedToPrint = recordExtra.selectedToPrint;
        return selectedToPrint;
    }


    /**
     * Runs on the main looper and delivers one delayed message, what 1, to a listener held through
     * a WeakReference.
     */
    public static final class TimerHandler extends Handler {
        public static final Companion Companion = new Companion();
        private final int delayMillis;
        private final WeakReference listenerRef;

        public static final class Companion {
            private Companion() {
            }
        }

        public TimerHandler(Function0 listener, int delayMillis) {
            super(Looper.getMainLooper());
            this.listenerRef = new WeakReference(listener);
            this.delayMillis = delayMillis;
        }

        private void notifyListener() {
            Function0 listener = (Function0)this.listenerRef.get();
            if (listener != null) {
                listener.invoke();
            }
        }

        /**
         * Removing the pending message first restarts the delay instead of queueing a second
         * firing.
         */
        public final void schedule() {
            removeMessages(1);
            sendEmptyMessageDelayed(1, this.delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message 1 reaches the listener, and the call is skipped once the listener has
            // been collected.
            if (msg.what == 1) {
                notifyListener();
            } else {
                super.handleMessage(msg);
            }
        }
    }
}

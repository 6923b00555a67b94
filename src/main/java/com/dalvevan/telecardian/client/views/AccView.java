/*
 * Keeps six bar views in step with the latest accelerometer sample while the view is attached and
 * its window is visible. The lifecycle callbacks update the attached and windowVisible flags, then
 * call updateScheduling, which starts or stops a handler message that reposts itself. Each tick
 * reads the sample from the SignalDataProcessor given by the owner and moves the bars.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor;

import java.lang.ref.WeakReference;

// Shows the accelerometer values as bars, refreshed while the view is visible
public class AccView extends LinearLayout {
    private ValueBarView bar1, bar2, bar3, bar4, bar5, bar6;

    private SignalDataProcessor dataProcessor;
    private boolean windowVisible = true;
    private boolean attached = true;

    /**
     * True while a MSG_TICK chain is running. updateScheduling compares it with the wanted state,
     * so each change of state starts at most one chain.
     */
    private boolean scheduled = false;
    private final Handler handler = new HandlerClass(this);
    private static final int MSG_TICK = 2;

    /**
     * Holds the view only weakly, so queued tick messages do not keep a discarded view alive. Once
     * the view is collected, its messages are dropped.
     */
    private static class HandlerClass extends Handler {
        private final WeakReference viewRef;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            AccView view = (AccView) viewRef.get();
            if (view != null && !AccView.runTick(view)) {
                super.handleMessage(msg);
            }
        }

        public HandlerClass(AccView view) {
            viewRef = new WeakReference<>(view);
        }
    }

    public AccView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.acc_view, this, true);

        bar1 = findViewById(R.id._acc1);
        bar2 = findViewById(R.id._acc2);
        bar3 = findViewById(R.id._acc3);
        bar4 = findViewById(R.id._acc4);
        bar5 = findViewById(R.id._acc5);
        bar6 = findViewById(R.id._acc6);
    }

    static boolean runTick(AccView obj) {
        return obj.tick();
    }

    /**
     * Each tick reposts itself 100 ms later, about ten refreshes a second, until updateScheduling
     * clears scheduled and removes the pending message.
     */
    private boolean tick() {
        if (scheduled) {
            updateBars();
            handler.sendMessageDelayed(Message.obtain(handler, MSG_TICK), 100);
        }
        return true;
    }

    private void updateBars() {
        // With no processor or no sample yet, the bars keep their last positions. The first three
        // bars take the axis values and the last three take the peaks.
        if (dataProcessor != null) {
            SignalDataProcessor.Acc acc2 = dataProcessor.getAccelerometer();
            if (acc2 != null) {
                bar1.setPosition(acc2.xAxis);
                bar2.setPosition(acc2.yAxis);
                bar3.setPosition(acc2.zAxis);
                bar4.setPosition(acc2.xPeak);
                bar5.setPosition(acc2.yPeak);
                bar6.setPosition(acc2.zPeak);
            }
        }
    }

    /**
     * Only a change in the wanted state acts. Going active refreshes at once and queues the first
     * tick; going inactive drops any queued tick.
     */
    private void updateScheduling() {
        boolean active = windowVisible && attached;
        if (active != scheduled) {
            if (active) {
                updateBars();
                handler.sendMessageDelayed(Message.obtain(handler, MSG_TICK), 100);
            } else {
                handler.removeMessages(MSG_TICK);
            }

            scheduled = active;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        updateScheduling();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing windowVisible makes updateScheduling stop the chain and remove the pending
        // tick.
        windowVisible = false;
        updateScheduling();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE and GONE both count as hidden.
        windowVisible = visibility == View.VISIBLE;
        updateScheduling();
    }

    /**
     * The processor is read afresh on every tick, so it can be set or replaced while ticking.
     */
    public void setEcgDataProcessor(SignalDataProcessor dataProcessor) {
        this.dataProcessor = dataProcessor;
    }
}

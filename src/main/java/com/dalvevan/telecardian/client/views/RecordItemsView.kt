/*
 * Shows a recorded signal as a vertical list of pages in a RecyclerView and turns touch gestures
 * into display changes. Every touch event goes to both a pinch detector and a gesture detector:
 * pinches become horizontal or vertical zoom steps sent to the adapter, taps select a point
 * through the adapter, and horizontal flings are reported to the ChangeClickListener. The view
 * keeps no signal data itself; its property setters forward the processor, channel, start time and
 * sweep speed to the adapter, and size changes recompute the selection length from the current
 * width.
 */
package com.dalvevan.telecardian.client.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor
import com.dalvevan.utils.FileUtils
import com.dalvevan.utils.PinchDetector
import kotlin.math.abs

class RecordItemsView(context: Context, set: AttributeSet?) : RecyclerView(context, set) {

    interface ChangeClickListener {
        fun onItemSwipe(view: View?, leftOrRight: Int)
        fun onItemDoubleTap(view: View?, pos: Int, positionIsAbsolute: Boolean)
        fun onSingleTap(view: View?)
    }

    // Масштаб для pixel per second
    private var pixelScale = 0f
    private val scaleDetector = PinchDetector(context, ScaleListener())
    private val gestureDetector: GestureDetectorCompat
    private val recyclerViewAdapter: RecordItemRecyclerViewAdapter
    var signalDataProcessor: SignalDataProcessor? = null
        set(value) {
            field = value
            recyclerViewAdapter.setDataProcessor(field)
        }
    var selectedChannelInd = 0
        set(value) {
            field = value
            recyclerViewAdapter.setSelectedChannel(value)
        }

    var selectedPosition = 0
        set(value) {
            field = value
            recyclerViewAdapter.setSelectedStartTime(value)
            // The scroll runs after setSelectedStartTime, so firstPage is read once the adapter
            // already has the new start time.
            scrollToPosition(recyclerViewAdapter.firstPage)
        }
    var changeClickListener: ChangeClickListener? = null

    init {
        (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerViewAdapter = RecordItemRecyclerViewAdapter()
        recyclerViewAdapter.setViewMode(getContext().resources.getConfiguration().orientation)
        setLayoutManager(LinearLayoutManager(getContext()))
        setAdapter(recyclerViewAdapter)
        gestureDetector = GestureDetectorCompat(getContext(), RecyclerViewOnGestureListener())
        // Every event reaches both detectors, the pinch detector first, whatever either of them
        // decides.
        setOnTouchListener(OnTouchListener { v, event ->
            scaleDetector.handleTouch(event)
            gestureDetector.onTouchEvent(event)
            // пускаем дальше на RecyclerView
            false
        })
    }

    var sweepSpeed = 0f
        set(value) {
            field = value
            // масштаб для pixel per second
            updatePixelScale()
        }

    private fun updatePixelScale() {
        // A zero speed would make pixelScale zero and width / pixelScale infinite, so nothing
        // changes until a speed is set.
        if (sweepSpeed == 0f)
            return
        pixelScale = FileUtils.dpToPx(context, sweepSpeed) / 1000
        // изменения в размере будут происходить во времени.
        // переводим в точки данных
        // изменяем время (размер) выделения
        recyclerViewAdapter.setSelectionTime((width / pixelScale).toInt())
    }

    /**
     * Holds per-gesture zoom state; onScaleBegin resets it, so each pinch starts from zoom 1 and
     * step 0 and acts on one axis only.
     */
    private inner class ScaleListener : PinchDetector.PinchListener() {
        private var horizontalZoomEnabled = false
        private var verticalZoomEnabled = false
        private var lastHorizontalStep = 0
        private var lastVerticalStep = 0
        private var horizontalZoom = 1f
        private var verticalZoom = 1f

        override fun onScale(detector: PinchDetector): Boolean {
            verticalZoom *= detector.scaleFactorY
            verticalZoom = Math.max(0.01f, verticalZoom)
            verticalZoom = Math.min(1000f, verticalZoom)
            horizontalZoom *= detector.scaleFactorX
            horizontalZoom = Math.max(0.01f, horizontalZoom)
            horizontalZoom = Math.min(1000f, horizontalZoom)
            // Zoom is clamped to 0.01..1000 first so the log stays finite. Each step is the log
            // value times 2, truncated toward zero and clamped to -1..1: a log of 0.6 gives 1.2
            // and step 1, while -0.4 gives -0.8 and step 0.
            val verticalStep = Math.min(1, Math.max(-1, (FileUtils.log(verticalZoom.toDouble(), 2.0) * 2).toInt()))
            val horizontalStep = Math.min(1, Math.max(-1, (FileUtils.log(horizontalZoom.toDouble(), 2.0) * 2).toInt()))
            // The adapter is called only when the step changes: a pinch that goes from step 0 to 1
            // and back sends adjustHorizontal(1) and then adjustHorizontal(0).
            if (horizontalZoomEnabled && horizontalStep != lastHorizontalStep) {
                lastHorizontalStep = horizontalStep
                recyclerViewAdapter.adjustHorizontal(horizontalStep)
            }
            if (verticalZoomEnabled && verticalStep != lastVerticalStep) {
                lastVerticalStep = verticalStep
                recyclerViewAdapter.increaseSensitivity(verticalStep)
            }
            return true
        }

        override fun onScaleBegin(detector: PinchDetector): Boolean {
            verticalZoom = 1f
            horizontalZoom = 1f
            // The axis is fixed once, at gesture start: span X 300 against span Y 100 zooms
            // horizontally for the whole pinch, and equal spans give vertical zoom.
            horizontalZoomEnabled = detector.getSpanX() > detector.getSpanY()
            verticalZoomEnabled = !horizontalZoomEnabled
            lastHorizontalStep = 0
            lastVerticalStep = 0
            return true
        }
    }

    /**
     * The adapter gets the new size first, then the selection length is recomputed from the new
     * width.
     */
    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        recyclerViewAdapter.setViewSize(w, h)
        updatePixelScale()
    }

    val countPerPage: Int
        /**
         * Количество отсчетов на странице на графике
         */
        get() = recyclerViewAdapter.countPerPage
    val timePerPage: Int
        /**
         * Время на странице на графике
         */
        get() = recyclerViewAdapter.countPerPage * RecordItemRecyclerViewAdapter.getCountPerNPage(recyclerViewAdapter, 0, 1, null)
    val pageCount: Int
        get() = recyclerViewAdapter.nPages

    /**
     * Gesture listener
     */
    private inner class RecyclerViewOnGestureListener : GestureDetector.SimpleOnGestureListener() {
        private val SWIPE_MIN_DISTANCE = 100
        private val SWIPE_THRESHOLD_VELOCITY = 100
        override fun onDoubleTap(e: MotionEvent): Boolean {
            Log.e(TAG, "onDoubleTap")
            val view = findChildViewUnder(e.x, e.y)
            if (view != null) {
                val holder = getChildViewHolder(view)
                if (holder != null) recyclerViewAdapter.selectAtTouch(holder, e)
            }
            // The listener is told even when no item lies under the touch; it then gets the
            // adapter's existing selectedTime, flagged as absolute.
            changeClickListener?.onItemDoubleTap(this@RecordItemsView, recyclerViewAdapter.selectedTime, true)
            return true
        }

        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
            Log.e(TAG, "onDoubleTapEvent")
            return false
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e2 == null || e1 == null)
                return false
            try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                // Only mostly-horizontal flings count, with more than 100 px of horizontal travel
                // and over 100 px/s horizontal speed: dx 150, dy 20, vx 300 reports -1; the same
                // fling leftward reports 1; anything else returns false.
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        if (diffX > 0) {
                            changeClickListener?.onItemSwipe(this@RecordItemsView, -1)
                        } else {
                            changeClickListener?.onItemSwipe(this@RecordItemsView, 1)
                        }
                        return true
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return false
        }

        /**
         * GestureDetector calls this only after ruling out a double tap, so a double tap never
         * also runs this single-tap selection.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val view = findChildViewUnder(e.x, e.y)
            if (view != null) {
                val holder = getChildViewHolder(view)
                if (holder != null) recyclerViewAdapter.selectAtTouch(holder, e)
            }
            if (changeClickListener != null) changeClickListener!!.onSingleTap(this@RecordItemsView)
            return true
        }
    }

    /**
     * Passes the listener straight to the adapter; the view keeps no reference to it.
     */
    fun setChangeListener(listener: (RecordItemRecyclerViewAdapter, Int, Boolean) -> Unit) {
        recyclerViewAdapter.setScrollListener(listener)
    }

    fun setDatasetChangeListener(function: (x:Any?) -> Unit) {
        recyclerViewAdapter.setUpdateListener(function)
    }

    companion object {
        private val TAG = RecordItemsView::class.java.simpleName
    }
}

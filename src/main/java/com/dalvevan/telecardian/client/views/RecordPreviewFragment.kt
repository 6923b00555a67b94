/*
 * Shows a preview of one recorded signal: a paged list of record items, a heart-rate view, a seek
 * bar and a footer holding time labels and navigation, channel and print buttons. Signal data
 * arrives through setSignalDataProcessor, and bindProcessor pushes it into the views once
 * onCreateView has created them. Position changes from the heart-rate view and the list meet in
 * setPosition, which keeps the list, seek bar, view model and labels in step. Footer visibility is
 * driven by the hide timer in the activity-scoped view model, which this fragment listens to from
 * onCreate until onDestroy.
 */
package com.dalvevan.telecardian.client.views

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvevan.telecardian.client.R
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor
import com.dalvevan.telecardian.client.utils.HideTimer
import com.dalvevan.telecardian.client.utils.ViewModes
import com.dalvevan.utils.FileUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.ceil

/**
 * Implements HideTimer.HideListener so the shared timer can slide the footer in and out through
 * onVisibilityChanged.
 */
class RecordPreviewFragment : Fragment(), HideTimer.HideListener {
    private val recViewModelDelegate: RecViewViewModel by activityViewModels()
    private val recViewModel get() = recViewModelDelegate
    /**
     * May be set before or after the view exists, and may be null; each use checks for null first.
     */
    private var signalDataProcessor: SignalDataProcessor? = null

    private lateinit var hrView: HrView
    private lateinit var pageScaleTextView: TextView
    private lateinit var pageNoTextView: TextView
    private lateinit var arrowDownImageView: ImageView
    private lateinit var arrowUpImageView: ImageView
    private lateinit var recordItemsView: RecordItemsView
    /**
     * Uses Locale.ROOT and a 24-hour pattern, so the position clock does not change with the
     * device locale.
     */
    private val timeFormat: DateFormat = SimpleDateFormat("HH:mm:ss", Locale.ROOT)
    private lateinit var seekBar: SeekBar
    private lateinit var positionTextView: TextView
    private lateinit var timeTextView: TextView
    private var viewWidth = 0
    private lateinit var footerLayout: RelativeLayout
    private lateinit var nextRecImageButton: ImageButton
    private lateinit var prevRecImageButton: ImageButton
    private lateinit var printImageButton: ImageButton
    /**
     * Re-entrancy guard for setPosition, so a view that reports a position change while it is
     * being updated cannot start a second, nested update.
     */
    private var isUpdatingPosition = false
    /**
     * Copied from the processor's duration; updateTimeLabels divides it by 1000 to get whole
     * seconds.
     */
    private var totalLength: Int = 0
    private var recActivity: RecViewActivity? = null

    /**
     * Moves the view model to its previous record. The next button and a negative swipe call this,
     * and updateNextPrevButtons enables that button from hasPrevious.
     */
    private fun advanceRecord() {
        resetHideTimer()
        recViewModel.movePrevious()
        updateNextPrevButtons()
    }

    /**
     * Mirror of advanceRecord: it moves to the next record and backs the prev button and
     * non-negative swipes.
     */
    private fun retreatRecord() {
        resetHideTimer()
        recViewModel.moveNext()
        updateNextPrevButtons()
    }

    private fun resetHideTimer() = recViewModel.hideTimer.resetHideTimer()
    private fun scheduleHiding() = recViewModel.hideTimer.scheduleHide()
    private fun fixHiding() = recViewModel.hideTimer.cancelHide()
    private fun toggleVisibility() = recViewModel.hideTimer.toggleVisibility()

    /**
     * When fromService is true the change came from the list itself, so it is not written back;
     * otherwise the list is moved too. Example: a drag on the heart-rate view to 5000 calls this
     * with false, so the list, seek bar and view model all take 5000. Any nested call made while
     * this runs returns at once.
     */
    private fun setPosition(position: Int, fromService: Boolean) {
        if (isUpdatingPosition) return
        isUpdatingPosition = true

        try {
            if (!fromService) {
                recordItemsView.selectedPosition = position
            }
            // A progress set in code reaches onProgressChanged with fromUser false, so the seek
            // bar listener does not move the list again.
            seekBar.progress = position
            recViewModel.setPositionValue(position)
            updateTimeLabels()
        } finally {
            isUpdatingPosition = false
        }
    }

    fun setPrintEnabled(enabled: Boolean){
        printImageButton.isEnabled = enabled
    }

    /**
     * Safe to call before onCreateView; bindProcessor only records the length until the views
     * exist.
     */
    fun setSignalDataProcessor(signalDataProcessor: SignalDataProcessor?) {
        this.signalDataProcessor = signalDataProcessor
        bindProcessor()
    }

    private fun bindProcessor() {
        // Set before the initialization check so the length is ready even when the views do not
        // exist yet.
        totalLength = signalDataProcessor?.duration ?: 0
        // Before onCreateView the views are not set, so binding stops here and onCreateView calls
        // this again at its end.
        if (!this::recordItemsView.isInitialized) return

        recordItemsView.signalDataProcessor = signalDataProcessor
        hrView.setEcgDataProcessor(signalDataProcessor)

        val sp = PreferenceManager.getDefaultSharedPreferences(requireContext())

        signalDataProcessor?.let { processor ->
            val secondLeadInd = 1
            // Defaults to channel index 1, clamped to the last channel. With 3 channels the
            // default is 1; with 1 channel it is 0.
            val defChannelNum = secondLeadInd.coerceAtMost(processor.channelCount - 1)
            // The saved channel is keyed by the processor's gain as a string, so each gain value
            // keeps its own choice.
            recordItemsView.selectedChannelInd = requireContext()
                .getSharedPreferences("preview_selected_ecg_channel_index", Context.MODE_PRIVATE)
                .getInt(processor.gain.toString(), defChannelNum)

            // Sweep speed comes from the stored mode (default 3), turned into a zoom factor by
            // ViewModes.
            recordItemsView.sweepSpeed = ViewModes.getZoomFactor(sp.getInt("sweep_speed_mode", 3))
            // The seek bar runs from 0 to the record's duration, in the same units as list
            // positions.
            seekBar.max = processor.duration
        }
        updateTimeLabels()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")

        // The host must be a RecViewActivity, or this cast throws. The fragment then joins the
        // hide timer's listeners, and onDestroy removes it again.
        recActivity = activity as RecViewActivity?
        recViewModel.hideTimer.addListener(this)
    }

    override fun onDestroy() {
        recViewModel.hideTimer.removeListener(this)
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_record_preview, container, false)

        val context = view.context
        // This preferences file holds both the heart-rate mode flag and the per-gain channel
        // indexes.
        val sp = context.getSharedPreferences("preview_selected_ecg_channel_index", Context.MODE_PRIVATE)

        viewWidth = view.width
        // init records list
        var view2: RecordItemsView
        var view3: HrView
        var view4: TextView
        var view5: TextView
        var view6: ImageView
        var view7: ImageView

        run {
            view3 = view.findViewById(R.id.hr_view)
            view3.setCanChangePosition(true)
            view3.setHrMode(sp.getBoolean("hr_view_hr_mode", true))
            // Heart-rate view moves pass fromService false, so the list is moved to match.
            view3.setOnTimePositionChangeListener { record: View, newPosition: Int, fromUser: Boolean -> setPosition(newPosition, false) }
            // Flips the heart-rate display mode and stores it, so the next time the view is
            // created it starts in the same mode.
            view3.setOnModeClickListener { v: View ->
                val newMode: Boolean = !hrView.getHrMode()
                hrView.setHrMode(newMode)
                sp.edit().putBoolean("hr_view_hr_mode", newMode).apply()
            }
            view3.setSelectedToPrint(recViewModel.selectedToPrint)
            hrView = view3

            view4 = view.findViewById(R.id.pageScaleTextView)
            this.pageScaleTextView = view4
            view5 = view.findViewById(R.id.pageNoTextView)
            this.pageNoTextView = view5
            view2 = view.findViewById(R.id.records)
            // A negative swipe position goes to advanceRecord and any other value to
            // retreatRecord; a double tap opens the full record view and a single tap toggles the
            // footer.
            view2.changeClickListener = object : RecordItemsView.ChangeClickListener {
                override fun onItemSwipe(sender: View?, position: Int) {
                    if (position < 0) {
                        advanceRecord()
                    } else {
                        retreatRecord()
                    }
                }

                override fun onItemDoubleTap(sender: View?, position: Int, selected: Boolean) {
                    val activity = this@RecordPreviewFragment.recActivity
                    activity?.showRecViewFragment()
                }

                override fun onSingleTap(sender: View?) = this@RecordPreviewFragment.toggleVisibility()
            }
            // The list's own fromUser flag becomes fromService, so user scrolling is not written
            // back into the list.
            view2.setChangeListener({ _: RecordItemRecyclerViewAdapter, position: Int, fromUser: Boolean ->
                this@RecordPreviewFragment.setPosition(
                    position,
                    fromUser
                )
            })
            view2.setDatasetChangeListener {
                // timePerPage is in milliseconds and integer division drops fractions. Example:
                // 120000 ms gives 120 s, shown as 2 minutes; 30000 ms gives 30 seconds.
                val secPerPage = view2.timePerPage / 1000
                pageScaleTextView.text =
                    if ((secPerPage % 60 == 0)) {
                        getString(R.string.time_scale_minutes, (secPerPage/60))
                    } else {
                        getString(R.string.time_scale_seconds, secPerPage)
                    }
            }
            view2.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager: LinearLayoutManager =
                        recyclerView.getLayoutManager() as LinearLayoutManager
                    val lastVisibleItemPosition: Int =
                        layoutManager.findLastVisibleItemPosition()
                    // Page number follows the last visible item. Example: 10 items per page and
                    // last visible item 25 give page 3.
                    val currentPage = (lastVisibleItemPosition / view2.countPerPage) + 1
                    pageNoTextView.setText(String.format("%d/%d", currentPage, view2.pageCount))
                    // The arrows show only when there is more than one page and the list can still
                    // scroll that way (1 is down, -1 is up).
                    val scrollDown: Boolean =
                        view2.pageCount > 1 && recyclerView.canScrollVertically(1)
                    arrowDownImageView
                        .setVisibility(if (scrollDown) View.VISIBLE else RecyclerView.INVISIBLE)
                    val scrollUp: Boolean =
                        view2.pageCount > 1 && recyclerView.canScrollVertically(-1)
                    arrowUpImageView
                        .setVisibility(if (scrollUp) View.VISIBLE else RecyclerView.INVISIBLE)
                }
            })

            this.recordItemsView = view2

            view6 = view.findViewById(R.id.arrowDownImageView)
            this.arrowDownImageView = view6
            view7 = view.findViewById(R.id.arrowUpImageView)
            this.arrowUpImageView = view7
        }

        run {
            this.footerLayout = view.findViewById(R.id.footer_layout)
            // The zoom and record buttons are hidden in this preview.
            val B_zoomOut = view.findViewById<ImageButton>(R.id.zoomOutImageButton)
            B_zoomOut.visibility = View.GONE

            val B_zoomIn = view.findViewById<ImageButton>(R.id.zoomInImageButton)
            B_zoomIn.visibility = View.GONE

            val B_record = view.findViewById<ImageButton>(R.id.recordImageButton)
            B_record.visibility = View.GONE

            val B_channel = view.findViewById<ImageButton>(R.id.channelImageButton)
            B_channel.setOnClickListener {
                // With no processor the button does nothing and no menu opens.
                val processor = signalDataProcessor ?: return@setOnClickListener
                resetHideTimer()
                val popup = PopupMenu(context, B_channel)
                for (i in 0 until processor.channelCount) {
                    // Menu ids are the channel index plus one, and the click handler subtracts
                    // one. Example: id 1 is channel 0.
                    val id = i + 1
                    val item = popup.getMenu().add(1, id, 0, processor.getLeadName(i))
                    item.setCheckable(true)
                    item.setChecked(i == recordItemsView.selectedChannelInd)
                }
                // Makes group 1 exclusive, so only the current channel shows as checked.
                popup.getMenu().setGroupCheckable(1, true, true)
                popup.setOnMenuItemClickListener { item: MenuItem ->
                    item.setChecked(!item.isChecked)
                    resetHideTimer()
                    // Applies the chosen channel and saves it under the current gain key, the same
                    // key bindProcessor reads.
                    recordItemsView.selectedChannelInd = item.itemId - 1
                    sp
                        .edit()
                        .putInt(processor.gain.toString(), recordItemsView.selectedChannelInd)
                        .apply()
                    true
                }
                popup.show()
            }

            this.positionTextView = view.findViewById(R.id.positionTextView)
            this.timeTextView = view.findViewById(R.id.timeTextView)
            this.seekBar = view.findViewById(R.id.time_pos_seek_bar)
            // Covers a processor that was set before the view was created.
            signalDataProcessor?.let { seekBar.max = it.duration }
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBarView: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user drags move the list; the list's change listener then syncs the
                    // rest.
                    if (fromUser) {
                        recordItemsView.selectedPosition = progress
                    }
                }

                override fun onStartTrackingTouch(seekBarView: SeekBar) {
                    // Holds the footer visible while the thumb is dragged; hiding is scheduled
                    // again on release.
                    this@RecordPreviewFragment.fixHiding()
                }

                override fun onStopTrackingTouch(seekBarView: SeekBar) = scheduleHiding()
            })

            val B_next = view.findViewById<ImageButton>(R.id.nextImageButton)
            B_next.setOnClickListener {v: View -> advanceRecord() }
            nextRecImageButton = B_next

            val B_prev = view.findViewById<ImageButton>(R.id.prevImageButton)
            B_prev.setOnClickListener{ v: View -> retreatRecord() }
            prevRecImageButton = B_prev

            val B_close = view.findViewById<ImageView>(R.id.closeImageView)
            B_close.setOnClickListener{v: View -> recActivity?.showDeleteConfirm() }

            val B_print = view.findViewById<ImageButton>(R.id.printImageButton)
            B_print.setOnClickListener{v: View -> recActivity?.showPrintDialog(false, 7847)}
            this.printImageButton = B_print
        }

        // The views exist now, so a processor set earlier is fully bound here.
        bindProcessor()
        updateTimeLabels()
        return view
    }

    /**
     * Writes the wall-clock time at the selected position, the total length and the recording
     * date. Without a processor the labels keep their old text.
     */
    private fun updateTimeLabels() {
        var position = recordItemsView.selectedPosition
        // A negative selection (nothing selected) is shown as the start of the record.
        if (position < 0) position = 0

        val processor = signalDataProcessor ?: return

        val startTime = processor.getTimestamp()

        // Rounds up to whole seconds. Example: 61500 ms gives 62 s.
        val totalSec = ceil((totalLength / 1000.0)).toInt()

        // The position is added as an offset to the record's start timestamp, so the clock shows
        // the time of day of that sample.
        val positionText = String.format(
            Locale.ROOT,
            "%s / %s",
            timeFormat.format(FileUtils.addMilliseconds(position, startTime)),
            FileUtils.formatTime(totalSec)
        )
        positionTextView.setText(positionText)
        positionTextView.visibility = View.VISIBLE

        // Shows the start date in numeric form with the year, using the device's date settings.
        timeTextView.setText(
            DateUtils.formatDateTime(
                context,
                startTime.time,
                DateUtils.FORMAT_SHOW_DATE + DateUtils.FORMAT_NUMERIC_DATE + DateUtils.FORMAT_SHOW_YEAR
            )
        )
    }

    /**
     * Slides the footer down by its own height and fades it out, or brings it back to 0 and fully
     * opaque, over 300 ms.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            footerLayout.animate().translationY(0f).alpha(1f)
                .setDuration(300)
                .setInterpolator(DecelerateInterpolator())
        } else {
            footerLayout.animate().translationY(footerLayout.height.toFloat()).alpha(0f)
                .setDuration(300)
                .setInterpolator(DecelerateInterpolator())
        }
    }

    /**
     * Public so the host activity can refresh the buttons. It returns early until the host is
     * known. A button with no record in its direction is disabled and drawn at half alpha.
     */
    fun updateNextPrevButtons() {
        if (recActivity == null) return

        nextRecImageButton.alpha = if (recViewModel.hasPrevious()) 1f else 0.5f
        nextRecImageButton.isEnabled = recViewModel.hasPrevious()

        prevRecImageButton.alpha = if (recViewModel.hasNext()) 1f else 0.5f
        prevRecImageButton.isEnabled = recViewModel.hasNext()
    }

    companion object {
        /**
         * JvmField makes TAG a plain static field for Java callers.
         */
        @JvmField
        val TAG: String = RecordPreviewFragment::class.java.simpleName
    }
}

/*
 * Shows an ECG trace in RecView, either from a stored record file (the view model's default mode)
 * or from a live device stream reached through RecorderServiceHelper, and runs recording, filter
 * and cable choice, alarms and electrode warnings around that trace. onCreateView finds the views
 * and wires their listeners; in live mode it then binds the device service. The service answers
 * through handleMessage with bundles for connection, communicator, battery, parameters and
 * recording state, and attachStream hooks the stream's SignalDataProcessor into RecView, HrView
 * and the alarm handler. Position, selection, recording state, sound player and hide timer sit in
 * the activity-scoped RecViewViewModel, while per-view state sits in fields. Periodic work runs on
 * uiHandler, and beats and alarms arrive on two main-looper handlers that hold the fragment only
 * weakly.
 */
package com.dalvevan.telecardian.client.views

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dalvevan.telecardian.client.R
import com.dalvevan.telecardian.client.controllers.RecordFile
import com.dalvevan.telecardian.client.controllers.SignalDataProcessor
import com.dalvevan.telecardian.client.controllers.service.DeviceServiceHelper
import com.dalvevan.telecardian.client.controllers.service.RecorderServiceHelper
import com.dalvevan.telecardian.client.models.BatteryStatus
import com.dalvevan.telecardian.client.models.Parameters
import com.dalvevan.telecardian.client.models.PatientInfo
import com.dalvevan.telecardian.client.models.db.Archive
import com.dalvevan.telecardian.client.utils.AppUtils
import com.dalvevan.telecardian.client.utils.HideTimer
import com.dalvevan.telecardian.client.utils.SerializableClass
import com.dalvevan.utils.BottomDrawer
import com.dalvevan.utils.FileUtils
import com.dalvevan.utils.MessageHandler
import data.PatientInfoRepository
import java.io.Serializable
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Receives hide and show events through onVisibilityChanged, beat ticks through onBeat and service
 * messages through handleMessage. The fragment passes itself to RecorderServiceHelper as that
 * helper's callback target.
 */
class RecViewFragment : Fragment(), DeviceServiceHelper.HelperCallback, HideTimer.HideListener,
    AppUtils.OnBeatListener, MessageHandler.Callback {

    /**
     * Pairs a view with the Y offset it slides to while the controls are hidden.
     * onVisibilityChanged animates each view to this offset on hide and back to 0 on show.
     */
    private class AnimateObject(internal val view: View?, internal val translationY: Float)

    /**
     * activityViewModels scopes the view model to the hosting activity, so position, selection,
     * the recording state and the hide timer survive when this fragment's view is recreated.
     */
    private val viewModelLazy = activityViewModels<RecViewViewModel>()
    private val viewModel by viewModelLazy

    /**
     * Main-looper handler handed to the live SignalDataProcessor in attachStream. It handles
     * MESSAGE_ALARM, MESSAGE_ELECTRODES and MESSAGE_BEAT_OFF, and this fragment also posts to it
     * directly from onAlarmSoundClick and onBeat.
     */
    private val alarmHandler = AlarmWeakHandler(this)
    private var hideTimer: HideTimer? = null
    /**
     * Carries timerRunnable, updateRunnable, streamTimeoutRunnable and finishRunnable;
     * onDestroyView clears every pending one with a single removeCallbacksAndMessages(null).
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * onTimerTick reposts this every 500 ms. The loop ends only when setViewState(10720) removes
     * it or onDestroyView clears the handler.
     */
    private val timerRunnable: Runnable = TimerRunnable(this)
    /**
     * refreshViews reposts this every second. scheduleUpdate starts the loop in onStart for live
     * mode and cancelUpdate stops it in onStop.
     */
    private val updateRunnable: Runnable = UpdateViewRunnable(this)

    private val animatedObjects = ArrayList<AnimateObject>()
    private val fadingViews = ArrayList<View?>()

    /**
     * Epoch milliseconds taken from RECORDING_START_TIME. It can lie in the future while a delayed
     * start counts down, which onTimerTick detects as a negative elapsed time.
     */
    private var recordingStartTime: Long = 0
    /**
     * Length of the running recording in ms, used for the progress bar and the remaining time.
     * handleMessage puts back 120000 whenever the service reports 0.
     */
    private var recordingMaxTime = 120000L
    /**
     * Locale.ROOT keeps the digits ASCII whatever the device language is. The pattern formats the
     * wall-clock time of the current position in updateTimeInfo.
     */
    private val timeFormat: DateFormat = SimpleDateFormat("HH:mm:ss", Locale.ROOT)

    /**
     * Set only in live mode, from the operation_mode preference. When true, it hides the record
     * button, the remaining time and the progress bar, it skips auto start, and the cable menu
     * lists only cables with mSupportVEM.
     */
    private var emergencyMode: Boolean = false
    private var patientInfo: PatientInfo? = null
    /**
     * Last CONNECT_STATE value sent by the service. onRecordClick refuses to start unless it
     * equals 5.
     */
    private var connectState: Int = 0
    /**
     * Set by event 15 and cleared by event 16. It is stored in the saved state, so onCreateView
     * shows the cable-not-connected message again after recreation, and it suppresses electrode
     * errors and the screen reset in handleMessage.
     */
    private var cableNotConnected: Boolean = false
    /**
     * The live stream's processor. It is null until attachStream, goes back to null on
     * communicator state 0 and in onStop unless the activity is only changing configuration, and
     * stays null in file mode, where viewModel.recordFile plays its part.
     */
    var signalProcessor: SignalDataProcessor? = null
        private set
    private var mActivity: RecViewActivity? = null

    /**
     * Pixels per dp, computed once in onCreateView and used to turn the small dp adjustments of
     * the hide offsets into pixels.
     */
    private var density: Float = 0f

    private var mRecordFab: FloatingActionButton? = null
    private var mPrintButton: ImageButton? = null
    private var mPrintView: View? = null
    /**
     * The token registered with and unregistered from the service. A new SerializableClass is made
     * on first creation, and the saved one is restored after recreation, so the service sees the
     * same client.
     */
    private var streamClient: Serializable? = null
    /**
     * True between onStop and onStart. While it is set, a COMMUNICATOR_STATE message does not
     * register the stream client again.
     */
    private var stopped: Boolean = false
    /**
     * Set by attachStream and cleared in onStop. AlarmWeakHandler ignores alarm and electrode
     * messages while it is false.
     */
    private var streamReady: Boolean = false
    /**
     * Set when auto start could not start because viewModel.checkReady() failed. onPatientSelected
     * consumes it once with a 10-second delayed start.
     */
    private var pendingRecording: Boolean = false

    /**
     * The id passed to startRecordingForBike when emergency mode is active.
     */
    private val mainMode = 1
    private var serviceId = 0

    /**
     * Created only in live mode, so it is null in file mode. The !! uses in live-only paths rely
     * on that split.
     */
    private var mRecorderServiceHelper: RecorderServiceHelper? = null
    /**
     * True on fresh creation and restored from saved state otherwise. applyParameters consumes it,
     * so auto start is tried only once per stream.
     */
    private var autoStart: Boolean = false

    var deviceModel: String? = null
        private set
    var deviceSerial: String? = null
        private set

    /**
     * Last PARAMETERS object sent by the service. setFilter and selectCable return without doing
     * anything until it arrives, and processAlarm needs it for record-on-alarm.
     */
    private var parameters: Parameters? = null
    private var electrodeControlEnabled = false
    private var electrodeSoundEnabled = false
    private var alarmSoundEnabled = false
    private var rWaveSoundEnabled: Boolean = false
    /**
     * Last value from computeAmplitudeScale, persisted as amp_scale_mode. updateAmplitudeScale
     * passes RecView only the difference from this value.
     */
    private var ampScaleMode: Int = 0
    /**
     * Theme action bar height in pixels. The hide offsets of animatedObjects are based on it.
     */
    private var actionBarSize: Int = 0
    /**
     * Recording length in ms, as last reported by RecView.onLengthChanged. It is shown as the
     * total duration in updateTimeInfo.
     */
    private var totalDuration: Int = 0
    /**
     * Time of the last heart-rate text update. onBeat rewrites the text at most once per second.
     */
    private var lastHeartRateUpdate: Long = 0
    /**
     * Reentrancy guard for seekTo. Moving RecView or the position live data can call seekTo back
     * while it is still running.
     */
    private var updatingView: Boolean = false
    /**
     * Mirrors RecView's pause state through setPauseIcon. onBeat drops beats while it is set.
     */
    private var paused: Boolean = false
    /**
     * Created later in onCreateView than the Beater that uses it. It turns RecView's scheduled
     * beats into onBeat calls.
     */
    private var beatHandler: Handler? = null

    private var modeButton: ImageButton? = null
    private var modeToggleButton: ImageButton? = null
    private var flipButton: ImageButton? = null
    private var hrView: HrView? = null
    private var pauseButton: ImageButton? = null
    private var ecgCableButton: ImageButton? = null
    private var alarmButton: ImageButton? = null
    private var electrodeButton: ImageButton? = null
    private var filterButton: ImageButton? = null
    private var reconnectButton: ImageButton? = null
    private var beatIndicator: ImageView? = null
    private var recView: RecView? = null
    private var mBottomDrawer: BottomDrawer? = null
    private var mBatteryView: BatteryStatusView? = null

    private var timeInfoText: TextView? = null
    private var dateText: TextView? = null
    private var elapsedTimeText: TextView? = null
    private var remainingTimeText: TextView? = null
    private var heartRateText: TextView? = null
    private var blinkView: View? = null
    private var startTimeText: TextView? = null
    private var sensitivityText: TextView? = null
    private var sweepSpeedText: TextView? = null

    /**
     * These nine labels are looked up in updateSignalView after the lead-label stub is inflated.
     * updateElectrodeStatus shows each one only when its fault type is present.
     */
    private var leadLabel0: TextView? = null
    private var leadLabel1: TextView? = null
    private var leadLabel2: TextView? = null
    private var leadLabel3: TextView? = null
    private var leadLabel4: TextView? = null
    private var leadLabel5: TextView? = null
    private var leadLabel6: TextView? = null
    private var leadLabel7: TextView? = null
    private var leadLabel8: TextView? = null

    private var mStartButton: ImageButton? = null
    private var mStopButton: ImageButton? = null

    private var scaleUpButton: ImageButton? = null
    private var scaleDownButton: ImageButton? = null
    private var prepareView: View? = null
    private var errorLayout: View? = null
    private var errorText: TextView? = null
    private var hrLayout: RelativeLayout? = null
    private var bottomLayout: RelativeLayout? = null
    private var seekBar: SeekBar? = null
    private var progressBar: ProgressBar? = null

    /**
     * Posted 4.5 s after each wait message. If no processor has attached by then, it shows the
     * wait message again, which posts it again, so the wait repeats until a stream attaches.
     */
    private val streamTimeoutRunnable = Runnable { onStreamTimeout() }
    /**
     * Posted 60 s after the cable-not-connected message and closes the activity, unless event 16
     * removes it first.
     */
    private val finishRunnable = Runnable { mActivity!!.finish() }

    /**
     * Steps the view model back one item and refreshes the enabled state of the two step buttons.
     * The hide timer is reset first so the controls stay visible.
     */
    private fun onStartClick(v: View) {
        resetHideTimer()
        viewModel.movePrevious()
        updateButtonStates()
    }

    /**
     * Steps the view model forward one item, then refreshes both step buttons so an end of the
     * list disables the matching one.
     */
    private fun onStopClick(view: View) {
        resetHideTimer()
        viewModel.moveNext()
        updateButtonStates()
    }

    private fun onBackClick(view: View) {
        mActivity!!.onBackPressed()
    }

    /**
     * Runs on each selectionLiveData change and redraws the trace and the heart-rate view with the
     * new selection.
     */
    private fun onViewModelUpdate() {
        redraw()
    }

    /**
     * modesSupport is a bit mask: 1 for auto, 2 for 1x, 4 for 0.5x and 8 for 0.25x. Each item is
     * shown only when its bit is set; for example, 6 shows just 1x and 0.5x. viewMode uses the
     * same values, so the matching item is checked.
     */
    private fun showModeMenu(view: View) {
        resetHideTimer()
        val popup = PopupMenu(mActivity, modeButton)
        popup.menuInflater.inflate(R.menu.menu_rec_view_mode, popup.menu)
        val modesSupport = recView!!.modesSupport
        val item1x = popup.menu.findItem(R.id.view_mode_1x)
        item1x.isVisible = modesSupport and 2 > 0
        val item05x = popup.menu.findItem(R.id.view_mode_05x)
        item05x.isVisible = modesSupport and 4 > 0
        val item025x = popup.menu.findItem(R.id.view_mode_025x)
        item025x.isVisible = modesSupport and 8 > 0
        val itemAuto = popup.menu.findItem(R.id.view_mode_auto)
        itemAuto.isVisible = modesSupport and 1 > 0
        when (recView!!.viewMode) {
            1 -> itemAuto.isChecked = true
            2 -> item1x.isChecked = true
            4 -> item05x.isChecked = true
            8 -> item025x.isChecked = true
        }
        popup.setOnMenuItemClickListener { item -> onModeMenuItemClick(item) }
        popup.show()
    }

    /**
     * Maps the chosen item back to its viewMode value and persists it as view_mode. attachStream
     * and updateSignalViewForFile read that key back, and RecView's onViewModeChanged then
     * recomputes the amplitude scale.
     */
    private fun onModeMenuItemClick(item: MenuItem): Boolean {
        item.isChecked = !item.isChecked
        resetHideTimer()
        when (item.itemId) {
            R.id.view_mode_1x -> recView!!.viewMode = 2
            R.id.view_mode_05x -> recView!!.viewMode = 4
            R.id.view_mode_025x -> recView!!.viewMode = 8
            R.id.view_mode_auto -> recView!!.viewMode = 1
        }
        val editor = PreferenceManager.getDefaultSharedPreferences(mActivity!!).edit()
        editor.putInt("view_mode", recView!!.viewMode).apply()
        return true
    }

    /**
     * The processor's pulse is read as the bits of the active filters, and batteryLevel as the
     * bits of filters that may be changed. While recording (state not 10720) or in mode 2, the
     * allowed mask becomes 0, so items still show their checks but are all disabled.
     */
    private fun showFilterMenu(preferences: SharedPreferences, view: View) {
        resetHideTimer()
        val popup = PopupMenu(mActivity, filterButton)
        popup.menuInflater.inflate(R.menu.menu_filter, popup.menu)
        val signalProcessor = signalProcessor
        if (signalProcessor != null) {
            val filterCode = signalProcessor.pulse
            var filterDefault = signalProcessor.batteryLevel
            if (viewModel.recordingState != 10720 || viewModel.mode == 2) {
                filterDefault = 0
            }
            // Check marks follow the active bits: for example, pulse 0x48 checks drift (8) and
            // high-pass 1 (0x40).
            if (filterCode and 8 > 0) popup.menu.findItem(R.id.menu_filter_drift).isChecked = true
            if (filterCode and 1 > 0) popup.menu.findItem(R.id.menu_filter_low_pass).isChecked = true
            val notchItem = popup.menu.findItem(R.id.menu_filter_notch)
            // An ac_freq_type of 0 titles the notch item 50 Hz and any other value titles it 60
            // Hz. The item is checked when either notch bit, 2 or 4, is set.
            if (FileUtils.parseInt(
                    preferences.getString("ac_freq_type", resources.getString(R.string.ac_freq_type_default)), 0
                ) == 0
            ) {
                notchItem.title = getString(R.string.filter_notch_50hz)
            } else {
                notchItem.title = getString(R.string.filter_notch_60hz)
            }
            if (filterCode and 2 > 0 || filterCode and 4 > 0) notchItem.isChecked = true
            if (filterCode and 0x10 > 0) popup.menu.findItem(R.id.menu_filter_tremor_1).isChecked = true
            if (filterCode and 0x20 > 0) popup.menu.findItem(R.id.menu_filter_tremor_2).isChecked = true
            if (filterCode and 0x200 > 0) popup.menu.findItem(R.id.menu_filter_high_pass_4).isChecked = true
            if (filterCode and 0x40 > 0) popup.menu.findItem(R.id.menu_filter_high_pass_1).isChecked = true
            if (filterCode and 0x80 > 0) popup.menu.findItem(R.id.menu_filter_high_pass_2).isChecked = true
            if (filterCode and 0x100 > 0) popup.menu.findItem(R.id.menu_filter_high_pass_3).isChecked = true
            if (filterCode and 0x400 > 0) popup.menu.findItem(R.id.menu_filter_finger).isChecked = true
            popup.menu.findItem(R.id.menu_filter_drift).isEnabled = filterDefault and 8 > 0
            popup.menu.findItem(R.id.menu_filter_tremor_1).isEnabled = filterDefault and 0x10 > 0
            popup.menu.findItem(R.id.menu_filter_tremor_2).isEnabled = filterDefault and 0x20 > 0
            popup.menu.findItem(R.id.menu_filter_high_pass_4).isEnabled = filterDefault and 0x200 > 0
            popup.menu.findItem(R.id.menu_filter_high_pass_1).isEnabled = filterDefault and 0x40 > 0
            popup.menu.findItem(R.id.menu_filter_high_pass_2).isEnabled = filterDefault and 0x80 > 0
            popup.menu.findItem(R.id.menu_filter_high_pass_3).isEnabled = filterDefault and 0x100 > 0
            popup.menu.findItem(R.id.menu_filter_finger).isEnabled = filterDefault and 0x400 > 0
            popup.menu.findItem(R.id.menu_filter_notch).isEnabled = filterDefault and 2 > 0
            popup.menu.findItem(R.id.menu_filter_low_pass).isEnabled = filterDefault and 1 > 0
        } else {
            popup.menu.findItem(R.id.menu_filter_finger).isEnabled = false
            popup.menu.findItem(R.id.menu_filter_drift).isEnabled = false
            popup.menu.findItem(R.id.menu_filter_low_pass).isEnabled = false
            popup.menu.findItem(R.id.menu_filter_notch).isEnabled = false
            popup.menu.findItem(R.id.menu_filter_tremor_1).isEnabled = false
            popup.menu.findItem(R.id.menu_filter_tremor_2).isEnabled = false
            popup.menu.findItem(R.id.menu_filter_high_pass_4).isEnabled = false
            popup.menu.findItem(R.id.menu_filter_high_pass_1).isEnabled = false
            popup.menu.findItem(R.id.menu_filter_high_pass_2).isEnabled = false
            popup.menu.findItem(R.id.menu_filter_high_pass_3).isEnabled = false
        }
        popup.setOnMenuItemClickListener { item -> onFilterMenuItemClick(preferences, item) }
        popup.show()
    }

    /**
     * The item's check is flipped first, so isChecked below is the new state. Each branch edits
     * one bit group of the processor's current code, and the whole code then goes out through
     * setFilter. An unknown item returns false and sends nothing.
     */
    private fun onFilterMenuItemClick(preferences: SharedPreferences, item: MenuItem): Boolean {
        item.isChecked = !item.isChecked
        resetHideTimer()
        val signalProcessor = signalProcessor!!
        var filterCode = signalProcessor.pulse
        when (item.itemId) {
            // low-pass filters 0x40, 0x80, 0x100 and 0x200 exclude each other
            R.id.menu_filter_high_pass_3 -> if (item.isChecked) {
                // Checking one of these clears the other three and sets its own bit; for example,
                // 0x48 with high-pass 3 becomes 0x108. Unchecking changes nothing in the code.
                filterCode = filterCode and 0x200.inv() and 0x40.inv() and 0x80.inv() or 0x100
            }
            R.id.menu_filter_high_pass_2 -> if (item.isChecked) {
                filterCode = filterCode and 0x200.inv() and 0x40.inv() and 0x100.inv() or 0x80
            }
            R.id.menu_filter_high_pass_1 -> if (item.isChecked) {
                filterCode = filterCode and 0x200.inv() and 0x80.inv() and 0x100.inv() or 0x40
            }
            R.id.menu_filter_high_pass_4 -> if (item.isChecked) {
                filterCode = filterCode and 0x100.inv() and 0x80.inv() and 0x40.inv() or 0x200
            }
            R.id.menu_filter_tremor_1 -> filterCode = if (item.isChecked) {
                filterCode or 0x10
            } else {
                filterCode and 0x10.inv()
            }
            R.id.menu_filter_tremor_2 -> filterCode = if (item.isChecked) {
                filterCode or 0x20
            } else {
                filterCode and 0x20.inv()
            }
            // The notch uses bit 4 when ac_freq_type is non-zero and bit 2 otherwise, and it
            // always clears the other one; for example, 0 with a non-zero setting becomes 4.
            // Unchecking clears both bits.
            R.id.menu_filter_notch -> {
                val notchSel = FileUtils.parseInt(
                    preferences.getString("ac_freq_type", resources.getString(R.string.ac_freq_type_default)), 0
                )
                filterCode = if (item.isChecked) {
                    if (notchSel != 0) {
                        (filterCode or 4) and 2.inv()
                    } else {
                        (filterCode or 2) and 4.inv()
                    }
                } else {
                    filterCode and 2.inv() and 4.inv()
                }
            }
            R.id.menu_filter_drift -> filterCode = if (item.isChecked) {
                filterCode or 8
            } else {
                filterCode and 8.inv()
            }
            R.id.menu_filter_finger -> filterCode = if (item.isChecked) {
                filterCode or 0x400
            } else {
                filterCode and 0x400.inv()
            }
            R.id.menu_filter_low_pass -> filterCode = if (item.isChecked) {
                filterCode or 1
            } else {
                filterCode and 1.inv()
            }
            else -> return false
        }
        // Sends the full ECG configuration with the new filter code and shows the wait message
        // until the stream comes back.
        setFilter(filterCode)
        return true
    }

    /**
     * Toggles electrode control, updates the button and RecView, and in live mode tells the
     * recorder and waits for the stream to restart. The choice is persisted, and
     * updateElectrodeStatus runs again because electrode errors count only while control is
     * enabled.
     */
    private fun onElectrodeToggleClick(view: View) {
        electrodeControlEnabled = !electrodeControlEnabled
        electrodeButton!!.setImageResource(if (electrodeControlEnabled) R.drawable.ic_electrode_control_on else R.drawable.ic_electrode_control_off)
        recView!!.setElectrodeControl(electrodeControlEnabled)
        mRecorderServiceHelper?.let {
            it.setRecordingElControl(electrodeControlEnabled)
            showWaitMessage()
        }
        saveElectrodeControl(electrodeControlEnabled)
        updateElectrodeStatus()
    }

    /**
     * The new flip value is the inverse of recordFile.isRunning. It is written with setFlagO and
     * flushed to the file, and RecView is then flipped to match. The flip button is shown only in
     * file mode.
     */
    private fun onFlipToggleClick(view: View) {
        val flip = !viewModel.recordFile!!.isRunning
        flipButton!!.setImageResource(if (flip) R.drawable.ic_flip_inverted else R.drawable.ic_flip_normal)
        viewModel.recordFile!!.also {
            it.setFlagO(flip)
            it.flush()
        }
        recView!!.setFlip(flip)
    }

    /**
     * Called when the heart-rate view is dragged. fromView is false, so RecView is moved to the
     * new time too.
     */
    private fun onTimePositionChange(view: View?, msec: Int, big: Boolean) {
        seekTo(msec, false)
    }

    /**
     * Runs twice a second while a recording or a delayed start is active. With a start 3.4 s
     * ahead, elapsed is 3400 and the remaining-time slot shows 00:00:03. With 75 s elapsed out of
     * 120 s, it shows 00:01:15, progress 62 and 00:00:45 remaining.
     */
    private fun onTimerTick() {
        var elapsed = System.currentTimeMillis() - recordingStartTime
        // a negative difference means the recording has not started yet
        val beforeStart = elapsed < 0L
        if (elapsed < 0L) {
            elapsed = -elapsed
        }
        val elapsedSeconds = elapsed / 1000
        val totalSeconds = elapsedSeconds.toInt()
        val totalMinutes = totalSeconds / 60
        val hours = totalSeconds / 60 / 60
        val seconds = totalSeconds % 60
        val minutes = totalMinutes % 60
        if (beforeStart) {
            remainingTimeText!!.text = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            elapsedTimeText!!.text = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
            if (recordingMaxTime != 0L) {
                progressBar!!.progress = (elapsed * 100 / recordingMaxTime).toInt()
            }
        }
        // Remaining seconds are clamped at 0, so an overrun shows 00:00:00 rather than a negative
        // time.
        val remaining = Math.max((recordingMaxTime / 1000 - elapsedSeconds).toInt(), 0)
        val remainingMinutesTotal = remaining / 60
        val remainingHours = remainingMinutesTotal / 60
        val remainingSeconds = remaining % 60
        val remainingMinutes = remainingMinutesTotal % 60
        if (!beforeStart) {
            remainingTimeText!!.text =
                String.format(Locale.US, "%02d:%02d:%02d", remainingHours, remainingMinutes, remainingSeconds)
        }
        // During the countdown the blink view is visible on even seconds and hidden on odd ones.
        // The 500 ms period makes sure each second is seen.
        if (beforeStart) {
            if (seconds % 2 == 0) {
                blinkView!!.visibility = View.VISIBLE
            } else {
                blinkView!!.visibility = View.INVISIBLE
            }
        }
        uiHandler.postDelayed(timerRunnable, 500)
    }

    /**
     * Reads the saved sensitivity mode and moves RecView's sensitivity by the change in amplitude
     * scale. For example, portrait at 1x gives 4, and a previous value of 1 gives an increment of
     * 3. The new scale is then stored. It does nothing while the fragment is detached.
     */
    @Synchronized
    private fun updateAmplitudeScale() {
        if (!isAdded) {
            return
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(mActivity!!)
        val mode = preferences.getInt("sensitivity_mode", 2)
        Log.e(TAG, "SENSITIVITY_MODE ${mode} ViewMode() ${recView!!.viewMode}")
        val mAmpScaleMode = computeAmplitudeScale(resources.configuration.orientation)
        val inc = mAmpScaleMode - ampScaleMode
        Log.e(TAG, "mAmpScaleMode ${ampScaleMode} ampScaleMode ${mAmpScaleMode} inc ${inc}")
        recView!!.selectSensitivity(mode, inc)
        ampScaleMode = mAmpScaleMode
        preferences.edit().putInt("amp_scale_mode", ampScaleMode).apply()
    }

    /**
     * Starts from 1 in portrait and from 0 in landscape, then adds 3 for 1x, 2 for 0.5x, 1 for
     * 0.25x and nothing for auto. The result ranges from 0 (landscape auto) to 4 (portrait 1x).
     */
    private fun computeAmplitudeScale(orientation: Int): Int {
        var diff = 1
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            diff = 0
        }
        when (recView!!.viewMode) {
            2 -> diff += 3
            4 -> diff += 2
            8 -> diff += 1
        }
        return diff
    }

    /**
     * Clears any earlier status and its pending timeout, shows the cable message, and arms the
     * 60-second close of the activity.
     */
    private fun showCableNotConnected() {
        hideStatus()
        val status = getString(R.string.ecg_cable_not_connected)
        showStatusMessage(status)
        uiHandler.postDelayed(finishRunnable, 60000)
    }

    /**
     * Rendering is stopped and the screens invalidated before the overlay appears, so the trace
     * stays still behind the message until hideStatus resets the screens.
     */
    private fun showStatusMessage(status: String) {
        recView!!.stopRendering()
        recView!!.invalidateScreens()
        errorText!!.text = status
        errorText!!.visibility = View.VISIBLE
        errorLayout!!.visibility = View.VISIBLE
    }

    /**
     * Restarts the countdown that hides the controls, so any touch on a control keeps them on
     * screen. hideTimer is set in onCreateView, so this must not run before that.
     */
    private fun resetHideTimer() {
        hideTimer!!.resetHideTimer()
    }

    /**
     * Cancels the automatic hide while the seek bar is being dragged.
     */
    private fun pauseHideTimer() {
        hideTimer!!.cancelHide()
    }

    /**
     * Schedules the hide again once seek-bar tracking ends.
     */
    private fun resumeHideTimer() {
        hideTimer!!.scheduleHide()
    }

    /**
     * Stored under PREF_ELECTRODE_CONTROL_ENABLE; initButtons reads it back with a default of
     * true.
     */
    private fun saveElectrodeControl(enable: Boolean) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(mActivity!!)
        preferences.edit().putBoolean(PREF_ELECTRODE_CONTROL_ENABLE, enable).apply()
    }

    /**
     * The central position sync: it updates RecView (unless the call came from RecView), the
     * heart-rate view, the seek bar, the view model, the selection icon, the time text and the
     * heart-rate text. Nested calls return at once, and calls before RecView exists do nothing.
     */
    fun seekTo(time: Int, fromView: Boolean) {
        if (updatingView) {
            return
        }
        val recView = recView ?: return
        // RecView seeks, the live-data update and onTimeChanged can all lead back here; the flag
        // makes those nested calls return early, and the finally block clears it even if a step
        // throws.
        updatingView = true
        try {
            if (!fromView && recView.time != time) {
                recView.seekToTime(time)
            }
            hrView!!.setPositionTime(time)
            seekBar!!.progress = time
            viewModel.setPositionValue(time)
            modeToggleButton!!.setImageResource(
                if (viewModel.isInSelection()) {
                    R.drawable.ic_selection_active
                } else {
                    R.drawable.ic_selection_inactive
                }
            )
            // The beat icon is hidden on every seek; the next onBeat makes it visible again.
            beatIndicator!!.visibility = View.GONE
            val processor = this.recView!!.ecgDataProcessor
            if (processor != null) {
                processor.setMode(time)
                showHeartRate(processor.leadCount)
            }
            updateTimeInfo()
        } finally {
            updatingView = false
        }
    }

    /**
     * Uses the record file in default mode and the live processor otherwise, and hides the date
     * line in live mode. The text shows the processor's timestamp plus the position as HH:mm:ss
     * and the total length rounded up to whole seconds; for example, 90500 ms becomes 91 s. It
     * does nothing without a processor.
     */
    private fun updateTimeInfo() {
        var time = viewModel.positionLiveData.value!!
        // A negative position is shown as the start of the recording.
        if (time < 0) time = 0
        val processor: SignalDataProcessor?
        if (viewModel.isModeDefault()) {
            processor = viewModel.recordFile
            dateText!!.visibility = View.VISIBLE
        } else {
            processor = signalProcessor
            dateText!!.visibility = View.INVISIBLE
        }
        if (processor != null) {
            val date = processor.timestamp
            val shiftedDate = FileUtils.addMilliseconds(time, date)
            val t2 = Math.ceil(totalDuration / 1000.0).toInt()
            timeInfoText!!.text = String.format(
                Locale.ROOT, "%s / %s",
                timeFormat.format(shiftedDate), FileUtils.formatTime(t2)
            )
            timeInfoText!!.visibility = View.VISIBLE
            dateText!!.text = DateUtils.formatDateTime(
                mActivity, date.time,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH
            )
        }
    }

    /**
     * Silences the sound player and R-wave beeps while the fragment is not in the foreground;
     * onResume restores both from preferences.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        viewModel.recPlayer.setActive(false)
        rWaveSoundEnabled = false
    }

    /**
     * Persists whether the heart-rate drawer is open, so onCreateView opens it again next time,
     * and recomputes the amplitude scale.
     */
    private fun onDrawerToggled(preferences: SharedPreferences, drawer: BottomDrawer) {
        preferences.edit().putBoolean("hr_drawer_opened", drawer.shown).apply()
        updateAmplitudeScale()
    }

    /**
     * Flips the heart-rate view's display mode and persists it as hr_view_hr_mode.
     */
    private fun onHrModeClick(preferences: SharedPreferences, v: View) {
        val mode = !hrView!!.hrMode
        hrView!!.hrMode = mode
        preferences.edit().putBoolean("hr_view_hr_mode", mode).apply()
    }

    /**
     * Toggles alarm sounds, persists the choice, and posts MESSAGE_ALARM so processAlarm starts or
     * stops the looping alarm sounds under the new flag. That happens only once the stream is
     * ready.
     */
    private fun onAlarmSoundClick(preferences: SharedPreferences, v: View) {
        alarmSoundEnabled = !alarmSoundEnabled
        alarmButton!!.setImageResource(if (alarmSoundEnabled) R.drawable.ic_alarm_on else R.drawable.ic_alarm_off)
        preferences.edit().putBoolean("alarm_sound", alarmSoundEnabled).apply()
        alarmHandler.sendEmptyMessage(MESSAGE_ALARM)
    }

    /**
     * Toggles the selection in the view model and shows whether the position is now inside a
     * selection.
     */
    private fun onModeToggleClick(v: View) {
        viewModel.toggleSelectedInterval()
        modeToggleButton!!.setImageResource(
            if (viewModel.isInSelection()) {
                R.drawable.ic_selection_active
            } else {
                R.drawable.ic_selection_inactive
            }
        )
    }

    /**
     * Asks the helper to reconnect with no address and shows the wait message. The button is
     * enabled only while idle.
     */
    private fun onReconnectClick(v: View) {
        mRecorderServiceHelper!!.connectAddressService(null)
        showWaitMessage()
    }

    /**
     * Any state other than 10720 stops the recording. From idle, it starts only when connectState
     * is 5; cable gain 13 gives a 5000 ms delay and anything else starts at once.
     */
    private fun onRecordClick(v: View?) {
        viewModel.cursorOpened = false
        if (viewModel.recordingState != 10720) {
            stopRecording()
        } else {
            if (connectState != 5) {
                AppUtils.showToast(mActivity, getString(R.string.recorder_not_connected))
                return
            }
            val processor = signalProcessor
            val delay = if (processor != null && processor.gain == 13) 5000 else 0
            startRecording(delay, 1)
        }
    }

    /**
     * The value comes from RecView.Beater.scheduleBeat, through BeatHandler. The beat icon flashes
     * for 100 ms, the value is played as an R-wave sound when enabled, and the text updates at
     * most once a second. For example, beats at 0, 0.6 and 1.2 s update the text at 0 and 1.2 s.
     */
    override fun onBeat(index: Int) {
        if (paused) return
        if (rWaveSoundEnabled) viewModel.recPlayer.playBeat(index)
        beatIndicator!!.visibility = View.VISIBLE
        if (index > 0) {
            beatIndicator!!.setImageDrawable(
                ContextCompat.getDrawable(
                    mActivity!!,
                    R.drawable.ic_heart_beat
                )
            )
            alarmHandler.sendEmptyMessageDelayed(MESSAGE_BEAT_OFF, 100)
        }
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastHeartRateUpdate > 1000) {
            lastHeartRateUpdate = currentTime
            showHeartRate(index)
        }
    }

    /**
     * Positive values are printed as integers in the default locale; zero or less shows
     * DASHED_LINE.
     */
    private fun showHeartRate(index: Int) {
        if (index > 0) {
            heartRateText!!.text = String.format(Locale.getDefault(), "%d", index)
        } else {
            heartRateText!!.text = DASHED_LINE
        }
    }

    /**
     * Writes the filter code into the stored configuration, sends the whole configuration to the
     * recorder and waits for the stream to restart. It returns silently before the first
     * PARAMETERS message.
     */
    private fun setFilter(filter: Int) {
        if (parameters == null) return
        parameters!!.ecgConfiguration.filterCode = filter
        mRecorderServiceHelper!!.setEcgConfiguration(parameters!!.ecgConfiguration)
        showWaitMessage()
    }

    /**
     * Stops rendering and detaches the processor from RecView before sending the new cable, so no
     * trace from the old cable is drawn. attachStream reattaches it when communicator state 1
     * arrives.
     */
    private fun selectCable(cableCode: Int) {
        if (parameters == null) return
        recView!!.stopRendering()
        recView!!.ecgDataProcessor = null
        parameters!!.ecgConfiguration.cableCode = cableCode
        mRecorderServiceHelper!!.setEcgConfiguration(parameters!!.ecgConfiguration)
        showWaitMessage()
    }

    /**
     * Stores the device parameters and sets up electrode control: it is forced on with the button
     * disabled when the recorder cannot change it, and otherwise follows the user's choice with
     * the button enabled only while idle.
     */
    private fun applyParameters(ecgSetup: Parameters?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(mActivity!!)
        parameters = ecgSetup
        val recorderInfo = ecgSetup!!.recorderInfo
        if (recorderInfo != null && !parameters!!.recorderInfo.isCanChangeElectrodeEnable) {
            electrodeButton!!.isEnabled = false
            electrodeButton!!.setImageResource(R.drawable.ic_electrode_control_on)
            recView!!.setElectrodeControl(true)
        } else {
            electrodeButton!!.isEnabled = viewModel.recordingState == 10720
            electrodeButton!!.setImageResource(if (electrodeControlEnabled) R.drawable.ic_electrode_control_on else R.drawable.ic_electrode_control_off)
            recView!!.setElectrodeControl(electrodeControlEnabled)
        }
        // Auto start applies with auto_start_recording in operation mode 0 or 1, or always in
        // modes 2 and 3. It runs once, never in emergency mode, with a 10 s delay.
        val operationMode = parameters!!.ecgConfiguration.operationMode
        val autoStartMode = preferences.getBoolean("auto_start_recording", false)
                && (operationMode == 1 || operationMode == 0)
        if (autoStartMode || viewModel.mode == 2 || viewModel.mode == 3) {
            if (!emergencyMode && autoStart) {
                autoStart = false
                viewModel.cursorOpened = true
                if (viewModel.checkReady()) {
                    startRecording(10000, 1)
                } else {
                    // If the view model is not ready, the start is deferred until
                    // onPatientSelected; in mode 2 the patient list is opened for picking.
                    pendingRecording = true
                    if (viewModel.mode == 2) {
                        val intent = Intent(Intent.ACTION_PICK, Archive.Patients.CONTENT_URI)
                        startActivity(intent)
                    }
                }
            }
        }
        // The cable menu is wired here rather than in onCreateView because it needs recorderInfo
        // from these parameters.
        ecgCableButton?.setOnClickListener { v -> showCableMenu(v) }
    }

    /**
     * Lists the recorder's supported cables in their given order, with each cable's code as the
     * item id. In emergency mode, cables without mSupportVEM are skipped. The processor's gain is
     * treated as the current cable and checked. Items are enabled only while idle.
     */
    private fun showCableMenu(v: View) {
        resetHideTimer()
        val popup = PopupMenu(mActivity, ecgCableButton)
        val cables = parameters!!.recorderInfo.supportedCables
        val n = cables.size
        for (i in 0 until n) {
            val cable = cables[i]
            if (emergencyMode && !cable.mSupportVEM) {
                continue
            }
            val item = popup.menu.add(0, cable.mCode, i, cable.toString())
            item.isCheckable = true
            val signalProcessor = signalProcessor
            val selected = signalProcessor != null && cable.mCode == signalProcessor.gain
            item.isChecked = selected
            item.isEnabled = viewModel.recordingState == 10720
        }
        // Marks group 0 exclusive, so only one cable appears checked.
        popup.menu.setGroupCheckable(0, true, true)
        popup.setOnMenuItemClickListener { item -> onCableMenuItemClick(item) }
        popup.show()
    }

    /**
     * The item id is the cable code, so it goes straight to selectCable.
     */
    private fun onCableMenuItemClick(item: MenuItem): Boolean {
        selectCable(item.itemId)
        return false
    }

    /**
     * Visibility depends on the mode: pause, alarm and reconnect appear only in live modes other
     * than 3; filter and cable appear only in live mode; flip and the selection toggle appear only
     * in default mode; and mode 3 hides the view-mode button.
     */
    private fun initButtons(view: View, preferences: SharedPreferences) {
        pauseButton = view.findViewById(R.id.pause_button)
        pauseButton?.visibility =
            if (!viewModel.isModeDefault() && viewModel.mode != 3) View.VISIBLE else View.GONE
        pauseButton?.setOnClickListener { v -> togglePause() }
        modeButton = view.findViewById(R.id.view_mode_button)
        modeButton?.visibility = if (viewModel.mode == 3) View.GONE else View.VISIBLE
        modeButton?.setOnClickListener { v -> showModeMenu(v) }
        filterButton = view.findViewById(R.id.filter_button)
        if (filterButton != null) {
            filterButton!!.visibility = if (viewModel.isModeDefault()) View.GONE else View.VISIBLE
            filterButton!!.setOnClickListener { v -> showFilterMenu(preferences, v) }
        }
        seekTo(viewModel.positionLiveData.value!!, false)

        electrodeButton = view.findViewById(R.id.electrode_button)
        // Electrode control defaults to enabled when it has never been saved.
        electrodeControlEnabled = preferences.getBoolean(PREF_ELECTRODE_CONTROL_ENABLE, true)
        electrodeButton?.apply {
            setImageResource(if (electrodeControlEnabled) R.drawable.ic_electrode_control_on else R.drawable.ic_electrode_control_off)
            setOnClickListener { v -> onElectrodeToggleClick(v) }
        }
        ecgCableButton = view.findViewById(R.id.cable_button)
        ecgCableButton?.visibility = if (viewModel.isModeDefault()) View.GONE else View.VISIBLE
        flipButton = view.findViewById(R.id.flip_button)
        if (flipButton != null) {
            flipButton!!.visibility = if (viewModel.isModeDefault()) View.VISIBLE else View.GONE
            flipButton!!.setOnClickListener { view1 -> onFlipToggleClick(view1) }
        }
        hrView = view.findViewById(R.id.hr_view)
        if (hrView != null) {
            val hrMode = preferences.getBoolean("hr_view_hr_mode", true)
            hrView!!.hrMode = hrMode
            // Dragging in the heart-rate view goes through onTimePositionChange, so RecView
            // follows the new time.
            hrView!!.setOnTimePositionChangeListener { view2, msec, big ->
                onTimePositionChange(
                    view2,
                    msec,
                    big
                )
            }
            hrView!!.setOnModeClickListener { view3 -> onHrModeClick(preferences, view3) }
            hrView!!.setSelectedToPrint(viewModel.selectedToPrint)
        }
    }

    /**
     * recordDuration() is in seconds and is turned into ms. Mode 2 clamps it to 60–180 s, so 300 s
     * becomes 180000. Mode 3 uses emergency_inv_length and drops the preliminary phase. It returns
     * at once unless the view model is ready.
     */
    private fun startRecording(delay: Int, recordType: Int) {
        if (!viewModel.checkReady()) return
        val parameters = parameters!!
        var resultLength = parameters.ecgConfiguration.recordDuration() * 1000
        if (viewModel.mode == 2) {
            resultLength = resultLength.coerceAtLeast(60000).coerceAtMost(180000)
        }
        var preliminaryDuration = 0
        if (parameters.ecgConfiguration.preliminaryChecked) {
            preliminaryDuration = parameters.ecgConfiguration.preliminaryDuration * 1000
        }
        if (viewModel.mode == 3) {
            resultLength =
                PreferenceManager.getDefaultSharedPreferences(mActivity!!).getInt(
                    "emergency_inv_length", resources.getInteger(R.integer.default_emergency_inv_length)
                ) * 1000
            preliminaryDuration = 0
        }
        val uploadProcessing = PreferenceManager.getDefaultSharedPreferences(mActivity!!).getBoolean(
            if (viewModel.mode == 3)
                "emergency_send_cardiolyse"
            else
                "auto_upload_processing", true
        ) && !viewModel.hasSelection
        // The finger filter (0x400) combined with upload processing only triggers a warning toast;
        // the recording still starts.
        if (parameters.ecgConfiguration.filterCode and 0x400 > 0 && uploadProcessing) {
            AppUtils.showToast(requireContext(), getString(R.string.finger_filter_processing_warning))
        }

        // The second argument is the preliminary time when one is set and the negated delay
        // otherwise; for example, a 5000 ms delay with no preliminary phase passes -5000.
        mActivity!!.startRecordingWithParams(
            resultLength,
            if (preliminaryDuration == 0) -delay else preliminaryDuration,
            recordType
        )
    }

    /**
     * Builds the start request for the recorder service. Each sharing option reads its emergency_
     * key in mode 3 and its auto_upload key otherwise, and every option is turned off when the
     * view model has a selection. Mode 3 also sends medcode 80, the emergency doctor address and
     * the patient info stored in PatientInfoRepository.
     */
    fun startDeviceRecording(duration: Int, preliminary: Int, recordType: Int) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(mActivity!!)

        val upload = preferences.getBoolean(
            if (viewModel.mode == 3)
                "emergency_send_telecardian"
            else
                "auto_upload_tc", false
        ) && !viewModel.hasSelection
        val email = preferences.getBoolean(
            if (viewModel.mode == 3)
                "emergency_send_email"
            else
                "auto_upload_email", false
        ) && !viewModel.hasSelection
        val gdrive = preferences.getBoolean(
            if (viewModel.mode == 3)
                "emergency_send_google_drive"
            else
                "auto_upload_drive", false
        ) && !viewModel.hasSelection
        val uploadProcessing = preferences.getBoolean(
            if (viewModel.mode == 3)
                "emergency_send_cardiolyse"
            else
                "auto_upload_processing", true
        ) && !viewModel.hasSelection
        val emailTo = if (viewModel.mode == 3)
            preferences.getString("emergency_doctor_email", "")
        else
            AppUtils.getSendEmailAddress(mActivity)
        val medcode = if (viewModel.mode == 3) 80 else 0
        val info: PatientInfo =
            if (viewModel.mode == 3) {
                PatientInfoRepository.load(mActivity)
            } else {
                AppUtils.getDefaultPatientInfo(mActivity)
            }
        mRecorderServiceHelper!!.startRecordingWithParams(
            preliminary,
            duration,
            recordType,
            viewModel.mode == 2,
            upload,
            email,
            emailTo,
            gdrive,
            uploadProcessing,
            medcode,
            info,
            electrodeControlEnabled
        )
    }

    /**
     * Flips RecView's pause flag. The icon follows through RecView's onPauseChanged callback,
     * which calls setPauseIcon.
     */
    private fun togglePause() {
        recView!!.pause = !recView!!.pause
        resetHideTimer()
    }

    /**
     * Also keeps the paused field in step, which makes onBeat ignore beats while paused. It does
     * nothing while detached, since getString needs a host.
     */
    private fun setPauseIcon(pause: Boolean) {
        if (!isAdded) return
        paused = pause
        if (paused) {
            pauseButton!!.setImageResource(R.drawable.ic_play)
            pauseButton!!.contentDescription = getString(R.string.desc_resume)
        } else {
            pauseButton!!.setImageResource(R.drawable.ic_pause)
            pauseButton!!.contentDescription = getString(R.string.desc_pause)
        }
    }

    /**
     * Cancels the pending stream timeout so it cannot reopen the wait message, hides every
     * overlay, and invalidates and resets RecView's screens.
     */
    private fun hideStatus() {
        uiHandler.removeCallbacks(streamTimeoutRunnable)
        errorText!!.visibility = View.GONE
        errorLayout!!.visibility = View.GONE
        prepareView!!.visibility = View.GONE
        recView!!.invalidateScreens()
        recView!!.resetScreens()
    }

    /**
     * The existing timeout is removed before posting, so only one timeout is ever pending.
     */
    private fun showWaitMessage() {
        prepareView!!.visibility = View.VISIBLE
        val status = getString(R.string.please_wait)
        showStatusMessage(status)
        uiHandler.removeCallbacks(streamTimeoutRunnable)
        uiHandler.postDelayed(streamTimeoutRunnable, 4500)
    }

    /**
     * Unbinds the device service in live mode, clears every pending uiHandler task and detaches
     * from the shared hide timer, so no callbacks reach views that are gone.
     */
    override fun onDestroyView() {
        Log.d(TAG, "onDestroyView")
        if (!viewModel.isModeDefault()) {
            mRecorderServiceHelper?.unbindDeviceService()
        }
        uiHandler.removeCallbacksAndMessages(null)
        hideTimer?.removeListener(this)
        super.onDestroyView()
    }

    /**
     * Finds views and wires listeners in order; several later steps depend on fields set earlier
     * here. After the inflate, it returns null when no RecViewActivity hosts the fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mActivity = activity as RecViewActivity?
        val view = inflater.inflate(R.layout.fragment_rec_view, container, false)
        bottomLayout = view.findViewById(R.id.bottom_layout)
        val baseActivity = mActivity ?: return null

        density = FileUtils.dpToPx(baseActivity, 1f)
        val preferences = PreferenceManager.getDefaultSharedPreferences(
            mActivity!!
        )

        mBottomDrawer = view.findViewById(R.id.bottom_drawer)
        // The heart-rate drawer is open unless it was last closed.
        if (preferences.getBoolean(
                "hr_drawer_opened", true
            )
        ) {
            mBottomDrawer?.showDrawer(false)
        }
        val drawer = mBottomDrawer
        drawer?.setDrawerCallbacks { onDrawerToggled(preferences, drawer) }
        // hideTimer comes from the activity-scoped view model, so its shown or hidden state
        // survives recreation. This fragment adds itself as a listener until onDestroyView.
        hideTimer = viewModel.hideTimer
        hideTimer!!.addListener(this)

        prepareView = view.findViewById(R.id.prepare_view)
        errorText = view.findViewById(R.id.error_text)
        errorLayout = view.findViewById(R.id.error_layout)
        mBatteryView = mActivity!!.findViewById(R.id.battery_view)

        seekBar = view.findViewById(R.id.seek_bar)
        // Only changes made by the user (z) move RecView; its onTimeChanged callback then syncs
        // the other views. Dragging pauses the automatic hiding of the controls.
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {
                if (z) {
                    recView!!.seekToTime(i)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                pauseHideTimer()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                resumeHideTimer()
            }
        })

        initButtons(view, preferences)

        recView = view.findViewById(R.id.rec_view)
        if (recView != null) {
            recView!!.setElectrodeControl(electrodeControlEnabled)
            // RecView schedules each beat with a delay, and the message is later delivered to
            // onBeat with the value in arg1. resetBeats drops all beats still queued.
            recView!!.setBeater(object : RecView.Beater {
                override fun scheduleBeat(heartRate: Int, delay: Long) {
                    beatHandler!!.sendMessageDelayed(
                        beatHandler!!.obtainMessage(BeatHandler.MESSAGE_BEAT, heartRate, 0, null), delay
                    )
                }

                override fun resetBeats() {
                    beatHandler!!.removeMessages(BeatHandler.MESSAGE_BEAT)
                }
            })
            // Sweep speed mode defaults to 3 and is saved again in onSweepSpeedChanged.
            recView!!.sweepSpeedMode = preferences.getInt("sweep_speed_mode", 3)
            recView!!.setSelectedToPrint(viewModel.selectedToPrint)
        }

        alarmSoundEnabled = preferences.getBoolean("alarm_sound", resources.getBoolean(R.bool.alarm_sound_default))
        alarmButton = view.findViewById(R.id.alarm_button)
        alarmButton?.apply {
            visibility = if (!viewModel.isModeDefault() && viewModel.mode != 3) View.VISIBLE else View.GONE
            setImageResource(if (alarmSoundEnabled) R.drawable.ic_alarm_on else R.drawable.ic_alarm_off)
            setOnClickListener { view1 -> onAlarmSoundClick(preferences, view1) }
        }
        modeToggleButton = view.findViewById(R.id.selection_toggle_button)
        modeToggleButton?.apply {
            visibility = if (viewModel.isModeDefault()) View.VISIBLE else View.GONE
            setImageResource(
                if (viewModel.isInSelection())
                    R.drawable.ic_selection_active
                else
                    R.drawable.ic_selection_inactive
            )
            setOnClickListener { view1 -> onModeToggleClick(view1) }
        }
        reconnectButton = view.findViewById(R.id.reconnect_button)
        reconnectButton?.apply {
            visibility = if (!viewModel.isModeDefault() && viewModel.mode != 3) View.VISIBLE else View.GONE
            setOnClickListener { view1 -> onReconnectClick(view1) }
        }
        electrodeSoundEnabled =
            preferences.getBoolean("open_electrode_sound", resources.getBoolean(R.bool.open_electrode_sound_default))

        recView?.setOnChangeListener(object : RecView.OnChangeListener {
            // The seek bar's maximum is the length in ms, so seek-bar progress and RecView time
            // are in the same unit.
            override fun onLengthChanged(view: RecView, length: Int) {
                totalDuration = length
                seekBar?.max = length
                updateTimeInfo()
            }

            override fun onViewModeChanged(view: RecView) {
                updateAmplitudeScale()
            }

            // Only big jumps are pushed through seekTo, with fromView true so RecView is not
            // sought again.
            override fun onTimeChanged(view: RecView, drawTime: Int, bigChange: Boolean) {
                if (bigChange) {
                    seekTo(drawTime, true)
                }
            }

            override fun onSweepSpeedChanged(view: RecView) {
                sweepSpeedText?.text = getString(
                    R.string.sweep_speed_format,
                    String.format("%s", view.sweepSpeed)
                )
                preferences.edit().putInt("sweep_speed_mode", view.sweepSpeedMode).apply()
            }

            // The page buttons appear only when RecView has more than one page.
            override fun onLayoutChanged(view: RecView) {
                if (!isAdded) return
                if (recView!!.pages <= 1) {
                    scaleUpButton?.visibility = View.GONE
                    scaleDownButton?.visibility = View.GONE
                } else {
                    scaleUpButton?.visibility = View.VISIBLE
                    scaleDownButton?.visibility = View.VISIBLE
                }
            }

            override fun onPauseChanged(pause: Boolean) {
                setPauseIcon(pause)
            }

            override fun onSensitivityChanged(view: RecView) {
                sensitivityText?.text = getString(
                    R.string.sensitivity_format,
                    String.format("%s", view.sensitivity)
                )
                preferences.edit().putInt("sensitivity_mode", view.sensitivityMode).apply()
            }
        })

        hrLayout = view.findViewById(R.id.hr_layout)
        heartRateText = view.findViewById(R.id.heart_rate_text)
        beatIndicator = view.findViewById(R.id.beat_indicator)
        sweepSpeedText = view.findViewById(R.id.sweep_speed_text)
        sensitivityText = view.findViewById(R.id.sensitivity_text)
        scaleUpButton = view.findViewById(R.id.scale_up_button)
        scaleDownButton = view.findViewById(R.id.scale_down_button)
        val rec = recView
        if (rec != null) {
            sensitivityText?.text = getString(R.string.sensitivity_format, String.format("%s", rec.sensitivity))
            sweepSpeedText?.text = getString(R.string.sweep_speed_format, String.format("%s", rec.sweepSpeed))
            scaleUpButton?.setOnClickListener { view1 -> onScaleUpClick(rec, view1) }
            scaleDownButton?.setOnClickListener { view1 -> onScaleDownClick(rec, view1) }
        }
        val overlayLayout = view.findViewById<View>(R.id.overlay_layout)
        progressBar = view.findViewById(R.id.record_progress_bar)
        // The theme's actionBarSize is read into pixels; the typed array is recycled right after,
        // as the framework requires.
        val array = mActivity!!.theme.obtainStyledAttributes(intArrayOf(R.attr.actionBarSize))
        actionBarSize = array.getDimension(0, 0f).toInt()
        array.recycle()
        // Hidden offsets move views up by about the action bar height, adjusted by a few dp. For
        // example, 168 px at density 3 gives -162.6 px for the 1.8 dp views.
        animatedObjects.add(
            AnimateObject(
                hrLayout,
                -actionBarSize + density * if (viewModel.isModeDefault()) 1.9f else 2.2f
            )
        )
        animatedObjects.add(AnimateObject(sensitivityText, -actionBarSize + density * 1.8f))
        animatedObjects.add(AnimateObject(sweepSpeedText, -actionBarSize + density * 1.8f))
        animatedObjects.add(AnimateObject(scaleUpButton, -actionBarSize + density * 1.8f))
        animatedObjects.add(AnimateObject(scaleDownButton, -actionBarSize + density * 1.8f))
        animatedObjects.add(AnimateObject(overlayLayout, -actionBarSize + density * 1.8f))
        animatedObjects.add(AnimateObject(progressBar, -actionBarSize.toFloat()))

        // Created only now, after the Beater above is installed.
        beatHandler = BeatHandler(this)
        mRecordFab = view.findViewById(R.id.record_fab)
        fadingViews.add(mRecordFab)
        mRecordFab?.setOnClickListener { view1 -> onRecordClick(view1) }

        mPrintView = view.findViewById(R.id.print_view)
        fadingViews.add(mPrintView)
        mPrintView?.setOnClickListener { view1 -> onPrintViewClick(view1) }

        // Applies the current hide state at once, after animatedObjects and the fading views have
        // been registered.
        onVisibilityChanged(hideTimer!!.isVisible())
        mPrintButton = view.findViewById(R.id.print_button)
        mPrintButton?.setOnClickListener { view1 -> onPrintButtonClick(view1) }
        elapsedTimeText = view.findViewById(R.id.elapsed_time_text)
        remainingTimeText = view.findViewById(R.id.remaining_time_text)
        blinkView = view.findViewById(R.id.blink_view)
        blinkView?.visibility = View.INVISIBLE
        // This needs the progress bar, record button, time texts, blink view and reconnect button
        // found above, and starts in the idle state until the service reports otherwise.
        setViewState(10720)
        mActivity!!.setViewMode(10720)
        timeInfoText = view.findViewById(R.id.time_info_text)
        dateText = view.findViewById(R.id.date_text)

        mStartButton = view.findViewById(R.id.start_button)
        mStartButton?.setOnClickListener { view1 -> onStartClick(view1) }

        mStopButton = view.findViewById(R.id.stop_button)
        mStopButton?.setOnClickListener { view1 -> onStopClick(view1) }

        if (!viewModel.isModeDefault()) {
            mStartButton?.visibility = View.GONE
            mStopButton?.visibility = View.GONE
        }

        val backButton = view.findViewById<ImageView>(R.id.back_button)
        backButton.visibility = if (viewModel.recordFile != null) View.VISIBLE else View.GONE
        backButton.setOnClickListener { v -> onBackClick(v) }

        startTimeText = view.findViewById(R.id.start_time_text)

        // Loaded before the mode branch, so the first updateAmplitudeScale computes its increment
        // from the stored scale.
        ampScaleMode = preferences.getInt("amp_scale_mode", 1)

        // File mode: no status overlay and no record button. The record file is attached, its
        // start code message is shown and the saved position restored.
        if (viewModel.isModeDefault()) {
            errorText?.visibility = View.GONE
            errorLayout?.visibility = View.GONE
            prepareView?.visibility = View.GONE
            val time = viewModel.positionLiveData.value!!
            mRecordFab?.visibility = View.GONE
            updateSignalViewForFile(viewModel.recordFile)
            if (viewModel.recordFile != null) {
                val startCode = viewModel.recordFile!!.additionalInfo.startCode
                startTimeText?.text = AppUtils.getErrorMessage(mActivity, startCode)
            } else {
                startTimeText?.text = ""
            }
            hrView?.setCanChangePosition(true)
            recView?.viewMode = preferences.getInt("view_mode", 1)
            recView?.seekToTime(time)
        } else {
            // Live mode: a restored instance keeps its stream client and its auto-start and cable
            // flags, while a fresh one gets a new client and auto start.
            if (savedInstanceState != null) {
                streamClient = savedInstanceState.getSerializable(EXTRA_STREAM_CLIENT)
                autoStart = savedInstanceState.getBoolean(EXTRA_START)
                cableNotConnected = savedInstanceState.getBoolean(EXTRA_CABLE_NOT_CONNECTED)
                if (cableNotConnected) showCableNotConnected()
            } else {
                streamClient = SerializableClass()
                autoStart = true
            }
            mRecorderServiceHelper = RecorderServiceHelper(mActivity!!, serviceId, this)

            // Emergency mode is taken from operation_mode 3 (the bike test). In that mode the record
            // button is hidden and recording is combined with the bike's manager (mainMode, id 1).
            emergencyMode = preferences.getInt("operation_mode", -1) == 3
            if (emergencyMode) {
                mRecordFab?.visibility = View.INVISIBLE
                mRecorderServiceHelper!!.startRecordingForBike(mainMode)
            }
            patientInfo = AppUtils.getDefaultPatientInfo(mActivity)
            // Binding starts the service exchange that arrives in handleMessage.
            mRecorderServiceHelper!!.bindDeviceService()
        }

        // Only one print control is kept. The other is hidden and set to null, so setPrintEnabled
        // and setPrintVisibility reach just the kept one, and live mode starts with it invisible.
        val showPrintButton = preferences.getBoolean(
            "show_print_button",
            resources.getBoolean(R.bool.show_print_button_default)
        )
        mPrintView?.visibility = if (!viewModel.isModeDefault()) View.INVISIBLE else View.VISIBLE
        if (!showPrintButton) {
            mPrintView?.visibility = View.INVISIBLE
            mPrintView = null
        } else {
            mPrintButton?.visibility = View.INVISIBLE
            mPrintButton = null
        }

        updateButtonStates()
        // Both observers are tied to the view lifecycle, so they stop with onDestroyView.
        viewModel.positionLiveData.observe(viewLifecycleOwner) { seekTo(it, false) }
        viewModel.selectionLiveData.observe(viewLifecycleOwner) { onViewModelUpdate() }
        return view
    }

    private fun onPrintButtonClick(view: View) {
        mActivity!!.showPrintDialog(false, 7847)
    }

    private fun onPrintViewClick(view: View) {
        mActivity!!.showPrintDialog(false, 7847)
    }

    // 10720: no recording in progress
    fun setViewState(mode: Int) {
        // States 10721, 10722 and 10723 all start the clock and attach the blink view to the
        // remaining time, or to the elapsed time in emergency mode. They differ in button icon,
        // toast and progress bar; only 10721 shows the progress bar, and 10723 shows the
        // waiting-for-electrodes text.
        when (mode) {
            10720 -> {
                progressBar!!.visibility = View.INVISIBLE
                mRecordFab!!.setImageResource(R.drawable.ic_fab_record)
                elapsedTimeText!!.visibility = View.INVISIBLE
                remainingTimeText!!.visibility = View.INVISIBLE
                blinkView!!.visibility = View.INVISIBLE
                uiHandler.removeCallbacks(timerRunnable)
            }
            10721 -> {
                uiHandler.postDelayed(timerRunnable, 0)
                elapsedTimeText!!.visibility = View.VISIBLE
                elapsedTimeText!!.text = ""
                remainingTimeText!!.visibility = if (emergencyMode) View.INVISIBLE else View.VISIBLE
                progressBar!!.visibility = if (!emergencyMode) View.VISIBLE else View.INVISIBLE
                val params = blinkView!!.layoutParams as RelativeLayout.LayoutParams
                params.addRule(
                    RelativeLayout.ALIGN_BOTTOM,
                    (if (emergencyMode) elapsedTimeText else remainingTimeText)!!.id
                )
                blinkView!!.layoutParams = params
                blinkView!!.visibility = View.VISIBLE

                mRecordFab!!.setImageResource(R.drawable.ic_fab_stop)
                AppUtils.showToast(mActivity, getString(R.string.recording_started))
            }
            10722 -> {
                uiHandler.postDelayed(timerRunnable, 0)
                elapsedTimeText!!.visibility = View.VISIBLE
                elapsedTimeText!!.text = ""
                remainingTimeText!!.visibility = if (emergencyMode) View.INVISIBLE else View.VISIBLE
                progressBar!!.visibility = View.INVISIBLE
                val params = blinkView!!.layoutParams as RelativeLayout.LayoutParams
                params.addRule(
                    RelativeLayout.ALIGN_BOTTOM,
                    (if (emergencyMode) elapsedTimeText else remainingTimeText)!!.id
                )
                blinkView!!.layoutParams = params
                blinkView!!.visibility = View.VISIBLE

                mRecordFab!!.setImageResource(R.drawable.ic_fab_wait)
                AppUtils.showToast(mActivity, getString(R.string.recording_start_delayed))
            }
            10723 -> {
                uiHandler.postDelayed(timerRunnable, 0)
                elapsedTimeText!!.visibility = View.VISIBLE
                elapsedTimeText!!.text = getString(R.string.waiting_for_electrodes)
                remainingTimeText!!.visibility = if (emergencyMode) View.INVISIBLE else View.VISIBLE
                progressBar!!.visibility = View.INVISIBLE
                val params = blinkView!!.layoutParams as RelativeLayout.LayoutParams
                params.addRule(
                    RelativeLayout.ALIGN_BOTTOM,
                    (if (emergencyMode) elapsedTimeText else remainingTimeText)!!.id
                )
                blinkView!!.layoutParams = params
                blinkView!!.visibility = View.VISIBLE

                mRecordFab!!.setImageResource(R.drawable.ic_fab_wait)
                AppUtils.showToast(mActivity, getString(R.string.recording_waits_for_electrodes))
            }
        }
        // Reconnecting is allowed only while idle. An unknown mode changes nothing else.
        reconnectButton!!.isEnabled = mode == 10720
    }

    fun onHelperResult(requestCode: Int, resultCode: Int, data: Intent) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to the helper, which exists only in live mode.
        mRecorderServiceHelper!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * On hide, each animated view slides to its offset, the bottom bar slides down by its height
     * and fades out, and the fading views move down by that height minus 4 dp. On show, everything
     * returns to 0 and full opacity over 300 ms.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            for (obj in animatedObjects) {
                obj.view!!.animate()
                    .translationY(0F)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator())
            }
        } else {
            for (obj in animatedObjects) {
                obj.view!!.animate()
                    .translationY(obj.translationY)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator())
            }
        }
        val margin = FileUtils.dpToPx(mActivity, 4f)

        val popup = bottomLayout
        if (visible) {
            popup!!.animate()
                .translationY(0f)
                .alpha(1F)
                .setDuration(300)
                .setInterpolator(DecelerateInterpolator())

            for (obj in fadingViews) {
                obj!!.animate()
                    .translationY(0F)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator())
            }
        } else {
            popup!!.animate()
                .translationY(popup.height.toFloat())
                .alpha(0F)
                .setDuration(300)
                .setInterpolator(DecelerateInterpolator())

            for (obj in fadingViews) {
                obj!!.animate()
                    .translationY(popup.height - margin)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator())
            }
        }
    }

    /**
     * File mode resets RecView's screens, while live mode starts the one-second refresh loop. On
     * API 31 and later, the Bluetooth scan and connect permissions are required as well as
     * storage, and the request also asks for fine location.
     */
    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart")
        stopped = false
        if (viewModel.isModeDefault()) {
            recView!!.resetScreens()
        } else {
            scheduleUpdate()
        }
        var granted = ContextCompat.checkSelfPermission(
            mActivity!!,
            "android.permission.WRITE_EXTERNAL_STORAGE"
        ) == PackageManager.PERMISSION_GRANTED
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 31) {
            granted =
                granted && ContextCompat.checkSelfPermission(
                    mActivity!!,
                    "android.permission.BLUETOOTH_SCAN"
                ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            mActivity!!,
                            "android.permission.BLUETOOTH_CONNECT"
                        ) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) {
            val permissions =
                if (sdk >= 31) arrayOf(
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT"
                ) else arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
            ActivityCompat.requestPermissions(mActivity!!, permissions, REQUEST_PERMISSIONS)
        }
        // Keeps the screen on during live viewing and asks for the communicator state, whose reply
        // arrives in handleMessage.
        if (!viewModel.isModeDefault()) {
            mActivity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            mRecorderServiceHelper!!.getCommunicatorManagerState()
        }
    }

    /**
     * Removing before posting keeps a single refresh loop even when onStart runs again.
     */
    @Synchronized
    private fun scheduleUpdate() {
        uiHandler.removeCallbacks(updateRunnable)
        uiHandler.post(updateRunnable)
    }

    /**
     * Refreshes the battery (a null status hides it) and the heart-rate view, then reposts itself
     * one second later.
     */
    private fun refreshViews() {
        val status = signalProcessor?.batteryStatus
        updateBattery(status)
        hrView!!.refresh()
        uiHandler.postDelayed(updateRunnable, 1000)
    }

    /**
     * Battery type comes from deviceSettings when parameters are known and is 0 otherwise; a
     * missing status gives level 0 and hides the view.
     */
    private fun updateBattery(status: BatteryStatus?) {
        val parameters = parameters
        val type = if (parameters != null) parameters.deviceSettings.batteryType else 0
        val level = status?.percentage() ?: 0

        mBatteryView!!.visibility = if (status == null) View.INVISIBLE else View.VISIBLE
        mBatteryView!!.setLevel(level)
        mBatteryView!!.setType(type)
    }

    /**
     * Enables the sound player and reloads the R-wave sound preference that onPause turned off.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        viewModel.recPlayer.setActive(true)
        rWaveSoundEnabled = PreferenceManager.getDefaultSharedPreferences(
            mActivity!!
        ).getBoolean("r_wave_sound", resources.getBoolean(R.bool.r_wave_sound_default))
    }

    /**
     * Saves the stream client and the auto-start and cable flags that onCreateView restores in
     * live mode.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_STREAM_CLIENT, streamClient)
        outState.putSerializable(EXTRA_START, autoStart)
        outState.putSerializable(EXTRA_CABLE_NOT_CONNECTED, cableNotConnected)
        super.onSaveInstanceState(outState)
    }

    /**
     * Stops sounds, rendering, keep-screen-on and the refresh loop. The stream client is
     * unregistered only when the activity is not changing configuration, so a rotation keeps the
     * stream. streamReady is cleared so alarm messages are ignored while stopped.
     */
    override fun onStop() {
        Log.d(TAG, "onStop")
        stopped = true
        streamReady = false
        viewModel.recPlayer.stopAll()
        recView!!.stopRendering()
        mActivity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        cancelUpdate()
        if (!viewModel.isModeDefault() && mRecorderServiceHelper != null) {
            if (!mActivity!!.isChangingConfigurations) {
                mRecorderServiceHelper!!.unregisterStreamClient(streamClient)
                signalProcessor = null
            }
        }
        super.onStop()
    }

    @Synchronized
    private fun cancelUpdate() {
        uiHandler.removeCallbacks(updateRunnable)
    }

    /**
     * Only the first result is checked; if it is denied, the record button is hidden.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_PERMISSIONS) {
            Log.d(TAG, "setStartEcgStream onRequestPermissionsResult")
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToast(mActivity, "The app was not allowed to write to your storage.")
                mRecordFab!!.visibility = View.GONE
            }
        }
    }

    /**
     * In default mode this is the record file's timestamp; otherwise it is the live processor's,
     * and null before a stream attaches.
     */
    fun getRecordingDate(): Date? {
        return if (viewModel.isModeDefault()) {
            viewModel.recordFile?.timestamp
        } else {
            signalProcessor?.timestamp
        }
    }

    /**
     * File mode returns the file's duration. Live mode returns 120000 plus the processor's
     * duration, so a duration of 30000 gives 150000. It returns 0 with no source.
     */
    fun getRecordingLength(): Int {
        var length = 0
        if (viewModel.isModeDefault()) {
            if (viewModel.recordFile != null) {
                length = viewModel.recordFile!!.duration
            }
        } else {
            val processor = signalProcessor
            if (processor != null) {
                length = 120000 + processor.duration
            }
        }
        return length
    }

    /**
     * Requires an attached live processor.
     */
    fun resetSignalProcessor() {
        signalProcessor!!.reset()
    }

    /**
     * Runs the recording deferred by applyParameters once a patient has been chosen, with the same
     * 10-second delay.
     */
    fun onPatientSelected(selected: Boolean) {
        if (pendingRecording && selected) {
            pendingRecording = false
            startRecording(10000, 1)
        }
    }

    fun setPrintEnabled(enabled: Boolean) {
        mPrintView?.isEnabled = enabled
        mPrintButton?.isEnabled = enabled
    }

    fun setPrintVisibility(visibility: Int) {
        mPrintView?.visibility = visibility
        mPrintButton?.visibility = visibility
    }

    fun stopRecording() {
        mRecorderServiceHelper!!.stopRecordingService()
    }

    /**
     * Invalidates RecView's cached screens as well as the view itself, then refreshes the
     * heart-rate view.
     */
    fun redraw() {
        recView!!.invalidateScreens()
        recView!!.invalidate()
        hrView!!.refresh()
    }

    /**
     * Each step button is disabled and half transparent when the view model has no item in that
     * direction.
     */
    fun updateButtonStates() {
        mStartButton?.alpha = if (viewModel.hasPrevious()) 1.0f else 0.5f
        mStartButton?.isEnabled = viewModel.hasPrevious()
        mStopButton?.alpha = if (viewModel.hasNext()) 1.0f else 0.5f
        mStopButton?.isEnabled = viewModel.hasNext()
    }

    /**
     * Skipped while detached or in file mode, where there is no helper.
     */
    private fun registerStreamClient() {
        Log.i(TAG, "registerStreamClient")
        if (!isAdded || mRecorderServiceHelper == null) {
            Log.e(TAG, "!isAdded() || mRecorderServiceHelper == null")
            return
        }
        mRecorderServiceHelper!!.registerStreamClient(streamClient)
    }

    /**
     * The alarm bits are read from the processor's beatCount, and with cable gain 13 no alarms are
     * raised. Bits 4 and 8 sound alarm 32 and bits 2 and 1 sound alarm 16, both only when alarm
     * sounds are enabled. Bit 0x10 has no sound.
     */
    private fun processAlarm() {
        Log.d(TAG, "processAlarm")
        val ecgDataProcessor = recView!!.ecgDataProcessor

        val alarms =
            if (ecgDataProcessor != null && ecgDataProcessor.gain != 13) ecgDataProcessor.beatCount else 0
        val tachy = alarms and 4
        if ((tachy > 0 || alarms and 8 > 0) && alarmSoundEnabled) {
            viewModel.recPlayer.startAlarm(32)
        } else {
            viewModel.recPlayer.stopAlarm(32)
        }
        val noSignal = alarms and 2
        if ((noSignal > 0 || alarms and 1 > 0) && alarmSoundEnabled) {
            viewModel.recPlayer.startAlarm(16)
        } else {
            viewModel.recPlayer.stopAlarm(16)
        }

        val brady = alarms and 8
        val pause = alarms and 1
        val arrhythmia = alarms and 0x10
        val tachyVisibility = if (tachy > 0) View.VISIBLE else View.GONE
        val bradyVisibility = if (brady > 0) View.VISIBLE else View.GONE
        val pauseVisibility = if (pause > 0) View.VISIBLE else View.GONE
        val noSignalVisibility = if (noSignal > 0) View.VISIBLE else View.GONE
        val arrhythmiaVisibility = if (arrhythmia > 0) View.VISIBLE else View.GONE
        // The alarm layout is made visible even when no bit is set; its children then are all
        // hidden.
        val alarmLayout = mActivity!!.findViewById<LinearLayout>(R.id.alarm_layout)
        if (alarmLayout != null) {
            alarmLayout.visibility = View.VISIBLE
            mActivity!!.findViewById<TextView>(R.id.alarm_tachy_text).visibility = tachyVisibility
            mActivity!!.findViewById<TextView>(R.id.alarm_brady_text).visibility = bradyVisibility
            mActivity!!.findViewById<TextView>(R.id.alarm_pause_text).visibility = pauseVisibility
            mActivity!!.findViewById<TextView>(R.id.alarm_no_signal_text).visibility = noSignalVisibility
            mActivity!!.findViewById<TextView>(R.id.alarm_arrhythmia_text).visibility = arrhythmiaVisibility
        }

        val arrowGreen = mActivity!!.findViewById<LinearLayout>(R.id.electrodes_arrow)
        if (arrowGreen != null) {
            arrowGreen.visibility = View.VISIBLE
            arrowGreen.invalidate()
        }

        // Record on alarm works only while idle. The record type follows a fixed priority: 11, 12,
        // 14, 15, 13, then 0 for other bits. For example, bits 0x0C give type 11 and start with no
        // delay.
        val parameters = parameters
        if (parameters != null && parameters.ecgConfiguration != null
            && viewModel.recordingState == 10720 && alarms > 0
            && parameters.ecgConfiguration.recordOnAlarm
        ) {
            val recordType = when {
                tachy > 0 -> 11
                brady > 0 -> 12
                pause > 0 -> 14
                noSignal > 0 -> 15
                arrhythmia > 0 -> 13
                else -> 0
            }
            startRecording(0, recordType)
        }
    }

    /**
     * Fires 4.5 s after a wait message. With no processor it keeps waiting; otherwise it removes
     * the overlay.
     */
    private fun onStreamTimeout() {
        if (signalProcessor == null) {
            showWaitMessage()
            return
        }
        hideStatus()
    }

    /**
     * Returns false while detached, leaving the message unhandled. One stream-state bundle may
     * carry several keys, handled in this order: connection, communicator, battery, parameters and
     * recording state.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (!isAdded) return false
        when (msg.what) {
            MESSAGE_STREAM_STATE -> {
                val data: Bundle? = msg.data
                if (data != null) {
                    if (data.containsKey("CONNECT_STATE")) {
                        val connectState = data.getInt("CONNECT_STATE")
                        this.connectState = connectState
                        if (connectState == 0) {
                            if (isAdded) {
                                val disconnectedText = getString(R.string.recorder_disconnected)
                                AppUtils.showToast(mActivity, disconnectedText)
                            }
                        } else if (connectState == 5 && viewModel.mode == 2 && patientInfo != null) {
                            mRecorderServiceHelper!!.setPatientInfo(patientInfo)
                            patientInfo = null
                        }
                        // Both values are overwritten on every connection message, with null when
                        // the key is missing, and later passed to onRecordFinished.
                        deviceModel = data.getString("DEVICE_MODEL")
                        deviceSerial = data.getString("DEVICE_SERIAL")
                    }
                    if (data.containsKey("COMMUNICATOR_STATE")) {
                        val state = data.getInt("COMMUNICATOR_STATE")
                        Log.i(TAG, "Communicator state $state")
                        // Registration is requested whenever the fragment is started and has no
                        // processor, before the state value is looked at.
                        if (!stopped && signalProcessor == null) {
                            registerStreamClient()
                        }
                        if (state == 0) {
                            signalProcessor = null
                            showWaitMessage()
                        } else if (state == 1) {
                            // A new processor resets RecView's screens unless the cable message is
                            // showing; a repeated state 1 for the same processor only reattaches
                            // it.
                            if (signalProcessor !== mRecorderServiceHelper!!.signalDataProcessor) {
                                attachStream()
                                if (!cableNotConnected) {
                                    recView!!.resetScreens()
                                }
                            } else {
                                attachStream()
                            }
                        }
                    }
                    if (data.containsKey("BATTERY")) {
                        updateBattery(data.getSerializable("BATTERY") as BatteryStatus?)
                    }
                    if (data.containsKey("PARAMETERS")) {
                        applyParameters(data.getSerializable("PARAMETERS") as Parameters?)
                    }
                    if (data.containsKey("RECORDING_STATE")) {
                        val state = data.getInt("RECORDING_STATE")
                        Log.v(TAG, "Recording state $state")
                        // Start and maximum times are taken only from non-idle states, so the idle
                        // message leaves the last values in place.
                        if (state != 10720) {
                            recordingStartTime = data.getLong("RECORDING_START_TIME")
                            recordingMaxTime = data.getLong("RECORDING_MAX_TIME")
                        }
                        if (recordingMaxTime == 0L) {
                            recordingMaxTime = 120000L
                        }
                        mActivity!!.setViewMode(state)

                        val resultData = msg.data
                        val recName: String? = resultData.getString("RECORDING_FILE_NAME")
                        val recId: Long = resultData.getLong("RECORDING_REC_ID")
                        val recLength: Int = resultData.getInt("RECORDING_REC_LENGTH")
                        val fazFileName: String? = resultData.getString("FAZ_FILE_NAME")
                        // In mode 2, a FAZ file name becomes the activity's OK result.
                        if (viewModel.mode == 2 && fazFileName != null) {
                            val bundle = Bundle()
                            bundle.putString("FAZ_FILE_NAME", fazFileName)
                            val nResult = Intent()
                            nResult.putExtras(bundle)
                            mActivity!!.setResult(Activity.RESULT_OK, nResult)
                        }
                        // A non-empty file name together with the idle state marks a finished
                        // recording.
                        if (recName != null && recName != "" && state == 10720) {
                            Log.v(TAG, "Recording complete")
                            mActivity!!.onRecordFinished(
                                recName,
                                recId,
                                recLength,
                                deviceModel,
                                deviceSerial
                            )
                        }
                    }
                }
            }
            MESSAGE_EVENT_OCCURRED -> {
                Log.v(TAG, "StreamCommunicator.MESSAGE_EVENT_OCCURRED ${msg.arg1} ${msg.arg2}")
                when (msg.arg1) {
                    // When idle, this event starts a recording, delayed 5000 ms with no processor
                    // or on cable 13. Otherwise it stops the recording only within its first 120
                    // s; after 90 s it stops, after 150 s nothing happens.
                    1 -> {
                        if (viewModel.recordingState == 10720) {
                            val processor = signalProcessor
                            val delay = if (processor == null || processor.gain == 13) 5000 else 0
                            startRecording(delay, 1)
                        } else if ((System.currentTimeMillis() - recordingStartTime).toInt() / 1000 <= 120) {
                            stopRecording()
                        }
                    }
                    15 -> {
                        cableNotConnected = true
                        showCableNotConnected()
                        updateElectrodeStatus()
                    }
                    16 -> {
                        cableNotConnected = false
                        uiHandler.removeCallbacks(finishRunnable)
                        hideStatus()
                    }
                }
            }
            else -> {
                Log.e(TAG, "handleMessage not recognized $msg")
            }
        }
        return true
    }

    /**
     * Counts an electrode error only when the status has any fault, electrode control is on and
     * the cable is connected. Alarm 64 sounds only in live mode with electrode sounds enabled. The
     * electrode panel and the lead-label frame swap visibility, and each lead label shows one
     * fault type.
     */
    private fun updateElectrodeStatus() {
        Log.d(TAG, "processElectrodes")
        val ecgDataProcessor = recView!!.ecgDataProcessor
        val ecgElectrodesStatus = ecgDataProcessor?.electrodesStatus
        val electrodeError =
            (ecgElectrodesStatus != null && ecgElectrodesStatus.hasAnyFault() && electrodeControlEnabled && !cableNotConnected)
        if (electrodeError && electrodeSoundEnabled && !viewModel.isModeDefault()) {
            viewModel.recPlayer.startAlarm(64)
        } else {
            viewModel.recPlayer.stopAlarm(64)
        }
        val layoutBad = mActivity!!.findViewById<LinearLayout>(R.id.electrodes_layout)
        if (layoutBad != null && ecgElectrodesStatus != null) {
            layoutBad.visibility = if (electrodeError) View.VISIBLE else View.GONE
            val layoutLayout = mActivity!!.findViewById<FrameLayout>(R.id.lead_labels_frame)
            layoutLayout?.also {
                it.visibility = if (electrodeError) View.GONE else View.VISIBLE
            }

            val loosePatch = if (ecgElectrodesStatus.hasLoosePatch()) View.VISIBLE else View.GONE
            val looseContact = if (ecgElectrodesStatus.hasLeadOff()) View.VISIBLE else View.GONE
            val noise = if (ecgElectrodesStatus.hasNoise()) View.VISIBLE else View.GONE
            val vF = if (ecgElectrodesStatus.hasVFault()) View.VISIBLE else View.GONE
            val wF = if (ecgElectrodesStatus.hasWFault()) View.VISIBLE else View.GONE
            val xF = if (ecgElectrodesStatus.hasXFault()) View.VISIBLE else View.GONE
            val yF = if (ecgElectrodesStatus.hasYFault()) View.VISIBLE else View.GONE
            val zF = if (ecgElectrodesStatus.hasZFault()) View.VISIBLE else View.GONE
            val paceF = if (ecgElectrodesStatus.hasPaceFault()) View.VISIBLE else View.GONE
            leadLabel0!!.visibility = loosePatch
            leadLabel1!!.visibility = looseContact
            leadLabel2!!.visibility = noise
            leadLabel3!!.visibility = vF
            leadLabel4!!.visibility = wF
            leadLabel5!!.visibility = xF
            leadLabel6!!.visibility = yF
            leadLabel7!!.visibility = zF
            leadLabel8!!.visibility = paceF
        }
        val arrowGreen = mActivity!!.findViewById<LinearLayout>(R.id.electrodes_arrow)
        if (arrowGreen != null) {
            arrowGreen.visibility = View.VISIBLE
            arrowGreen.invalidate()
        }
    }

    /**
     * Takes the helper's current processor and, while attached, pushes the alarm preferences into
     * it and directs its messages to alarmHandler. Each AlarmSettings field gets the preference on
     * its line, or the resource default when the key is absent.
     */
    private fun attachStream() {
        signalProcessor = mRecorderServiceHelper!!.signalDataProcessor
        if (signalProcessor != null && isAdded) {
            updateSignalView(signalProcessor)
            streamReady = true
            val alarmSettings = SignalDataProcessor.AlarmSettings()
            val preferences = PreferenceManager.getDefaultSharedPreferences(
                mActivity!!
            )
            alarmSettings.alarmOnLeadOff = preferences.getBoolean("tachy_enable", resources.getBoolean(R.bool.tachy_enable_default))
            alarmSettings.highPulseLimit = preferences.getInt("tachy_value", resources.getInteger(R.integer.tachy_value_default))
            alarmSettings.alarmOnAsystole = preferences.getBoolean("brady_enable", resources.getBoolean(R.bool.brady_enable_default))
            alarmSettings.lowPulseLimit = preferences.getInt("brady_value", resources.getInteger(R.integer.brady_value_default))
            alarmSettings.alarmOnArrhythmia = preferences.getBoolean("pause_enable", resources.getBoolean(R.bool.pause_enable_default))
            alarmSettings.alarmOnPause = preferences.getBoolean("no_signal_enable", resources.getBoolean(R.bool.no_signal_enable_default))
            alarmSettings.lowSpO2Limit = preferences.getInt("pause_value", resources.getInteger(R.integer.pause_value_default))
            alarmSettings.highSpO2Limit = preferences.getInt("pause_value_lt", resources.getInteger(R.integer.pause_value_lt_default))
            alarmSettings.alarmEnabled = preferences.getBoolean("arrhythmia_enable", resources.getBoolean(R.bool.arrhythmia_enable_default))
            alarmSettings.highRespLimit = preferences.getInt("arrhythmia_rr_bias", resources.getInteger(R.integer.arrhythmia_rr_bias_default))

            signalProcessor!!.setAlarmSettings(alarmSettings)
            signalProcessor!!.setHandler(alarmHandler)
            // Restores the saved view mode, recomputes the amplitude scale and then seeks RecView
            // to the stored view-model position.
            recView!!.viewMode = preferences.getInt("view_mode", 1)
            updateAmplitudeScale()
            seekTo(0, false)
            recView!!.seekToTime(viewModel.positionLiveData.value!!)
            val filterCode = signalProcessor!!.pulse
            // In mode 2 the finger filter bit is cleared on the device, which also shows the wait
            // message.
            if (viewModel.mode == 2 && filterCode and 0x400 > 0) {
                setFilter(filterCode and 0x400.inv())
            }
            // Both checks run once right away, so warnings and sounds match the new stream without
            // waiting for its first message.
            updateElectrodeStatus()
            processAlarm()
        }
    }

    /**
     * The processor's gain is treated as the cable code: 13 shows the finger-cable icon and hides
     * the alarm button, which file mode and mode 3 hide too. A null processor detaches HrView and
     * RecView.
     */
    private fun updateSignalView(processor: SignalDataProcessor?) {
        val cableState = processor?.gain ?: 0
        ecgCableButton?.setImageResource(if (cableState == 13) R.drawable.ic_finger_cable else R.drawable.ic_cable)
        alarmButton?.visibility =
            if (viewModel.isModeDefault() || viewModel.mode == 3 || cableState == 13) {
                View.GONE
            } else {
                View.VISIBLE
            }
        hrView?.setEcgDataProcessor(processor)
        val recView = recView ?: return
        recView.ecgDataProcessor = processor

        // A ViewStub can be inflated only once and then leaves the view hierarchy. This block
        // therefore runs only while the stub can still be found, and its labels layout stays in
        // place afterwards.
        val stub = mActivity!!.findViewById<ViewStub>(R.id.lead_labels_stub)
        if (processor != null && stub != null) {
            val cable = processor.gain
            // Cable codes pick the labels layout: AHA, IEC or finger, with AHA for unlisted codes.
            when (cable) {
                1, 3, 5, 9, 11, 14, 16, 20, 22 -> stub.layoutResource = R.layout.electrode_labels_aha
                2, 4, 6, 10, 12, 15, 17, 21, 23 -> stub.layoutResource = R.layout.electrode_labels_iec
                13, 18, 19 -> stub.layoutResource = R.layout.electrode_labels_finger
                else -> stub.layoutResource = R.layout.electrode_labels_aha
            }
            val labels: View? = stub.inflate()
            if (labels != null) {
                labels.visibility = View.GONE
                val electrodesLayout = mActivity!!.findViewById<LinearLayout>(R.id.electrodes_layout)
                electrodesLayout.visibility = View.GONE
                val alarmLayout = mActivity!!.findViewById<LinearLayout>(R.id.alarm_layout)
                val labelView = mActivity!!.findViewById<FrameLayout>(R.id.lead_labels_frame)
                alarmLayout.visibility = View.GONE
                // The labels start hidden along with the electrode and alarm panels; tapping them
                // runs onLeadLabelsClick.
                labels.setOnClickListener { v ->
                    onLeadLabelsClick(electrodesLayout, labelView, alarmLayout, labels, v)
                }
            }
            leadLabel0 = mActivity!!.findViewById(R.id.lead_label_ra)
            leadLabel1 = mActivity!!.findViewById(R.id.lead_label_la)
            leadLabel2 = mActivity!!.findViewById(R.id.lead_label_ll)
            leadLabel3 = mActivity!!.findViewById(R.id.lead_label_v)
            leadLabel4 = mActivity!!.findViewById(R.id.lead_label_w)
            leadLabel5 = mActivity!!.findViewById(R.id.lead_label_x)
            leadLabel6 = mActivity!!.findViewById(R.id.lead_label_y)
            leadLabel7 = mActivity!!.findViewById(R.id.lead_label_z)
            leadLabel8 = mActivity!!.findViewById(R.id.lead_label_pace)

            // Cables 11, 12 and 20–23 relabel the first electrodes. On 21 and 23, the Ch2+ label
            // also gets a tint and a fixed text color.
            when (cable) {
                11 -> {
                    leadLabel1?.text = "LA/RL"
                    leadLabel0?.text = "RA/-"
                    leadLabel2?.text = "LL/+"
                }
                12 -> {
                    leadLabel1?.text = "L/N"
                    leadLabel0?.text = "R/-"
                    leadLabel2?.text = "F/+"
                }
                20 -> {
                    leadLabel1?.text = "Ch2-"
                    leadLabel0?.text = "Ch1-"
                    leadLabel2?.text = "Ch1+"
                    leadLabel3?.text = "Ch2+"
                }
                21 -> {
                    leadLabel1?.text = "Ch2-"
                    leadLabel0?.text = "Ch1-"
                    leadLabel2?.text = "Ch1+"
                    leadLabel3?.let {
                        it.text = "Ch2+"
                        ViewCompat.setBackgroundTintList(it, ContextCompat.getColorStateList(mActivity!!, R.color.lead_label_ch2_tint))
                        it.setTextColor(-16777216)
                    }
                }
                22 -> {
                    leadLabel1?.text = "Ch3+"
                    leadLabel0?.text = "Ch-"
                    leadLabel2?.text = "Ch1+"
                    leadLabel3?.text = "Ch2+"
                }
                23 -> {
                    leadLabel1?.text = "Ch3+"
                    leadLabel0?.text = "Ch-"
                    leadLabel2?.text = "Ch1+"
                    leadLabel3?.let {
                        it.text = "Ch2+"
                        ViewCompat.setBackgroundTintList(it, ContextCompat.getColorStateList(mActivity!!, R.color.lead_label_ch2_tint))
                        it.setTextColor(-16777216)
                    }
                }
            }
        }
    }

    /**
     * If the electrode warning is showing, tapping hides it, shows the lead labels and silences
     * alarm 64. Otherwise it hides the alarm panel and silences alarms 32 and 16.
     */
    private fun onLeadLabelsClick(
        electrodesLayout: LinearLayout,
        labelView: FrameLayout,
        alarmLayout: LinearLayout,
        labels: View,
        v: View
    ) {
        if (electrodesLayout.visibility == View.VISIBLE) {
            electrodesLayout.visibility = View.GONE
            labelView.visibility = View.VISIBLE
            viewModel.recPlayer.stopAlarm(64)
        } else {
            alarmLayout.visibility = View.GONE
            viewModel.recPlayer.stopAlarm(32)
            viewModel.recPlayer.stopAlarm(16)
        }
        labels.invalidate()
    }

    /**
     * Returns false for no file. Each group of listed recorder models needs at least that group's
     * fwVersionCode, and any unlisted model passes. For example, DC12010 below its threshold
     * returns false.
     */
    private fun isShowBeatsSupported(file: RecordFile?): Boolean {
        if (file == null) {
            return false
        }
        val recorderModel = file.additionalInfo.recorderModel
        val fwVersionCode = file.additionalInfo.recorderFwVersionCode
        return (fwVersionCode >= 282011847622656L || !TextUtils.equals(recorderModel, "DC06000.22")
                && !TextUtils.equals(recorderModel, "DC06000.34") && !TextUtils.equals(recorderModel, "DC06000.35")
                && !TextUtils.equals(recorderModel, "DC06000.40") && !TextUtils.equals(recorderModel, "DC06000.60"))
                && (fwVersionCode >= 282110631870464L || !TextUtils.equals(recorderModel, "DC06000.70"))
                && (fwVersionCode >= 253403070464L || !TextUtils.equals(recorderModel, "DC06000"))
                && (fwVersionCode >= 81604378624L || !TextUtils.equals(recorderModel, "DC12010"))
                && (fwVersionCode >= 281908768407552L
                || !TextUtils.equals(recorderModel, "DC06000.21") && !TextUtils.equals(recorderModel, "DC06000.33"))
    }

    /**
     * Attaches the file as RecView's processor and shows beats only when supported. It shows the
     * file's start code message and offers flip unless recordingMode is 2, then restores the saved
     * view mode and recomputes the amplitude scale.
     */
    fun updateSignalViewForFile(file: RecordFile?) {
        updateSignalView(file)
        if (mActivity == null) {
            return
        }
        val recView = recView ?: return
        recView.setShowBeats(isShowBeatsSupported(file))
        if (startTimeText != null) {
            val recordFile = viewModel.recordFile
            if (recordFile != null) {
                val startCode = recordFile.additionalInfo.startCode
                startTimeText!!.text = AppUtils.getErrorMessage(mActivity, startCode)
                flipButton!!.visibility = if (recordFile.recordingMode == 2) View.GONE else View.VISIBLE
                if (recordFile.recordingMode != 2) {
                    val flip = recordFile.isRunning
                    recView.setFlip(flip)
                    flipButton!!.setImageResource(if (flip) R.drawable.ic_flip_inverted else R.drawable.ic_flip_normal)
                }
            } else {
                startTimeText!!.text = ""
            }
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(mActivity!!)
        recView.viewMode = preferences.getInt("view_mode", 1)
        updateAmplitudeScale()
    }

    /**
     * Moves RecView to its next page; the button is shown only when there is more than one page.
     */
    private fun onScaleUpClick(view: RecView, v: View) {
        view.nextPage()
    }

    private fun onScaleDownClick(view: RecView, v: View) {
        view.previousPage()
    }

    /**
     * Holds the fragment weakly, so a pending post does not keep it alive; if the fragment is
     * gone, the tick loop ends.
     */
    private class TimerRunnable(context: RecViewFragment) : Runnable {
        private val fragmentRef: WeakReference<RecViewFragment> = WeakReference<RecViewFragment>(context)

        override fun run() {
            val fragment = fragmentRef.get() ?: return
            fragment.onTimerTick()
        }
    }

    /**
     * Same weak pattern for the one-second refresh loop.
     */
    private class UpdateViewRunnable(context: RecViewFragment) : Runnable {
        private val fragmentRef: WeakReference<RecViewFragment> = WeakReference<RecViewFragment>(context)

        override fun run() {
            val fragment = fragmentRef.get() ?: return
            fragment.refreshViews()
        }
    }

    /**
     * Alarm and electrode messages are acted on only while the stream is ready. The beat-off
     * message restores the idle heart icon through the activity's view lookup. Other messages, or
     * any message after the fragment is gone, go to the base handler.
     */
    private class AlarmWeakHandler(context: RecViewFragment) : Handler(Looper.getMainLooper()) {
        private val fragmentRef: WeakReference<RecViewFragment> = WeakReference(context)

        override fun handleMessage(msg: Message) {
            val fragment = fragmentRef.get()
            if (fragment != null) {
                when (msg.what) {
                    MESSAGE_ALARM -> if (fragment.streamReady) {
                        fragment.processAlarm()
                    }
                    MESSAGE_ELECTRODES -> if (fragment.streamReady) {
                        fragment.updateElectrodeStatus()
                    }
                    MESSAGE_BEAT_OFF -> {
                        val activity = fragment.mActivity
                        if (activity != null) {
                            val beatIcon = activity.findViewById<ImageView>(R.id.beat_indicator)
                            beatIcon?.setImageDrawable(
                                ContextCompat.getDrawable(
                                    activity,
                                    R.drawable.ic_heart_idle
                                )
                            )
                        }
                    }
                    else -> super.handleMessage(msg)
                }
            } else {
                super.handleMessage(msg)
            }
        }
    }

    /**
     * Holds the beat listener weakly and forwards only MESSAGE_BEAT, passing arg1 to onBeat.
     */
    private class BeatHandler(context: AppUtils.OnBeatListener) :
        Handler(Looper.getMainLooper()) {
        private val listenerRef: WeakReference<AppUtils.OnBeatListener> =
            WeakReference<AppUtils.OnBeatListener>(context)

        override fun handleMessage(msg: Message) {
            if (msg.what == MESSAGE_BEAT) {
                val listener = listenerRef.get() ?: return
                listener.onBeat(msg.arg1)
            }
        }

        companion object {
            const val MESSAGE_BEAT = 1
        }
    }

    /**
     * logTag simply returns TAG.
     */
    companion object {
        val TAG: String = RecViewFragment::class.java.simpleName
        val logTag: String
            get() = TAG
    }
}

/**
 * Codes handled by AlarmWeakHandler. They share values with BeatHandler's code without clashing
 * because each handler reads only its own queue.
 */
private const val MESSAGE_ALARM = 1
private const val MESSAGE_ELECTRODES = 2
private const val MESSAGE_BEAT_OFF = 502

/**
 * Codes handled in handleMessage.
 */
private const val MESSAGE_STREAM_STATE = 570
private const val MESSAGE_EVENT_OCCURRED = 10560

/**
 * Saved-state keys written in onSaveInstanceState and read in onCreateView.
 */
private const val EXTRA_CABLE_NOT_CONNECTED = "CABLE_NOT_CONNECTED"
private const val EXTRA_START = "START"
private const val EXTRA_STREAM_CLIENT = "STREAM_CLIENT"

private const val PREF_ELECTRODE_CONTROL_ENABLE = "electrode_control_enable"
/**
 * Request code matched in onRequestPermissionsResult.
 */
private const val REQUEST_PERMISSIONS = 112

/**
 * Shown in the heart-rate text when there is no positive value.
 */
private const val DASHED_LINE = "\u2013\u2013"

/*
 * Shows one ECG record, either a saved file or a live recording view, and drives everything the
 * user can do with it: comments and conclusions, printing, exporting, sharing, uploading and
 * processing. The view model opens the record file and publishes it through recordLiveData.
 * updateRecordFile then hands that single RecordFile to the toolbar, the comment and conclusion
 * bars and whichever fragments exist, and the options menu reads the same mRecorder when it is
 * rebuilt. Cursor loaders feed the archive list position and the record's "sent" flags into the
 * view model, and the upload and processing paths later test bits of those flags. Printing starts
 * in showPrintDialog, which either calls printWithSettings directly or opens
 * SelectEcgIntervalDialog, whose answer comes back through onHelperResult. The printer service
 * helper is bound in onCreate and unbound in onDestroy, and its messages arrive through
 * deviceCallback.
 */
package com.dalvevan.telecardian.client.views

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.provider.BaseColumns
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.dalvevan.telecardian.client.R
import com.dalvevan.telecardian.client.controllers.RecordFile
import com.dalvevan.telecardian.client.controllers.cardiolyse.CardiolyseApi
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporter
import com.dalvevan.telecardian.client.controllers.fazagraf.FazagrafConverter
import com.dalvevan.telecardian.client.controllers.service.DeviceServiceHelper
import com.dalvevan.telecardian.client.controllers.service.PrinterServiceHelper
import com.dalvevan.telecardian.client.controllers.service.UploadService
import com.dalvevan.telecardian.client.controllers.telecardian.DeviceValidDate
import com.dalvevan.telecardian.client.controllers.telecardian.PrinterValid
import com.dalvevan.telecardian.client.models.EcgPrintParam
import com.dalvevan.telecardian.client.models.Interval
import com.dalvevan.telecardian.client.models.db.Archive
import com.dalvevan.telecardian.client.utils.AppUtils
import com.dalvevan.telecardian.client.utils.HideTimer
import com.dalvevan.telecardian.client.utils.RecordFileUtils
import com.dalvevan.telecardian.client.views.bike.BikeViewFragment
import com.dalvevan.telecardian.client.views.ui.main.ItemClickListener
import com.dalvevan.telecardian.client.views.ui.main.SendRecordSheetFragment
import com.dalvevan.telecardian.client.views.ui.main.ShareRecordSheetFragment
import com.dalvevan.utils.DialogAsyncTask
import com.dalvevan.utils.BaseDialogFragment
import com.dalvevan.utils.FileUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

class RecViewActivity : BaseActivity(), BaseDialogFragment.ResultListener, HideTimer.HideListener, LoaderManager.LoaderCallbacks<Cursor>, ItemClickListener {

    /**
     * Updates only the in-memory comment and the comment bar, which is hidden when the text is
     * null or empty; callers that must keep the change also write it into the record file and
     * flush it, as onHelperResult does.
     */
    private fun setComment2(comment: String?) {
        this.comment = comment
        mCommentContainer!!.visibility = if (TextUtils.isEmpty(this.comment)) View.GONE else View.VISIBLE
        mCommentText!!.text = this.comment
    }

    /**
     * Same pattern as setComment2 for the conclusion: it sets the field and the bar's visibility
     * and text, and leaves persistence to the caller.
     */
    private fun setConclusion2(conclusion: String?) {
        this.conclusion = conclusion
        mConclusionContainer!!.visibility = if (TextUtils.isEmpty(this.conclusion)) View.GONE else View.VISIBLE
        mConclusionText!!.text = this.conclusion
    }

    /**
     * Runs only when the activity was opened with ACTIONS_AFTER_RECORD. It reveals the bottom
     * sheet, lifts the search layout above the sheet's collapsed height, and loads the four
     * auto-action switches that runAutoActions reads again in onStop when the activity finishes.
     */
    private fun setupBottomPanel() {
        // Converts 56 dp to pixels for the current screen; at a density factor of 2.0 this gives
        // 112 px, and toInt truncates any fraction.
        val bottomPanelHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 56f, resources.displayMetrics).toInt()

        val el = findViewById<RelativeLayout>(R.id.search_layout)
        val lp = el.layoutParams
        val mlp = lp as ViewGroup.MarginLayoutParams
        mlp.bottomMargin = bottomPanelHeight
        el.layoutParams = mlp

        val bottomSheet = findViewById<FrameLayout>(R.id.bottom_sheet)
        bottomSheet.visibility = View.VISIBLE

        // Closing here finishes the activity, and because actionsAfterRecord is true in this
        // panel, onStop then runs runAutoActions with the switches as they are at that moment.
        findViewById<ImageButton>(R.id.filter_close_button).setOnClickListener { finish() }

        // Processing defaults to on and the three upload targets default to off; switch changes
        // made here are not written back to preferences, so they only affect this activity's own
        // auto actions.
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val autoUploadTc = pref.getBoolean("auto_upload_tc", false)
        val autoEmail = pref.getBoolean("auto_upload_email", false)
        val autoDrive = pref.getBoolean("auto_upload_drive", false)
        val autoProcessing = pref.getBoolean("auto_upload_processing", true)

        (findViewById<View>(R.id.tb_show_new) as SwitchCompat).isChecked = autoDrive
        (findViewById<View>(R.id.tb_show_sent) as SwitchCompat).isChecked = autoEmail
        (findViewById<View>(R.id.tb_show_unsent) as SwitchCompat).isChecked = autoUploadTc
        (findViewById<View>(R.id.tb_show_processing) as SwitchCompat).isChecked = autoProcessing

        findViewById<ViewGroup>(R.id.btnEditComment).setOnClickListener { showCommentDialog(ARC_COMMENTS_EDIT) }

        findViewById<ViewGroup>(R.id.btnEditConclusion).setOnClickListener { showConclusionDialog(ARC_CONCLUSION_EDIT) }

        findViewById<ViewGroup>(R.id.btnPrint).setOnClickListener { showPrintDialog(false, ARC_PRINT) }

        findViewById<ViewGroup>(R.id.btnDelete).setOnClickListener { showDeleteConfirm() }

        (findViewById<View>(R.id.tb_top_priority) as SwitchCompat).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                mRecorder!!.additionalInfo.setRecordPriority(70)
            else
                mRecorder!!.additionalInfo.setRecordPriority(0)
            mRecorder!!.flush()
            saveModifiedTime()
        }

        // The sheet starts expanded. The expand button collapses it only from the expanded state,
        // and any other state, including collapsed, makes it expand.
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        findViewById<ViewGroup>(R.id.expand_bottom_sheet).setOnClickListener {
            if (behavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }

    /**
     * Observer target for recordLiveData and the single place where a newly opened or cleared
     * record reaches the UI. Refreshing the menu lets onPrepareOptionsMenu re-evaluate items that
     * depend on mRecorder. A null record blanks the title, comment and conclusion, clears
     * externalFile and turns bikeMode off.
     */
    private fun updateRecordFile(recordFile: RecordFile?) {
        mRecorder = recordFile
        invalidateOptionsMenu()
        if (mActionBar != null) {
            if (mRecorder != null) {
                mActionBar!!.title = mRecorder!!.patientInfo.name
            } else {
                mActionBar!!.title = ""
            }
        }
        // A record without a comment or conclusion is shown as an empty string, so setComment2 and
        // setConclusion2 hide the bars.
        setComment2(mRecorder?.additionalInfo?.comment ?: "")
        setConclusion2(mRecorder?.additionalInfo?.conclusion ?: "")
        mRecViewFragment?.updateSignalViewForFile(mRecorder)
        mRecordPreviewFragment?.setSignalDataProcessor(mRecorder)
        mBikeViewFragment?.setRecordFile(mRecorder)
        if (mRecorder == null) externalFile = false
        bikeMode = mRecorder?.hasBikeData() ?: false
    }

    /**
     * Copies the record file into externalCacheDir/shared_files under a display name and offers it
     * through a content URI in a share chooser. The copy runs in the background task and the
     * chooser starts in onSuccess. A missing folder or an unopenable source yields a null URI, and
     * then nothing is shared.
     */
    private fun shareRecordFile(fileName: String?) {
        object : DialogAsyncTask(this, getString(R.string.action_export), getString(R.string.msg_wait)) {
            override fun runInBackground(vararg params: Any): Any? {
                return exportFile(params[0] as String?)
            }

            override fun onSuccess(result: Any?) {
                shareFile(result as Uri?)
            }

            private fun exportFile(vararg params: String?): Uri? {
                val f = File(externalCacheDir, "shared_files")
                if (!f.exists() && !f.mkdirs()) return null
                val origFileName = params[0]
                val fileGz: String
                if (mRecorder == null)
                    // Without an open record the name is taken from the original path; with one,
                    // AppUtils builds it from the record and keeps the original extension.
                    fileGz = AppUtils.getFileName(origFileName)
                else
                    fileGz = AppUtils.buildRecordFileName(mRecorder, FileUtils.getFileExtension(origFileName))
                val inputStream = AppUtils.openInputStream2(this@RecViewActivity, RecordFileUtils.resolvePath(applicationContext, origFileName)) ?: return null
                // A name with no extension gets ".bse" appended, so "ECG_12" becomes "ECG_12.bse",
                // while a name that already has an extension is kept as it is.
                val fn = if (FileUtils.getFileExtension(fileGz) == "") "$fileGz.bse" else fileGz
                val file = File(f, fn)
                FileUtils.copy(inputStream, FileOutputStream(file))
                // The file is exposed through the app's FileProvider authority so that the
                // receiving app can read it without direct file-system access.
                return FileProvider.getUriForFile(this@RecViewActivity, "com.dalvevan.fileprovider", file)
            }

            /**
             * The read and write grant flags apply only to this URI and this intent; the subject
             * is the URI's last path segment, which is the file name chosen above.
             */
            private fun shareFile(uri: Uri?) {
                if (uri != null) {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.type = "application/octet-stream"
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    intent.putExtra(Intent.EXTRA_SUBJECT, uri.lastPathSegment)
                    Log.v(TAG, "result=" + uri)
                    startActivity(Intent.createChooser(intent, getString(R.string.action_share)))
                }
            }
        }.execute(*arrayOf(fileName))
    }

    /**
     * Shares only after DeviceValidDate approves the recorder model and serial number of the open
     * record. All the share paths pass the flag pair (false, true), uploads pass (false, false)
     * and processing passes (true, false). mRecorder must be non-null here.
     */
    private fun validateAndShare(fileName: String) {
        DeviceValidDate.checkValidDate(this,
                mRecorder!!.additionalInfo.recorderModel,
                mRecorder!!.additionalInfo.recorderSerialNo,
                false,
                true) { result: Int ->
            if (result == Activity.RESULT_OK)
                shareRecordFile(fileName)
        }
    }

    /**
     * Same device check as validateAndShare; on approval ShareEdfDataFileTask exports the given
     * record. The check reads model and serial from mRecorder, not from the parameter, and callers
     * pass mRecorder itself.
     */
    private fun validateAndShareEdf(recordFile: RecordFile) {
        DeviceValidDate.checkValidDate(this,
                mRecorder!!.additionalInfo.recorderModel,
                mRecorder!!.additionalInfo.recorderSerialNo,
                false,
                true) { result ->
            if (result == Activity.RESULT_OK) {
                ShareEdfDataFileTask(this, getString(R.string.action_export), getString(R.string.msg_wait))
                        .execute(recordFile)
            }
        }
    }

    /**
     * Writes the record in the converter's ".faz" format into the same shared_files folder and
     * shares it with the same chooser flow as shareRecordFile; unlike the other share paths it
     * runs no device check.
     */
    private fun shareFazFile(recordFile: RecordFile) {
        object : DialogAsyncTask(this, getString(R.string.action_export), getString(R.string.msg_wait)) {
            override fun runInBackground(vararg params: Any): Any? {
                return exportFazFile(params[0] as RecordFile)
            }

            override fun onSuccess(result: Any?) {
                shareFile(result as Uri?)
            }

            private fun exportFazFile(vararg params: RecordFile): Uri? {
                val rf = params[0]
                val f = File(externalCacheDir, "shared_files")
                if (!f.exists() && !f.mkdirs()) return null
                val fn = AppUtils.buildRecordFileName(rf, ".faz")
                val file = File(f, fn)
                // The converter writes straight into the new file; if the folder cannot be
                // created, the method returns null before any conversion and onSuccess shares
                // nothing.
                FazagrafConverter.export(rf, FileOutputStream(file))
                return FileProvider.getUriForFile(this@RecViewActivity, "com.dalvevan.fileprovider", file)
            }

            private fun shareFile(uri: Uri?) {
                if (uri != null) {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.type = "application/octet-stream"
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    intent.putExtra(Intent.EXTRA_SUBJECT, uri.lastPathSegment)
                    Log.v(TAG, "result=" + uri)
                    startActivity(Intent.createChooser(intent, getString(R.string.action_share)))
                }
            }
        }.execute(*arrayOf(recordFile))
    }

    /**
     * Called from onStop only when the activity finishes after a recording. Each checked switch
     * starts its own independent flow in the order processing, upload, e-mail, then upload through
     * validateAndUploadTc, and none of them waits for the others.
     */
    private fun runAutoActions() {
        if ((findViewById<View>(R.id.tb_show_processing) as SwitchCompat).isChecked) {
            startProcessing(false)
        }
        if ((findViewById<View>(R.id.tb_show_new) as SwitchCompat).isChecked) {
            validateAndUpload()
        }
        if ((findViewById<View>(R.id.tb_show_sent) as SwitchCompat).isChecked) {
            validateAndSendEmail()
        }
        if ((findViewById<View>(R.id.tb_show_unsent) as SwitchCompat).isChecked) {
            validateAndUploadTc()
        }
    }

    /**
     * Device check with flags (false, false); on approval uploadRecordToTelecardian performs its
     * own preference, duration and id checks before starting the service.
     */
    private fun validateAndUploadTc() {
        DeviceValidDate.checkValidDate(this,
                mRecorder!!.additionalInfo.recorderModel,
                mRecorder!!.additionalInfo.recorderSerialNo,
                false,
                false) { result ->
            if (result == Activity.RESULT_OK) {
                uploadRecordToTelecardian()
            }
        }
    }

    /**
     * Device check with flags (true, false), the pair used only for processing; on approval
     * uploadRecord starts the upload and then decides whether to open the result screen.
     */
    private fun checkDeviceAndProcess(archiveSendSettings: Boolean) {
        DeviceValidDate.checkValidDate(this,
                mRecorder!!.additionalInfo.recorderModel,
                mRecorder!!.additionalInfo.recorderSerialNo,
                true,
                false) { result ->
            if (result == Activity.RESULT_OK) {
                uploadRecord(archiveSendSettings)
            }
        }
    }

    /**
     * Converts and opens the record in the external viewer through the nested FazDialogTask, with
     * a progress dialog shown during the conversion.
     */
    private fun runFazDialogTask(recordFile: RecordFile) {
        FazDialogTask(this, getString(R.string.action_export), getString(R.string.msg_wait)).execute(*arrayOf(recordFile))
    }

    /**
     * Needs both an archive id of at least zero and an open record; otherwise it logs and does
     * nothing. The device check then leads to uploadRecordToServer on approval.
     */
    private fun validateAndUpload() {
        if (viewModel.recId < 0 || mRecorder == null) {
            Log.e(TAG, "model.mRecId < 0")
            return
        }
        DeviceValidDate.checkValidDate(this,
                mRecorder!!.additionalInfo.recorderModel,
                mRecorder!!.additionalInfo.recorderSerialNo,
                false,
                false) { result ->
            if (result == Activity.RESULT_OK) {
                uploadRecordToServer()
            }
        }
    }

    // additional inputs
    private var comment: String? = ""
    /**
     * comment and conclusion mirror what the bars show; they are saved in onSaveInstanceState and
     * fed back through setComment2 and setConclusion2 in onRestoreInstanceState.
     */
    private var conclusion: String? = ""

    // from intent
    private var mViewRecordFileName: String? = null
    /**
     * True when the record came from a VIEW intent rather than from the archive. It makes
     * action_import visible, makes openCardiolyse pass a file name instead of a record id, and is
     * cleared by importFile and when the record becomes null.
     */
    private var externalFile: Boolean = false

    /**
     * Decides whether a BikeViewFragment is added into the drawer and whether the info-panel menu
     * item is shown; it is first read from preferences and then overwritten from the record by
     * updateRecordFile.
     */
    private var bikeMode: Boolean = false

    /**
     * The record currently open. It is closed in onDestroy unless the configuration is changing,
     * after an ARC_PRINT in non-default modes, and after deleteRecord removes the archive entry.
     */
    var mRecorder: RecordFile? = null
    /**
     * Archive list URI from the launching intent; it is kept only when its host is the archive
     * provider, otherwise it is null and the records loader falls back to Archive.Invs.
     */
    private var dataUri: Uri? = null
    /**
     * sortOrder, selection and selectionArgs describe the archive list the record was opened from;
     * they go to the records loader and are passed on to CardiolyseActivity so it can browse the
     * same list.
     */
    private var sortOrder: String? = null
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    /**
     * Lives across configuration changes, so recId, position, mode, the hide timer, the player and
     * the print selection survive a rotation while the fields of the activity do not.
     */
    private val viewModel by viewModels<RecViewViewModel>()

    // state
    private var closing: Boolean = false
    /**
     * Set after an ARC_PRINT when the view model reports cursorOpened, so that onResume finishes
     * the activity once the user comes back from printing.
     */
    private var finishOnResume: Boolean = false
    /**
     * True between onStop and onStart; the dialog launchers check it so they do not show fragments
     * while the activity is stopped.
     */
    private var stopped: Boolean = false
    /**
     * Cleared when the print dialog is cancelled; sendToPrinter reads it to choose between file
     * printing and printing the live signal.
     */
    private var printDialogOpen: Boolean = false
    /**
     * Mirrors the printer connection state from deviceCallback; showPrintDialog forces printer
     * type 1 whenever it is true.
     */
    var printerConnected: Boolean = false

    /**
     * Taken from the ACTIONS_AFTER_RECORD extra; it enables the bottom panel in onCreate and the
     * auto actions in onStop.
     */
    private var actionsAfterRecord: Boolean = false
    /**
     * Set when processing was started but its result screen was not opened; onPrepareOptionsMenu
     * then disables the processing item until the sent flags carry bit 0x800.
     */
    private var awaitingCardiolyse: Boolean = false

    /**
     * Printer address from the most recent connection message; sendToPrinter checks it with
     * PrinterValid before printing.
     */
    private var printerAddress: String? = null

    // view
    private var mRecViewFragment: RecViewFragment? = null
    /**
     * Only the fragment placed in text_container is meant to be referenced: showRecordPreview and
     * showRecViewFragment each null the other reference when they swap.
     */
    private var mBikeViewFragment: BikeViewFragment? = null
    private var mRecordPreviewFragment: RecordPreviewFragment? = null

    // helper
    private var mPrinterHelper: PrinterServiceHelper? = null

    /**
     * These views are looked up once in onCreate; the comment and conclusion containers and the
     * toolbar are also the views that onVisibilityChanged animates.
     */
    private var mToolbar: Toolbar? = null
    private var mCommentContainer: ViewGroup? = null
    private var mConclusionContainer: ViewGroup? = null
    private var mCommentText: TextView? = null
    private var mConclusionText: TextView? = null
    private var mDrawerLayout: DrawerLayout? = null
    private var mActionBar: ActionBar? = null

    /**
     * Opens a fresh instance of this activity in mode 0 for a finished recording, with
     * ACTIONS_AFTER_RECORD set as requested; callers in onRecordFinished finish the current
     * instance afterwards.
     */
    private fun startRecViewFor(fileName: String?, mRecId: Long, afterRecord: Boolean) {
        val recListView = Intent(this@RecViewActivity, RecViewActivity::class.java)
        recListView.putExtra("MODE", 0)
        recListView.putExtra("FILE_NAME", fileName)
        recListView.putExtra("REC_ID", mRecId)
        recListView.putExtra("ACTIONS_AFTER_RECORD", afterRecord)
        startActivity(recListView)
    }

    /**
     * Receives the printer helper's requests and messages. Message 570 carries the connection and
     * printing states, 10560 is only logged, and anything else is logged as unrecognized.
     * handleMessage always returns true, so every message counts as handled.
     */
    private val deviceCallback = object : DeviceServiceHelper.HelperCallback {
        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            this@RecViewActivity.startActivityForResult(intent, requestCode)
        }

        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                10560 -> {
                    Log.v(TAG, "Printer StreamCommunicator.MESSAGE_EVENT_OCCURRED ${msg.arg1} ${msg.arg2}")
                }
                570 -> {
                    // A 570 message with no data bundle is consumed without any state change.
                    val bundle = msg.data ?: return true
                    if (bundle.containsKey("CONNECT_STATE")) {
                        printerAddress = bundle.getString("DEVICE_ADDRESS")
                        val connectState = bundle.getInt("CONNECT_STATE")
                        // Only connection state 5 counts as connected; state 2 leaves
                        // printerConnected false, and the print control on the live view is
                        // changed only outside the default mode.
                        printerConnected = connectState == 5
                        when (connectState) {
                            5 -> {
                                Log.e(TAG, "Printer CONNECT_STATE_CONNECTED")
                                if (!viewModel.isModeDefault) {
                                    mRecViewFragment?.setPrintVisibility(0)
                                }
                            }
                            2 -> {
                                Log.e(TAG, "Printer CONNECT_STATE_CONNECTING")
                            }
                            0 -> {
                                Log.e(TAG, "Printer CONNECT_STATE_NONE")
                                if (!viewModel.isModeDefault) {
                                    mRecViewFragment?.setPrintVisibility(4)
                                }
                            }
                        }
                    }
                    // A message can carry both keys. Printing state 1 disables printing on both
                    // fragments and 0 re-enables it, while other values leave the buttons
                    // unchanged.
                    if (bundle.containsKey("PRINTING_STATE")) {
                        when (bundle.getInt("PRINTING_STATE")) {
                            0 -> {
                                Log.e(TAG, "Printer PRINTING_STATE_NONE")
                                mRecordPreviewFragment?.setPrintEnabled(true)
                                mRecViewFragment?.setPrintEnabled(true)
                            }
                            1 -> {
                                Log.e(TAG, "Printer PRINTING_STATE_PRINTING")
                                mRecordPreviewFragment?.setPrintEnabled(false)
                                mRecViewFragment?.setPrintEnabled(false)
                            }
                        }
                    }
                }
                else -> {
                    Log.e(TAG, "Printer handleMessage not recognized $msg")
                }
            }
            return true
        }
    }

    /**
     * Result channel for the dialogs shown by this activity, keyed by the REQUEST_CODE each dialog
     * received. A comment or conclusion result is applied to the bar and, if a record is open,
     * written into the file, flushed and stamped with the modified time.
     */
    override fun onHelperResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            ARC_COMMENTS_EDIT -> {
                // The hide timer was cancelled when the dialog opened, so it is rescheduled here
                // whether or not the user confirmed.
                viewModel.hideTimer.scheduleHide()
                if (resultCode == Activity.RESULT_OK) {
                    val commentBundle = data?.extras
                    if (commentBundle != null) {
                        val comment = commentBundle.getString("comment")
                        setComment2(comment)
                        if (mRecorder != null) {
                            mRecorder!!.additionalInfo.comment = comment
                            mRecorder!!.flush()
                            saveModifiedTime()
                        }
                    }
                }
            }
            // All three print codes share one dialog. On confirmation every choice is stored in
            // preferences, so the next showPrintDialog starts from these values, and then
            // printWithSettings decides what to do. Cancelling only clears printDialogOpen.
            ARC_PRINT, ARC_SEND, ARC_PRINT_LAST -> {
                if (resultCode == Activity.RESULT_OK) {
                    val bundle = data?.extras
                    if (bundle != null) {
                        val printerType = bundle.getInt("PRINTER_TYPE")
                        val viewMode = bundle.getInt("VIEW_MODE")
                        val sensitivityType = bundle.getInt("SENSITIVITY")
                        val sweepSpeedType = bundle.getInt("SWEEP_SPEED")
                        val durationBluMs = bundle.getInt("DURATION")
                        val durationBtMs = bundle.getInt("DURATION_BT")
                        val printTitle = bundle.getBoolean("PRINT_TITLE")
                        val printEcgParameters = bundle.getBoolean("PRINT_ECG_PARAMETERS")
                        val showPrintDialog = bundle.getBoolean("SHOW_PRINT_DIALOG")
                        val printFromRecordStart = bundle.getBoolean("PRINT_FROM_RECORD_START")
                        // The dialog returns the intervals under "SELECTED" as the same ArrayList
                        // that showPrintDialog put into its arguments.
                        @Suppress("UNCHECKED_CAST") val selectedIntervals = bundle.getSerializable("SELECTED") as ArrayList<Interval>?

                        val sp = PreferenceManager.getDefaultSharedPreferences(this)
                        val edit = sp.edit()
                        edit.putInt("printer_type", printerType)
                        edit.putInt("print_view_mode", viewMode)
                        edit.putInt("print_sensitivity", sensitivityType)
                        edit.putInt("print_sweep_speed", sweepSpeedType)
                        edit.putBoolean("print_print_title", printTitle)
                        edit.putBoolean("print_print_ecg_parameters", printEcgParameters)
                        edit.putBoolean("print_show_print_dialog", showPrintDialog)
                        edit.putBoolean("print_print_from_record_start", printFromRecordStart)
                        edit.putInt("print_duration", durationBluMs)
                        edit.putInt("print_duration_bt", durationBtMs)
                        edit.apply()

                        // The interval length follows the chosen printer: type 0 uses DURATION,
                        // any other type uses DURATION_BT. For printer type 1 with DURATION_BT 0
                        // the zero check then gives 7000.
                        viewModel.intervalLength = if (printerType != 0) durationBtMs else durationBluMs
                        if (viewModel.intervalLength == 0)
                            viewModel.intervalLength = 7000

                        printWithSettings(requestCode, printerType, sensitivityType,
                                sweepSpeedType, printTitle, printEcgParameters, viewMode, selectedIntervals)
                    }
                } else
                    printDialogOpen = false
            }
            ARC_CONCLUSION_EDIT -> {
                viewModel.hideTimer.scheduleHide()
                if (resultCode == Activity.RESULT_OK) {
                    val bundle = data?.extras
                    if (bundle != null) {
                        val conclusion = bundle.getString("conclusion")
                        setConclusion2(conclusion)
                        if (mRecorder != null) {
                            mRecorder!!.additionalInfo.conclusion = conclusion
                            mRecorder!!.flush()
                            saveModifiedTime()
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the dialog indices into actual values and routes the job. ARC_PRINT prints, ARC_SEND
     * exports a PDF, and ARC_PRINT_LAST falls outside the outer check, so it does nothing here.
     */
    private fun printWithSettings(requestCode: Int, printerType: Int, sensitivityType: Int, sweepSpeedType: Int,
            printTitle: Boolean, printEcgParameters: Boolean, viewMode: Int, selectedIntervals: ArrayList<Interval>?) {
        if (requestCode != ARC_PRINT_LAST) {
            val sensArray = FileUtils.getFloatArray(resources, R.array.ecg_sensitivity)
            val sensitivity: Float
            // An index outside the resource array falls back to its first element; with four
            // entries, an index of 5 or -1 both give sensArray[0]. The sweep speed below follows
            // the same rule.
            sensitivity = if (sensitivityType < 0 || sensitivityType >= sensArray.size) {
                sensArray[0]
            } else {
                sensArray[sensitivityType]
            }
            val sweepArray = FileUtils.getFloatArray(resources, R.array.ecg_sweep_speed)
            val speedCode: Float
            speedCode = if (sweepSpeedType < 0 || sweepSpeedType >= sweepArray.size) {
                sweepArray[0]
            } else {
                sweepArray[sweepSpeedType]
            }
            when (requestCode) {
                ARC_PRINT -> {
                    // Printer type 0 goes through printEcg and needs an open record; every other
                    // type goes to sendToPrinter, which needs a connected printer.
                    when (printerType) {
                        0 -> {
                            if (mRecorder != null) {
                                printEcg(selectedIntervals, sensitivity, speedCode, printTitle, printEcgParameters)
                            }
                            else {
                                AppUtils.showToast(this, getString(R.string.msg_printer_error))
                            }
                        }
                        else -> {
                            sendToPrinter(selectedIntervals, sensitivity, speedCode, printTitle, printEcgParameters, viewMode)
                        }
                    }
                    // Outside the default mode the record is closed and dropped right after the
                    // job is handed over, and if the view model reports cursorOpened the activity
                    // finishes on the next onResume.
                    if (!viewModel.isModeDefault) {
                        mRecorder?.run {
                            close()
                            mRecorder = null
                        }
                    }
                    if (viewModel.cursorOpened) {
                        finishOnResume = true
                    }
                }
                else -> exportPdf(selectedIntervals, sensitivity, speedCode, printTitle, printEcgParameters)
            }
        }
    }

    /**
     * Builds the print content from the open record, its archive id, the intervals and the scale
     * values, and starts printing it.
     */
    private fun printEcg(selectedIntervals: ArrayList<Interval>?,
            sensitivity: Float, sweepSpeedCode: Float, printTitle: Boolean, printECGParameters: Boolean) {
        val pc = AppUtils.buildPrintContent(this, mRecorder, viewModel.recId, selectedIntervals, sensitivity, sweepSpeedCode, printTitle, printECGParameters)
        pc.print()
    }

    /**
     * Builds the print content on the calling thread, writes the PDF in the background into the
     * shared PDF folder under a name built from the record, and offers it through a share chooser
     * with an explicit PDF MIME type.
     */
    private fun exportPdf(selectedIntervals: ArrayList<Interval>?,
            sensitivity: Float, sweepSpeedCode: Float, printTitle: Boolean, printECGParameters: Boolean) {
        val pc = AppUtils.buildPrintContent(this, mRecorder, viewModel.recId, selectedIntervals, sensitivity, sweepSpeedCode, printTitle, printECGParameters)

        object : DialogAsyncTask(this, getString(R.string.action_export), getString(R.string.msg_create_pdf)) {
            override fun runInBackground(vararg params: Any): Any? {
                return exportPdfFile(params[0] as PrintContent)
            }

            override fun onSuccess(result: Any?) {
                shareFile(result as Uri?)
            }

            private fun exportPdfFile(vararg params: PrintContent): Uri {
                val pdfDir = AppUtils.getSharedPdfDir(this@RecViewActivity)
                val fileName = AppUtils.buildRecordFileName(mRecorder, ".pdf")
                val pdfFile = File(pdfDir, fileName)
                // The URI only depends on the file path, so it can be created before writeToFile
                // fills the file.
                val uri = FileProvider.getUriForFile(this@RecViewActivity, "com.dalvevan.fileprovider", pdfFile)
                pc.writeToFile(pdfFile)
                return uri
            }

            private fun shareFile(uri: Uri?) {
                if (uri != null) {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.type = "application/pdf"
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    intent.putExtra(Intent.EXTRA_SUBJECT, "PDF ECG report")
                    Log.v(TAG, "result=$uri")
                    val shareIntent = Intent.createChooser(intent, getString(R.string.action_share))
                    startActivity(shareIntent)
                }
            }
        }.execute(*arrayOf(pc))
    }

    /**
     * Hands a print job to the printer service. It refuses with a toast when no printer is
     * connected or when PrinterValid returns a non-zero code for the current address.
     */
    private fun sendToPrinter(selectedIntervals: ArrayList<Interval>?,
            sensitivity: Float, sweepSpeedCode: Float, printTitle: Boolean, printECGParameters: Boolean,
            viewMode: Int) {
        if (!printerConnected) {
            AppUtils.showToast(this, getString(R.string.msg_connect_printer))
            return
        }
        if (PrinterValid.getValidityCode(this, printerAddress) != 0) {
            AppUtils.showToast(this, getString(R.string.msg_cannot_print))
            return
        }
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val printTitleAtBeginning = pref.getBoolean("print_title_at_beginning", resources.getBoolean(R.bool.print_title_at_beginning_default))
        val ep = EcgPrintParam()
        ep.recordTime = recordDate
        ep.sweepSpeed = sweepSpeedCode
        ep.sensitivity = sensitivity
        ep.selectedIntervals = selectedIntervals
        ep.printTitle = printTitle
        ep.printEcgParameters = printECGParameters
        ep.viewMode = viewMode
        ep.printTitleAtBeginning = printTitleAtBeginning
        // In the default mode, or while printDialogOpen is set, the job prints the stored file,
        // with comment, conclusion, filter status, recorder details and start code taken from the
        // record. Otherwise it prints the live signal from RecViewFragment, with firmware code 0
        // and start code 1.
        if (viewModel.isModeDefault || printDialogOpen) {
            ep.recordComment = mRecorder!!.additionalInfo.comment
            ep.conclusion = mRecorder!!.additionalInfo.conclusion
            ep.filterStatus = mRecorder!!.pulse
            ep.recorder = AppUtils.formatRecorderInfo(
                    mRecorder!!.additionalInfo.recorderModel,
                    mRecorder!!.additionalInfo.recorderSerialNo,
                    mRecorder!!.additionalInfo.recorderFwVersionCode.toLong())
            ep.recordCableType = mRecorder!!.gain
            ep.recordStartCode = mRecorder!!.additionalInfo.startCode
            mPrinterHelper!!.startFilePrint(mRecorder!!.fileName, ep)

        } else {
            // Printing the live signal needs the live view fragment; without it the job is
            // silently dropped.
            if (mRecViewFragment == null) {
                return
            }
            ep.filterStatus = mRecViewFragment!!.signalProcessor!!.pulse
            ep.recorder = AppUtils.formatRecorderInfo(mRecViewFragment!!.deviceModel, mRecViewFragment!!.deviceSerial, 0L)
            ep.recordCableType = mRecViewFragment!!.signalProcessor!!.gain
            ep.recordStartCode = 1
            mPrinterHelper!!.startPrint(ep)
        }
    }

    /**
     * Skipped only while the activity is stopped and not finishing. It shows the toolbar and bars
     * and cancels auto-hide, so they stay visible while the dialog is open, and the dialog gets
     * the request code it must return to onHelperResult.
     */
    private fun showCommentDialog(requestCode: Int) {
        if (!isFinishing && stopped)
            return
        onVisibilityChanged(true)
        viewModel.hideTimer.cancelHide()
        val dialog = CommentsDialog()
        val bundle = Bundle()
        bundle.putInt("REQUEST_CODE", requestCode)
        bundle.putString("comment", comment)
        dialog.arguments = bundle
        dialog.show(supportFragmentManager, "CommentsDialog")
    }

    /**
     * Same flow as showCommentDialog for the conclusion, using the ConclusionDialog tag and the
     * "conclusion" argument.
     */
    private fun showConclusionDialog(requestCode: Int) {
        if (!isFinishing && stopped)
            return
        onVisibilityChanged(true)
        viewModel.hideTimer.cancelHide()
        val dialog = ConclusionDialog()
        val bundle = Bundle()
        bundle.putInt("REQUEST_CODE", requestCode)
        bundle.putString("conclusion", conclusion)
        dialog.arguments = bundle
        dialog.show(supportFragmentManager, "ConclusionDialog")
    }

    /**
     * Every activity result is forwarded to the printer helper, which may have started an activity
     * through deviceCallback.startActivityForResult; mPrinterHelper is created in onCreate.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mPrinterHelper!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Stamps the archive row with the current time in milliseconds; it runs for any id of zero or
     * more, and the row URI is Archive.Records.CONTENT_URI with recId appended.
     */
    private fun saveModifiedTime() {
        if (viewModel.recId >= 0) {
            val now = System.currentTimeMillis()
            val cv = ContentValues()
            cv.put("modified", now)
            val recordUri = ContentUris.withAppendedId(Archive.Records.CONTENT_URI, viewModel.recId)
            contentResolver.update(recordUri, cv, null, null)
        }
    }

    /**
     * Starts UploadService with send type 8 and asks it to receive the processing result for this
     * record alone, then lets openCardiolyseResult decide whether to leave for the result screen
     * now.
     */
    private fun uploadRecord(archiveSendSettings: Boolean) {
        val serviceIntent = Intent(this, UploadService::class.java)
        serviceIntent.putExtra("RECEIVE_PROCESSING_RESULT", true)
        serviceIntent.putExtra("SEND_TYPE", 8)
        serviceIntent.putExtra("UPLOAD_RECS", longArrayOf(viewModel.recId))
        startService(serviceIntent)
        openCardiolyseResult(archiveSendSettings)
    }

    /**
     * Does nothing without an open record. If bit 0x400 is set in the record's pulse value, the
     * user must confirm before the device check; a pulse of 0x401, for example, shows the dialog,
     * and 0x001 goes straight on.
     */
    private fun startProcessing(archiveSendSettings: Boolean) {
        if (mRecorder != null) {
            if ((mRecorder!!.pulse and 0x400) > 0) {
                AlertDialog.Builder(this)
                        .setTitle(getString(R.string.msg_alert))
                        .setMessage(getString(R.string.msg_pulse_marker_exist))
                        .setNegativeButton(resources.getString(R.string.btn_cancel)) { dialog, _ -> dialog.dismiss() }
                        .setPositiveButton(getString(R.string.btn_ok)) { dialog, _ ->
                            dialog.dismiss()
                            checkDeviceAndProcess(archiveSendSettings)
                        }.show()
            } else {
                checkDeviceAndProcess(archiveSendSettings)
            }
        }
    }

    /**
     * Reads the launch mode and record reference, wires the comment and conclusion bars, handles
     * VIEW intents by copying external content into the cache, places the signal or preview
     * fragment, opens the file in the default mode, binds the printer helper and subscribes to the
     * view model. Saved state wins over intent extras for recId and position.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")

        setContentView(R.layout.record_view)
        // The hardware volume keys adjust the media stream while this screen is shown.
        volumeControlStream = AudioManager.STREAM_MUSIC

        val extras = intent.extras

        actionsAfterRecord = false

        // After recreation the saved list position and record id are used; on a fresh start
        // POSITION defaults to -1, which makes onLoadFinished ignore the records cursor.
        if (savedInstanceState != null) {
            viewModel.position = savedInstanceState.getInt("LIST_CURSOR_POSITION")
            viewModel.recId = savedInstanceState.getLong("REC_ID")
        }
        else if (extras != null) {
            viewModel.recId = extras.getLong("REC_ID")
            viewModel.position = extras.getInt("POSITION", -1)
        }

        var fileName: String? = null
        var detailsMode = false
        if (extras != null) {
            viewModel.mode = extras.getInt("MODE")
            Log.e(TAG, "model.mMode ${viewModel.mode}")
            // Mode 2 is locked to landscape.
            if (viewModel.mode == 2) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            fileName = extras.getString("FILE_NAME")
            actionsAfterRecord = extras.getBoolean("ACTIONS_AFTER_RECORD")
            detailsMode = extras.getBoolean("SHOW_DETAILED_VIEW")

            dataUri = intent.data
            if (dataUri == null || TextUtils.isEmpty(dataUri.toString()))
                dataUri = Archive.Invs.CONTENT_URI
            // Any data URI whose host is not the archive provider is discarded, and the records
            // loader then uses Archive.Invs.
            if (!TextUtils.equals(dataUri!!.host, "com.dalvevan.telecardian.provider.Archive")) {
                dataUri = null
            }
            sortOrder = extras.getString("SORT_ORDER")
            selection = extras.getString("SELECTION")
            selectionArgs = extras.getStringArray("SELECTION_ARGS")

            // Mode 1 uses neither the sent-flag loader nor the records loader; the patients loader
            // is started further down for non-default modes other than 3.
            if (viewModel.mode != 1) {
                LoaderManager.getInstance(this).initLoader(ARCHIVE_RECORD_SENT_LOADER, null, this)
                LoaderManager.getInstance(this).initLoader(ARCHIVE_RECORDS_LOADER, null, this)
            }
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)
        mToolbar?.setNavigationIcon(R.drawable.ic_menu_24dp)

        mDrawerLayout = findViewById(R.id.drawer_layout)

        // Setup comment and conclusion bars
        mCommentContainer = findViewById(R.id.comment_container)
        mCommentContainer?.setOnClickListener { showCommentDialog(ARC_COMMENTS_EDIT) }
        mCommentText = findViewById(R.id.comment)
        val btnEditComment = findViewById<ImageButton>(R.id.button_edit_comment)
        // The clear buttons are hidden in the default mode; they only clear the displayed text and
        // the field, and the file keeps its value until a dialog result writes it.
        if (btnEditComment != null) {
            btnEditComment.visibility = if (viewModel.isModeDefault) View.INVISIBLE else View.VISIBLE
            btnEditComment.setOnClickListener { setComment2("") }
        }

        mConclusionContainer = findViewById(R.id.conclusion_container)
        mConclusionContainer?.setOnClickListener { showConclusionDialog(ARC_CONCLUSION_EDIT) }
        mConclusionText = findViewById(R.id.conclusion)
        val btnEditConclusion = findViewById<ImageButton>(R.id.button_edit_conclusion)
        if (btnEditConclusion != null) {
            btnEditConclusion.visibility = if (!viewModel.isModeDefault) View.VISIBLE else View.INVISIBLE
            btnEditConclusion.setOnClickListener { setConclusion2("") }
        }

        if (actionsAfterRecord) {
            setupBottomPanel()
        }

        /*
         * Check if an intent is received to start this activity.
         */
        val action = intent.action
        val uri = intent.data
        // A VIEW intent forces mode 0 and marks the record as external. When the URI path is not
        // an existing file, as with content URIs, the stream is copied into shared_files so that
        // fileName becomes a real path. Each failure shows a toast and returns from onCreate
        // before the fragments, printer helper and observers are set up.
        if ("android.intent.action.VIEW" == action && uri != null) {
            viewModel.mode = 0
            externalFile = true
            fileName = uri.path
            val fileExt = FileUtils.getFileExtension(viewModel.resolveFileName(uri))
            if (fileName != null) {
                val fFileName = File(fileName)
                if (!fFileName.exists()) {
                    val fDir = File(externalCacheDir.toString() + "/shared_files")
                    if (!fDir.isDirectory && !fDir.mkdir()) {
                        AppUtils.showToast(this, "Error import file")
                        Log.e(TAG, "!f.mkdir()")
                        return
                    }
                    // The copy name is fixed apart from the extension, so opening another file of
                    // the same type overwrites it; an extension of ".bse" gives
                    // shared_files/ECG_import.bse.
                    val f = File(externalCacheDir, "shared_files" + File.separator + "ECG_import" + fileExt)
                    try {
                        val iStream = contentResolver.openInputStream(uri)
                        if (iStream == null) {
                            AppUtils.showToast(this, getString(R.string.msg_open_file_error, ""))
                            Log.e(TAG, "Error open file!")
                            return
                        }
                        FileUtils.copy(iStream, FileOutputStream(f))
                    } catch (e: IOException) {
                        e.printStackTrace()
                        AppUtils.showToast(this, getString(R.string.msg_open_file_error, e.message))
                        Log.e(TAG, "Error open file!")
                        return
                    }
                    fileName = f.absolutePath
                }
            }
        }

        mActionBar = supportActionBar
        mActionBar?.setDisplayHomeAsUpEnabled(true)

        // The activity receives the hide timer's visibility callbacks in onVisibilityChanged until
        // onDestroy removes the listener.
        viewModel.hideTimer.addListener(this)

        // setup list of patients
        val spinner: Spinner? = findViewById(R.id.patients)
        val panel: LinearLayout? = findViewById(R.id.patients_panel)
        bikeMode = false
        // The default mode hides the patient picker. Mode 3 shows the stored emergency name as
        // title and is ready only when that name is not empty, and the other modes load patients,
        // whose loader result sets ready.
        if (viewModel.isModeDefault) {
            mActionBar?.setTitle(R.string.caption_ecg_preview)
            spinner?.visibility = View.GONE
            panel?.visibility = View.GONE
        }
        else {
            mActionBar?.subtitle = ""
            if (viewModel.mode == 3) {
                spinner?.visibility = View.GONE
                panel?.visibility = View.GONE
                mActionBar?.setTitle(R.string.caption_emergency)
                val patient = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("emergency_name", "")
                mActionBar?.title = patient
                viewModel.ready = !TextUtils.isEmpty(patient)
            } else {
                LoaderManager.getInstance(this).initLoader(ARCHIVE_PATIENTS_LOADER, null, this)
                val loader = PatientsSpinnerLoader(this, spinner, false)
                loader.setFooterText(getString(R.string.prompt_edit_patients))
            }
            val sp = PreferenceManager.getDefaultSharedPreferences(this)
            // Outside the default mode the bike layout is chosen when the operation_mode
            // preference equals 3, and the action_after_record preference seeds hasSelection.
            bikeMode = sp.getInt("operation_mode", -1) == 3
            viewModel.hasSelection = sp.getBoolean("action_after_record", false)
        }

        // On a fresh start the default mode shows the preview unless a detailed view was
        // requested, and every other case shows the live signal fragment. Bike mode adds its
        // fragment into the drawer, otherwise the drawer is locked closed.
        if (savedInstanceState == null) {
            val fragmentTag: String
            val fragment: Fragment
            if (viewModel.isModeDefault && !detailsMode) {
                fragmentTag = RecordPreviewFragment.TAG
                val f = RecordPreviewFragment()
                fragment = f
                mRecordPreviewFragment = f
            } else {
                fragmentTag = RecViewFragment.TAG
                val f = RecViewFragment()
                fragment = f
                mRecViewFragment = f
            }
            val ft = supportFragmentManager.beginTransaction().replace(R.id.text_container, fragment, fragmentTag)
            if (bikeMode) {
                mBikeViewFragment = BikeViewFragment()
                ft.replace(R.id.drawer, mBikeViewFragment!!, BikeViewFragment.TAG)
            } else {
                mDrawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
            ft.commit()

        } else {
            // After recreation the fragment manager has already restored the fragments, so only
            // the references are looked up by tag; adding new ones here would stack duplicates in
            // the containers.
            mRecViewFragment = supportFragmentManager.findFragmentByTag(RecViewFragment.TAG) as RecViewFragment?
            mBikeViewFragment = supportFragmentManager.findFragmentByTag(BikeViewFragment.TAG) as BikeViewFragment?
            mRecordPreviewFragment = supportFragmentManager.findFragmentByTag(RecordPreviewFragment.TAG) as RecordPreviewFragment?
        }

        // Only the default mode opens a file here; the opened record comes back through
        // recordLiveData and updateRecordFile.
        if (viewModel.isModeDefault && !TextUtils.isEmpty(fileName)) {
            viewModel.openFile(fileName)
        }

        // discard notification on activity start
        notificationManager.cancel(viewModel.recId.toInt())

        // Seeds the interval length with the same rule as onHelperResult: the type-0 duration or
        // the other-type duration, with 0 replaced by 7000.
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val printerType = sp.getInt("printer_type", 0)
        val durationBlu = sp.getInt("print_duration", resources.getInteger(R.integer.settings_print_duration_default))
        val durationBt = sp.getInt("print_duration_bt", 2)
        viewModel.intervalLength = if (printerType != 0) durationBt else durationBlu
        if (viewModel.intervalLength == 0)
            viewModel.intervalLength = 7000

        // The helper is bound once per activity instance and unbound in onDestroy; its messages
        // arrive at deviceCallback.
        mPrinterHelper = PrinterServiceHelper(this@RecViewActivity, 2, deviceCallback)
        mPrinterHelper!!.bindDeviceService()
        mPrinterHelper!!.setStreamDataCommunicatorId(0)

        // All observers are tied to this activity's lifecycle, so they stop on destroy;
        // triggerLiveData is a request from the view model to close the screen.
        viewModel.positionLiveData.observe(this, Observer { position -> mBikeViewFragment?.setPosition(position) })
        viewModel.recordLiveData.observe(this, Observer { file: RecordFile? -> updateRecordFile(file) })
        viewModel.errorLiveData.observe(this, Observer<String?> { msg: String? -> AppUtils.showToast(this, msg) })
        viewModel.selectionLiveData.observe(this, Observer { mBikeViewFragment?.refresh() })
        viewModel.triggerLiveData.observe(this, Observer { this.finish() })

    }

    /**
     * The sent loader reads _ID and "sent" of the one archive row. The records loader reads the
     * list the record belongs to, with the caller's selection and order. Any other id, which here
     * is the patients loader, reads only _ID from the default patient URI.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        when (id) {
            ARCHIVE_RECORD_SENT_LOADER -> {
                val archiveUri = ContentUris.withAppendedId(Archive.Records.CONTENT_URI, viewModel.recId)
                return CursorLoader(
                        this,
                        archiveUri,
                        arrayOf(
                                BaseColumns._ID,
                                "sent"
                        ),
                        null,
                        null,
                        null
                )
            }
            ARCHIVE_RECORDS_LOADER -> {
                val uri = dataUri ?: Archive.Invs.CONTENT_URI
                val projection = arrayOf(
                        BaseColumns._ID,
                        "file_name",
                        "new",
                        "sent"
                )
                return CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder)
            }
        }
        return CursorLoader(this, Archive.Defaults.CONTENT_PATIENT_URI, arrayOf(BaseColumns._ID),
                null, null, null)
    }

    /**
     * Routes each loader's cursor to the view model. The records cursor is ignored while position
     * is negative; otherwise position is clamped to the last row, so a cursor of 3 rows with
     * position 5 opens row 2.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        when (loader.id) {
            ARCHIVE_RECORDS_LOADER -> {
                if (viewModel.position < 0)
                    return
                viewModel.setCursor(data)
                // A null cursor is still handed to the view model first, which clears its previous
                // cursor, and only then stops further work.
                data?: return  // nothing to display
                if (viewModel.position >= data.count) {
                    viewModel.position = data.count - 1
                }
                // The cursor is moved to the record first, so the buttons see its place in the list.
                viewModel.openRecAt(viewModel.position)
                mRecViewFragment?.updateButtonStates()
                mRecordPreviewFragment?.updateNextPrevButtons()
            }
            // The sent column is kept as a bit set in sentTime; confirmUpload tests bit 2,
            // confirmEmailSend bit 4, and the processing menu item bit 0x800.
            ARCHIVE_RECORD_SENT_LOADER -> {
                if (data != null && data.moveToFirst()) {
                    viewModel.sentTime = data.getInt(data.getColumnIndex("sent")).toLong()
                }
            }
            ARCHIVE_PATIENTS_LOADER -> {
                // Ready means at least one row exists for the default patient query; the live
                // fragment is told so it can enable recording.
                viewModel.ready = data != null && data.moveToFirst()
                mRecViewFragment?.onPatientSelected(viewModel.ready)
            }
        }
    }

    /**
     * Only the records cursor is held by the view model, so only that one is released when its
     * loader resets.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        when (loader.id) {
            ARCHIVE_RECORDS_LOADER -> viewModel.setCursor(null)
        }
    }

    /**
     * Mode 0 and mode 1 inflate different menus; modes 2 and 3 get only what the superclass adds.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        when (viewModel.mode) {
            0 -> menuInflater.inflate(R.menu.menu_rec_view, menu)
            1 -> menuInflater.inflate(R.menu.menu_rec_view_live, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The printer service is released before the superclass teardown; the record file and player
     * are released too, unless a configuration change keeps them in the view model.
     */
    override fun onDestroy() {
        if (!isChangingConfigurations) {
            mRecorder?.close()
            viewModel.recPlayer.release()
        }
        mPrinterHelper?.unbindDeviceService()
        // Pairs with addListener in onCreate, so the view model's timer does not keep calling a
        // destroyed activity.
        viewModel.hideTimer.removeListener(this)
        super.onDestroy()
    }

    /**
     * Behaviour depends on the view model's recording state. In state 10721 a dialog asks first:
     * the stop button stops the recording, sets closing and finishes, while the other button
     * finishes without stopping. States 10722 and 10723 stop and finish at once.
     */
    override fun onBackPressed() {
        when (viewModel.recordingState) {
            10721 -> {
                AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.msg_stop_recording))
                        .setPositiveButton(R.string.txt_stop) { _, _ ->
                            stopRecViewFragment()
                            // closing keeps onRecordFinished from launching a new view instance
                            // when the stopped recording reports its file in bike mode.
                            closing = true
                            finish()
                        }
                        .setNegativeButton(R.string.btn_ok) { _, _ -> finish() }
                        .show()
            }
            10722, 10723 -> {
                stopRecViewFragment()
                finish()
            }
            else -> super.onBackPressed()
        }
    }

    /**
     * Handles taps from the send and share bottom sheets. Without an open record only the plain
     * file share and the upload and e-mail entries still act, and the plain share then uses the
     * view model's file name with no device check.
     */
    override fun onItemClick(v: View?) {
        when (v?.id) {
            R.id.send_pdf -> {
                if (mRecorder != null) {
                    showPrintDialog(false, ARC_SEND)
                }
            }
            R.id.share_file -> {
                if (mRecorder != null) {
                    validateAndShare(mRecorder!!.fileName)
                } else {
                    shareRecordFile(viewModel.fileName)
                }
            }
            R.id.share_edf -> {
                mRecorder?.let { validateAndShareEdf(it) }
            }
            R.id.share_hl7a -> {
                mRecorder?.let { validateAndShareHl7a(it) }
            }
            R.id.share_faz -> {
                mRecorder?.let { shareFazFile(it) }
            }
            R.id.send_telecardian -> validateAndUploadTc()
            R.id.send_drive -> confirmUpload()
            R.id.send_email -> confirmEmailSend()
            R.id.open_fazagraf -> {
                mRecorder?.let { runFazDialogTask(it) }
            }
        }
    }

    /**
     * Same device check as the other share paths; on approval ShareHl7aEcgDataFileTask exports the
     * given record with a progress dialog.
     */
    private fun validateAndShareHl7a(recordFile: RecordFile) {
        DeviceValidDate.checkValidDate(
            this,
            mRecorder!!.additionalInfo.recorderModel,
            mRecorder!!.additionalInfo.recorderSerialNo,
            false,
            true
        ) { result ->
            if (result == Activity.RESULT_OK) {
                ShareHl7aEcgDataFileTask(
                    this,
                    getString(R.string.action_export),
                    getString(R.string.msg_wait)
                )
                    .execute(recordFile)
            }
        }
    }

    override fun onOptionsItemSelected(
        item: MenuItem
    ): Boolean {
        // Any menu action restarts the auto-hide countdown, so the bars stay visible while the
        // user works with the menu.
        viewModel.hideTimer.resetHideTimer()
        when (item.itemId) {
            android.R.id.home -> {
                // Modes 2 and 3 simply finish. Mode 1 uses standard up navigation and rebuilds the
                // task stack when needed, without finishing itself. Mode 0 always returns to
                // ArchiveActivity, rebuilding the stack only when this is the task root or a new
                // task is needed, and then finishes. Other modes consume the event without doing
                // anything.
                when(viewModel.mode) {
                    2, 3 -> finish()
                    1 -> {
                        val upIntent = NavUtils.getParentActivityIntent(this)
                        if (upIntent != null) {
                            if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot) {
                                TaskStackBuilder.create(this)
                                    .addNextIntent(upIntent)
                                    .startActivities()
                            } else {
                                NavUtils.navigateUpTo(this, upIntent)
                            }
                        }
                    }
                    0 -> {
                        val upIntent = Intent(this, ArchiveActivity::class.java)
                        if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot) {
                            TaskStackBuilder.create(this)
                                .addNextIntent(upIntent)
                                .startActivities()
                        }
                        finish()
                    }
                }
                return true
            }
            // The checked state is stored as action_after_record; onRecordFinished reads
            // hasSelection to open the new record with actions instead of processing it
            // automatically.
            R.id.action_select -> {
                item.isChecked = !item.isChecked
                viewModel.hasSelection = item.isChecked
                PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean("action_after_record", viewModel.hasSelection)
                    .apply()
                return true
            }
            R.id.action_comment -> {
                showCommentDialog(ARC_COMMENTS_EDIT)
                return true
            }
            R.id.action_conclusion -> {
                showConclusionDialog(ARC_CONCLUSION_EDIT)
                return true
            }
            // An external file is imported only when no archive row has the record's rec_no;
            // otherwise the user is told it already exists.
            R.id.action_import -> {
                if (mRecorder != null) {
                    if (!isRecordMissing(mRecorder!!)) {
                        AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.msg_record_exists))
                            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                            .show()
                    } else {
                        importFile(mRecorder!!.fileName)
                    }
                }
                return true
            }
            R.id.action_print_last -> {
                showPrintDialog(false, ARC_PRINT_LAST)
                return true
            }
            // The send sheet is told whether a specific external activity can be resolved, and
            // only while a record is open, so it can offer the converter option.
            R.id.action_send_options -> {
                val fm = supportFragmentManager

                val checkingFilePackage = Intent()
                checkingFilePackage.setClassName("ua.org.irtc.fazagraf.fazagraf_home_m","ua.org.irtc.fazagraf.fazagraf_home_m.Fazagraf_Home_M_Activity")
                val fazInstalled = mRecorder != null && FileUtils.canResolveIntent(this, checkingFilePackage)
                val bundle = Bundle()
                bundle.putBoolean("HAS_FAZ", fazInstalled)
                val args = SendRecordSheetFragment.newInstance(bundle)
                args.show(fm, args.tag)
                return true
            }
            R.id.action_share -> {
                val fm = supportFragmentManager
                val args = ShareRecordSheetFragment.newInstance(Bundle())
                args.show(fm, args.tag)
                return true
            }
            // Without an open record nothing happens. If the sent flags carry bit 0x800, the file
            // already has a processing id or CardiolyseApi finds a stored processing, the result
            // screen opens; otherwise processing starts only when the record is at least the
            // minimum duration minus 1000 ms. This branch and the preview toggle fall through to
            // the superclass call.
            R.id.action_cardiolyse -> {
                if (mRecorder == null)
                    return true
                // Start record processing in Telecardian server
                val sentSuccessfully = (viewModel.sentTime and 0x800L) > 0
                if (sentSuccessfully || !TextUtils.isEmpty(mRecorder!!.ecgParameters.processingId)
                    || CardiolyseApi.findProcessing(this, viewModel.recId).first != null) {
                    openCardiolyse()
                } else {
                    // With a minimum of 60000 ms, for example, any record of 59000 ms or more may
                    // be processed.
                    val minRecordDuration = resources.getInteger(R.integer.tc_upload_file_min_required_duration) - 1000
                    if (mRecorder!!.duration < minRecordDuration) {
                        AppUtils.showToast(this, getString(R.string.msg_short_record_upload)) // Check duration of your record
                    } else {
                        startProcessing(true)
                    }
                }
            }
            // Opens or closes the side panel; the item itself is visible only in bike mode.
            R.id.action_info_panel -> {
                toggleDrawer()
                return true
            }
            R.id.action_svg_preview -> {
                if (mRecViewFragment != null)
                    showRecordPreview()
                else
                    showRecViewFragment()
            }
            R.id.action_map -> {
                if (mRecorder == null)
                    return true
                val intent = Intent(this@RecViewActivity, MapsMarkerActivity::class.java)
                intent.putExtra("LATITUDE", mRecorder!!.additionalInfo.location.latitude)
                intent.putExtra("LONGITUDE", mRecorder!!.additionalInfo.location.longitude)
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Request codes identify which dialog answered in onHelperResult; loader ids identify the
     * cursors in the loader callbacks.
     */
    companion object {
        val TAG = RecViewActivity::class.java.simpleName

        // Request codes
        private const val ARC_PRINT = 7847
        private const val ARC_SEND = 7848
        private const val ARC_PRINT_LAST = 7849
        private const val ARC_COMMENTS_EDIT = 7845
        private const val ARC_CONCLUSION_EDIT = 7850

        // Loader ids
        private const val ARCHIVE_RECORDS_LOADER = 1
        private const val ARCHIVE_RECORD_SENT_LOADER = 2
        private const val ARCHIVE_PATIENTS_LOADER = 3
    }

    /**
     * Recomputes item state each time invalidateOptionsMenu is called. Mode 0 expects every
     * looked-up item to exist in menu_rec_view, because they are dereferenced without a null
     * check, while the info-panel item is optional.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        Log.e(TAG, "onPrepareOptionsMenu")

        when(viewModel.mode) {
            0 -> {
                menu.findItem(R.id.action_import).isVisible = externalFile
                menu.findItem(R.id.action_share).isVisible = mRecorder != null
                menu.findItem(R.id.action_send_options).isVisible = mRecorder != null

                // Show or hide create svg menu item
                val previewMenuItem = menu.findItem(R.id.action_svg_preview)
                // The preview item toggles between two icons and titles depending on whether the
                // preview fragment is currently shown.
                previewMenuItem.setIcon(if (mRecordPreviewFragment == null) R.drawable.ic_svg_black_24dp else R.drawable.ic_power_settings_new)
                previewMenuItem.setTitle(getString(if (mRecordPreviewFragment == null) R.string.action_svg_preview else R.string.action_view_signal))
                menu.findItem(R.id.action_map).isVisible = mRecorder != null

                val processMenuItem = menu.findItem(R.id.action_cardiolyse)
                val hasResults = !TextUtils.isEmpty(mRecorder?.ecgParameters?.processingId)
                processMenuItem.setIcon(if (hasResults) R.drawable.ic_all_out_black_24dp else R.drawable.ic_all_out_black_white_24dp)
                val sentSuccessfully = (viewModel.sentTime and 0x800L) > 0
                // The processing item stays enabled unless a processing run is awaited and bit
                // 0x800 of the sent flags is still clear.
                processMenuItem.isEnabled = sentSuccessfully || !awaitingCardiolyse
            }
            1 -> {
                menu.findItem(R.id.action_select).isChecked = viewModel.hasSelection
            }
        }
        menu.findItem(R.id.action_info_panel)?.isVisible = bikeMode
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Imports an external record into the archive in the background. The file is copied to a new
     * document with a unique name and the same extension, opened as a record, inserted to get its
     * archive id, and then made the current record with externalFile cleared, so that the menu
     * refresh in onSuccess hides the import item.
     */
    private fun importFile(fileName: String) {
        object : DialogAsyncTask(this, getString(R.string.action_export), getString(R.string.msg_wait)) {
            override fun runInBackground(vararg params: Any): Any? {
                return importFileTask(params[0] as String)
            }

            override fun onSuccess(result: Any?) {
                invalidateOptionsMenu()
            }

            private fun importFileTask(vararg params: String): Void? {
                val fromFileName = params[0]
                val fromFile = File(fromFileName)
                val fnDstBase = AppUtils.generateUniqueName(FileUtils.getFileExtension(fromFile.absolutePath))
                val expFileUri = AppUtils.createDocumentUri(this@RecViewActivity, fnDstBase)
                FileUtils.copy(FileInputStream(fromFile), AppUtils.openOutputStream2(this@RecViewActivity, expFileUri))
                val recordFile = RecordFileUtils.openRecordFile(this@RecViewActivity, expFileUri.toString())
                this@RecViewActivity.viewModel.recId = ArchiveImporter.insertRecord(this@RecViewActivity, recordFile, false)
                mRecorder = recordFile
                externalFile = false
                return null
            }
        }
        .execute(*arrayOf(fileName))
    }

    /**
     * Looks up archive rows whose rec_no equals the record's id; a null cursor or no matching row
     * both count as missing, and the cursor is closed in either case.
     */
    private fun isRecordMissing(recordFile: RecordFile): Boolean {
        val cursor = contentResolver.query(Archive.Records.CONTENT_URI,
                arrayOf(BaseColumns._ID),
                "rec_no=?",
                arrayOf(recordFile.additionalInfo.recordId.toString()), null)
        val b = cursor == null || !cursor.moveToFirst()
        cursor?.close()
        return b
    }

    /**
     * Starts UploadService with send type 2 for the current record id alone.
     */
    private fun uploadRecordToServer() {
        val serviceIntent = Intent(this@RecViewActivity, UploadService::class.java)
        serviceIntent.putExtra("SEND_TYPE", 2)
        serviceIntent.putExtra("UPLOAD_RECS", longArrayOf(viewModel.recId))
        startService(serviceIntent)
    }

    /**
     * If bit 2 is already set in the sent flags, the user must confirm before validateAndUpload
     * runs again; otherwise it runs at once.
     */
    private fun confirmUpload() {
        val sentToServer = viewModel.sentTime and 2L
        if (sentToServer > 0) {
            AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.action_upload_confirm))
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        validateAndUpload()
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .show()
        } else {
            validateAndUpload()
        }
    }

    /**
     * Refuses when the telecardian_enable preference is off, when the record is longer than the
     * maximum duration plus 5000 ms, or when there is no archive id; with a maximum of 600000 ms,
     * a record of 605001 ms is refused. The dialogs are skipped when the activity is already
     * finishing, as it is when runAutoActions calls this from onStop.
     */
    private fun uploadRecordToTelecardian() {
        val uploadTcEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("telecardian_enable", false)
        if (!uploadTcEnabled) {
            if (!isFinishing) {
                AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.msg_activate_upload_server))
                        .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                        .show()
            }
            return
        }
        val maxRecordDuration = resources.getInteger(R.integer.tc_upload_file_max_required_duration) + 5000
        if (mRecorder != null && mRecorder!!.duration > maxRecordDuration) {
            if (!isFinishing) {
                AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.msg_long_record_upload))
                        .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                        .show()
            }
            return
        }
        if (viewModel.recId < 0) {
            Log.e(TAG, "model.mRecId < 0")
            return
        }
        val serviceIntent = Intent(this@RecViewActivity, UploadService::class.java)
        serviceIntent.putExtra("SEND_TYPE", 1)
        serviceIntent.putExtra("UPLOAD_RECS", longArrayOf(viewModel.recId))
        startService(serviceIntent)
    }

    /**
     * Finishes this screen and opens CardiolyseActivity. External files, or id 0 with no list URI,
     * are passed by file name; && binds tighter than ||, so externalFile alone is enough.
     * Otherwise the record id and the list it came from are passed.
     */
    private fun openCardiolyse() {
        finish()
        val cardiolyseIntent = Intent(this@RecViewActivity, CardiolyseActivity::class.java)
        if (externalFile || viewModel.recId == 0L && dataUri == null) {
            cardiolyseIntent.putExtra("FILE_NAME", viewModel.fileName)
        } else {
            cardiolyseIntent.putExtra("REC_ID", viewModel.recId)
            cardiolyseIntent.putExtra("POSITION", viewModel.position)
            cardiolyseIntent.data = dataUri
            cardiolyseIntent.putExtra("SELECTION", selection)
            cardiolyseIntent.putExtra("SELECTION_ARGS", selectionArgs)
            cardiolyseIntent.putExtra("SORT_ORDER", sortOrder)
        }
        startActivity(cardiolyseIntent)
    }

    /**
     * When the receive-result preference is off and the call did not come from the archive send
     * settings, it only marks processing as awaited and refreshes the menu. Otherwise it finishes
     * and opens the result screen with AWAIT set, so that screen waits for the result.
     */
    private fun openCardiolyseResult(archiveSendSettings: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val openResultTc = sp.getBoolean("receive_cardiolyse_result", resources.getBoolean(R.bool.open_result_cardiolyse_default))
        if (!openResultTc && !archiveSendSettings) {
            awaitingCardiolyse = true
            invalidateOptionsMenu()
        } else {
            finish()

            val cardiolyseIntent = Intent(this@RecViewActivity, CardiolyseActivity::class.java)
            cardiolyseIntent.putExtra("REC_ID", viewModel.recId)
            cardiolyseIntent.putExtra("POSITION", viewModel.position)
            cardiolyseIntent.data = dataUri
            cardiolyseIntent.putExtra("SELECTION", selection)
            cardiolyseIntent.putExtra("SELECTION_ARGS", selectionArgs)
            cardiolyseIntent.putExtra("SORT_ORDER", sortOrder)
            cardiolyseIntent.putExtra("AWAIT", true)
            startActivity(cardiolyseIntent)
        }
    }

    /**
     * Collects the print defaults from preferences and the current view position, builds the
     * default print interval or uses the intervals selected on screen, and then either prints
     * directly or opens SelectEcgIntervalDialog. Its answer returns through onHelperResult. It
     * does nothing while finishing or stopped.
     */
    fun showPrintDialog(printLast: Boolean, requestCode: Int) {

        if (isFinishing || stopped)
            return

        // The current view position must already be set in the view model, because it is read with
        // !!.
        var printPos = viewModel.positionLiveData.value!!
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        var printerType = pref.getInt("printer_type", 0)
        val printViewMode = pref.getInt("print_view_mode", 1)
        var duration = pref.getInt("print_duration", resources.getInteger(R.integer.settings_print_duration_default))
        val durationBt = pref.getInt("print_duration_bt", 2)
        val sensitivity = pref.getInt("print_sensitivity", resources.getInteger(R.integer.settings_sensitivity_default))
        val sweepSpeed = pref.getInt("print_sweep_speed", resources.getInteger(R.integer.settings_sweep_speed_default))
        val show = pref.getBoolean("print_print_title", true)
        val showParameters = pref.getBoolean("print_print_ecg_parameters", true)
        val showPrintDialog = pref.getBoolean("print_show_print_dialog", true)
        var selectedIntervals: ArrayList<Interval>? = null
        val showStartPage = pref.getBoolean("print_print_from_record_start", false)
        // A connected printer forces printer type 1 whatever type is stored in preferences.
        if (printerConnected)
            printerType = 1
        // For ARC_PRINT_LAST this maximum upload duration is what the dialog receives as
        // RECORD_LENGTH; the other request codes replace it with the actual record length.
        var duration2 = resources.getInteger(R.integer.tc_upload_file_max_required_duration)
        var bundle: Bundle? = null
        if (requestCode != ARC_PRINT_LAST) {

            // Without the dialog, print from the record start if so configured
            if (!showPrintDialog && showStartPage && printerType != 1)
                printPos = 0
            if (printPos < 0 || printLast)
                printPos = 0
            // The live view adds 500 to its current recording length, while a stored record uses
            // its duration, and 0 when none is open.
            val recordLength = if (mRecViewFragment != null) {
                mRecViewFragment!!.getRecordingLength() + 500
            } else {
                if (mRecorder == null) 0 else mRecorder!!.duration
            }
            // A zero duration without the dialog means print up to the end. With a record length
            // of 30000, a maximum of 600000 and a start of 5000, it becomes 25000.
            if (!showPrintDialog && duration == 0) duration = recordLength.coerceAtMost(duration2) - printPos

            selectedIntervals = viewModel.recordExtra.selectedToPrint
            val manuallySelected : Boolean
            // Intervals selected on screen are used as they are and flagged as manual; otherwise
            // one interval is built from the start position, so a start of 2000 with a type-0
            // duration of 10000 gives 2000 to 12000.
            if (selectedIntervals == null || selectedIntervals.size == 0) {
                manuallySelected = false
                selectedIntervals = ArrayList()
                selectedIntervals.add(Interval(printPos, printPos + if (printerType == 0) duration else durationBt))
            } else {
                manuallySelected = true
            }
            if (showPrintDialog) {
                bundle = Bundle()
                bundle.putSerializable("RECORD_START_TIME", if (mRecViewFragment != null) mRecViewFragment!!.getRecordingDate() else if (mRecorder != null) mRecorder!!.timestamp else null)
                bundle.putInt("START_TIME", printPos)
                bundle.putSerializable("SELECTED", selectedIntervals)
                bundle.putBoolean("MANUALLY_SELECTED", manuallySelected)
            }
            duration2 = recordLength
        }
        // Only the non-last codes with the dialog turned off print immediately; ARC_PRINT_LAST
        // always shows the dialog, without START_TIME or SELECTED in its arguments.
        if (requestCode != ARC_PRINT_LAST && !showPrintDialog) {
            printWithSettings(requestCode, printerType, sensitivity, sweepSpeed, show, showParameters, printViewMode, selectedIntervals)
        } else {
            if (bundle == null) {
                bundle = Bundle()
            }
            bundle.putInt("PRINTER_TYPE", printerType)
            bundle.putInt("VIEW_MODE", printViewMode)
            bundle.putInt("RECORD_LENGTH", duration2)
            bundle.putInt("SENSITIVITY", sensitivity)
            bundle.putInt("SWEEP_SPEED", sweepSpeed)
            bundle.putInt("DURATION", duration)
            bundle.putInt("DURATION_BT", durationBt)
            bundle.putBoolean("PRINT_TITLE", show)
            bundle.putBoolean("PRINT_ECG_PARAMETERS", showParameters)
            bundle.putBoolean("SHOW_PRINT_DIALOG", showPrintDialog)
            bundle.putBoolean("PRINT_FROM_RECORD_START", showStartPage)
            bundle.putInt("REQUEST_CODE", requestCode)
            val dialog = SelectEcgIntervalDialog()
            dialog.arguments = bundle
            dialog.show(supportFragmentManager, "SelectEcgIntervalDialog")
        }
    }

    /**
     * Requires a configured e-mail address, which AppUtils checks, and an archive id of at least
     * zero, then the same device check as the uploads before sendEmailUpload.
     */
    private fun validateAndSendEmail() {
        if (!AppUtils.checkEmailAddress(this))
            return

        if (viewModel.recId < 0) {
            Log.e(TAG, "model.mRecId < 0")
            return
        }

        DeviceValidDate.checkValidDate(this,
                mRecorder!!.additionalInfo.recorderModel,
                mRecorder!!.additionalInfo.recorderSerialNo,
                false,
                false) { result ->
            if (result == Activity.RESULT_OK) {
                sendEmailUpload()
            }
        }
    }

    /**
     * If bit 4 is already set in the sent flags, the user confirms before the e-mail is sent
     * again.
     */
    private fun confirmEmailSend() {
        val sentEmail = viewModel.sentTime and 4L
        if (sentEmail > 0) {
            AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.action_upload_confirm))
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        validateAndSendEmail()
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .show()
        } else {
            validateAndSendEmail()
        }
    }

    /**
     * Starts UploadService with send type 4, the configured address and the current record id
     * alone.
     */
    private fun sendEmailUpload() {
        val serviceIntent = Intent(this@RecViewActivity, UploadService::class.java)
        serviceIntent.putExtra("SEND_TYPE", 4)
        serviceIntent.putExtra("SEND_ADDRESS", AppUtils.getSendEmailAddress(this))
        serviceIntent.putExtra("UPLOAD_RECS", longArrayOf(viewModel.recId))
        startService(serviceIntent)
    }

    /**
     * The deletion runs only after the user confirms; cancelling just dismisses the dialog.
     */
    fun showDeleteConfirm() {
        AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.msg_delete_file))
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    deleteRecord()
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

    /**
     * Finds the record's inv_id and deletes that Invs row through the provider; when at least one
     * row is deleted, the open record is closed and its file removed. recId is reset to 0 before
     * the lookup, but the URI was already built with the old id, so the query still targets the
     * right row.
     */
    private fun deleteRecord() {
        val deleted: Int
        val invIdTmp: Int

        val uri = ContentUris.withAppendedId(Archive.Records.CONTENT_URI, viewModel.recId)
        viewModel.recId = 0
        val cursor = getContentResolver().query(uri, arrayOf("inv_id"), null, null, null)
        invIdTmp = if (cursor != null) {
            if (cursor.moveToFirst()) {
                val iColumn = cursor.getColumnIndex("inv_id")
                cursor.getInt(iColumn)
            } else {
                cursor.close()
                // If the record row is not found, the method returns here with recId already reset
                // to 0 and nothing deleted.
                return // Row not found
            }
        } else
            -1 // Row not found
        cursor?.close()

        val invUri = ContentUris.withAppendedId(Archive.Invs.CONTENT_URI, invIdTmp.toLong())
        deleted = getContentResolver().delete(invUri, null, null)
        if (deleted > 0) {
            if (mRecorder != null) {
                val fn = mRecorder!!.fileName
                mRecorder!!.close()
                mRecorder = null
                if (!AppUtils.deleteFile(this@RecViewActivity, fn)) {
                    Log.e(TAG, "File not deleted $fn")
                }
            }
        }
    }

    /**
     * Layouts with a DrawerLayout toggle the end-side drawer; layouts without one instead toggle
     * the visibility of the drawer view itself.
     */
    private fun toggleDrawer() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout!!.isDrawerOpen(Gravity.END))
                mDrawerLayout!!.closeDrawer(Gravity.END)
            else
                mDrawerLayout!!.openDrawer(Gravity.END)
        } else {
            // detailed info panel
            val detailsLayout = findViewById<View>(R.id.drawer)
            if (detailsLayout.visibility == View.VISIBLE)
                detailsLayout.visibility = View.GONE
            else
                detailsLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Hides a view by sliding it up by its own bottom coordinate and fading it out over 300 ms,
     * and shows it by reversing both; a view whose bottom is 120 px slides to -120.
     */
    private fun animateView(show: Boolean, view: View?) {
        if (show) {
            view!!.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator())
        } else {
            view!!.animate()
                    .translationY(-view.bottom.toFloat())
                    .alpha(0f)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator())
        }
    }

    /**
     * Called by HideTimer and by the dialog launchers; the toolbar and both bars always move
     * together.
     */
    override fun onVisibilityChanged(show: Boolean) {
        animateView(show, mToolbar)
        animateView(show, mCommentContainer)
        animateView(show, mConclusionContainer)
    }

    /**
     * Called when a recording has been written. Mode 2 just closes. Bike mode reopens the file in
     * a new view unless the user chose to stop while closing. Otherwise either the new record is
     * opened with actions, or it is sent for processing and the activity finishes when
     * cursorOpened is set. An empty or null file name is ignored.
     */
    fun onRecordFinished(fileName: String?, mRecId: Long, duration: Int, modelString: String?, serialString: String?) {
        if (fileName != null && fileName != "") {

            if (viewModel.mode == 2) {
                finish()
                return
            }

            viewModel.recId = mRecId
            mViewRecordFileName = fileName
            val pref = PreferenceManager.getDefaultSharedPreferences(this)

            if (mBikeViewFragment != null) {
                if (!closing) {
                    startRecViewFor(fileName, mRecId, true)
                    finish()
                }
            } else {
                // cursorOpened is combined with OR, so once set it stays set, and the later check
                // finishes the activity.
                val closeAfterRecord = pref.getBoolean("close_after_record", resources.getBoolean(R.bool.settings_default_close_after_record))
                viewModel.cursorOpened = closeAfterRecord or viewModel.cursorOpened
                if (viewModel.hasSelection) {
                    if (mViewRecordFileName != null && mViewRecordFileName != "") {
                        startRecViewFor(mViewRecordFileName, viewModel.recId, true)
                    }
                } else {
                    // Mode 3 uses its own preference key for automatic processing, other modes use
                    // auto_upload_processing, and both default to true.
                    if (pref.getBoolean(if (viewModel.mode == 3) "emergency_send_cardiolyse" else "auto_upload_processing", true)) {
                        // Records shorter than the minimum duration minus 1000 ms only get a
                        // toast; with a minimum of 60000 ms that is anything under 59000 ms.
                        if (duration < resources.getInteger(R.integer.tc_upload_file_min_required_duration) - 1000) {
                            AppUtils.showToast(this, getString(R.string.msg_short_record_upload)) // Check duration of your record
                        } else {
                            DeviceValidDate.checkValidDate(this, modelString, serialString, true, false) { result ->
                                if (result == -1) {
                                    openCardiolyseResult(false)
                                }
                            }
                        }
                    }
                    if (viewModel.cursorOpened) {
                        finish()
                    }
                }
            }
            AppUtils.showToast(this, getString(R.string.msg_file_saved))
        }
    }

    /**
     * Replaces the live fragment with a new preview fragment and hands it the current record right
     * after the commit is scheduled, then refreshes the menu so the preview item switches its
     * icon.
     */
    private fun showRecordPreview() {
        mRecViewFragment = null
        mRecordPreviewFragment = RecordPreviewFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.text_container, mRecordPreviewFragment!!, RecordPreviewFragment.TAG)
            .commit()
        mRecordPreviewFragment!!.setSignalDataProcessor(mRecorder)
        invalidateOptionsMenu()
    }

    /**
     * Puts a new live signal fragment in place of the preview and hides the bars again after 3000
     * ms.
     */
    fun showRecViewFragment() {
        mRecViewFragment = RecViewFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.text_container, mRecViewFragment!!, RecViewFragment.TAG)
            .commit()
        mRecordPreviewFragment = null
        viewModel.hideTimer.scheduleHideAfter(3000)
        invalidateOptionsMenu()
    }

    /**
     * Returns false when no live fragment exists; otherwise it passes first, second and third on
     * unchanged to startDeviceRecording and returns true.
     */
    fun startRecordingWithParams(first: Int, second: Int, third: Int): Boolean {
        val handled: Boolean
        if (mRecViewFragment != null) {
            mRecViewFragment!!.startDeviceRecording(first, second, third)
            handled = true
        } else {
            handled = false
        }
        return handled
    }

    fun stopRecViewFragment() {
        // Requires the live fragment, because it is dereferenced with !!.
        mRecViewFragment!!.stopRecording()
        // Only in mode 2 do these two states also close the screen after stopping the recording.
        if ((viewModel.recordingState == 10722 || viewModel.recordingState == 10723) && viewModel.mode == 2) {
            finish()
        }
    }

    /**
     * Requires the live fragment; it only asks that fragment to reset its signal processor.
     */
    fun refreshRecViewFragment() {
        mRecViewFragment!!.resetSignalProcessor()
    }

    /**
     * Clears the stopped flag so dialogs may show again, starts a 3 s auto-hide and asks the
     * printer helper for the communicator manager state.
     */
    override fun onStart() {
        super.onStart()
        stopped = false
        viewModel.hideTimer.scheduleHideAfter(3000)
        mPrinterHelper?.getCommunicatorManagerState()
    }

    /**
     * Restores what onSaveInstanceState wrote, using the same keys.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        setComment2(savedInstanceState.getString("comment"))
        setConclusion2(savedInstanceState.getString("CONCLUSION"))
        viewModel.setPositionValue(savedInstanceState.getInt("VIEW_POSITION"))
        // The print selection lives in the view model, which survives a configuration change, so
        // the list is usually still filled then; the empty check keeps those intervals from being
        // duplicated.
        @Suppress("UNCHECKED_CAST")
        val selectedToPrint = savedInstanceState.getSerializable("SELECTED_TO_PRINT") as ArrayList<Interval>?
        if (selectedToPrint != null && viewModel.recordExtra.selectedToPrint.isEmpty())
            // Restored intervals are added only when the existing list is still empty.
            viewModel.recordExtra.selectedToPrint.addAll(selectedToPrint)
        mViewRecordFileName = savedInstanceState.getString("VIEW_RECORD_FILE_NAME")
    }

    /**
     * Refreshes the menu on every return to the screen and finishes when an earlier print asked
     * for it.
     */
    override fun onResume() {
        super.onResume()
        invalidateOptionsMenu()
        if (finishOnResume) {
            finish()
        }
    }

    /**
     * Writes what onRestoreInstanceState and onCreate read back; the view position is read with
     * !!, so it must have a value at this point.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("comment", comment)
        outState.putString("CONCLUSION", conclusion)
        outState.putInt("VIEW_POSITION", viewModel.positionLiveData.value!!)
        outState.putSerializable("SELECTED_TO_PRINT", viewModel.recordExtra.selectedToPrint)
        outState.putString("VIEW_RECORD_FILE_NAME", mViewRecordFileName)
        outState.putInt("LIST_CURSOR_POSITION", viewModel.position)
        outState.putLong("REC_ID", viewModel.recId)

        super.onSaveInstanceState(outState)
    }

    /**
     * The auto actions run only when the activity is finishing after a recording, so they use the
     * switch states at the moment the user leaves; stopped is set afterwards.
     */
    override fun onStop() {
        super.onStop()
        if (actionsAfterRecord && isFinishing) {
            runAutoActions()
        }
        stopped = true
    }

    /**
     * Every touch release that reaches the activity toggles the bars through the hide timer, and
     * all touch events are reported as handled.
     */
    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        when (motionEvent.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_UP -> viewModel.hideTimer.toggleVisibility()
        }
        return true
    }

    /**
     * The date of the file in the default mode, otherwise the live fragment's recording date;
     * either may be null, which sendToPrinter passes on as recordTime.
     */
    val recordDate: Date?
        get() = if (viewModel.isModeDefault)
            mRecorder?.timestamp
        else
            mRecViewFragment?.getRecordingDate()

    /**
     * Ignores a repeated state; otherwise it stores the new state in the view model and forwards
     * it to the live fragment, which must exist.
     */
    fun setViewMode(mode: Int) {
        if (viewModel.recordingState == mode)
            return
        viewModel.recordingState = mode
        mRecViewFragment!!.setViewState(mode)
    }

    /**
     * Background task that converts a record to ".faz" next to its source file and then opens the
     * result in an external activity by explicit class name, passing the path in FAZ_FILE_NAME.
     */
    class FazDialogTask(activity: Activity, title: String, message: String) :
        DialogAsyncTask(activity, title, message) {

        override fun runInBackground(vararg params: Any): Any? {
            return convertToFaz(params[0] as RecordFile?)
        }

        override fun onSuccess(result: Any?) {
            openFazagrafApp(result as String?)
        }

        private fun convertToFaz(vararg params: RecordFile?): String? {
            val srcFile = params[0]
            var fazName: String? = null
            if (srcFile != null) {
                val fnName = srcFile.fileName
                val fnExt = FileUtils.getFileExtension(fnName)
                // The extension is replaced by ".faz" wherever its text occurs in the path, so
                // "/x/rec.bse" becomes "/x/rec.faz"; a null extension throws on !!.
                val fn = fnName.replace(fnExt!!, ".faz")
                val fFaz = File(fn)
                FazagrafConverter.export(srcFile, FileOutputStream(fFaz))
                fazName = fFaz.path
            }
            return fazName
        }

        private fun openFazagrafApp(fazName: String?) {
            // Nothing is launched when no conversion took place, which happens only when the task
            // got a null record.
            if (fazName != null) {
                val checkingFilePackage = Intent()
                checkingFilePackage.setClassName("ua.org.irtc.fazagraf.fazagraf_home_m", "ua.org.irtc.fazagraf.fazagraf_home_m.Fazagraf_Home_M_Activity")
                checkingFilePackage.putExtra("FAZ_FILE_NAME", fazName)
                activity2?.startActivity(checkingFilePackage)
            }
        }
    }
}

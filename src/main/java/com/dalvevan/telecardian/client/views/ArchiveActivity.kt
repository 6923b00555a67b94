/*
 * Shows archived recordings from a content provider as a list filtered by patient name, and lets
 * the user open, export, delete or send them. An autocomplete field sets nameFilter, which
 * restarts loader 4; onCreateLoader turns the filter into a LIKE selection, and onLoadFinished
 * hands the cursor to ArchiveListCursorAdapter. A long press starts an action mode for
 * multi-select. Each send action groups the checked rows by recorder and checks the recorders one
 * after another through processNextRecorder, which may open a payment screen and resume through
 * activityLauncher using the pending* fields. Its final callback sends the ids of records whose
 * recorder ended up selected.
 */
package com.dalvevan.telecardian.client.views

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.FilterQueryProvider
import android.widget.ImageButton
import android.widget.SimpleCursorAdapter
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvevan.telecardian.client.R
import com.dalvevan.telecardian.client.controllers.fazagraf.FazagrafConverter
import com.dalvevan.telecardian.client.controllers.googleDrive.DiacardDriveSync
import com.dalvevan.telecardian.client.controllers.service.ArchiveImporterService
import com.dalvevan.telecardian.client.controllers.service.UploadService
import com.dalvevan.telecardian.client.controllers.telecardian.DeviceValidDate
import com.dalvevan.telecardian.client.models.db.Archive
import com.dalvevan.telecardian.client.models.structs.BioSignalExContainerStructs
import com.dalvevan.telecardian.client.utils.AppUtils
import com.dalvevan.telecardian.client.utils.RecordFileUtils
import com.dalvevan.telecardian.client.utils.SimpleTextWatcher
import com.dalvevan.utils.DialogAsyncTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Serves as the loader callback for the record list cursor and as the click listener for the list
 * rows, so every row tap and long press arrives here with an adapter position.
 */
class ArchiveActivity : BaseActivity(),
    LoaderManager.LoaderCallbacks<Cursor>,
    ArchiveListCursorAdapter.ViewHolder.ClickListener {

    /**
     * Holds the cursor delivered by the loader, and every handler reads rows from it by position.
     * It starts with a null cursor until onLoadFinished swaps one in.
     */
    private lateinit var adapter: ArchiveListCursorAdapter
    /**
     * Set once in onCreate from the intent data or the archive default. The loader, deleteRecords
     * and the screens opened from a row all use it.
     */
    private var dataUri: Uri? = null
    /**
     * These three query parts are rebuilt by onCreateLoader and passed unchanged to
     * RecViewActivity and CardiolyseActivity, so those screens can query the same filtered list.
     */
    private var selection: String? = null
    private var sortOrder: String? = null
    private var selectionArgs: Array<String>? = null
    /**
     * A null or empty value means no WHERE clause. Otherwise it is matched as a case-insensitive
     * substring of the patient name.
     */
    private var nameFilter: String? = null
    /**
     * Created only on the first Drive send. onStop and the 3261 result handler use it only after
     * that.
     */
    private var driveSync: DiacardDriveSync? = null

    // Recorder payment dialog
    private var pendingRecorder: RecorderItem? = null
    /**
     * These fields keep the recorder-check chain alive while the payment activity is open, because
     * the launcher callback receives no arguments of its own.
     */
    private var pendingIterator: Iterator<RecorderItem>? = null
    /**
     * Chooses which status field decides selection after payment: analysis when true, validity
     * when false.
     */
    private var pendingProcessing: Boolean = false
    /**
     * Lateinit with no default value, so the launcher checks isInitialized before reading it.
     */
    private lateinit var pendingOnEnd: () -> Unit

    /**
     * Launcher for the recorder payment activity; on return the recorder status is checked again
     */
    private val activityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        if (pendingRecorder == null || pendingIterator == null || !::pendingOnEnd.isInitialized) return@registerForActivityResult
        // After the payment screen closes, the recorder's status is queried again rather than
        // trusted from the activity result. The result itself is ignored.
        DeviceValidDate.checkDeviceValidDateStatus(this, pendingRecorder!!.model, pendingRecorder!!.serial) { status ->
            pendingRecorder!!.selected = (if (pendingProcessing) status.analysis else status.validity) == 1
            // Resumes with the same iterator, so recorders already checked are not checked again,
            // and the original onEnd still runs at the end.
            processNextRecorder(pendingIterator!!, pendingProcessing, pendingOnEnd)
        }
    }

    /**
     * One instance exists per distinct model+serial among the checked rows. The check chain writes
     * `selected`, and the send callbacks read it to decide which records go out.
     */
    class RecorderItem(
        val model: String,
        val serial: String
    ) {
        /**
         * Starts false, so a recorder that the chain never marks leaves all of its records out of
         * the send.
         */
        var selected: Boolean = false
    }


    /**
     * Used only by the Cardiolyse send. It pairs a record's recorder with whether the record file
     * already carries pulse bit 0x400, so uploadRecords can exclude those records on request.
     */
    private class RecordItem(
        val recorder: RecorderItem,
        val cardiolyseFlag: Boolean
    )

    /**
     * Non-null only while multi-select is active. onItemClick uses it to decide between toggling a
     * row and opening it.
     */
    private var actionMode: ActionMode? = null

    private val actionModeCallback = object : ActionMode.Callback {
        // Called when the action mode is created; startActionMode() was called
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Inflate a menu resource providing context menu items
            val inflater = mode?.menuInflater
            inflater?.inflate(R.menu.menu_archive_context, menu)
            return true
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Returning false tells the framework that the menu was not changed, even after
            // invalidate() from updateSelection.
            return false // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            // In each branch, clearSelection comes after the send call because every send method
            // reads adapter.checkedPositions in a synchronous loop. The later asynchronous
            // recorder checks use only the maps built in that loop.
            when (item?.itemId) {
                R.id.menu_payload_email -> {
                    sendEmailSelectedItems()
                    adapter.clearSelection()
                    mode?.finish() // Action picked, so close the CAB
                    return true
                }
                R.id.menu_payload_tc -> {
                    sendTcSelectedItems()
                    adapter.clearSelection()
                    mode?.finish() // Action picked, so close the CAB
                    return true
                }
                R.id.menu_payload_cardiolyse -> {
                    sendCardiolyseSelectedItems()
                    adapter.clearSelection()
                    mode?.finish() // Action picked, so close the CAB
                    return true
                }
                R.id.menu_payload_drive -> {
                    sendDriveSelectedItems()
                    adapter.clearSelection()
                    mode?.finish() // Action picked, so close the CAB
                    return true
                }
                // Deleting waits for confirmation. On No, the action mode and the selection stay
                // as they were.
                R.id.menu_payload_delete -> {
                    AlertDialog.Builder(this@ArchiveActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(getString(R.string.archive_delete_msg, adapter.selectedCount))
                        .setPositiveButton(R.string.yes) { dialog, idx ->
                            dialog.dismiss()
                            // deleteRecords walks the checked positions, so it has to run before
                            // clearSelection empties them.
                            deleteRecords()
                            adapter.clearSelection()
                            mode?.finish() // Action picked, so close the CAB
                        }
                        .setNegativeButton(R.string.no) { dialog, idx ->
                            dialog.dismiss()
                        }
                        .show()
                    return true
                }
                else -> return false
            }
        }

        // Called when the user exits the action mode
        override fun onDestroyActionMode(mode: ActionMode?) {
            // Also runs when the user closes the mode with back or the done button, so the
            // selection never outlives the mode.
            adapter.clearSelection()
            actionMode = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // Track key presses if the activity is empty, see docs
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL)

        setContentView(R.layout.activity_archive)
        val toolbar: Toolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        dataUri = intent.data ?: Archive.Invs.CONTENT_URI
        val extras: Bundle? = intent.extras

        //
        // get default patient name and use it for filter
        //
        var cursor = contentResolver.query(
            Archive.Defaults.CONTENT_PATIENT_URI,
            PatientProjection, null, null, null
        )

        // Pre-fills the filter with the default patient's name. If the query returns no row,
        // nameFilter stays null and the full list loads.
        if (cursor != null && cursor.moveToFirst()) {
            nameFilter = cursor.getString(cursor.getColumnIndex("name"))
            cursor.close()
        }

        // name filter passed
        if (extras != null && extras.containsKey("name")) {
            // An explicit "name" extra overrides the default patient. An empty string here is
            // treated by onCreateLoader the same as no filter.
            nameFilter = extras.getString("name", "")
        }

        val name: AutoCompleteTextView = findViewById(R.id.edit_name)
        // The watcher is attached after this setText, so the initial text does not restart the
        // loader. The initLoader call at the end of onCreate already reads nameFilter.
        name.setText(nameFilter)
        name.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var nameFilter = name.text.toString()
                // Empty text is stored as null so that onCreateLoader drops the WHERE clause and
                // shows every record.
                this@ArchiveActivity.nameFilter = if (TextUtils.isEmpty(nameFilter)) null else nameFilter
                // Restarting id 4 discards the current loader and calls onCreateLoader again,
                // which rebuilds the selection from the new nameFilter.
                LoaderManager.getInstance(this@ArchiveActivity).restartLoader(4, null, this@ArchiveActivity)
            }
        })
        // Picking a suggestion already changes the text, and that fires the watcher. This listener
        // only hides the keyboard.
        name.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> hideKeyboard(name) }

        cursor = contentResolver.query(
            Archive.Patients.CONTENT_URI,
            PatientProjection,
            null, null, null
        )

        startManagingCursor(cursor)

        // The suggestion adapter starts without a cursor. Rows come from filterQueryProvider as
        // the user types.
        val adapter =
            SimpleCursorAdapter(
                this,
                android.R.layout.simple_dropdown_item_1line,
                null,
                arrayOf("name"),
                intArrayOf(android.R.id.text1),
                0
            )

        adapter.filterQueryProvider = FilterQueryProvider { constraint ->
            val selection = "name LIKE ? "
            // Substring match. For example, typing "an" queries name LIKE "%an%", which suggests
            // "Joanna" as well as "Anton".
            val selectionArgs = arrayOf("%$constraint%")
            contentResolver.query(
                Archive.Patients.CONTENT_URI,
                PatientProjection,
                selection, selectionArgs,
                null
            )
        }

        // Index 1 is "name" in PatientProjection, so choosing a suggestion puts the name, not the
        // _id, into the field.
        adapter.stringConversionColumn = 1
        name.setAdapter(adapter)

        val clear = findViewById<ImageButton>(R.id.button_clear)

        // Setting empty text fires the watcher, which clears nameFilter and reloads the unfiltered
        // list.
        clear.setOnClickListener {
            hideKeyboard(name)
            name.clearFocus()
            name.setText("")
        }

        this.adapter = ArchiveListCursorAdapter(this, null, this)

        findViewById<RecyclerView?>(R.id.recycler_invs)?.apply {
            layoutManager = LinearLayoutManager(this@ArchiveActivity)
            setOnCreateContextMenuListener(this@ArchiveActivity)

            // Returning false lets the RecyclerView still handle the touch for scrolling and
            // clicks. The listener only closes the keyboard.
            setOnTouchListener { _, _ ->
                hideKeyboard(name)
                false
            }

            // No item animator is set, so toggled or swapped rows redraw without animation.
            setItemAnimator(null)
            this.adapter = this@ArchiveActivity.adapter
        }

        Log.e("ArchiveActivity", "initLoader URL_LOADER")
        // Id 4 must match the checks in onLoadFinished and onLoaderReset, which ignore any other
        // loader id.
        LoaderManager.getInstance(this).initLoader(4, null, this)
    }

    /**
     * During multi-select a tap only toggles the row. Otherwise the adapter cursor is moved to the
     * tapped position to read that row's file name.
     */
    override fun onItemClick(position: Int, id: Long) {
        if (actionMode != null) {
            updateSelection(position)
        } else {
            adapter.cursor.let {
                it.moveToPosition(position)
                val fileName = it.getString(it.getColumnIndex("file_name"))
                // When the activity was started with the PICK_FAZ action, a tap exports the record
                // and returns its path to the caller instead of opening the viewer.
                if ("dalvevan.intent.action.PICK_FAZ" == intent.action) {
                    exportFaz(fileName)
                } else {
                    openRecView(position, id)
                }
            }
        }
    }

    /**
     * Only the first long press starts the action mode. Later long presses just toggle their row,
     * like a tap does while the mode is active.
     */
    override fun onItemLongClick(position: Int): Boolean {
        if (actionMode == null) {
            // Start the CAB using the ActionMode.Callback defined above
            actionMode = startSupportActionMode(actionModeCallback)
        }
        updateSelection(position)
        return true
    }

    /**
     * When the count drops to zero, finishing the mode triggers onDestroyActionMode, which clears
     * actionMode so taps open records again.
     */
    private fun updateSelection(position: Int) {
        adapter.toggleSelection(position)
        val count = adapter.selectedCount
        if (count == 0) {
            actionMode?.finish()
        } else {
            actionMode?.title = getString(R.string.archive_sel_cnt, count)
            actionMode?.invalidate()
        }
    }

    /**
     * Position -1 is ignored. Otherwise the "sent" flags choose the screen to open.
     */
    override fun onDetailClick(position: Int, id: Long) {
        if (position != -1) {
            adapter.cursor.let {
                it.moveToPosition(position)
                val flags = it.getInt(it.getColumnIndex("sent"))
                // records that already have a Cardiolyse result open the result screen
                if (flags and 0x800 > 0) {
                    openCardiolyse(position, id)
                } else {
                    onItemClick(position, id)
                }
            }
        }
    }

    /**
     * Only request code 3261 is handled here. On RESULT_OK, Drive sign-in is started again on the
     * existing driveSync.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            3261 -> {
                if (resultCode == Activity.RESULT_OK) {
                    driveSync!!.startSignIn()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu resource, providing items to the action bar
        menuInflater.inflate(R.menu.menu_activity_archive, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Import and Up are consumed here. Any other item is left to the base class, and its answer is
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle presses on the action bar items
        var res = true
        when (item.itemId) {
            R.id.menu_archive_import -> {
                startArchiveImport()
            }
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
            }
            else -> {
                res = super.onOptionsItemSelected(item)
            }
        }
        return res
    }

    /**
     * Runs for initLoader and for every restartLoader. Example: nameFilter "ann" gives selection
     * "name LIKE ? COLLATE NOCASE" with args ["%ann%"], matching "Joanna". A null filter gives a
     * null selection and null args.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        selection = if (TextUtils.isEmpty(nameFilter)) null else "name LIKE ? COLLATE NOCASE"
        selectionArgs = if (TextUtils.isEmpty(nameFilter)) null else arrayOf("%$nameFilter%")
        sortOrder = null
        // dataUri is always assigned in onCreate before initLoader, so it is set by the time this
        // runs.
        return CursorLoader(this, dataUri!!, ListProjection, selection, selectionArgs, sortOrder)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        when (loader.id) {
            4 -> {
                Log.e("ArchiveActivity", "onLoadFinished URL_LOADER")
                // Delivers each reload, including those from filter changes, into the list
                // adapter.
                adapter.swapCursor(data)
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        when (loader.id) {
            4 -> {
                // Detaches the cursor from the adapter when the loader is reset, so the list no
                // longer reads from it.
                adapter.swapCursor(null)
            }
        }
    }

    override fun onStop() {
        driveSync?.onStop()
        super.onStop()
    }

    /**
     * Drive send: collects checked records whose sent bit 2 is clear, runs the recorder checks
     * with isProc false, and passes only records of selected recorders to DiacardDriveSync.
     */
    private fun sendDriveSelectedItems() {
        val items = HashMap<Long, RecorderItem>()
        val recorders = HashMap<String, RecorderItem>()

        for (position in adapter.checkedPositions) {
            val cursor = adapter.cursor
            cursor.moveToPosition(position.toInt())

            val id = cursor.getLong(cursor.getColumnIndex("_id"))
            val model = cursor.getString(cursor.getColumnIndex("recorder_model"))
            val serialNo = cursor.getString(cursor.getColumnIndex("recorder_no"))
            val key = model + serialNo
            // getOrPut returns the same instance for every record of one model+serial, so each
            // recorder is checked once however many of its records are selected.
            val recorder: RecorderItem = recorders.getOrPut(key) { RecorderItem(model, serialNo) }

            // skip records already sent to Google Drive
            if (cursor.getInt(cursor.getColumnIndex("sent")) and 2 == 0) {
                items[id] = recorder
            }
        }

        // The chain visits every recorder of the checked rows, even when all of their records were
        // skipped. Whether anything is sent is decided only afterwards.
        processNextRecorder(recorders.values.iterator(), false) {
            if (items.size > 0) {
                // The array is sized for the worst case and ridx counts the filled slots. Example:
                // 3 queued records, of which 2 have a selected recorder, give ridx 2, and
                // copyOfRange(0, 2) drops the unused slot.
                val rids = LongArray(items.size)
                var ridx = 0
                for (rid in items.entries) {
                    if (rid.value.selected) rids[ridx++] = rid.key
                }

                if (ridx > 0) {
                    if (driveSync == null) driveSync = DiacardDriveSync(this@ArchiveActivity)
                    driveSync!!.sendRecords(rids.copyOfRange(0, ridx))
                }
            }
        }
    }

    /**
     * E-mail send: stops at once if AppUtils.checkEmailAddress fails. Otherwise it queues records
     * whose sent bit 4 is clear and hands the ids of selected recorders' records to UploadService
     * together with the send address.
     */
    private fun sendEmailSelectedItems() {
        if (!AppUtils.checkEmailAddress(this)) {
            return
        }
        val items = HashMap<Long, RecorderItem>()
        val recorders = HashMap<String, RecorderItem>()
        var durationWarning = false
        for (position in adapter.checkedPositions) {
            val cursor = adapter.cursor
            cursor.moveToPosition(position.toInt())
            val id = cursor.getLong(cursor.getColumnIndex("_id"))
            val model = cursor.getString(cursor.getColumnIndex("recorder_model"))
            val serialNo = cursor.getString(cursor.getColumnIndex("recorder_no"))
            val key = model + serialNo
            val recorder: RecorderItem = recorders.getOrPut(key) { RecorderItem(model, serialNo) }
            // skip records already sent by e-mail
            if (cursor.getInt(cursor.getColumnIndex("sent")) and 4 == 0) {
                items[id] = recorder
            }

            // if a selected record is longer than the limit, we will warn the user
            val maxDur = resources.getInteger(R.integer.k2_max_duration_on_cardiologist_ms) / 1000 + 5
            val duration = cursor.getInt(cursor.getColumnIndex("duration"))
            if (duration > maxDur) {
                durationWarning = true
            }
        }

        // The warning is informational only. show() does not block, so the recorder checks and the
        // send below still go ahead.
        if (durationWarning) {
            AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.k2_duration_warning))
                .setPositiveButton(R.string.yes) { dialog, idx -> dialog.dismiss() }
                .show()
        }

        // Unlike the Drive path, the chain is skipped entirely when no record needs sending.
        if (items.size > 0) {
            processNextRecorder(recorders.values.iterator(), false) {
                val rids = LongArray(items.size)
                var ridx = 0
                for (ri in items) {
                    if (ri.value.selected) rids[ridx++] = ri.key
                }

                if (ridx > 0) {
                    val selectedRids = rids.copyOfRange(0, ridx)
                    val intent = Intent(this, UploadService::class.java)
                    intent.putExtra("SEND_TYPE", 4)
                    intent.putExtra("SEND_ADDRESS", AppUtils.getSendEmailAddress(this))
                    intent.putExtra("UPLOAD_RECS", selectedRids)
                    startService(intent)
                }
            }
        }
    }

    /**
     * Telecardian send: refuses with a dialog when the "telecardian_enable" preference is off.
     * Otherwise it uses the e-mail flow with sent bit 1 and SEND_TYPE 1 and passes no address.
     */
    private fun sendTcSelectedItems() {
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("telecardian_enable", false)) {
            AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.k2_disabled))
                .setPositiveButton(R.string.yes) { dialog, idx ->
                    dialog.dismiss()
                }
                .show()
            return
        }

        val items = HashMap<Long, RecorderItem>()
        val recorders = HashMap<String, RecorderItem>()
        var durationWarning = false
        for (position in adapter.checkedPositions) {
            val cursor = adapter.cursor
            cursor.moveToPosition(position.toInt())
            val id = cursor.getLong(cursor.getColumnIndex("_id"))
            val model = cursor.getString(cursor.getColumnIndex("recorder_model"))
            val serialNo = cursor.getString(cursor.getColumnIndex("recorder_no"))
            val key = model + serialNo
            val recorder: RecorderItem = recorders.getOrPut(key) { RecorderItem(model, serialNo) }
            // skip records already sent to the telecardian service
            if (cursor.getInt(cursor.getColumnIndex("sent")) and 1 == 0) {

                items[id] = recorder
            }

            // if a selected record is longer than the limit, we will warn the user
            val maxDur = resources.getInteger(R.integer.k2_max_duration_on_cardiologist_ms) / 1000 + 5
            val duration = cursor.getInt(cursor.getColumnIndex("duration"))
            if (duration > maxDur) {
                durationWarning = true
            }
        }

        if (durationWarning) {

            AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.k2_duration_warning))
                .setPositiveButton(R.string.yes) { dialog, idx ->
                    dialog.dismiss()
                }
                .show()
        }

        if (items.size > 0) {
            processNextRecorder(recorders.values.iterator(), false) {
                val rids = LongArray(items.size)
                var ridx = 0
                for (ri in items.entries) {
                    if (ri.value.selected) rids[ridx++] = ri.key
                }

                if (ridx > 0) {
                    val selectedRids = rids.copyOfRange(0, ridx)
                    val intent = Intent(this, UploadService::class.java)
                    intent.putExtra("SEND_TYPE", 1)
                    intent.putExtra("UPLOAD_RECS", selectedRids)
                    startService(intent)
                }
            }
        }
    }

    /**
     * Stores the chain state in fields before launching, because activityLauncher resumes the
     * chain from them when RecorderPayActivity returns.
     */
    private fun startPayActivity(
        items: Iterator<RecorderItem>, item: RecorderItem,
        isProc: Boolean, onEnd: () -> Unit
    ) {
        pendingIterator = items
        pendingRecorder = item
        pendingProcessing = isProc
        pendingOnEnd = onEnd

        Intent(this, RecorderPayActivity::class.java).let {
            it.putExtra("MODEL", item.model)
            it.putExtra("SERIAL_NO", item.serial)
            it.putExtra("PROCESSING", isProc)
            activityLauncher.launch(it)
        }
    }

    /**
     * checks the recorders one by one, then calls onEnd
     */
    private fun processNextRecorder(
        items: Iterator<RecorderItem>,
        isProc: Boolean,
        onEnd: () -> Unit
    ) {
        // Each call takes one recorder and continues only from inside a callback, so the caller
        // returns before the checks finish. onEnd runs once, when the iterator is exhausted.
        if (items.hasNext()) {
            val item = items.next()
            DeviceValidDate.checkValidDateAndPrompt(
                this, item.model, item.serial, isProc, false,
                { paid ->
                    // 101: payment required
                    if (paid == 101) {
                        // The chain pauses here and is resumed by activityLauncher after the
                        // payment screen closes.
                        startPayActivity(items, item, isProc, onEnd)
                    } else {
                        // check if item selected for upload
                        item.selected = paid == -1
                        processNextRecorder(items, isProc, onEnd)
                    }
                }, false
            )
        } else {
            onEnd()
        }
    }

    /**
     * start import from backup archive
     */
    private fun startArchiveImport() {
        // Import runs as queued background work on the archive URI that AppUtils supplies. Nothing
        // here waits for it.
        val uri = AppUtils.getArchiveUri(this)
        val archiveImporterService = Intent(this, ArchiveImporterService::class.java)
        archiveImporterService.putExtra("URI", uri.toString())

        ArchiveImporterService.enqueueWork(this, archiveImporterService)
    }

    /**
     * processing record to check cardiolyse flag
     */
    private fun checkCardiolyseFlag(fileName: String): Boolean {
        // Stays false when the file cannot be opened or is reported corrupted, so such records are
        // treated as not yet processed.
        var flag = false
        try {
            RecordFileUtils.openRecordFile(this, fileName).let {
                try {
                    // Example: pulse 0x401 gives 0x401 and 0x400 = 0x400 > 0, so the flag is true.
                    // Pulse 0x001 gives false.
                    flag = it.pulse and 0x400 > 0
                } finally {
                    // The record file is closed even if reading the pulse field throws.
                    it.close()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: BioSignalExContainerStructs.FileCorruptedException) {
            e.printStackTrace()
        }

        return flag
    }

    /**
     * Cardiolyse send: keeps records that are long enough and not yet sent (bit 0x800 clear),
     * notes which files already carry the 0x400 flag, checks recorders with isProc true, then
     * shows a toast or dialog and uploads.
     */
    private fun sendCardiolyseSelectedItems() {
        val items = HashMap<Long, RecordItem>()
        val recorders = HashMap<String, RecorderItem>()
        var recCardiolyseCount = 0
        var shortCount = 0
        val maxDuration = resources.getInteger(R.integer.k3_max_duration_on_cardiologist_ms) / 1000
        for (position in adapter.checkedPositions) {
            val cursor = adapter.cursor
            cursor.moveToPosition(position.toInt())
            val id = cursor.getLong(cursor.getColumnIndex("_id"))
            val fileName = cursor.getString(cursor.getColumnIndex("file_name"))
            val model = cursor.getString(cursor.getColumnIndex("recorder_model"))
            val serialNo = cursor.getString(cursor.getColumnIndex("recorder_no"))
            val key = model + serialNo
            val recorder: RecorderItem = recorders.getOrPut(key) { RecorderItem(model, serialNo) }
            val duration = cursor.getInt(cursor.getColumnIndex("duration"))
            // There is no +5 margin here, only a tolerance of 1. Example: a resource value of
            // 60000 gives 60, so durations of 59 or more qualify and 58 counts as short.
            if (duration >= maxDuration - 1) {
                // skip records already sent to Cardiolyse
                if (cursor.getInt(cursor.getColumnIndex("sent")) and 0x800 == 0) {
                    // Opens each qualifying record file synchronously while building the list, to
                    // read its pulse flag.
                    val flag = checkCardiolyseFlag(fileName)
                    items[id] = RecordItem(recorder, flag)
                    if (flag) ++recCardiolyseCount
                }
            } else {
                ++shortCount
            }
        }

        // isProc true makes the recorder check and any payment re-check use the analysis status
        // rather than validity.
        processNextRecorder(recorders.values.iterator(), true) {
            if (items.size > 0) {
                // Some records were too short but others remain, so the user is told the minimum
                // duration and the upload continues.
                if (shortCount > 0) {
                    AppUtils.showToast(this, getString(R.string.cardiolyse_duration_toast, maxDuration))
                }

                // When some files already carry the flag, the user chooses between sending
                // everything and excluding those records.
                if (recCardiolyseCount > 0) {
                    AlertDialog.Builder(this)
                        .setTitle(getString(if (recCardiolyseCount == 1) R.string.cardiolyse_check_title else R.string.cardiolyse_check_title_n))
                        .setMessage(getString(if (recCardiolyseCount == 1) R.string.cardiolyse_check_msg else R.string.cardiolyse_check_msg_n))
                        .setNegativeButton(resources.getString(R.string.button_exclude_already_processed)) { dlg, _ ->
                            dlg.dismiss()
                            uploadRecords(items, true)
                        }
                        .setPositiveButton(getString(R.string.button_ok)) { dlg, _ ->
                            dlg.dismiss()
                            uploadRecords(items, false)
                        }
                        .show()
                } else {
                    uploadRecords(items, false)
                }
            } else {
                // Nothing qualified. The toast wording depends on whether one record or several
                // were too short.
                if (shortCount > 0) {
                    if (shortCount > 1) {
                        AppUtils.showToast(this, getString(R.string.cardiolyse_duration_toast_n))
                    } else {
                        AppUtils.showToast(this, getString(R.string.cardiolyse_duration_toast_1))
                    }
                }
            }
        }
    }

    /**
     * Sends a record only if its recorder was selected and it is not excluded. Example: with
     * exclude true, a record whose flag is set is dropped even though its recorder is selected.
     */
    private fun uploadRecords(items: HashMap<Long, RecordItem>, exclude_have_cardiolyse: Boolean) {
        val rids = LongArray(items.size)
        var ridx = 0
        for (ri in items.entries) {
            val recorder = ri.value.recorder
            if (recorder.selected && !(exclude_have_cardiolyse && ri.value.cardiolyseFlag)) {
                rids[ridx++] = ri.key
            }
        }
        if (ridx > 0) {
            val selectedRids = rids.copyOfRange(0, ridx)
            val intent = Intent(this, UploadService::class.java)
            intent.putExtra("SEND_TYPE", 8)
            intent.putExtra("UPLOAD_RECS", selectedRids)
            startService(intent)
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    private fun hideKeyboard(view: View) {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Converts the record to a fixed file name in the public Downloads folder, so each export
     * replaces the previous one. The conversion runs in the task's background method, and the file
     * path is its result.
     */
    private fun exportFaz(fileName: String) {
        object : DialogAsyncTask(this, getString(R.string.faz_processing_title), getString(R.string.faz_processing_msg)) {

            override fun runInBackground(vararg params: Any): Any? {
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "faz_export.faz").let {
                    val outStream = FileOutputStream(it)
                    FazagrafConverter.export(RecordFileUtils.openRecordFile(this@ArchiveActivity, params[0] as String), outStream)
                    return it.path
                }
            }

            /**
             * Returns the exported path under FAZ_FILE_NAME with RESULT_OK and closes the archive,
             * ending the pick flow.
             */
            override fun onSuccess(result: Any?) {
                Bundle().let {
                    it.putString("FAZ_FILE_NAME", result as String?)
                    val intent = Intent()
                    intent.putExtras(it)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }.execute(fileName)
    }

    /**
     * Passes the record id, its list position and the current query, so the result screen can
     * rebuild the same filtered list.
     */
    private fun openCardiolyse(position: Int, id: Long) {
        val intent = Intent(this, CardiolyseActivity::class.java)
        intent.putExtra("REC_ID", id)
        intent.putExtra("POSITION", position)
        intent.data = dataUri
        intent.putExtra("SELECTION", selection)
        intent.putExtra("SELECTION_ARGS", selectionArgs)
        intent.putExtra("SORT_ORDER", sortOrder)
        startActivity(intent)
    }

    private fun openRecView(position: Int, id: Long) {
        val intent = Intent(this, RecViewActivity::class.java)
        // Opens the record viewer with the same id, position and query parts as openCardiolyse,
        // plus MODE 0.
        intent.putExtra("MODE", 0)
        intent.putExtra("REC_ID", id)
        intent.putExtra("POSITION", position)
        intent.data = dataUri
        intent.putExtra("SELECTION", selection)
        intent.putExtra("SELECTION_ARGS", selectionArgs)
        intent.putExtra("SORT_ORDER", sortOrder)
        startActivity(intent)
    }

    /**
     * delete selected records from table and files
     */
    private fun deleteRecords() {
        // Each row is deleted through dataUri with inv_id appended. Its file is removed only when
        // the provider reports at least one deleted row, and a failed file removal is only logged.
        for (position in adapter.checkedPositions) {
            adapter.cursor.moveToPosition(position.toInt())
            val invId = adapter.cursor.getLong(adapter.cursor.getColumnIndex("inv_id"))
            val recUri: Uri = ContentUris.withAppendedId(dataUri!!, invId)
            val count = contentResolver.delete(recUri, null, null)
            if (count > 0) {
                val fileName: String =
                    adapter.cursor.getString(adapter.cursor.getColumnIndex("file_name"))
                if (!AppUtils.deleteFile(this, fileName)) {
                    Log.e("ArchiveActivity", "File not deleted $fileName")
                }
            }
        }
    }

    companion object {
        /**
         * Rows are read by column name through getColumnIndex, so any column a handler reads must
         * be listed here.
         */
        private val ListProjection = arrayOf(
            "_id",
            "inv_id",
            "registration",
            "duration",
            "name",
            "patients.birth_date",
            "recorder_model",
            "recorder_no",
            "sent",
            "file_name",
            "cable_code",
            "new",
            "start_code"
        )

        /**
         * Order matters: stringConversionColumn = 1 relies on "name" being the second column.
         */
        private val PatientProjection = arrayOf(
            "_id",
            "name"
        )
    }
}

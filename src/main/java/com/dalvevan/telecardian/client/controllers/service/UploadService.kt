/*
 * Runs queued uploads of recorded files as a bound and started foreground service. A start intent
 * carries record ids, a send-type bit mask and options, and onStartCommand hands them to a
 * background HandlerThread. There uploadRecord reads each record's file name from the archive
 * provider, writes the sender id into the file and checks the recorder's status before
 * enqueueUpload turns each set bit into an UploadFileCallback. The callbacks run one at a time
 * from the main looper: each onFinished removes itself, starts the next head and, once the queue
 * is empty, replaces the progress notification with a result notification. Bound clients register
 * weakly held Handler.Callbacks to get progress messages for a record.
 */
package com.dalvevan.telecardian.client.controllers.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.dalvevan.telecardian.client.R
import com.dalvevan.telecardian.client.controllers.NotificationButtonReceiver
import com.dalvevan.telecardian.client.controllers.RecordFile
import com.dalvevan.telecardian.client.controllers.cardiolyse.CardiolyseApi
import com.dalvevan.telecardian.client.controllers.email.SendMailTask
import com.dalvevan.telecardian.client.controllers.googleDrive.DiacardDriveSync
import com.dalvevan.telecardian.client.controllers.telecardian.TelecardianApi
import com.dalvevan.telecardian.client.controllers.telecardian.DeviceValidDate
import com.dalvevan.telecardian.client.models.db.Archive
import com.dalvevan.telecardian.client.models.structs.BioSignalExContainerStructs
import com.dalvevan.telecardian.client.utils.AppUtils
import com.dalvevan.telecardian.client.utils.Cancelable
import com.dalvevan.telecardian.client.utils.RecordFileUtils
import com.dalvevan.telecardian.client.views.MainActivity
import com.dalvevan.utils.ProgressCallback2
import com.dalvevan.utils.ResultCallback

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Arrays
import java.util.LinkedList

class UploadService : Service() {
    private lateinit var serviceHandler: ServiceHandler
    /**
     * True from the moment scheduleNext starts the queue head until that upload's onFinished;
     * while it is set, scheduleNext starts nothing.
     */
    private var uploading: Boolean = false
    /**
     * Set by a failed send result or by progress codes -1 and -3 in the current batch;
     * finishUpload reads it to choose the error message and then clears it.
     */
    private var hasError: Boolean = false
    /**
     * Set by cancelAll so finishUpload skips the finish notification; each new start command
     * clears it again.
     */
    private var paused: Boolean = false
    /**
     * totalCount grows by one per queued upload and completedCount by the last percentage each
     * finished upload reported; together they scale the notification bar, so two queued uploads
     * give a maximum of 200.
     */
    private var totalCount = 0
    private var completedCount = 0
    /**
     * Copied from the last enqueue that included the Cardiolyse bit; finishUpload uses it to
     * select between the two success texts.
     */
    private var receiveResult = false
    private var appName: String? = null
    /**
     * Builder of the current foreground notification, rebuilt by showForegroundNotification and
     * reused by onProgress to change the text and bar under id 1.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Lazy, so the system service is looked up on first use, after the service has been attached
     * to its context.
     */
    private val notificationManagerLazy = lazy {
        getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
    }
    /**
     * Created on the first Google Drive upload and reused after that; stopIfIdle calls onStop on
     * it.
     */
    private var driveSync: DiacardDriveSync? = null

    /**
     * FIFO of uploads; the head is the one running, and it stays in the list until its own
     * onFinished removes it.
     */
    private val pendingUploads = LinkedList<UploadFileCallback>()

    // Binder given to clients
    private val binder = LocalBinder()
    /**
     * Bound to the looper of the thread that creates the service; it only carries the delayed
     * stopIfIdle, which uploadRecord and showFinishNotification cancel by removing all its
     * callbacks.
     */
    private val mainHandler = Handler()

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    inner class LocalBinder : Binder() {
        fun getService(): UploadService = this@UploadService
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * Runs on the worker HandlerThread started in onCreate, so file reads and provider queries
     * stay off the main thread.
     */
    private inner class ServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            val data = msg.data
            if (data != null) {
                // Keys match the bundle onStartCommand builds; arg1 carries the start id that is
                // later passed on to stopSelf(startId).
                val sendType = data.getInt("SEND_TYPE")
                val address = data.getString("SEND_ADDRESS")
                val receiveResult = data.getBoolean("RECEIVE_PROCESSING_RESULT")
                // A zero mask selects no destination, so the whole message is dropped.
                if (sendType == 0) {
                    Log.e(getTag(), "sendType == 0")
                    return
                }

                // Records are handled in array order, and each one is checked and enqueued on its
                // own.
                data.getLongArray("UPLOAD_RECS")?.let { longArray ->
                    longArray.forEach {
                        uploadRecord(msg.arg1, it, sendType, address, receiveResult)
                    }
                }
            }
        }
    }

    override fun onCreate() {
        appName = getString(R.string.app_name)
        // Companion flag that stays true until onDestroy clears it.
        running = true

        // Start up the thread running the service.
        // In order for UploadService to be written to handle multiple
        // Start requests queued in sequential order, we create a separate worker thread
        // that the service uses to perform its work. This also allows us to leave the UI
        // thread (MainThread) free for user interactions.
        HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND).apply {
            // The thread must be started before its looper is read, because an unstarted
            // HandlerThread yields no looper.
            start()
            // Get the HandlerThread's Looper and use it for our Handler
            serviceHandler = ServiceHandler(looper)
        }

        // The service goes foreground at creation with an indeterminate bar, before any record has
        // been queued.
        showForegroundNotification(getString(R.string.sending_via_internet), appName)

    }

    override fun onDestroy() {
        Log.d("SERVICE-DESTROY", "DESTORY")
        running = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("SERVICE-ONCOMMAND", "onStartCommand")
        // A new start request undoes an earlier cancel, so the next empty queue shows its finish
        // notification again.
        paused = false
        if (intent == null) {
            // Возвращаемся сразу, так как не с чем работать
            return START_NOT_STICKY
        }
        val data = intent.extras
        if (data != null) {
            val bundle = Bundle()
            val sendType = data.getInt("SEND_TYPE")
            val address = data.getString("SEND_ADDRESS")
            val uploadRecsId = data.getLongArray("UPLOAD_RECS")
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // An explicit extra wins; otherwise the user preference is read, with the boolean
            // resource as its default.
            val receiveResult = if (data.containsKey("RECEIVE_PROCESSING_RESULT")) {
                data.getBoolean("RECEIVE_PROCESSING_RESULT")
            } else {
                prefs.getBoolean("receive_cardiolyse_result", resources.getBoolean(R.bool.receive_cardiolyse_result))
            }
            if (uploadRecsId != null) {
                // For each start request, send a message to start a job and deliver the
                // start ID so we know which request we're stopping when we finish the job
                Log.d("URL", Arrays.toString(uploadRecsId))

                // Only the worker thread touches the file and the provider, so onStartCommand
                // returns quickly.
                val msg = serviceHandler.obtainMessage()
                msg.arg1 = startId
                bundle.putInt("SEND_TYPE", sendType)
                bundle.putString("SEND_ADDRESS", address)
                bundle.putLongArray("UPLOAD_RECS", uploadRecsId)
                bundle.putBoolean("RECEIVE_PROCESSING_RESULT", receiveResult)

                msg.data = bundle
                serviceHandler.sendMessage(msg)
            } else {
                // Cancel is honoured only on intents that carry no record ids.
                if (data.getBoolean("CANCEL_UPLOAD")) {
                    cancelAll()
                }
            }
        }

        // With START_NOT_STICKY the system does not recreate the service to redeliver a request
        // after the process is killed.
        return START_NOT_STICKY
    }

    /**
     * Posts the end-of-batch notification under id 1, replacing the progress notification. When
     * needMoreFinish is true it also schedules stopIfIdle 30 seconds later; success passes true
     * and error passes false, so an error batch schedules no stop from here.
     */
    private fun showFinishNotification(startId: Int, message: String, title: String?, needMoreFinish: Boolean) {
        val notificationIntent = Intent(this, MainActivity::class.java).setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        // Below Android N the id is used as it is; on N and later createNotificationChannel2 also
        // registers the channel where the platform has channels.
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                createNotificationChannel2("UPLOAD_FINISHED", "Upload finished", NotificationManager.IMPORTANCE_HIGH)
            } else {
                "UPLOAD_FINISHED"
            }
        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(getNotificationIcon())
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .build()
        // Drops any earlier delayed stop, so only the stop scheduled below can fire.
        mainHandler.removeCallbacksAndMessages(null)
        Log.e(getTag(), "showFinishNotification")
        notificationManagerLazy.value.notify(1, notification)

        if (needMoreFinish) {
            // Stop the service using the startId once nothing is left to upload
            mainHandler.postDelayed(
                {
                    stopIfIdle(startId)
                },
                30 * 1000L
            )
        }
    }

    /**
     * Removes the finish notification and stops only if nothing was queued in the meantime; the
     * platform ignores stopSelf(startId) when a newer start request has arrived since.
     */
    private fun stopIfIdle(startId: Int) {
        Log.e(getTag(), "notifyManager.cancel")
        notificationManagerLazy.value.cancel(1)
        if (pendingUploads.size == 0) {
            driveSync?.onStop()
            stopSelf(startId)
        }
    }

    /**
     * Turns one record into up to four queued uploads, one per set bit, in the order Cardiolyse
     * (8), Telecardian (1), e-mail (4), Google Drive (2). A mask of 10, for example, queues a
     * Cardiolyse upload and then a Drive upload; nothing runs until scheduleNext.
     */
    private fun enqueueUpload(
        startId: Int,
        fileName: String,
        sendType: Int,
        address: String?,
        recId: Long,
        recorderModel: String,
        recorderSerialNo: String,
        receiveResult: Boolean
    ) {
        // A record with no file name is skipped without any message.
        if (fileName == "")
            return
        if (sendType > 0) {
            // Rebuilding the foreground notification resets it to an indeterminate bar with the
            // sending text.
            showForegroundNotification(getString(R.string.sending_via_internet), appName)
            AppUtils.sendServiceMessage(this@UploadService, getString(R.string.sending_via_internet))
        }
        // Cardiolyse
        if (sendType and 8 > 0) {
            // Written to the service field so finishUpload can pick the matching success text.
            this@UploadService.receiveResult = receiveResult
            addCallback(
                UploadFileCallback(
                    startId,
                    recId,
                    8,
                    recorderModel,
                    recorderSerialNo
                ) {

                    // The lambda receives its own UploadFileCallback, which the sender uses for
                    // progress, the cancel handle and the final onFinished.
                    CardiolyseApi.sendFile(this@UploadService, fileName, recId, receiveResult, it)
                }
            )
        }
        // Telecardian
        if (sendType and 1 > 0) {
            addCallback(
                UploadFileCallback(
                    startId,
                    recId,
                    1,
                    recorderModel,
                    recorderSerialNo
                ) {

                    TelecardianApi.uploadFile(fileName, it)
                }
            )
        }
        // E-mail
        if (sendType and 4 > 0) {
            addCallback(
                UploadFileCallback(
                    startId,
                    recId,
                    4,
                    recorderModel,
                    recorderSerialNo
                ) {
                    Log.e(getTag(), "Send Mail")
                    SendMailTask.send(this@UploadService, fileName, recId, address, it)
                    Log.e(getTag(), "End Mail")
                }
            )
        }

        // Google Drive
        if (sendType and 2 > 0) {
            addCallback(
                UploadFileCallback(
                    startId,
                    recId,
                    2,
                    recorderModel,
                    recorderSerialNo
                ) {
                    try {
                        Log.e(getTag(), "Send Drive")
                        if (driveSync == null) {
                            driveSync = DiacardDriveSync(this@UploadService, false)
                        }
                        driveSync?.sendRecord(recId)
                        Log.e(getTag(), "End Drive")
                    } finally {
                        // sendRecord is called inline, so completion is signalled here. The
                        // finally block advances the queue even if sendRecord throws. The other
                        // senders receive the callback and must call onFinished themselves.
                        it.onFinished()
                    }
                }
            )
        }
        // Starts the queue head if nothing is running; otherwise these entries wait their turn.
        scheduleNext()
    }

    private fun addCallback(callback: UploadFileCallback) {
        // Counted here, so the notification maximum includes every upload queued since the service
        // was created.
        totalCount++
        pendingUploads.add(callback)
    }

    private fun scheduleNext() {
        // The uploading flag is cleared only in onFinished. A sender that never calls onFinished
        // therefore holds up every later upload in the queue.
        if (uploading || pendingUploads.size == 0) {
            return
        }
        uploading = true
        // Posted to a Handler on the main looper whichever thread enqueued, so every sender is
        // started from the main thread.
        Handler(Looper.getMainLooper()).post {
            // Uploads run one at a time, on the main looper. The head of the queue starts here and
            // stays in the list until its onFinished removes it. Only then can the next head be
            // started.
            pendingUploads[0].getTask().run()
        }
    }

    /**
     * Marks the service paused, asks each queued upload that has registered a Cancelable to
     * cancel, then stops the service; uploads without a Cancelable get no signal here.
     */
    private fun cancelAll() {
        paused = true
        for (callback in pendingUploads) {
            callback.getCancelable()?.cancel()
        }
        stopSelf()
    }

    /**
     * Progress and result sink for one upload of one record to one destination. Its task runs the
     * sender lambda with the callback itself as argument; the sender reports through onProgress,
     * onResult and onFinished, and only onFinished moves the queue forward.
     */
    inner class UploadFileCallback(
        private val startId: Int,
        private val recId: Long,
        private val sendType: Int,
        private val recorderModel: String,
        private val recorderSerialNo: String,
        private val r: (callback: UploadFileCallback) -> Unit
    ) : ProgressCallback2<Any?> {
        private var cancelable: Cancelable? = null
        /**
         * Built once, so the same Runnable is posted each time this entry is the queue head.
         */
        private val task = Runnable { r(this) }
        /**
         * Last percentage reported with code 7; onFinished adds it to completedCount.
         */
        private var progress = 0
        override fun onResult(result: Any?) {
            // The sender's result is read as a number code; a result that is not a Number fails
            // the cast.
            onSendResult((result as Number).toInt())
        }

        private fun onSendResult(result: Int) {
            // 0 - sent, 6 - the file was already sent
            if (result != 0 && result != 6) {
                Log.e(getTag(), "Send Error $result")
                // Any other code marks the batch failed and leaves the record's sent mask
                // unchanged.
                hasError = true
            } else {
                // After a Cardiolyse success the recorder event is reported and its status saved
                // before the sent bit is set.
                if (sendType == 8) {
                    downloadRecording(recorderModel, recorderSerialNo, recId)
                }
                // Both success codes set this destination's bit in the record's sent mask.
                markRecordSent(recId, sendType)
            }
        }

        override fun onProgress(code: Int, per: Int, message: String?) {
            // Codes -1 and -3 mark the batch failed; -2 only switches the text to waiting for
            // internet and leaves hasError alone; any other code is ignored.
            when (code) {
                // Error
                -1 -> {
                    Log.e(getTag(), "Progress ERROR")
                    AppUtils.sendServiceMessage(this@UploadService, getString(R.string.error, message))
                    hasError = true
                    notificationBuilder?.let {
                        it.setContentText(getString(R.string.error, message))
                        notificationManagerLazy.value.notify(1, it.build())
                    }
                }

                // No internet connection
                -2 -> {
                    Log.e(getTag(), "Progress ERROR_NO_INTERNET_CONNECTION")
                    AppUtils.sendServiceMessage(this@UploadService, getString(R.string.no_internet))
                    notificationBuilder?.let {
                        it.setContentText(getString(R.string.waiting_internet_to_send))
                        notificationManagerLazy.value.notify(1, it.build())
                    }
                }

                // Not signed in
                -3 -> {
                    AppUtils.sendServiceCode(this@UploadService, 1)
                    hasError = true
                    notificationBuilder?.let {
                        it.setContentText(getString(R.string.not_signd_in))
                        notificationManagerLazy.value.notify(1, it.build())
                    }
                }

                // Upload started
                1 -> {
                    AppUtils.sendServiceMessage(this@UploadService, getString(R.string.sending_via_internet))
                    notificationBuilder?.let {
                        it.setContentText(getString(R.string.sending_via_internet))
                        Log.e(getTag(), "uploading record")
                        notificationManagerLazy.value.notify(1, it.build())
                    }
                }

                // Upload progress
                7 -> {
                    // The percentage is also forwarded to registered handlers as a progress
                    // message.
                    progress = per
                    dispatchProgress(recId, sendType, per, 1)
                    notificationBuilder?.let {
                        // The bar adds this upload's current percentage to the finished total:
                        // with three uploads queued, one finished at 100 and this one at 40, the
                        // bar reads 140 of 300.
                        it.setProgress(totalCount * 100, completedCount + progress, false)
                        Log.e(getTag(), "uploading record $progress")
                        notificationManagerLazy.value.notify(1, it.build())
                    }
                }
            }
        }

        override fun setCancelable(cancelable: Cancelable) {
            this.cancelable = cancelable
        }

        override fun onFinished() {
            // msgId 2 tells a registered handler that this record's upload has ended.
            dispatchProgress(recId, sendType, 100, 2)
            // Removing the entry and clearing uploading must come before scheduleNext so that the
            // next head can start; because that head is posted rather than run inline,
            // finishUpload runs first and sees an empty queue only when this was the last entry.
            pendingUploads.remove(this)
            completedCount += progress
            uploading = false
            scheduleNext()
            finishUpload(startId)
        }

        fun getRecId(): Long {
            return recId
        }

        fun getTask(): Runnable {
            return task
        }

        override fun getContext(): Context {
            return this@UploadService
        }

        fun getCancelable(): Cancelable? {
            return cancelable
        }
    }

    /**
     * After a Cardiolyse upload, sends event 1 for this recorder and record through TelecardianApi
     * and stores the status that comes back through DeviceValidDate.
     */
    private fun downloadRecording(recorderModel: String, recorderSerialNo: String, recId: Long) {
        val cb = object : ResultCallback<Any?>(this@UploadService) {
            // Holds the status from onResult until onFinished; it stays null if no result arrives,
            // and null is then passed on.
            private var result: TelecardianApi.RecorderStatusResult? = null
            override fun onResult(result: Any?) {
                this.result = result as TelecardianApi.RecorderStatusResult?
            }

            override fun onFinished() {
                DeviceValidDate.saveRecorderStatusResult(
                    this@UploadService,
                    recorderModel,
                    recorderSerialNo,
                    result
                )
                Log.e(getTag(), "finishDownloading ${result?.recAnalysisLeft.toString()}")
            }

        }
        TelecardianApi.sendRecordEvent(
            recorderModel,
            recorderSerialNo,
            recId,
            1,
            cb
        )
    }

    companion object {
        /**
         * True between onCreate and onDestroy.
         */
        private var running = false

        private val logTag = UploadService::class.java.simpleName
        fun getTag() = logTag
    }

    /**
     * Called after each upload ends and acts only once the queue is empty. A paused batch shows no
     * finish notification but still clears the error state and leaves the foreground.
     */
    private fun finishUpload(startId: Int) {
        Log.e(getTag(), "finish $startId ${pendingUploads.size} hasError $hasError")
        if (pendingUploads.size == 0) {
            if (!paused) {
                if (hasError) {
                    showFinishNotification(
                        startId,
                        getString(R.string.ticker_text_error),
                        appName,
                        false
                    )
                    AppUtils.sendServiceMessage(this@UploadService, getString(R.string.ticker_text_error))
                } else {
                    val messageId = if (receiveResult)
                        R.string.ticker_text_success_receive
                    else
                        R.string.ticker_text_success
                    showFinishNotification(startId, getString(messageId), appName, true)
                }
            }

            // The error state covers one batch only.
            hasError = false
            // Allow the service to remove the notification
            stopForeground(false)
        }
    }

    /**
     * Registers the channel on Android O and later and returns the id unchanged on every version,
     * so callers can hand the result straight to the builder.
     */
    private fun createNotificationChannel2(
        channelId: String, channelName: String,
        importance: Int
    ): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan = NotificationChannel(channelId, channelName, importance)
            chan.lightColor = Color.BLUE
            chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val manager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            manager.createNotificationChannel(chan)

        }
        return channelId
    }

    private fun getNotificationIcon(): Int {
        // Lollipop and later get the white status-bar icon; earlier versions get the launcher
        // icon.
        val useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        return if (useWhiteIcon) R.drawable.ic_stat_white_fire else R.mipmap.ic_launcher
    }

    /**
     * Replaces the foreground notification with a fresh builder: an indeterminate bar, no
     * auto-cancel, and a cancel action that broadcasts to NotificationButtonReceiver. The builder
     * is kept for later onProgress updates.
     */
    fun showForegroundNotification(text: String?, title: String?) {
        val notificationIntent = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val buttonIntent = Intent(this, NotificationButtonReceiver::class.java)
        val buttonPendingIntent = PendingIntent.getBroadcast(baseContext, 0, buttonIntent, AppUtils.withImmutableFlag(0))
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                createNotificationChannel2("UPLOAD", "Upload", NotificationManager.IMPORTANCE_LOW)
            } else {
                "UPLOAD"
            }

        notificationBuilder = NotificationCompat.Builder(this, channelId).apply {
            setContentTitle(title)
            setContentText(text)
            setSmallIcon(getNotificationIcon())
            setProgress(0, 0, true)
            setAutoCancel(false)
            addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(android.R.string.cancel),
                buttonPendingIntent);
        }
        // Calling startForeground again with id 1 updates the existing foreground notification in
        // place.
        startForeground(1, notificationBuilder!!.build())
    }

    /**
     * Adds a weakly held callback for one record and reports whether an upload for that record is
     * still queued, so the caller can tell whether progress messages will come; registering twice
     * adds two entries.
     */
    fun registerHandler(h: Handler.Callback, recId: Long): Boolean {
        Log.e(getTag(), "registerHandler")
        handlerCallbacks.add(WeakCallback(h, recId))
        return pendingUploads.any { it.getRecId() == recId }
    }

    private val handlerCallbacks = ArrayList<WeakCallback>()

    /**
     * Only Cardiolyse uploads (type 8) are forwarded. The first registered callback with a
     * matching record id gets message 101 with arg1 as the percentage and arg2 as msgId (1
     * progress, 2 finished), and the return then ends the whole method, so later matching entries
     * get nothing.
     */
    private fun dispatchProgress(recId: Long, sendType: Int, progress: Int, msgId: Int) {
        handlerCallbacks.forEach {
            if (it.getCallbackId() == recId && sendType == 8) {
                // 101 - progress message
                val msg = Message.obtain(null, 101, progress, msgId, null)
                it.dispatchMessage(msg)
                return
            }
            Log.e(getTag(), "updateCallback sendType$sendType")
        }
    }

    /**
     * sent is a bit mask of destinations, and the row is written only when this bit is new: sent 1
     * with flag 8 becomes 9, while sent 9 with flag 8 is left as it is.
     */
    private fun markRecordSent(recId: Long, sendFlag: Int) {
        Log.e(getTag(), "updateRec $sendFlag")
        // Negative ids are never looked up in the archive.
        if (recId < 0)
            return
        val recordUri = ContentUris.withAppendedId(Archive.Records.CONTENT_URI, recId)
        val cursor: Cursor? =
            contentResolver.query(
                recordUri, arrayOf(
                    "_id",
                    "file_name",
                    "sent"
                ), null, null, null
            )
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val sent =
                    cursor.getInt(cursor.getColumnIndex("sent"))
                if (sent and sendFlag == 0) {
                    val cv = ContentValues()
                    cv.put("sent", sent or sendFlag)
                    contentResolver.update(recordUri, cv, null, null)
                    Log.e(getTag(), "updateRec OK")
                }
            }
        }
        cursor?.close()
    }

    /**
     * Looks up the record, writes the sender id into its file, then asks DeviceValidDate for the
     * recorder's status and enqueues only from inside that callback. A file error sends a message
     * to the app and skips this record.
     */
    fun uploadRecord(startId: Int, recId: Long, sendType: Int, address: String?, receiveResult: Boolean) {
        if (recId < 0)
            return
        // A new record cancels any pending delayed stop, so the service is not stopped while this
        // batch is running.
        mainHandler.removeCallbacksAndMessages(null)
        val recordUri = ContentUris.withAppendedId(Archive.Records.CONTENT_URI, recId)
        var cursor: Cursor? =
            contentResolver.query(
                recordUri, arrayOf(
                    "_id", "file_name"
                ), null, null, null
            )
        if (cursor != null && cursor.moveToFirst()) {
            val fileName = cursor.getString(cursor.getColumnIndex("file_name"))
            var recordFile: RecordFile
            try {
                // Открываем файл приложения для считывания информации (модель пользователя и регистратора)
                recordFile = RecordFileUtils.openRecordFile(this, fileName)
                // Запоминаем уникальный ID планшета
                val sp = getSharedPreferences("unique_id", MODE_PRIVATE)
                val uniqueId = sp.getString("unique_id", "")
                recordFile.getAdditionalInfo().setSenderAddress(uniqueId)
                // flush writes the sender id back into the record file before the file is
                // uploaded.
                recordFile.flush()
            } catch (e: IOException) {
                e.printStackTrace()
                // При чтении файла возникла ошибка
                AppUtils.sendServiceMessage(this@UploadService, getString(R.string.error, e.message))
                cursor.close()
                return
            } catch (e: BioSignalExContainerStructs.FileCorruptedException) {
                e.printStackTrace()
                AppUtils.sendServiceMessage(this@UploadService, getString(R.string.error, e.message))
                cursor.close()
                return
            }
            val recorderModel = recordFile.getAdditionalInfo().recorderModel
            val recorderSerialNo = recordFile.getAdditionalInfo().recorderSerialNo
            // The record goes ahead if the device is valid, or as an emergency send when its
            // priority is 80 or more and AppUtils.hasExpiredEmergencyRecord returns true; the
            // emergency path is recorded through recordEmergencyUse.
            DeviceValidDate.checkDeviceValidDateStatus(
                this@UploadService,
                recorderModel,
                recorderSerialNo
            ) { deviceStatus ->
                // validity 1 - the device is valid
                if (deviceStatus.validity == 1 ||
                    (recordFile.getAdditionalInfo().recordPriority >= 80 &&
                            AppUtils.hasExpiredEmergencyRecord(this@UploadService))
                ) {
                    if (deviceStatus.validity != 1) {
                        // Записываем попытку отправки дополнительного экстренного файла при недействительном устройстве
                        AppUtils.recordEmergencyUse(this@UploadService)
                    }
                    var fixedSendType = sendType
                    if (fixedSendType and 8 > 0 &&
                        receiveResult &&
                        deviceStatus.analysis != 1
                    ) {
                        // Превышено максимальное число записей, отправляемых на анализ для данного аппарата
                        AppUtils.sendServiceMessage(
                            this@UploadService,
                            getString(R.string.error, getString(R.string.error_analysis_number_exceeded, recordFile.patientInfo.name))
                        )
                        // With receiveResult set and the analysis limit reached, a mask of 12
                        // becomes 4, so only e-mail is sent; a mask of 8 becomes 0 and nothing is
                        // queued.
                        fixedSendType = fixedSendType and 8.inv()
                    }
                    if (fixedSendType > 0) enqueueUpload(
                        startId,
                        fileName,
                        fixedSendType,
                        address,
                        recId,
                        recorderModel,
                        recorderSerialNo,
                        receiveResult
                    )
                } else {
                    // Validity 0 gets the unknown-activation message; any other value that is not
                    // 1 gets the expired message.
                    if (deviceStatus.validity == 0)
                    // Устройство не активировано
                        AppUtils.sendServiceMessage(
                            this@UploadService,
                            getString(R.string.error, getString(R.string.activation_date_is_unknown))
                        )
                    else // Срок действия устройства истёк
                        AppUtils.sendServiceMessage(
                            this@UploadService,
                            getString(R.string.error, getString(R.string.secret_key_expired, recordFile.patientInfo.name))
                        )
                }
            }
        }
        // Closed here on every path except the two file-error returns, which close the cursor
        // themselves.
        cursor?.close()
    }

    /**
     * Holds a Handler.Callback weakly, so registering does not keep the client alive; once the
     * client is collected, dispatchMessage logs and returns false.
     */
    class WeakCallback(service: Handler.Callback, private val callbackId: Long) {
        private val callbackRef: WeakReference<Handler.Callback> = WeakReference(service)

        fun getCallbackId(): Long {
            return callbackId
        }

        fun dispatchMessage(msg: Message): Boolean {
            val c = callbackRef.get()
            return if (c != null) {
                c.handleMessage(msg)
            } else {
                Log.e(getTag(), "WeakCallback false")
                false
            }
        }
    }
}

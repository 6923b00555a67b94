/*
 * Robolectric tests of cloud ECG analysis through UploadService and CardiolyseApi against
 * AnalysisServerStandIn. The server's fields apiKey, malformed and hold steer its answers, and its
 * requests list logs each call. Each test imports a synthetic record with importRecord and starts
 * the upload with startUpload. It then polls with await, which idles the main looper, until the
 * record's sent column, the screen or the server log shows the expected end. Service messages are
 * collected in codes by a local broadcast receiver registered in setUp.
 */
package com.dalvevan.telecardian.client.views

import analysisserver.AnalysisServerStandIn
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalvevan.telecardian.client.R
import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile
import com.dalvevan.telecardian.client.controllers.cardiolyse.CardiolyseApi
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporter
import com.dalvevan.telecardian.client.controllers.service.UploadService
import com.dalvevan.telecardian.client.controllers.telecardian.DeviceValidDate
import com.dalvevan.telecardian.client.controllers.telecardian.TelecardianApi
import com.dalvevan.telecardian.client.models.PatientInfo
import com.dalvevan.telecardian.client.models.db.Archive
import com.dalvevan.telecardian.client.utils.Cancelable
import com.dalvevan.utils.ProgressCallback2
import io.ktor.client.features.ClientRequestException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.fakes.RoboMenuItem
import vendorserver.VendorServerStandIn
import java.io.File
import java.util.Date

/** Cloud ECG analysis against AnalysisServerStandIn: upload, polls, archive and the result screen. */
@RunWith(RobolectricTestRunner::class)
class CardiolyseTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: AnalysisServerStandIn
    /**
     * Holds the CODE extra of every SERVICE_MESSAGE broadcast, in arrival order; a missing extra
     * is stored as 0.
     */
    private val codes = ArrayList<Int>()

    @Before
    fun setUp() {
        server = AnalysisServerStandIn.start()
        VendorServerStandIn.down()
        ScreenTestSupport.bindDeviceService()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                codes.add(intent.getIntExtra("CODE", 0))
            }
        }, IntentFilter("SERVICE_MESSAGE"))
    }

    /** A 10.4 s three-lead record of a recorder with analyses paid, imported into the archive. */
    private fun importRecord(): Long {
        val file = File(app.cacheDir, "ann.bse")
        val out = BseRecordFile(app, file.path, 65280)
        out.setChannelCount(3)
        out.setSampleRate(250)
        out.setFlagT(true)
        out.setRecordTime(Date(1700000000000L))
        out.setPatientInfo(PatientInfo().apply { name = "Ann" })
        out.getAdditionalInfo().setRecorderModel("DC06000.40")
        out.getAdditionalInfo().setRecorderSerialNo("1234")
        // There are 2600 samples per channel at 250 Hz, so 2600 / 250 = 10.4 s. Each channel has a
        // value of 1000 at every 250th sample (0, 250, …, 2500), giving 11 spikes one second
        // apart, and the same array serves all three leads.
        val ch = IntArray(2600) { if (it % 250 == 0) 1000 else 0 }
        out.writeEcgSamples(listOf(ch, ch, ch), 0, 2600)
        // flush and close complete the file before the importer reads it.
        out.flush()
        out.close()
        // The paid-until dates lie 30 days ahead (86400000 ms per day × 30), so the saved recorder
        // status stays paid for the whole test.
        val paid = Date(System.currentTimeMillis() + 86400000L * 30)
        DeviceValidDate.saveRecorderStatusResult(app, "DC06000.40", "1234", TelecardianApi.RecorderStatusResult("", true, paid, paid, 0, 5))
        return ArchiveImporter.importFile(app, Uri.fromFile(file).toString(), false, 0)
    }

    /**
     * Builds and creates the service from the intent, then registers its binder so the app's
     * bindService calls connect to this very instance. Finally it delivers the start command with
     * start id 1.
     */
    private fun startUpload(intent: Intent): ServiceController<UploadService> {
        val service = Robolectric.buildService(UploadService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UploadService::class.java), service.get().onBind(intent))
        service.startCommand(0, 1)
        return service
    }

    private fun upload(id: Long) = startUpload(Intent(app, UploadService::class.java).putExtra("SEND_TYPE", 8)
        .putExtra("RECEIVE_PROCESSING_RESULT", true).putExtra("UPLOAD_RECS", longArrayOf(id)))

    /**
     * Reads the sent column of one archive record by id; the tests check its bits, and 0 means
     * none is set.
     */
    private fun sent(id: Long): Int = app.contentResolver.query(Archive.Records.CONTENT_URI, arrayOf("sent"), "_id=?", arrayOf("$id"), null)!!
        .use { it.moveToFirst(); it.getInt(0) }

    /**
     * Re-checks the condition every 20 ms for up to 90 s and idles the main looper in between, so
     * callbacks posted by the upload run. It fails with "timed out" once the deadline passes.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 90000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ScreenTestSupport.idle()
            Thread.sleep(20)
        }
    }

    private fun visibility(activity: CardiolyseActivity, id: Int) = activity.findViewById<View>(id).visibility

    /** From the viewer: uploaded, polled, stored in the archive and the record file, shown with its signal. */
    @Test
    fun analysisFromViewerStoredAndShown() {
        val id = importRecord()
        val viewer = Robolectric.buildActivity(RecViewActivity::class.java, Intent(app, RecViewActivity::class.java)
            .setData(Archive.Invs.CONTENT_URI).putExtra("REC_ID", id).putExtra("POSITION", 0)).setup().get()
        ScreenTestSupport.idle()
        viewer.onOptionsItemSelected(RoboMenuItem(R.id.action_cardiolyse))
        // The analysis menu item queues both a service start and the result screen. Robolectric
        // only records started services, so the UploadService start is picked from the queue and
        // run here.
        startUpload(generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == UploadService::class.java.name })
        val screen = Robolectric.buildActivity(CardiolyseActivity::class.java,
            ScreenTestSupport.nextStarted(viewer, CardiolyseActivity::class.java)).setup().get()
        assertEquals(View.VISIBLE, visibility(screen, R.id.uploadProgressLayout))
        // Waits until both bits of 0x808 are set in sent and the screen has switched to its data
        // layout.
        await { sent(id) and 0x808 == 0x808 && visibility(screen, R.id.dataLayout) == View.VISIBLE }
        assertEquals(View.GONE, visibility(screen, R.id.emptyView))
        assertEquals(View.VISIBLE, visibility(screen, R.id.data_view))
        val summary = CardiolyseApi.findProcessing(app, id).first!!.data
        // The 10.4 s record is expected back with a duration of "11", and each of the 3 signals
        // with 11 × its sample rate points, e.g. 2750 at 250 Hz.
        assertEquals("11", summary.duration)
        assertEquals(3, summary.signals!!.size)
        summary.signals!!.values.forEach { assertEquals(11 * it.sampleRate.toInt(), it.data!!.size) }
        // Exactly one ECG parameters row with detector_code 2 is stored for the record.
        assertEquals(1, app.contentResolver.query(Archive.EcgParameters.CONTENT_URI, null, "record_id=? AND detector_code=2", arrayOf("$id"), null)!!.use { it.count })
        assertEquals(4, server.requests.count { it.startsWith("GET /record/") })
    }

    /** A key the server refuses: status -3 reaches the service (code 1), nothing is polled, stored or marked sent. */
    @Test
    fun refusedKeyEndsUpload() {
        // A key other than the client's makes the server refuse the upload. The service then
        // broadcasts code 1, and the upload POST is the only request logged.
        server.apiKey = "other"
        val id = importRecord()
        upload(id)
        await { codes.contains(1) }
        assertEquals(listOf("POST /record/upload/ecg/async"), server.requests)
        assertEquals(0, sent(id))
        assertNull(CardiolyseApi.findProcessing(app, id).first)
    }

    /** A malformed result ends the polls; it is kept as it came and the screen shows no result. */
    @Test
    fun malformedResultShownEmpty() {
        // With malformed set, the test waits only for bit 0x800 of sent. findProcessing then
        // returns no parsed result, so a screen opened for that record shows its empty view.
        server.malformed = true
        val id = importRecord()
        upload(id)
        await { sent(id) and 0x800 != 0 }
        assertNull(CardiolyseApi.findProcessing(app, id).first)
        val screen = Robolectric.buildActivity(CardiolyseActivity::class.java,
            Intent(app, CardiolyseActivity::class.java).putExtra("REC_ID", id)).setup().get()
        assertEquals(View.VISIBLE, visibility(screen, R.id.emptyView))
    }

    /** Cancel while the result is still being made: the polls stop, nothing is stored. */
    @Test
    fun cancelDuringPolling() {
        // hold keeps the result pending, so polling goes on until the cancel.
        server.hold = true
        val id = importRecord()
        val service = upload(id)
        await { server.requests.any { it.startsWith("GET /record/") } }
        // The cancel arrives as a second start command, with start id 2, carrying CANCEL_UPLOAD.
        service.get().onStartCommand(Intent(app, UploadService::class.java).putExtra("CANCEL_UPLOAD", true), 0, 2)
        ScreenTestSupport.idle()
        // The request count right after the cancel is the baseline. 7 s of idling must add no poll
        // to it, and the record must stay unsent with nothing stored.
        val polls = server.requests.size
        val end = System.currentTimeMillis() + 7000
        while (System.currentTimeMillis() < end) {
            ScreenTestSupport.idle()
            Thread.sleep(50)
        }
        assertEquals(polls, server.requests.size)
        assertEquals(0, sent(id))
        assertNull(CardiolyseApi.findProcessing(app, id).first)
    }

    /** An empty file goes up whole (progress 0 %, no division by zero); the server refuses it. */
    @Test
    fun emptyFileRefused() {
        val progress = ArrayList<Int>()
        // Only reports with status 7 are kept, as their count argument; the other callbacks do
        // nothing.
        val api = CardiolyseApi(app, object : ProgressCallback2<Any?> {
            override fun setCancelable(cancelable: Cancelable) {}
            override fun getContext(): Context = app
            override fun onProgress(status: Int, count: Int, message: String?) {
                if (status == 7) progress.add(count)
            }
            override fun onResult(result: Any?) {}
            override fun onFinished() {}
        })
        val empty = File(app.cacheDir, "empty.edf").apply { writeBytes(ByteArray(0)) }
        // uploadEcg is a suspend function, so runBlocking runs it. The server's 400 answer
        // surfaces as ClientRequestException, and the single progress report before it is 0.
        val e = assertThrows(ClientRequestException::class.java) { runBlocking { api.uploadEcg(empty.path) } }
        assertEquals(400, e.response.status.value)
        assertEquals(listOf(0), progress)
    }
}

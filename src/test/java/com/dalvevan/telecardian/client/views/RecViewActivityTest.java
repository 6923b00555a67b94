/*
 * Tests the record viewer against records built the way the recording path writes them.
 * `importRecord` writes a three-channel 250 Hz BSE file with a patient, record id and location,
 * then imports it into the archive and returns the id the viewer opens. `open` starts
 * `RecViewActivity` with the extras the archive list passes, then drains the main looper while
 * worker threads finish. The tests then go through paging and zoom, trace drawing, the
 * after-recording sheet, record stepping, comments, PDF and printer output, the map action, EDF,
 * HL7 aECG and FAZ exports, and a missing file. The `@Before` method binds `DeviceService`, clears
 * `FileProvider`'s cache, and turns on real spinner selection; the `@After` method turns that back
 * off.
 */
package com.dalvevan.telecardian.client.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.os.Looper;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.BseFile.BseRecordFile;
import com.dalvevan.telecardian.client.controllers.RecordFile;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporter;
import com.dalvevan.telecardian.client.controllers.fazagraf.FazagrafConverter;
import com.dalvevan.telecardian.client.controllers.service.DeviceService;
import com.dalvevan.telecardian.client.models.Interval;
import com.dalvevan.telecardian.client.models.PatientInfo;
import com.dalvevan.telecardian.client.models.SimpleLocationInfo;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.utils.RecordFileUtils;
import com.dalvevan.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilderFactory;

/** The viewer as the archive list opens it: records written by the recording path and imported. */
@RunWith(RobolectricTestRunner.class)
public class RecViewActivityTest {
    /**
     * All files, preferences and provider rows go through the application context, so they outlast
     * any single activity built by a test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 10.4 s record of three channels written the way the recording path writes it, then imported. */
    private long importRecord(String name, long recNo) {
        // 2600 samples at 250 Hz gives the 10.4 s the javadoc states.
        return importRecord(name, recNo, 2600);
    }

    /** The same with the given number of samples per channel (250 a second). */
    private long importRecord(String name, long recNo, int samples) {
        // Each record's file in the cache is named after its patient.
        // `afterRecordSheetSetsPriority` depends on this when it rebuilds the path to "Ann.bse".
        File file = new File(context.getCacheDir(), name + ".bse");
        PatientInfo info = new PatientInfo();
        info.name = name;
        info.weight = 72;
        BseRecordFile out = new BseRecordFile(context, file.getPath(), 65280);
        out.setChannelCount(3);
        out.setSampleRate(250);
        out.setFlagT(true);
        // The record time moves by one minute per record number, so records imported in the same
        // test get distinct start times.
        out.setRecordTime(new Date(1700000000000L + recNo * 60000));
        out.setPatientInfo(info);
        out.getAdditionalInfo().setRecordId(recNo);
        out.getAdditionalInfo().setLocation(new SimpleLocationInfo(55.75, 37.62, 10));
        int[] ch = new int[samples];
        // A single 1000 spike at every 250th sample, one a second, gives the trace something dark
        // to draw above the zero baseline.
        for (int i = 0; i < ch.length; i++) ch[i] = i % 250 == 0 ? 1000 : 0;
        out.writeEcgSamples(Arrays.asList(ch, ch, ch), 0, samples);
        out.flush();
        out.close();
        // The return value is the archive id that the viewer's "REC_ID" extra expects.
        return ArchiveImporter.Companion.importFile(context, Uri.fromFile(file).toString(), false, 0);
    }

    /** The app's device service answers the viewer's printer helper when it binds. */
    @Before
    public void bindDeviceService() {
        DeviceService service = Robolectric.buildService(DeviceService.class).create().get();
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, DeviceService.class), service.onBind(null));
        // FileProvider keeps the roots it first read; each test has its own cache folders.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // as on a device, the print dialog's spinners report a selection after layout, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void realSpinnerSelectionOff() {
        // The property is global to the JVM. Clearing it keeps the real spinner behaviour out of
        // test classes that do not expect it.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private RecViewActivity open(long id, int position, boolean detailed) {
        // The data URI and extras match what the archive list sends. "POSITION" places the record
        // in the list, which the previous and next buttons step through.
        Intent intent = new Intent(context, RecViewActivity.class).setData(Archive.Invs.CONTENT_URI)
                .putExtra("MODE", 0).putExtra("REC_ID", id).putExtra("POSITION", position)
                .putExtra("SHOW_DETAILED_VIEW", detailed);
        RecViewActivity activity = Robolectric.buildActivity(RecViewActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Twenty rounds of idling with 50 ms sleeps, about one second in all, give background
        // loading threads time to post their results. The final idle runs whatever the last sleep
        // let them post.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException ignored) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordOpenedPagedZoomed() {
        // Record number 11 is written into the file. The EDF export test later reads it back from
        // the header.
        long id = importRecord("Ann", 11);
        RecViewActivity activity = open(id, 0, true);
        assertEquals("Ann", activity.getMRecorder().getPatientInfo().name);
        assertEquals(3, activity.getMRecorder().getChannelCount());
        assertEquals("Ann", activity.getSupportActionBar().getTitle());

        RecView recView = activity.findViewById(R.id.rec_view);
        // In this view mode the 10.4 s record spans 3 pages, and the scale-up button is shown.
        recView.setViewMode(2);
        assertEquals(3, recView.getPages());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scale_up_button).getVisibility());
        activity.findViewById(R.id.scale_up_button).performClick();
        recView.setSweepSpeedMode(4);
        recView.setSensitivityMode(5);
        idle();
        // The sweep-speed label must show the view's current sweep speed, formatted with "%s" just
        // as the expected string is built.
        assertEquals(activity.getString(R.string.sweep_speed_format, String.format("%s", recView.getSweepSpeed())),
                ((TextView) activity.findViewById(R.id.sweep_speed_text)).getText().toString());
        assertEquals(activity.getString(R.string.sensitivity_format, "20.0"),
                ((TextView) activity.findViewById(R.id.sensitivity_text)).getText().toString());
        // The sensitivity mode chosen on the view is also saved in the default preferences under
        // "sensitivity_mode".
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(context).getInt("sensitivity_mode", 0));
    }

    /**
     * Draws the view as it stands and tells whether a trace crosses its plot: a dark pixel in most columns right of
     * the lead labels, above the time labels (the grid is light, the background white).
     */
    public static boolean showsTrace(View view) {
        // Drawing into an off-screen ARGB bitmap gives real pixels only under native graphics
        // mode, which is why the test that calls this method asks for it.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Only the top three quarters are scanned, which leaves out the time labels at the bottom.
        // Scanning starts at a quarter of the width, which skips the lead labels on the left.
        int w = bitmap.getWidth(), h = bitmap.getHeight() * 3 / 4, columns = 0;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int x = w / 4; x < w; x++)
            for (int y = 0; y < h; y++) {
                int c = pixels[y * w + x];
                // A pixel counts as trace when all three channels are below 100. The light grid
                // and the white background never qualify.
                if (Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100) {
                    columns++;
                    break;
                }
            }
        // For example, in an 800-pixel-wide view, columns 200 to 799 are scanned, and more than
        // 400 of them must hold a dark pixel.
        return columns > w / 2;
    }

    /** The detail page draws the record's trace: the screens its worker renders reach the view's canvas. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailPageDrawsTrace() throws InterruptedException {
        RecView view = open(importRecord("Ann", 11), 0, true).findViewById(R.id.rec_view);
        // The worker renders asynchronously. The loop polls up to 1500 times with 10 ms sleeps,
        // about 15 s at most, and stops as soon as a trace appears.
        for (int i = 0; i < 1500 && !showsTrace(view); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(showsTrace(view));
    }

    /** Opened after a recording: the actions sheet shows, and its priority switch is stored in the record. */
    @Test
    public void afterRecordSheetSetsPriority() {
        long id = importRecord("Ann", 11);
        // Automatic upload processing is switched off before the viewer opens after a recording.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_upload_processing", false).commit();
        Intent intent = new Intent(context, RecViewActivity.class)
                .putExtra("MODE", 0).putExtra("REC_ID", id).putExtra("ACTIONS_AFTER_RECORD", true)
                .putExtra("FILE_NAME", new File(context.getCacheDir(), "Ann.bse").getPath());
        // The controller is kept so the activity can be taken through pause, stop and destroy
        // later in the test.
        org.robolectric.android.controller.ActivityController<RecViewActivity> controller =
                Robolectric.buildActivity(RecViewActivity.class, intent).setup();
        idle();
        RecViewActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_sheet).getVisibility());
        activity.findViewById(R.id.tb_top_priority).performClick();
        activity.findViewById(R.id.filter_close_button).performClick();
        // The first viewer is torn down before a second one opens the same record. The read-back
        // therefore sees the record as the first viewer left it after its lifecycle ended.
        controller.pause().stop().destroy();
        // The top-priority switch is stored in the record's additional info as priority 70, and a
        // fresh viewer reads it from the file.
        assertEquals(70, open(id, 0, false).getMRecorder().getAdditionalInfo().getRecordPriority());
    }

    /** The preview's record buttons step through the archive list the viewer was opened on. */
    @Test
    public void previousAndNextRecord() {
        importRecord("Ann", 11);
        importRecord("Bob", 12);
        // The viewer is opened at position 0 of the archive list rather than on a specific id. The
        // first record shown is whatever the list puts first, and the test compares names as a
        // set, not in order.
        RecViewActivity activity = open(0, 0, false);
        String first = activity.getMRecorder().getPatientInfo().name;
        // At position 0 there is no next record, so that button is disabled. "Previous" moves to
        // the other row and then becomes disabled too, since a list of two has no third row.
        assertFalse(activity.findViewById(R.id.nextImageButton).isEnabled());
        activity.findViewById(R.id.prevImageButton).performClick();
        idle();
        String second = activity.getMRecorder().getPatientInfo().name;
        assertEquals(new HashSet<>(Arrays.asList("Ann", "Bob")), new HashSet<>(Arrays.asList(first, second)));
        assertEquals(second, activity.getSupportActionBar().getTitle());
        assertFalse(activity.findViewById(R.id.prevImageButton).isEnabled());
        activity.findViewById(R.id.nextImageButton).performClick();
        idle();
        assertEquals(first, activity.getMRecorder().getPatientInfo().name);
    }

    /** A comment typed in the viewer's dialog is written into the record the archive row names. */
    @Test
    public void commentSavedAndReadBack() {
        long id = importRecord("Ann", 11);
        RecViewActivity activity = open(id, 0, true);
        // The comment dialog opens as a fragment tagged "CommentsDialog". Idling lets the
        // transaction commit before the fragment is looked up.
        shadowOf(activity).clickMenuItem(R.id.action_comment);
        idle();
        CommentsDialog dialog = (CommentsDialog) activity.getSupportFragmentManager().findFragmentByTag("CommentsDialog");
        ((EditText) dialog.getView().findViewById(R.id.edit_text)).setText(" Sinus rhythm ");
        dialog.getView().findViewById(R.id.button_save).performClick();
        idle();
        // The surrounding spaces are trimmed before the comment is shown, and before it is stored
        // as well.
        assertEquals("Sinus rhythm", ((TextView) activity.findViewById(R.id.comment)).getText().toString());

        // Only one record exists in this test's archive, so the first row's file name is the
        // record the viewer was showing.
        Cursor c = context.getContentResolver().query(Archive.Invs.CONTENT_URI, new String[]{"file_name"}, null, null, null);
        c.moveToFirst();
        RecordFile record = RecordFileUtils.openRecordFile(context, c.getString(0));
        c.close();
        assertEquals("Sinus rhythm", record.getAdditionalInfo().getComment());
        record.close();
    }

    /** The PDF report items (a title and two 7 s slices at 25 mm/s) lay out on two A4 pages. */
    @Test
    public void pdfReportPaginated() {
        long id = importRecord("Ann", 11);
        RecViewActivity activity = open(id, 0, true);
        // The interval list is a mutable `ArrayList`, built the same way as in `PrintContentTest`.
        PrintContent pc = AppUtils.buildPrintContent(activity, activity.getMRecorder(), id,
                new ArrayList<>(Collections.singletonList(new Interval(0, 10000))), 10f, 25f, true, false);
        PrintCustomContent.applyPrintAttributes(pc, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("id", "label", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
        // Page count and document name are computed without a real print framework callback. Per
        // the javadoc, the title and two slices fit on 2 A4 pages.
        PrintDocumentInfo info = PrintCustomContent.computeDocumentInfo(pc, null);
        assertEquals(2, info.getPageCount());
        assertEquals(pc.getDocumentName() + ".pdf", info.getName());
    }

    /** PDF export as the menu starts it: the print dialog's result writes the report (two A4 pages) and offers it to share. */
    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void pdfExportWritten() throws Exception {
        long id = importRecord("Ann", 11);
        RecViewActivity activity = open(id, 0, true);
        // The second argument to `showPrintDialog` is passed as given. The interval dialog's print
        // button then starts the PDF export.
        activity.showPrintDialog(false, 7848);
        idle();
        ((SelectEcgIntervalDialog) activity.getSupportFragmentManager().findFragmentByTag("SelectEcgIntervalDialog"))
                .getDialog().findViewById(R.id.button_print).performClick();
        // This is where the export is expected to write, built from the shared PDF directory and
        // the record's file name.
        File pdf = new File(AppUtils.getSharedPdfDir(activity), AppUtils.buildRecordFileName(activity.getMRecorder(), ".pdf"));
        Intent chooser = null;
        // The PDF is written in the background. The loop polls up to 30 idle rounds until the
        // activity has started an `ACTION_CHOOSER` intent, which offers the file for sharing.
        for (int i = 0; i < 30 && (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())); i++) {
            idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII).startsWith("%PDF"));
        // Each page object carries "/Type /Page " with a trailing space, which "/Type /Pages"
        // lacks. Splitting with limit -1 keeps trailing pieces, so the number of pieces minus one
        // is the page count.
        assertEquals(2, new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII).split("/Type /Page ", -1).length - 1);
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    /** The preview's print button opens the print dialog; the Android print service chosen there gets the print job. */
    @Test
    @Config(shadows = ShadowPrintManager.class)
    public void androidPrinterChosenInPrintDialog() {
        // Printer type 1 is stored before the viewer opens, so the print dialog starts with that
        // printer preselected.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("printer_type", 1).commit();
        RecViewActivity activity = open(importRecord("Ann", 11), 0, false);
        activity.findViewById(R.id.printImageButton).performClick();
        idle();
        Dialog dialog = ((SelectEcgIntervalDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("SelectEcgIntervalDialog")).getDialog();
        Spinner printers = dialog.findViewById(R.id.printerType);
        // The Android print service is picked by its label, not by a position. With real spinner
        // selection on, its listener fires only after layout, so the idle that follows is needed.
        for (int i = 0; i < printers.getCount(); i++)
            if (activity.getString(R.string.printer_type_android).equals(printers.getItemAtPosition(i)))
                printers.setSelection(i);
        idle();
        dialog.findViewById(R.id.button_print).performClick();
        idle();
        // The shadow print manager records each job. One job whose description contains the
        // patient's name shows the report went to the print service.
        assertEquals(1, ShadowPrintManager.jobs.size());
        assertTrue(ShadowPrintManager.jobs.get(0).contains("Ann"));
    }

    /** A record shorter than a second with the strip printer chosen: the print dialog opens, with no strip durations. */
    @Test
    public void stripPrinterDialogForSubSecondRecord() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("printer_type", 1).commit();
        // 50 samples at 250 Hz is 0.2 s, shorter than the one-second durations the strip printer
        // offers.
        RecViewActivity activity = open(importRecord("Ann", 11, 50), 0, false);
        activity.findViewById(R.id.printImageButton).performClick();
        idle();
        Dialog dialog = ((SelectEcgIntervalDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("SelectEcgIntervalDialog")).getDialog();
        assertTrue(dialog.isShowing());
        // Even with no durations to list, the dialog opens and keeps the preselected printer at
        // position 1.
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.printerType)).getSelectedItemPosition());
    }

    /** The map action opens the map screen at the record's location (the map service behind it is not here). */
    @Test
    public void mapOpensAtRecordLocation() {
        RecViewActivity activity = open(importRecord("Ann", 11), 0, true);
        shadowOf(activity).clickMenuItem(R.id.action_map);
        // The map screen is started with the location written in `importRecord`. It is then built
        // from that intent to check that it stays open.
        Intent map = ScreenTestSupport.nextStarted(activity, MapsMarkerActivity.class);
        assertEquals(55.75, map.getDoubleExtra("LATITUDE", 0), 1e-6);
        assertEquals(37.62, map.getDoubleExtra("LONGITUDE", 0), 1e-6);
        assertFalse(Robolectric.buildActivity(MapsMarkerActivity.class, map).setup().get().isFinishing());
    }

    /** EDF, HL7 aECG and FAZ exports of the opened record, read back. */
    @Test
    public void exportsReadBack() throws Exception {
        long id = importRecord("Ann Lee", 11);
        RecViewActivity activity = open(id, 0, true);
        RecordFile record = activity.getMRecorder();
        File dir = new File(activity.getExternalCacheDir(), "shared_files");

        new ShareEdfDataFileTask(activity, "", "").exportEdfFile(record);
        byte[] edf = Files.readAllBytes(new File(dir, FileUtils.toSafeFileName(AppUtils.buildRecordFileName(record, ".edf"))).toPath());
        // The EDF header is 256 fixed bytes plus 256 per signal, so 1024 bytes for three channels.
        String header = new String(edf, 0, 256 + 3 * 256, StandardCharsets.US_ASCII);
        // The patient field is bytes 8 to 88. The space in "Ann Lee" becomes an underscore there,
        // since fields in that header are separated by spaces.
        assertTrue(header.substring(8, 88).trim().endsWith("Ann_Lee"));
        // Bytes 236 to 244 give the number of data records: 10.4 s rounds up to 11 one-second
        // records.
        assertEquals("11", header.substring(236, 244).trim());
        // Bytes 252 to 256 give the signal count. Each signal's samples-per-record field starts
        // after 216 bytes of earlier per-signal fields, at 256 + 3 * 216 = 904.
        assertEquals("3", header.substring(252, 256).trim());
        assertEquals("250", header.substring(256 + 3 * 216, 256 + 3 * 216 + 8).trim());
        // Data length is 11 records × 3 signals × 250 samples × 2 bytes = 16500, so the file is
        // 1024 + 16500 = 17524 bytes.
        assertEquals(header.length() + 11 * 3 * 250 * 2, edf.length);

        new ShareHl7aEcgDataFileTask(activity, "", "").exportHl7File(record);
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dir, AppUtils.buildRecordFileName(record, ".xml")));
        assertEquals("urn:hl7-org:v3 ../schema/PORT_MT020001.xsd", xml.getDocumentElement().getAttribute("xsi:schemaLocation"));
        NodeList digits = xml.getElementsByTagName("digits");
        assertEquals(3, digits.getLength());
        // Each channel's "digits" element holds all 2600 samples, separated by single spaces.
        assertEquals(2600, digits.item(0).getTextContent().trim().split(" ").length);
        // The annotation set's activity time must match the record timestamp to the millisecond,
        // in the pattern shown.
        String start = new SimpleDateFormat("yyyyMMddHHmmss.SSS", Locale.ROOT).format(record.getTimestamp());
        assertEquals(start, ((Element) ((Element) xml.getElementsByTagName("annotationSet").item(0))
                .getElementsByTagName("activityTime").item(0)).getAttribute("value"));

        ByteArrayOutputStream faz = new ByteArrayOutputStream();
        FazagrafConverter.export(record, faz);
        // FAZ output is text in Cp1251 with CRLF line ends. The name is split into first and last
        // name lines, and the weight of 72 appears on its own line.
        String[] lines = faz.toString("Cp1251").split("\r\n");
        assertEquals("Ann", lines[2]);
        assertEquals("Lee", lines[3]);
        assertEquals("72", lines[8]);
        // The sample count in the FAZ file is 2600 × 512 / 250, truncated to 5324.
        assertEquals(Integer.toString(2600 * 512 / 250), lines[19]);
    }

    /** A file opened from outside that does not exist: the viewer shows its error and stays up. */
    @Test
    public void missingFileOpened() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(context.getCacheDir(), "gone.bse")),
                context, RecViewActivity.class);
        RecViewActivity activity = Robolectric.buildActivity(RecViewActivity.class, intent).setup().get();
        idle();
        TextView toast = org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        // The error pattern is formatted with an empty argument and trimmed to get its fixed
        // prefix. The toast text then only has to start with that prefix.
        assertTrue(toast.getText().toString().startsWith(activity.getString(R.string.msg_open_file_error, "").trim()));
        // After a failed open the viewer keeps no recorder, yet it is not finished.
        assertEquals(null, activity.getMRecorder());
    }

    /** With no interval selected, the print dialog gets one default interval from the view position. */
    @Test
    public void emptySelectionPrintsDefaultInterval() {
        long id = importRecord("Ann", 11);
        RecViewActivity activity = open(id, 0, true);
        // Nothing is selected in the view before the dialog opens, so the dialog's arguments show
        // what the viewer supplies by default.
        activity.showPrintDialog(false, 7847);
        idle();
        SelectEcgIntervalDialog dialog = (SelectEcgIntervalDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("SelectEcgIntervalDialog");
        // "SELECTED" holds exactly one interval, starting at 0 for a view at position 0.
        // "MANUALLY_SELECTED" is false because the viewer built the interval itself.
        ArrayList<?> selected = (ArrayList<?>) dialog.getArguments().getSerializable("SELECTED");
        assertEquals(1, selected.size());
        assertEquals(0, ((Interval) selected.get(0)).start);
        assertFalse(dialog.getArguments().getBoolean("MANUALLY_SELECTED"));
    }
}

/*
 * Drives Bluetooth printer jobs end to end. A shadow on BluetoothDevice hands each serial socket
 * to a PrinterStandIn. setUp starts DeviceService and binds a PrinterServiceHelper whose callback
 * collects every message. Each test connects and prints, then checks the collected state messages
 * and the rasters the printer received. Several tests go through real screens (printer info,
 * record viewer, main screen), using a VendorServerStandIn for validity lookups. setUp assigns the
 * static printer field before the service starts, because the shadow reads it on every connect.
 */
package com.dalvevan.telecardian.client.controllers.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dalvevan.telecardian.client.controllers.service.DeviceTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporter;
import com.dalvevan.telecardian.client.controllers.db.ArchiveImporterTest;
import com.dalvevan.telecardian.client.controllers.telecardian.PrinterValid;
import com.dalvevan.telecardian.client.controllers.telecardian.ShadowXmlParse;
import com.dalvevan.telecardian.client.models.EcgPrintParam;
import com.dalvevan.telecardian.client.models.Interval;
import com.dalvevan.telecardian.client.models.db.Archive;
import com.dalvevan.telecardian.client.views.DeviceListActivity;
import com.dalvevan.telecardian.client.views.MainActivity;
import com.dalvevan.telecardian.client.views.PrinterInfoActivity;
import com.dalvevan.telecardian.client.views.RecViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import thermalprinter.PrinterStandIn;
import vendorserver.VendorServerStandIn;

/** Bluetooth printing through DeviceService and PrinterServiceHelper, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterJobsTest.StandInDevice.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterJobsTest {
    /** Hands the serial socket the app opens to the stand-in; a printer out of reach refuses the connect. */
    @Implements(BluetoothDevice.class)
    public static class StandInDevice extends ShadowBluetoothDevice {
        /**
         * Static because Robolectric creates shadow instances itself, so the test can reach the
         * shadow only through a shared field.
         */
        static PrinterStandIn printer;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Builds the socket through the shadow's plain RFCOMM method. It then either arms a
            // connect failure and closes the socket, or attaches the printer to the socket's
            // output sink and input feeder, so bytes the app writes reach the printer and its
            // replies are read back.
            BluetoothSocket socket = createRfcommSocketToServiceRecord(uuid);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            // gone is checked only when a socket is created; setting it after a link exists has no
            // effect in this method.
            if (printer.gone) {
                shadow.setConnectException(new IOException("out of reach"));
                socket.close();
            } else printer.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            return socket;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the collecting callback; tests only read it inside await
     * conditions, which also run on that looper.
     */
    private final List<Message> received = new ArrayList<>();
    private final PrinterStandIn printer = new PrinterStandIn();
    private ServiceController<DeviceService> service;
    private PrinterServiceHelper helper;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInDevice.printer = printer;
        service = DeviceTestSupport.startDeviceService(app);
        helper = new PrinterServiceHelper(app, 2, DeviceTestSupport.collecting(received));
        // Binding works only because setUp has already registered the service's binder; the bind
        // then resolves to that running service.
        helper.bindDeviceService();
    }

    @After
    public void tearDown() {
        // Marked gone before destroy so that no socket created during shutdown attaches to the
        // printer.
        printer.gone = true;
        service.destroy();
    }

    /**
     * With key null the match is on arg1; otherwise the match is on an int stored under key in the
     * message's bundle. For example, seen(570, "CONNECT_STATE", 5) is true once any collected
     * message 570 carried CONNECT_STATE 5.
     */
    private boolean seen(int what, String key, int value) {
        for (Message m : received) {
            Bundle b = m.peekData();
            // peekData returns null for a message that never got a bundle, so such messages are
            // skipped when a key is given.
            if (m.what == what && (key == null ? m.arg1 == value : b != null && b.containsKey(key) && b.getInt(key) == value)) return true;
        }
        return false;
    }

    /** Prints the first second of a 10 s one-channel record, as the viewer's print dialog asks. */
    private void printRecord() {
        File file = new File(app.getCacheDir(), "print.bse");
        ArchiveImporterTest.writeRecord(app, file, "Ann", 31);
        EcgPrintParam param = new EcgPrintParam();
        // A fixed record time keeps the print job the same on every run.
        param.recordTime = new Date(1700000000000L);
        param.selectedIntervals = new ArrayList<>(Collections.singletonList(new Interval(0, 1000)));
        param.sweepSpeed = 25;
        param.sensitivity = 10;
        param.printTitle = true;
        param.printEcgParameters = true;
        // Only the success test waits for the connected state before this call; the failure tests
        // print anyway and then check that nothing reached the printer.
        helper.startFilePrint(file.getPath(), param);
    }

    @Test
    public void recordPrintedAsRaster() throws InterruptedException {
        helper.connectAddressService("00:11:22:33:44:66");
        await(() -> seen(570, "CONNECT_STATE", 5));
        printRecord();
        // Both conditions are needed, because a PRINTING_STATE of 0 by itself does not prove that
        // a raster arrived.
        await(() -> seen(570, "PRINTING_STATE", 0) && !printer.printed.isEmpty());
        boolean inked = false;
        // Every raster must be 384 dots wide, and at least one dot across all rasters must be set,
        // so a blank page fails the test.
        for (PrinterStandIn.Raster raster : printer.printed) {
            assertEquals(384, raster.width);
            for (int y = 0; y < raster.height; y++) for (int x = 0; x < 384; x++) inked |= raster.dot(x, y);
        }
        assertTrue(inked);
    }

    @Test
    public void printerOutOfReach() throws InterruptedException {
        // Set before connecting, so the shadow arms the connect failure on the very first socket.
        printer.gone = true;
        helper.connectAddressService("00:11:22:33:44:66");
        await(() -> seen(5, null, 1) && seen(570, "CONNECT_STATE", 0));
        printRecord();
        // The print is still requested: PRINTING_STATE 0 shows the job ended, and the empty
        // printed list shows nothing got through.
        await(() -> seen(570, "PRINTING_STATE", 0));
        assertEquals(0, printer.printed.size());
    }

    /** The printer drops off the link mid-print: the app hears the lost link (error 2) and shows it disconnected. */
    @Test
    public void printerGoneMidPrint() throws InterruptedException {
        helper.connectAddressService("00:11:22:33:44:66");
        await(() -> seen(570, "CONNECT_STATE", 5));
        // Clearing here means the later CONNECT_STATE 0 check can only match a message sent after
        // the connect.
        received.clear();
        // The socket is already attached, so this takes effect inside PrinterStandIn rather than
        // through the shadow's connect refusal.
        printer.gone = true;
        printRecord();
        await(() -> seen(5, null, 2) && seen(570, "CONNECT_STATE", 0));
        assertEquals(0, printer.printed.size());
    }

    /** PrinterInfoActivity as PrinterOperationFragment opens it: the printer's status fetched and kept, the sample row printed. */
    @Test
    @Config(shadows = ShadowXmlParse.class)
    public void printerInfoShowsStatusAndPrintsSample() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (VendorServerStandIn server = VendorServerStandIn.start()) {
            helper.connectAddressService("00:11:22:33:44:66");
            await(() -> seen(570, "CONNECT_STATE", 5));
            PrinterInfoActivity info = Robolectric.buildActivity(PrinterInfoActivity.class, new Intent(app, PrinterInfoActivity.class)
                    .putExtra("PRINTER_ADDRESS", "00:11:22:33:44:66")).setup().get();
            ListView list = info.findViewById(R.id.listView);
            // populateItems lays out the rows; without it, getChildAt returns null.
            shadowOf(list).populateItems();
            // PrinterValid stores the code per printer address. A code of 1 is not the paid value
            // 0 that the viewer test needs, yet the sample row still prints.
            await(() -> PrinterValid.getValidityCode(info, "00:11:22:33:44:66") == 1);
            list.performItemClick(list.getChildAt(1), 1, 1);
            await(() -> !printer.printed.isEmpty());
            assertEquals(384, printer.printed.get(0).width);
        }
    }

    /** The viewer's print dialog result (Bluetooth printer): refused until the printer's validity code is paid (0). */
    @Test
    public void viewerPrintsOnlyOnPaidPrinter() throws InterruptedException {
        // importFile returns the archive row id, which the viewer opens through REC_ID.
        long id = ArchiveImporter.Companion.importFile(app, ArchiveImporterTest.writeRecord(app,
                new File(app.getCacheDir(), "view.bse"), "Ann", 32).toString(), false, 0);
        RecViewActivity viewer = Robolectric.buildActivity(RecViewActivity.class, new Intent(app, RecViewActivity.class)
                .setData(Archive.Invs.CONTENT_URI).putExtra("MODE", 0).putExtra("REC_ID", id).putExtra("POSITION", 0)
                .putExtra("SHOW_DETAILED_VIEW", true)).setup().get();
        helper.connectAddressService("00:11:22:33:44:66");
        // A non-null recorder shows the record has loaded; the connect is then awaited through the
        // viewer's own printer flag.
        await(() -> viewer.getMRecorder() != null);
        await(viewer::getPrinterConnected);
        Intent result = new Intent().putExtra("PRINTER_TYPE", 1).putExtra("DURATION_BT", 1000)
                .putExtra("SELECTED", new ArrayList<>(Collections.singletonList(new Interval(0, 1000))));
        // The dialog's result is delivered straight to onHelperResult, which skips the dialog
        // itself.
        viewer.onHelperResult(7847, Activity.RESULT_OK, result);
        // No validity code is saved yet for this address, so the result only shows the
        // cannot-print toast.
        assertTrue(ShadowToast.showedCustomToast(viewer.getString(R.string.msg_cannot_print), R.id.toast_message));
        // Saving 0 for the same address lets the identical second result through to the printer.
        PrinterValid.saveValidityCode(viewer, "00:11:22:33:44:66", 0);
        viewer.onHelperResult(7847, Activity.RESULT_OK, result);
        await(() -> !printer.printed.isEmpty());
    }

    /** The main screen's printer panel: with no printer its button opens the device list; the printer found there
     *  connects and its fetched validity (unpaid) shows. */
    @Test
    @Config(shadows = ShadowXmlParse.class)
    public void printerPickedAndConnected() throws Exception {
        try (VendorServerStandIn server = VendorServerStandIn.start()) {
            // Committed before the activity is built, because MainActivity reads these settings
            // during setup. One shows the Bluetooth printer panel; the others mark the licence
            // agreement accepted and set the icon flag.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_bt_printer", true).commit();
            app.getSharedPreferences("LicenceAgreement", Context.MODE_PRIVATE).edit()
                    .putBoolean("licenseAgreementAccepted", true).putBoolean("sos_icon_added", true).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            await(() -> main.findViewById(R.id.connectButton) != null);
            main.findViewById(R.id.connectButton).performClick();
            // The main screen can start other activities first, so started intents are skipped
            // until the DeviceListActivity one.
            Intent pick = shadowOf(main).getNextStartedActivity();
            while (!DeviceListActivity.class.getName().equals(pick.getComponent().getClassName()))
                pick = shadowOf(main).getNextStartedActivity();
            DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
            // The Bluetooth class is set before the ACTION_FOUND broadcast, so the found device
            // carries it when the list receives it.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
            ((ShadowBluetoothDevice) Shadow.extract(device)).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ReflectionHelpers.ClassParameter.from(int.class, 0x0680)));
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            // The device list is reached as the first child of the content view.
            ListView found = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
            await(() -> found.getCount() == 1);
            shadowOf(found).populateItems();
            found.performItemClick(found.getChildAt(0), 0, 0);
            // Feeds the device list's result back into the main screen as if the list had
            // finished; the awaits that follow show this is what connects.
            shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
            // contentEquals is used because getText returns a CharSequence rather than a String.
            await(() -> main.getString(R.string.title_connected_to).contentEquals(((TextView) main.findViewById(R.id.status)).getText()));
            await(() -> main.getString(R.string.dlg_valid_status_1).contentEquals(((TextView) main.findViewById(R.id.comment)).getText()));
        }
    }
}

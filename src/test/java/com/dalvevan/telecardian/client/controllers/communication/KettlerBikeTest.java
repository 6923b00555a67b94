/*
 * Drives a KettlerCommunicator against the simulated bike that the preferences select.
 * connectAndStart stores a stepped protocol, connects, waits for parameters and the first bike
 * data, and returns the data processor the tests inspect. Work proceeds while the test sleeps, so
 * the tests poll with real sleeps while advancing the Robolectric clock. tearDown stops and
 * releases the communicator after each test.
 */
package com.dalvevan.telecardian.client.controllers.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.KettlerBikeDataProcessor;
import com.dalvevan.telecardian.client.controllers.bike.SteppedProtocolParamBuilder;
import com.dalvevan.telecardian.client.models.bike.BikeData;
import com.dalvevan.telecardian.client.models.bike.BloodPressureData;
import com.dalvevan.telecardian.client.views.bike.BikeAddBpDialog;
import com.dalvevan.telecardian.client.views.bike.BikeGraphView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A bike test run as RecorderCommunicatorManager starts it: KettlerCommunicator on the program's simulated bike. */
@RunWith(RobolectricTestRunner.class)
public class KettlerBikeTest {
    /**
     * Set by connectAndStart. It stays null if a test fails before creating it, which tearDown
     * checks.
     */
    private KettlerCommunicator communicator;

    /** Receives the blood-pressure dialog's result as BikeViewFragment does. */
    public static class BpTarget extends Fragment {
        /**
         * Extras of the last delivered result, null until the dialog reports back.
         */
        Bundle result;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            result = data.getExtras();
        }
    }

    /** Waits in real time while the bike's and the communicator's clocks (SystemClock) run. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 120 rounds, which is 30 s of real waiting and 60 s of simulated clock. The final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 120 && !done.getAsBoolean(); i++) {
            Thread.sleep(250);
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        }
        assertTrue(done.getAsBoolean());
    }

    private KettlerBikeDataProcessor connectAndStart() throws InterruptedException {
        // A stepped protocol from 50 to 100 in 3 steps with interval 120, serialised to JSON for
        // the bike_protocol preference.
        SteppedProtocolParamBuilder stepped = new SteppedProtocolParamBuilder();
        stepped.setStartPower(50);
        stepped.setEndPower(100);
        stepped.setSteps(3);
        stepped.setInterval(120);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the communicator created next reads these values.
        // bike_mock_device selects the simulated bike, and kind 3 is stored together with the
        // stepped JSON.
        prefs.edit().putBoolean("bike_mock_device", true).putInt("bike_protocol_kind", 3).putString("bike_protocol", stepped.toJson()).commit();

        communicator = new KettlerCommunicator(RuntimeEnvironment.getApplication(), prefs);
        communicator.setAddress("bike");
        communicator.connect();
        // Up to 40 rounds of 250 ms, 10 s in all, idling the main looper so the callbacks it posts
        // can run until parameters arrive.
        for (int i = 0; i < 40 && communicator.getParameters() == null; i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper();
        }
        // Streaming starts only once the connection has produced parameters. The processor is then
        // taken from the communicator, and the helper waits for the first BikeData.
        communicator.onStreamStart();
        KettlerBikeDataProcessor processor = (KettlerBikeDataProcessor) communicator.getDataProcessor();
        waitFor(() -> processor.getLastBikeData() != null);
        return processor;
    }

    @After
    public void tearDown() {
        if (communicator != null) {
            // stop comes before release, and both run even when a test fails.
            communicator.stop();
            communicator.release();
        }
    }

    @Test
    public void streamGoesOnAfterTheBikeAnswersError() throws InterruptedException {
        KettlerBikeDataProcessor processor = connectAndStart();
        // Three ERROR lines with CR LF endings, fed straight into the receive path.
        byte[] error = "ERROR\r\nERROR\r\nERROR\r\n".getBytes();
        communicator.onDataReceived(error, error.length);
        BikeData before = processor.getLastBikeData();
        // Compares by reference, so any newer BikeData object shows that data kept arriving after
        // the errors.
        waitFor(() -> processor.getLastBikeData() != before);
        // The communicator must still report state 1 afterwards.
        assertEquals(1, communicator.getState());
    }

    @Test
    public void testRunsWithBloodPressureAndRecovery() throws InterruptedException {
        KettlerBikeDataProcessor processor = connectAndStart();
        // After action 2, the run must reach step 1 with destination power 50, the start power set
        // in connectAndStart.
        communicator.onAction(2, null);
        waitFor(() -> processor.getLastBikeData().getStep() == 1 && processor.getLastBikeData().getDestPower() == 50);
        // The serial number and pulse are the values expected from the simulated bike.
        assertEquals("SDFB3024", communicator.getParameters().recorderInfo.getSerialNoStr());
        assertEquals(63, processor.getLastBikeData().getPulse());

        // A bare FragmentActivity hosts the dialog. commitNow attaches the target fragment
        // synchronously, so it exists before the dialog is pointed at it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BpTarget target = new BpTarget();
        host.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        BikeAddBpDialog dialog = new BikeAddBpDialog();
        dialog.setResultTarget(target);
        Bundle args = new Bundle();
        // TIME is the current sample count.
        args.putInt("TIME", processor.getSampleCount());
        args.putInt("REQUEST_CODE", 1);
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), "BikeAddBpDialog");
        // Idling lets the dialog's transaction run, so that getDialog returns its window.
        ShadowLooper.idleMainLooper();
        View view = dialog.getDialog().getWindow().getDecorView();
        ((EditText) view.findViewById(R.id.sysfield)).setText("130");
        ((EditText) view.findViewById(R.id.diasfield)).setText("85");
        // Submitting delivers the entered values to target.onActivityResult, which stores the
        // extras that action 6 receives next.
        view.findViewById(R.id.buttonSubmit).performClick();
        // Action 6 hands the dialog's bundle to the communicator, and the reading is expected to
        // appear in the processor's beats.
        communicator.onAction(6, target.result);
        List<BloodPressureData> bp = processor.getBeats();
        assertEquals(130, bp.get(0).getSysBp());
        // With a delta of 2, a sample count of 45000 expects 45 and accepts 43 to 47.
        assertEquals(processor.getSampleCount() / 1000, bp.get(0).getTime(), 2);

        int before = processor.getLastBikeData().getTime();
        // After action 3, the test waits until the bike time moves more than 2 past its earlier
        // value.
        communicator.onAction(3, null);
        waitFor(() -> processor.getLastBikeData().getTime() > before + 2);

        // The graph is drawn from the run's protocol, samples, readings and position into an
        // 800x400 bitmap. This part passes if drawing throws nothing.
        BikeGraphView graph = new BikeGraphView(host, null);
        graph.setDestPower(communicator.getParameters().bikeParameters.protocol);
        graph.setBikeData((List<BikeData>) processor.getBikeSamples());
        graph.setBpData(bp);
        graph.setPositionTime(processor.getSampleCount());
        graph.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 800, 400);
        graph.draw(new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)));
    }
}

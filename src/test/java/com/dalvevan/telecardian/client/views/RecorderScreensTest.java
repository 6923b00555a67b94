package com.dalvevan.telecardian.client.views;

import static com.dalvevan.telecardian.client.views.ScreenTestSupport.idle;
import static com.dalvevan.telecardian.client.views.ScreenTestSupport.nextStarted;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalvevan.telecardian.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The recorder screens open from the main screen's recorder panel and drawer (connecting is #6's). */
@RunWith(RobolectricTestRunner.class)
public class RecorderScreensTest {
    @Before
    public void setUp() {
        ScreenTestSupport.bindDeviceService();
        RuntimeEnvironment.getApplication().getSharedPreferences("LicenceAgreement", Context.MODE_PRIVATE).edit()
                .putBoolean("licenseAgreementAccepted", true).putBoolean("sos_icon_added", true).commit();
    }

    private static void opens(Class<? extends Activity> screen, Intent intent) {
        assertFalse(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
    }

    @Test
    public void recorderScreensOpenFromTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.action_button).performClick();
        opens(RecorderListActivity.class, nextStarted(main, RecorderListActivity.class));
        main.findViewById(R.id.info_block).performClick();
        opens(RecorderModeActivity.class, nextStarted(main, RecorderModeActivity.class));
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_operation_mode));
        opens(OperationModeSelectionActivity.class, nextStarted(main, OperationModeSelectionActivity.class));
    }
}

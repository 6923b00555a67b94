/*
 * Runs BikeProtocolBuilderActivity under Robolectric, driving it through intent extras, menu
 * actions and the protocol list dialog. The helpers start an activity, open the list dialog from a
 * menu id and fetch the pattern fragment in the builder container. Each helper idles the main
 * looper so posted fragment and dialog transactions have run before a test looks. Saved protocols
 * go to the "protocol_list" preference list, which a second activity in the same test reads back.
 */
package com.dalvevan.telecardian.client.views.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.controllers.bike.LinearProtocolParamBuilder;
import com.dalvevan.telecardian.client.models.bike.BikeLoadList;
import com.dalvevan.telecardian.client.utils.PreferenceBikeParameterList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** The load protocol builder as BikeOperationParamFragment starts it: build, save, list, load. */
@RunWith(RobolectricTestRunner.class)
public class BikeProtocolBuilderTest {

    private static BikeProtocolBuilderActivity start(int kind, String protocol) {
        // In these tests PROTOCOL_KIND 1 gives the constant, 2 the linear and 3 the stepped
        // pattern fragment. PROTOCOL_STRING carries that pattern's parameters as JSON.
        Intent intent = new Intent().putExtra("SUBMAX_PULSE", 140).putExtra("PROTOCOL_KIND", kind).putExtra("PROTOCOL_STRING", protocol);
        BikeProtocolBuilderActivity activity = Robolectric.buildActivity(BikeProtocolBuilderActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static DialogFragment openList(BikeProtocolBuilderActivity activity, int action) {
        activity.onOptionsItemSelected(new RoboMenuItem(action));
        ShadowLooper.idleMainLooper();
        // The dialog is found by tag, so this is null unless the idle above let the dialog's
        // show() commit.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BikeProtocolListDialog");
    }

    private static PatternFragment pattern(BikeProtocolBuilderActivity activity) {
        return (PatternFragment) activity.getSupportFragmentManager().findFragmentById(R.id.protocol_builder_container);
    }

    @Test
    public void steppedProtocolIsSavedListedAndLoaded() {
        BikeProtocolBuilderActivity activity = start(3, "{\"startPower\":50,\"endPower\":125,\"steps\":4,\"interval\":90}");
        assertTrue(pattern(activity) instanceof LoadSteppedPatternFragment);

        DialogFragment save = openList(activity, R.id.action_save);
        ((EditText) save.getDialog().findViewById(R.id.protocol_list_dialog_name_edit)).setText("ramp");
        save.getDialog().findViewById(R.id.protocol_list_dialog_save_button).performClick();
        ShadowLooper.idleMainLooper();
        // This reads the entry back from preferences rather than the activity, so it proves the
        // kind was stored.
        assertEquals(3, new PreferenceBikeParameterList(activity, "protocol_list").get("ramp").protocolKind);

        // This activity starts as a constant pattern, so a correct load must also switch the
        // fragment type.
        BikeProtocolBuilderActivity other = start(1, null);
        assertTrue(pattern(other) instanceof LoadConstantPatternFragment);
        ListView names = openList(other, R.id.action_load).getDialog().findViewById(R.id.protocol_list_dialog_names);
        assertEquals("ramp", names.getAdapter().getItem(0));
        names.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        BikeLoadList loads = pattern(other).getPattern().getLoadList();
        assertEquals(4, loads.size());
        // Four steps from 50 to 125 rise by (125 - 50) / 3 = 25 each. Step i has time (i + 1) *
        // 90, giving 90, 180, 270 and 360.
        int[] power = {50, 75, 100, 125};
        for (int i = 0; i < 4; i++) {
            assertEquals(90 * (i + 1), loads.get(i).time);
            assertEquals(power[i], loads.get(i).load);
        }
    }

    @Test
    public void aBadStepKeepsTheProtocol() {
        BikeProtocolBuilderActivity activity = start(3, "{\"startPower\":50,\"endPower\":125,\"steps\":4,\"interval\":90}");
        EditText start = pattern(activity).getView().findViewById(R.id.editStart);
        start.setText("10");
        assertTrue(pattern(activity).hasErrors());
        // Taking a protocol with errors must leave the activity open, so the entered protocol
        // stays for correction.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_take));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linearPatternTakesStartAndEndPowerFromTheirOwnFields() {
        // The JSON runs from high to low (100 to 50), and the edits set different values again, so
        // each getter can only match its own field.
        BikeProtocolBuilderActivity activity = start(2, "{\"startPower\":100,\"endPower\":50,\"durationMinutes\":10}");
        assertTrue(pattern(activity) instanceof LoadLinearPatternFragment);
        ((EditText) pattern(activity).getView().findViewById(R.id.editStart)).setText("150");
        ((EditText) pattern(activity).getView().findViewById(R.id.editEnd)).setText("75");

        assertFalse(pattern(activity).hasErrors());
        LinearProtocolParamBuilder linear = (LinearProtocolParamBuilder) pattern(activity).getPattern();
        assertEquals(150, linear.getStartPower());
        assertEquals(75, linear.getEndPower());
    }
}

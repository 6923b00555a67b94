/*
 * Drives the settings screens from the root SettingsActivity and checks that what they store is
 * used elsewhere. It covers the startup view read by the splash screen, autostart read by the boot
 * receiver, and a saved profile that is later applied back. Every screen is reached the way the
 * root reaches it: a preference click, then resolution through the manifest. DeviceService is
 * bound before each test so screens that bind it connect.
 */
package com.dalvevan.telecardian.client.views;

import static com.dalvevan.telecardian.client.views.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.dalvevan.telecardian.client.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Settings screens reached from the settings root, and profiles. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        ScreenTestSupport.bindDeviceService();
    }

    private static PreferenceFragmentCompat screen(AppCompatActivity activity) {
        // The preference fragment is the one hosted in the content view.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The root entry's intent, as the manifest routes it. */
    private static Intent openFromRoot(String key) {
        SettingsActivity root = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Clicking the root entry makes it start its screen. The started intent is then taken off
        // the queue.
        screen(root).findPreference(key).performClick();
        Intent intent = shadowOf(root).getNextStartedActivity();
        // The package manager resolves the intent as the manifest routes it. The copy gets that
        // class set explicitly, so buildActivity can build it.
        String target = root.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return new Intent(intent).setClassName(root, target);
    }

    @Test
    public void startupViewSettingIsReadByTheSplash() {
        SettingsActivity general = Robolectric.buildActivity(SettingsActivity.class, openFromRoot("settings_general")).setup().get();
        // Clicking the preference switches it on. The splash built next must open RecViewActivity
        // with MODE 1.
        screen(general).findPreference("show_view_on_startup").performClick();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(RecViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("MODE", 0));
    }

    /** Autostart set on the General screen: after boot the receiver opens the main screen. */
    @Test
    public void bootStartsMainScreenWhenAutostartSet() {
        SettingsActivity general = Robolectric.buildActivity(SettingsActivity.class, openFromRoot("settings_general")).setup().get();
        screen(general).findPreference("autostart_enable").performClick();

        // idle lets the boot broadcast reach its receiver. The main screen is then the next
        // activity started on the application.
        general.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(general.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedProfileIsAppliedBack() {
        Intent intent = openFromRoot("settings_profiles");
        assertEquals(ProfilesActivity.class.getName(), intent.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        // The preference is set to true before the profile is added, so the new profile stores
        // true.
        prefs.edit().putBoolean("auto_start_recording", true).commit();

        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class, intent).setup().get();
        profiles.onOptionsItemSelected(new RoboMenuItem(R.id.profile_add));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ListView list = profiles.findViewById(R.id.profile_list);
        // After the add there are 11 rows. The row picked below at index 10 is the profile just
        // added.
        assertEquals(11, list.getAdapter().getCount());

        // The preference is turned false, so only applying the profile can make it true again.
        prefs.edit().putBoolean("auto_start_recording", false).commit();
        list.performItemClick(null, 10, 10);
        profiles.findViewById(R.id.profile_button).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the apply is confirmed, the screen finishes and the preference is back to the true
        // the profile stored.
        assertTrue(profiles.isFinishing());
        assertTrue(prefs.getBoolean("auto_start_recording", false));
    }
}

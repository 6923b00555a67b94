/*
 * Gives the screen tests a shared set-up: DeviceService created with Robolectric and registered,
 * so the screens' bindService calls get its binder. It also gives ways to run the main looper, to
 * pick out the intent a screen started, and to collect edit fields from a view tree. The intent
 * lookup takes intents off the activity's started-activity queue, so each one can be found only
 * once.
 */
package com.dalvevan.telecardian.client.views;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvevan.telecardian.client.controllers.service.DeviceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

/** What the screen tests share: the app's DeviceService bound as the screens bind it, and view lookups. */
final class ScreenTestSupport {
    private ScreenTestSupport() {
    }

    /** The screens bind DeviceService; Robolectric hands them the real service's binder. */
    static DeviceService bindDeviceService() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService runs the service's create step, so its binder is ready to hand out.
        DeviceService service = Robolectric.setupService(DeviceService.class);
        // The binder is registered for DeviceService's component name. Any bindService for that
        // name then connects to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class), service.onBind(null));
        return service;
    }

    static void idle() {
        // This runs main-looper work that falls due within the next 1000 ms of the looper's clock.
        ShadowLooper.idleMainLooper(Duration.ofSeconds(1).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Lets background loaders run a little, then runs the main looper. */
    static void pause() {
        try {
            // The 100 ms sleep is real time for background threads; the looper clock does not move
            // during it.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The next activity the given one started whose class is the wanted one (others it started are skipped). */
    static Intent nextStarted(Activity from, Class<?> wanted) {
        Intent intent;
        // Each call takes the next intent off the queue. Intents skipped here are gone for later
        // calls.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && wanted.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        // The queue ran out with no intent for the wanted class.
        throw new AssertionError(wanted.getSimpleName() + " not started");
    }

    /** Edit fields of a view tree in layout order. */
    static void editTexts(View view, List<EditText> out) {
        // The walk is depth-first and visits children in index order, so fields are appended in
        // layout order to the caller's list.
        if (view instanceof EditText)
            out.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                editTexts(((ViewGroup) view).getChildAt(i), out);
    }
}

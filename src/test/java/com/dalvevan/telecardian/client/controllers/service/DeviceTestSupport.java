/*
 * Starts DeviceService under Robolectric and registers its binder with the application's shadow,
 * so any bindService call for that component receives it. It also gives tests a callback that
 * stores copies of incoming messages, and polls the main looper until a condition holds. Call
 * startDeviceService before any helper binds, because the binder has to be registered first.
 */
package com.dalvevan.telecardian.client.controllers.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.function.BooleanSupplier;

/** What the device tests share: DeviceService bound as the screens bind it, a collecting callback, waiting. */
final class DeviceTestSupport {
    private DeviceTestSupport() {
    }

    /** Creates DeviceService and hands its binder to every bindService, as Android would. */
    static ServiceController<DeviceService> startDeviceService(Application app) {
        ServiceController<DeviceService> service = Robolectric.buildService(DeviceService.class).create();
        // onBind(null) runs once here, so every later bind receives this same binder object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class),
                service.get().onBind(null));
        return service;
    }

    /** A helper callback that keeps a copy of each message the service sends. */
    static DeviceServiceHelper.HelperCallback collecting(List<Message> received) {
        return new DeviceServiceHelper.HelperCallback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The copy matters because Android recycles a dispatched Message after
                // handleMessage returns, which would clear the fields of a kept original.
                received.add(Message.obtain(msg));
                return true;
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
            }
        };
    }

    /** Runs the main looper until condition holds, 15 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of about 10 ms each make the 15 s limit. idle runs only tasks that are
        // already due and does not move the looper clock. The sleep gives the service's own
        // threads real time to work.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}

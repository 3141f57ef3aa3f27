package com.valviria.mxrental.mobilexpressrentallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lanlazo.paprika.transfer.BaseTask;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.lab.LabServer;
import stubs.transfer.TransferRelay;

/**
 * What the job tests share: the stand-ins on free loopback ports with the app's settings pointed
 * at them, the program started from its launcher, and the walk from one screen to the next.
 */
final class Jobs {
    static LabServer lab;
    static TransferRelay relay;

    private Jobs() {
    }

    /** Starts the lab server and the transfer relay on free ports and points the settings at them. */
    static void startServers() throws Exception {
        lab = LabServer.start(0, 0);
        relay = TransferRelay.start(0);
        CommonUtils.DeviceMxProBaseUrl = "http://127.0.0.1:" + lab.port() + "/";
        BaseTask.setApiServerUrl("http://127.0.0.1:" + relay.port());
    }

    static void stopServers() throws Exception {
        if (lab != null) lab.stop();
        if (relay != null) relay.stop();
        lab = null;
        relay = null;
    }

    /** Starts the program from its launcher, as the device does, and returns the home screen it reaches. */
    static StandardMainActivity home() {
        Application app = RuntimeEnvironment.getApplication();
        // Install-time permissions of a target-22 app.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        MobileXpressLibMainActivity launcher = Robolectric.buildActivity(MobileXpressLibMainActivity.class).setup().get();
        return next(launcher, StandardMainActivity.class);
    }

    /** Builds the screen that {@code from} started last, checking it is a {@code type}. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a result back to the screen that asked for it. */
    static void reply(Activity to, Activity from) {
        shadowOf(to).receiveResult(from.getIntent(),
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Runs the main looper until the condition holds (background work and server calls finish meanwhile). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }
}

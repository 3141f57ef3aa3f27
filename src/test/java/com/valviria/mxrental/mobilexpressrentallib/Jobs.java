package com.valviria.mxrental.mobilexpressrentallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlazo.paprika.transfer.BaseTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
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

    /** Puts an empty media store in place of the device's. */
    static void mediaStore() {
        Media.photos.clear();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** Types into the screen's text field. */
    static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Button n (1 to 5) of the button bar in the container. */
    static View bar(Activity screen, int container, int n) {
        return ((ViewGroup) ((ViewGroup) screen.findViewById(container)).getChildAt(0)).getChildAt(n);
    }

    /** A real JPEG of one colour, as a camera or the gallery leaves it. */
    static void jpeg(File file, int width, int height, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * The device's media store: the photos it lists to the gallery screen, and the scan the
     * platform asks of it when a file:// Uri goes to the camera (the file keeps its own Uri).
     */
    public static class Media extends ContentProvider {
        static final List<File> photos = new ArrayList<File>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (int i = 0; i < photos.size(); i++) cursor.addRow(new Object[] {i + 1, photos.get(i).getAbsolutePath()});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

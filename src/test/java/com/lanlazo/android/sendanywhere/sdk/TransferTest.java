/*
 * Runs SendTask and ReceiveTask end to end under Robolectric against a local TransferRelay stub,
 * checking the notices each task reports and the received bytes. setUp starts the relay on a free
 * port and points BaseTask's API URL at it before Task.init; tearDown stops it. Notices collects
 * every state/detailedState pair a task reports, and pump lets main-looper work run and gives
 * background threads time. Each test waits with a bounded pump loop for the key or the end notice,
 * then asserts.
 */
package com.lanlazo.android.sendanywhere.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanlazo.paprika.transfer.BaseTask;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.transfer.TransferRelay;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private TransferRelay relay;

    /** Every notice a task gave, as "state/detailedState", and the data of the last one. */
    private static final class Notices implements Task.OnTaskListener {
        final List<String> seen = new ArrayList<String>();
        Object key;

        @Override
        public void onNotify(int state, int detailedState, Object obj) {
            seen.add(state + "/" + detailedState);
            // The data of the 10/2571 notice is kept as the key that a ReceiveTask is later given.
            if (state == 10 && detailedState == 2571) {
                key = obj;
            }
        }

        /**
         * Any notice with state 1 counts as the end of the task.
         */
        boolean finished() {
            for (String s : seen) {
                if (s.startsWith("1/")) return true;
            }
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the relay take a free port, and the API URL is built from the port it got.
        relay = TransferRelay.start(0);
        BaseTask.setApiServerUrl("http://127.0.0.1:" + relay.port());
        Task.init("test-api-key");
    }

    @After
    public void tearDown() throws Exception {
        relay.stop();
    }

    private static void pump(long ms) throws InterruptedException {
        // Runs queued main-looper work first, then sleeps so background transfer threads can
        // progress.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
    }

    private File receiveDir() throws Exception {
        File dir = tmp.newFolder("received");
        // Makes StatFs report space for this folder under Robolectric.
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        return dir;
    }

    @Test
    public void filesSentUnderAKeyArriveByteIdentical() throws Exception {
        byte[] photo = new byte[300000];
        // Fixed seed, so every run sends the same bytes.
        new Random(7).nextBytes(photo);
        File a = tmp.newFile("photo.jpg");
        File b = tmp.newFile("order.json");
        Files.write(a.toPath(), photo);
        Files.write(b.toPath(), "{\"a\":1}".getBytes("UTF-8"));

        Notices sent = new Notices();
        SendTask send = new SendTask(context, new File[] { a, b });
        send.setOnTaskListener(sent);
        send.start();
        // Waits at most about 1000 pumps for the key before moving on.
        for (int i = 0; i < 1000 && sent.key == null; i++) pump(10);

        File dir = receiveDir();
        Notices received = new Notices();
        ReceiveTask recv = new ReceiveTask(context, (String) sent.key, dir);
        recv.setOnTaskListener(received);
        recv.start();
        // Both sides must report an end, or the loop gives up after 3000 pumps.
        for (int i = 0; i < 3000 && !(sent.finished() && received.finished()); i++) pump(10);

        assertTrue(sent.seen.toString(), sent.seen.contains("1/257"));
        assertTrue(received.seen.toString(), received.seen.contains("1/257"));
        assertArrayEquals(photo, Files.readAllBytes(new File(dir, "photo.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(dir, "order.json").toPath()));
    }

    @Test
    public void aKeyNeverMadeEndsInInvalidKey() throws Exception {
        Notices received = new Notices();
        // A key the relay never handed out.
        ReceiveTask recv = new ReceiveTask(context, "123456", receiveDir());
        recv.setOnTaskListener(received);
        recv.start();
        for (int i = 0; i < 1000 && !received.finished(); i++) pump(10);

        List<String> errors = new ArrayList<String>();
        for (String s : received.seen) {
            // Keeps only state 2 and state 1 notices in order, and expects exactly 2/532 followed
            // by 1/259.
            if (s.startsWith("2/") || s.startsWith("1/")) errors.add(s);
        }
        assertEquals("[2/532, 1/259]", errors.toString());
    }

    @Test
    public void aCancelWhileTheServerFailsEndsInCancel() throws Exception {
        // Cancelled after the key, while the relay is gone: the session never got a state.
        Notices sent = new Notices();
        SendTask send = new SendTask(context, new File[] { tmp.newFile("photo.jpg") });
        send.setOnTaskListener(sent);
        send.start();
        for (int i = 0; i < 1000 && sent.key == null; i++) pump(10);
        // The relay is stopped after the key arrived, so the cancel happens while server calls
        // fail.
        relay.stop();
        pump(1000);
        send.cancel();
        for (int i = 0; i < 500 && !sent.finished(); i++) pump(10);
        assertTrue(sent.seen.toString(), sent.seen.contains("1/258"));

        // Cancelled before the server was ever reached: no key is given out.
        int port;
        // The socket is closed at once, leaving a port with nothing listening on it.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        BaseTask.setApiServerUrl("http://127.0.0.1:" + port);
        sent = new Notices();
        send = new SendTask(context, new File[] { tmp.newFile("order.json") });
        send.setOnTaskListener(sent);
        send.start();
        pump(1000);
        send.cancel();
        for (int i = 0; i < 500 && !sent.finished(); i++) pump(10);
        // The whole notice list: only 10/2570 and the cancel end 1/258, with no 10/2571 key
        // notice.
        assertEquals("[10/2570, 1/258]", sent.seen.toString());
    }
}

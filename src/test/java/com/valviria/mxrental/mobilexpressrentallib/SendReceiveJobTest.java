/*
 * Drives the app's screens under Robolectric against servers started by Jobs, checking photo and
 * order transfers from start to finish. Each test writes real JPEGs to external storage with
 * photo(), reaches screens from the home activity through popup(), prints() and the numbered
 * button bar, and then polls with Jobs.waitFor until a message, grid count or key text settles.
 * Keys shown on a sending screen are read back and typed into a receiving one. relay() stands in
 * for a sender whose steps the test controls. Servers start before each test and stop after it.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanlazo.android.sendanywhere.sdk.ReceiveTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Sending photos and orders under a key through the transfer relay, and receiving them by the key shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendReceiveJobTest {

    /**
     * Starts the servers before the media store is set up, so each test begins with both in place.
     */
    @Before
    public void setUp() throws Exception {
        Jobs.startServers();
        Jobs.mediaStore();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the servers after each test, including failed ones, so the next test's setUp
        // starts them again.
        Jobs.stopServers();
    }

    /**
     * Checks that two gallery photos sent under the shown key reach the wallet byte for byte. It
     * also checks that both sides report success and that a made-up key is refused.
     */
    @Test
    public void photosSentFromTheGalleryArriveInTheWalletByTheShownKey() throws Exception {
        File first = photo("DCIM/Camera/first.jpg", Color.RED);
        File second = photo("DCIM/Camera/second.jpg", Color.BLUE);
        StandardMainActivity home = Jobs.home();
        Dialog sendDialog = sendFromGallery(home, 2);

        popup(home, R.string.action_my_wallet);
        PhotoGalleryReceivePhotos wallet = Jobs.next(home, PhotoGalleryReceivePhotos.class);
        TextView message = (TextView) wallet.findViewById(R.id.textViewPhotoGalleryReceivePhotosMessage);
        ((EditText) wallet.findViewById(R.id.editTextPhotoGalleryReceivePhotosKey)).setText(shownKey(sendDialog));
        wallet.findViewById(R.id.buttonPhotoGalleryReceivePhotosReceive).performClick();
        // The receive runs in the background, so the test polls the message instead of asserting
        // right after the click.
        Jobs.waitFor(() -> message.getText().toString().equals("Files received successfully."));

        // The wallet's folder comes from the intent extra that opened it, so the files are checked
        // where the screen itself stores them.
        File walletFolder = new File(wallet.getIntent().getStringExtra("mySendAnyWhereFolderPath"));
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(new File(walletFolder, "first.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(walletFolder, "second.jpg").toPath()));
        assertEquals(2, ((GridView) wallet.findViewById(R.id.gridViewPhotoGalleryReceivePhotos)).getAdapter().getCount());
        TextView sent = (TextView) sendDialog.findViewById(R.id.textViewSendAnyWhereSendDialogMessage);
        // The sender's dialog is checked only after the receive, since it can report success only
        // once the receiver has taken the files.
        Jobs.waitFor(() -> sent.getText().toString().equals("Files sent successfully."));

        ((EditText) wallet.findViewById(R.id.editTextPhotoGalleryReceivePhotosKey)).setText("12345");
        // With "12345" typed in place of a real key, the same button must end in the "1203 -
        // Invalid Key!" message.
        wallet.findViewById(R.id.buttonPhotoGalleryReceivePhotosReceive).performClick();
        Jobs.waitFor(() -> message.getText().toString().equals("1203 - Invalid Key!"));
    }

    /**
     * Checks that the print screen's receive dialog moves both sent photos into PhotoPrintSrc,
     * lists them in the order JSON and leaves SendAnyWhereTemp empty. A wrong key must end in a
     * 1201 message.
     */
    @Test
    public void thePrintScreenReceivesEveryPhotoByTheShownKeyIntoItsList() throws Exception {
        File first = photo("DCIM/Camera/first.jpg", Color.RED);
        File second = photo("DCIM/Camera/second.jpg", Color.BLUE);
        StandardMainActivity home = Jobs.home();
        Dialog sendDialog = sendFromGallery(home, 2);

        NewStudioModePhotoPrintActivity prints = prints(home);
        button(prints, 3).performClick();
        Dialog receiveDialog = ShadowDialog.getLatestDialog();
        ((EditText) receiveDialog.findViewById(R.id.editTextSendAnyWhereSendDialogCode)).setText(shownKey(sendDialog));
        receiveDialog.findViewById(R.id.buttonSendAnyWhereSendDialogDone).performClick();
        GridView list = (GridView) prints.findViewById(R.id.gridViewNewStudioModePhotoPrintsNewList);
        TextView message = (TextView) receiveDialog.findViewById(R.id.textViewSendAnyWhereSendDialogMessage);
        // Stops waiting on either outcome: a filled list, or a message starting with "120" such as
        // "1201" or "1203". That way an error fails the assertions below at once instead of timing
        // out.
        Jobs.waitFor(() -> list.getAdapter().getCount() > 0 || message.getText().toString().startsWith("120"));

        assertEquals("Files received successfully.", message.getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        File[] moved = Jobs.external(CommonUtils.AppFolderName + "/PhotoPrintSrc").listFiles();
        assertEquals(2, moved.length);
        File[] printList = Jobs.external(CommonUtils.AppFolderName + "/photoprints").listFiles((dir, name) -> name.endsWith("OrderColJson.txt"));
        // Only the first file ending in OrderColJson.txt is read. Its entries 000 and 001 must
        // name the moved files by absolute path.
        JSONObject printed = new JSONObject(new String(Files.readAllBytes(printList[0].toPath()), "UTF-8"));
        List<String> listed = Arrays.asList(printed.getString("PhotoPrintImageFilePathName000"), printed.getString("PhotoPrintImageFilePathName001"));
        List<byte[]> sent = Arrays.asList(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));
        List<byte[]> received = new ArrayList<byte[]>();
        for (File file : moved) {
            // A moved file must be named like DgPhotoPrint20240101120000.jpg: the prefix, exactly
            // 14 digits, then .jpg.
            assertTrue(file.getName(), file.getName().matches("DgPhotoPrint\\d{14}\\.jpg"));
            assertTrue(file + " in " + listed, listed.contains(file.getAbsolutePath()));
            received.add(Files.readAllBytes(file.toPath()));
        }
        // listFiles gives no fixed order, so either pairing of sent and received bytes is
        // accepted.
        assertTrue(Arrays.equals(sent.get(0), received.get(0)) && Arrays.equals(sent.get(1), received.get(1))
                || Arrays.equals(sent.get(0), received.get(1)) && Arrays.equals(sent.get(1), received.get(0)));
        // The temp folder must be emptied once the files have been moved into PhotoPrintSrc.
        assertEquals(0, Jobs.external(CommonUtils.AppFolderName + "/SendAnyWhereTemp").list().length);

        // A wrong key ends in the code's error.
        button(prints, 3).performClick();
        Dialog wrongKeyDialog = ShadowDialog.getLatestDialog();
        ((EditText) wrongKeyDialog.findViewById(R.id.editTextSendAnyWhereSendDialogCode)).setText("12345");
        wrongKeyDialog.findViewById(R.id.buttonSendAnyWhereSendDialogDone).performClick();
        TextView wrongKeyMessage = (TextView) wrongKeyDialog.findViewById(R.id.textViewSendAnyWhereSendDialogMessage);
        Jobs.waitFor(() -> wrongKeyMessage.getText().toString().equals("1201 - Error in procsess of receiving files."));
    }

    /**
     * Checks that closing the receive dialog mid-transfer cancels it: the later upload still
     * succeeds at the relay, but nothing reaches the print list.
     */
    @Test
    public void closingThePrintScreenReceiveDialogCancelsTheTransfer() throws Exception {
        // A sender that offers a file under a key, waits for the receiver, and uploads only after the dialog was closed.
        byte[] bytes = "not yet sent".getBytes("UTF-8");
        // Creates a relay key for one 12-byte file ("not yet sent" is 12 UTF-8 bytes), valid for
        // 30 of the relay's timeout units.
        String key = new JSONObject(relay("/key/create", "{\"timeout\":30,\"file\":[{\"name\":\"late.jpg\",\"size\":" + bytes.length + "}]}")).getString("key");
        NewStudioModePhotoPrintActivity prints = prints(Jobs.home());
        button(prints, 3).performClick();
        Dialog receiveDialog = ShadowDialog.getLatestDialog();
        View receive = receiveDialog.findViewById(R.id.buttonSendAnyWhereSendDialogDone);
        ((EditText) receiveDialog.findViewById(R.id.editTextSendAnyWhereSendDialogCode)).setText(
                "" + key.charAt(1) + key.charAt(0) + key.charAt(3) + key.charAt(2) + key.charAt(5) + key.charAt(4));
        receive.performClick();
        // Moving the relay's session to "transfer" lets the receiver go on while no bytes have
        // been uploaded yet.
        relay("/send", "{\"key\":\"" + key + "\",\"state\":\"transfer\"}");
        // The test waits until the button's tag reads "10". The second click then falls while the
        // receive is still waiting for data, which is the moment the cancel has to cover.
        Jobs.waitFor(() -> receive.getTag().equals("10"));
        receive.performClick();

        // The file is uploaded to the relay's slot 0 for this key only after the dialog was
        // closed. This checks that the late bytes no longer reach the screen.
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:" + Jobs.relay.port() + "/relay/" + key + "/0").openConnection();
        upload.setRequestMethod("PUT");
        upload.setDoOutput(true);
        upload.getOutputStream().write(bytes);
        assertEquals(200, upload.getResponseCode());
        relay("/send", "{\"key\":\"" + key + "\",\"state\":\"complete\"}");
        TextView message = (TextView) receiveDialog.findViewById(R.id.textViewSendAnyWhereSendDialogMessage);
        // Matching on the prefix "Files" lets the wait end on any final message. The next
        // assertion then shows which one arrived.
        Jobs.waitFor(() -> message.getText().toString().startsWith("Files"));
        assertEquals("Files receiving cancelled.", message.getText().toString());
        assertEquals(0, ((GridView) prints.findViewById(R.id.gridViewNewStudioModePhotoPrintsNewList)).getAdapter().getCount());
    }

    /**
     * Checks that ordering without a profile first requires a valid minimal profile, and that the
     * order is then sent directly under a shown code. A receiver built from the SDK must then get
     * the order JSON and a zip holding the photo.
     */
    @Test
    public void anOrderIsSentDirectOnceAProfileIsRegisteredAndTheStoreReceivesItByTheShownKey() throws Exception {
        photo("DCIM/Camera/first.jpg", Color.RED);
        StandardMainActivity home = Jobs.home();
        NewStudioModePhotoPrintActivity prints = prints(home);
        button(prints, 2).performClick();
        PhotoGallery gallery = Jobs.next(prints, PhotoGallery.class);
        GridView grid = (GridView) gallery.findViewById(R.id.gridViewPhotogallery);
        Jobs.waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        button(gallery, 5).performClick();
        // The photo is picked in the gallery and confirmed with the bar's fifth button before
        // Jobs.reply links the gallery back to the print screen.
        Jobs.reply(prints, gallery);

        // No profile yet: Send leads to the minimal profile, which refuses a bad email.
        sendOrder(prints);
        NewUserActivityMinimal profile = Jobs.next(prints, NewUserActivityMinimal.class);
        ((EditText) profile.findViewById(R.id.editTextNewUserMinimalName)).setText("Anna");
        ((EditText) profile.findViewById(R.id.editTextNewUserMinimalEmail)).setText("anna.example.com");
        ((EditText) profile.findViewById(R.id.editTextNewUserMinimalMobile)).setText("5550100");
        profile.findViewById(R.id.buttonNewUserMinimalDone).performClick();
        // An email without "@" keeps the profile screen open and shows a toast starting with
        // "5301".
        assertFalse(profile.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("5301"));
        ((EditText) profile.findViewById(R.id.editTextNewUserMinimalEmail)).setText("anna@example.com");
        profile.findViewById(R.id.buttonNewUserMinimalDone).performClick();
        assertTrue(profile.isFinishing());
        Jobs.reply(prints, profile);

        sendOrder(prints);
        SendDirectOrderToXM send = Jobs.next(prints, SendDirectOrderToXM.class);
        TextView code = (TextView) send.findViewById(R.id.textViewSendDirectOrderCode);
        // The code text starts empty and is filled in the background, so its length is polled.
        Jobs.waitFor(() -> code.getText().length() > 0);

        // The store's receiver takes the key back out of the order the code shows it in.
        String shown = code.getText().toString();
        // Reads the shown code's characters in the order 2, 4, 0, 5, 1, 3, so "abcdef" gives the
        // key "ceafbd".
        String key = "" + shown.charAt(2) + shown.charAt(4) + shown.charAt(0) + shown.charAt(5) + shown.charAt(1) + shown.charAt(3);
        File store = Jobs.external("store");
        store.mkdirs();
        // The SDK receiver runs in the send screen's context, so the download lands in the store
        // folder. Each callback is logged as "state/detail" for the waits below.
        ReceiveTask receive = new ReceiveTask(send, key, store);
        List<String> notices = new ArrayList<String>();
        receive.setOnTaskListener((state, detail, data) -> notices.add(state + "/" + detail));
        receive.start();
        TextView message = (TextView) send.findViewById(R.id.textViewSendDirectOrderMessage);
        // Waits for a notice with state 1 and for the screen's final message. That message is
        // either the success text or a 40xx code, so a send error also ends the wait.
        Jobs.waitFor(() -> notices.toString().contains("1/") && message.getText().toString().matches("Order files.*|40\\d\\d.*"));
        assertTrue(notices.toString(), notices.contains("1/257"));
        assertEquals("Order files sent successfully.", message.getText().toString());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Order files sent successfully.", shadowOf(done).getMessage().toString());

        File[] received = store.listFiles();
        // Sorting by path puts "X.complete" before "X.zip" because 'c' comes before 'z'. This
        // fixes which index holds the JSON and which the archive.
        Arrays.sort(received);
        assertEquals(2, received.length);
        String order = received[0].getName().replace(".complete", "");
        // An order number must start with "83-", and end with four digits and two uppercase hex
        // digits, as in "83-A-1234-0F".
        assertTrue(order, order.matches("83-.*-\\d{4}-[0-9A-F]{2}"));
        assertEquals(order + ".zip", received[1].getName());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(received[0].toPath()), "UTF-8"));
        assertEquals(order, json.getString("OrderNumber"));
        assertEquals("anna@example.com", json.getJSONObject("Billing").getString("Email"));
        List<String> entries = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(received[1])) {
            for (ZipEntry entry : Collections.list(zip.entries())) entries.add(new File(entry.getName()).getName());
        }
        Collections.sort(entries);
        String sizeId = json.getString("PhotoPrintDisSizeId000");
        // Entries are compared by base name after sorting. "001-…jpg" comes before
        // "OrderColJson.txt" because '0' sorts before 'O'.
        assertEquals(Arrays.asList("001-" + sizeId + "-001.jpg", "OrderColJson.txt"), entries);

        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the dialog's click handler has started the next activity
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent homeAgain = shadowOf(send).getNextStartedActivity();
        assertEquals(StandardMainActivity.class.getName(), homeAgain.getComponent().getClassName());
        // The confirm button must return to the home screen with jumpToNextActivity set to "1".
        assertEquals("1", homeAgain.getStringExtra("jumpToNextActivity"));
    }

    /**
     * Checks that a camera shot still reaches the media scanner when the send screen is recreated
     * between starting the camera and getting its result.
     */
    @Test
    public void aPhotoTakenWhileTheSendScreenIsRecreatedJoinsTheGallery() throws Exception {
        StandardMainActivity home = Jobs.home();
        popup(home, R.string.action_send_photos);
        ActivityController<PhotoGallerySendPhotos> send = Robolectric.buildActivity(PhotoGallerySendPhotos.class,
                shadowOf(home).getNextStartedActivity()).setup();
        button(send.get(), 3).performClick();
        Intent camera = shadowOf(send.get()).getNextStartedActivity();
        // Recreating after the camera intent is captured means the result arrives at a new
        // instance. That instance must still know the output path.
        send.recreate();
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The JPEG is written only after recreation, at the path the camera intent asked for, as a
        // camera app would do.
        Jobs.jpeg(shot, 640, 480, Color.GREEN);
        shadowOf(send.get()).callOnActivityResult(1001, Activity.RESULT_OK, null);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shot.getPath()));
    }

    /** The print screen's Order button, then "Send photos". */
    private static void sendOrder(NewStudioModePhotoPrintActivity prints) {
        // The fifth bar button opens an alert list, and item 0 is taken as the send choice.
        button(prints, 5).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** Send photos from the home popup: picks the first n photos of the gallery and sends them; returns the send dialog once it shows the key. */
    private static Dialog sendFromGallery(StandardMainActivity home, int n) {
        popup(home, R.string.action_send_photos);
        PhotoGallerySendPhotos send = Jobs.next(home, PhotoGallerySendPhotos.class);
        GridView grid = (GridView) send.findViewById(R.id.gridViewPhotogallery);
        // Waits until the grid shows every photo added through photo(), so the indexes clicked
        // below exist.
        Jobs.waitFor(() -> grid.getChildCount() == Jobs.Media.photos.size());
        for (int i = 0; i < n; i++) grid.getChildAt(i).performClick();
        button(send, 5).performClick();
        Dialog sendDialog = ShadowDialog.getLatestDialog();
        // The dialog shows the key only once the relay has issued it, so an empty code means the
        // send has not started yet.
        Jobs.waitFor(() -> shownKey(sendDialog).length() > 0);
        return sendDialog;
    }

    private static String shownKey(Dialog sendDialog) {
        // Reads the key from the send dialog's code text, so the tests use whatever the relay
        // issued.
        return ((TextView) sendDialog.findViewById(R.id.textViewSendAnyWhereSendDialogCode)).getText().toString();
    }

    /** The print screen, from the home screen's first product button. */
    private static NewStudioModePhotoPrintActivity prints(StandardMainActivity home) {
        ((LinearLayout) home.findViewById(R.id.linearLayoutButtonsTop)).getChildAt(0).performClick();
        // The first child of the top button row opens the print screen, which Jobs.next returns as
        // a running activity.
        return Jobs.next(home, NewStudioModePhotoPrintActivity.class);
    }

    /** A call of the transfer relay's API, as a sender makes it; returns the reply. */
    private static String relay(String path, String json) throws Exception {
        // Calling setDoOutput makes HttpURLConnection send a POST. getInputStream throws on an
        // error status, so a refused relay call fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Jobs.relay.port() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** A real JPEG on external storage, listed in the media store. */
    private static File photo(String path, int color) throws Exception {
        // The file is placed under external storage and filled with a 640 by 480 JPEG of one
        // colour, so each photo's bytes differ by colour.
        File file = Jobs.external(path);
        Jobs.jpeg(file, 640, 480, color);
        // Registering the file with Jobs.Media.photos is what lets the gallery grids list it and
        // lets sendFromGallery count it.
        Jobs.Media.photos.add(file);
        return file;
    }

    /** Opens the home screen's popup and taps the item titled by the string. */
    private static void popup(StandardMainActivity home, int title) {
        home.findViewById(R.id.imageButtonMXSettings).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // Titles are matched against the resolved string, so the order of the popup items does
            // not matter.
            if (item.getTitle().equals(home.getString(title))) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        // Reached only when no item's title matches, and names the missing title.
        throw new AssertionError("no popup item " + home.getString(title));
    }

    /** The n-th button (1 to 5) of a screen's button bar. */
    private static View button(Activity screen, int n) {
        // Returns the child at index n of the fragment parent row.
        return ((LinearLayout) screen.findViewById(R.id.linearLayoutFragmentParent)).getChildAt(n);
    }
}

/*
 * Tests that an order left in the app's zip folder is sent again. leavePendingOrder writes an
 * order zip and its .complete JSON there. Each test then opens the pending list from the home
 * screen, picks the row and signs in. Jobs starts the servers before each test and stops them
 * after, and Jobs.lab gives the FTP root and the notices received, which the asserts read. The
 * first test checks the upload, the notice, the order-status entry and that the list and home
 * button empty out; the others check where a shop order lands and that a refused sign-in keeps
 * everything in place.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Resend a pending order: home's pending button, the pending list, sign in, FTP upload, notice and status entry. */
@RunWith(RobolectricTestRunner.class)
public class PendingOrderJobTest {

    /**
     * Written as both OrderNumber and LabOrderNumber in the .complete file and used as the base
     * name of the zip and .complete files, so the uploads and leftovers are found by it.
     */
    static final String ORDER = "83-2345-0001-3F";

    @Before
    public void setUp() throws Exception {
        // Every test starts the servers here and tearDown stops them, so each start is paired with
        // a stop.
        Jobs.startServers();
    }

    @After
    public void tearDown() throws Exception {
        Jobs.stopServers();
    }

    @Test
    public void pendingOrderIsSentAgainFromHome() throws Exception {
        // DeliveryType 1 with store S100: the lab-delivery case, whose upload the asserts below
        // look for under labftp/Orders.
        byte[] zip = leavePendingOrder("1", "S100");
        StandardMainActivity home = Jobs.home();
        // Visible with one order pending; the end of the test checks it is GONE once none is.
        assertEquals(View.VISIBLE, home.findViewById(R.id.buttonMXPendingOrder).getVisibility());

        home.findViewById(R.id.buttonMXPendingOrder).performClick();
        PendingOrderListActivity list = Jobs.next(home, PendingOrderListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.listViewPendingOrderList);
        assertEquals(1, rows.getAdapter().getCount());
        // The row's text begins with the order number that leavePendingOrder wrote.
        assertTrue(rows.getAdapter().getItem(0).toString().startsWith(ORDER));
        shadowOf(rows).performItemClick(0);

        PendingOrderSignInActivity signIn = signIn(list, "anna-pass");

        // A lab-delivery order lands in labftp/Orders, in a folder named after the user's e-mail.
        File sent = new File(Jobs.lab.ftpRoot(), "labftp/Orders/anna@example.com");
        // The uploaded zip must be byte for byte the file that was left pending.
        assertArrayEquals(zip, Files.readAllBytes(new File(sent, ORDER + ".zip").toPath()));
        JSONObject complete = new JSONObject(new String(Files.readAllBytes(new File(sent, ORDER + ".complete").toPath()), StandardCharsets.UTF_8));
        assertEquals("anna@example.com", complete.getString("UserEmailId"));
        assertEquals(1, Jobs.lab.notices().size());
        // Exactly one notice, equal to the uploaded .complete file; both sides are parsed and
        // printed through JSONObject so only their JSON content is compared.
        assertEquals(complete.toString(), new JSONObject(Jobs.lab.notices().get(0)).toString());
        assertEquals("Order Uploaded Successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(signIn.isFinishing());
        // Both pending files are gone from the zip folder after the upload.
        assertFalse(zipFolder(ORDER + ".zip").exists());
        assertFalse(zipFolder(ORDER + ".complete").exists());

        // The order-status list gains one entry, whose store name, Uri and city are those of S100
        // from the .complete file's Store object.
        ArrayList<CommonUtils.OrderItemforStatus> status = new CommonUtils().ReadOrderStatusJsonFile(home);
        assertEquals(1, status.size());
        assertEquals(ORDER, status.get(0).OrderId);
        assertEquals("Central Photo Store", status.get(0).Store.StoreName);
        assertEquals(storeUri("S100"), status.get(0).Store.Uri);
        assertEquals("Pune", status.get(0).Store.City);

        // Once the sign-in screen's result reaches the list, the list's adapter holds no rows.
        Jobs.reply(list, signIn);
        assertEquals(0, rows.getAdapter().getCount());
        list.onBackPressed();
        // The same for the home screen: with nothing pending, its button is hidden.
        Jobs.reply(home, list);
        assertEquals(View.GONE, home.findViewById(R.id.buttonMXPendingOrder).getVisibility());
    }

    /** A collect-at-shop order (DeliveryType 3) goes to the FTP of the store chosen for it, not the lab's. */
    @Test
    public void collectAtShopOrderGoesToItsStoreFtp() throws Exception {
        // DeliveryType 3 with store S200.
        byte[] zip = leavePendingOrder("3", "S200");
        signIn(openList(), "anna-pass");

        // The zip lands under s200ftp/Shop in the user's e-mail folder.
        assertArrayEquals(zip, Files.readAllBytes(new File(Jobs.lab.ftpRoot(), "s200ftp/Shop/anna@example.com/" + ORDER + ".zip").toPath()));
        // labftp/Orders was never created, so nothing went to the lab's account.
        assertFalse(new File(Jobs.lab.ftpRoot(), "labftp/Orders").exists());
    }

    /** A refused sign-in uploads nothing and leaves the order pending, ready to try again. */
    @Test
    public void wrongPasswordLeavesTheOrderPending() throws Exception {
        leavePendingOrder("1", "S100");
        PendingOrderSignInActivity signIn = signIn(openList(), "wrong-pass");
        TextView info = (TextView) signIn.findViewById(R.id.textViewPendingOrderSignInInformation);

        // The refusal is shown and the screen stays open for another try.
        assertEquals("Error : Wrong e-mail or password.", info.getText().toString());
        assertFalse(signIn.isFinishing());
        // Both files stay where they were, no notice is sent and no status entry is written.
        assertTrue(zipFolder(ORDER + ".zip").exists());
        assertTrue(zipFolder(ORDER + ".complete").exists());
        assertEquals(0, Jobs.lab.notices().size());
        assertEquals(0, new CommonUtils().ReadOrderStatusJsonFile(signIn).size());
    }

    /** Home's pending button, then the first pending order in the list. */
    private static PendingOrderListActivity openList() {
        StandardMainActivity home = Jobs.home();
        home.findViewById(R.id.buttonMXPendingOrder).performClick();
        PendingOrderListActivity list = Jobs.next(home, PendingOrderListActivity.class);
        // Always clicks row 0, so with several pending orders it opens the first.
        shadowOf((ListView) list.findViewById(R.id.listViewPendingOrderList)).performItemClick(0);
        return list;
    }

    /** Signs in on the order's screen and waits until it is done: closed, or its controls back for another try. */
    private static PendingOrderSignInActivity signIn(PendingOrderListActivity list, String password) {
        // The sign-in screen that the list started for the clicked row.
        PendingOrderSignInActivity signIn = Jobs.next(list, PendingOrderSignInActivity.class);
        ((EditText) signIn.findViewById(R.id.editTextPendingOrderSignInUserName)).setText("anna@example.com");
        ((EditText) signIn.findViewById(R.id.editTextPendingOrderSignInPassword)).setText(password);
        View done = signIn.findViewById(R.id.buttonPendingOrderSignInDone);
        done.performClick();
        Jobs.waitFor(() -> signIn.isFinishing() || done.isEnabled());
        return signIn;
    }

    /**
     * zipFolder("") gives the zip folder itself; any other name gives a file inside it.
     */
    static File zipFolder(String name) {
        return Jobs.external(CommonUtils.AppFolderName + "/zip/" + name);
    }

    static String storeUri(String id) {
        // The same Uri that the status entry stores, built from the lab server's port on the local
        // host.
        return "http://127.0.0.1:" + Jobs.lab.port() + "/stores/" + id;
    }

    /** A store as the stand-in lists it in the sign-in reply's StoreList (its detail by Uri). */
    static JSONObject store(String id) throws Exception {
        // The \A delimiter makes the first token the whole reply; the store is the first object of
        // its StoreDetails array.
        try (InputStream in = new URL(storeUri(id)).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next()).getJSONArray("StoreDetails").getJSONObject(0);
        }
    }

    /**
     * What an upload that failed leaves in the zip folder, written as PaymentWebviewActivity writes it:
     * the order zip and the .complete file (the data JSON with the sign-in reply's profile, the order's
     * totals, and the Store, user and payment keys added before the upload). Returns the zip's bytes.
     */
    static byte[] leavePendingOrder(String deliveryType, String storeId) throws Exception {
        // mkdirs makes the folder when it does not exist yet.
        File folder = zipFolder("");
        folder.mkdirs();
        File zip = new File(folder, ORDER + ".zip");
        // A single small entry under a print-style name is enough; the test compares the zip's
        // bytes whole and never reads the entry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("001-4x6-001.jpg"));
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
            out.closeEntry();
        }

        // Starts from the app's bundled profile asset and sets the fields the resend reads.
        JSONObject dj = new JSONObject(CommonUtils.readFileFromAssets("AppData/profile.json", RuntimeEnvironment.getApplication()));
        dj.put("DefaultLabID", "S100");
        // Both S100 and S200 are listed, whichever store the order uses.
        dj.put("StoreList", new JSONArray().put(store("S100")).put(store("S200")));
        dj.put("DeliveryType", deliveryType);
        dj.put("CategoryTextId", "PrintSizeOptions");
        dj.put("TotalFiles", "1");
        dj.put("TotalCopies", "2");
        dj.put("TotalOrderPrice", "30.00");
        dj.put("OrderNumber", ORDER);
        dj.put("LabOrderNumber", ORDER);
        dj.put("OrderDate", "25-03-14-10:20:30");

        // The order's store goes through the app's json2Store and is copied key by key into the
        // Store object that the status entry is later read from.
        Store s = CommonUtils.json2Store(store(storeId));
        JSONObject storeJson = new JSONObject();
        storeJson.put("StoreAddress", s.getAddress1());
        storeJson.put("StoreState", s.getStateName());
        storeJson.put("StoreStateId", s.getState());
        storeJson.put("StoreTelephone", s.getPhone());
        storeJson.put("StoreUri", s.getUri());
        storeJson.put("StoreZip", s.getZip());
        storeJson.put("StoreName", s.getName());
        storeJson.put("StoreCountryId", s.getCountry());
        storeJson.put("StoreCountry", s.getCountryName());
        storeJson.put("StoreCity", s.getCity());
        storeJson.put("StoreId", s.getId());
        dj.put("Store", storeJson);
        dj.put("StoreSrNo", s.getId());
        dj.put("UserEmailId", "anna@example.com");
        dj.put("Email", "anna@example.com");
        dj.put("Password", "");
        JSONObject shipping = new JSONObject().put("Name", "Anna Berg").put("Address", "12 Hill Road").put("City", "Pune").put("PinCode", "411001");
        dj.put("ShippingDetails", shipping);
        // The same address is stored under both keys.
        dj.put("Shipping", shipping);
        dj.put("PaymentMethod", new JSONObject().put("CodeCaptionValue", "K3X9QZ").put("CodeCaption", "COD Code")
                .put("AmountToPay", "30.00").put("Code", "COD").put("AmountToPayDB", "30.00"));
        try (FileOutputStream out = new FileOutputStream(new File(folder, ORDER + ".complete"))) {
            out.write(dj.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Read back from disk so the caller compares against the exact bytes written.
        return Files.readAllBytes(zip.toPath());
    }
}

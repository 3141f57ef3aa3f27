/*
 * End-to-end tests of ordering prints. Each test opens the print screen from home, adds photos
 * through a camera intent or the gallery, signs in as Anna, picks delivery on the store locator,
 * chooses a payment option and waits for the upload. It then reads the FTP folder, the lab's
 * notices and the order-status file. The helpers prints, camera, signIn, pay and uploaded are
 * called in that order along this path, while bar, row and pick drive the screens' buttons,
 * dialogs and popup menus. Other tests build single screens straight from intents the flow
 * started, to reach the crop, edit, store-list, payment-option and delivery-address screens.
 * Static CommonUtils settings that a test changes, the base URL and the camera type, are set back
 * inside that test.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 1: order photo prints from the lab, from the home screen to the upload, and the other ways into it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintOrderJobTest {

    @Before
    public void setUp() throws Exception {
        Jobs.startServers();
        // Jobs.mediaStore runs after the servers start; the gallery test later adds its photo
        // through Jobs.Media.photos.
        Jobs.mediaStore();
    }

    @After
    public void tearDown() throws Exception {
        Jobs.stopServers();
    }

    @Test
    public void twoPhotosOrderedAtAShopAreUploadedWithTheirSizesAndCopies() throws Exception {
        StandardMainActivity home = Jobs.home();
        NewStudioModePhotoPrintActivity prints = prints(home);
        camera(prints, 1600, 1200);

        // The second photo comes from the gallery.
        File beach = Jobs.external("DCIM/Camera/beach.jpg");
        // Portrait 1200x1600, unlike the landscape camera photo, so the 5x7 crop below keeps the
        // full height.
        Jobs.jpeg(beach, 1200, 1600, 0xff336699);
        Jobs.Media.photos.add(beach);
        // Button 2 of the bottom bar opens the gallery; the wait for one grid cell means the added
        // photo is listed.
        bar(prints, 2).performClick();
        PhotoGallery gallery = Jobs.next(prints, PhotoGallery.class);
        GridView grid = (GridView) gallery.findViewById(R.id.gridViewPhotogallery);
        Jobs.waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        // Button 5 confirms the choice, and Jobs.reply hands the gallery's result back to the
        // print screen.
        bar(gallery, 5).performClick();
        Jobs.reply(prints, gallery);
        GridView printList = (GridView) prints.findViewById(R.id.gridViewNewStudioModePhotoPrintsNewList);
        // The camera photo is first and the gallery photo second, which is why the next step taps
        // child 1.
        Jobs.waitFor(() -> printList.getChildCount() == 2);

        // It is printed 5x7, three copies.
        printList.getChildAt(1).performClick();
        NewStudioModePhotoPrintEditActivity edit = Jobs.next(prints, NewStudioModePhotoPrintEditActivity.class);
        // Button 3 opens the size list and button 4 the copies list, each a dialog confirmed by
        // its Apply button; button 5 returns the edit.
        bar(edit, 3).performClick();
        row(ShadowDialog.getLatestDialog(), "5x7").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogApply).performClick();
        bar(edit, 4).performClick();
        row(ShadowDialog.getLatestDialog(), "3").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogApply).performClick();
        bar(edit, 5).performClick();
        Jobs.reply(prints, edit);

        StoreLocatorActivity locator = signIn(prints);
        Properties saved = new Properties();
        // The preferences are an XML properties file in the app's private files, read here with
        // Properties.loadFromXML.
        try (InputStream in = new FileInputStream(locator.getFileStreamPath("MobileXpressPreferences.xml"))) {
            saved.loadFromXML(in);
        }
        assertEquals("anna@example.com", saved.getProperty("UserName"));
        assertEquals("Anna Berg", saved.getProperty("UserProfileName"));

        // Collect at a shop found by its city, looked at on the map.
        View atShop = Jobs.bar(locator, R.id.frameLayoutContainerTop, 3);
        // Top-bar button 3 is collect at a shop; it must be on screen before it is clicked.
        assertTrue(atShop.isShown());
        atShop.performClick();
        ((EditText) locator.findViewById(R.id.editTextStoreLocatorAddress)).setText("Pune");
        locator.findViewById(R.id.buttonStoreLocatorFind).performClick();
        GridView stores = (GridView) locator.findViewById(R.id.gridViewStoreLocatorStoreList);
        // Searching for Pune lists one store, whose map icon opens the map with that store as the
        // serializable extra.
        Jobs.waitFor(() -> stores.getChildCount() == 1);
        stores.getChildAt(0).findViewById(R.id.imageViewStoreItemGotoMap).performClick();
        StoreMapActivity map = Jobs.next(locator, StoreMapActivity.class);
        assertEquals("Central Photo Store", ((Store) map.getIntent().getSerializableExtra("store")).getName());
        map.findViewById(R.id.buttonStoreMapBack).performClick();
        // Button 5 confirms the shop and moves on to the order summary.
        bar(locator, 5).performClick();

        PhotoprintsMyOrder myOrder = Jobs.next(locator, PhotoprintsMyOrder.class);
        // Option 1 leads to the COD panel used below.
        PaymentWebviewActivity payment = pay(myOrder, 1);
        // Each line gives size, copies and price: one 4x6 at Rs.10, and three 5x7 at Rs.20 each
        // for Rs.60, so the total is 10 + 60 = Rs.70.
        assertEquals("1. 4x6 x 1   Rs.10.00\n2. 5x7 x 3   Rs.60.00\n", Jobs.text(myOrder, R.id.textViewPhotoprintsMyOrderLines));
        assertEquals("Total   Rs.70.00", Jobs.text(myOrder, R.id.textViewPhotoprintsMyOrderTotal));
        assertTrue(Jobs.text(payment, R.id.textViewCODDesc).contains("5550101"));
        payment.findViewById(R.id.buttonCOD).performClick();
        // uploaded waits for the first notice and returns the intent that the closing dialog
        // starts.
        Intent back = uploaded(payment, 1);
        assertEquals(StandardMainActivity.class.getName(), back.getComponent().getClassName());
        // The dialog leads back to the home screen with jumpToNextActivity set to "1".
        assertEquals("1", back.getStringExtra("jumpToNextActivity"));

        // The shop's FTP account got the order: the prints named by number, size and copies, and the order file.
        File folder = new File(Jobs.lab.ftpRoot(), "s100ftp/Shop/anna@example.com");
        String order = order(folder, 0);
        // The third group of the order number is 0001 here; the next test's second order ends in
        // 0002.
        assertTrue(order, order.matches("83-\\w{4}-0001-[0-9A-F]{2}"));
        try (ZipFile zip = new ZipFile(new File(folder, order + ".zip"))) {
            List<String> names = new ArrayList<String>();
            for (ZipEntry e : java.util.Collections.list(zip.entries())) names.add(e.getName());
            // Each entry name is the print number, product id and three-digit copy count:
            // 001-P4X6-001 is one 4x6 and 002-P5X7-003 three 5x7. OrderColJson.txt is zipped with
            // them.
            assertEquals(new HashSet<String>(Arrays.asList("001-P4X6-001.jpg", "002-P5X7-003.jpg", "OrderColJson.txt")), new HashSet<String>(names));
            Bitmap fivebyseven = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("002-P5X7-003.jpg")));
            // The 1200x1600 gallery photo is cropped to 5:7 keeping its height: 1600 × 5 / 7 ≈
            // 1142.9, stored 1143 wide.
            assertEquals(1143, fivebyseven.getWidth());
            assertEquals(1600, fivebyseven.getHeight());
        }
        String completeText = new String(Files.readAllBytes(new File(folder, order + ".complete").toPath()), StandardCharsets.UTF_8);
        JSONObject complete = new JSONObject(completeText);
        assertEquals("anna@example.com", complete.getString("UserEmailId"));
        // Collect at a shop is DeliveryType 3 and goes to s100ftp/Shop; TotalCopies 4 is 1 + 3.
        assertEquals("3", complete.getString("DeliveryType"));
        assertEquals("S100", complete.getJSONObject("Store").getString("StoreId"));
        assertEquals("Central Photo Store", complete.getJSONObject("Store").getString("StoreName"));
        assertEquals("70.00", complete.getJSONObject("Order").getString("FinalAmt"));
        assertEquals("4", complete.getString("TotalCopies"));
        JSONArray items = complete.getJSONArray("Items");
        assertEquals("P5X7", items.getJSONObject(1).getString("ProductID"));
        // Quantity is zero-padded to three digits like the file name, and Amount is the line's
        // price.
        assertEquals("003", items.getJSONObject(1).getString("Quantity"));
        assertEquals("60.00", items.getJSONObject(1).getString("Amount"));
        assertEquals("COD", complete.getJSONObject("PaymentMethod").getString("Code"));
        // Exactly one notice, whose text is the .complete file word for word.
        assertEquals(Arrays.asList(completeText), Jobs.lab.notices());

        // The order is in the order-status list, and nothing is left pending.
        JSONArray status = new JSONArray(CommonUtils.readFile(payment.getFileStreamPath("OrderStatus.json").getPath()));
        // OrderStatus.json lies in the app's private files and holds a JSON array, here with this
        // single order.
        assertEquals(1, status.length());
        assertEquals(order, status.getJSONObject(0).getString("OrderId"));
        assertEquals("70.00", status.getJSONObject(0).getString("TotalOrderPrice"));
        assertEquals("Central Photo Store", status.getJSONObject(0).getJSONObject("Store").getString("StoreName"));
        // The zip folder is empty, so nothing is left for the pending-order screen.
        assertEquals(0, Jobs.external("MobileXpress/zip").list().length);
    }

    @Test
    public void ordersToAnAddressGoToTheLabPaidByCouponOrOnThePaymentPage() throws Exception {
        StandardMainActivity home = Jobs.home();
        NewStudioModePhotoPrintActivity prints = prints(home);
        camera(prints, 1200, 1800);
        bar(prints, 5).performClick();
        // The same route as signIn(prints), written out so the refused sign-ins can be tried
        // first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        NewOrderSignInActivity signIn = Jobs.next(prints, NewOrderSignInActivity.class);

        // An empty or malformed e-mail is refused before anything is sent.
        Jobs.type(signIn, R.id.editTextOrderSignInUserName, "");
        Jobs.type(signIn, R.id.editTextOrderSignInPassword, "anna-pass");
        signIn.findViewById(R.id.buttonOrderSignInDone).performClick();
        // Each refusal shows a message starting with its code: 1525 for the empty e-mail and 1521
        // for one without an at sign.
        assertTrue(Jobs.text(signIn, R.id.textViewOrderSignInInformation).startsWith("1525"));
        Jobs.type(signIn, R.id.editTextOrderSignInUserName, "anna.example.com");
        signIn.findViewById(R.id.buttonOrderSignInDone).performClick();
        assertTrue(Jobs.text(signIn, R.id.textViewOrderSignInInformation).startsWith("1521"));
        Jobs.waitFor(() -> true);
        // No request was made: the progress bar stayed hidden and no screen was launched.
        assertEquals(View.GONE, signIn.findViewById(R.id.progressBarOrderSignIn).getVisibility());
        assertNull(shadowOf(signIn).peekNextStartedActivity());
        StoreLocatorActivity locator = signIn(signIn);

        // Another address: refused while empty, then saved for next time.
        Jobs.bar(locator, R.id.frameLayoutContainerTop, 2).performClick();
        // Top-bar button 2 is another address; settled waits for its state list.
        settled(locator);
        // Button 5 with the form empty shows the fill-all message and starts nothing.
        bar(locator, 5).performClick();
        assertEquals("Please fill all the fields.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(locator).peekNextStartedActivity());
        Jobs.type(locator, R.id.editTextAnotherAddressUserName, "Leela Berg");
        Jobs.type(locator, R.id.editTextAnotherAddressAddress, "7 Lake View");
        Jobs.type(locator, R.id.editTextAnotherAddressCity, "Nashik");
        Jobs.type(locator, R.id.editTextAnotherAddressZipCode, "422001");
        Jobs.type(locator, R.id.editTextAnotherEmailAddress, "leela@example.com");
        Jobs.type(locator, R.id.editTextAnotherPhoneNo, "5550303");
        ((Spinner) locator.findViewById(R.id.spinnerAnotherAddressState)).setSelection(2);
        // State position 2 is saved with the address and checked again on the next order.
        Jobs.waitFor(() -> true);
        bar(locator, 5).performClick();
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(locator.getFileStreamPath("MobileXpressPreferences.xml"))) {
            saved.loadFromXML(in);
        }
        // The second click saves the form; Name holds the other address's name.
        assertEquals("Leela Berg", saved.getProperty("Name"));

        // A coupon: refused while empty, then its code pays.
        PaymentWebviewActivity payment = pay(Jobs.next(locator, PhotoprintsMyOrder.class), 2);
        // Option 2 opens the coupon panel: an empty code is refused and SPRING10 pays.
        payment.findViewById(R.id.buttonGroupOn).performClick();
        assertEquals("Please enter the coupon code.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Jobs.type(payment, R.id.editTextGroupOn, "SPRING10");
        payment.findViewById(R.id.buttonGroupOn).performClick();
        uploaded(payment, 1);
        File folder = new File(Jobs.lab.ftpRoot(), "labftp/Orders/anna@example.com");
        String first = order(folder, 0);
        // The order goes to labftp/Orders, not to a shop.
        JSONObject complete = complete(folder, first);
        assertTrue(first, first.matches("83-\\w{4}-0001-[0-9A-F]{2}"));
        // Delivery to another address is DeliveryType 2, shipped to Leela with the coupon code as
        // the transaction id; the Store is still S100.
        assertEquals("2", complete.getString("DeliveryType"));
        assertEquals("Leela Berg", complete.getJSONObject("ShippingDetails").getString("Name"));
        assertEquals("S100", complete.getJSONObject("Store").getString("StoreId"));
        assertEquals("SPRING10", complete.getJSONObject("PaymentDetails").getString("TransactionId"));

        // The next order, to my own address, is paid on the lab's payment page.
        prints = prints(home);
        camera(prints, 1200, 1800);
        locator = signIn(prints);
        settled(locator);
        // My address is filled in as 12 Hill Road.
        assertEquals("12 Hill Road", Jobs.text(locator, R.id.editTextMyAddressAddress));
        // The other address comes back with the state saved with it.
        Jobs.bar(locator, R.id.frameLayoutContainerTop, 2).performClick();
        Jobs.waitFor(() -> true);
        settled(locator);
        assertEquals(2, ((Spinner) locator.findViewById(R.id.spinnerAnotherAddressState)).getSelectedItemPosition());
        // Top-bar button 1 is my own address; payment option 0 is the lab's payment page.
        Jobs.bar(locator, R.id.frameLayoutContainerTop, 1).performClick();
        bar(locator, 5).performClick();
        payment = pay(Jobs.next(locator, PhotoprintsMyOrder.class), 0);
        WebView page = (WebView) payment.findViewById(R.id.webViewPayment);
        String start = shadowOf(page).getLastLoadedUrl();
        JSONObject content = new JSONObject(payment.getIntent().getStringExtra("datajsonobjectString")).getJSONObject("Content");
        // The order number is hex in the O parameter: the regex keeps the hex digits between &O=
        // and the next &, and hexToString decodes them.
        String second = start.replaceAll(".*&O=([0-9a-f]*)&.*", "$1");
        second = CommonUtils.hexToString(second);
        // The start URL is the order data's Content.PaymentStartUrl followed by O, A and C, each
        // hex-encoded: the order, the amount 10.00 and the currency INR.
        assertEquals(content.getString("PaymentStartUrl") + "&O=" + CommonUtils.stringToHexString(second)
                + "&A=" + CommonUtils.stringToHexString("10.00") + "&C=" + CommonUtils.stringToHexString("INR"), start);
        assertTrue(second, second.matches("83-\\w{4}-0002-[0-9A-F]{2}"));
        // The user pays on the page; the page that follows holds the outcome the injected script reads.
        String done = get(form(get(start)));
        // get puts the URL on the first line and the page after it, and form builds the Pay
        // submission from that page, so done's first line is the outcome page's address passed to
        // onPageFinished. The client then loads a javascript: URL.
        shadowOf(page).getWebViewClient().onPageFinished(page, done.substring(0, done.indexOf('\n')));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
        // The bridge's name is Dg, then QuuId without dashes in lower case, then Web.
        Object bridge = shadowOf(page).getJavascriptInterface("Dg" + CommonUtils.QuuId.replace("-", "").toLowerCase() + "Web");
        java.lang.reflect.Method getValues = bridge.getClass().getMethod("getValues",
                String.class, String.class, String.class, String.class, String.class, String.class);
        // setAccessible lets the reflective call go through even if the bridge's class is not
        // public.
        getValues.setAccessible(true);
        // The six arguments are the outcome page's field values, in the order getValues declares
        // them.
        getValues.invoke(bridge, field(done, "ErrorCode"), field(done, "ErrorText"), field(done, "hdValue"),
                field(done, "DeliveryCharge"), field(done, "HomeAddress"), field(done, "TransactionId"));
        // The second notice means this upload arrived.
        uploaded(payment, 2);
        complete = complete(folder, second);
        assertEquals("1", complete.getString("DeliveryType"));
        assertEquals("Anna Berg", complete.getJSONObject("ShippingDetails").getString("Name"));
        // Delivery to my own address is DeliveryType 1; the transaction id is TXN- plus the order
        // number and the method code is GATEWAY.
        assertEquals("TXN-" + second, complete.getJSONObject("PaymentDetails").getString("TransactionId"));
        assertEquals("GATEWAY", complete.getJSONObject("PaymentMethod").getString("Code"));
    }

    @Test
    public void cropScreensStartedWithAPrintsExtrasReturnTheEditedPrint() throws Exception {
        NewStudioModePhotoPrintActivity prints = prints(Jobs.home());
        camera(prints, 1600, 1200);
        GridView printList = (GridView) prints.findViewById(R.id.gridViewNewStudioModePhotoPrintsNewList);
        // A cancelled camera adds nothing to the print list.
        bar(prints, 1).performClick();
        // The cancelled result leaves the list with its one camera photo.
        shadowOf(prints).receiveResult(shadowOf(prints).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Jobs.waitFor(() -> true);
        assertEquals(1, printList.getAdapter().getCount());
        printList.getChildAt(0).performClick();
        // The intent the print screen starts for its first cell carries the extras that each
        // screen below is built from.
        Intent extras = shadowOf(prints).getNextStartedActivity();

        // The edit screen's size list sets the size and price returned.
        NewStudioModePhotoPrintEditActivity edit = Robolectric.buildActivity(NewStudioModePhotoPrintEditActivity.class, extras).setup().get();
        ((Spinner) edit.findViewById(R.id.spinnerPhotoPrintsCropOptionNewStudioMode)).setSelection(1);
        Jobs.waitFor(() -> true);
        // Size list position 1 is 5x7: one copy costs Rs.20.00, and button 5 then returns P5X7 as
        // the size id.
        assertEquals("Amount Rs.20.00", Jobs.text(edit, R.id.textViewNewPhotoPrintsOptionCropPriceNewStudioMode));
        bar(edit, 5).performClick();
        assertEquals("P5X7", shadowOf(edit).getResultIntent().getStringExtra("textPhotoprintItemSizeId"));

        // The crop screen: 5x7, two copies, the crop saved, then Done.
        NewPhotoPrintOptionCrop crop = Robolectric.buildActivity(NewPhotoPrintOptionCrop.class,
                new Intent(extras).setClass(prints, NewPhotoPrintOptionCrop.class)).setup().get();
        // Button 5 first acts as save, shown by its view_click tag being "save"; after the save
        // the tag changes and the next click is Done.
        Jobs.waitFor(() -> "save".equals(bar(crop, 5).getTag(R.string.view_click)));
        bar(crop, 3).performClick();
        // On this screen sizes and copies come from popup menus, chosen by title with pick.
        pick(ShadowPopupMenu.getLatestPopupMenu(), "5x7");
        bar(crop, 4).performClick();
        pick(ShadowPopupMenu.getLatestPopupMenu(), "2");
        Jobs.waitFor(() -> "save".equals(bar(crop, 5).getTag(R.string.view_click)));
        bar(crop, 5).performClick();
        Jobs.waitFor(() -> !"save".equals(bar(crop, 5).getTag(R.string.view_click)));
        bar(crop, 5).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        assertEquals("P5X7", result.getStringExtra("textPhotoprintItemSizeId"));
        assertEquals("2", result.getStringExtra("textPhotoprintOptionsNoofCopies"));
        Bitmap cropped = BitmapFactory.decodeFile(result.getStringExtra("textPhotoprintItemPathEdited"));
        // The 1600x1200 photo cropped to landscape 5x7: width over height is 7 / 5 = 1.4, within
        // 0.01.
        assertEquals(7f / 5, (float) cropped.getWidth() / cropped.getHeight(), 0.01f);

        // Its Edit button hands the print to the photo editor's screen, which prepares the print-sized crop.
        crop.findViewById(R.id.buttonNewPhotoPrintsOptionCropPhotoEdit).performClick();
        Intent toEditor = shadowOf(crop).getNextStartedActivity();
        assertEquals(PhotoPrintEdit.class.getName(), toEditor.getComponent().getClassName());
        PhotoPrintEdit editor = Robolectric.buildActivity(PhotoPrintEdit.class, toEditor).setup().get();
        // Named by the PhotoPrintId extra, in the MobileXpress/AviaryDg folder.
        File prepared = Jobs.external("MobileXpress/AviaryDg/" + toEditor.getStringExtra("PhotoPrintId") + ".jpg");
        // The hidden progress bar marks the prepared file as written: 1600 wide and 1600 × 5 / 7 ≈
        // 1142.9, here 1142 high.
        Jobs.waitFor(() -> editor.findViewById(R.id.progressPhotoprintEdit).getVisibility() == View.GONE);
        Bitmap forEditor = BitmapFactory.decodeFile(prepared.getPath());
        assertEquals(1600, forEditor.getWidth());
        assertEquals(1142, forEditor.getHeight());
        // The photo editor writes its output and the edited print goes back to the crop screen.
        Intent toPhotoEditor = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, toPhotoEditor.getAction());
        // The editor intent names its output file in EXTRA_OUTPUT; the test writes the prepared
        // photo there before answering RESULT_OK.
        File edited = new File(((Uri) toPhotoEditor.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(prepared.toPath(), edited.toPath());
        shadowOf(editor).receiveResult(toPhotoEditor, Activity.RESULT_OK, null);
        assertEquals(edited.getPath(), shadowOf(editor).getResultIntent().getStringExtra("textPhotoprintItemPathEdited"));
        // Back on the crop screen the edited photo is the one saved and returned.
        Jobs.jpeg(edited, 1400, 1000, Color.RED);
        shadowOf(crop).receiveResult(toEditor, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        colour(Color.RED, printed(crop));

        // The older crop screen sizes its photo area to the photo: one more copy, the copy field cleared, the next size.
        PhotoPrintOptionCrop older = Robolectric.buildActivity(PhotoPrintOptionCrop.class,
                new Intent(extras).setClass(prints, PhotoPrintOptionCrop.class)).setup().windowFocusChanged(true).get();
        // Built with windowFocusChanged(true), after which the photo area has a width above zero.
        assertTrue(older.findViewById(R.id.RelativeLayoutPhotoPrintsOptionCropImages).getLayoutParams().width > 0);
        // Plus raises the copies to 2, so 5x7 costs 2 × 20 = Rs.40.00; the copies field is cleared
        // before the size is changed.
        older.findViewById(R.id.buttonPhotoPrintsOptionCropPlus).performClick();
        older.findViewById(R.id.buttonPhotoPrintsOptionCropNoofCopies).performClick();
        Jobs.type(older, R.id.editTextPhotoPrintsOptionCropNoofCopies, "");
        ((Spinner) older.findViewById(R.id.spinnerPhotoPrintsCropOption)).setSelection(1);
        Jobs.waitFor(() -> true);
        assertEquals("Amount Rs.40.00", Jobs.text(older, R.id.textViewPhotoPrintsOptionCropPrice));
        // Minus commits the cleared field, which keeps the count; the edited photo comes back; Done with the field cleared again.
        older.findViewById(R.id.buttonPhotoPrintsOptionCropMinus).performClick();
        assertEquals("Amount Rs.40.00", Jobs.text(older, R.id.textViewPhotoPrintsOptionCropPrice));
        older.findViewById(R.id.buttonPhotoPrintsOptionCropPhotoEdit).performClick();
        // The editor's earlier result intent is used again, so the same edited path comes back.
        shadowOf(older).receiveResult(shadowOf(older).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        older.findViewById(R.id.buttonPhotoPrintsOptionCropNoofCopies).performClick();
        Jobs.type(older, R.id.editTextPhotoPrintsOptionCropNoofCopies, "");
        older.findViewById(R.id.buttonPhotoPrintsOptionCropDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(older).getResultCode());
        result = shadowOf(older).getResultIntent();
        assertEquals("P5X7", result.getStringExtra("textPhotoprintItemSizeId"));
        assertEquals("2", result.getStringExtra("textPhotoprintOptionsNoofCopies"));
        assertEquals(edited.getPath(), result.getStringExtra("textPhotoprintItemPathEdited"));
        // The crop size extras equal the red photo's 1400x1000.
        assertEquals("1400x1000", result.getStringExtra("textPhotoprintOptionsCropWidth") + "x" + result.getStringExtra("textPhotoprintOptionsCropHeight"));
    }

    @Test
    public void storeListAndPaymentOptionScreensLeadIntoTheOrder() throws Exception {
        StandardMainActivity home = Jobs.home();
        NewStudioModePhotoPrintActivity prints = prints(home);
        camera(prints, 1200, 1800);
        StoreLocatorActivity locator = signIn(prints);
        settled(locator);
        bar(locator, 5).performClick();
        Intent order = shadowOf(locator).getNextStartedActivity();

        // The store list of the lab's sign-in reply picks a store and signs in without a print list.
        JSONObject data = new JSONObject(prints.getIntent().getStringExtra("datajsonobjectString"));
        // The order data gets the StoreList from the locator's ProfileFile, giving the lab store
        // list two stores; the COMMONUTILS_EXTRA is carried over from the order intent.
        data.put("StoreList", new JSONObject(locator.getIntent().getStringExtra("ProfileFile")).getJSONArray("StoreList"));
        LabStoreListActivity storeList = Robolectric.buildActivity(LabStoreListActivity.class, new Intent()
                .putExtra("datajsonobjectString", data.toString())
                .putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", order.getSerializableExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA")))
                .setup().get();
        GridView labStores = (GridView) storeList.findViewById(R.id.gridViewLabStoreList);
        Jobs.waitFor(() -> labStores.getChildCount() == 2);
        // The second store is picked; its name and branch id come back in the sign-in screen's
        // data.
        labStores.performItemClick(labStores.getChildAt(1), 1, 1);
        NewOrderSignInActivity signIn = Jobs.next(storeList, NewOrderSignInActivity.class);
        JSONObject picked = new JSONObject(signIn.getIntent().getStringExtra("datajsonobjectString"));
        assertEquals("North Photo Store", picked.getString("SelectedStoreName"));
        assertEquals("B200", picked.getString("SelectedBranchStoreId"));
        StoreLocatorActivity fromList = signIn(signIn);
        // Signed in from the store list, the locator gets an empty JSON object as its print data.
        assertEquals("{}", fromList.getIntent().getStringExtra("photoPrintDatajsonobjectString"));

        // Payment options: home delivery asks for the address, the lab checks it, and the order follows.
        PaymentOptions options = Robolectric.buildActivity(PaymentOptions.class, new Intent(order).setClass(home, PaymentOptions.class)).setup().get();
        // PaymentOptions is built from the order intent, retargeted to that class.
        options.findViewById(R.id.buttonPaymentOptionHomeDelivery).performClick();
        // Left with back while the lab checks the address: the answer finds no screen and is dropped.
        ActivityController<DeliveryAddress> left = Robolectric.buildActivity(DeliveryAddress.class, shadowOf(options).peekNextStartedActivity()).setup();
        Jobs.type(left.get(), R.id.editTextDeliveryAddressUserName, "Anna Berg");
        Jobs.type(left.get(), R.id.editTextDeliveryAddressAddress, "12 Hill Road");
        Jobs.type(left.get(), R.id.editTextDeliveryAddressCity, "Pune");
        Jobs.type(left.get(), R.id.editTextDeliveryAddressZipCode, "411001");
        left.get().findViewById(R.id.buttonDeliveryAddressDone).performClick();
        left.get().onBackPressed();
        // The screen is paused, stopped and destroyed before the check's answer is handled.
        left.pause().stop().destroy();
        // The executor runs its tasks in turn, so the check has answered once this one runs.
        AtomicBoolean answered = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
        Jobs.waitFor(answered::get);
        // A second address screen, from the intent still queued, now takes the address.
        DeliveryAddress address = Jobs.next(options, DeliveryAddress.class);
        Jobs.type(address, R.id.editTextDeliveryAddressUserName, "Anna Berg");
        Jobs.type(address, R.id.editTextDeliveryAddressAddress, "12 Hill Road");
        Jobs.type(address, R.id.editTextDeliveryAddressCity, "Pune");
        // The short zip 4110 gets a message starting 3405; the right zip is typed back before the
        // next click.
        Jobs.type(address, R.id.editTextDeliveryAddressZipCode, "4110");
        address.findViewById(R.id.buttonDeliveryAddressDone).performClick();
        assertTrue(Jobs.text(address, R.id.textViewDeliveryAddressInformation).startsWith("3405"));
        Jobs.type(address, R.id.editTextDeliveryAddressZipCode, "411001");
        // A reply that is not the lab's JSON is shown as an error.
        String base = CommonUtils.DeviceMxProBaseUrl;
        // With the base URL pointing under missing/, the reply is not the lab's JSON. The URL is
        // set back right after the check.
        CommonUtils.DeviceMxProBaseUrl = base + "missing/";
        address.findViewById(R.id.buttonDeliveryAddressDone).performClick();
        Jobs.waitFor(() -> address.findViewById(R.id.progressBarDeliveryAddress).getVisibility() == View.GONE);
        assertEquals("3407 - Error : While getting data from server.", Jobs.text(address, R.id.textViewDeliveryAddressInformation));
        CommonUtils.DeviceMxProBaseUrl = base;
        address.findViewById(R.id.buttonDeliveryAddressDone).performClick();
        // With the real base URL the check passes and the order summary starts.
        Jobs.waitFor(() -> shadowOf(address).peekNextStartedActivity() != null);
        PhotoprintsMyOrder myOrder = Jobs.next(address, PhotoprintsMyOrder.class);
        LinearLayout payments = (LinearLayout) myOrder.findViewById(R.id.linearLayoutPhotoprintsMyOrderPayment);
        Jobs.waitFor(() -> payments.getChildCount() == 3);
        // The order data carries PaymentMethod 3, and one 4x6 print costs Rs.10.00.
        assertEquals("3", new JSONObject(myOrder.getIntent().getStringExtra("datajsonobjectString")).getString("PaymentMethod"));
        assertEquals("Total   Rs.10.00", Jobs.text(myOrder, R.id.textViewPhotoprintsMyOrderTotal));

        // The payment-option screen flips to the panel of the option chosen; its page is the lab's.
        NewPaymentOptionActivity choice = Robolectric.buildActivity(NewPaymentOptionActivity.class,
                new Intent(order).setClass(home, NewPaymentOptionActivity.class)).setup().get();
        LinearLayout choices = (LinearLayout) choice.findViewById(R.id.relativeLayoutPaymentOptionsButtons);
        ViewFlipper panels = (ViewFlipper) choice.findViewById(R.id.viewFlipperPaymentOptions);
        // There are three option buttons, and the third shows panel 2 of the flipper; panel 0 is a
        // WebView that loaded the PaymentStartUrl.
        assertEquals(3, choices.getChildCount());
        choices.getChildAt(2).performClick();
        assertEquals(2, panels.getDisplayedChild());
        assertEquals(new JSONObject(order.getStringExtra("datajsonobjectString")).getJSONObject("Content").getString("PaymentStartUrl"),
                shadowOf((WebView) panels.getChildAt(0)).getLastLoadedUrl());

        // Cancelled on the lab's payment page: the page's outcome arrives on the WebView's own thread.
        PaymentWebviewActivity payment = pay(myOrder, 0);
        WebView page = (WebView) payment.findViewById(R.id.webViewPayment);
        // form always adds Result=1; turning it into Result=0 gives the cancel outcome the dialog
        // below reports.
        String done = get(form(get(shadowOf(page).getLastLoadedUrl())).replace("Result=1", "Result=0"));
        shadowOf(page).getWebViewClient().onPageFinished(page, done.substring(0, done.indexOf('\n')));
        Object bridge = shadowOf(page).getJavascriptInterface("Dg" + CommonUtils.QuuId.replace("-", "").toLowerCase() + "Web");
        java.lang.reflect.Method getValues = bridge.getClass().getMethod("getValues",
                String.class, String.class, String.class, String.class, String.class, String.class);
        getValues.setAccessible(true);
        Thread bridgeThread = new Thread(() -> {
            try {
                // Only the error code and text are passed; the other four arguments are empty.
                getValues.invoke(bridge, field(done, "ErrorCode"), field(done, "ErrorText"), "", "", "", "");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        bridgeThread.start();
        // join waits for the bridge call, and idling the main looper runs the main-thread work it
        // queued, after which the cancel dialog is showing.
        bridgeThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        // The message ends with the code and text from the page; its positive button finishes the
        // payment screen.
        assertTrue(shadowOf(cancelled).getMessage().toString().endsWith("(code:0. Payment cancelled)"));
        cancelled.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(payment::isFinishing);
    }

    @Test
    public void cropScreenCamerasKeepThePhotoOnCancelOutliveARecreationAndLetGoWhileAway() throws Exception {
        NewStudioModePhotoPrintActivity prints = prints(Jobs.home());
        camera(prints, 1600, 1200);
        ((GridView) prints.findViewById(R.id.gridViewNewStudioModePhotoPrintsNewList)).getChildAt(0).performClick();
        // The first cell's intent supplies the crop screen's extras, with the photo path then
        // replaced by the PNG.
        Intent extras = shadowOf(prints).getNextStartedActivity();
        // The print's photo is a PNG.
        File png = Jobs.external("DCIM/Screenshots/sky.png");
        Bitmap sky = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        // Filled with 0xff336699, the colour the cancel check expects back.
        sky.eraseColor(0xff336699);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            sky.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<NewPhotoPrintOptionCrop> screen = Robolectric.buildActivity(NewPhotoPrintOptionCrop.class,
                new Intent(extras).setClass(prints, NewPhotoPrintOptionCrop.class).putExtra("textViewPhotoprintItemPath", png.getPath())).setup();
        NewPhotoPrintOptionCrop crop = screen.get();
        ViewGroup field = (ViewGroup) crop.findViewById(R.id.RelativeLayoutNewPhotoPrintsOptionCropImages);
        // Waits until the crop screen's save button is ready, as printed does.
        Jobs.waitFor(() -> "save".equals(bar(crop, 5).getTag(R.string.view_click)));

        // The camera app is cancelled: the photo stays and Done returns it.
        field.getChildAt(0).performClick();
        // Tapping the photo offers a source: item 1 opens the camera and item 0 the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        colour(0xff336699, printed(crop));

        // The gallery's camera, the gallery recreated while the camera app is open: its photo is the new one.
        field.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ActivityController<PhotoGallery> gallery = Robolectric.buildActivity(PhotoGallery.class, shadowOf(crop).getNextStartedActivity()).setup();
        bar(gallery.get(), 3).performClick();
        Intent camera = shadowOf(gallery.get()).getNextStartedActivity();
        // recreate replaces the gallery instance; the camera intent was taken before it, and the
        // output file is written afterwards.
        gallery.recreate();
        Jobs.jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1000, 1500, Color.GREEN);
        // The result goes to the recreated instance with request code 1001 and no data, and its
        // green photo must still come back.
        shadowOf(gallery.get()).callOnActivityResult(1001, Activity.RESULT_OK, null);
        Jobs.reply(crop, gallery.get());
        colour(Color.GREEN, printed(crop));

        // The in-place camera shows its snap and switch buttons, lets the camera go while the screen is away and takes it back on return.
        CommonUtils.SelectedCameraType = "In-Place";
        // In-Place makes item 1 open the preview inside the photo area. Both this setting and the
        // camera list are static, so finally sets them back for the other tests.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        try {
            field.getChildAt(0).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            ViewGroup preview = (ViewGroup) field.getChildAt(1);
            // Child 1 of the photo area holds the preview; children 2 and 3 are the snap and
            // switch buttons.
            assertEquals(1, preview.getChildCount());
            assertEquals(View.VISIBLE, field.getChildAt(2).getVisibility());
            assertEquals(View.VISIBLE, field.getChildAt(3).getVisibility());
            screen.pause();
            // Pausing empties the preview and resuming fills it again.
            assertEquals(0, preview.getChildCount());
            screen.resume();
            assertEquals(1, preview.getChildCount());
            assertEquals(View.VISIBLE, field.getChildAt(2).getVisibility());
        } finally {
            CommonUtils.SelectedCameraType = "Default";
            ShadowCamera.clearCameraInfo();
        }
    }

    @Test
    public void shopsAreFoundByANonLatinAddressAndTheTappedOneIsOrdered() throws Exception {
        // Twelve shops in one city, found by its name.
        for (int i = 0; i < 12; i++) {
            // Each shop is a copy of S200's JSON with id L0 to L11, name Foto 0 to Foto 11, city
            // Łódź and a latitude rising from 51.75 in steps of 0.01.
            Jobs.lab.stores().put("L" + i, new JSONObject(Jobs.lab.stores().get("S200").toString()).put("StoreSrNo", "L" + i)
                    .put("Name", "Foto " + i).put("City", "Łódź").put("Lat", String.valueOf(51.75 + i * 0.01)));
        }
        NewStudioModePhotoPrintActivity prints = prints(Jobs.home());
        camera(prints, 1200, 1800);
        StoreLocatorActivity locator = signIn(prints);
        Jobs.bar(locator, R.id.frameLayoutContainerTop, 3).performClick();
        Jobs.type(locator, R.id.editTextStoreLocatorAddress, "Łódź");
        locator.findViewById(R.id.buttonStoreLocatorFind).performClick();
        GridView stores = (GridView) locator.findViewById(R.id.gridViewStoreLocatorStoreList);
        // getCount counts all twelve adapter rows, not only the ones on screen.
        Jobs.waitFor(() -> stores.getCount() == 12);

        // A shop is tapped, the list scrolled on and another tapped: the last one tapped is ordered.
        tap(stores, 3);
        tap(stores, 4);
        bar(locator, 5).performClick();
        // Rows 3 and then 4 were tapped, and the intent started by button 5 carries Foto 4.
        assertEquals("Foto 4", ((Store) shadowOf(locator).getNextStartedActivity().getSerializableExtra("store")).getName());

        // With no shop in the profile, a search that finds none says so.
        JSONObject profile = new JSONObject(locator.getIntent().getStringExtra("ProfileFile"));
        // StoreList is removed from the profile and the locator rebuilt from it; the search then
        // shows a message starting 106.
        profile.remove("StoreList");
        StoreLocatorActivity bare = Robolectric.buildActivity(StoreLocatorActivity.class,
                new Intent(locator.getIntent()).putExtra("ProfileFile", profile.toString())).setup().get();
        Jobs.bar(bare, R.id.frameLayoutContainerTop, 3).performClick();
        Jobs.type(bare, R.id.editTextStoreLocatorAddress, "Nowhere");
        bare.findViewById(R.id.buttonStoreLocatorFind).performClick();
        Jobs.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("106"));
    }

    // ------------------------------------------------------------------ the way through the screens

    static NewStudioModePhotoPrintActivity prints(StandardMainActivity home) {
        ((LinearLayout) home.findViewById(R.id.linearLayoutButtonsTop)).getChildAt(0).performClick();
        // The first button of home's top row opens the print screen.
        return Jobs.next(home, NewStudioModePhotoPrintActivity.class);
    }

    /** Takes a photo with the camera app and waits for it in the print list. */
    static void camera(NewStudioModePhotoPrintActivity prints, int width, int height) throws Exception {
        GridView printList = (GridView) prints.findViewById(R.id.gridViewNewStudioModePhotoPrintsNewList);
        // Counted before the shot, so the wait below needs exactly one more cell.
        int before = printList.getChildCount();
        bar(prints, 1).performClick();
        Intent camera = shadowOf(prints).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's output Uri names the file; a JPEG of the given size is written there before
        // RESULT_OK is sent.
        Jobs.jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width, height, 0xff336699);
        shadowOf(prints).receiveResult(camera, Activity.RESULT_OK, null);
        Jobs.waitFor(() -> printList.getChildCount() == before + 1);
    }

    /** Orders the prints and signs in as Anna. */
    static StoreLocatorActivity signIn(NewStudioModePhotoPrintActivity prints) throws Exception {
        bar(prints, 5).performClick();
        // Item 1 of the dialog after button 5 opens the sign-in screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return signIn(Jobs.next(prints, NewOrderSignInActivity.class));
    }

    static StoreLocatorActivity signIn(NewOrderSignInActivity signIn) {
        Jobs.type(signIn, R.id.editTextOrderSignInUserName, "anna@example.com");
        Jobs.type(signIn, R.id.editTextOrderSignInPassword, "anna-pass");
        signIn.findViewById(R.id.buttonOrderSignInDone).performClick();
        // Waits for a started screen without taking it; Jobs.next then takes the store locator.
        Jobs.waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        return Jobs.next(signIn, StoreLocatorActivity.class);
    }

    /** Scrolls the store list to the store and taps it. */
    static void tap(GridView stores, int position) {
        // setSelection scrolls until the row is the first one visible, which makes child 0 that
        // row.
        stores.setSelection(position);
        Jobs.waitFor(() -> stores.getFirstVisiblePosition() == position);
        stores.getChildAt(0).performClick();
    }

    /** Waits for the address form's state lists. */
    static void settled(StoreLocatorActivity locator) {
        // Used before the address forms are read or filled.
        Jobs.waitFor(() -> locator.findViewById(R.id.progressBarState).getVisibility() == View.GONE);
    }

    /** Chooses a payment option of the order and waits for the order to be zipped. */
    static PaymentWebviewActivity pay(PhotoprintsMyOrder myOrder, int option) {
        LinearLayout payments = (LinearLayout) myOrder.findViewById(R.id.linearLayoutPhotoprintsMyOrderPayment);
        Jobs.waitFor(() -> payments.getChildCount() == 3);
        // Waits until all three option views are there before clicking one.
        payments.getChildAt(option).performClick();
        PaymentWebviewActivity payment = Jobs.next(myOrder, PaymentWebviewActivity.class);
        Jobs.waitFor(() -> payment.findViewById(R.id.progressBarOrderSignIn).getVisibility() == View.GONE);
        return payment;
    }

    /** Waits for the upload and the lab's notice, answers the closing message and returns where it leads. */
    static Intent uploaded(PaymentWebviewActivity payment, int notices) {
        // An earlier dialog (the coupon's) may still show: wait for the one the upload brings.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Advances the main looper by 100 ms before the wait starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Needs both the expected notice count and a new dialog that is showing.
        Jobs.waitFor(() -> Jobs.lab.notices().size() == notices && ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Order Uploaded Successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> true);
        // The intent the payment screen starts after OK, for the caller to check.
        return shadowOf(payment).getNextStartedActivity();
    }

    // ------------------------------------------------------------------ views

    /** Button n (1 to 5) of the screen's bottom button bar. */
    static View bar(Activity activity, int button) {
        // The bottom bar is in frameLayoutContainer; the locator's top bar is
        // frameLayoutContainerTop.
        return Jobs.bar(activity, R.id.frameLayoutContainer, button);
    }

    /** The row of a size or copies list that shows the text. */
    static View row(Dialog dialog, String text) {
        ListView list = (ListView) dialog.findViewById(R.id.listViewApply);
        Jobs.waitFor(() -> list.getChildCount() > 0);
        // Only rows currently laid out are searched; the wait above makes sure there is at least
        // one.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.textViewSize)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** Saves the crop screen's photo, taps Done and returns the print it hands back. */
    static Bitmap printed(NewPhotoPrintOptionCrop crop) {
        Jobs.waitFor(() -> "save".equals(bar(crop, 5).getTag(R.string.view_click)));
        bar(crop, 5).performClick();
        Jobs.waitFor(() -> !"save".equals(bar(crop, 5).getTag(R.string.view_click)));
        bar(crop, 5).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        return BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getStringExtra("textPhotoprintItemPathEdited"));
    }

    static void colour(int expected, Bitmap print) {
        // Pixel (10,10), with each channel allowed to differ by up to 8, so small changes from
        // JPEG saving still pass.
        int pixel = print.getPixel(10, 10);
        assertEquals(Color.red(expected), Color.red(pixel), 8);
        assertEquals(Color.green(expected), Color.green(pixel), 8);
        assertEquals(Color.blue(expected), Color.blue(pixel), 8);
    }

    static void pick(PopupMenu menu, String title) {
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (title.equals(menu.getMenu().getItem(i).getTitle().toString())) {
                // Calls the menu's listener directly with the matching item.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    // ------------------------------------------------------------------ files and pages

    /** The name of the n-th order uploaded to the FTP folder, oldest first. */
    static String order(File folder, int n) {
        // Only .zip names count; they are sorted by name, and the last four characters, .zip, are
        // dropped.
        String[] names = folder.list((dir, name) -> name.endsWith(".zip"));
        Arrays.sort(names);
        return names[n].substring(0, names[n].length() - 4);
    }

    /**
     * Parses the order's .complete file as UTF-8 JSON.
     */
    static JSONObject complete(File folder, String order) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(folder, order + ".complete").toPath()), StandardCharsets.UTF_8));
    }

    /** The address on the first line, the page after it. */
    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The URL comes first, then a newline, so callers split off the address with
            // indexOf('\n').
            return url + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The address the page's form goes to when its Pay button is pressed. */
    static String form(String page) {
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
        assertTrue(action.find());
        // Result=1 comes first, then every hidden input as name=value, unencoded and in page
        // order.
        StringBuilder url = new StringBuilder(action.group(1)).append("?Result=1");
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) url.append('&').append(hidden.group(1)).append('=').append(hidden.group(2));
        return url.toString();
    }

    /** The value of the page's field with that id. */
    static String field(String page, String id) {
        // The id attribute must come right before value in the page's markup.
        Matcher m = Pattern.compile("id=\"" + id + "\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(id, m.find());
        return m.group(1);
    }
}

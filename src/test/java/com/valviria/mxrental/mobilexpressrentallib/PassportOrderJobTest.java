/*
 * Tests the passport-photo job end to end under Robolectric, using native graphics so bitmaps are
 * really drawn and encoded. A test opens the passport screen from its home button, and a faked
 * camera returns a generated photo. The photo is framed and saved, then previewed in
 * DisplayActivity, whose page calls are made by reflection because the WebView runs no script. The
 * order then goes through sign-in, store choice and cash payment, ending in the upload checked on
 * the lab server. The helpers must be called in order: open, takePhoto, save, then previewAndOrder
 * or the Order button, then orderPrints. setUp starts the servers and prepares the media store
 * through Jobs.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Job 2: order passport photos, from the home screen's passport buttons to the upload at the lab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PassportOrderJobTest {

    @Before
    public void setUp() throws Exception {
        Jobs.startServers();
        // Jobs.mediaStore is called before every test, since each test takes or hands over a
        // photo.
        Jobs.mediaStore();
    }

    @After
    public void tearDown() throws Exception {
        Jobs.stopServers();
    }

    @Test
    public void passportPhotoFromTheCameraIsOrderedAndUploaded() throws Exception {
        PassPortOptionCrop crop = open("PassPortSizeOptions");
        // Button 3 shows the chosen size and button 4 the chosen count, each read from child 2 of
        // the button's layout.
        assertEquals("4 x 6 in", text(button(crop, 3)));
        assertEquals("8", text(button(crop, 4)));
        // A cancelled camera leaves the frame as it was.
        ((RelativeLayout) crop.findViewById(22)).getChildAt(0).performClick();
        // Item 1 of the source dialog is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // A cancelled result with no data. The test then checks that the dialog closes and no
        // toast appears.
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Jobs.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ShadowToast.shownToastCount());
        // The photo is 1200 by 1600, taller than the 35:45 frame, so the framing must crop it.
        takePhoto(crop, 1200, 1600);
        save(crop);

        // The preview shows the sheet of the chosen size; the page's Order answer comes back as an order.
        JSONObject data = previewAndOrder(crop);
        // With the default size, the preview uses the 35x45 design on a 4x6 sheet.
        assertEquals("file:///android_asset/PassportDesign/passport_35x45_4x6.json", data.getString("DesignJsonPath"));
        NewOrderSignInActivity signIn = orderPrints(crop);

        // One photo in the order temp folder, named for the size and sheet count, in the design's shape.
        File[] order = orderTemp();
        // Exactly one file must be in the order temp folder. Leftovers from a framing step would
        // fail this check.
        assertEquals(1, order.length);
        // The name combines the size code PP3545 with a final group of 001, one sheet at the
        // default count of 8.
        assertEquals("001-PP3545-001.jpg", order[0].getName());
        BitmapFactory.Options photo = bounds(order[0]);
        // 35/45 is about 0.778. At the full source width of 1200, the height works out near 1543
        // (1200 × 45 / 35).
        assertEquals(35f / 45f, (float) photo.outWidth / photo.outHeight, 0.01f);
        assertEquals(1200, photo.outWidth);
        // The size is kept so the zip entry can be compared with it after the upload.
        long photoBytes = order[0].length();
        JSONObject orderData = new JSONObject(signIn.getIntent().getStringExtra("datajsonobjectString"));
        // Index 000 holds the first and only order line: a 4x6 print, one copy, 60.00 in total.
        assertEquals("4x6", orderData.getString("PhotoPrintDisSize000"));
        assertEquals("001", orderData.getString("PhotoPrintNoOfCopy000"));
        assertEquals("60.00", orderData.getString("TotalOrderPrice"));

        // On as for prints: sign in, collect at a shop, pay cash on delivery; the order goes up to the lab.
        ((EditText) signIn.findViewById(R.id.editTextOrderSignInUserName)).setText("anna@example.com");
        ((EditText) signIn.findViewById(R.id.editTextOrderSignInPassword)).setText("anna-pass");
        signIn.findViewById(R.id.buttonOrderSignInDone).performClick();
        // Sign-in talks to the servers started in setUp, so the test waits for the next activity
        // instead of checking at once.
        Jobs.waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        StoreLocatorActivity locator = Jobs.next(signIn, StoreLocatorActivity.class);
        Jobs.bar(locator, R.id.frameLayoutContainerTop, 3).performClick();
        ((EditText) locator.findViewById(R.id.editTextStoreLocatorAddress)).setText("Pune");
        locator.findViewById(R.id.buttonStoreLocatorFind).performClick();
        GridView stores = (GridView) locator.findViewById(R.id.gridViewStoreLocatorStoreList);
        // Searching for the city must list exactly one store before the bottom bar's control moves
        // on to the order summary.
        Jobs.waitFor(() -> stores.getChildCount() == 1);
        Jobs.bar(locator, R.id.frameLayoutContainer, 5).performClick();
        PhotoprintsMyOrder myOrder = Jobs.next(locator, PhotoprintsMyOrder.class);
        LinearLayout payments = (LinearLayout) myOrder.findViewById(R.id.linearLayoutPhotoprintsMyOrderPayment);
        // The payment options load asynchronously. The test needs all three before it clicks the
        // second one.
        Jobs.waitFor(() -> payments.getChildCount() == 3);
        // The summary line shows the print size, the count of one line and the 60.00 total.
        assertEquals("1. 4x6 x 1   Rs.60.00", ((TextView) myOrder.findViewById(R.id.textViewPhotoprintsMyOrderLines)).getText().toString().trim());
        payments.getChildAt(1).performClick();
        PaymentWebviewActivity payment = Jobs.next(myOrder, PaymentWebviewActivity.class);
        // A hidden progress bar means the payment page has finished loading, so the
        // cash-on-delivery button can act.
        Jobs.waitFor(() -> payment.findViewById(R.id.progressBarOrderSignIn).getVisibility() == View.GONE);
        payment.findViewById(R.id.buttonCOD).performClick();
        // Running 100 ms of looper time lets tasks posted by the COD click start before the wait
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Both must hold: the lab server has received a notice and a dialog is on screen.
        Jobs.waitFor(() -> !Jobs.lab.notices().isEmpty() && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Order Uploaded Successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The shop's FTP folder holds the order zip with the one photo, and the lab was told of the order.
        JSONObject notice = new JSONObject(Jobs.lab.notices().get(0));
        // The lab order number in the notice names both the zip and its .complete marker.
        String number = notice.getString("LabOrderNumber");
        JSONObject item = notice.getJSONArray("Items").getJSONObject(0);
        // The item's ProductID, Quantity and Service must match the size code, the sheet count and
        // the category tag.
        assertEquals("PP3545 001 PassPortSizeOptions", item.getString("ProductID") + " " + item.getString("Quantity") + " " + item.getString("Service"));
        // The upload folder on the FTP root is made of the store's folder, Shop, and the signed-in
        // user name.
        File folder = new File(Jobs.lab.ftpRoot(), "s100ftp/Shop/anna@example.com");
        assertTrue(new File(folder, number + ".complete").isFile());
        try (ZipFile zip = new ZipFile(new File(folder, number + ".zip"))) {
            assertEquals(1, zip.size());
            // The zip entry's uncompressed size must equal the photo file's size.
            assertEquals(photoBytes, zip.getEntry("001-PP3545-001.jpg").getSize());
        }
    }

    /** The chosen size sets the frame's shape and the sheet design; the count sets the sheets; a zoom crops closer. */
    @Test
    public void sizeCountAndZoomDecideTheOrderPhoto() throws Exception {
        PassPortOptionCrop crop = open("PassPortSizeOptions");
        // Choosing the 2 x 2 in size changes myKey to 6 and the count list to multiples of six.
        pick(button(crop, 3), "2 x 2 in");
        Jobs.waitFor(() -> crop.myKey == 6);
        assertArrayEquals(new String[] {"6", "12", "18"}, crop.myPrintSizeArrayList.toArray());
        pick(button(crop, 4), "18");
        // A count of 18 is confirmed through myKey before the amount text is read.
        Jobs.waitFor(() -> crop.myKey == 18);
        assertEquals("Amount: Rs. 180.0", ((TextView) crop.findViewById(R.id.textViewPassPortOptionCropTotalAmount)).getText().toString());

        takePhoto(crop, 1200, 1600);
        // A double tap on child 5 of the view with id 22 zooms the framing in.
        doubleTap(((RelativeLayout) crop.findViewById(22)).getChildAt(5));
        save(crop);
        // With the square size, the preview uses the 51x51 design on a 4x6 sheet.
        assertEquals("file:///android_asset/PassportDesign/passport_51x51_4x6.json", previewAndOrder(crop).getString("DesignJsonPath"));
        NewOrderSignInActivity signIn = orderPrints(crop);

        File[] order = orderTemp();
        assertEquals(1, order.length);
        // The size code is PP5151. The final group 003 matches three sheets of six for the count
        // of 18.
        assertEquals("001-PP5151-003.jpg", order[0].getName());
        BitmapFactory.Options photo = bounds(order[0]);
        // A square output of about 600 px, with a tolerance of 4, well below the 1200 px source.
        // This shows the zoom cropped closer.
        assertEquals(600, photo.outWidth, 4);
        assertEquals(600, photo.outHeight, 4);
        assertEquals("180.00", new JSONObject(signIn.getIntent().getStringExtra("datajsonobjectString")).getString("TotalOrderPrice"));
    }

    /** The classic passport button orders straight from its Order button, at its own price, with no preview. */
    @Test
    public void classicPassportOrdersWithoutPreview() throws Exception {
        PassPortOptionCrop crop = open("OldPassPortSizeOptions");
        // For this category, button 5 shows Order at the framing step instead of leading to a
        // preview.
        assertEquals("Order", ((TextView) ((RelativeLayout) button(crop, 5)).getChildAt(0)).getText().toString());
        takePhoto(crop, 1200, 1600);
        save(crop);
        // After save, pressing Order goes straight to the send-or-order question; there is no
        // DisplayActivity.
        button(crop, 5).performClick();
        NewOrderSignInActivity signIn = orderPrints(crop);

        // The classic button uses the size code OP3545 and a price of 50.00, not PP3545 and 60.00.
        assertEquals("001-OP3545-001.jpg", orderTemp()[0].getName());
        assertEquals("50.00", new JSONObject(signIn.getIntent().getStringExtra("datajsonobjectString")).getString("TotalOrderPrice"));
    }

    /** The studio passport screen orders the photo it was started with. */
    @Test
    public void studioPassportScreenOrdersTheGivenPhoto() throws Exception {
        // The host hands over what the home screen gives a passport screen (data and settings) and the photo.
        Intent passport = open("OldPassPortSizeOptions").getIntent();
        File picked = Jobs.external("DCIM/Camera/face.jpg");
        writePhoto(picked, 900, 1200);
        // The intent copies the passport screen's intent, with its extras, and only changes the
        // target class.
        Intent intent = new Intent(passport).setClass(RuntimeEnvironment.getApplication(), NewStudioModePassportEditActivity.class);
        // The photo path is handed over in the selectImages extra.
        intent.putExtra("selectImages", picked.getAbsolutePath());
        NewStudioModePassportEditActivity studio = Robolectric.buildActivity(NewStudioModePassportEditActivity.class, intent).setup().get();
        // The studio screen is ready once button 4 is shown with the count 8.
        Jobs.waitFor(() -> button(studio, 4).isShown() && "8".equals(text(button(studio, 4))));

        // With the order list's folder gone, the order file can't be written: the order stops with the error.
        File prints = Jobs.external(CommonUtils.AppFolderName + "/photoprints"), away = Jobs.external("photoprints-away");
        // Renaming the photoprints folder makes writing the order file fail. renameTo must
        // succeed, or the check below would not test anything.
        assertTrue(prints.renameTo(away));
        button(studio, 5).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Jobs.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast must start with 7028 and no activity may start. Only then is the folder
        // restored.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("7028"));
        assertNull(shadowOf(studio).peekNextStartedActivity());
        // The folder is put back before the retry, so the second order can write its file.
        assertTrue(away.renameTo(prints));

        button(studio, 5).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Jobs.waitFor(() -> shadowOf(studio).peekNextStartedActivity() != null);
        NewOrderSignInActivity signIn = Jobs.next(studio, NewOrderSignInActivity.class);

        File[] order = orderTemp();
        assertEquals(1, order.length);
        assertEquals("001-OP3545-001.jpg", order[0].getName());
        // The order photo keeps the 900 px width of the photo handed over.
        assertEquals(900, bounds(order[0]).outWidth);
        assertEquals("50.00", new JSONObject(signIn.getIntent().getStringExtra("datajsonobjectString")).getString("TotalOrderPrice"));
    }

    /** Home, then the passport button of the category; returns once its sizes are shown. */
    private static PassPortOptionCrop open(String arrayName) {
        StandardMainActivity home = Jobs.home();
        View product = null;
        for (int row : new int[] {R.id.linearLayoutButtonsTop, R.id.linearLayoutButtonsBottom}) {
            LinearLayout layout = (LinearLayout) home.findViewById(row);
            for (int i = 0; i < layout.getChildCount(); i++) {
                // Every matching button overwrites product, so the last match in row order wins.
                // With no match, product stays null and performClick throws NullPointerException.
                if (arrayName.equals(layout.getChildAt(i).getTag(R.string.array_name_holder))) product = layout.getChildAt(i);
            }
        }
        product.performClick();
        PassPortOptionCrop crop = Jobs.next(home, PassPortOptionCrop.class);
        // The screen is ready once myKey is positive and button 5 is shown.
        Jobs.waitFor(() -> crop.myKey > 0 && button(crop, 5).isShown());
        return crop;
    }

    /** Taps the photo frame, chooses the camera, and the camera app writes its photo where it was told. */
    private static void takePhoto(PassPortOptionCrop crop, int width, int height) throws Exception {
        ((RelativeLayout) crop.findViewById(22)).getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The camera intent must be started by the click, and its action must be image capture.
        Intent camera = shadowOf(crop).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written to the EXTRA_OUTPUT path before RESULT_OK is delivered, so the
        // screen finds the file when it handles the result.
        writePhoto(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width, height);
        shadowOf(crop).receiveResult(camera, Activity.RESULT_OK, null);
        // When button 5 is tagged save, the framing step is active.
        Jobs.waitFor(() -> "save".equals(button(crop, 5).getTag(R.string.view_click)));
    }

    /** The Save button of the framing step; returns once the framed photo is in the frame. */
    private static void save(PassPortOptionCrop crop) {
        button(crop, 5).performClick();
        ImageView photo = (ImageView) ((RelativeLayout) crop.findViewById(22)).getChildAt(0);
        // Both conditions are needed. The frame must show PassPort.jpg, and button 5 must have
        // left the save state, or a preview or order would use an unsaved frame.
        Jobs.waitFor(() -> "PassPort.jpg".equals(photo.getTag()) && !"save".equals(button(crop, 5).getTag(R.string.view_click)));
    }

    /**
     * Preview, then the page's calls (under Robolectric the WebView runs no script): once drawn,
     * getCompletionValues("Success"); on its Order button, getValues with the values the page hands
     * over. Returns the data the page was given.
     */
    private static JSONObject previewAndOrder(PassPortOptionCrop crop) throws Exception {
        button(crop, 5).performClick();
        Jobs.waitFor(() -> shadowOf(crop).peekNextStartedActivity() != null);
        DisplayActivity display = Jobs.next(crop, DisplayActivity.class);
        WebView page = (WebView) display.findViewById(R.id.webviewDisplay);
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // The loaded page, with its query removed, must be the demo index page in the assets.
        assertEquals("file:///android_asset/ICX-Demo/index.html", url.buildUpon().clearQuery().build().toString());
        // The dataJsonPath parameter holds the data file's path as hex-encoded UTF-8. hex() turns
        // it back into bytes before the file is read.
        JSONObject data = new JSONObject(CommonUtils.readFile(new String(hex(url.getQueryParameter("dataJsonPath")), "UTF-8")));
        JSONObject user = data.getJSONArray("Users").getJSONObject(0);
        // The first user's IdData F02 entry must name a file that exists, the saved frame photo.
        assertTrue(new File(user.getJSONObject("IdData").getString("F02")).isFile());
        JSONObject design = new JSONObject(CommonUtils.readFileFromAssets(data.getString("DesignJsonPath").substring("file:///android_asset/".length()), display));

        Object web = shadowOf(page).getJavascriptInterface("DgBrandMobileWeb");
        // The Success completion call alone must not close the preview.
        call(web, "getCompletionValues", "Success");
        assertFalse(display.isFinishing());
        // getValues gets the order action, a count of 1, the sheet PNG, the design JSON, and an
        // output path made of OutputImagePath and the user's ExportFileName. It also gets 1 and
        // the page URL's save parameter, with empty strings elsewhere. These stand for what the
        // page's Order button would send.
        call(web, "getValues", "order", "1", sheet(design), "", design.toString(),
                data.getString("OutputImagePath") + "/" + user.getString("ExportFileName"), "1", url.getQueryParameter("save"), "", "");
        // The order call finishes DisplayActivity, which is the point where the passport screen
        // takes over again.
        assertTrue(display.isFinishing());
        Jobs.reply(crop, display);
        return data;
    }

    /** "Order prints" in the send-or-order question; returns the sign-in screen the order goes on to. */
    private static NewOrderSignInActivity orderPrints(PassPortOptionCrop crop) {
        // Item 1 of the send-or-order dialog is Order prints. The dialog must already be the
        // latest alert.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Jobs.waitFor(() -> shadowOf(crop).peekNextStartedActivity() != null);
        return Jobs.next(crop, NewOrderSignInActivity.class);
    }

    private static File[] orderTemp() {
        // Lists the photos staged for the order. It returns null if the orderTemp folder does not
        // exist.
        return Jobs.external(CommonUtils.AppFolderName + "/orderTemp").listFiles();
    }

    /** Button n (1 to 5) of the screen's button bar. */
    private static View button(Activity screen, int n) {
        // Children are counted from 0, so n = 1 to 5 skips child 0 of the bar layout.
        return ((LinearLayout) screen.findViewById(R.id.linearLayoutFragmentParent)).getChildAt(n);
    }

    private static String text(View button) {
        // The button's caption is child 2 of its RelativeLayout.
        return ((TextView) ((RelativeLayout) button).getChildAt(2)).getText().toString();
    }

    /** Taps a button that opens a list and picks the entry with the title. */
    private static void pick(View button, String title) {
        button.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.equals(item.getTitle().toString())) {
                // The listener is called directly, as a tap would, and the method returns at the
                // first title that matches.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        // If no entry matches, the test fails with the missing title, not with a null pointer
        // later.
        throw new AssertionError("no entry " + title);
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each tap is held for 50 ms, and the second tap starts 100 ms after the first, close
        // enough to count as a double tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Object call(Object target, String name, String... values) throws Exception {
        // Picks the first public method with this name and parameter count; getMethods also
        // returns inherited public methods. Every value is passed as a String.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == values.length) {
                method.setAccessible(true);
                return method.invoke(target, (Object[]) values);
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        // Each pair of hex digits becomes one byte, so "4142" gives 0x41 0x42. An odd final digit
        // is dropped.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** The sheet as the page's canvas hands it over: a PNG data URL, 912 px wide, in the design's proportions. */
    private static String sheet(JSONObject design) throws Exception {
        // The height is scaled from the design's sheet size in millimetres. A 152 by 102 mm sheet
        // gives 912 × 102 / 152 = 612 px.
        Bitmap bitmap = Bitmap.createBitmap(912, (int) Math.round(design.getDouble("SheetHeightMM") * 912 / design.getDouble("SheetWidthMM")), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the data URL on one line, with no line breaks inside the base64.
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded: decodeFile returns null and fills outWidth and outHeight.
        // If the file can't be decoded, both stay -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    /** A photo as a camera writes it: a JPEG with a face-like mark in its middle. */
    private static void writePhoto(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(200, 220, 240));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(180, 120, 90));
        // The oval spans 30 to 70 percent of the width and 25 to 70 percent of the height. For
        // 1200 by 1600, that is x 360 to 840 and y 400 to 1120.
        canvas.drawOval(width * 0.3f, height * 0.25f, width * 0.7f, height * 0.7f, paint);
        // Parent folders are created so a path like DCIM/Camera can be written on fresh storage.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

}

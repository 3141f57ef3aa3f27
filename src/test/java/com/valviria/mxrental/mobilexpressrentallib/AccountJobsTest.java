/*
 * Drives the account screens end to end against the local lab server and transfer relay. Jobs
 * starts them on free ports before each test and stops them after it, so every test begins with
 * fresh server data. Each test builds a screen and fills its fields through Jobs.type, then
 * clicks. It then lets background server calls and the main looper run with Jobs.waitFor before
 * asserting on screen text, on returned results, or on the users and stores the lab records.
 * Jobs.next builds the screen the previous one started, and Jobs.reply carries a finished screen's
 * result back to its caller.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account jobs against the lab stand-in: register and forgot password from the order sign-in
 * screen, the store owner moving the store, and the album download by access code.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Starts fresh servers for each test. startServers also resets the static
     * CommonUtils.DeviceMxProBaseUrl, which storeOwnerWithAWrongPasswordStaysOnSignIn changes, so
     * that change does not reach the next test.
     */
    @Before
    public void setUp() throws Exception {
        Jobs.startServers();
    }

    /**
     * stopServers skips whichever server is null and then clears both fields, so it is harmless
     * after a failed start.
     */
    @After
    public void tearDown() throws Exception {
        Jobs.stopServers();
    }

    /**
     * Registers a user from the order sign-in screen. Checks the record the lab stored, and that
     * the sign-in screen, once given the result, shows the new email as user name with an empty
     * password.
     */
    @Test
    public void registerFromSignInFillsTheEmail() throws Exception {
        NewOrderSignInActivity signIn = signIn();
        signIn.findViewById(R.id.textViewOrderSignInNewUser).performClick();
        // Jobs.next fails here unless the click started NewUserActivity.
        NewUserActivity newUser = Jobs.next(signIn, NewUserActivity.class);
        Jobs.type(newUser, R.id.editTextNewUserName, "Lena Holm");
        Jobs.type(newUser, R.id.editTextNewUserEmail, "lena@example.com");
        Jobs.type(newUser, R.id.editTextNewUserMobile, "5550103");
        Jobs.type(newUser, R.id.editTextNewUserPassword, "lena-pass");
        newUser.findViewById(R.id.buttonNewUserDone).performClick();
        // Registration runs in the background. The screen finishing means the server answered and
        // the screen set its result.
        Jobs.waitFor(newUser::isFinishing);

        JSONObject user = Jobs.lab.users().get("lena@example.com");
        assertEquals("Lena Holm", user.getString("Name"));
        assertEquals("lena-pass", user.getString("Password"));
        // The test never types a country, so this CountryId is one the screen supplies itself.
        assertEquals("1", user.getString("CountryId"));
        // Hands newUser's result code and intent to signIn, as the platform does on return.
        // Without this the sign-in fields would stay unfilled.
        Jobs.reply(signIn, newUser);
        assertEquals("lena@example.com", Jobs.text(signIn, R.id.editTextOrderSignInUserName));
        assertEquals("", Jobs.text(signIn, R.id.editTextOrderSignInPassword));
    }

    @Test
    public void forgotPasswordReturnsTheUserName() throws Exception {
        // The forgot-password request must finish the screen with RESULT_OK and hand the typed
        // user name back.
        NewOrderSignInActivity signIn = signIn();
        signIn.findViewById(R.id.textViewOrderSignInForgotPassword).performClick();
        ForgotPassword forgot = Jobs.next(signIn, ForgotPassword.class);
        Jobs.type(forgot, R.id.editTextForgotPasswordUserName, "anna@example.com");
        forgot.findViewById(R.id.buttonForgotPasswordDone).performClick();
        Jobs.waitFor(forgot::isFinishing);

        // The finished screen still holds the server's confirmation text, so it can be read after
        // isFinishing.
        assertEquals("The password has been sent to anna@example.com.", Jobs.text(forgot, R.id.textViewForgotPasswordInformation));
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
        // The result intent carries a JSON string under datajsonobjectString whose UserName is the
        // name typed.
        JSONObject data = new JSONObject(shadowOf(forgot).getResultIntent().getStringExtra("datajsonobjectString"));
        assertEquals("anna@example.com", data.getString("UserName"));
    }

    /** A bad email never reaches the server at register; an unknown one is refused by it at forgot password. */
    @Test
    public void signInScreenRefusesBadEmails() throws Exception {
        // The register half is checked straight after the click with no waitFor. The error shows
        // at once, the screen stays open and the lab gains no user, so the malformed email is
        // refused on the device.
        NewOrderSignInActivity signIn = signIn();
        signIn.findViewById(R.id.textViewOrderSignInNewUser).performClick();
        NewUserActivity newUser = Jobs.next(signIn, NewUserActivity.class);
        Jobs.type(newUser, R.id.editTextNewUserName, "Lena Holm");
        Jobs.type(newUser, R.id.editTextNewUserEmail, "lena.example.com");
        Jobs.type(newUser, R.id.editTextNewUserMobile, "5550103");
        Jobs.type(newUser, R.id.editTextNewUserPassword, "lena-pass");
        newUser.findViewById(R.id.buttonNewUserDone).performClick();
        assertEquals("5203 - Error : The Email is not valid.", Jobs.text(newUser, R.id.textViewNewUserInformation));
        assertFalse(newUser.isFinishing());
        assertFalse(Jobs.lab.users().containsKey("lena.example.com"));

        signIn.findViewById(R.id.textViewOrderSignInForgotPassword).performClick();
        ForgotPassword forgot = Jobs.next(signIn, ForgotPassword.class);
        Jobs.type(forgot, R.id.editTextForgotPasswordUserName, "nobody@example.com");
        forgot.findViewById(R.id.buttonForgotPasswordDone).performClick();
        // This error comes from the server in the background, and the screen never finishes, so
        // the test waits on the text prefix instead.
        Jobs.waitFor(() -> Jobs.text(forgot, R.id.textViewForgotPasswordInformation).startsWith("Error"));
        assertEquals("Error :: nobody@example.com is not registered.", Jobs.text(forgot, R.id.textViewForgotPasswordInformation));
        assertFalse(forgot.isFinishing());
    }

    /**
     * An owner signs in and moves store S100 to the simulated GPS position, then a second map
     * confirms without moving.
     */
    @Test
    public void storeOwnerMovesTheStoreToTheCurrentPosition() throws Exception {
        StandardMainActivity home = Jobs.home();
        // The simulated fix is set before the owner screens are built, so the current-location
        // button reads 18.61, 73.79.
        here(18.61, 73.79);
        // The owner sign-in is built directly with an intent from home rather than reached by a
        // click.
        StoreOwnerSignIn ownerSignIn = Robolectric.buildActivity(StoreOwnerSignIn.class, new Intent(home, StoreOwnerSignIn.class)).setup().get();
        Jobs.type(ownerSignIn, R.id.editTextStoreOwnerSignInUserName, "central@example.com");
        Jobs.type(ownerSignIn, R.id.editTextStoreOwnerSignInPassword, "central-pass");
        ownerSignIn.findViewById(R.id.buttonStoreOwnerSignInDone).performClick();
        // Sign-in succeeds by starting the map while staying open, so the test waits for a started
        // activity, not for finishing.
        Jobs.waitFor(() -> shadowOf(ownerSignIn).peekNextStartedActivity() != null);

        StoreOwnerMapActivity map = Jobs.next(ownerSignIn, StoreOwnerMapActivity.class);
        // Moves the marker to the simulated device position.
        map.findViewById(R.id.buttonStoreMapCurrentLocation).performClick();
        // Confirming opens a question dialog. Its positive button, clicked next, sends the new
        // position to the server.
        map.findViewById(R.id.buttonPhotoBookMyOrderConfirm).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm dialog is an alert too, so the title check is what tells the server's answer
        // apart from it. The answer may take several looper turns to appear.
        Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Store location change".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the answer dialog closes the map.
        Jobs.waitFor(map::isFinishing);

        // The lab's S100 record now holds the simulated position, as strings.
        JSONObject store = Jobs.lab.stores().get("S100");
        assertEquals("18.61", store.getString("Lat"));
        assertEquals("73.79", store.getString("Lon"));
        // Given the map's result, the owner sign-in starts the home screen with jumpToNextActivity
        // "1".
        Jobs.reply(ownerSignIn, map);
        Intent back = shadowOf(ownerSignIn).getNextStartedActivity();
        assertEquals(StandardMainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("1", back.getStringExtra("jumpToNextActivity"));

        // Confirmed without moving the marker, the store is put where the map shows it.
        StoreOwnerMapActivity unmoved = Robolectric.buildActivity(StoreOwnerMapActivity.class, map.getIntent()).setup().get();
        // A second map started from the first map's intent. That intent was built before the move,
        // and current location is not pressed here.
        unmoved.findViewById(R.id.buttonPhotoBookMyOrderConfirm).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until a dialog other than the confirm one appears, which means the server replied.
        Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        // The latitude is back to 18.5204, the value S100 holds before any move as the
        // wrong-password test shows, so the unmoved map sent the position it was started with.
        assertEquals("18.5204", store.getString("Lat"));
    }

    /**
     * A refused sign-in must leave the screen open, start nothing and leave the store where it
     * was. A reply that is not valid JSON must also show as an error.
     */
    @Test
    public void storeOwnerWithAWrongPasswordStaysOnSignIn() throws Exception {
        StandardMainActivity home = Jobs.home();
        here(18.61, 73.79);
        StoreOwnerSignIn ownerSignIn = Robolectric.buildActivity(StoreOwnerSignIn.class, new Intent(home, StoreOwnerSignIn.class)).setup().get();
        Jobs.type(ownerSignIn, R.id.editTextStoreOwnerSignInUserName, "central@example.com");
        // This password belongs to another account, so the lab refuses the pair.
        Jobs.type(ownerSignIn, R.id.editTextStoreOwnerSignInPassword, "north-pass");
        ownerSignIn.findViewById(R.id.buttonStoreOwnerSignInDone).performClick();
        Jobs.waitFor(() -> Jobs.text(ownerSignIn, R.id.textViewStoreOwnerSignInformation).startsWith("Error"));

        assertEquals("Error :: Wrong e-mail or password.", Jobs.text(ownerSignIn, R.id.textViewStoreOwnerSignInformation));
        // No next screen is started, and S100 keeps its starting latitude.
        assertNull(shadowOf(ownerSignIn).getNextStartedActivity());
        assertEquals("18.5204", Jobs.lab.stores().get("S100").getString("Lat"));

        // A reply that is not the lab's JSON is shown as an error as well.
        CommonUtils.DeviceMxProBaseUrl += "missing/";
        // DeviceMxProBaseUrl now ends in missing/, so this click reaches a path the lab does not
        // serve. setUp restores the URL for the next test.
        ownerSignIn.findViewById(R.id.buttonStoreOwnerSignInDone).performClick();
        // The expected text begins "2802 - Error", not "Error", so a prefix wait would time out.
        // The hidden progress bar marks the call as done instead.
        Jobs.waitFor(() -> ownerSignIn.findViewById(R.id.progressBarStoreOwnerSignIn).getVisibility() == View.GONE);
        assertEquals("2802 - Error : While getting data from server.", Jobs.text(ownerSignIn, R.id.textViewStoreOwnerSignInformation));
    }

    /**
     * Runs the album download task directly, with a hosting activity that records its callback.
     * The file for access code ALB123 must land at temp/ALB123/ALB123.complete and hold the album
     * JSON.
     */
    @Test
    public void albumDownloadByAccessCodeSavesItsFile() throws Exception {
        AlbumHost host = Robolectric.buildActivity(AlbumHost.class).setup().get();
        File temp = Jobs.external(CommonUtils.AppFolderName + "/SendAnyWhereTemp");
        // The destination folder is created before the task runs.
        temp.mkdirs();
        // The album service URL uses the lab's current port, which changes with every test.
        new LongRunningDownloadPhotoAlbum(host, "Downloading album...", "ALB123", temp.getPath(),
                "http://127.0.0.1:" + Jobs.lab.port() + "/AlbumService.svc", "LAB1").execute();
        // completed is set only in the callback, so this waits for the task to report, whether it
        // succeeded or failed.
        Jobs.waitFor(() -> host.completed);

        // If the download failed, the callback's message text becomes the assertion message.
        assertTrue(host.message, host.success);
        File complete = new File(temp, "ALB123/ALB123.complete");
        assertEquals(complete.getPath(), host.completeFilePath);
        JSONObject album = new JSONObject(new String(Files.readAllBytes(complete.toPath()), StandardCharsets.UTF_8));
        assertEquals("Wedding", album.getString("Title"));
    }

    /** A screen that runs the album download, as the class asks of its host. */
    public static class AlbumHost extends Activity implements LongRunningDownloadPhotoAlbum.LongRunningDownloadPhotoAlbumHandler {
        /**
         * Written by the callback and polled by the test between main-looper turns.
         */
        boolean completed;
        boolean success;
        String message;
        String completeFilePath;

        /**
         * Keeps only what the test checks. The access code, service-exception flag, details code
         * and base path are dropped.
         */
        @Override
        public void LongRunningDownloadPhotoAlbumComplete(boolean theSuccess, String theAccessCode, boolean theServiceException,
                String theMessageText, String theDetailsCode, String theCompleteFileSdCardPath, String theHttpBasePath) {
            completed = true;
            success = theSuccess;
            message = theMessageText;
            completeFilePath = theCompleteFileSdCardPath;
        }
    }

    /** The order sign-in screen, started with the extras the print screen's order gives it. */
    private static NewOrderSignInActivity signIn() throws Exception {
        // Taps the first top-bar button on home only to capture the intent it starts. The print
        // screen itself is never built. The sign-in screen is then built from that intent's data
        // and common-utils extras, plus a photo-print JSON with TotalFiles "1".
        StandardMainActivity home = Jobs.home();
        ((LinearLayout) home.findViewById(R.id.linearLayoutButtonsTop)).getChildAt(0).performClick();
        Intent prints = shadowOf(home).getNextStartedActivity();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewOrderSignInActivity.class);
        intent.putExtra("datajsonobjectString", prints.getStringExtra("datajsonobjectString"));
        intent.putExtra("photoPrintDatajsonobjectString", new JSONObject().put("TotalFiles", "1").toString());
        intent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA",
                prints.getSerializableExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA"));
        return Robolectric.buildActivity(NewOrderSignInActivity.class, intent).setup().get();
    }

    /** The device's position, as the location providers report it. */
    private static void here(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time before GPS is enabled and the fix is reported
        // to the shadow location manager.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

}

/*
 * Lets a store owner sign in with an email and password and then move on to a map screen for
 * resetting the store location. The Done button checks both fields and runs StoreSignIn, which
 * posts a JSON request on a background thread and returns the raw reply text. onPostExecute parses
 * that reply, keeps the store details in storeJson and, when a location is available, starts
 * StoreOwnerMapActivity for a result. A successful result, the Back button, the Back key or a
 * missing location each return to one of three main activities, chosen by the CommonUtils mode
 * flags. userName and password are set on the UI thread before the task starts, and the task reads
 * them afterwards.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoreOwnerSignIn extends Activity
{
    private String userName;
    private String password;
    private TextView myTextViewStoreOwnerSignInformation;
    private ProgressBar myProgressBar;
    /**
     * Filled from a fresh GPSTracker in onPostExecute just before they are passed as extras to the
     * map screen.
     */
    double latitude;
    double longitude;
    /**
     * Created in onCreate and replaced in onPostExecute; onDestroy stops whichever instance is
     * current.
     */
    private GPSTracker myGps;
    private CommonUtils comUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_owner_sign_in);

        myTextViewStoreOwnerSignInformation = findViewById(R.id.textViewStoreOwnerSignInformation);
        myProgressBar = findViewById(R.id.progressBarStoreOwnerSignIn);

        comUtils = new CommonUtils();
        myGps = new GPSTracker(StoreOwnerSignIn.this);
        // Only prompts the user to enable location here; sign-in is not blocked, and location is
        // checked again after a successful reply.
        if (!myGps.canGetLocation())
        {
            myGps.showSettingsAlert();
        }

        Button myButtonStoreOwnerSignInDone = findViewById(R.id.buttonStoreOwnerSignInDone);
        myButtonStoreOwnerSignInDone.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

                // Both values are kept in fields because the background task builds its request
                // from them and onPostExecute forwards them to the map screen.
                userName = ((EditText) findViewById(R.id.editTextStoreOwnerSignInUserName)).getText().toString();
                password = ((EditText) findViewById(R.id.editTextStoreOwnerSignInPassword)).getText().toString();

                // Empty fields are checked first, so an empty email reports code 2805 rather than
                // the invalid-email code 2803.
                if (userName.isEmpty() || password.isEmpty()) {
                    String ErrorText = "2805 - Error : The Username(Email) and Password should not be empty.";
                    Toast.makeText(StoreOwnerSignIn.this, ErrorText, Toast.LENGTH_LONG).show();
                    myTextViewStoreOwnerSignInformation.setText(ErrorText);
                }
                else if (!CommonUtils.ValidEmail(userName))
                {
                    String ErrorText = "2803 - Error : The Username(Email) is not valid.";
                    Toast.makeText(StoreOwnerSignIn.this, ErrorText, Toast.LENGTH_LONG).show();
                    myTextViewStoreOwnerSignInformation.setText(ErrorText);
                }
                else {
                    // A new task is created on each valid click, since an AsyncTask instance can
                    // run only once.
                    new StoreSignIn().execute();
                }
            }

        });


        // Back button click
        final Button back = findViewById(R.id.buttonStoreOwnerSignInBack);
        back.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent data;
                // NewStudioMode is tested before StudioMode, so when both flags are set the new
                // studio main screen wins.
                if (CommonUtils.NewStudioMode) {
                    data = new Intent(StoreOwnerSignIn.this, NewStudioModeMainActivity.class);
                } else if (CommonUtils.StudioMode) {
                    data = new Intent(StoreOwnerSignIn.this, MainActivityStudio.class);
                } else {
                    data = new Intent(StoreOwnerSignIn.this, StandardMainActivity.class);
                }

                // Every return path to a main screen sends this extra with the value "1".
                data.putExtra("jumpToNextActivity", "1");
                // CLEAR_TOP with SINGLE_TOP reuses an existing main activity instance and removes
                // the activities above it, including this one.
                data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(data);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        //stop using the GPS
        if (myGps != null)
        {
            // The null check covers onDestroy running before onCreate has assigned the tracker.
            myGps.stopUsingGPS();
        }

        super.onDestroy();
    }

    /**
     * Called when the Activity that is called for return is finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 9106 is the request code used when starting StoreOwnerMapActivity in onPostExecute; only
        // an OK result from that screen leads back to the main activity.
        if (requestCode == 9106 && resultCode == RESULT_OK)
        {
            Intent mainActivityIntent = null;
            if (CommonUtils.NewStudioMode) {
                mainActivityIntent = new Intent(StoreOwnerSignIn.this, NewStudioModeMainActivity.class);
            } else if (CommonUtils.StudioMode) {
                mainActivityIntent = new Intent(StoreOwnerSignIn.this, MainActivityStudio.class);
            } else {
                mainActivityIntent = new Intent(StoreOwnerSignIn.this, StandardMainActivity.class);
            }
            mainActivityIntent.putExtra("jumpToNextActivity", "1");
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mainActivityIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // The superclass call finishes this activity, and the main activity is then started on top
        // of the cleared stack.
        super.onBackPressed();
        Intent data;
        if (CommonUtils.NewStudioMode) {
            data = new Intent(StoreOwnerSignIn.this, NewStudioModeMainActivity.class);
        } else if (CommonUtils.StudioMode) {
            data = new Intent(StoreOwnerSignIn.this, MainActivityStudio.class);
        } else {
            data = new Intent(StoreOwnerSignIn.this, StandardMainActivity.class);
        }

        data.putExtra("jumpToNextActivity", "1");
        data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(data);
    }

    /**
     * Written by StoreSignIn.onPostExecute for each successful reply element and read when
     * building the map screen intent.
     */
    private JSONObject storeJson;

    /**
     * Runs the sign-in request off the UI thread: onPreExecute shows the progress bar,
     * doInBackground returns the reply body or an exception message, and onPostExecute acts on it
     * on the UI thread.
     */
    private class StoreSignIn extends AsyncTask<Void, Void, String>
    {
        /**
         * Reads the whole stream in 4096-byte chunks and decodes each chunk on its own with the
         * platform default charset.
         */
        protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException
        {
            InputStream in = entity.getContent();
            StringBuffer out = new StringBuffer();
            // Starting at 1 makes the loop run at least once; it ends when read returns -1 at end
            // of stream, or 0.
            int n = 1;
            while (n > 0)
            {
                byte[] b = new byte[4096];
                n = in.read(b);
                if (n > 0)
                {
                    out.append(new String(b, 0, n));
                }
            }
            return out.toString();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // onPostExecute hides the bar again on every path, including the early return for a
            // service error.
            myProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params)
        {
            HttpClient httpClient = new DefaultHttpClient();

            // The endpoint path is appended directly, so the base URL is expected to end with a
            // slash.
            String url = CommonUtils.DeviceMxProBaseUrl;
            HttpPost httpPost = new HttpPost(url + "StoreService.svc/AppStoreSignIn");

            JSONObject myJsonDataService = null;
            try
            {
                // The request body has two sections: Content, holding the version, Quuid and app
                // name, and StoreDetails, holding the entered email and password.
                myJsonDataService = new JSONObject();

                JSONObject jsonContent = new JSONObject();
                comUtils.putStringToJson(jsonContent, "VersionNumber", "4.0");
                comUtils.putStringToJson(jsonContent, "Quuid", CommonUtils.QuuId);
                comUtils.putStringToJson(jsonContent, "App", "ADRICARDXPRESS");
                comUtils.putStringToJson(myJsonDataService, "Content", jsonContent);

                JSONObject jsonStoreDetails = new JSONObject();
                comUtils.putStringToJson(jsonStoreDetails, "Email", userName);
                comUtils.putStringToJson(jsonStoreDetails, "Password", password);
                comUtils.putStringToJson(myJsonDataService, "StoreDetails", jsonStoreDetails);

            } catch (Exception e)
            {
                // A failure while building the JSON is only printed; the request is still
                // attempted below with whatever was built.
                System.out.println(e);
            }

            String response = "";
            try
            {
                // The body is sent as UTF-8 JSON, and the accept header asks for a JSON reply.
                StringEntity s = new StringEntity(myJsonDataService.toString());
                s.setContentEncoding("UTF-8");
                s.setContentType("application/json");

                response = getASCIIContentFromEntity(s);

                httpPost.setEntity(s);
                httpPost.addHeader("accept", "application/json");
                HttpContext localContext = new BasicHttpContext();

                HttpResponse httpResponse = httpClient.execute(httpPost, localContext);
                HttpEntity entity = httpResponse.getEntity();
                // Holds the reply text on success, replacing anything stored in response earlier.
                response = getASCIIContentFromEntity(entity);
            } catch (Exception e)
            {
                // Only an unknown host shows the connection alert; runOnUiThread is needed because
                // this code runs on the background thread.
                if (e instanceof UnknownHostException)
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run(){

                            String title = "Sign In Error";
                            String messageText = "2804 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, Please try again later.";
                            myTextViewStoreOwnerSignInformation.setText(messageText);
                            CommonUtils.showAlertDialog(StoreOwnerSignIn.this, messageText, title);
                        }
                    });

                    // In every failure case the exception message becomes the result, and it can
                    // be null, so onPostExecute then skips parsing.
                    response = e.getLocalizedMessage();
                }
                else
                {
                    response = e.getLocalizedMessage();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String results)
        {
            // An exception message that is not JSON fails to parse below and is reported as error
            // 2802.
            if (results != null)
            {
                Log.d("Return json", results);

                try
                {
                    int i = 0;
                    // A single reply object is wrapped into a one-element array so that both reply
                    // shapes go through the same loop, for example {"Head":...} becomes
                    // [{"Head":...}].
                    if (!results.startsWith("["))
                    {
                        results = "[" + results + "]";
                    }
                    JSONArray jsonArray = new JSONArray(results);
                    for (; i < jsonArray.length(); i++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        JSONObject headJsonObj = jsonObject.getJSONObject("Head");
                        // The service marks success with the string "1" in Head.ErrorCode; any
                        // other value is treated as a service error.
                        if (headJsonObj.getString("ErrorCode").equals("1"))
                        {
                            JSONArray storeJsonArray = jsonObject.getJSONArray("StoreDetails");
                            storeJson = storeJsonArray.getJSONObject(i);
                        } else
                        {
                            // The service's own ErrorText is shown in the label and a toast,
                            // prefixed with "Error :: ".
                            String serviceErrorText = headJsonObj.getString("ErrorText");
                            String messageText = "Error :: " + serviceErrorText;
                            myTextViewStoreOwnerSignInformation.setText(messageText);
                            Toast.makeText(getApplicationContext(), myTextViewStoreOwnerSignInformation.getText().toString(), Toast.LENGTH_LONG).show();
                            myProgressBar.setVisibility(View.GONE);
                            // Returning here skips the control re-enabling at the end of this
                            // method, so the bar is hidden just above.
                            return;
                        }
                    }

                    // A new tracker is created to read the current location right now, replacing
                    // the one from onCreate.
                    myGps = new GPSTracker(StoreOwnerSignIn.this);
                    if (myGps.canGetLocation())
                    {
                        latitude = myGps.getLatitude();
                        longitude = myGps.getLongitude();
                        Intent intent = new Intent(StoreOwnerSignIn.this, StoreOwnerMapActivity.class);
                        intent.putExtra("Store", storeJson.toString());
                        intent.putExtra("Latitude", latitude);
                        intent.putExtra("Longitude", longitude);
                        intent.putExtra("Email", userName);
                        intent.putExtra("Password", password);
                        // The store JSON, coordinates and credentials travel as extras;
                        // onActivityResult handles the result under request code 9106.
                        startActivityForResult(intent, 9106);
                    } else
                    {
                        // Without a location the store location cannot be reset, so the alert is
                        // shown and this screen returns to the main activity.
                        String messageText = "2801 : Could not Continue resetting Store Location, due to error in finding your Current Location.";
                        CommonUtils.showAlertDialog(StoreOwnerSignIn.this, messageText, "Resetting Store Location");

                        Intent data;
                        if (CommonUtils.NewStudioMode) {
                            data = new Intent(StoreOwnerSignIn.this, NewStudioModeMainActivity.class);
                        } else if (CommonUtils.StudioMode) {
                            data = new Intent(StoreOwnerSignIn.this, MainActivityStudio.class);
                        } else {
                            data = new Intent(StoreOwnerSignIn.this, StandardMainActivity.class);
                        }

                        data.putExtra("jumpToNextActivity", "1");
                        data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(data);
                        finish();
                    }
                } catch (Exception e)
                {
                    // A failed request or a reply that is not the expected JSON is shown as an
                    // error. The cleanup below still runs.
                    e.printStackTrace();
                    myTextViewStoreOwnerSignInformation.setText("2802 - Error : While getting data from server.");
                    Toast.makeText(getApplicationContext(), myTextViewStoreOwnerSignInformation.getText().toString(), Toast.LENGTH_LONG).show();
                }
            }

            // Reached after a handled reply or a parse error, and also when results is null; it
            // re-enables the controls in the sign-in layout.
            RelativeLayout RelativeLayoutOwnerOrderSignIn = findViewById(R.id.RelativeLayoutOwnerOrderSignIn);
            CommonUtils.disableEnableControls(true, RelativeLayoutOwnerOrderSignIn);

            myProgressBar.setVisibility(View.GONE);
        }
    }
}

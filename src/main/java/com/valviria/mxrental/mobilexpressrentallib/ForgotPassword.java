/*
 * Shows a screen that takes an email address, checks it locally and then posts it as a JSON
 * request to the forgot-user endpoint on a background AsyncTask. The caller passes a JSON object
 * in the datajsonobjectString extra. onCreate parses it, and ForgotPasswordBackPressed hands it
 * back as the activity result when the screen is left by the back button, by system back or after
 * a successful response. The Done button and the fifth fragment button both call doneClicked,
 * which disables the form while LongRunningForgotPasswordIO runs. onPostExecute then either
 * finishes with the entered user name written into the JSON, or re-enables the form and shows an
 * error.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends Activity implements ButtonsFragment.FragmentButtonClickHandler {
        private ProgressBar myProgressBarForgotPassword;
        private String myForgotPasswordName;
        private TextView myTextViewForgotPasswordInformation;
        private CommonUtils comUtils;
        /**
         * JSON received from the caller. It is returned as the result extra of the same name, with
         * UserName added after a successful request.
         */
        private JSONObject datajsonobject;
        /**
         * Set in doneClicked before the task starts. onPostExecute reads it to copy the user name
         * into datajsonobject on success.
         */
        private UserDetail currentUserDetail = null;
        /**
         * Head values from the response items that onPostExecute parses, holding the last one
         * read.
         */
        private String serviceErrorCode = null;
        private String serviceErrorText = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_forgot_password);

            Bundle bundle = getIntent().getExtras();
            String datajsonobjectString = bundle
                    .getString("datajsonobjectString");
            // The JSON extra must parse. On failure the activity shows error 901 and finishes
            // before any view or listener is set up.
            try {
                this.datajsonobject = new JSONObject(datajsonobjectString);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this,
                        "901 - Error : The Product JSON Object creation error for Forgot Password. Could not continue.", Toast.LENGTH_LONG)
                        .show();
                finish();
                return;
            }

            // setLandscapeViewValue runs before the bottom fragment container's height is taken
            // from CommonUtils.cuBottomViewHeight.
            CommonUtils.setLandscapeViewValue(this);
            FrameLayout frameLayoutContainer = findViewById(R.id.frameLayoutContainer);
            ViewGroup.LayoutParams frameLayoutParams = frameLayoutContainer.getLayoutParams();
            frameLayoutParams.height = CommonUtils.cuBottomViewHeight;
            frameLayoutContainer.setLayoutParams(frameLayoutParams);


            comUtils = (CommonUtils) bundle
                    .getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
            myProgressBarForgotPassword = findViewById(R.id.progressBarForgotPassword);
            myTextViewForgotPasswordInformation = findViewById(R.id.textViewForgotPasswordInformation);
            CommonUtils.getStringFromJson(datajsonobject, "OrderTitle",
                    "Order");
            Button buttonForgotPasswordBack = findViewById(R.id.buttonForgotPassworBack);
            buttonForgotPasswordBack.setText(getResources().getString(R.string.commontuils_back_title));
            buttonForgotPasswordBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The result is set before finishing, so the caller receives the JSON
                    // unchanged when the user backs out.
                    ForgotPasswordBackPressed();
                    finish();
                }
            });

            Button buttonForgotPasswordDone = findViewById(R.id.buttonForgotPasswordDone);
            buttonForgotPasswordDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doneClicked();
                }
            });


            // The fragment is added only on first creation. After a recreation the fragment
            // manager restores the existing ButtonsFragment, so adding it again would stack a
            // second copy.
            if(savedInstanceState == null) {
                // The fragment's layout JSON is read from assets and passed to it in its arguments
                // under the key fragmentString.
                String fragmentString = CommonUtils.readFileFromAssets("ForgotPasswordFragmentJson.json", this);
                ButtonsFragment bf = new ButtonsFragment();
                Bundle fragmentBundle = new Bundle();
                fragmentBundle.putString("fragmentString", fragmentString);
                bf.setArguments(fragmentBundle);
                getFragmentManager().beginTransaction()
                        .add(R.id.frameLayoutContainer, bf)
                        .commit();
            }
            setOrientation();

        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
                getMenuInflater().inflate(R.menu.menu_forgot_password, menu);
            // Returning false keeps the inflated menu from being displayed.
            return false;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id == R.id.action_settings) {
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onBackPressed() {
            // The result is set before the superclass back handling finishes the activity, so it
            // is in place when the activity closes.
            ForgotPasswordBackPressed();
            super.onBackPressed();
    }

    /**
     * Locks the screen to portrait unless CommonUtils.MyIsLandscapeMode is set. In landscape mode
     * the requested orientation is left unchanged.
     */
    void setOrientation() {
        if (!CommonUtils.MyIsLandscapeMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new orientation in the shared CommonUtils field before reapplying the lock.
        CommonUtils.Orientation = newConfig.orientation;
        setOrientation();
    }

        /**
         * Packs the current datajsonobject into a result Intent with RESULT_OK. The back button,
         * system back and the success path all call this, so the caller gets RESULT_OK even when
         * no password request was made.
         */
        private void ForgotPasswordBackPressed() {
            Intent data = new Intent();
            data.putExtra("datajsonobjectString",
                    datajsonobject.toString());
            setResult(Activity.RESULT_OK, data);
        }

    /**
     * Checks the typed user name in order: first for emptiness (903), then with
     * CommonUtils.ValidEmail (904). Each error is shown both as a toast and in the information
     * text. Only a value that passes both checks disables the form and starts the background
     * request.
     */
    void doneClicked() {
        myForgotPasswordName = ((EditText) findViewById(R.id.editTextForgotPasswordUserName)).getText()
                .toString();
        if (myForgotPasswordName.isEmpty()) {
            String ErrorText = "903 - Error : The Username(Email) should not be empty.";
            Toast.makeText(this, ErrorText, Toast.LENGTH_LONG)
                    .show();
            myTextViewForgotPasswordInformation
                    .setText(ErrorText);
        } else if(!CommonUtils.ValidEmail(myForgotPasswordName)) {
            String ErrorText = "904 - Error : The Username(Email) is not valid.";
            Toast.makeText(this, ErrorText, Toast.LENGTH_LONG)
                    .show();
            myTextViewForgotPasswordInformation
                    .setText(ErrorText);
        } else {
            RelativeLayout RelativeLayoutForgotPassword = findViewById(R.id.RelativeLayoutForgotPassword);
            // The controls stay disabled until onPostExecute re-enables them after a failed
            // attempt. On success the activity finishes instead.
            CommonUtils.disableEnableControls(false,
                    RelativeLayoutForgotPassword);
            myTextViewForgotPasswordInformation
                    .setText("Please wait, connecting to server...");
            // AsyncTask.execute takes varargs, so the single UserDetail is wrapped in a
            // one-element array, and doInBackground reads index 0.
            UserDetail[] userDetailObjArray = new UserDetail[1];
            currentUserDetail = new UserDetail(myForgotPasswordName, null);
            userDetailObjArray[0] = currentUserDetail;
            LongRunningForgotPasswordIO longRunningInternetIO = new LongRunningForgotPasswordIO(
                    "Requesting for Password... Please Wait…");
            longRunningInternetIO
                    .execute(userDetailObjArray);
        }
    }

    /**
     * Fragment buttons one to four do nothing here. Only button five submits.
     */
    @Override
    public void FragmentButtonClickOneComplete(String theFragmentJson,
                                                  String theId, View v) {

    }

    @Override
    public void FragmentButtonClickTwoComplete(String theFragmentJson,
                                               String theId, View v) {

    }

    @Override
    public void FragmentButtonClickThreeComplete(String theFragmentJson,
                                               String theId, View v) {

    }

    @Override
    public void FragmentButtonClickFourComplete(String theFragmentJson,
                                               String theId, View v) {

    }

    @Override
    public void FragmentButtonClickFiveComplete(String theFragmentJson,
                                               String theId, View v) {
        // The fifth fragment button does the same thing as the Done button.
        doneClicked();
    }

    /**
     * Runs the HTTP POST off the UI thread. onPreExecute shows the blocking dialog, doInBackground
     * returns the response body or an exception message, and onPostExecute interprets that string
     * on the UI thread.
     */
    private class LongRunningForgotPasswordIO extends
            AsyncTask<UserDetail, Void, String> {
        /**
         * The dialog cannot be cancelled, so the user cannot interact while the request is
         * running. It is dismissed in onPostExecute, on success and on failure.
         */
        protected ProgressDialog progressDlg = new ProgressDialog(
                ForgotPassword.this, ProgressDialog.THEME_HOLO_DARK);

        public LongRunningForgotPasswordIO(String info) {
            super();
            progressDlg.setMessage(info);
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDlg.show();
        }

        /**
         * Reads the whole stream in 4096-byte chunks until read returns 0 or -1, and decodes each
         * chunk with the platform default charset. n starts at 1 so the loop runs at least once.
         * The finally block closes the stream even if a read throws.
         */
        protected String getASCIIContentFromEntity(HttpEntity entity)
                throws IllegalStateException, IOException {
            InputStream in = entity.getContent();
            StringBuffer out = new StringBuffer();
            int n = 1;
            try {
                while (n > 0) {
                    byte[] b = new byte[4096];
                    n = in.read(b);
                    if (n > 0)
                        out.append(new String(b, 0, n));
                }
            } finally {
                in.close();
            }
            return out.toString();
        }

        @Override
        protected String doInBackground(UserDetail... userDetailObjects) {
            Log.d("TAG", "LongRunningForgotPasswordIO  In doInBackground");

            HttpClient httpClient = new DefaultHttpClient();
            // The request URL is CommonUtils.DeviceMxProBaseUrl with DeviceForgotUserUrl appended.
            String url = CommonUtils.DeviceMxProBaseUrl;
            HttpPost httpPost = new HttpPost(url + CommonUtils.DeviceForgotUserUrl);
            String text = null;
            // If no UserDetail is passed, no request is sent and null is returned. onPostExecute
            // reports that as error 902.
            if (userDetailObjects.length >= 1) {
                try {
                    // This method runs on a worker thread, so views are only updated through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            myTextViewForgotPasswordInformation
                                    .setText("Please wait, querying from server...");
                        }
                    });
                    Log.d("TAG",
                            "RequestJson:: {\"Content\":{\"Quuid\":\""
                                    + CommonUtils.QuuId + "\"},\"UserDetails\":"
                                    + userDetailObjects[0].getUserJson().toString()
                                    + "}");

                    // Builds a body of the form
                    // {"Content":{"Quuid":<CommonUtils.QuuId>},"UserDetails":<user JSON>} by
                    // string concatenation.
                    StringEntity s = new StringEntity(
                            "{\"Content\":{\"Quuid\":\"" + CommonUtils.QuuId
                                    + "\"},\"UserDetails\":"
                                    + userDetailObjects[0].getUserJson().toString()
                                    + "}");
                    s.setContentEncoding("UTF-8");
                    s.setContentType("application/json");

                    // The request entity is read back here only for logging. StringEntity is
                    // repeatable, so it can still be sent afterwards.
                    text = getASCIIContentFromEntity(s);
                    Log.d("TAG", "Entity S:: " + text);
                    httpPost.setEntity(s);

                    // The accept header asks the server to reply in JSON, which onPostExecute
                    // expects.
                    httpPost.addHeader("accept", "application/json");
                    // Execute HTTP Post Request
                    HttpContext localContext = new BasicHttpContext();
                    HttpResponse response = httpClient.execute(httpPost,
                            localContext);
                    HttpEntity entity = response.getEntity();
                    // text is overwritten with the response body, and this is the value passed to
                    // onPostExecute.
                    text = getASCIIContentFromEntity(entity);
                } catch (Exception e) {
                    // For an unknown host, an alert with error 905 is also shown on the UI thread.
                    // In every failure case the exception's localized message becomes the result.
                    // Unless it parses as the expected JSON, onPostExecute shows the generic 902
                    // text.
                    if (e instanceof UnknownHostException) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String title = "Sign In Error";
                                String messageText = "905 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, Please try again later.";
                                myTextViewForgotPasswordInformation
                                        .setText(messageText);
                                CommonUtils
                                        .showAlertDialog(
                                                ForgotPassword.this,
                                                messageText,
                                                title);
                            }
                        });
                        text = e.getLocalizedMessage();
                    } else {
                        text = e.getLocalizedMessage();
                    }
                }
            }

            // Runs after both success and failure, because the catch above absorbs every
            // exception.
            httpClient.getConnectionManager().shutdown();
            return text;
        }

        @Override
        protected void onPostExecute(String results) {
            // Default message. It is kept when results is null, fails to parse, or has no items.
            String messageText = "902 - Error : While getting data from server.";
            if (results != null) {
                try {
                    // A single object is wrapped in brackets so object and array responses go
                    // through the same loop. For example, {"Head":{...}} becomes [{"Head":{...}}].
                    if (!results.startsWith("[")) {
                        results = "[" + results + "]";
                    }

                    JSONArray jsonArray = new JSONArray(results);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        JSONObject headJsonObj = jsonObj.getJSONObject("Head");
                        serviceErrorCode = headJsonObj.getString("ErrorCode");
                        // ErrorCode "1" counts as success. The server's ErrorText is shown,
                        // UserName is written into datajsonobject, the result is set and the
                        // activity finishes. The first such item ends the loop.
                        if (serviceErrorCode.equals("1")) {
                            serviceErrorText = headJsonObj.getString("ErrorText");
                            myTextViewForgotPasswordInformation
                                    .setText(serviceErrorText);
                            Toast.makeText( getApplicationContext(), myTextViewForgotPasswordInformation.getText().toString(),
                                    Toast.LENGTH_LONG).show();
                            CommonUtils
                                    .putStringToJson(datajsonobject,
                                            "UserName", currentUserDetail.getUserName());
                            ForgotPasswordBackPressed();
                            // The dialog is dismissed here because the return skips the dismiss on
                            // the failure path below.
                            progressDlg.dismiss();
                            finish();
                            return;
                        } else {
                            // A failing item only updates messageText. With several failing items,
                            // the last one's text is the one shown.
                            serviceErrorText = headJsonObj.getString("ErrorText");
                            messageText = "Error :: " + serviceErrorText;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Failure path: show the message and re-enable the form so the user can try again.
            myTextViewForgotPasswordInformation
                    .setText(messageText);
            Toast.makeText( getApplicationContext(), myTextViewForgotPasswordInformation.getText().toString(),
                    Toast.LENGTH_LONG).show();
            RelativeLayout RelativeLayoutForgotPassword = findViewById(R.id.RelativeLayoutForgotPassword);
            CommonUtils.disableEnableControls(true,
                    RelativeLayoutForgotPassword);
            progressDlg.dismiss();
        }
    }

}

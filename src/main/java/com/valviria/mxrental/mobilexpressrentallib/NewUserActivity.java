/*
 * Collects a new user's details on one form and registers them with the server, then returns the
 * caller's data with the email added. onCreate parses the caller's "datajsonobjectString", fills
 * the country spinner from the dg_country.json asset and refills the state spinner from
 * dg_state.json whenever a country is selected. doneClicked checks the form, builds a UserDetail
 * into currentUserDetail and hands it to LongRunningNewUserIO, which posts it off the main thread.
 * onPostExecute reads that same field when it writes "UserName" and finishes with RESULT_OK. A
 * failed post or a server error keeps the screen open and shows the message, so the user can
 * correct the form and try again.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new user (name, email, mobile, country, state, password) at the register endpoint.
 * On success it returns datajsonobject to the caller with "UserName" set to the email.
 */
public class NewUserActivity extends Activity {
    /**
     * The caller's data, parsed in onCreate and sent back whole, with "UserName" added, once
     * registration succeeds.
     */
    private JSONObject datajsonobject;
    private TextView myTextViewNewUserInformation;
    private Spinner mySpinnerNewUserCountry;
    private Spinner mySpinnerNewUserState;
    private JSONArray myJsonArrayCountry;
    /**
     * Starts empty, so selectedId gives "" for the state until a country selection has loaded a
     * list.
     */
    private JSONArray myJsonArrayStates = new JSONArray();
    /**
     * Set by doneClicked before the task starts and read again in onPostExecute, so the email
     * returned is the one that was sent.
     */
    private UserDetail currentUserDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user);
        try {
            // Bad JSON ends the activity with error 5201, and the return stops the rest of
            // onCreate from setting up a screen that is finishing.
            datajsonobject = new JSONObject(getIntent().getExtras().getString("datajsonobjectString"));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "5201 - Error : The Product JSON Object creation error for New User. Could not continue.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        CommonUtils.setLandscapeViewValue(this);
        if (!CommonUtils.MyIsLandscapeMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        myTextViewNewUserInformation = findViewById(R.id.textViewNewUserInformation);
        mySpinnerNewUserCountry = findViewById(R.id.spinnerNewUserCountry);
        mySpinnerNewUserState = findViewById(R.id.spinnerNewUserState);
        try {
            // The country list passes "" as the third argument, where the state list passes a
            // country id. An unreadable asset gives an empty list and an empty spinner.
            myJsonArrayCountry = CommonUtils.AssetJSONFile("dg_country.json", this, "");
        } catch (IOException e) {
            e.printStackTrace();
            myJsonArrayCountry = new JSONArray();
        }
        mySpinnerNewUserCountry.setAdapter(namesAdapter(myJsonArrayCountry, "countryname"));
        // The country list starts on the default country; each country shows its own states.
        String defaultCountryId = getResources().getString(R.string.activity_newUser_default_country_id);
        // There is no break, so if several entries share the default id the last one is selected.
        // With no match the spinner stays on its first entry.
        for (int i = 0; i < myJsonArrayCountry.length(); i++) {
            if (defaultCountryId.equals(myJsonArrayCountry.optJSONObject(i).optString("countryid"))) {
                mySpinnerNewUserCountry.setSelection(i);
            }
        }
        // Android also calls onItemSelected for the first selection after layout, so the state
        // list fills without a tap.
        mySpinnerNewUserCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Each selection replaces myJsonArrayStates, so the state spinner and the
                    // state id read in doneClicked come from the same list.
                    myJsonArrayStates = CommonUtils.AssetJSONFile("dg_state.json", NewUserActivity.this, selectedId(myJsonArrayCountry, mySpinnerNewUserCountry, "countryid"));
                } catch (IOException e) {
                    e.printStackTrace();
                    myJsonArrayStates = new JSONArray();
                }
                mySpinnerNewUserState.setAdapter(namesAdapter(myJsonArrayStates, "statename"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.buttonNewUserDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneClicked();
            }
        });
    }

    /**
     * Rows are added in array order, so a row's position equals the index of its object;
     * selectedId relies on this.
     */
    private ArrayAdapter<String> namesAdapter(JSONArray theJsonArray, String theNameKey) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < theJsonArray.length(); i++) {
            names.add(theJsonArray.optJSONObject(i).optString(theNameKey));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** The id of the entry selected in the spinner, or "" when none is. */
    private String selectedId(JSONArray theJsonArray, Spinner theSpinner, String theIdKey) {
        // An empty spinner reports position -1, and optJSONObject returns null for an index out of
        // range, which gives "".
        JSONObject selected = theJsonArray.optJSONObject(theSpinner.getSelectedItemPosition());
        return selected == null ? "" : selected.optString(theIdKey);
    }

    private String text(int theId) {
        // Leading and trailing spaces are dropped, so " Ann " is read as "Ann".
        return ((EditText) findViewById(theId)).getText().toString().trim();
    }

    void doneClicked() {
        String name = text(R.id.editTextNewUserName);
        String email = text(R.id.editTextNewUserEmail);
        String mobile = text(R.id.editTextNewUserMobile);
        // Only the password is left untrimmed, so any spaces in it are sent as typed.
        String password = ((EditText) findViewById(R.id.editTextNewUserPassword)).getText().toString();
        // Name, mobile and password are checked before the email, and only the first failing
        // check's message is shown.
        if (name.isEmpty() || mobile.isEmpty() || password.isEmpty()) {
            showInformation("5202 - Error : The Name, Mobile and Password should not be empty.");
        } else if (!CommonUtils.ValidEmail(email)) {
            showInformation("5203 - Error : The Email is not valid.");
        } else {
            // The state id comes before the country id in this call. A country with no states
            // sends "" as the state.
            currentUserDetail = new UserDetail(name, email, mobile, selectedId(myJsonArrayStates, mySpinnerNewUserState, "stateid"),
                    selectedId(myJsonArrayCountry, mySpinnerNewUserCountry, "countryid"), password);
            // A new task is made for each tap because an AsyncTask instance can run only once.
            new LongRunningNewUserIO("Registering... Please Wait…").execute(currentUserDetail);
        }
    }

    private void showInformation(String theText) {
        myTextViewNewUserInformation.setText(theText);
        Toast.makeText(getApplicationContext(), theText, Toast.LENGTH_LONG).show();
    }

    private class LongRunningNewUserIO extends RunAsyncTask<UserDetail, String> {

        public LongRunningNewUserIO(String info) {
            super(NewUserActivity.this, info);
        }

        @Override
        protected String doInBackground(UserDetail... userDetailObjects) {
            try {
                // Body shape: {"Content":{"Quuid":"<QuuId>"},"UserDetails":<user json>}, as for forgot password.
                JSONObject request = new JSONObject();
                // The device id comes from CommonUtils.QuuId.
                request.put("Content", new JSONObject().put("Quuid", CommonUtils.QuuId));
                request.put("UserDetails", userDetailObjects[0].getUserJson());
                // The body is encoded as UTF-8, so names outside ASCII reach the server intact.
                StringEntity entity = new StringEntity(request.toString(), "UTF-8");
                entity.setContentType("application/json");
                HttpPost httpPost = new HttpPost(CommonUtils.DeviceMxProBaseUrl + CommonUtils.DeviceNewUserUrl);
                httpPost.setEntity(entity);
                httpPost.addHeader("accept", "application/json");
                // Any exception, whether from the network or from building the JSON, returns null,
                // which onPostExecute shows as 5204.
                HttpResponse response = new DefaultHttpClient().execute(httpPost);
                return EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String results) {
            super.onPostExecute(results);
            // This default stays when there is no reply, or when the reply can't be parsed or
            // lacks Head or ErrorCode.
            String messageText = "5204 - Error : Unable to register with the server, please try again later.";
            if (results != null) {
                try {
                    // The server may send a single object or an array of them.
                    JSONArray jsonArray = new JSONArray(results.startsWith("[") ? results : "[" + results + "]");
                    JSONObject headJsonObj = jsonArray.getJSONObject(0).getJSONObject("Head");
                    // "1" means success; any other code shows the server's ErrorText.
                    if (headJsonObj.getString("ErrorCode").equals("1")) {
                        CommonUtils.putStringToJson(datajsonobject, "UserName", currentUserDetail.getEmail());
                        Intent data = new Intent();
                        // The caller gets the data back under the same key it sent.
                        data.putExtra("datajsonobjectString", datajsonobject.toString());
                        setResult(RESULT_OK, data);
                        finish();
                        return;
                    }
                    messageText = "Error :: " + headJsonObj.getString("ErrorText");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Every failure path ends here, and the activity stays open.
            showInformation(messageText);
        }
    }
}

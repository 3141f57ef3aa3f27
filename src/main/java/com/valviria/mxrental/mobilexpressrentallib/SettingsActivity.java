/*
 * Lets the user choose a camera type and a save format, stores them in company.json through
 * CommonUtils, and reports to the caller whether settings were saved. onCreate parses the product
 * JSON from the intent and finishes at once if parsing fails. It fills both spinners from
 * CommonUtils lists, preselects them from the stored company JSON, and shows the save format row
 * depending on the SDK level and whether a PassPortSizeOptions product is listed. Done, or the
 * fifth fragment button, writes the selections through writeCompanyJson and finishes with
 * settingChanged true; Back finishes with false without writing anything.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity implements ButtonsFragment.FragmentButtonClickHandler {

    ArrayAdapter<String> cameraTypeAdapter = null;

    /**
     * Holds the stored settings, or an empty object; writeCompanyJson adds its two keys to this
     * object, so any other stored keys are kept when the file is rewritten.
     */
    JSONObject myCompanyJSONObject = null;
    /**
     * Returned to the caller as the "settingChanged" extra.
     */
    boolean settingChanged = false;
    Spinner mySpinnerCameraTypeSettings;

    Spinner mySpinnerSaveFormatSettings;

    ArrayAdapter<String> saveFormatAdapter = null;
    private JSONObject datajsonobject;
    LinearLayout myLinearLayoutSaveFormatSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        CommonUtils.setLandscapeViewValue(this);
        FrameLayout frameLayoutContainer = findViewById(R.id.frameLayoutContainer);
        ViewGroup.LayoutParams layoutParams = frameLayoutContainer.getLayoutParams();
        layoutParams.height = CommonUtils.cuBottomViewHeight;
        frameLayoutContainer.setLayoutParams(layoutParams);

        Bundle extras = getIntent().getExtras();
        String datajsonobjectString = extras.getString("datajsonobjectString");
        // On a parse failure it shows a toast and finishes; the return stops the rest of onCreate
        // from running on a finishing activity.
        try {
            datajsonobject = new JSONObject(datajsonobjectString);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error : The Product JSON Object creation error in PhotoPrints. Could not continue.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mySpinnerCameraTypeSettings = findViewById(R.id.spinnerCameraTypeSettings);
        mySpinnerSaveFormatSettings = findViewById(R.id.spinnerSaveFormatSettings);
        myLinearLayoutSaveFormatSettings = findViewById(R.id.linearLayoutSaveFormatSettings);

        cameraTypeAdapter = new ArrayAdapter<String>(this, R.layout.dg_simple_spinner_dropdown_item, CommonUtils.CameraType);
        cameraTypeAdapter.setDropDownViewResource(R.layout.dg_simple_spinner_dropdown_item);
        mySpinnerCameraTypeSettings.setAdapter(cameraTypeAdapter);

        myCompanyJSONObject = CommonUtils.loadCompanyJsonFile(SettingsActivity.this, "company.json");
        // A missing or unreadable company file yields null, so a fresh empty object keeps the
        // later reads and puts working.
        if (myCompanyJSONObject == null) {
            myCompanyJSONObject = new JSONObject();
        }

        // Passport Preview Case
        JSONArray DisplayProductsJsonArray = null;
        JSONObject arrayNameObject = null;
        String arrayName = "";
        boolean isPassPortPreviewPresent = false;
        // Scans DisplayProducts for the first entry whose ArrayName is "PassPortSizeOptions"; if
        // the DisplayProducts key is absent, the JSONException is caught and the flag stays false.
        try {
            DisplayProductsJsonArray = datajsonobject.getJSONArray("DisplayProducts");
            for (int i = 0; i < DisplayProductsJsonArray.length(); i++) {
                arrayNameObject = DisplayProductsJsonArray.getJSONObject(i);
                arrayName = CommonUtils.getStringFromJson(arrayNameObject, "ArrayName", "");
                if (!arrayName.isEmpty()) {
                    if (arrayName.equals("PassPortSizeOptions")) {
                        isPassPortPreviewPresent = true;
                        break;
                    }
                }
            }
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }

        // The row is hidden only below KitKat when no passport entry exists; for example, API 18
        // with a passport entry shows it, and any KitKat-or-later device always shows it.
        if( (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) && (!isPassPortPreviewPresent))
        {
            myLinearLayoutSaveFormatSettings.setVisibility(View.GONE);
        }else
        {
            myLinearLayoutSaveFormatSettings.setVisibility(View.VISIBLE);
        }


        saveFormatAdapter = new ArrayAdapter<String>(this, R.layout.dg_simple_spinner_dropdown_item, CommonUtils.SaveFormat);
        saveFormatAdapter.setDropDownViewResource(R.layout.dg_simple_spinner_dropdown_item);
        mySpinnerSaveFormatSettings.setAdapter(saveFormatAdapter);

        // Runs after both adapters are set, because setSelection picks an index within each
        // adapter.
        setCompanyJsonValues();

        // Adding Click Listener To Done Button
        findViewById(R.id.buttonDoneSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doneClicked();
            }
        });

        // Adding Click Listener To Back Button
        findViewById(R.id.buttonBackSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                // Back reports false and writes nothing.
                settingChanged = false;
                data.putExtra("settingChanged", settingChanged);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // Added only on first creation; after a recreation the FragmentManager restores the
        // fragment, so adding it again would create a second copy.
        if (savedInstanceState == null) {

            // The fragment's buttons are described by an asset JSON passed as the "fragmentString"
            // argument.
            String fragmentString = CommonUtils.readFileFromAssets("SettingFragmentJson.json",this);
            ButtonsFragment buttonsFragment = new ButtonsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("fragmentString", fragmentString);
            buttonsFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().add(R.id.frameLayoutContainer, buttonsFragment).commit();
        }

        setOrientation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CommonUtils.Orientation = newConfig.orientation;
        setOrientation();
    }

    void setOrientation() {
        if (!CommonUtils.MyIsLandscapeMode)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Returning false keeps the menu from being shown even though it is inflated.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes with settingChanged true only when writeCompanyJson returns an empty string,
     * meaning the file was saved.
     */
    void doneClicked() {
        String error = writeCompanyJson();
        // Nothing was saved: say so and stay, so Done can be tried again or Back taken
        if (!error.isEmpty()) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        Intent data = new Intent();
        settingChanged = true;
        data.putExtra("settingChanged", settingChanged);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Returns "" on success, a short message when the save call returns false, or a longer message
     * for any exception, such as toString() on a null selection from an empty spinner.
     */
    String writeCompanyJson() {
        String myLastErrorString = "";
        try {

            String cameraType = mySpinnerCameraTypeSettings.getSelectedItem().toString();
            String saveFormat = mySpinnerSaveFormatSettings.getSelectedItem().toString();

            // The values are put before saving, so if the save fails the in-memory object has
            // already changed.
            myCompanyJSONObject.put("CameraType", cameraType);
            myCompanyJSONObject.put("SaveFormat", saveFormat);

            if (!CommonUtils.saveCompanyJsonFileToPreference(SettingsActivity.this, "company.json", myCompanyJSONObject.toString())) {
                myLastErrorString = "Error : Unable to write settings file.";
            }
        } catch (Exception ex) {
            myLastErrorString = "Error : Unable to write settings file. Please try again by restarting app or reinstalling app.";
        }
        return myLastErrorString;
    }

    /**
     * Reads CameraType and SaveFormat, defaulting to "", and maps each to a spinner index through
     * getSelectedPotisionFromTypeValue against the same list that fills that spinner.
     */
    void setCompanyJsonValues() {

        String camera_Type = "";
        camera_Type = CommonUtils.getStringFromJson(myCompanyJSONObject, "CameraType", camera_Type);
        int selectedItemCameraType = CommonUtils.getSelectedPotisionFromTypeValue(camera_Type, CommonUtils.CameraType);
        mySpinnerCameraTypeSettings.setSelection(selectedItemCameraType);

        String saveFormat = CommonUtils.getStringFromJson(myCompanyJSONObject, "SaveFormat", "");
        int selectedItemSaveFormat = CommonUtils.getSelectedPotisionFromTypeValue(saveFormat, CommonUtils.SaveFormat);
        mySpinnerSaveFormatSettings.setSelection(selectedItemSaveFormat);
    }
    /**
     * Fragment buttons one to four are ignored; only button five acts, the same way as Done.
     */
    @Override
    public void FragmentButtonClickOneComplete(String theFragmentJson, String theId, View v) {

    }

    @Override
    public void FragmentButtonClickTwoComplete(String theFragmentJson, String theId, View v) {

    }

    @Override
    public void FragmentButtonClickThreeComplete(String theFragmentJson, String theId, View v) {

    }

    @Override
    public void FragmentButtonClickFourComplete(String theFragmentJson, String theId, View v) {

    }

    @Override
    public void FragmentButtonClickFiveComplete(String theFragmentJson, String theId, View v) {
        doneClicked();
    }
}

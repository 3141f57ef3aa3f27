/*
 * Asks for name, email and mobile, checks them, and merges them into a private XML properties
 * file. It finishes with RESULT_OK only after the file has been written.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Registers the profile a direct send needs: name, email and mobile, saved into the preferences
 * file MobileXpressPreferences.xml under the keys the order screens read (UserProfileName,
 * UserName, UserMobile). Other keys in the file are kept.
 */
public class NewUserActivityMinimal extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user_minimal);
        CommonUtils.setLandscapeViewValue(this);
        if (!CommonUtils.MyIsLandscapeMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        findViewById(R.id.buttonNewUserMinimalDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneClicked();
            }
        });
    }

    /**
     * All three fields are trimmed. The name and mobile must not be empty and the email must pass
     * ValidEmail; otherwise the 5301 toast shows and the screen stays open.
     */
    void doneClicked() {
        String name = ((EditText) findViewById(R.id.editTextNewUserMinimalName)).getText().toString().trim();
        String email = ((EditText) findViewById(R.id.editTextNewUserMinimalEmail)).getText().toString().trim();
        String mobile = ((EditText) findViewById(R.id.editTextNewUserMinimalMobile)).getText().toString().trim();
        if (name.isEmpty() || mobile.isEmpty() || !CommonUtils.ValidEmail(email)) {
            Toast.makeText(this, "5301 - Error : Please enter the Name, a valid Email and the Mobile number.", Toast.LENGTH_LONG).show();
            return;
        }
        // The existing file is loaded first, so writing the three keys keeps every other key in
        // it. On a first run with no file, the set starts empty.
        Properties preferences = new Properties();
        File filePreference = getApplicationContext().getFileStreamPath("MobileXpressPreferences.xml");
        try {
            if (filePreference.exists()) {
                FileInputStream fis = new FileInputStream(filePreference);
                preferences.loadFromXML(fis);
                fis.close();
            }
            preferences.put("UserProfileName", name);
            preferences.put("UserName", email);
            preferences.put("UserMobile", mobile);
            // MODE_PRIVATE replaces the file's contents, which is why the whole merged set is
            // stored, not just the three keys.
            FileOutputStream fos = getApplicationContext().openFileOutput("MobileXpressPreferences.xml", Context.MODE_PRIVATE);
            preferences.storeToXML(fos, "Preferences", "UTF-8");
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "5302 - Error : While saving the profile, please try again.", Toast.LENGTH_LONG).show();
            return;
        }
        // The result carries no data; the profile is in the file.
        setResult(RESULT_OK);
        finish();
    }
}

package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. It has no screen of its own: it reads the profile shipped as
 * assets/AppData/profile.json and goes on to the home screen with it in "appdata". A finished flow
 * comes back here with "jumpToNextActivity" = "1" and CLEAR_TOP|SINGLE_TOP, and goes on to the home
 * screen again; those flags hand the intent to the home screen still on the stack, or build a new
 * one from "appdata".
 */
public class MobileXpressLibMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start and a jump both go straight on; only the launcher intent carries no extra.
        jumpToNextActivity();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if ("1".equals(intent.getStringExtra("jumpToNextActivity"))) {
            jumpToNextActivity();
        }
    }

    private void jumpToNextActivity() {
        String profile = CommonUtils.readFileFromAssets("AppData/profile.json", this);
        Intent intent = new Intent(this, StandardMainActivity.class);
        // A profile that can't be read reaches the home screen as "", which shows its error 2003.
        intent.putExtra("appdata", profile == null ? "" : profile);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}

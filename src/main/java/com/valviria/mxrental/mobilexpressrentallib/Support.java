package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.os.Bundle;

/**
 * The support contact screen: the lab's email, phone and website from string resources, as links.
 */
public class Support extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
    }
}

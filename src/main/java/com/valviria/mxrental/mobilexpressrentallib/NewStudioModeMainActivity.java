package com.valviria.mxrental.mobilexpressrentallib;

/**
 * Home screen of the mode set by CommonUtils.NewStudioMode: the same screen as StandardMainActivity.
 */
public class NewStudioModeMainActivity extends StandardMainActivity {
}

package com.valviria.mxrental.mobilexpressrentallib;

/**
 * Home screen of the mode set by CommonUtils.StudioMode: the same screen as StandardMainActivity.
 */
public class MainActivityStudio extends StandardMainActivity {
}

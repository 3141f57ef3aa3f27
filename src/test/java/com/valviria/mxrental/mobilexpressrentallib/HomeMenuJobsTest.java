/*
 * Exercises the home screen's popup menu and footer logo: settings, support and the two website
 * links. tap opens the popup from the settings image button, checks the item is visible and calls
 * the popup's click listener itself. Jobs.next then builds the screen that was started, or the
 * test reads the browser intent. Settings are checked in the saved company.json and support in all
 * the text collected from its view tree, and no servers are started here.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The jobs of the home screen's popup menu and footer: settings, support and the websites. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuJobsTest {

    @Test
    public void settingsSaveCameraTypeAndFormat() throws Exception {
        StandardMainActivity home = Jobs.home();
        tap(home, R.id.menuitem_settings);
        SettingsActivity settings = Jobs.next(home, SettingsActivity.class);
        ((Spinner) settings.findViewById(R.id.spinnerCameraTypeSettings)).setSelection(CommonUtils.CameraType.indexOf("In-Place"));
        ((Spinner) settings.findViewById(R.id.spinnerSaveFormatSettings)).setSelection(CommonUtils.SaveFormat.indexOf("JPG"));
        // Done writes both choices to company.json and finishes with RESULT_OK and settingChanged
        // true.
        settings.findViewById(R.id.buttonDoneSettings).performClick();

        JSONObject company = CommonUtils.loadCompanyJsonFile(home, "company.json");
        assertEquals("In-Place", company.getString("CameraType"));
        assertEquals("JPG", company.getString("SaveFormat"));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("settingChanged", false));
    }

    @Test
    public void supportShowsTheContactDetails() throws Exception {
        StandardMainActivity home = Jobs.home();
        tap(home, R.id.menuitem_support);
        Support support = Jobs.next(home, Support.class);
        // The contact string may sit anywhere in the layout, so every text on the screen is
        // searched.
        assertTrue(shown(support).contains(support.getString(R.string.screens_support_contact)));
    }

    @Test
    public void logoAndLabWebsiteOpenTheBrowser() throws Exception {
        StandardMainActivity home = Jobs.home();
        home.findViewById(R.id.imageViewMXFooterDgLogo).performClick();
        Intent logo = shadowOf(home).getNextStartedActivity();
        // The logo and the lab-website item each start an ACTION_VIEW intent on a URL string
        // resource.
        assertEquals(Intent.ACTION_VIEW, logo.getAction());
        assertEquals(home.getString(R.string.valviriaURL), logo.getDataString());

        tap(home, R.id.menuitem_lab_website);
        Intent lab = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, lab.getAction());
        assertEquals(home.getString(R.string.action_lab_website), lab.getDataString());
    }

    /** Opens the home popup from its button and taps the item, which must be shown. */
    private static void tap(StandardMainActivity home, int itemId) {
        home.findViewById(R.id.imageButtonMXSettings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // Checking visibility first stops a hidden item from passing. The listener is then called
        // directly, without an on-screen tap.
        assertTrue(item.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /** All the text the screen shows. */
    private static String shown(Activity screen) {
        StringBuilder text = new StringBuilder();
        collect(screen.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Buttons and edit fields are TextViews as well, so their text is collected too.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first through each group, in child order.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }
}

/*
 * Checks that the app starts on its home screen with the right product buttons, and that the first
 * button opens the prints screen. The test gathers every button from the top and bottom rows and
 * compares their count with the DisplayProducts array in the bundled profile. It saves a PNG of
 * the whole window for a person to look at. It then clicks the first button and reads the product
 * data handed to the next screen.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The program's start: the launcher reaches the home screen with one button per product in the shipped profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void launcherShowsHomeWithProductButtonsAndOpensPrints() throws Exception {
        StandardMainActivity home = Jobs.home();
        List<View> buttons = new ArrayList<View>();
        // Buttons are gathered from the top row first, then the bottom row, so buttons.get(0) is
        // the first child of the top row.
        for (int row : new int[] {R.id.linearLayoutButtonsTop, R.id.linearLayoutButtonsBottom}) {
            LinearLayout layout = (LinearLayout) home.findViewById(row);
            for (int i = 0; i < layout.getChildCount(); i++) buttons.add(layout.getChildAt(i));
        }
        JSONObject profile = new JSONObject(CommonUtils.readFileFromAssets("AppData/profile.json", home));
        // The screen must have exactly one button per entry in DisplayProducts, so a product that
        // is missing or duplicated fails here.
        assertEquals(profile.getJSONArray("DisplayProducts").length(), buttons.size());
        // The output path comes from the screenShot system property and falls back to
        // target/home.png, so the target folder must already exist.
        save(home.getWindow().getDecorView(), System.getProperty("screenShot", "target/home.png"));

        assertEquals("PrintSizeOptions", buttons.get(0).getTag(R.string.array_name_holder));
        buttons.get(0).performClick();
        NewStudioModePhotoPrintActivity prints = Jobs.next(home, NewStudioModePhotoPrintActivity.class);
        // The prints screen receives its product as a JSON string in the datajsonobjectString
        // extra, and its CategoryTextId must match the tag on the clicked button.
        assertEquals("PrintSizeOptions", new JSONObject(prints.getIntent().getStringExtra("datajsonobjectString")).getString("CategoryTextId"));
    }

    /** Saves what the screen shows, so that a person can look at the program's start. */
    private static void save(View view, String path) throws Exception {
        // The bitmap takes the view's current size, so the window must already be laid out; a zero
        // width or height makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Prepares a copy of one print photo, opens it in an external image editor through an ACTION_EDIT
 * intent, checks the edited file against the print's minimum size, and returns the outcome to the
 * caller. onCreate reads the print's size limits, ratio and crop values from the launching intent,
 * then starts EditAsyncTask. That task builds the prepared copy off the UI thread, and its
 * onPostExecute launches the editor with request code 1020. onActivityResult takes the editor's
 * answer, validates the edited file or deletes the unused output, and then startIntentWithData
 * finishes the activity. The path fields are shared between the task and the result callback, so
 * their meaning changes as the flow advances.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class PhotoPrintEdit extends Activity {
    private final String TAG = "Photo Print Edit";
    private ProgressBar myProgressPhotoprintEdit;
    private CommonUtils comUtils;
    private String textPhotoprintItemId;
    private String textPhotoprintItemSizeId;
    private String textPhotoprintItemSize;
    private String textPhotoprintItemDisplayName;
    private int imageHeight;
    private int imageWidth;
    private int imageMinWidth;
    private int imageMinHeight;
    private float imageRatioWidth;
    private float imageRatioHeight;
    private String textPhotoprintItemPath;
    private String textPhotoprintItemPathEdited;
    /**
     * Passed back unchanged in the result intent, where it identifies which print the result
     * belongs to.
     */
    private int intPhotoprintIndex;
    /**
     * Stays null unless preparation or validation fails; startIntentWithData passes it on as it
     * is.
     */
    private String myLastError;

    private int myMinWidth;
    private int myMinHeight;
    private int myMaxWidth;
    private int myMaxHeight;
    private float ratioWidth;
    private float ratioHeight;
    /**
     * Crop values are read from the intent extras and returned to the caller unchanged, as decimal
     * strings.
     */
    private int myCropPosX;
    private int myCropPosY;
    private int myCropWidth;
    private int myCropHeight;

    /**
     * Path of the prepared copy that is handed to the editor; doInBackground deletes the previous
     * copy before it builds a new one.
     */
    private String myAviaryInputFilePath="";

    /**
     * Set in doInBackground to a fresh timestamped jpg, possibly replaced by the path of the URI
     * the editor returns, and reset after validation or cancel.
     */
    private String myAviaryOutputFilePath="";

    private static int TIME_OUT = 100;
    /**
     * Non-null only when the prepared file exists; onPostExecute uses it to decide whether to
     * launch the editor.
     */
    Uri myAviaryPhotoEditFileUri=null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_print_edit);
        Bundle extras = getIntent().getExtras();
        myProgressPhotoprintEdit = findViewById(R.id.progressPhotoprintEdit);

        comUtils = (CommonUtils) extras.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
        textPhotoprintItemId = extras.getString("PhotoPrintId");
        textPhotoprintItemSizeId = extras.getString("textPhotoprintItemSizeId");
        textPhotoprintItemSize = extras.getString("textPhotoprintItemSize");
        textPhotoprintItemDisplayName = extras.getString("textPhotoprintItemDisplayName");

        // The caller must supply these extras as decimal integer strings, since parseInt runs here
        // outside any try; Float.valueOf below accepts forms such as "4" or "4.0".
        imageHeight = Integer.parseInt(extras.getString("printHeight"));
        imageWidth = Integer.parseInt(extras.getString("printWidth"));
        imageMinWidth = Integer.parseInt(extras.getString("printMinWidth"));
        imageMinHeight = Integer.parseInt(extras.getString("printMinHeight"));
        imageRatioWidth = Float.valueOf(extras.getString("printRatioWidth"));
        imageRatioHeight = Float.valueOf(extras.getString("printRatioHeight"));
        textPhotoprintItemPath = extras.getString("textViewPhotoprintItemPath");
        // The edited path starts as the original so that doInBackground reads the original photo;
        // onActivityResult clears it and restores it only for a valid edit.
        textPhotoprintItemPathEdited = textPhotoprintItemPath;

        intPhotoprintIndex = extras.getInt("intPhotoprintIndex");

        CommonUtils.setLandscapeViewValue(this);

        // A missing extra makes toString() throw, which is caught below, so one missing or
        // malformed crop value resets all four to 0, even those that parsed.
        try {
            myCropPosX = Integer.parseInt(extras.getString("textPhotoprintOptionsCropPosX").toString());
            myCropPosY = Integer.parseInt(extras.getString("textPhotoprintOptionsCropPosY").toString());
            myCropWidth = Integer.parseInt(extras.getString("textPhotoprintOptionsCropWidth").toString());
            myCropHeight = Integer.parseInt(extras.getString("textPhotoprintOptionsCropHeight").toString());
        } catch (Exception e) {
            myCropPosX = 0;
            myCropPosY = 0;
            myCropWidth = 0;
            myCropHeight = 0;
        }

        // Maximums come from the print width and height and minimums from the print minimums; all
        // of them feed getCorrectResolutionImageFile and validateEditedImage.
        try {
            myMaxWidth = imageWidth;
            myMaxHeight = imageHeight;

            myMinWidth = imageMinWidth;
            myMinHeight = imageMinHeight;

            ratioWidth = imageRatioWidth;
            ratioHeight = imageRatioHeight;
        } catch (Exception e) {
            System.out.println(e);
            myMinWidth = 0;
            myMinHeight = 0;
            myMaxWidth = 0;
            myMaxHeight = 0;
            ratioWidth = 4f;
            ratioHeight = 6f;

        }

        // The task works off the UI thread and launches the editor only when the prepared file is
        // ready.
        new EditAsyncTask().execute();
        setOrientation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new orientation in the shared CommonUtils field, then reapplies the portrait
        // lock if it applies.
        CommonUtils.Orientation = newConfig.orientation;
        setOrientation();
    }

    void setOrientation()
    {
        // Locks to portrait unless CommonUtils.MyIsLandscapeMode is set; otherwise the orientation
        // request is left as it is.
        if(!CommonUtils.MyIsLandscapeMode)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cleared first, so every outcome except a validated edit returns an empty edited path,
        // including a cancel or any other result code.
        textPhotoprintItemPathEdited = "";
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1020:
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            Uri uri = data.getData();
                            // When the editor returns a data URI with extras, its path replaces
                            // the preset output path; otherwise the path set in doInBackground,
                            // which was sent as EXTRA_OUTPUT, is validated.
                            if (uri.getPath() != null) {
                                myAviaryOutputFilePath = uri.getPath();
                            }
                        }
                    }
                    // Validation runs even when the editor returned no data, using whichever
                    // output path is set.
                    validateEditedImage(myAviaryOutputFilePath);
                    myAviaryOutputFilePath = "";
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case 1020:
                    // On cancel, the output file reserved for the editor is removed through
                    // DeleteRecursiveFolder.
                    if (myAviaryOutputFilePath != null) {
                        File outputFile = new File(myAviaryOutputFilePath);
                        CommonUtils.DeleteRecursiveFolder(outputFile, true, true);
                        myAviaryOutputFilePath = "";
                    }
                break;
                default:
                    break;
            }
        }
        // Every result code ends here, so the activity always finishes once the editor returns.
        startIntentWithData();
    }

    /**
     * Checks the edited file against myMinWidth and myMinHeight through isMinValidQualityPhoto; on
     * failure it sets error 2102 naming the print's display name and leaves the edited path empty.
     */
    private void validateEditedImage(String theOutputPath) {
        Log.w("Alex Output", theOutputPath);
        int minWidth =0;
        int minHeight=0;
        try{
           minWidth=myMinWidth;
           minHeight=myMinHeight;

        }catch(Exception e){}
        if (!comUtils.isMinValidQualityPhoto(minWidth, minHeight, theOutputPath)) {
            myLastError = String.format("2102 - Error : The edited Photo can not be used for printing in '%s' size, as it is smaller than accepted printable size.", textPhotoprintItemDisplayName);
        } else {
            textPhotoprintItemPathEdited = theOutputPath;
        }
    }

    /**
     * Sends RESULT_OK even when myLastError is set, so the caller must check the error and the
     * empty edited path; for example, a crop X of 120 goes back as "120".
     */
    private void startIntentWithData() {
        Intent intentData = new Intent();
        intentData.putExtra("myLastError", myLastError);
        intentData.putExtra("textPhotoprintItemPathEdited", textPhotoprintItemPathEdited);
        intentData.putExtra("intPhotoprintIndex", intPhotoprintIndex);
        intentData.putExtra("textPhotoprintItemSizeId", textPhotoprintItemSizeId);
        intentData.putExtra("textPhotoprintOptionsCropPosX", String.format("%d", myCropPosX));
        intentData.putExtra("textPhotoprintOptionsCropPosY", String.format("%d", myCropPosY));
        intentData.putExtra("textPhotoprintOptionsCropWidth", String.format("%d", myCropWidth));
        intentData.putExtra("textPhotoprintOptionsCropHeight", String.format("%d", myCropHeight));

        setResult(RESULT_OK, intentData);
        finish();
    }

    class EditAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            myProgressPhotoprintEdit.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... aVoid) {

            // Asks for a garbage collection before the image work; the runtime may ignore the
            // request.
            System.gc();

            myAviaryPhotoEditFileUri = null;
            String sourceFileExtension = "";
            File sourceFile = new File(textPhotoprintItemPathEdited);
            // Keeps the extension with its dot only when the dot is not the first character:
            // "photo.jpg" gives ".jpg", while ".hidden" gives "" because lastIndexOf returns 0,
            // and "noext" gives "".
            if (sourceFile.getName().lastIndexOf(".") > 0) {
                sourceFileExtension = sourceFile.getName().substring(sourceFile.getName().lastIndexOf("."));
            }

            // Deletes the previous prepared copy before the new path is built.
            File previousInputFile = new File(myAviaryInputFilePath);
            CommonUtils.DeleteRecursiveFolder(previousInputFile, true, true);

            // For example, item id "17" with ".jpg" gives "<myValviRiaAviaryPath>/17.jpg".
            myAviaryInputFilePath = String.format("%s/%s%s",
                    comUtils.myValviRiaAviaryPath, textPhotoprintItemId, sourceFileExtension);

            File myAviaryFile = null;
            // In NewStudioMode only the path is used, and it counts only if a file already exists
            // there; otherwise getCorrectResolutionImageFile receives the source, limits, ratio,
            // crop and target path, and its returned file is used only if it exists.
            if (CommonUtils.NewStudioMode) {
                myAviaryFile = new File(myAviaryInputFilePath);
            } else {
                myAviaryFile = comUtils.getCorrectResolutionImageFile(PhotoPrintEdit.this, textPhotoprintItemPathEdited, myMinWidth, myMinHeight, myMaxWidth, myMaxHeight, ratioWidth, ratioHeight, myCropPosX, myCropPosY, myCropWidth, myCropHeight, myAviaryInputFilePath);

            }
            if (myAviaryFile != null && myAviaryFile.exists()) {
                myAviaryPhotoEditFileUri = Uri.fromFile(myAviaryFile);
            }

            if (myAviaryPhotoEditFileUri != null) {
                // The current time in milliseconds gives each edit a new output file name.
                File myAviaryOutputFile = new File(comUtils.myValviRiaAviaryPath, "aviary_" + System.currentTimeMillis() + ".jpg");
                myAviaryOutputFilePath = myAviaryOutputFile.getAbsolutePath();

                float width = Math.max(imageWidth, imageHeight);
                width = Math.min(width, 4000);
            } else {
                // Failure path: on the UI thread it clears the application data, sets error 2101
                // and finishes through startIntentWithData; the return exits only run(), and
                // onPostExecute skips the editor because the URI is null.
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        comUtils.clearApplicationData();

                        myLastError = "2101 : Please Try the Followings : \n 1. Remove and Add the same photo from Collection. \n 2. Separately order in another batch. \n 3. If the above options doesn't work then this photo may be much bigger to be handled by this device.";
                        startIntentWithData();
                        return;
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Hide the progress bar once the image has been prepared
            myProgressPhotoprintEdit.setVisibility(View.GONE);
            // The editor is launched only when preparation succeeded; on failure the activity is
            // already finishing.
            if (myAviaryPhotoEditFileUri != null) {
                // The photo editor edits the prepared copy into the output file, result 1020.
                Intent editIntent = new Intent(Intent.ACTION_EDIT).setDataAndType(myAviaryPhotoEditFileUri, "image/*");
                editIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(myAviaryOutputFilePath)));
                startActivityForResult(editIntent, 1020);
            }

        }


    }


}

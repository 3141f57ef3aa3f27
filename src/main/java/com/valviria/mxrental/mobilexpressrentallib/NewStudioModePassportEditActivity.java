/*
 * Shows one selected photo and lets the user pick a passport photo category and then a print
 * option, with both lists built from the product JSON passed in the intent. onCreate parses that
 * JSON and fills the category spinner. Choosing a category runs getPassPortData, which rebuilds
 * mMap and the print spinner. Choosing a print option sets myKey and rebuilds a buttons fragment
 * whose callbacks open the popups, prepare the image, or start LongRunningCopyPhotos. That task
 * copies the shown image into the order folder and records the chosen option in datajsonobject,
 * then writes an order JSON file and opens the next activity. The copy needs mMap and myKey, so
 * both spinner selections must have run before the order starts.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the buttons fragment's callbacks, so the fragment built in the print-size listener
 * routes its five buttons back into this activity; the lint suppression covers the adapter's
 * inflate call with a null parent.
 */
@SuppressLint("InflateParams")
@SuppressWarnings("deprecation")
public class NewStudioModePassportEditActivity  extends Activity implements ButtonsFragment.FragmentButtonClickHandler {
    private Spinner mySpinnerNewStudioModePassPortOptionCropPrintSize, mySpinnerNewStudioModePassPortOptionCropPhotoSize;
    private TextView myTextViewNewStudioModePassPortOptionCropNote, myTextViewNewStudioModePassPortOptionCropTotalAmount;
    /**
     * mySelectedType is fixed to "PassPort" in onCreate and names the subfolder under InputImage.
     * myOutputFilePath and mySelectedImagePath are set only by advanceClick. root_sd is assigned
     * only when the intent carries extras.
     */
    private String mySelectedImage, myCategoryTextId,mySelectedType, mySelectedImagePath, myOutputFilePath, myFragmentString,root_sd;
    private Button myButtonNewStudioModePassPortOptionCropBack;
    /**
     * Replaced in onCreate by the instance taken from the intent extra; it holds the currency
     * symbol and folder paths used below and is forwarded to each activity started from here.
     */
    CommonUtils comUtils;
    private ArrayList<String> myPrintSizeArrayList,myPhotoSizeArrayList;

    /**
     * Chosen in onCreate by category id; stays null when the expected key is missing, because the
     * JSONException is only logged.
     */
    private JSONArray myPassPortSizeOptionsArray = null;
    /**
     * minWidth and minHeight are filled from the first options entry that matches the chosen
     * category.
     */
    private int minWidth = 0;
    private int minHeight = 0;
    /**
     * Photo count of the chosen print option, which is also its key in mMap;
     * copyAllPhotoPrintOrderFiles reads the order details through it.
     */
    private int myKey =0;
    private ImageLoader imageLoader;
    /**
     * Rebuilt by getPassPortData on every category change; after that call it is a TreeMap ordered
     * by photo count, the same order as the print-size list.
     */
    private Map<Integer, NewPassPortData> mMap;
    private ImageView myImageViewNewStudioModePassportEdit;
    /**
     * datajsonobject is the product JSON from the intent; the copy step adds order fields to it
     * before it is forwarded.
     */
    private JSONObject myCompanyJSONObject = null,datajsonobject;
    private String mySelectedDesignName;
    /**
     * Number of multiples getPassPortData makes of each option; parseInt throws if the string
     * resource is not a whole number.
     */
    private int myNoOfTimesPhotosPerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults are set before the extras are read, so these fields hold empty strings instead
        // of null when the intent has no extras.
        mySelectedImage = "";
        myCategoryTextId = "";
        mySelectedImagePath = "";
        mySelectedType = "PassPort";
        myOutputFilePath = null;
        setContentView(R.layout.activity_new_studio_mode_pass_port_option_crop);

        comUtils = new CommonUtils();
        // clearApplicationData runs on this fresh instance; when extras exist the field is then
        // replaced by the deserialized instance from the intent.
        comUtils.clearApplicationData();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            String datajsonobjectString = bundle.getString("datajsonobjectString");
            mySelectedImage = bundle.getString("selectImages");
            comUtils = (CommonUtils)bundle.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
            myNoOfTimesPhotosPerId = Integer.parseInt(this.getResources().getString(R.string.noofphotosperid));
            // A product JSON that cannot be parsed ends the activity here, before any view or
            // listener is wired.
            try {
                datajsonobject = new JSONObject(datajsonobjectString);
            }
            catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this,"7026 - Error : The Product JSON Object creation error in PhotoPrints. Could not continue.", Toast.LENGTH_LONG).show();
                this.finish();
                return;
            }

            CommonUtils.setLandscapeViewValue(this);
            // Keeps the current dispCurrency when the JSON has no CurrencySymbol.
            comUtils.dispCurrency = CommonUtils.getStringFromJson(datajsonobject, "CurrencySymbol", comUtils.dispCurrency);
            myCategoryTextId = CommonUtils.getStringFromJson(datajsonobject, "CategoryTextId", "");

            // Base directory for every file path built in this class.
            root_sd = Environment.getExternalStorageDirectory().toString();
            String title = CommonUtils.getStringFromJson(datajsonobject, "CategoryTextName", "");
            TextView textViewPassPortOptionCropHeader  = findViewById(R.id.textViewNewStudioModePassPortOptionCropHeader);
            textViewPassPortOptionCropHeader.setText(title);
        }

        mySpinnerNewStudioModePassPortOptionCropPrintSize = findViewById(R.id.spinnerNewStudioModePassPortOptionCropPrintSize);
        mySpinnerNewStudioModePassPortOptionCropPhotoSize = findViewById(R.id.spinnerNewStudioModePassPortOptionCropPhotoSize);
        myTextViewNewStudioModePassPortOptionCropNote = findViewById(R.id.textViewNewStudioModePassPortOptionCropNote);
        myTextViewNewStudioModePassPortOptionCropTotalAmount  = findViewById(R.id.textViewNewStudioModePassPortOptionCropTotalAmount);
        myImageViewNewStudioModePassportEdit = findViewById(R.id.imageViewNewStudioModePassportEdit);
        myButtonNewStudioModePassPortOptionCropBack = findViewById(R.id.buttonNewStudioModePassPortOptionCropBack);
        // Called for its side effect of setting the global camera type; the returned string is
        // ignored.
        readCompanyJson();

        // The image view's tag holds the path of the image currently shown; advanceClick and the
        // copy task read the tag rather than mySelectedImage, and setImageFromAviary updates it.
        imageLoader = new ImageLoader(this,0,150,R.drawable.damaged_image,"");
        imageLoader.DisplayImage(mySelectedImage, myImageViewNewStudioModePassportEdit);
        myImageViewNewStudioModePassportEdit.setTag(mySelectedImage);

        // The category id picks the options array: "OldPassPortSizeOptions" reads that key and any
        // other id reads "PassPortSizeOptions".
        if(myCategoryTextId.equals("OldPassPortSizeOptions"))
        {
            try {
                myPassPortSizeOptionsArray = datajsonobject.getJSONArray("OldPassPortSizeOptions");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                myPassPortSizeOptionsArray = datajsonobject.getJSONArray("PassPortSizeOptions");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Distinct CategoryName values fill the photo-size spinner in adapter mode 1.
        myPhotoSizeArrayList = CommonUtils.getUniqueValuesFromJsonArray(myPassPortSizeOptionsArray,"CategoryName","","");
        mySpinnerNewStudioModePassPortOptionCropPhotoSize.setAdapter(new PassPortOptionCropPhotoSizeAdapter(this, myPhotoSizeArrayList, 1));
        // Android calls onItemSelected for the first item once the adapter is set, so the
        // print-size list and mMap are built without any user action.
        mySpinnerNewStudioModePassPortOptionCropPhotoSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String filterValueCategory = myPhotoSizeArrayList.get(position).toString();
                // Replacing the adapter makes the print-size spinner fire its own listener for
                // position 0, which sets myKey and the buttons fragment for the new category.
                myPrintSizeArrayList = getPassPortData(myPassPortSizeOptionsArray,myNoOfTimesPhotosPerId,filterValueCategory);
                mySpinnerNewStudioModePassPortOptionCropPrintSize.setAdapter(new PassPortOptionCropPhotoSizeAdapter(NewStudioModePassportEditActivity.this, myPrintSizeArrayList, 2));
                // Only the first entry whose CategoryName matches is used, because of the break;
                // an entry whose numbers fail to parse is logged and the loop moves on to the next
                // one.
                for(int i = 0; i < myPassPortSizeOptionsArray.length(); i++)
                {
                    try {
                        JSONObject passPortSizeOptionsJsonObject = myPassPortSizeOptionsArray.getJSONObject(i);
                        String category = CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "CategoryName", "");
                        if(category.equals(filterValueCategory))
                        {
                            float ratioWidth  = Float.parseFloat(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "RatioWidth", "0"));
                            float ratioHeight = Float.parseFloat(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "RatioHeight", "0"));
                            minWidth = Integer.parseInt(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "MinWidth", "0"));
                            // The key is read with the spelling "MinHeigth", so the JSON must use
                            // that spelling or the value stays 0.
                            minHeight =  Integer.parseInt(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "MinHeigth", "0"));
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mySpinnerNewStudioModePassPortOptionCropPrintSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Print-size entries are photo counts as strings, made by getPassPortData from
                // mMap keys, so parsing one gives its mMap key back.
                String filterValueSize = myPrintSizeArrayList.get(position).toString();
                myKey = Integer.parseInt(filterValueSize);
                NewPassPortData ppd = mMap.get(myKey);
                // For an option fitting 8 photos at a price of 10, the note reads "8" and the
                // amount reads "Amount: " plus the currency symbol plus " 10.0".
                int photosToFit = ppd.keyPassPortData;
                float price = ppd.pricePassPortData;
                myTextViewNewStudioModePassPortOptionCropNote.setText("" + photosToFit);
                myTextViewNewStudioModePassPortOptionCropTotalAmount.setText("Amount: " + comUtils.dispCurrency + " " + price);
                // The fragment JSON is re-read from assets on every selection. The element with Id
                // 3 gets the option's display name as ButtonSymbol, and the element with Id 4 gets
                // the photo count.
                myFragmentString = CommonUtils.readFileFromAssets("PassPortOptionCropFragmentJson.json", NewStudioModePassportEditActivity.this);
                myFragmentString = CommonUtils.updateView(myFragmentString, "Id", "3", "ButtonSymbol", "", ppd.displayNamePassPortData);
                myFragmentString = CommonUtils.updateView(myFragmentString, "Id", "4", "ButtonSymbol", "", "" + photosToFit);
                ButtonsFragment bf = new ButtonsFragment();
                Bundle fragmentBundle = new Bundle();
                fragmentBundle.putString("fragmentString", myFragmentString);
                bf.setArguments(fragmentBundle);
                // replace keeps a single buttons fragment in the container and swaps it for the
                // new option.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, bf)
                        .commit();

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        myButtonNewStudioModePassPortOptionCropBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs copyAllPhotoPrintOrderFiles off the UI thread behind a modal progress dialog.
     * onPostExecute runs on the UI thread and writes the order file, then starts the next
     * activity. myIsDirectSendPhoto selects which activity that is.
     */
    private class LongRunningCopyPhotos extends AsyncTask<Void, Integer, Integer>
    {

        protected Context ctx;
        protected ProgressDialog progressDlg;
        private boolean myIsDirectSendPhoto;

        public LongRunningCopyPhotos(Context ctx, String info, Boolean isDirectSendPhoto)
        {
            this.ctx = ctx;
            myIsDirectSendPhoto = isDirectSendPhoto;
            // The dialog cannot be cancelled and shows no percentage, so it stays up until
            // onPostExecute dismisses it.
            progressDlg = new ProgressDialog(ctx, ProgressDialog.THEME_HOLO_DARK);
            progressDlg.setMessage(info);
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);
        }

        @Override
        protected void onPreExecute()
        {
            progressDlg.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected Integer doInBackground(final Void... params)
        {
            // The dialog is passed in so the copy can change its message through runOnUiThread.
            return copyAllPhotoPrintOrderFiles(progressDlg);
        }

        @Override
        protected void onPostExecute(final Integer result)
        {
            super.onPostExecute(result);

            // Result 1 means success and 13 means the image tag was empty. 0, 11 and 12 all fall
            // to the generic toast in the last branch.
            if (result == 1) {

                // Runs only after a successful copy, because it reads the order fields that the
                // copy wrote into datajsonobject.
                JSONObject photoPrintDatajsonobjectOut = createAndWritePhotoPrintFile();

                // A direct send goes to SendDirectOrderToXM with request 9105, and anything else
                // goes to SupportedProducts with 9104. Both receive the updated product JSON, the
                // order JSON and comUtils. An order file that could not be written ends in the
                // toast below.
                if (photoPrintDatajsonobjectOut == null) {
                    Toast.makeText(NewStudioModePassportEditActivity.this, "7028 - Error : While gathering photo files for order. Could not continue.", Toast.LENGTH_LONG).show();
                } else if (myIsDirectSendPhoto) {
                    Intent newintent = new Intent(NewStudioModePassportEditActivity.this, SendDirectOrderToXM.class);
                    newintent.putExtra("datajsonobjectString", datajsonobject.toString());
                    newintent.putExtra("photoPrintDatajsonobjectString", photoPrintDatajsonobjectOut.toString());
                    newintent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
                    // onActivityResult in this class acts only on request 1020, so results for
                    // 9105, 9104 and 204 go to the superclass alone.
                    startActivityForResult(newintent, 9105);
                } else {
                    Intent data = new Intent(NewStudioModePassportEditActivity.this, NewOrderSignInActivity.class);

                    data.putExtra("datajsonobjectString", datajsonobject.toString());
                    data.putExtra("photoPrintDatajsonobjectString", photoPrintDatajsonobjectOut.toString());
                    data.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);

                    startActivityForResult(data, 9104);
                }

            } else if (result == 13) {
                CommonUtils.showAlertDialogWithFinishActivity(NewStudioModePassportEditActivity.this, "Error - Please select order photo", CommonUtils.ALERT_TITLE, false, -5, null);

            } else {
                Toast.makeText(NewStudioModePassportEditActivity.this, "7028 - Error : While gathering photo files for order. Could not continue.", Toast.LENGTH_LONG).show();

            }
            // Dismissed after every branch, including after the next activity has been started.
            progressDlg.dismiss();
        }
    }

    /**
     * Loads company.json and, when it is present, sets the global SelectedCameraType from
     * "CameraType", defaulting to the first entry of CommonUtils.CameraType. The result is always
     * an empty string.
     */
    private String readCompanyJson() {
        String message = "";
        myCompanyJSONObject = CommonUtils.loadCompanyJsonFile(this, "company.json");

        if (myCompanyJSONObject != null)
        {
            CommonUtils.SelectedCameraType = CommonUtils.getStringFromJson(myCompanyJSONObject, "CameraType", CommonUtils.CameraType.get(0).toString());
        }

        return message;
    }

    /**
     * Builds the print options for one category. Each entry with PhotosToFit > 0 yields multiples
     * j = 1..theNoOfTimesPhotosPerId with key PhotosToFit*j and price SizePrice*j. With a count of
     * 3, an entry of 4 photos at 5 gives 4/5, 8/10 and 12/15. A second entry of 6 at 10 then skips
     * 6/10, because 8 photos already cost 10. It also overwrites key 12 with 12/20, since put
     * replaces any entry with the same photo count, and adds 18/30. Result: "4","8","12","18".
     */
    private ArrayList<String> getPassPortData(JSONArray thePassPortSizeOptionsArray, int theNoOfTimesPhotosPerId,String theCategoryNameValue)
    {
        ArrayList<String> passPortArrayList = new ArrayList<String>();
        // A new map is made on each call, so options of the previously chosen category are gone
        // before the print spinner reads it.
        mMap = new HashMap<Integer, NewPassPortData>();
        for (int i=0; i < thePassPortSizeOptionsArray.length(); i++) {
            try {
                JSONObject passPortSizeOptionsJsonObject = thePassPortSizeOptionsArray.getJSONObject(i);
                String categoryName = CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "CategoryName", "");
                if (categoryName.equals(theCategoryNameValue)){
                    int key = Integer.parseInt(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "PhotosToFit", "0"));
                    // Entries whose PhotosToFit is missing, zero or negative add no options.
                    if (key > 0) {
                        String id = CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "Id", "");
                        String sizeName = CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "SizeName", "");
                        String displayName = CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "DisplayName", "");
                        String designJsonFileName = CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "DesignJsonFileName", "");
                        float singleCopyPrice = Float.parseFloat(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "SizePrice", "0.0"));
                        float ratioWidth = Float.parseFloat(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "RatioWidth", "0.0"));
                        float ratioHeight = Float.parseFloat(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "RatioHeight", "0.0"));
                        for (int j=1; j <= theNoOfTimesPhotosPerId; j++) {
                            // The values parsed above are parsed again here, so a failure on these
                            // lines cannot happen after those parses succeeded.
                            float totalprice  = Float.parseFloat(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "SizePrice", "0.0")) * j;
                            key = Integer.parseInt(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "PhotosToFit", "0")) * j;
                            boolean addData = true;
                            int deleteOldKeyNumber = 0;
                            // An existing entry with the same price is kept only if it fits more photos
                            for (Map.Entry<Integer, NewPassPortData> entry : mMap.entrySet()) {


                                // Prices are compared as floats with ==; the scan stops at the
                                // first entry with the same total price.
                                if(entry.getValue().pricePassPortData == totalprice){
                                    if(entry.getValue().keyPassPortData > key ){
                                        addData = false;
                                    }else{
                                        deleteOldKeyNumber = entry.getValue().keyPassPortData;
                                    }
                                    break;
                                }
                            }

                            // The older entry is removed only after the iteration ends, which
                            // avoids changing the map while its entry set is being walked.
                            if(deleteOldKeyNumber > 0){
                                mMap.remove(deleteOldKeyNumber);
                            }

                            if(addData){

                                // j is the number of times the base option is repeated; the copy
                                // step stores it as the copy count, formatted to three digits.
                                int noOfPrints = j;
                                NewPassPortData ppd = new NewPassPortData();
                                ppd.idPassPortData = id;
                                ppd.pricePassPortData = totalprice;
                                ppd.noofprintsPassPortData = noOfPrints;
                                ppd.keyPassPortData = key;
                                ppd.sizeNamePassPortData = sizeName;
                                ppd.singleCopyPricePassPortData = singleCopyPrice;
                                ppd.ratioWidthPassPortData = ratioWidth;
                                ppd.ratioHeightPassPortData = ratioHeight;
                                ppd.displayNamePassPortData = displayName;
                                ppd.categoryNamePassPortData = categoryName;
                                ppd.designJsonFileName = designJsonFileName;
                                // Keyed by photo count, so a later option with the same count
                                // replaces the earlier one whatever its price.
                                mMap.put(ppd.keyPassPortData,ppd);

                            }
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // TreeMap orders the integer keys ascending; mMap is reassigned so the spinner list and
        // later lookups by myKey use the same map.
        Map<Integer, NewPassPortData> ascSortedMap = new TreeMap<Integer, NewPassPortData>();
        ascSortedMap.putAll(mMap);
        mMap = ascSortedMap;
        for (Map.Entry<Integer, NewPassPortData> entry : mMap.entrySet()) {
            passPortArrayList.add(entry.getValue().keyPassPortData + "");
        }
        return passPortArrayList  ;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 1020, when the result carries both a data URI and extras, the file at the
        // URI's path is passed to DeleteRecursiveFolder with both flags true.
        if (requestCode == 1020)
        {
            if (data != null)
            {
                Uri mImageUri = data.getData();
                Bundle extra = data.getExtras();
                if (extra != null && mImageUri != null)
                {
                    String sourceFilePath = mImageUri.getPath();
                    CommonUtils.DeleteRecursiveFolder(new File(sourceFilePath), true, true);
                }
            }
        }
    }
    /**
     * Copies the given file into Temp/Crop under the app folder, keeping its name. It then shows
     * the copy and stores its path as the tag, so later steps use the copy. A failed copy is only
     * logged, and the view still points at the target path.
     */
    public void setImageFromAviary(String theSourceFilePath){
        File f = new File(theSourceFilePath);
        String filename  = f.getName();
        String targetFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/" + filename;
        try {
            CommonUtils.copyDirectoryOrFile(new File(theSourceFilePath), new File(targetFilePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        imageLoader.DisplayImage(targetFilePath, myImageViewNewStudioModePassportEdit);
        myImageViewNewStudioModePassportEdit.setTag(targetFilePath);
    }
    /**
     * Menu items are the print-size strings. Clicking one finds its index by title and selects
     * that spinner position, which runs the spinner's listener as if the user had chosen it there.
     */
    private void onPopupCopiesClick(View view, String jsonString, String id) {
        PopupMenu popup = new PopupMenu(this, view);
        for (int i = 0; i < myPrintSizeArrayList.size(); i++) {
            popup.getMenu().add(""+myPrintSizeArrayList.get(i).toString());
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int index = myPrintSizeArrayList.indexOf(item.getTitle().toString());
                mySpinnerNewStudioModePassPortOptionCropPrintSize.setSelection(index);
                return true;
            }
        });
        popup.show();
    }
    /**
     * Same as the copies popup, but for categories; selecting a category rebuilds the print
     * options through the photo-size listener.
     */
    private void onPopupSizeClick(View view, String jsonString, String id) {
        PopupMenu popup = new PopupMenu(this, view);
        for (int i = 0; i < myPhotoSizeArrayList.size(); i++) {
            popup.getMenu().add("" +myPhotoSizeArrayList.get(i).toString());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int index = myPhotoSizeArrayList.indexOf(item.getTitle().toString());
                mySpinnerNewStudioModePassPortOptionCropPhotoSize.setSelection(index);
                return true;
            }
        });
        popup.show();
    }
    /**
     * Returns null when myValviRiaAviaryPath is unset or the folder does not exist. The name uses
     * the current milliseconds, so it is unique per millisecond.
     */
    private File getNextFileName(){
        return comUtils.myValviRiaAviaryPath != null && new File(comUtils.myValviRiaAviaryPath).exists() ? new File(comUtils.myValviRiaAviaryPath, "aviary_" + System.currentTimeMillis() + ".jpg") : null;
    }

    /**
     * Resolves the image to work on. A file with the shown image's name in SendAnyWhereFolder is
     * copied into Temp/Crop. If that copy exists, it is used instead of the InputImage path. The
     * chosen path and a fresh output path from getNextFileName are then stored.
     */
    private void advanceClick(boolean theAddAviaryIntent) {
        String selectedImage = myImageViewNewStudioModePassportEdit.getTag().toString();
        File selectedImageFile = new File(selectedImage);
        String selectedImageName = selectedImageFile.getName();

        if ((myImageViewNewStudioModePassportEdit.getTag() != null) && !selectedImage.isEmpty())
        {
            String targetFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/InputImage/" + mySelectedType + "/" + selectedImageName;

            String srcPath = root_sd + "/" + CommonUtils.SendAnyWhereFolder + "/" + selectedImageName;
            String tempImageFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/" + selectedImageName;
            try {
                // A failed copy is only logged; the existence check below decides which path is
                // used.
                CommonUtils.copyDirectoryOrFile(new File(srcPath), new File(tempImageFilePath));
            } catch (IOException e) {
                e.printStackTrace();
            }

            File tempImageFile = new File(tempImageFilePath);
            if (tempImageFile.exists())
            {
                targetFilePath = tempImageFilePath;
            }
            if (targetFilePath != null) {
                File file = getNextFileName();
                if (file != null){
                    myOutputFilePath = file.getAbsolutePath();
                    mySelectedImagePath = targetFilePath;
                } else {
                    // Shown when getNextFileName returns null, and then neither path field is
                    // changed.
                    new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title).setMessage("7024 - Error : Failed to create a new File for Aviary usage.").show();
                }
            } else {
                Toast.makeText(this, "7015 - Error : Image / Photo selection failed, Please try again.", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(this, "7027 - Error : Cannot find photo to edit.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * A registered user gets the direct-send order task. Otherwise the minimal registration screen
     * opens with request 204 and a toast explains why.
     */
    public void callSendPhotos() {
        if (CommonUtils.isUserProfileRegistered(this)) {
            /* Run copy photos in new thread */
            new LongRunningCopyPhotos(this, "Please wait, gathering Photos...", true).execute();
        } else {
            Intent data = new Intent(this, NewUserActivityMinimal.class);
            data.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
            startActivityForResult(data, 204);
            Toast.makeText(this, "Please register yourself before sending direct order.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Builds the order JSON from the fields that copyAllPhotoPrintOrderFiles wrote into
     * datajsonobject. The loop runs once, with i = 0, so keys end in "000", such as
     * "PhotoPrintImageFilePathName000". Keys the copy never writes, such as the crop and ratio
     * fields, come from the incoming product JSON or fall back to "0".
     */
    private JSONObject createAndWritePhotoPrintFile()
    {
        JSONObject photoPrintDatajsonobject = new JSONObject();
        for (int i = 0; i < 1; i++)
        {

            File photoPrintImageFile = new File(CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintImageFilePathName%03d", i), ""));
            // The per-image fields are copied only when the recorded image file exists; TotalFiles
            // is copied either way.
            if(photoPrintImageFile.exists()) {
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintImageFilePathName%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintImageFilePathName%03d", i), ""));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintDisSize%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintDisSize%03d", i), ""));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintDisSizeId%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintDisSizeId%03d", i), ""));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintId%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintId%03d", i), ""));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintNoOfCopy%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintNoOfCopy%03d", i), ""));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintNoOfCopyPrice%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintNoOfCopyPrice%03d", i), ""));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintMaxWidth%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintMaxWidth%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintMaxHeight%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintMaxHeight%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintCropPosX%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintCropPosX%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintCropPosY%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintCropPosY%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintCropWidth%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintCropWidth%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintCropHeight%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintCropHeight%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintMinWidth%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintMinWidth%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintMinHeight%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintMinHeight%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintRatioWidth%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintRatioWidth%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintRatioHeight%03d", i), CommonUtils.getStringFromJson(datajsonobject, String.format("PhotoPrintRatioHeight%03d", i), "0"));
            }
        }
        CommonUtils.putStringToJson(photoPrintDatajsonobject, "TotalFiles", CommonUtils.getStringFromJson(datajsonobject, "TotalFiles", "0"));

        // The file name is the category id plus "OrderColJson.txt", for example
        // "OldPassPortSizeOptionsOrderColJson.txt" under myPhotoPrintsPath.
        File fOld = new File(comUtils.myPhotoPrintsPath+"/"+myCategoryTextId + "OrderColJson.txt") ;
        fOld.delete();
        File f = new File(comUtils.myPhotoPrintsPath+"/"+myCategoryTextId + "OrderColJson.txt") ;
        f.delete();
        try
        {
            f.createNewFile();
            // try-with-resources closes the writer and the stream even when append fails; the text
            // is written as UTF-8.
            try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),"UTF8"))) {
                out.append(photoPrintDatajsonobject.toString());
                out.flush();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            // A null return is what onPostExecute reports with the "7028" toast.
            photoPrintDatajsonobject = null;
        }

        return photoPrintDatajsonobject;
    }
    /**
     * Runs on the background thread. It returns 1 on success, 13 for an empty image tag and 11
     * when the chosen option has no size name or id. It returns 12 for any exception while
     * handling the image, and 0 when the target file is missing or an error happens before or
     * after that stage.
     */
    private int copyAllPhotoPrintOrderFiles(final ProgressDialog theProgressDlg)
    {
        File myOrderTempFolderPathFileObj;
        int returnSuccess = 0;
        myOrderTempFolderPathFileObj = new File(comUtils.myOrderTempFolderPath);
        // Clears the order temp folder first, so only files from this run are sent.
        CommonUtils.DeleteRecursiveFolder(myOrderTempFolderPathFileObj, false, true);

        Log.d("hereMP", "12345");

        String format = "yyMMddHHmmssSSS";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);

        try{
            // Exactly one image is processed, so every indexed key uses index 000.
            int totalCopies = 0, totalImageFiles = 1;
            for (int i = 0; i < totalImageFiles; i++)
            {

                // Gives "Please wait, gathering Photos 1 of 1."; the dialog is changed through
                // runOnUiThread because this method is not on the UI thread.
                final String progressMessage = String.format("Please wait, gathering Photos %d of %d.", (i + 1), totalImageFiles);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        theProgressDlg.setMessage(progressMessage);
                    }
                });

                String selectedImage = myImageViewNewStudioModePassportEdit.getTag().toString();
                File selectedImageFile = new File(selectedImage);
                String selectedImageName = selectedImageFile.getName();

                String imageValue = "";
                if (myImageViewNewStudioModePassportEdit.getTag() != null)
                {
                    imageValue = (myImageViewNewStudioModePassportEdit.getTag().toString());
                }

                if (imageValue.isEmpty())
                {
                    // 13 leads onPostExecute to the "Please select order photo" alert.
                    return 13;
                }

                String sourceLocation = root_sd+"/"+CommonUtils.AppFolderName+"/"+"Temp"+"/"+"Crop"+"/"+selectedImageName;
                // This copy sits outside the inner try, so an IOException here reaches the outer
                // catch and the method returns 0.
                CommonUtils.copyDirectoryOrFile(new File(imageValue), new File(sourceLocation));
                String targetLocation = root_sd+"/"+CommonUtils.AppFolderName+"/"+"InputImage"+"/"+mySelectedType+"/"+selectedImageName;
                try{

                    File source = new File(sourceLocation);
                    File target = new File(targetLocation);

                    // When the Temp/Crop copy is missing but InputImage already has the file, the
                    // target is copied back so the next copy still has a source.
                    if (!source.exists() && target.exists()) {
                        CommonUtils.copyDirectoryOrFile(target, source);
                    }

                    CommonUtils.copyDirectoryOrFile(source, target);

                    // The Temp/Crop copy is deleted once the image is in InputImage.
                    new File(sourceLocation).delete();

                    String photoFilePathName = targetLocation;
                    File file = target;

                    if ((file == null) || (file.exists() == false))
                    {
                        final String errorMessage = String.format("7029 - Error : While collecting photo number %d (%s) for order. Could not continue.", (i + 1), photoFilePathName);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtils.showAlertDialog(NewStudioModePassportEditActivity.this, errorMessage, "");
                            }
                        });
                        // returnSuccess is still 0 here, so onPostExecute shows the generic toast
                        // after this alert.
                        return returnSuccess;
                    }

                    // The option comes from mMap by myKey; if no print option was chosen, get
                    // returns null and the exception below makes the result 12.
                    String category = mMap.get(myKey).categoryNamePassPortData;
                    String description = mMap.get(myKey).sizeNamePassPortData;
                    // Copy count as three digits, for example 2 becomes "002".
                    String NoOfImgCopy = String.format("%03d",mMap.get(myKey).noofprintsPassPortData);
                    String PhotoPrintDisSizeId = mMap.get(myKey).idPassPortData;
                    String PhotoPrintNoOfCopyPrice = String.format( getResources().getString(R.string.amount_string_format),mMap.get(myKey).singleCopyPricePassPortData);
                    float totalOrderPrice = mMap.get(myKey).pricePassPortData;
                    mySelectedDesignName = mMap.get(myKey).designJsonFileName;


                    // Returns 11 when the size name and the id are both empty and the copy count
                    // is at most 48.
                    if(description.equals("") && Integer.parseInt(NoOfImgCopy) <= 48 && PhotoPrintDisSizeId.equals("") && PhotoPrintDisSizeId.equals(""))
                    {
                        return 11;
                    }
                    // For an id "P1" and count "002" this gives "001-P1-002".
                    String imgNamingFormat = String.format("%03d-%s-%s",(i + 1), PhotoPrintDisSizeId, NoOfImgCopy);
                    totalCopies = totalCopies + Integer.parseInt(NoOfImgCopy);
                    // Writes the chosen option into the product JSON under index 000. "Service000"
                    // copies CategoryTextId, and "TotalOrderPrice" holds the option's total price.
                    CommonUtils.putStringToJson(datajsonobject, String.format("PhotoPrintImageFilePathName%03d", i), photoFilePathName);
                    CommonUtils.putStringToJson(datajsonobject, String.format("PhotoPrintDisSize%03d", i), description);
                    CommonUtils.putStringToJson(datajsonobject, String.format("PhotoPrintDisSizeId%03d", i), PhotoPrintDisSizeId);
                    CommonUtils.putStringToJson(datajsonobject, String.format("PhotoPrintNoOfCopy%03d", i),NoOfImgCopy);
                    CommonUtils.putStringToJson(datajsonobject, String.format("PhotoPrintNoOfCopyPrice%03d", i), PhotoPrintNoOfCopyPrice);
                    CommonUtils.putStringToJson(datajsonobject, String.format("Service%03d", i), CommonUtils.getStringFromJson(datajsonobject, "CategoryTextId", ""));
                    CommonUtils.putStringToJson(datajsonobject, String.format("Category%03d", i), category);
                    CommonUtils.putStringToJson(datajsonobject, "TotalOrderPrice", String.format(getResources().getString(R.string.amount_string_format), totalOrderPrice));
                    String sourceFileExtension = "";
                    // The extension keeps its dot. A name with no dot, or whose only dot is its
                    // first character, gets none.
                    if (file.getName().lastIndexOf(".") > 0) {
                        sourceFileExtension = file.getName().substring(file.getName().lastIndexOf("."));
                    }

                    // For example "<order temp folder>/001-P1-002.jpg".
                    String destFileNamepath = String.format("%s/%s%s", myOrderTempFolderPathFileObj.getAbsolutePath(), imgNamingFormat, sourceFileExtension);
                    File destFile = new File(destFileNamepath);
                    CommonUtils.copyDirectoryOrFile(file, destFile);
                    // A second copy is saved to the PassPortOrder folder and added to the media
                    // store.
                    saveFileAndDisplayInGallery(destFile);

                }catch (Exception e){
                    e.printStackTrace();
                    return 12;
                }
            }

            // Totals are written only after the image succeeds, just before the method returns 1.
            CommonUtils.putStringToJson(datajsonobject, "TotalFiles", new Integer(totalImageFiles).toString());
            CommonUtils.putStringToJson(datajsonobject, "TotalCopies", new Integer(totalCopies).toString());
            returnSuccess = 1;

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnSuccess;
    }


    /**
     * Same task as callSendPhotos without the registration check; on success it opens
     * NewOrderSignInActivity with request 9104.
     */
    public void callOrderPhotos() {
        /* Run copy photos in new thread */
        new LongRunningCopyPhotos(this, "Please wait, gathering Photos...", false).execute();
    }
    /**
     * Returns the text after the last dot. With no dot, lastIndexOf gives -1 and the whole string
     * comes back, so "a.jpg" gives "jpg" and "/x/photo" gives "/x/photo". A dot in a folder name
     * counts too, so "/a.b/photo" gives "b/photo".
     */
    public static String getFileExt(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }
    private void saveFileAndDisplayInGallery(File theSourceFile)
    {
        // Makes sure the PassPortOrder folder exists under the app folder before copying into it.
        CommonUtils.createExDirectory("PassPortOrder", this, root_sd + "/" + CommonUtils.AppFolderName);
        // Names use second precision, so two saves within the same second target the same file
        // name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String ext = getFileExt(theSourceFile.getAbsolutePath());
        // The extension is empty only when the path ends with a dot; "jpg" is used then.
        if ((ext == null) || ext.isEmpty())
        {
            ext = "jpg";
        }
        String filename = timeStamp + "." + ext;
        String targetPath = root_sd + "/" + CommonUtils.AppFolderName + "/PassPortOrder/" + filename;
        File target = new File(targetPath);
        try {
            CommonUtils.copyDirectoryOrFile(theSourceFile, target);
            // updateMedia is called only when the copy did not throw; an IOException is just
            // logged.
            CommonUtils.updateMedia(this, targetPath);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public void FragmentButtonClickOneComplete(String theFragmentJson, String theId, View v)
    {
        // Buttons one and two both call advanceClick and differ only in the flag passed.
        advanceClick(true);
    }
    @Override
    public void FragmentButtonClickTwoComplete(String theFragmentJson, String theId, View v)
    {
        advanceClick(false);
    }
    @Override
    public void FragmentButtonClickThreeComplete(String theFragmentJson, String theId, View v)
    {
        onPopupSizeClick(v, theFragmentJson, theId);

    }
    @Override
    public void FragmentButtonClickFourComplete(String theFragmentJson, String theId, View v)
    {
        onPopupCopiesClick(v, theFragmentJson, theId);
    }
    @Override
    public void FragmentButtonClickFiveComplete(String theFragmentJson, String theId, View v)
    {
        // Button five starts an order only for the "OldPassPortSizeOptions" category. In
        // SendAnyWhereMode it shows the service dialog with 805. Otherwise, in
        // WebServiceReceiveMode, it runs the order task. In any other case it does nothing.
        if (myCategoryTextId.equals("OldPassPortSizeOptions"))
        {
            if (CommonUtils.SendAnyWhereMode) {
                CommonUtils.getServiceAlertDialogSendOrder(this, 805);
            } else if (CommonUtils.WebServiceReceiveMode) {
                callOrderPhotos();
            }
        }
    }
    /**
     * Backs both spinners; the listeners read values from their own lists by position, because
     * getItem returns null.
     */
    private class PassPortOptionCropPhotoSizeAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private ArrayList<String> myArrayList = null;
        private int myAdapterCall = 0;
        public PassPortOptionCropPhotoSizeAdapter(Context c, ArrayList<String> theArrayList, int theAdapterCall)
        {
            mInflater = LayoutInflater.from(c);
            this.myArrayList = theArrayList;
            // Modes 1 and 2 show the list string, and mode 3 shows position + 1; any other mode
            // leaves a recycled row's old text.
            this.myAdapterCall = theAdapterCall; //1Photo Size, 2. Print Size,  3. Print Size Key
        }
        public int getCount() {
            return myArrayList.size();
        }
        public Object getItem(int position) {
            return null;
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated only when none is recycled; the ViewHolder stored as the tag
            // saves repeated findViewById calls.
            if (convertView == null)
            {
                /* Inflate the View for this Entry from list_option_item.xml */
                convertView = mInflater.inflate(R.layout.list_option_item, null);
                holder = new ViewHolder();
                holder.txtName = convertView.findViewById(R.id.checkedTextViewItemName);
                convertView.setTag(holder);
            }
            else
            {
                /* View already exists, get its holder */
                holder = (ViewHolder) convertView.getTag();
            }

            if (myAdapterCall == 1)
            {
                holder.txtName.setText((myArrayList.get(position).toString()));
            }
            else if (myAdapterCall == 2)
            {
                holder.txtName.setText((myArrayList.get(position).toString()));
            }
            else if (myAdapterCall == 3)
            {
                holder.txtName.setText(String.format("%d", (position + 1)));
            }

            return convertView;
        }
        class ViewHolder {
            private TextView txtName;
        }
    }
}

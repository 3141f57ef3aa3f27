/*
 * Shows and maintains the list of photos queued for one print product (photo print, poster frame
 * or canvas), chosen by the product JSON that arrives as an intent extra. onCreate parses that
 * JSON into the size options in myListDescriptionIt, reloads the saved items from
 * "<CategoryTextId>OrderColJson.txt" under myPhotoPrintsPath, and binds the grid to
 * PhotoPrintAdapter, which reads myPhotoPrintItemList directly. Photos are added from the camera
 * (request 702), from the gallery (101) or through a key-based file receive whose files arrive in
 * LongRunningSendAnyWhereComplete. Item edits come back through requests 9102 and 9103. After most
 * list changes, createAndWritePhotoPrintFile rewrites the saved file and the grid is invalidated
 * so every visible cell is rebuilt from the shared list. The order and send actions save the list
 * first and then pass both JSON strings to the next activity.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlazo.android.sendanywhere.sdk.ReceiveTask;
import com.lanlazo.android.sendanywhere.sdk.Task;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewStudioModePhotoPrintActivity extends Activity implements ButtonsFragment.FragmentButtonClickHandler, LongRunningSendAnyWhere.LongRunningSendAnyWhereHandler{
    private GridView myGridViewNewStudioModePhotoPrintsNewList;
    private Button myButtonNewStudioModePhotoPrintsNewBack;
    private Button myButtonNewStudioModePhotoPrintsDelete;
    private TextView myTextViewNewStudioModePhotoPrintsNewMessage;
    /**
     * Key of the size-option array inside datajsonobject, and also the prefix of the saved item
     * file name, so each product keeps its own file.
     */
    private String myCategoryTextId = "";
    /**
     * Set by callCameraClick before the capture intent starts; addImagesToPhotoPrint reads it
     * again when result 702 arrives.
     */
    private String myTargetImageFilePath = "";
    private CommonUtils comUtils;
    private ImageDataListInfo myImageDataListInfo;
    private String myAlertTitle = "";

    /**
     * Product JSON parsed from the launching extra. createAndWritePhotoPrintFile also writes
     * ServiceNNN and CategoryNNN entries into it, and it is forwarded as a string to the edit,
     * order and send activities.
     */
    private JSONObject datajsonobject;
    /**
     * Becomes the folder name for createExDirectory and the SelectedType extra for the edit
     * screen; it stays "PhotoPrint" when the category id matches none of the three known ids.
     */
    private String mySelectedType = "PhotoPrint";
    private String CategoryTextName;
    /**
     * Shared by the adapter, the file reader and writer, and every result handler. A position in
     * this list is the id written into each grid cell and sent to the edit screen.
     */
    private ArrayList<NewPhotoPrintItem> myPhotoPrintItemList;
    private int myIsSingleCategory = 0;
    /**
     * Size options in the order of the product JSON array; index 0 supplies the default size for
     * every newly added photo.
     */
    private List<DescriptionIt> myListDescriptionIt;
    /**
     * Counts the received files that have reported progress at least once; it is reset when a
     * receive starts and shown as the numerator of the progress text.
     */
    private int myFileCounter;
    private int myOrdersforStatusCount = 0;

    private PhotoPrintAdapter myPhotoPrintAdapter;
    /**
     * Position that the adapter draws with the highlighted background; -1 means no highlighted
     * cell.
     */
    private int mySelectedItem = -1;
    private boolean showCheckBox = false;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_studio_mode_photo_print);
        // The caller supplies the product JSON, the shared CommonUtils and the ImageDataListInfo
        // under these keys; the Serializable casts depend on the caller sending those exact types.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String datajsonobjectString = extras.getString("datajsonobjectString");
            comUtils = (CommonUtils)extras.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
            myImageDataListInfo = (ImageDataListInfo) extras.getSerializable("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA");
            String regionRelatedMsg = extras.getString("regionRelatedMsg");
            // A non-empty region message is shown as an alert before the screen is built; the
            // build continues behind it.
            if(!regionRelatedMsg.isEmpty()) {
                CommonUtils.showAlertDialog(this, regionRelatedMsg, "Region Info");
            }
            // Everything below reads datajsonobject, so a parse failure shows the error, finishes,
            // and returns at once so that setup does not continue on a null object.
            try {
                datajsonobject = new JSONObject(datajsonobjectString);
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "2301 - Error : The Product JSON Object creation error in PhotoPrints. Could not continue." , Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        // The list must exist before the delete listener, the file reader and the adapter use it.
        myPhotoPrintItemList = new ArrayList<NewPhotoPrintItem>();
        CommonUtils.setLandscapeViewValue(this);
        ImageButton imageButtonSettings = findViewById(R.id.imageButtonNewStudioModePhotoPrintsNewSettings);
        TextView productHeader = findViewById(R.id.textViewNewStudioModePhotoPrintsNewHeader);
        myGridViewNewStudioModePhotoPrintsNewList = findViewById(R.id.gridViewNewStudioModePhotoPrintsNewList);
        myButtonNewStudioModePhotoPrintsDelete = findViewById(R.id.buttonNewStudioModePhotoPrintsNewDelete);
        myButtonNewStudioModePhotoPrintsNewBack = findViewById(R.id.buttonNewStudioModePhotoPrintsNewBack);
        myTextViewNewStudioModePhotoPrintsNewMessage = findViewById(R.id.textViewNewStudioModePhotoPrintsNewMessage);
        myButtonNewStudioModePhotoPrintsNewBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                finish();
            }
        });
        // The delete button's label doubles as the mode flag. When it shows the delete string, a
        // click switches it to "Done" and marks every item selected so each cell shows its delete
        // marker. The adapter's cell click tests for "Done" to choose between removing and
        // editing.
        myButtonNewStudioModePhotoPrintsDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // With an empty list the click does nothing, so delete mode cannot be entered with
                // nothing to delete.
                if(myPhotoPrintItemList.size()>0) {
                    if (myButtonNewStudioModePhotoPrintsDelete.getText().toString().equalsIgnoreCase(getString(R.string.commontuils_delete_title))) {
                        myButtonNewStudioModePhotoPrintsDelete.setText("Done");
                        showCheckBox = true;
                        for(int n=0;n<myPhotoPrintItemList.size();n++) {
                            myPhotoPrintItemList.get(n).selected = true;
                        }
                    } else {
                        myButtonNewStudioModePhotoPrintsDelete.setText(R.string.commontuils_delete_title);
                        for(int n=0;n<myPhotoPrintItemList.size();n++){
                            myPhotoPrintItemList.get(n).selected = false;
                        }
                        showCheckBox = false;
                    }
                    // invalidateViews makes the grid call getView again for visible cells, which
                    // redraws the selection markers from the updated flags.
                    myGridViewNewStudioModePhotoPrintsNewList.invalidateViews();
                }
            }
        });
        // The settings button stays in the layout but is hidden unless the caller sets isSetting.
        if (!extras.getBoolean("isSetting")) {
            imageButtonSettings.setVisibility(View.INVISIBLE);
        }
        String CategoryTextId = comUtils.getStringFromJson(datajsonobject, "CategoryTextId", "");
        // A product without a category id cannot name its size array or its save file, so the
        // screen closes.
        if (CategoryTextId.isEmpty()) {
            Toast.makeText(this, "2302 - Error : The Product is not selected. Could not continue." , Toast.LENGTH_LONG).show();
            finish();
        } else {
            myCategoryTextId = comUtils.getStringFromJson(datajsonobject, "CategoryTextId", "");
            // Matching ignores case, e.g. "canvassizeoptions" still selects "CanvasPrint"; any
            // other id leaves the default "PhotoPrint".
            if(myCategoryTextId.equalsIgnoreCase("PrintSizeOptions")) {
                mySelectedType = "PhotoPrint";
            } else if(myCategoryTextId.equalsIgnoreCase("PosterFrameSizeOptions")) {
                mySelectedType = "PosterFramePrint";
            } else if(myCategoryTextId.equalsIgnoreCase("CanvasSizeOptions")) {
                mySelectedType = "CanvasPrint";
            }
            CommonUtils.createExDirectory(mySelectedType, this, comUtils.myInputImageFolderPath);

            myIsSingleCategory = Integer.valueOf(comUtils.getStringFromJson(datajsonobject, "IsSingleCategory", "0"));
            // When the product JSON has no CurrencySymbol, the value already held in comUtils is
            // kept as the fallback.
            comUtils.dispCurrency = comUtils.getStringFromJson(datajsonobject, "CurrencySymbol", comUtils.dispCurrency);
            CategoryTextName = comUtils.getStringFromJson(datajsonobject, "CategoryTextName", "");
            productHeader.setText(CategoryTextName);
            myAlertTitle = CategoryTextName;
            ArrayList<CommonUtils.OrderItemforStatus> orderItemforStatusList = comUtils.ReadOrderStatusJsonFile(this);
            myOrdersforStatusCount = 0;
            if (orderItemforStatusList != null) {
                myOrdersforStatusCount = orderItemforStatusList.size();
            }
            try {
                // Each element of the array named by myCategoryTextId becomes one DescriptionIt,
                // with missing keys read as "". If getJSONArray or getJSONObject throws, the
                // options added before the failure are kept and the empty check below decides
                // whether to continue.
                myListDescriptionIt = new ArrayList<DescriptionIt>();
                JSONArray printSizeOptionsJsonArray = datajsonobject.getJSONArray(myCategoryTextId);
                for(int m=0; m<printSizeOptionsJsonArray.length(); m++) {
                    JSONObject printSizeJSONObject = printSizeOptionsJsonArray.getJSONObject(m);

                    myListDescriptionIt.add(new DescriptionIt(comUtils.getStringFromJson(printSizeJSONObject, "Id", ""), comUtils.getStringFromJson(printSizeJSONObject, "DisplayName", ""),comUtils.getStringFromJson(printSizeJSONObject, "SizeName", ""),
                            comUtils.getStringFromJson(printSizeJSONObject, "RatioWidth", ""), comUtils.getStringFromJson(printSizeJSONObject, "RatioHeight", ""),
                            comUtils.getStringFromJson(printSizeJSONObject, "MaxWidth", ""), comUtils.getStringFromJson(printSizeJSONObject, "MaxHeight", ""),
                            comUtils.getStringFromJson(printSizeJSONObject, "MinWidth", ""), comUtils.getStringFromJson(printSizeJSONObject, "MinHeigth", ""), comUtils.getStringFromJson(printSizeJSONObject, "SizePrice", "")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Without at least one size option there is no default for new photos (index 0 is used
            // everywhere), so the screen closes.
            if (myListDescriptionIt.size() <= 0) {
                Toast.makeText(this, "2303 - Error : The Product does not have any available size. Could not continue." , Toast.LENGTH_LONG).show();
                finish();
            } else {
                // The boolean result is not needed here; the screen works from whatever the reader
                // left in myPhotoPrintItemList.
                ReadPhotoPrintsNewJsonFile(myListDescriptionIt, myCategoryTextId);
                if(myPhotoPrintItemList.isEmpty()) {
                }
                else {
                    myTextViewNewStudioModePhotoPrintsNewMessage.setVisibility(View.INVISIBLE);
                }
                // When saved items were loaded, the first cell starts highlighted.
                if(myPhotoPrintItemList.size()>0) {
                    mySelectedItem = 0;
                }
                //
                // Size and Layout changes
                //
                FrameLayout frameLayoutContainer = findViewById(R.id.frameLayoutContainer);
                ViewGroup.LayoutParams layoutParams = frameLayoutContainer.getLayoutParams();
                // The bottom button container takes the shared height from CommonUtils instead of
                // the layout value.
                layoutParams.height = CommonUtils.cuBottomViewHeight;
                frameLayoutContainer.setLayoutParams(layoutParams);
                //
                //Fragment Creation
                //
                if (savedInstanceState == null) {
                    String fragmentString = CommonUtils.readFileFromAssets("NewStudioModePhotoPrintFragmentJson.json", this);
                    // In WebServiceReceiveMode, the fragment JSON is changed through updateView
                    // for the entry with Id "3" before the fragment is given it.
                    if (CommonUtils.WebServiceReceiveMode) {
                        fragmentString = CommonUtils.updateView(fragmentString, "Id", "3", "VisibleState", "visible", "gone");
                    }
                    ButtonsFragment bf = new ButtonsFragment();
                    // Supply data to the fragment as arguments in the form of a bundle
                    Bundle fragmentBundle = new Bundle();
                    fragmentBundle.putString("fragmentString", fragmentString);
                    bf.setArguments(fragmentBundle);
                    // Add the fragment to the 'frameLayoutContainer' FrameLayout
                    getFragmentManager().beginTransaction().add(R.id.frameLayoutContainer, bf).commit();
                }
                // Task.init has to run before the receive dialog creates a ReceiveTask.
                if (CommonUtils.SendAnyWhereMode) {
                    Task.init("YOUR_SENDANYWHERE_API_KEY");
                }
                // The adapter is created after the saved list is loaded, so the first layout
                // already shows those items.
                myPhotoPrintAdapter = new PhotoPrintAdapter(this);
                myGridViewNewStudioModePhotoPrintsNewList.setAdapter(myPhotoPrintAdapter);

            }
        }
    }

    /**
     * Flattens the list into one JSON object whose keys end with the item index, zero-padded to
     * three digits; item 3's path is stored under "PhotoPrintImageFilePathName003". Items whose
     * image file no longer exists are skipped, yet their index is still used and TotalFiles counts
     * the whole list. For 3 items with item 1's file gone, the object holds keys 000 and 002 and
     * TotalFiles "3"; ReadPhotoPrintsNewJsonFile then reads "" as the path for 001, and that entry
     * fails its exists check. The object is written to disk and also returned.
     */
    private JSONObject createAndWritePhotoPrintFile() {
        JSONObject photoPrintDatajsonobject = new JSONObject();
        for(int i =0;i <myPhotoPrintItemList.size();i++) {
            File photoPrintImageFile = new File(myPhotoPrintItemList.get(i).PhotoPrintImageFilePath);
            if(photoPrintImageFile.exists()) {
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintImageFilePathName%03d", i), myPhotoPrintItemList.get(i).PhotoPrintImageFilePath);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintDisSize%03d", i), myPhotoPrintItemList.get(i).SizeName);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintDisSizeId%03d", i), myPhotoPrintItemList.get(i).SizeId);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintId%03d", i), myPhotoPrintItemList.get(i).PhotoPrintId);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintNoOfCopy%03d", i), myPhotoPrintItemList.get(i).NoOfCopy);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintNoOfCopyPrice%03d", i), myPhotoPrintItemList.get(i).SizePrice);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintMaxWidth%03d", i), myPhotoPrintItemList.get(i).maxWidth);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintMaxHeight%03d", i), myPhotoPrintItemList.get(i).maxHeight);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintCropPosX%03d", i), myPhotoPrintItemList.get(i).CropPosX);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintCropPosY%03d", i), myPhotoPrintItemList.get(i).CropPosY);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintCropWidth%03d", i), myPhotoPrintItemList.get(i).CropWidth);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintCropHeight%03d", i), myPhotoPrintItemList.get(i).CropHeight);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintMinWidth%03d", i), myPhotoPrintItemList.get(i).minWidth);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintMinHeight%03d", i), myPhotoPrintItemList.get(i).minHeight);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintRatioWidth%03d", i), myPhotoPrintItemList.get(i).ratioWidth);
                comUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintRatioHeight%03d", i), myPhotoPrintItemList.get(i).ratioHeight);
                // These two keys go into the shared product JSON, not the item object, so
                // datajsonobject gathers one Service/Category pair per saved index and carries
                // them to the order screens.
                comUtils.putStringToJson(datajsonobject, String.format("Service%03d", i),comUtils.getStringFromJson(datajsonobject, "CategoryTextId", ""));
                comUtils.putStringToJson(datajsonobject, String.format("Category%03d", i),CategoryTextName);
            }
        }
        comUtils.putStringToJson(photoPrintDatajsonobject, "TotalFiles", String.format("%d",myPhotoPrintItemList.size()));
        //
        //Remove
        //
        File fOld = new File(comUtils.myPhotoPrintsPath + "/" + myCategoryTextId + "OrderColJson.txt");
        fOld.delete();
        //
        File f = new File(comUtils.myPhotoPrintsPath + "/" + myCategoryTextId + "OrderColJson.txt");
        f.delete();
        try {
            f.createNewFile();
            // Written as UTF-8 through a buffered writer; flush before close pushes the whole
            // string to the file.
            Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),"UTF8"));
            out.append(photoPrintDatajsonobject.toString());
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure the method returns null instead of the object it built.
            photoPrintDatajsonobject = null;
        }
        return photoPrintDatajsonobject;
    }
    // //////////////////////////////////
    //
    //Voids
    //
    private void voidEditClicked(int theIntId) {
        if (theIntId >= 0) {
            Intent newintent = new Intent(this, NewStudioModePhotoPrintEditActivity.class);
            //
            newintent.putExtra("PhotoPrintImageFilePath", myPhotoPrintItemList.get(theIntId).PhotoPrintImageFilePath);
            newintent.putExtra("PhotoPrintId", myPhotoPrintItemList.get(theIntId).PhotoPrintId);
            newintent.putExtra("textPhotoprintOptionsCropPosX", myPhotoPrintItemList.get(theIntId).CropPosX);
            newintent.putExtra("textPhotoprintOptionsCropPosY", myPhotoPrintItemList.get(theIntId).CropPosY);
            newintent.putExtra("textPhotoprintOptionsCropWidth", myPhotoPrintItemList.get(theIntId).CropWidth);
            newintent.putExtra("textPhotoprintOptionsCropHeight", myPhotoPrintItemList.get(theIntId).CropHeight);
            //
            newintent.putExtra("textPhotoprintItemSizeId", myPhotoPrintItemList.get(theIntId).SizeId);
            newintent.putExtra("textPhotoprintItemSize", myPhotoPrintItemList.get(theIntId).SizeName);
            newintent.putExtra("textPhotoprintItemDisplayName", myPhotoPrintItemList.get(theIntId).DisplayName);
            newintent.putExtra("textPhotoprintItemCopy", myPhotoPrintItemList.get(theIntId).NoOfCopy);
            newintent.putExtra("textPhotoprintItemRate", myPhotoPrintItemList.get(theIntId).SizePrice);
            newintent.putExtra("textViewPhotoprintItemPath", myPhotoPrintItemList.get(theIntId).PhotoPrintImageFilePath);
            // The edit screen receives the whole product JSON and the same CommonUtils and
            // ImageDataListInfo objects that this screen was started with.
            newintent.putExtra("datajsonobjectString", datajsonobject.toString());
            newintent.putExtra("listDescriptionIt", (Serializable) myListDescriptionIt);
            newintent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
            newintent.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", myImageDataListInfo);
            newintent.putExtra("intPhotoprintIndex", theIntId);
            //
            String printPerCopyPriceArray[] = new String[myListDescriptionIt.size()];
            String printSizeArray[] = new String[myListDescriptionIt.size()];
            String printDisplayNameArray[] = new String[myListDescriptionIt.size()];
            String printSizeIdArray[] = new String[myListDescriptionIt.size()];
            String printRatioWidthArray[] = new String[myListDescriptionIt.size()];
            String printRatioHeightArray[] = new String[myListDescriptionIt.size()];
            String printMinWidthArray[] = new String[myListDescriptionIt.size()];
            String printMinHeightArray[] = new String[myListDescriptionIt.size()];
            String printMaxWidthArray[] = new String[myListDescriptionIt.size()];
            String printMaxHeightArray[] = new String[myListDescriptionIt.size()];
            int i = 0;
            for (DescriptionIt itemDescriptionIt : myListDescriptionIt) {
                printPerCopyPriceArray[i] = itemDescriptionIt.getSizePrice();
                printSizeArray[i] = itemDescriptionIt.getSizeName();
                printDisplayNameArray[i] = itemDescriptionIt.getDisplayName();
                printSizeIdArray[i] = itemDescriptionIt.getID();
                printRatioWidthArray[i] = itemDescriptionIt.getRatioWidth();
                printRatioHeightArray[i] = itemDescriptionIt.getRatioHeight();
                printMinWidthArray[i] = itemDescriptionIt.getMinWidth();
                printMinHeightArray[i] = itemDescriptionIt.getMinHeight();
                printMaxWidthArray[i] = itemDescriptionIt.getMaxWidth();
                printMaxHeightArray[i] = itemDescriptionIt.getMaxHeight();
                i++;
            }
            //
            newintent.putExtra("printSizeIdArray", printSizeIdArray);
            newintent.putExtra("printSizeArray", printSizeArray);
            newintent.putExtra("printDisplayNameArray", printDisplayNameArray);
            newintent.putExtra("printRatioWidthArray", printRatioWidthArray);
            newintent.putExtra("printRatioHeightArray", printRatioHeightArray);
            newintent.putExtra("printMinWidthArray", printMinWidthArray);
            newintent.putExtra("printMinHeightArray", printMinHeightArray);
            newintent.putExtra("printMaxWidthArray", printMaxWidthArray);
            newintent.putExtra("printMaxHeightArray", printMaxHeightArray);
            newintent.putExtra("printPerCopyPriceArray", printPerCopyPriceArray);
            //
            newintent.putExtra("SelectedType", mySelectedType);
            startActivityForResult(newintent, 9102);
        }
    }
    // //////////////////////////////////
    //
    //
    // //////////////////////////////////
    //
    //Read
    //
    private boolean ReadPhotoPrintsNewJsonFile(List<DescriptionIt> theListDescriptionIt, String theProductId) {
        boolean success = false;
        // The list is cleared first, so a missing or unreadable file leaves the screen empty
        // instead of showing old items.
        myPhotoPrintItemList.clear();
        String jsonString = CommonUtils.readFile(comUtils.myPhotoPrintsPath + "/" + theProductId + "OrderColJson.txt");

        if (jsonString == null) {
            jsonString = CommonUtils.readFile(comUtils.myPhotoPrintsPath + "/" + theProductId + "OrderColJson.txt");
        }
        if (jsonString != null) {
            JSONObject photoPrintDatajsonobject = null;
            try {
                photoPrintDatajsonobject = new JSONObject(jsonString);
                success = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // TotalFiles bounds the loop; missing keys read as "" or the given default, so a gap
            // in the indexes yields an empty path that the exists check below drops.
            if (success) {
                int TotalFiles = Integer.valueOf(comUtils.getStringFromJson(photoPrintDatajsonobject, "TotalFiles", "0"));
                for (int i = 0; i < TotalFiles; i++) {
                    boolean foundId = false;
                    NewPhotoPrintItem pi = new NewPhotoPrintItem();
                    pi.selected = false;
                    pi.createThumb = false;
                    pi.PhotoPrintImageFilePath = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintImageFilePathName%03d", i), "");
                    String DisSizeID = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintDisSizeId%03d", i), "");
                    pi.PhotoPrintId = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintId%03d", i), "");
                    // An entry saved without an id gets "DgPhotoPrint" followed by the 12-digit
                    // yyMMddHHmmss time; entries filled in during the same second get the same id.
                    if(pi.PhotoPrintId.isEmpty()) {
                        long msTime = System.currentTimeMillis();
                        Date dt = new Date(msTime);
                        String format = "yyMMddHHmmss";
                        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                        pi.PhotoPrintId = String.format("%s%s", "DgPhotoPrint", sdf.format(dt).toString());
                    }
                    if (new File(pi.PhotoPrintImageFilePath).exists()) {
                        // The first option whose id equals the saved size id (ignoring case) is
                        // used, and the break stops the search there.
                        for (DescriptionIt itemDescriptionIt : theListDescriptionIt) {
                            if (DisSizeID.equalsIgnoreCase(itemDescriptionIt.getID())) {
                                foundId = true;
                                // A saved entry without a copy count comes back as one copy.
                                pi.NoOfCopy = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintNoOfCopy%03d", i), "1");
                                pi.SizeId = DisSizeID;
                                pi.SizeName = itemDescriptionIt.getSizeName();
                                pi.DisplayName = itemDescriptionIt.getDisplayName();
                                pi.SizePrice = itemDescriptionIt.getSizePrice();
                                pi.maxWidth = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintMaxWidth%03d", i), "0");
                                pi.maxHeight = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintMaxHeight%03d", i), "0");
                                pi.minWidth = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintMinWidth%03d", i), "0");
                                pi.minHeight = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintMinHeight%03d", i), "0");
                                pi.ratioWidth = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintRatioWidth%03d", i), "0");
                                pi.ratioHeight = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintRatioHeight%03d", i), "0");
                                // If the saved max dimensions differ from the option's current
                                // ones, the old crop no longer fits the size. The dimensions are
                                // then reloaded from the option and the crop is zeroed. For
                                // example, saved MaxWidth "3000" against a current "3600" resets
                                // the crop to 0,0,0,0. Equal values keep the saved crop.
                                if (!pi.maxWidth.equals(itemDescriptionIt.getMaxWidth()) || !pi.maxHeight.equals(itemDescriptionIt.getMaxHeight())) {
                                    pi.maxWidth = itemDescriptionIt.getMaxWidth();
                                    pi.maxHeight = itemDescriptionIt.getMaxHeight();
                                    pi.minWidth = itemDescriptionIt.getMinWidth();
                                    pi.minHeight = itemDescriptionIt.getMinHeight();
                                    pi.ratioWidth = itemDescriptionIt.getRatioWidth();
                                    pi.ratioHeight = itemDescriptionIt.getRatioHeight();
                                    //
                                    pi.CropPosX = "0";
                                    pi.CropPosY = "0";
                                    pi.CropWidth = "0";
                                    pi.CropHeight = "0";
                                } else {
                                    pi.CropPosX = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintCropPosX%03d", i), "0");
                                    pi.CropPosY = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintCropPosY%03d", i), "0");
                                    pi.CropWidth = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintCropWidth%03d", i), "0");
                                    pi.CropHeight = comUtils.getStringFromJson(photoPrintDatajsonobject, String.format("PhotoPrintCropHeight%03d", i), "0");
                                }
                                break;
                            }
                        }
                        // Only entries whose size id is still offered are added; the others are
                        // dropped and disappear from the file at the next save.
                        if (foundId) {
                            myPhotoPrintItemList.add(pi);
                        } else {
                            if (foundId) {
                                CommonUtils.showAlertDialog(this, String.format("2310 - Error : The Photo '%s' can not be used for printing in '%s' size, as it is smaller than accepted printable size.", pi.PhotoPrintImageFilePath, pi.SizeName), myAlertTitle);
                            }
                        }
                    }
                }
                // When the file parsed but no entry survived the checks, success is reset to
                // false.
                if (myPhotoPrintItemList.size() > 0) {
                    success = true;
                } else {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Every capture goes to the same cameraPhoto.jpg in myPhotoPrintSrcPath. addImagesToPhotoPrint
     * moves it to a unique name when result 702 arrives, so the next capture can reuse the path.
     */
    private void callCameraClick() {
        myTargetImageFilePath = comUtils.myPhotoPrintSrcPath + "/cameraPhoto.jpg";
        if (new File(myTargetImageFilePath) == null) {
            Toast.makeText(this, "Error: While getting the storage Name file for Camera ... ", Toast.LENGTH_LONG).show();
        } else {
            File CameraPhotoFile = new File(myTargetImageFilePath);
            // URI = path where it will be saved
            Uri CameraFileUri = Uri.fromFile(CameraPhotoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, CameraFileUri);
            intent.putExtra("Camera_saved_file", myTargetImageFilePath);
            startActivityForResult(intent, 702);
        }
        //
    }

    /**
     * Opens the in-app gallery with request 101 and passes the current ImageDataListInfo; the
     * folder for received files is only passed in SendAnyWhereMode.
     */
    private void callGalleryClick() {
        Intent myIntent = new Intent(this, PhotoGallery.class);
        myIntent.putExtra("showCheckBox", true);
        myIntent.putExtra("headerText", "abc");
        myIntent.putExtra("maxSelection", 0);
        if(CommonUtils.SendAnyWhereMode) {
            myIntent.putExtra("mySendAnyWhereFolderPath", comUtils.mySendAnyWhereFolderPath);
        }
        myIntent.putExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA", myImageDataListInfo);
        startActivityForResult(myIntent, 101);
    }
    @Override
    public void LongRunningSendAnyWhereComplete(Boolean theSuccess, String theSavedPath) {
        boolean toSave = false;
        if (theSuccess) {
            myImageDataListInfo.setImageList(theSavedPath + "|");
            myImageDataListInfo.setImageId("0|");
            if (myImageDataListInfo.getImageCount() > 0) {
                toSave = true;
            }
            for (int i = 0; i < myImageDataListInfo.getImageCount(); i++) {
                //
                String format = "yyMMddHHmmss";
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                //
                NewPhotoPrintItem pi = new NewPhotoPrintItem();
                pi.PhotoPrintImageFilePath = myImageDataListInfo.getImageFilePath(i);
                pi.NoOfCopy = "1";
                pi.SizeId = myListDescriptionIt.get(0).getID();
                pi.SizeName = myListDescriptionIt.get(0).getSizeName();
                pi.DisplayName = myListDescriptionIt.get(0).getDisplayName();
                pi.SizePrice = myListDescriptionIt.get(0).getSizePrice();
                //
                long msTime = System.currentTimeMillis();
                Date dt = new Date(msTime);
                // The loop index is added to the id as two digits, e.g. the second image gets
                // "...01", so images added within the same second still get different ids.
                pi.PhotoPrintId = String.format("%s%s%02d", "DgPhotoPrint", sdf.format(dt).toString(), i);
                myPhotoPrintItemList.add(pi);
            }
        } else {
            CommonUtils.showAlertDialog(this, "1216 - Error : Unable to load file, Please try again", "Receive Photos");
        }
        if(toSave) {
            createAndWritePhotoPrintFile();
        }
        // Redrawn on failure as well, so the grid always matches the list after this callback.
        myGridViewNewStudioModePhotoPrintsNewList.invalidateViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean toSave = false;
        if(requestCode == 101) {
            if(resultCode == RESULT_OK) {
                // The gallery returns its own ImageDataListInfo, which replaces the one held here
                // and is the one passed to later screens.
                myImageDataListInfo = (ImageDataListInfo) data.getSerializableExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA");
                String format = "yyMMddHHmmss";
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                if(myImageDataListInfo.getImageCount()>0) {
                    toSave = true;
                }
                // Each chosen image is appended with size option 0, its full dimension limits, one
                // copy and a zero crop. createThumb is set so the adapter side knows a thumbnail
                // must be made for it.
                for(int i=0; i< myImageDataListInfo.getImageCount();i++) {
                    //
                    NewPhotoPrintItem pi = new NewPhotoPrintItem();
                    pi.createThumb = true;
                    pi.PhotoPrintImageFilePath = myImageDataListInfo.getImageFilePath(i);
                    pi.NoOfCopy = "1";
                    pi.SizeId = myListDescriptionIt.get(0).getID();
                    pi.SizeName = myListDescriptionIt.get(0).getSizeName();
                    pi.DisplayName = myListDescriptionIt.get(0).getDisplayName();
                    pi.SizePrice = myListDescriptionIt.get(0).getSizePrice();
                    pi.minWidth = myListDescriptionIt.get(0).getMinWidth();
                    pi.minHeight = myListDescriptionIt.get(0).getMinHeight();
                    pi.maxWidth = myListDescriptionIt.get(0).getMaxWidth();
                    pi.maxHeight = myListDescriptionIt.get(0).getMaxHeight();
                    pi.ratioWidth = myListDescriptionIt.get(0).getRatioWidth();
                    pi.ratioHeight = myListDescriptionIt.get(0).getRatioHeight();
                    pi.CropPosX = "0";
                    pi.CropPosY = "0";
                    pi.CropWidth = "0";
                    pi.CropHeight = "0";
                    //
                    //Millisecond
                    //
                    long msTime = System.currentTimeMillis();
                    Date dt = new Date(msTime);
                    pi.PhotoPrintId = String.format("%s%s%02d", "DgPhotoPrint", sdf.format(dt).toString(), i);
                    myPhotoPrintItemList.add(pi);
                }
                if(myPhotoPrintItemList.isEmpty()) {
                    myTextViewNewStudioModePhotoPrintsNewMessage.setVisibility(View.VISIBLE);
                }
                else {
                    myTextViewNewStudioModePhotoPrintsNewMessage.setVisibility(View.INVISIBLE);
                }
                // getFromSdcard receives the info returned by the gallery, after the new items
                // have been added.
                comUtils.getFromSdcard(this, myImageDataListInfo);
                // The newest photo becomes the highlighted cell, e.g. two existing items plus
                // three picked gives position 4.
                mySelectedItem = myPhotoPrintItemList.size() - 1;
            }
        }
        else if(requestCode == 702 && resultCode == RESULT_OK) {

            //
            addImagesToPhotoPrint();
            //
            if(myImageDataListInfo.getImageCount()>0) {
                toSave = true;
            }
            for(int i =0; i< myImageDataListInfo.getImageCount();i++) {
                //
                String format = "yyMMddHHmmss";
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                //
                NewPhotoPrintItem pi = new NewPhotoPrintItem();
                pi.PhotoPrintImageFilePath = myImageDataListInfo.getImageFilePath(i);
                pi.NoOfCopy = "1";
                pi.SizeId = myListDescriptionIt.get(0).getID();
                pi.SizeName = myListDescriptionIt.get(0).getSizeName();
                pi.DisplayName = myListDescriptionIt.get(0).getDisplayName();
                pi.SizePrice = myListDescriptionIt.get(0).getSizePrice();
                //
                //Millisecond
                //
                long msTime = System.currentTimeMillis();
                Date dt = new Date(msTime);
                pi.PhotoPrintId = String.format("%s%s%02d", "DgPhotoPrint", sdf.format(dt).toString(), i);
                myPhotoPrintItemList.add(pi);
            }
            if(myPhotoPrintItemList.isEmpty()) {
                myTextViewNewStudioModePhotoPrintsNewMessage.setVisibility(View.VISIBLE);
            }
            else {
                myTextViewNewStudioModePhotoPrintsNewMessage.setVisibility(View.INVISIBLE);
            }
            myGridViewNewStudioModePhotoPrintsNewList.invalidateViews();
        }
        else if(requestCode == 9103) {
            // Takes back crop results. A non-empty myLastError is only shown, and the list is left
            // as it was. Otherwise, with a valid index and a non-empty edited path, the item's
            // path, size id and crop are replaced and its thumbnail flagged for rebuild. Size name
            // and price are not changed in this branch.
            if (data != null && resultCode == RESULT_OK) {
                String textPhotoprintItemSizeId = data.getStringExtra("textPhotoprintItemSizeId");
                String myLastError = data.getStringExtra("myLastError");
                int intPhotoprintIndex = data.getIntExtra("intPhotoprintIndex", -1);
                String textPhotoprintItemPathEdited = data.getStringExtra("textPhotoprintItemPathEdited");
                if ((myLastError != null && !myLastError.isEmpty())) {
                    CommonUtils.showAlertDialog(this, myLastError, myAlertTitle);
                }
                else {
                    if (intPhotoprintIndex >= 0) {
                        toSave = true;
                        if (!textPhotoprintItemPathEdited.isEmpty()) {
                            myPhotoPrintItemList.get(intPhotoprintIndex).PhotoPrintImageFilePath = textPhotoprintItemPathEdited;
                            myPhotoPrintItemList.get(intPhotoprintIndex).SizeId = textPhotoprintItemSizeId;
                            myPhotoPrintItemList.get(intPhotoprintIndex).CropPosX = data.getStringExtra("textPhotoprintOptionsCropPosX");
                            myPhotoPrintItemList.get(intPhotoprintIndex).CropPosY = data.getStringExtra("textPhotoprintOptionsCropPosY");
                            myPhotoPrintItemList.get(intPhotoprintIndex).CropWidth = data.getStringExtra("textPhotoprintOptionsCropWidth");
                            myPhotoPrintItemList.get(intPhotoprintIndex).CropHeight = data.getStringExtra("textPhotoprintOptionsCropHeight");
                            myPhotoPrintItemList.get(intPhotoprintIndex).createThumb = true;
                        }
                    }
                }
            }
        }
        else if(requestCode == 9102) {
            // Result of voidEditClicked. The returned size id is looked up among the options. With
            // applytoAll, the range becomes the whole list and crops are zeroed, since one crop
            // cannot fit every photo. Otherwise only the edited item gets the returned crop. For 4
            // items with index 2 and applytoAll, items 0 to 3 all get the new size and copy count.
            if (data != null && resultCode == RESULT_OK) {
                String textPhotoprintItemSizeId = data.getStringExtra("textPhotoprintItemSizeId");
                String textPhotoprintOptionsNoofCopies = data.getStringExtra("textPhotoprintOptionsNoofCopies");
                boolean photoprintOptionsApplytoAll = data.getBooleanExtra("photoprintOptionsApplytoAll", false);
                int intPhotoprintIndex = data.getIntExtra("intPhotoprintIndex", -1);
                int endPhotoprintIndex = intPhotoprintIndex;
                if (intPhotoprintIndex >= 0) {
                    toSave = true;
                    String textPhotoprintItemPathEdited = data.getStringExtra("textPhotoprintItemPathEdited");
                    // The edited path applies only to the item that was edited, even when the size
                    // and copy settings go to every item.
                    if (!textPhotoprintItemPathEdited.isEmpty()) {
                        myPhotoPrintItemList.get(intPhotoprintIndex).PhotoPrintImageFilePath = textPhotoprintItemPathEdited;
                    }
                    // If the returned size id matches no option, only the path update above
                    // happens, but toSave is already true and the list is still saved.
                    for (DescriptionIt itemDescriptionIt : myListDescriptionIt) {
                        if (textPhotoprintItemSizeId.equalsIgnoreCase(itemDescriptionIt.getID())) {
                            if (photoprintOptionsApplytoAll) {
                                intPhotoprintIndex = 0;
                                endPhotoprintIndex = myPhotoPrintItemList.size() - 1;
                            }
                            for (int i = intPhotoprintIndex; i <= endPhotoprintIndex; i++) {
                                myPhotoPrintItemList.get(i).createThumb = true;
                                myPhotoPrintItemList.get(i).NoOfCopy = textPhotoprintOptionsNoofCopies;
                                myPhotoPrintItemList.get(i).SizeId = textPhotoprintItemSizeId;
                                myPhotoPrintItemList.get(i).SizeName = itemDescriptionIt.getSizeName();
                                myPhotoPrintItemList.get(i).DisplayName = itemDescriptionIt.getDisplayName();
                                myPhotoPrintItemList.get(i).SizePrice = itemDescriptionIt.getSizePrice();
                                myPhotoPrintItemList.get(i).maxWidth = itemDescriptionIt.getMaxWidth();
                                myPhotoPrintItemList.get(i).maxHeight = itemDescriptionIt.getMaxHeight();
                                myPhotoPrintItemList.get(i).minWidth = itemDescriptionIt.getMinWidth();
                                myPhotoPrintItemList.get(i).minHeight = itemDescriptionIt.getMinHeight();
                                myPhotoPrintItemList.get(i).ratioWidth = itemDescriptionIt.getRatioWidth();
                                myPhotoPrintItemList.get(i).ratioHeight = itemDescriptionIt.getRatioHeight();
                                if (photoprintOptionsApplytoAll) {
                                    myPhotoPrintItemList.get(i).CropPosX = "0";
                                    myPhotoPrintItemList.get(i).CropPosY = "0";
                                    myPhotoPrintItemList.get(i).CropWidth = "0";
                                    myPhotoPrintItemList.get(i).CropHeight = "0";
                                } else {
                                    myPhotoPrintItemList.get(i).CropPosX = data.getStringExtra("textPhotoprintOptionsCropPosX");
                                    myPhotoPrintItemList.get(i).CropPosY = data.getStringExtra("textPhotoprintOptionsCropPosY");
                                    myPhotoPrintItemList.get(i).CropWidth = data.getStringExtra("textPhotoprintOptionsCropWidth");
                                    myPhotoPrintItemList.get(i).CropHeight = data.getStringExtra("textPhotoprintOptionsCropHeight");
                                }
                            }
                            break;
                        }
                    }
                }
                myGridViewNewStudioModePhotoPrintsNewList.invalidateViews();
            }
        }
        if (toSave) {
            createAndWritePhotoPrintFile();
        }
        myGridViewNewStudioModePhotoPrintsNewList.invalidateViews();
    }

    private void addImagesToPhotoPrint() {
        // The capture is copied to "DgPhotoPrint" plus the 12-digit time and the original
        // extension in the same folder. The fixed camera file is then deleted, and the image info
        // is reset to that one new path with id "0".
        String CamerasavedPath = myTargetImageFilePath;
        if (!CamerasavedPath.equals("") && !(CamerasavedPath == null)) {
            File CameraPhotoFile = new File(myTargetImageFilePath);
            String ext = CommonUtils.getExtension(CamerasavedPath);
            //
            String date = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date());
            String destPhotoPath = comUtils.myPhotoPrintSrcPath + "/DgPhotoPrint" + date + "." + ext;
            //
            try {
                CommonUtils.copyDirectoryOrFile(CameraPhotoFile, new File(destPhotoPath));
            } catch (IOException e) {
                e.printStackTrace();
            }
            CommonUtils.DeleteRecursiveFolder(CameraPhotoFile, true, false);
            //
            myImageDataListInfo.setImageList(destPhotoPath + "|");
            myImageDataListInfo.setImageId("0|");
        }
    }

    /**
     * Rearranges the typed key before it is given to ReceiveTask. A 6-character key has each
     * adjacent pair swapped, so "abcdef" becomes "badcfe". Any other non-empty key loses its first
     * character, so "xabc" becomes "abc". A null key gives "".
     */
    private String decryptKey(String theKey) {
        String returnString = "";
        if(theKey != null && theKey != "") {
            if (theKey.length() == 6) {
                returnString += theKey.substring(1, 2);
                returnString += theKey.substring(0, 1);
                returnString += theKey.substring(3, 4);
                returnString += theKey.substring(2, 3);
                returnString += theKey.substring(5, 6);
                returnString += theKey.substring(4, 5);
            }
            else {
                returnString += theKey.substring(1, theKey.length());
            }
        }
        return returnString;
    }

    /**
     * Reuses the send dialog layout for receiving: the code label is hidden and an input field
     * shown instead. The Receive button's tag holds the transfer state. It is "-1" before a
     * receive starts, "0" right after the click, and afterwards the latest status number from
     * onNotify, so a later click can tell whether a transfer is running.
     */
    private void receivePhotosSendAnyWhereDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_send_any_wherer_send);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // The dialog window is widened to the full screen width and centred; its height follows
        // the content.
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        TextView textViewSendAnyWhereSendDialogHeading = dialog.findViewById(R.id.textViewSendAnyWhereSendDialogHeading);
        textViewSendAnyWhereSendDialogHeading.setText("Xpress Key");
        final Button buttonSendAnyWhereSendDialogDone = dialog.findViewById(R.id.buttonSendAnyWhereSendDialogDone);
        buttonSendAnyWhereSendDialogDone.setText("Receive");
        TextView textViewSendAnyWhereSendDialogCode = dialog.findViewById(R.id.textViewSendAnyWhereSendDialogCode);
        textViewSendAnyWhereSendDialogCode.setVisibility(View.GONE);
        final EditText editTextSendAnyWhereSendDialogCode = dialog.findViewById(R.id.editTextSendAnyWhereSendDialogCode);
        editTextSendAnyWhereSendDialogCode.setVisibility(View.VISIBLE);
        final TextView textViewSendAnyWhereSendDialogMessage = dialog.findViewById(R.id.textViewSendAnyWhereSendDialogMessage);
        // First click starts receiving, later clicks close the dialog
        buttonSendAnyWhereSendDialogDone.setTag("-1");
        // The Activity is kept in a final local so the listener callbacks can post work to the UI
        // thread.
        final Activity activity = this;
        buttonSendAnyWhereSendDialogDone.setOnClickListener(new View.OnClickListener() {
            // Kept as a field of the listener object, so the task started by the first click is
            // still reachable when a later click cancels it.
            ReceiveTask recvTask = null;
            @Override
            public void onClick(View v) {
                // Created on every click, but the task callbacks keep the list from the click that
                // started the receive, so it holds the files of that transfer.
                final ArrayList<HashMap<String,String>> imageFilePathList = new ArrayList<HashMap<String,String>>();
                final String tag = (String) v.getTag();
                if (tag == "-1") {
                    // The tag leaves "-1" at once, so every later click takes the close or cancel
                    // path instead of starting another receive.
                    v.setTag("0");
                    buttonSendAnyWhereSendDialogDone.setText("Close");
                    textViewSendAnyWhereSendDialogMessage.setText("Please wait, for starting the process of receiving files.");
                    /*receive*/
                    String key = editTextSendAnyWhereSendDialogCode.getText().toString();
                    if (!key.isEmpty()) {
                        key = decryptKey(key);
                        // Received files are first written to the temporary folder and only copied
                        // to myPhotoPrintSrcPath once the transfer has finished.
                        File MyWalletFolder = new File(comUtils.mySendAnyWhereTempFolderPath);
                        if (MyWalletFolder != null) {
                            recvTask = new ReceiveTask(NewStudioModePhotoPrintActivity.this, key, MyWalletFolder);
                            myFileCounter = 0;
                            recvTask.setOnTaskListener(new Task.OnTaskListener() {
                                @Override
                                public void onNotify(int status, int detailStatus, Object result) {
                                    if (dialog != null) {
                                        // Each notification writes its status into the button tag,
                                        // which the close click reads further down.
                                        buttonSendAnyWhereSendDialogDone.setTag(String.format("%d", status));
                                        //
                                        //Set files
                                        //
                                        if (status == 10) {
                                            // Estimate finished successfully
                                            if (detailStatus == 2574) {
                                                Task.FileInfo[] fileInfoList = (Task.FileInfo[]) result;
                                                //
                                                // Loop
                                                //
                                                for (Task.FileInfo file : fileInfoList) {
                                                    //
                                                    // DisplayInfo (Size,TotalSize)
                                                    //
                                                    textViewSendAnyWhereSendDialogMessage.setText(String.format("%s: %d bytes", file.getPathName(), file.getTotalSize()));
                                                    //
                                                    // Make list of Strings of files
                                                    //
                                                    HashMap<String, String> fileEntry = new HashMap<String, String>();
                                                    fileEntry.put(file.getFile().getAbsolutePath(), "1");
                                                    imageFilePathList.add(fileEntry);
                                                }
                                            }
                                        }
                                        else if (status == 100) {
                                            // Transfer in progress
                                            if (result != null) {
                                                Task.FileInfo fileState = (Task.FileInfo) result;
                                                if (fileState != null) {
                                                    String filePath = fileState.getFile().getAbsolutePath();
                                                    //
                                                    // Get File List and Total Count
                                                    //

                                                    for (HashMap<String, String> hashMap : imageFilePathList) {
                                                        if (hashMap.get(filePath) == "1") {
                                                            myFileCounter++;
                                                            hashMap.put(filePath, "0"); //To show only once for each file
                                                        }
                                                    }
                                                    textViewSendAnyWhereSendDialogMessage.setText(String.format("%d/%d - %s => %s/%s", myFileCounter, imageFilePathList.size(), fileState.getFile().getName(), fileState.getTransferSize(), fileState.getTotalSize()));
                                                }
                                            }
                                        }
                                        else if (status == 1) {
                                            // Finished
                                            for (HashMap<String, String> hashMap : imageFilePathList) {
                                                for (String filePath : hashMap.keySet()) {
                                                    CommonUtils.updateMedia(NewStudioModePhotoPrintActivity.this, filePath);
                                                }
                                            }
                                            // Detail codes with no case leave the message text as
                                            // it was.
                                            switch (detailStatus) {
                                                case 257:
                                                    textViewSendAnyWhereSendDialogMessage.setText("Files received successfully.");
                                                    break;
                                                case 258:
                                                    textViewSendAnyWhereSendDialogMessage.setText("Files receiving cancelled.");
                                                    break;
                                                case 259:
                                                    textViewSendAnyWhereSendDialogMessage.setText("1201 - Error in procsess of receiving files.");
                                                    break;
                                                default:
                                                    break;
                                            }
                                            //
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    //
                                                    String destPath = comUtils.myPhotoPrintSrcPath;
                                                    new LongRunningSendAnyWhere(NewStudioModePhotoPrintActivity.this, imageFilePathList, destPath).execute();
                                                    myGridViewNewStudioModePhotoPrintsNewList.invalidateViews();
                                                    myPhotoPrintAdapter.notifyDataSetChanged();
                                                }
                                            });

                                        }
                                        else if (status == 2) {
                                            // Error
                                            for (HashMap<String, String> hashMap : imageFilePathList) {
                                                for (String filePath : hashMap.keySet()) {
                                                    CommonUtils.updateMedia(NewStudioModePhotoPrintActivity.this, filePath);
                                                }
                                            }
                                            switch (detailStatus) {
                                                case Task.DetailedState.ERROR_NETWORK:
                                                    textViewSendAnyWhereSendDialogMessage.setText("1202 - Network or Server Error!");
                                                    break;
                                                case 532:
                                                    textViewSendAnyWhereSendDialogMessage.setText("1203 - Invalid Key!");
                                                    break;
                                                case 533:
                                                    textViewSendAnyWhereSendDialogMessage.setText("1204 - Invalid download path");
                                                    break;
                                                default:
                                                    break;
                                            }
                                            //
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                            // Returning right after start skips the dialog.cancel below, so the
                            // dialog stays open and shows progress.
                            recvTask.start(); // Start task
                            return;
                        } else {
                            CommonUtils.showAlertDialog(NewStudioModePhotoPrintActivity.this, "1214 - Error : opening My Wallet. Please try again after restarting App.", "Receive Photos");
                        }
                    } else {
                        // Nothing to receive
                        dialog.cancel();
                    }
                } else {
                    // A close click cancels the task only while the last status was one of the two
                    // running states handled above; in every case the dialog is then closed.
                    if (tag.equals("10") || tag.equals("100")) {
                        if (recvTask != null) {
                            recvTask.cancel();
                        }
                    }
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }
    //////////////////////////////////////////////////////
    //Order Clicked
    public void orderClicked() {
        JSONObject photoPrintDatajsonobjectOut = createAndWritePhotoPrintFile();
        int myTotalPhotoPrintFiles = Integer.parseInt(comUtils.getStringFromJson(photoPrintDatajsonobjectOut, "TotalFiles", "0"));
        if (myTotalPhotoPrintFiles > 0) {
            Intent data = new Intent(this, NewOrderSignInActivity.class);
            data.putExtra("datajsonobjectString", datajsonobject.toString());
            data.putExtra("photoPrintDatajsonobjectString", photoPrintDatajsonobjectOut.toString());
            data.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
            startActivity(data);
        }
    }
    //Send Clicked
    public void callSendPhotos() {
        // Shares the save and count step with orderClicked and alerts when the count is zero. A
        // registered user profile goes straight to the direct order screen (9105); otherwise the
        // minimal registration screen opens (204) along with a toast.
        JSONObject photoPrintDatajsonobjectOut = createAndWritePhotoPrintFile();
        int myTotalPhotoPrintFiles = Integer.parseInt(comUtils.getStringFromJson(photoPrintDatajsonobjectOut, "TotalFiles", "0"));
        if (myTotalPhotoPrintFiles <= 0) {
            CommonUtils.showAlertDialog(this, "2307 - Error : There are no more Photos, Add Photos from Gallery or Camera by clicking +", "Send Photos");
        }
        else {
            if (CommonUtils.isUserProfileRegistered(this)) {
                Intent newintent = new Intent(this, SendDirectOrderToXM.class);
                newintent.putExtra("datajsonobjectString", datajsonobject.toString());
                newintent.putExtra("photoPrintDatajsonobjectString", photoPrintDatajsonobjectOut.toString());
                newintent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
                startActivityForResult(newintent, 9105);
            } else {
                Intent data = new Intent(this, NewUserActivityMinimal.class);
                data.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
                startActivityForResult(data, 204);
                Toast.makeText(this, "Please register yourself before sending direct order." , Toast.LENGTH_LONG).show();
            }
        }
    }
    /////////////////////////////////////////
    //
    //Fragments Start
    //
    public void FragmentButtonClickOneComplete(String theFragmentJson, String theId, View v) {
        // Button one of the fragment starts a camera capture.
        callCameraClick();
    }
    public void FragmentButtonClickTwoComplete(String theFragmentJson, String theId, View v){
        // Button two opens the gallery picker.
        callGalleryClick();
    }
    public void FragmentButtonClickThreeComplete(String theFragmentJson, String theId, View v){
        // The receive dialog opens only with a network connection; otherwise a toast is shown.
        if (CommonUtils.isConnected(this)) {
            receivePhotosSendAnyWhereDialog();
        } else {
            Toast.makeText(this, "No Internet Connection." , Toast.LENGTH_LONG).show();
        }
    }
    public void FragmentButtonClickFourComplete(String theFragmentJson, String theId, View v){
    }
    public void FragmentButtonClickFiveComplete(String theFragmentJson, String theId, View v){
        // Nothing happens with an empty list. SendAnyWhereMode is tested first, so it takes
        // priority when both mode flags are set.
        if(myPhotoPrintItemList.size()>0) {
            if (CommonUtils.SendAnyWhereMode) {
                CommonUtils.getServiceAlertDialogSendOrder(this, 804);//SendAnyWhere+WebService
            } else if (CommonUtils.WebServiceReceiveMode) {
                orderClicked(); //SendDirect+WebService
            }
        }
    }
    //
    //Fragments End
    //
    /////////////////////////////////////////
    public class PhotoPrintAdapter extends BaseAdapter {
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        public ImageLoader imageLoader;
        public PhotoPrintAdapter(Activity a){
            imageLoader = new ImageLoader(a, 0, 150, R.drawable.damaged_image, "");
        }

        /**
         * The count is read live from the shared list, which result handlers and delete clicks
         * change.
         */
        public int getCount() {
            return myPhotoPrintItemList.size();
        }

        /**
         * getItem returns null; cells read myPhotoPrintItemList by position instead.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Inflates a cell and its ViewHolder only when no recycled view is given; a recycled view
         * gets its holder back from its tag. Everything that depends on the position is set again
         * after the branch, so a reused cell never keeps another item's text, price or image.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.new_studio_photo_print_item_layout, null);

                holder.imageViewPhotoprintItemImage = convertView.findViewById(R.id.imageViewPhotoprintItemCropImage);
                holder.textViewPhotoprintItemSize = convertView.findViewById(R.id.textView1PhotoprintItemCropSize);
                holder.textViewPhotoprintItemCopy = convertView.findViewById(R.id.textView1PhotoprintItemCropCopies);
                holder.textView1PhotoprintItemPrize = convertView.findViewById(R.id.textView1PhotoprintItemCropPrize);
                holder.textViewPhotoprintItemRate = convertView.findViewById(R.id.textViewPhotoprintItemCropRate);
                holder.textViewPhotoprintItemPath = convertView.findViewById(R.id.textViewPhotoprintItemCropPath);
                holder.imageViewPhotoprintItemDeleteSelection = convertView.findViewById(R.id.imageViewPhotoprintItemCropDeleteSelection);
                holder.textViewPhotoprintItemId = convertView.findViewById(R.id.textViewPhotoprintItemCropId);
             holder.buttonPhotoprintItemCrop_size_copy = convertView.findViewById(R.id.buttonPhotoprintItemCrop_size_copy);
                holder.buttonPhotoprintItemCrop_edit = convertView.findViewById(R.id.buttonPhotoprintItemCrop_edit);
                // The holder is also stored on the buttons under R.string.holder, so a button's
                // click listener can find its cell's fields.
                holder.buttonPhotoprintItemCrop_edit.setTag(R.string.holder,holder);
                holder.buttonPhotoprintItemCrop_edit.setTag(R.string.size, myPhotoPrintItemList.get(position).SizeId);

                holder.buttonPhotoprintItemCrop_size_copy.setTag(R.string.holder,holder);
                holder.buttonPhotoprintItemCrop_size_copy.setTag(R.string.path,holder.textViewPhotoprintItemPath);
             holder.buttonPhotoprintItemCrop_size_copy.setTag(R.string.rate, holder.textViewPhotoprintItemRate);

                convertView.setTag(holder);
                // The price view is hidden once, at inflation, when prices are not to be shown.
                if(CommonUtils.NoShowPrice) {
                    holder.textView1PhotoprintItemPrize.setVisibility(View.GONE);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if(holder != null) {
                if (myPhotoPrintItemList.get(position).selected)
                {
                    holder.imageViewPhotoprintItemDeleteSelection.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.imageViewPhotoprintItemDeleteSelection.setVisibility(View.INVISIBLE);
                }
                // Recycled cells have their background reset too, so only the mySelectedItem
                // position is drawn highlighted.
                if(mySelectedItem == position) {
                    convertView.setBackgroundResource(R.drawable.rounded_dialog);
                }
                else {
                    convertView.setBackgroundResource(R.drawable.rounded_transparent_rect);
                }
                // The position is written into a text field of the cell, and the click handlers
                // parse it back, so a recycled cell always reports the position it now shows.
                holder.textViewPhotoprintItemId.setText(String.valueOf(position));
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        try {
                            int intId = Integer.parseInt(holder.textViewPhotoprintItemId.getText().toString());
                            // In delete mode the tapped item is removed and the highlight moved.
                            // If the highlighted item itself is tapped at position 0 while others
                            // remain, the highlight stays at 0 on the item that moves up;
                            // otherwise it moves back one when above 0. For a highlight at 2 and a
                            // tap on 4, the highlight becomes 1.
                            if(myButtonNewStudioModePhotoPrintsDelete.getText().toString().equalsIgnoreCase("Done")) {
                                if(mySelectedItem == intId) {
                                    if((mySelectedItem == 0) && (myPhotoPrintItemList.size()>1)) {
                                        //
                                    }
                                    else {
                                        if (mySelectedItem > 0) {
                                            mySelectedItem--;
                                        }
                                    }
                                }
                                else {
                                    if(mySelectedItem > 0) {
                                        mySelectedItem--;
                                    }
                                }
                                myPhotoPrintItemList.remove(intId);
                                // The file is rewritten right after each removal, so a deleted
                                // photo does not come back on the next start.
                                createAndWritePhotoPrintFile();
                                // Removing the last item leaves delete mode and restores the
                                // button label.
                                if(myPhotoPrintItemList.size()<=0) {
                                    myButtonNewStudioModePhotoPrintsDelete.setText(R.string.commontuils_delete_title);
                                    showCheckBox = false;
                                }
                                myGridViewNewStudioModePhotoPrintsNewList.invalidateViews();
                            }
                            else {
                                // Outside delete mode a tap highlights the cell and opens the edit
                                // screen for it.
                                mySelectedItem = intId;
                                voidEditClicked(mySelectedItem);
                            }
                        } catch (Exception e) {System.out.println(e);}
                    }
                });
                // The size and copies button opens the same edit screen for this cell's position.
                holder.buttonPhotoprintItemCrop_size_copy.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag(R.string.holder);
                        int intId = Integer.parseInt(holder.textViewPhotoprintItemId.getText().toString());
                        voidEditClicked(intId);
                    }
                });
                holder.textViewPhotoprintItemRate.setText(myPhotoPrintItemList.get(position).SizePrice);
                holder.textViewPhotoprintItemPath.setText(myPhotoPrintItemList.get(position).PhotoPrintImageFilePath);
                holder.textViewPhotoprintItemSize.setText(String.format("Size : %s", myPhotoPrintItemList.get(position).SizeName));
                holder.textViewPhotoprintItemCopy.setText(String.format("Copies : %s", myPhotoPrintItemList.get(position).NoOfCopy));
                try {
                    holder.buttonPhotoprintItemCrop_size_copy.setTag(R.string.size, myPhotoPrintItemList.get(position).SizeId);
                    holder.buttonPhotoprintItemCrop_size_copy.setTag(R.string.copies, myPhotoPrintItemList.get(position).NoOfCopy);
                } catch (Exception e) {
                    System.out.println(e);
                }
                try {
                    String amountFormat = getResources().getString(R.string.amount_display_format);
                    // Line price is the per-copy price times the copy count, formatted with the
                    // amount_display_format resource and prefixed with the currency, e.g. "2.50"
                    // times "3" gives 7.5. A value that does not parse shows "Error".
                    float amount = Float.valueOf(myPhotoPrintItemList.get(position).SizePrice);
                    amount *= Integer.valueOf(myPhotoPrintItemList.get(position).NoOfCopy);
                    String dispAmt = String.format(amountFormat, amount);
                    holder.textView1PhotoprintItemPrize.setText(String.format("%s%s", comUtils.dispCurrency, dispAmt));
                } catch (Exception e) {
                    holder.textView1PhotoprintItemPrize.setText("Error");
                }
                String imageFilePath = myPhotoPrintItemList.get(position).PhotoPrintImageFilePath;
                // The ImageLoader fills the cell's image view from the item's file path.
                imageLoader.DisplayImage(imageFilePath, holder.imageViewPhotoprintItemImage);
            }
            return convertView;
        }
    }
    /**
     * Holds the view lookups of one grid cell; it is stored as the cell's tag and on its buttons
     * so that recycled cells and click handlers reuse the same references.
     */
    class ViewHolder {
        ImageView imageViewPhotoprintItemImage;
        TextView textViewPhotoprintItemSize;
        TextView textViewPhotoprintItemCopy;
        TextView textView1PhotoprintItemPrize;
        TextView textViewPhotoprintItemRate;
        TextView textViewPhotoprintItemPath;
        ImageView imageViewPhotoprintItemDeleteSelection;
        TextView textViewPhotoprintItemId;
        Button buttonPhotoprintItemCrop_size_copy;
        Button buttonPhotoprintItemCrop_edit;
    }
}

/*
 * Lets the user choose a passport photo category and print count, bring in a photo from a picker,
 * the system camera or an in-place preview, crop it to the category's aspect ratio in a pinch/zoom
 * view, and pass it to order or preview screens. A category choice rebuilds mMap in
 * getPassPortData and resizes the photo views. A new photo goes through setDetailsImageOfField and
 * the rotate task into Save mode; saveClicked's crop task returns it to Edit mode. State is shared
 * through CommonUtils statics, mMap with myKey, and files under Temp/Crop, and the photo
 * container's children are reached by fixed index.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * Implements the callback interfaces through which the background tasks and the button bar report
 * back. LongRunningRotateBitmapComplete follows a newly chosen photo being prepared,
 * LongRunningCroppedBitmapComplete follows a crop being written, and the five
 * FragmentButtonClick...Complete methods receive the ButtonsFragment button presses together with
 * the pressed view.
 */
public class PassPortOptionCrop extends Activity implements LongRunningRotateBitmap.LongRunningRotateBitmapHandler,LongRunningCroppedBitmap.LongRunningCroppedBitmapHandler, ButtonsFragment.FragmentButtonClickHandler{

    /**
     * Passed as both the required width and the required height to
     * CommonUtils.calculateInSampleSize when a photo is decoded into the ScaleImageView for
     * editing. It affects only the decoded bitmap; the file on disk keeps its own size.
     */
    public final static int MAX_IMAGE_WIDTH_HEIGHT = 900;
    /**
     * Read from the intent as a Serializable extra and put back, under the same extra name, into
     * every intent this screen starts for ordering or registration. Its currency symbol and folder
     * paths are read throughout, so fields changed here, such as dispCurrency, travel with it.
     */
    CommonUtils comUtils;
    /**
     * External storage root. Every working path is built from it plus the app folder name,
     * followed by Temp/Crop, InputImage/<type>, Data or PassPortOrder.
     */
    String root_sd;
    private RelativeLayout myRelativeLayoutPassPortOptionCrop;
    RelativeLayout myRelativeLayoutPassPortPic;
    /**
     * Its scrolling is switched off by setScrolling(false) while a photo is in Save mode or the
     * in-place camera is open, so the container cannot move during a crop or capture.
     */
    LockableScrollView myScrollViewPassPortOptionCropPic;
    private Spinner mySpinnerPassPortOptionCropPrintSize, mySpinnerPassPortOptionCropPhotoSize;
    ArrayList<String> myPhotoSizeArrayList, myPrintSizeArrayList;
    ImageView myImageViewPassPortOptionCropPhotoSizeAdd, myImageViewPassPortOptionCropPrintSizeAdd;
    TextView myTextViewPassPortOptionCropPrintSize, myTextViewPassPortOptionsPhotoSize, myTextViewPassPortOptionCropNote, myTextViewPassPortOptionCropTotalAmount;
    /**
     * Option list for the current category. It is the OldPassPortSizeOptions array when
     * myCategoryTextId equals that key, otherwise PassPortSizeOptions. Each entry carries
     * CategoryName, ratios, minimum sizes, PhotosToFit, SizePrice and naming fields.
     */
    JSONArray myPassPortSizeOptionsArray;
    /**
     * True only between a Done press that finds an unsaved crop and the crop task's callback. The
     * callback then starts the order copy and resets it to false.
     */
    boolean callDirectDoneSave = false;

    ImageLoader imageLoader;
    /**
     * Minimum output size of the first option in the selected category, passed to
     * LongRunningCroppedBitmap by saveClicked. Both stay 0 until a category is selected, or when
     * the keys are missing from the option.
     */
    int minWidth = 0, minHeight=0;
    /**
     * Filled by readCompanyJson; stays null when the company file could not be loaded.
     */
    JSONObject myCompanyJSONObject = null;

    /**
     * Title of the alert shown when the committed order photo is missing during collection.
     */
    private String myOrderAlertTitle = "PassPort order";

    //Camera code
    private int myCurrentCameraId, myCameraDisplayOrientation;
    /**
     * Open camera, or null. Together with myShowCamera and myCurrentCameraFrameLayout it forms the
     * camera-open test used by closeInPlaceCamera, onActivityTouchEvent and handleZoom;
     * clearCamera nulls this field and myShowCamera.
     */
    private Camera myCameraObject;
    private ShowCamera myShowCamera;
    private FrameLayout myCurrentCameraFrameLayout;
    /**
     * Cached children of the photo container, filled by callInPlaceCameraInFragment and partly by
     * setDetailsImageOfField, and nulled again when the camera closes. They are meaningful only
     * while the camera is open or a photo is being loaded.
     */
    private ImageView myCurrentPhotoImage, myCurrentCameraSnapButton,myImageViewScaleCall,myCurrentCameraChangeButton;
    private TextView myCurrentPhotoImageTextHint;
    private ScaleImageView myCurrentScaleImageView;
    private View myViewSquare, myViewSquareFaceDetection;
    private Button myEditCropButton;
    /**
     * Distance in pixels between the first two pointers at the last zoom step. handleZoom compares
     * each new distance with it to zoom in or out by one level, then stores the new distance.
     */
    private float myFingerSpace;

    /**
     * Upper bound of the sheet multiplier in getPassPortData, read from the noofphotosperid string
     * resource in onCreate.
     */
    int myNoOfTimesPhotosPerId ;
    private JSONObject datajsonobject;
    private String mySelectedDesignName;
    private String mySelectedInputFile;

    /**
     * Fixed child indexes inside myRelativeLayoutPassPortPic, each one more than the previous,
     * giving 0 through 12. addPassPortImageView inserts its views in exactly this order, and every
     * getChildAt call casts by these numbers, so changing one side without the other gives a
     * ClassCastException or the wrong view.
     */
    final int IMAGE_VIEW_FIELD_POSITION =0;                         //0
    final int FRAME_LAYOUT_FIELD_POSITION =IMAGE_VIEW_FIELD_POSITION+1;                  //1
    final int IMAGE_BUTTON_CAMERA_SNAP_POSITION = FRAME_LAYOUT_FIELD_POSITION+1;               //2
    final int IMAGE_BUTTON_CAMERA_CHANGE_POSITION=IMAGE_BUTTON_CAMERA_SNAP_POSITION+1;          //3
    final int TEXT_VIEW_FIELD_POSITION= IMAGE_BUTTON_CAMERA_CHANGE_POSITION+1;                          //4
    final int SCALE_IMAGE_VIEW_FIELD_POSITION= TEXT_VIEW_FIELD_POSITION+1;                       //5
    final int IMAGEVIEW_SCALE_CALL_IMAGE_POSITION= SCALE_IMAGE_VIEW_FIELD_POSITION+1;          //6
    final int BTN_INFO_POSITION= IMAGEVIEW_SCALE_CALL_IMAGE_POSITION + 1;                       //7
    final int BTN_EDIT_CROP_POSITION=BTN_INFO_POSITION+1;                          //8
    final int VIEW_SQUARE_POSITION=BTN_EDIT_CROP_POSITION+1;                          //9
    final int VIEW_SQUARE_FACE_DETECTION=VIEW_SQUARE_POSITION+1;                          //10
    final int TEXT_VIEW_MSG_POSITION = VIEW_SQUARE_FACE_DETECTION+1;
    final int TEXT_VIEW_CAPTION_POSITION =TEXT_VIEW_MSG_POSITION+1;

    /**
     * Set true in onCreate; the photo tap handler does nothing while it is false.
     */
    boolean editMode = false;
    /**
     * Compared with CommonUtils.PhotoSource entries 1 and 2 in the tap handler. Any other value,
     * including this initial empty string, routes the tap through the service dialog instead.
     */
    String photoSource = "";
    /**
     * Fixed working file Temp/Crop/PassPort.jpg, set in addPassPortImageView. The system camera is
     * given this as its output, and capturedIt compresses the in-place capture into it.
     */
    String myTargetImageFilePath = "";
    /**
     * Subfolder under InputImage where committed photos go, and the base name of the working file
     * that LongRunningPhotoRotate turns.
     */
    String mySelectedType ="PassPort";
    /**
     * mySelectedImagePath is the original path of the photo now in Save mode and supplies
     * saveClicked's file extension; myOutputFilePath receives the path from getNextFileName in
     * advanceClick.
     */
    private String mySelectedImagePath="",myOutputFilePath = null;
    /**
     * CategoryTextId from the product JSON. When it equals OldPassPortSizeOptions it selects the
     * old option array, the old button-bar asset and the direct order flow for button five; it
     * also prefixes the order column file name.
     */
    String myCategoryTextId = "";

    /**
     * Key of the chosen print option in mMap, which equals the photo count shown in the print-size
     * spinner. Set by the print-size listener and read when ordering or previewing.
     */
    int myKey = 0;

    /**
     * Return codes of previewClicked; 0 means the photo was committed.
     */
    private final int ERROR_COPYING_PREVIEW_PHOTO = 1;
    private final int ERROR_NO_PREVIEW_PHOTO_SELECTED= 2;

    /**
     * Button-bar JSON for the current print option, with the size name and photo count filled in.
     * setImageAfterCroppedBitmap reloads the fragment from it; it stays null until the first
     * print-size selection.
     */
    String myFragmentString;


    /**
     * Setup order matters: the product JSON is parsed first and the activity finishes on failure
     * before any view is touched. Then views are found, the company file is read and the photo
     * container is built, and only then are spinner adapters and listeners attached, because their
     * callbacks index into the container's children.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_port_option_crop);


        Bundle extras = getIntent().getExtras();
        String datajsonobjectString = extras.getString("datajsonobjectString");
        comUtils = (CommonUtils) extras.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");

        // A non-numeric noofphotosperid resource throws NumberFormatException here, before the
        // product JSON is parsed.
        myNoOfTimesPhotosPerId = Integer.parseInt(getResources().getString(R.string.noofphotosperid));
        try {
            datajsonobject = new JSONObject(datajsonobjectString);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "7026 - Error : The Product JSON Object creation error in PhotoPrints. Could not continue.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        CommonUtils.setLandscapeViewValue(PassPortOptionCrop.this);
        // Keeps the existing currency symbol when the product JSON has no CurrencySymbol key.
        comUtils.dispCurrency = CommonUtils.getStringFromJson(datajsonobject, "CurrencySymbol",comUtils.dispCurrency);
        myCategoryTextId = CommonUtils.getStringFromJson(datajsonobject,"CategoryTextId", "");

        root_sd = Environment.getExternalStorageDirectory().toString();
        String title = CommonUtils.getStringFromJson(datajsonobject,"CategoryTextName", "");

        TextView textViewPassPortOptionCropHeader = findViewById(R.id.textViewPassPortOptionCropHeader);
        textViewPassPortOptionCropHeader.setText(title);
        myRelativeLayoutPassPortOptionCrop = findViewById(R.id.relativeLayoutPassPortOptionCrop);
        myRelativeLayoutPassPortPic = findViewById(R.id.relativeLayoutPassPortPic);
        int idViewInTag = Integer.parseInt("22");
        // The container gets the numeric id 22 in code, replacing its layout id; later code
        // reaches it through the field rather than by findViewById.
        myRelativeLayoutPassPortPic.setId(idViewInTag);
        myScrollViewPassPortOptionCropPic = findViewById(R.id.scrollViewPassPortOptionCropPic);

        mySpinnerPassPortOptionCropPhotoSize = findViewById(R.id.spinnerPassPortOptionCropPhotoSize);
        mySpinnerPassPortOptionCropPrintSize = findViewById(R.id.spinnerPassPortOptionCropPrintSize);

        myImageViewPassPortOptionCropPhotoSizeAdd = findViewById(R.id.imageViewPassPortOptionCropPhotoSizeAdd);
        myImageViewPassPortOptionCropPrintSizeAdd = findViewById(R.id.imageViewPassPortOptionCropPrintSizeAdd);

        myTextViewPassPortOptionCropPrintSize = findViewById(R.id.textViewPassPortOptionCropPrintSize);
        myTextViewPassPortOptionsPhotoSize = findViewById(R.id.textViewPassPortOptionsPhotoSize);
        myTextViewPassPortOptionCropNote = findViewById(R.id.textViewPassPortOptionCropNote);
        myTextViewPassPortOptionCropTotalAmount = findViewById(R.id.textViewPassPortOptionCropTotalAmount);

        // Must run before the photo tap handler is used, because it sets
        // CommonUtils.SelectedCameraType, which decides the request code the tap passes on.
        readCompanyJson();

        imageLoader = new ImageLoader(this, 0, 150, R.drawable.damaged_image,"");
        editMode = true;
        myFingerSpace=0.0f;

        // Runs before any spinner selection can reach reloadImageView, which divides
        // CommonUtils.ImageViewMaxWidthHeight by the selected ratio.
        CommonUtils.setImageViewMaxWidthHeight(PassPortOptionCrop.this);

        FrameLayout frameLayoutContainer = findViewById(R.id.frameLayoutContainer);
        ViewGroup.LayoutParams frameLayoutContainerParams = frameLayoutContainer.getLayoutParams();
        // The frame that hosts ButtonsFragment takes its height from
        // CommonUtils.cuBottomViewHeight.
        frameLayoutContainerParams.height = CommonUtils.cuBottomViewHeight;
        frameLayoutContainer.setLayoutParams(frameLayoutContainerParams);

        // Builds the container children that the spinner listeners below reach by index, so it has
        // to come before setAdapter triggers the first selection.
        addPassPortImageView();

        try {
            findViewById(R.id.buttonPassPortOptionCropBack).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

            findViewById(R.id.buttonPassPortOptionCropDone).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    doneClicked();
                }
            });

            // The category id decides which JSON array supplies both spinners; either key missing
            // makes getJSONArray throw.
            if(myCategoryTextId.equals("OldPassPortSizeOptions")) {
                myPassPortSizeOptionsArray = datajsonobject.getJSONArray("OldPassPortSizeOptions");
            }
            else {
                myPassPortSizeOptionsArray = datajsonobject.getJSONArray("PassPortSizeOptions");
            }

            // The photo-size spinner lists the CategoryName values from the chosen array, in
            // adapter mode 1, which shows each string as it is.
            myPhotoSizeArrayList = CommonUtils.getUniqueValuesFromJsonArray(myPassPortSizeOptionsArray,"CategoryName","","");
            mySpinnerPassPortOptionCropPhotoSize.setAdapter(new PassPortOptionCropPhotoSizeAdapter(PassPortOptionCrop.this, myPhotoSizeArrayList,1));
            // Selecting a category rebuilds mMap and the print-size list, then takes RatioWidth,
            // RatioHeight, MinWidth and MinHeigth from the first option of that category and
            // resizes the photo views. Setting a new adapter on the print-size spinner makes it
            // select again, so the print-size listener runs against the new mMap.
            mySpinnerPassPortOptionCropPhotoSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    String filterValueCategory = myPhotoSizeArrayList.get(position).toString();
                    // getPassPortData replaces mMap, so a key kept from the previous category no
                    // longer points at valid data after this call.
                    myPrintSizeArrayList = getPassPortData(myPassPortSizeOptionsArray, myNoOfTimesPhotosPerId, filterValueCategory);
                    mySpinnerPassPortOptionCropPrintSize.setAdapter(new PassPortOptionCropPhotoSizeAdapter(PassPortOptionCrop.this, myPrintSizeArrayList, 2));

                    float ratioWidth = 0.0f;
                    float ratioHeight = 0.0f;
                    // Stops at the first option with this CategoryName; later options of the same
                    // category do not change the ratios. With no match all four values stay 0.
                    for (int i = 0; i < myPassPortSizeOptionsArray.length(); i++) {
                        try {
                            JSONObject passPortSizeOptionsJsonObject = myPassPortSizeOptionsArray.getJSONObject(i);
                            String category = CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "CategoryName", "");
                            if (category.equals(filterValueCategory)) {
                                ratioWidth = Float.parseFloat(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "RatioWidth", "0"));
                                ratioHeight = Float.parseFloat(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "RatioHeight", "0"));
                                minWidth = Integer.parseInt(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "MinWidth", "0"));
                                // The key is read exactly as spelled, MinHeigth; an option without
                                // it gives 0.
                                minHeight = Integer.parseInt(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "MinHeigth", "0"));
                                break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    reloadImageView(ratioWidth,ratioHeight);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }
            });

            // Parses the selected entry back to its int key, looks it up in mMap, shows the photo
            // count and total price, then rebuilds the button bar from a fresh asset read.
            mySpinnerPassPortOptionCropPrintSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Entries are the decimal strings of mMap keys built by getPassPortData, so
                    // parseInt returns the map key exactly; the entry "8" finds the option for 8
                    // photos.
                    myKey = Integer.parseInt(myPrintSizeArrayList.get(position).toString());
                    PassPortData ppd = mMap.get(myKey);
                    int photosToFit = ppd.keyPassPortData;
                    float price = ppd.pricePassPortData;
                    myTextViewPassPortOptionCropNote.setText("" + photosToFit);
                    // The price is printed as a raw float, so a total of 10 shows as 10.0 after
                    // the currency symbol.
                    myTextViewPassPortOptionCropTotalAmount.setText("Amount: "+ comUtils.dispCurrency + " "+price);

                    if(myCategoryTextId.equals("OldPassPortSizeOptions")) {
                        myFragmentString = CommonUtils.readFileFromAssets("PassPortOptionCropFragmentJson.json", PassPortOptionCrop.this);
                    }
                    else {
                        myFragmentString = CommonUtils.readFileFromAssets("NewPassPortOptionCropFragmentJson.json", PassPortOptionCrop.this);
                    }

                    String dispsize = ppd.displayNamePassPortData;

                    // The fragment JSON is read fresh from assets on every selection. Button 3
                    // then gets the size display name and button 4 the photo count. The result is
                    // also kept in myFragmentString so the buttons can be restored after a
                    // crop.
                    myFragmentString = CommonUtils.updateView(myFragmentString, "Id", "3", "ButtonSymbol", "", dispsize);
                    myFragmentString = CommonUtils.updateView(myFragmentString, "Id", "4", "ButtonSymbol", "", photosToFit+"");

                    // A new fragment replaces the old one on every selection, carrying the JSON
                    // under the fragmentString argument.
                    ButtonsFragment bf = new ButtonsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragmentString", myFragmentString);
                    bf.setArguments(bundle);
                    getFragmentManager().beginTransaction().replace(R.id.frameLayoutContainer,bf).commit();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }catch(Exception ex) {ex.printStackTrace(); }

        setOrientation();
    }

    /**
     * The edit button's mode tag "false" means a photo is still in Save mode with an unsaved crop.
     * Then Done sets callDirectDoneSave and clicks the button, whose listener calls saveClicked,
     * and the order copy starts later from LongRunningCroppedBitmapComplete once the crop is
     * written. Otherwise, including a missing or empty tag, the order copy starts right here.
     * performClick runs the listener even though the button is kept invisible.
     */
    private void doneClicked() {
        Button editCropButton = (Button) myRelativeLayoutPassPortPic.getChildAt(BTN_EDIT_CROP_POSITION);

        if (editCropButton.getTag(R.string.tag_edit_crop_button_mode) != null && !editCropButton.getTag(R.string.tag_edit_crop_button_mode).toString().isEmpty()) {
            if (editCropButton.getTag(R.string.tag_edit_crop_button_mode).toString().equals("false")) {
                callDirectDoneSave =true;
                editCropButton.performClick();
            } else {
                callDirectDoneSave = false;
            }
        } else {
            callDirectDoneSave = false;
        }

        if (!callDirectDoneSave) {
            new LongRunningCopyPhotos(this, "Please wait, gathering Photos...", false).execute();
        }
    }

    /**
     * Stores the ratio in CommonUtils statics, sizes both photo views to it and fills the plain
     * view. With a photo already chosen it hands the file to setDetailsImageOfField, which reopens
     * it in Save mode at the new ratio; otherwise it shows a ratio-shaped region of the
     * placeholder drawable. Any exception ends in one toast.
     */
    private void reloadImageView(float theWidth,float theHeight) {
        try {

            CommonUtils.selectedWidthRatio=theWidth;
            CommonUtils.selectedHeightRatio=theHeight;

            ImageView imageView = (ImageView) myRelativeLayoutPassPortPic.getChildAt(IMAGE_VIEW_FIELD_POSITION);
            ScaleImageView scaleImageView = (ScaleImageView) myRelativeLayoutPassPortPic.getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);    

            String targetFilePath = "";
            boolean isFileExist = false;

            InputStream inputStream = null;

            // The tag holds the file name of the last committed or cropped photo; the working copy
            // in Temp/Crop wins over the one in InputImage.
            if (imageView.getTag() != null && !imageView.getTag().toString().isEmpty()) {
                targetFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/InputImage/" + mySelectedType + "/" + imageView.getTag().toString();

                String tempImageFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/" + imageView.getTag().toString();
                File tempImageFile = new File(tempImageFilePath);
                if (tempImageFile.exists()) {
                    targetFilePath = tempImageFilePath;
                }

                if (new File(targetFilePath).exists()) {
                    isFileExist = true;
                }
            }

            Bitmap bm;
            if(isFileExist) {
                bm = BitmapFactory.decodeFile(targetFilePath);
            }
            else {
                // The placeholder is decoded once as a bitmap to learn its size and opened again
                // as a raw stream for decodeBitmapRegion.
                bm = BitmapFactory.decodeResource(getResources(), R.drawable.browse_double_photo);
                inputStream = getResources().openRawResource(R.drawable.browse_double_photo);
            }


            // The larger ratio side is scaled to ImageViewMaxWidthHeight. With a maximum of 300
            // and ratio 35 by 45 the factor is 300/45 = 6.667, giving 233 by 300, which dpsToPixal
            // then treats as dp.
            float multiplyFactor;
            if (CommonUtils.selectedWidthRatio > CommonUtils.selectedHeightRatio) {
                multiplyFactor = CommonUtils.ImageViewMaxWidthHeight / CommonUtils.selectedWidthRatio;
            } else {
                multiplyFactor = CommonUtils.ImageViewMaxWidthHeight / CommonUtils.selectedHeightRatio;
            }

            CommonUtils.requiredImageViewWidthInPixel = Math.round(CommonUtils.selectedWidthRatio * multiplyFactor);
            CommonUtils.requiredImageViewHeightInPixel = Math.round(CommonUtils.selectedHeightRatio * multiplyFactor);

            int posX = 0, posY = 0, outWidth = bm.getWidth(), outHeight = bm.getHeight();
            int cropW, cropH;
            float imageViewFactor;

            // Crop the largest centered region of the image matching the selected ratio
            if (((1.0f * outWidth) / (CommonUtils.selectedWidthRatio)) > ((1.0f * outHeight) / (CommonUtils.selectedHeightRatio))) {
                // For a 600 by 400 image at 35 by 45, 600/35 = 17.1 beats 400/45 = 8.9, so the
                // full height 400 is kept, the width is int(35 × 8.89) = 311 and posX = (600 −
                // 311)/2 = 144.
                cropH = outHeight;
                imageViewFactor = (1.0f * cropH) / CommonUtils.selectedHeightRatio;
                cropW = (int) (CommonUtils.selectedWidthRatio * imageViewFactor);
                posX = (outWidth - cropW) / 2;
            } else {
                // When the image is relatively taller, the full width is kept and the region is
                // anchored at the top edge, with posY 0.
                cropW = outWidth;
                imageViewFactor = (1.0f * cropW) / CommonUtils.selectedWidthRatio;
                cropH = (int) (CommonUtils.selectedHeightRatio * imageViewFactor);
                posY = 0;
            }


            // Both views share one LayoutParams object, centered horizontally and 40 dp from the
            // top, so they overlap exactly.
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(CommonUtils.dpsToPixal(this, CommonUtils.requiredImageViewWidthInPixel), CommonUtils.dpsToPixal(this, CommonUtils.requiredImageViewHeightInPixel));
            imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            imageLayoutParams.setMargins(0, CommonUtils.dpsToPixal(this, 40), 0, 0);
            imageView.setLayoutParams(imageLayoutParams);
            scaleImageView.setLayoutParams(imageLayoutParams);

            if(isFileExist) {
                setDetailsImageOfField(targetFilePath );
            }
            else {
                // posY is 0 on both branches, so cropH alone serves as the bottom edge of the
                // region.
                Bitmap regionBitmap = CommonUtils.decodeBitmapRegion(inputStream, new Rect(posX, posY, posX + cropW, cropH + 0), null);
                imageView.setImageBitmap(regionBitmap);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
            Toast.makeText(PassPortOptionCrop.this, "Error: while changing photo size.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returning false keeps the inflated menu from being shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pass_port_option_crop, menu);
        return false;
    }
    /**
     * The settings item is consumed without any action.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setOrientation();
    }

    /**
     * Forces portrait only when CommonUtils.MyIsLandscapeMode is false; it is applied again on
     * each configuration change.
     */
    void setOrientation()
    {
        if(!CommonUtils.MyIsLandscapeMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Dispatches by request code: 103 expects an ImageDataListInfo extra, 701 a content Uri, 702
     * the system camera's output file, 1020 a file to delete, and 105 the preview screen's
     * orderClicked flag. 9104 and 9105 return from the order screens, and 3 clears the order temp
     * folder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103) {
            Boolean bSuccess = false;
            if (resultCode == RESULT_OK) {
                ImageDataListInfo imageDataListInfo = (ImageDataListInfo) data.getSerializableExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA");
                if (imageDataListInfo.getImageCount() > 0) {
                    // Only the first image of the returned list is used.
                    String imagepath = imageDataListInfo.getImageFilePath(0);
                    if (imagepath != null && !imagepath.isEmpty()) {
                        setDetailsImageOfField(imagepath);
                        bSuccess = true;
                    }
                }
            }
            if (!bSuccess) {
                Toast.makeText(PassPortOptionCrop.this, "Error - 6006 : Image / Photo selection failed, Please try again.", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 701) {
            if (data != null) {
                Uri selectedImageUri = data.getData();
                // CommonUtils.getPath turns the gallery Uri into a file path; a null or empty
                // result shows an error toast instead.
                String imagepath = CommonUtils.getPath(PassPortOptionCrop.this, selectedImageUri);
                System.out.println("imagepath........" + imagepath);
                if (imagepath != null && !imagepath.isEmpty()) {
                    setDetailsImageOfField(imagepath);
                } else {
                    Toast.makeText(PassPortOptionCrop.this, "Error - 6010 : Image / Photo selection failed, Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 702) {
            if (resultCode == RESULT_OK && data == null) { //Camera photo data are stored in output file name passed to camera.
                setDetailsImageOfField(myTargetImageFilePath);
            }
        } else if (requestCode == 1020) {
            if (data != null) {
                Uri mImageUri = data.getData();
                Bundle extra = data.getExtras();

                if (extra != null) {
                    if(mImageUri != null)
                    {
                        String sourceFilePath = mImageUri.getPath();
                        // Deletes the file behind the returned Uri only when both the Uri and the
                        // extras are present.
                        CommonUtils.DeleteRecursiveFolder(new File(sourceFilePath), true, true);
                    }
                }
            }
        } else if(requestCode == 105){
            if(data != null){
                // orderClicked true asks for the order: in SendAnyWhereMode through the service
                // dialog with request 802, otherwise through doneClicked.
                boolean orderClicked= data.getExtras().getBoolean("orderClicked");
                if(orderClicked){
                    if(CommonUtils.SendAnyWhereMode){
                        CommonUtils.getServiceAlertDialogSendOrder(PassPortOptionCrop.this,802);
                    }else {
                        doneClicked();
                    }
                }
            }
            else{
                // LongRunningPreview hid the main layout before starting the preview screen, so a
                // result without data shows it again.
                myRelativeLayoutPassPortOptionCrop.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 9104) {
            // The order screens are started from LongRunningCopyPhotos with these codes; returning
            // from either shows the layout again.
            myRelativeLayoutPassPortOptionCrop.setVisibility(View.VISIBLE);
        } else if (requestCode == 9105) {
            myRelativeLayoutPassPortOptionCrop.setVisibility(View.VISIBLE);
        } else if (requestCode == 3) {
            // Empties the order temp folder that copyAllPhotoPrintOrderFiles fills.
            CommonUtils.DeleteRecursiveFolder(new File(comUtils.myOrderTempFolderPath), false, true);
        }
    }

    /**
     * Closing any open in-place camera on resume and on pause releases the camera when the
     * activity leaves the foreground and shows the photo view again on return.
     */
    protected void onResume() {
        closeInPlaceCamera();
        super.onResume();
    }

    protected void onPause() {
        closeInPlaceCamera();
        super.onPause();
    }

    /**
     * Every touch passes through onActivityTouchEvent before any view sees it; a true result
     * consumes it, which keeps a pinch over the preview away from the scroll view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(onActivityTouchEvent(ev)){
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Builds the thirteen children of the photo container in code and adds them at the indexes
     * named by the position constants. It also fixes the camera output path and deletes any old
     * file there, so a previous capture is not shown.
     */
    void addPassPortImageView() {

        TextView textViewFieldCaption = new TextView(this);
        textViewFieldCaption.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dpsToPixal(this, 40)));
        textViewFieldCaption.setText("Photo:");
        textViewFieldCaption.setGravity(Gravity.CENTER_VERTICAL);

        textViewFieldCaption.setTextSize(18);
        textViewFieldCaption.setTextColor(getResources().getColor(R.color.edit_save_button_color));
        // Kept invisible but still added, because it fills index 12.
        textViewFieldCaption.setVisibility(View.INVISIBLE);

        ImageView imageViewField = new ImageView(this);
        int idViewInTag = Integer.parseInt("10");
        // Numeric ids are set so RelativeLayout rules such as BELOW, LEFT_OF, RIGHT_OF and
        // ALIGN_LEFT can refer to these siblings.
        imageViewField.setId(idViewInTag);

        ScaleImageView scaleImageViewField = new ScaleImageView(this);
        Button btnEditCrop = new Button(this);

        idViewInTag = Integer.parseInt("20");
        btnEditCrop.setId(idViewInTag);

        ImageView imageViewScaleCall = new ImageView(this);
        idViewInTag = Integer.parseInt("21");
        imageViewScaleCall.setId(idViewInTag);

        // The row tag "0" and the mode tag mirror those set on the edit button.
        imageViewScaleCall.setTag(R.string.tag_edit_crop_button_mode, "true");
        imageViewScaleCall.setTag("0");
        imageViewScaleCall.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_transparent_rect));
        imageViewScaleCall.setImageResource(R.drawable.scaleimage);
        imageViewScaleCall.setVisibility(View.INVISIBLE);

        Button buttonInfo= new Button(this);
        idViewInTag = Integer.parseInt("22");
        buttonInfo.setId(idViewInTag);
        buttonInfo.setTag(R.string.tag_edit_crop_button_mode, "true");
        buttonInfo.setTag("0");
        buttonInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_transparent_rect));
        buttonInfo.setText("i");
        buttonInfo.setVisibility(View.INVISIBLE);


        // Puts the edit button into Edit mode with row tag "0"; its click listener parses that tag
        // and needs a value of 0 or more.
        setScaleImageViewAndEditCropButton(btnEditCrop, scaleImageViewField, 0, "Browse-Photo");

        imageViewField.setImageResource(R.drawable.browse_photo);

        imageViewField.setEnabled(true);
        imageViewField.setPadding(2, 2, 2, 2);
        imageViewField.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_dialog));
        // This browse-type tag is set only here; cropClicked, advanceClick,
        // setDetailsImageOfField, setDetailsImageOfFieldFromCamera and the rotate task read it to
        // choose their branch.
        imageViewField.setTag(R.string.tag_browse_type, "Browse-Photo");
        myTargetImageFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/PassPort.jpg";

        try {
            // A missing file only makes delete return false.
            new File(myTargetImageFilePath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        imageViewScaleCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropClicked();
            }
        });

        // The tap scrolls the container's bottom into view, makes sure Temp/Crop exists, then
        // picks a source: gallery, system camera with request 800, or the service dialog, whose
        // request code is 702 when the camera type is Default and 800 otherwise.
        imageViewField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editMode) {
                    int value = myRelativeLayoutPassPortPic.getBottom();
                    myScrollViewPassPortOptionCropPic.scrollTo(0, value);

                    try {

                        String pathInTempFolder =  Environment.getExternalStorageDirectory().toString() + "/" + CommonUtils.AppFolderName + "/Temp";
                        // createExDirectory returns an empty string when the folder cannot be
                        // made, which leads to the folder-error alert.
                        String result = CommonUtils.createExDirectory("Crop", PassPortOptionCrop.this, pathInTempFolder);
                        if (!result.isEmpty()) {
                            File cameraPhotoFile;
                            cameraPhotoFile = new File(myTargetImageFilePath);
                            if (cameraPhotoFile == null) {
                                Toast.makeText(PassPortOptionCrop.this, "7012 - Error : While getting the storage name file for camera ... ", Toast.LENGTH_LONG).show();
                            } else {
                                Uri CameraFileUri = Uri.fromFile(cameraPhotoFile);
                                if (photoSource.equals(CommonUtils.PhotoSource.get(1).toString())) {
                                    CommonUtils.callToGallery(PassPortOptionCrop.this);
                                } else if (photoSource.equals(CommonUtils.PhotoSource.get(2).toString())) {
                                    CommonUtils.callToCamera(PassPortOptionCrop.this, CameraFileUri, 800);
                                } else {
                                    myEditCropButton = (Button) myRelativeLayoutPassPortPic.getChildAt(BTN_EDIT_CROP_POSITION);
                                    if (CommonUtils.SelectedCameraType.equals("Default")) {
                                        CommonUtils.getServiceAlertDialogSingleImage(PassPortOptionCrop.this, CameraFileUri, 702, comUtils.mySendAnyWhereFolderPath);
                                    } else {
                                        CommonUtils.getServiceAlertDialogSingleImage(PassPortOptionCrop.this, CameraFileUri, 800, comUtils.mySendAnyWhereFolderPath);
                                    }
                                }
                            }
                        } else {
                            String theMessage = "7020 - Error : Due to unexpected error, unable to create folder. Please try restarting app or device.";
                            CommonUtils.showAlertDialogWithFinishActivity(PassPortOptionCrop.this, theMessage, CommonUtils.ALERT_TITLE, false, -5, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PassPortOptionCrop.this, "7013 - Error : While getting unique file name. ", Toast.LENGTH_LONG).show();
                    }

                }
            }
        });

        FrameLayout frameLayoutField = new FrameLayout(this);
        idViewInTag = Integer.parseInt("11");
        frameLayoutField.setId(idViewInTag);
        // A 300 dp square frame for the live preview; callInPlaceCameraInFragment later resizes it
        // to the preview's aspect ratio while keeping its 40 dp top margin.
        RelativeLayout.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(CommonUtils.dpsToPixal(this, 300), CommonUtils.dpsToPixal(this, 300));
        frameLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        frameLayoutParams.setMargins(0, CommonUtils.dpsToPixal(this, 40), 0, 0);
        frameLayoutField.setLayoutParams(frameLayoutParams);
        frameLayoutField.setVisibility(View.INVISIBLE);

        ImageView ImageButtonCameraSnap = new ImageView(this);
        idViewInTag = Integer.parseInt("12");
        ImageButtonCameraSnap.setId(idViewInTag);
        ImageButtonCameraSnap.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ImageView ImageButtonCameraChange = new ImageView(this);
        idViewInTag = Integer.parseInt("13");
        ImageButtonCameraChange.setId(idViewInTag);
        ImageButtonCameraChange.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ImageButtonCameraSnap.setImageResource(R.drawable.camera);
        ImageButtonCameraChange.setImageResource(R.drawable.switchcamera);

        // The snap and switch buttons are 75 px, not dp, and sit at the container's bottom,
        // aligned to the frame's left and right edges.
        RelativeLayout.LayoutParams lpCameraSnapBtn = new RelativeLayout.LayoutParams(75, 75);
        lpCameraSnapBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpCameraSnapBtn.addRule(RelativeLayout.ALIGN_LEFT, frameLayoutField.getId());

        RelativeLayout.LayoutParams lpCameraChangeBtn = new RelativeLayout.LayoutParams(75, 75);
        lpCameraChangeBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpCameraChangeBtn.addRule(RelativeLayout.ALIGN_RIGHT, frameLayoutField.getId());
        ImageButtonCameraChange.setLayoutParams(lpCameraChangeBtn);
        ImageButtonCameraSnap.setLayoutParams(lpCameraSnapBtn);

        ImageButtonCameraSnap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A press with no open camera is ignored; the JPEG bytes arrive in capturedIt.
                if (myCameraObject != null)
                    myCameraObject.takePicture(null, null, capturedIt);
            }
        });

        ImageButtonCameraChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The preview is removed and the camera released before the other id is opened, so
                // only one camera is held at a time. Only ids 0 and 1 are toggled.
                frameLayoutField.removeView(myShowCamera);
                clearCamera(frameLayoutField);
                if (myCurrentCameraId == 0) {
                    myCurrentCameraId = 1;
                } else {
                    myCurrentCameraId = 0;
                }
                callInPlaceCameraInFragment(null);
            }
        });

        ImageButtonCameraSnap.setVisibility(View.INVISIBLE);
        ImageButtonCameraChange.setVisibility(View.INVISIBLE);

        TextView textViewField = new TextView(this);
        textViewField.setLayoutParams(new LinearLayout.LayoutParams(CommonUtils.dpsToPixal(this, 300), CommonUtils.dpsToPixal(this, 300)));
        textViewField.setText("Tap to select photo");
        textViewField.setEnabled(false);
        textViewField.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(CommonUtils.dpsToPixal(this, 300), CommonUtils.dpsToPixal(this, 300));
        imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        imageLayoutParams.setMargins(0, CommonUtils.dpsToPixal(this, 40), 0, 0);
        imageViewField.setLayoutParams(imageLayoutParams);
        // The plain and scale views share one LayoutParams, so they overlap exactly; the scale
        // view starts invisible.
        scaleImageViewField.setLayoutParams(imageLayoutParams);
        scaleImageViewField.setVisibility(View.INVISIBLE);
        textViewField.setLayoutParams(imageLayoutParams);
        textViewField.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams buttonInfoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, CommonUtils.dpsToPixal(this, 40));
        buttonInfoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonInfoLayoutParams.addRule(RelativeLayout.BELOW, imageViewField.getId());
        buttonInfoLayoutParams.setMargins(0, 10, 0, 0);
        buttonInfo.setLayoutParams(buttonInfoLayoutParams);

        // Places the edit button right of the info button and below the photo; setEditCropButton
        // also leaves it invisible.
        setEditCropButton(true,btnEditCrop,buttonInfo,imageViewField);

        // 180 px wide, to the left of the info button and below the photo.
        RelativeLayout.LayoutParams imageViewScaleCallLayoutParams = new RelativeLayout.LayoutParams(180, CommonUtils.dpsToPixal(this, 40));
        imageViewScaleCallLayoutParams.addRule(RelativeLayout.LEFT_OF, buttonInfo.getId());
        imageViewScaleCallLayoutParams.addRule(RelativeLayout.BELOW, imageViewField.getId());
        imageViewScaleCallLayoutParams.setMargins(0, 10, 0, 0);
        imageViewScaleCall.setLayoutParams(imageViewScaleCallLayoutParams);

        View viewSquare = new View(this);
        idViewInTag = Integer.parseInt("15");
        viewSquare.setId(idViewInTag);
        // Overlay outlining the crop area over the live preview; callInPlaceCameraInFragment sizes
        // it.
        viewSquare.setBackgroundDrawable(getResources().getDrawable(R.drawable.square_crop_transparent_rect));

        View viewSquareFaceDetection = new View(this);
        idViewInTag = Integer.parseInt("151");
        viewSquareFaceDetection.setId(idViewInTag);
        // Second overlay drawn over the preview, sized from a 150 by 200 shape on a 300-unit
        // reference scaled to the crop overlay.
        viewSquareFaceDetection.setBackgroundDrawable(getResources().getDrawable(R.drawable.square_crop_facedetection));

        TextView textViewMsg = new TextView(PassPortOptionCrop.this);
        // Shown only in Save mode, below the edit button.
        textViewMsg.setText("Use Pinch/zoom, Pan or double tap to adjust the contact 'face' on Photo. Tap on 'Save' button to set the modified Photo.");
        textViewMsg.setTextColor(getResources().getColor(R.color.activity_toolbar_color));
        textViewMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams textViewMsgLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textViewMsgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewMsgLayoutParams.addRule(RelativeLayout.BELOW,btnEditCrop.getId());
        textViewMsg.setLayoutParams(textViewMsgLayoutParams);
        textViewMsg.setVisibility(View.GONE);

        // This insertion order is the index contract that every getChildAt cast depends on.
        myRelativeLayoutPassPortPic.addView(imageViewField, IMAGE_VIEW_FIELD_POSITION);                 //0
        myRelativeLayoutPassPortPic.addView(frameLayoutField, FRAME_LAYOUT_FIELD_POSITION);                 //1
        myRelativeLayoutPassPortPic.addView(ImageButtonCameraSnap, IMAGE_BUTTON_CAMERA_SNAP_POSITION);                           //2
        myRelativeLayoutPassPortPic.addView(ImageButtonCameraChange, IMAGE_BUTTON_CAMERA_CHANGE_POSITION);                //3
        myRelativeLayoutPassPortPic.addView(textViewField, TEXT_VIEW_FIELD_POSITION);               //4
        myRelativeLayoutPassPortPic.addView(scaleImageViewField, SCALE_IMAGE_VIEW_FIELD_POSITION);           //5
        myRelativeLayoutPassPortPic.addView(imageViewScaleCall, IMAGEVIEW_SCALE_CALL_IMAGE_POSITION );                             //6
        myRelativeLayoutPassPortPic.addView(buttonInfo,BTN_INFO_POSITION);                              //7
        myRelativeLayoutPassPortPic.addView(btnEditCrop, BTN_EDIT_CROP_POSITION);             //8
        myRelativeLayoutPassPortPic.addView(viewSquare,VIEW_SQUARE_POSITION);                                //9
        myRelativeLayoutPassPortPic.addView(viewSquareFaceDetection,VIEW_SQUARE_FACE_DETECTION);  //10
        myRelativeLayoutPassPortPic.addView(textViewMsg,TEXT_VIEW_MSG_POSITION);  //11
        myRelativeLayoutPassPortPic.addView(textViewFieldCaption,TEXT_VIEW_CAPTION_POSITION);  //12
    }

    /**
     * Lists the print-size entries in a popup; picking one sets the spinner to its index, which
     * runs the spinner's listener as a normal selection. Entries are distinct map keys, so indexOf
     * finds the right position.
     */
    public void onPopupCopiesClick(View view, String jsonObjectString, String idVal) {
        PopupMenu popup = new PopupMenu(PassPortOptionCrop.this, view);
        for (int i = 0; i < myPrintSizeArrayList.size(); i++) {
            popup.getMenu().add("" + myPrintSizeArrayList.get(i).toString());
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int pos = myPrintSizeArrayList.indexOf(item.getTitle().toString());
                mySpinnerPassPortOptionCropPrintSize.setSelection(pos);
                return true;
            }
        });

        popup.show();//showing popup menu
    }

    /**
     * Same as onPopupCopiesClick but for the photo-size spinner; indexOf returns the first equal
     * entry.
     */
    public void onPopupSizeClick(View view, String jsonObjectString, String idVal) {
        PopupMenu popup = new PopupMenu(PassPortOptionCrop.this, view);
        for (int i = 0; i < myPhotoSizeArrayList.size(); i++) {
            popup.getMenu().add("" + myPhotoSizeArrayList.get(i).toString());
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int pos = myPhotoSizeArrayList.indexOf(item.getTitle().toString());
                mySpinnerPassPortOptionCropPhotoSize.setSelection(pos);
                return true;
            }
        });

        popup.show();//showing popup menu

    }

    /**
     * Styles the scale view and makes the edit button a two-state toggle kept in
     * tag_edit_crop_button_mode: "true" shows Edit and a click calls advanceClick, "false" shows
     * Save and a click calls saveClicked. The plain tag keeps the row index as text.
     */
    void setScaleImageViewAndEditCropButton(Button theBtnEditCrop,ScaleImageView theScaleImageViewField,int theRowIndex,String theInputType) {

        theScaleImageViewField.setEnabled(true);
        theScaleImageViewField.setPadding(2, 2, 2, 2);
        theScaleImageViewField.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_dialog));

        theBtnEditCrop.setText("Edit");

        theBtnEditCrop.setTextColor(getResources().getColor(R.color.edit_save_button_color));
        theBtnEditCrop.setVisibility(View.INVISIBLE);

        theBtnEditCrop.setTag(R.string.tag_edit_crop_button_mode, "true");
        theBtnEditCrop.setTag("" + theRowIndex);


        theBtnEditCrop.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_transparent_rect));
        theBtnEditCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentRow = -1;
                try {
                    // A missing or non-numeric row tag leaves -1 and ends in the error toast.
                    currentRow = Integer.parseInt(v.getTag().toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (currentRow >= 0) {
                    // The tag is compared with equals, so the stored value must be the String
                    // "false".
                    if (v.getTag(R.string.tag_edit_crop_button_mode).equals("false")) {
                        saveClicked();
                    } else {
                        advanceClick();
                    }
                } else {
                    Toast.makeText(PassPortOptionCrop.this, "7017 - Error : Unable to find element, please try restarting application.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reopens the current photo for cropping: resolves its file, preferring the Temp/Crop copy,
     * and passes it to setDetailsImageOfField. With no photo tag the path stays empty and an error
     * toast is shown instead.
     */
    void cropClicked(){
        ImageView imageView = (ImageView) myRelativeLayoutPassPortPic.getChildAt(IMAGE_VIEW_FIELD_POSITION);
        String targetFilePath = "";
        if (imageView.getTag() != null && !imageView.getTag().toString().isEmpty()) {
            targetFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/InputImage/" + mySelectedType + "/" + imageView.getTag().toString();

            String tempImageFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/" + imageView.getTag().toString();
            File tempImageFile = new File(tempImageFilePath);
            if (tempImageFile.exists()) {
                targetFilePath = tempImageFilePath;
            }
        }

        if (targetFilePath.isEmpty()) {
            Toast.makeText(PassPortOptionCrop.this, "7016 - Error : Cannot find photo to edit.", Toast.LENGTH_LONG).show();
        } else {
            if (imageView.getTag(R.string.tag_browse_type).equals("Browse-Photo")) {
                if (targetFilePath != null) {
                    setDetailsImageOfField(targetFilePath);
                }
            }
        }
    }

    /**
     * Writes the crop. The source is the scale view's file, with Temp/Crop taking precedence over
     * InputImage, and the output name is PassPort plus the original extension.
     * LongRunningCroppedBitmap does the work and reports to LongRunningCroppedBitmapComplete; the
     * views return to Edit mode there, or here if an exception is thrown first.
     */
    void saveClicked()
    {
        RelativeLayout relativeLayout = myRelativeLayoutPassPortPic;
        ImageView imageView = (ImageView) relativeLayout.getChildAt(IMAGE_VIEW_FIELD_POSITION);
        ScaleImageView scaleImageView = (ScaleImageView) relativeLayout.getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        TextView textViewMesg = (TextView)relativeLayout.getChildAt(TEXT_VIEW_MSG_POSITION);
        Button btnEditCrop = (Button) relativeLayout.getChildAt(BTN_EDIT_CROP_POSITION);
        ImageView imageViewScaleCall = (ImageView) relativeLayout.getChildAt(IMAGEVIEW_SCALE_CALL_IMAGE_POSITION);
        Button buttonInfo = (Button) relativeLayout.getChildAt(BTN_INFO_POSITION);

        String sourceFile = root_sd + "/" + CommonUtils.AppFolderName + "/InputImage/" + mySelectedType + "/" + scaleImageView.getTag().toString();
        String tempImageSourceFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/" + scaleImageView.getTag().toString();
        if (new File(tempImageSourceFilePath).exists()) {
            sourceFile = tempImageSourceFilePath;
        }

        try {
            String ext = MimeTypeMap.getFileExtensionFromUrl(mySelectedImagePath);
            // MimeTypeMap gives an empty extension for some paths, such as ones containing spaces;
            // the fallback then takes the text after the last dot. With no dot at all the name
            // becomes "PassPort.".
            if (ext.isEmpty()) {
                int index = mySelectedImagePath.lastIndexOf(".");
                if (index > 0) {
                    ext = mySelectedImagePath.substring(index + 1, mySelectedImagePath.length());
                }
            }

            String filename =  "PassPort."+ext;

            String pathInTempFolder =  Environment.getExternalStorageDirectory().toString() + "/" + CommonUtils.AppFolderName + "/Temp";
            String creatFolderPath = CommonUtils.createExDirectory("Crop", this, pathInTempFolder);
            Boolean bStatus = false;
            if (!creatFolderPath.isEmpty()) {
                String targetFile = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/" + filename;
                Log.d("hereMP12345", "12345");
                // Row 0 and the Browse-Photo type match the single photo slot; the minimum width
                // and height come from the selected category.
                new LongRunningCroppedBitmap(this, "Please wait...", sourceFile, 0, "Browse-Photo", scaleImageView, targetFile, filename, 0,minWidth,minHeight).execute();
            } else {
                Toast.makeText(PassPortOptionCrop.this, "7022 - Error : Due to unexpected error, unable to create folder. Please try restarting app or device.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Restores Edit mode and unlocks scrolling so an exception does not leave the screen
            // locked in Save mode.
            btnEditCrop.setTag(R.string.tag_edit_crop_button_mode, "true");
            btnEditCrop.setText("Edit");
            setEditCropButton(true,btnEditCrop,buttonInfo,imageView);
            textViewMesg.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            scaleImageView.setVisibility(View.INVISIBLE);
            imageViewScaleCall.setVisibility(View.INVISIBLE);
            setScrolling(true);
        }

    }

    /**
     * For a Browse-Photo field it only records a fresh output file from getNextFileName and the
     * current file as mySelectedImagePath, leaving the views unchanged. For any other type it
     * decodes the file, sampled, into the scale view and switches to Save mode. A missing photo
     * tag gives an error toast.
     */
    void advanceClick(){
        RelativeLayout relativeLayout = myRelativeLayoutPassPortPic;
        ImageView imageView = (ImageView) relativeLayout.getChildAt(IMAGE_VIEW_FIELD_POSITION);
        ScaleImageView scaleImageView = (ScaleImageView) relativeLayout.getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        TextView textViewMesg = (TextView)relativeLayout.getChildAt(TEXT_VIEW_MSG_POSITION);
        Button btnEditCrop = (Button) relativeLayout.getChildAt(BTN_EDIT_CROP_POSITION);
        ImageView imageViewScaleCall = (ImageView) relativeLayout.getChildAt(IMAGEVIEW_SCALE_CALL_IMAGE_POSITION);
        String targetFilePath = "";
        if (imageView.getTag() != null && !imageView.getTag().toString().isEmpty()) {
            targetFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/InputImage/" + mySelectedType + "/" + imageView.getTag().toString();

            String tempImageFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/" + imageView.getTag().toString();
            File tempImageFile = new File(tempImageFilePath);
            if (tempImageFile.exists()) {
                targetFilePath = tempImageFilePath;
            }
        }

        if (targetFilePath.isEmpty()) {
            Toast.makeText(PassPortOptionCrop.this, "7027 - Error : Cannot find photo to edit.", Toast.LENGTH_LONG).show();
        } else {

            if (imageView.getTag(R.string.tag_browse_type).equals("Browse-Photo")) {
                if (targetFilePath != null) {
                    File file = getNextFileName();
                    if (file != null) {
                        myOutputFilePath = file.getAbsolutePath();
                        mySelectedImagePath = targetFilePath;
                    } else {
                        // A null from getNextFileName, when its folder path is unset or absent,
                        // gives an alert and leaves both paths unchanged.
                        new AlertDialog.Builder(PassPortOptionCrop.this)
                                .setTitle(android.R.string.dialog_alert_title)
                                .setMessage("7024 - Error : Failed to create a new File for Aviary usage.")
                                .show();
                    }
                }
            } else  //for camera picture
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the size; outWidth stays 0 or less when the file
                // cannot be decoded, which is the failure test below.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(targetFilePath, options);

                if (options.outWidth > 0) {
                    options.inSampleSize = CommonUtils.calculateInSampleSize(options, MAX_IMAGE_WIDTH_HEIGHT, MAX_IMAGE_WIDTH_HEIGHT, true);
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(targetFilePath, options);
                    Log.v("bitmap", bitmap.getWidth() + " " + bitmap.getHeight());
                    scaleImageView.setImageBitmap(bitmap);
                    String filename = new File(targetFilePath).getName();
                    scaleImageView.setTag(filename);
                    imageViewScaleCall.setVisibility(View.INVISIBLE);

                    btnEditCrop.setText("Save");
                    setEditCropButton(false,btnEditCrop,null,imageView);
                    imageView.setVisibility(View.INVISIBLE);
                    textViewMesg.setVisibility(View.VISIBLE);
                    scaleImageView.setVisibility(View.VISIBLE);
                    setScrolling(false);
                    // Save mode is recorded last; the next edit-button click then calls
                    // saveClicked.
                    btnEditCrop.setTag(R.string.tag_edit_crop_button_mode, "false");
                } else {
                    Toast.makeText(PassPortOptionCrop.this, "7015 - Error : Image / Photo selection failed, Please try again.", Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Opens the in-place camera inside the photo container. Child views are cached in fields first
     * so the touch handler, capture callback and close code can reach them. If openCamera returns
     * null nothing else changes. Otherwise the preview frame is fitted inside a 300 dp square, the
     * crop overlays are sized from the selected ratio, scrolling is locked and the preview view is
     * added.
     */
    public void callInPlaceCameraInFragment(Uri theCameraFileUri) {
        RelativeLayout relativeLayout = myRelativeLayoutPassPortPic;
        myCurrentPhotoImage =(ImageView) relativeLayout.getChildAt(IMAGE_VIEW_FIELD_POSITION);
        myCurrentCameraFrameLayout=(FrameLayout) relativeLayout.getChildAt(FRAME_LAYOUT_FIELD_POSITION);
        myCurrentCameraSnapButton=(ImageView) relativeLayout.getChildAt(IMAGE_BUTTON_CAMERA_SNAP_POSITION);
        myImageViewScaleCall=(ImageView) relativeLayout.getChildAt(IMAGEVIEW_SCALE_CALL_IMAGE_POSITION);
        myCurrentCameraChangeButton=(ImageView) relativeLayout.getChildAt(IMAGE_BUTTON_CAMERA_CHANGE_POSITION);
        myCurrentPhotoImageTextHint=(TextView) relativeLayout.getChildAt(TEXT_VIEW_FIELD_POSITION);
        myCurrentScaleImageView=(ScaleImageView) relativeLayout.getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        myEditCropButton = (Button) relativeLayout.getChildAt(BTN_EDIT_CROP_POSITION);
        myViewSquare=relativeLayout.getChildAt(VIEW_SQUARE_POSITION);
        myViewSquareFaceDetection=relativeLayout.getChildAt(VIEW_SQUARE_FACE_DETECTION);

            myCameraObject = openCamera(myCurrentCameraId);

            if (myCameraObject != null) {
                // The preview starts before the ShowCamera view is built and the display
                // orientation is set.
                myCameraObject.startPreview();
                myShowCamera = new ShowCamera(this, myCameraObject);
                myCameraDisplayOrientation = setCameraDisplayOrientation(PassPortOptionCrop.this, myCurrentCameraId, myCameraObject);

                Camera.Size previewSize = myCameraObject.getParameters().getPreviewSize();

                ViewGroup.LayoutParams layoutParams = myCurrentCameraFrameLayout.getLayoutParams();

                float calculatedRatioWidth = previewSize.width;
                float calculatedRatioHeight = previewSize.height;

                // At 90 or 270 degrees the preview is shown turned, so width and height swap; a
                // 640 by 480 preview at 90 becomes 480 wide and 640 tall.
                if (myCameraDisplayOrientation == 90 || myCameraDisplayOrientation == 270) {
                    calculatedRatioWidth = previewSize.height;
                    calculatedRatioHeight = previewSize.width;
                }

                int requiredWidthInPixel = CommonUtils.dpsToPixal(PassPortOptionCrop.this, 300);
                int requiredHeightInPixel = CommonUtils.dpsToPixal(PassPortOptionCrop.this, 300);

                float imageViewFactor;
                // Picks the smaller scale so the whole preview fits. If 300 dp is 900 px, a 480 by
                // 640 preview gives 900/480 = 1.875 and 900/640 = 1.406; the factor is 1.406 and
                // the frame becomes 675 by 900.
                if ((requiredWidthInPixel / calculatedRatioWidth) > (requiredHeightInPixel / calculatedRatioHeight)) {
                    imageViewFactor = 1.0f * requiredHeightInPixel / calculatedRatioHeight;
                } else {
                    imageViewFactor = 1.0f * requiredWidthInPixel / calculatedRatioWidth;
                }

                layoutParams.width = (int) (calculatedRatioWidth * imageViewFactor);
                layoutParams.height = (int) (calculatedRatioHeight * imageViewFactor);

                ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.CENTER_HORIZONTAL);
                // Scrolling and the size spinners are locked while the camera is open. Every path
                // that closes the camera calls setScrolling(true) to undo this.
                setScrolling(false);

                myCurrentCameraFrameLayout.setLayoutParams(layoutParams);

                myCurrentCameraFrameLayout.setVisibility(View.VISIBLE);
                myCurrentCameraSnapButton.setVisibility(View.VISIBLE);
                myCurrentCameraChangeButton.setVisibility(View.VISIBLE);
                myViewSquare.setVisibility(View.VISIBLE);
                myViewSquareFaceDetection.setVisibility(View.VISIBLE);

                myCurrentPhotoImage.setVisibility(View.INVISIBLE);
                myCurrentPhotoImageTextHint.setVisibility(View.INVISIBLE);
                myCurrentScaleImageView.setVisibility(View.INVISIBLE);
                myEditCropButton.setVisibility(View.INVISIBLE);
                myImageViewScaleCall.setVisibility(View.INVISIBLE);


                // Index 0 keeps the preview beneath anything else added to the frame.
                myCurrentCameraFrameLayout.addView(myShowCamera, 0);

                int squareWidth = layoutParams.width;
                int squareHeight = layoutParams.height;

                ViewGroup.LayoutParams viewSquareParams = myViewSquare.getLayoutParams();

                int viewWidth = CommonUtils.dpsToPixal(PassPortOptionCrop.this, CommonUtils.requiredImageViewWidthInPixel);
                int viewHeight = CommonUtils.dpsToPixal(PassPortOptionCrop.this, CommonUtils.requiredImageViewHeightInPixel);

                // Fits the selected-ratio box inside the preview frame. Continuing the example
                // with a 233 by 300 dp view at 3 px per dp, that is 699 by 900 px; widthRatio =
                // 675/699 = 0.966 and heightRatio = 1.0, so the overlay is 675 wide and int(900 ×
                // 0.966) = 869 tall.
                float widthRatio = 1.0f * squareWidth / viewWidth;
                float heightRatio = 1.0f * squareHeight / viewHeight;

                if (heightRatio < widthRatio) {
                    viewSquareParams.height = squareHeight;
                    viewSquareParams.width = (int) (viewWidth * heightRatio);
                } else {
                    viewSquareParams.width = squareWidth;
                    viewSquareParams.height = (int) (viewHeight * widthRatio);
                }

                ((RelativeLayout.LayoutParams) viewSquareParams).addRule(RelativeLayout.CENTER_HORIZONTAL);
                // Matches the 40 dp top margin of the preview frame.
                myViewSquare.setY (CommonUtils.dpsToPixal(PassPortOptionCrop.this, 40));

                ViewGroup.LayoutParams viewSquareParamsFaceDetection = myViewSquareFaceDetection.getLayoutParams();

                // The second overlay scales a 150 by 200 shape on a 300-unit reference. With 675
                // by 869 that is 675/300 = 2.25 and 869/300 = 2.897, so 337 by 579, placed 25 ×
                // 2.897 = 72 px below the 40 dp offset.
                widthRatio = 1.0f * viewSquareParams.width / 300;
                heightRatio = 1.0f * viewSquareParams.height / 300;

                viewSquareParamsFaceDetection.width =(int)(150 * widthRatio);
                viewSquareParamsFaceDetection.height = (int) (200 * heightRatio);

                ((RelativeLayout.LayoutParams) viewSquareParamsFaceDetection).addRule(RelativeLayout.CENTER_HORIZONTAL);
                myViewSquareFaceDetection.setLayoutParams(viewSquareParamsFaceDetection);
                myViewSquareFaceDetection.setY ((25*heightRatio)+ CommonUtils.dpsToPixal(PassPortOptionCrop.this, 40));
            }
    }

    /**
     * Computes the clockwise display rotation for the preview from the sensor orientation and
     * screen rotation, sets it on the camera and returns it so captures can be turned the same
     * way. Front cameras are compensated for mirroring. A null camera returns 0 and is not
     * touched.
     */
    public static int setCameraDisplayOrientation( Activity activity, int cameraId, Camera camera) {
        int result=0;
        if (camera != null) {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraId, info);
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;

            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front camera with sensor 270 at rotation 0: (270 + 0) % 360 = 270, then (360 −
                // 270) % 360 = 90.
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;
            } else {
                // Back camera with sensor 90 at rotation 0: (360 − 0 + 90) % 360 = 90.
                result = ((360 - degrees) + info.orientation);
                result = result % 360;
            }

            camera.setDisplayOrientation (result);


        }
        return result;
    }

    /**
     * Follow-up to the crop task. On success the plain view takes the new file name as its tag and
     * shows the file; on failure the old tag and image stay. Either way Edit mode, scrolling and
     * the size controls come back, and the button bar is reloaded from myFragmentString.
     */
    void setImageAfterCroppedBitmap(String theTargetFile,String theFilename, int theCurrentRow, boolean theSuccess)
    {
        RelativeLayout relativeLayout = myRelativeLayoutPassPortPic;
        ImageView imageView = (ImageView) relativeLayout.getChildAt(IMAGE_VIEW_FIELD_POSITION);
        ScaleImageView scaleImageView = (ScaleImageView) relativeLayout.getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        TextView textViewMesg = (TextView)relativeLayout.getChildAt(TEXT_VIEW_MSG_POSITION);
        Button btnEditCrop = (Button) relativeLayout.getChildAt(BTN_EDIT_CROP_POSITION);
        ImageView imageViewScaleCall = (ImageView) relativeLayout.getChildAt(IMAGEVIEW_SCALE_CALL_IMAGE_POSITION);
        Button buttonInfo = (Button) relativeLayout.getChildAt(BTN_INFO_POSITION);

        if (theSuccess) {
            imageView.setTag(theFilename);

            // Each crop is written to the same PassPort.<ext> path, so the loader's entry for that
            // path is cleared before the file is displayed.
            imageLoader.clearSingleFile(theTargetFile);
            imageLoader.DisplayImage(theTargetFile, imageView);
        }

        btnEditCrop.setTag(R.string.tag_edit_crop_button_mode, "true");
        btnEditCrop.setText("Edit");

        setEditCropButton(true,btnEditCrop,buttonInfo,imageView);

        imageViewScaleCall.setVisibility(View.INVISIBLE);
        scaleImageView.setVisibility(View.INVISIBLE);
        textViewMesg.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        setScrolling(true);
        if(myFragmentString!=null) {
            // Assumes the print-size listener has already placed a ButtonsFragment in the
            // container; findFragmentById returns null otherwise.
            ButtonsFragment fragment = (ButtonsFragment) getFragmentManager().findFragmentById(R.id.frameLayoutContainer);
            fragment.initializeFragment(myFragmentString);
        }
    }

    /**
     * Camera.open throws when the id does not exist or the camera is held elsewhere; that is
     * caught, so callers get null and must check for it.
     */
    public static Camera openCamera(int theCurrentCameraId){
        Camera camera =null;
        try {
            camera = Camera.open(theCurrentCameraId);

        }catch (Exception e){
            e.printStackTrace();
        }
        return camera;
    }

    /**
     * Removes and detaches the preview view before stopping and releasing the camera, then nulls
     * both fields so the camera-open test reads false. Each step is skipped when its field is
     * already null.
     */
    private void clearCamera(ViewGroup thePreview) {
        if (myShowCamera != null) {
            thePreview.removeView(myShowCamera);
            myShowCamera.detachCamera();
            myShowCamera = null;
        }

        if (myCameraObject != null) {
            myCameraObject.stopPreview();
            myCameraObject.release();
            myCameraObject = null;
        }
    }

    /**
     * Runs after takePicture: decodes the JPEG, turns it by the preview's display rotation,
     * mirrors it when the camera id is 1, and saves it at quality 80 over myTargetImageFilePath.
     * Then it closes the camera, restores the photo views and hands the file to
     * setDetailsImageOfField, even when decoding failed.
     */
    private Camera.PictureCallback capturedIt = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            String newFileName = myTargetImageFilePath;
            int jpegCompressionRatio = 80;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                Toast.makeText(PassPortOptionCrop.this, "Photo not taken", Toast.LENGTH_SHORT).show();
            } else {
                // The camera id goes into the mirror argument, so only id 1 is flipped; at
                // orientation 0 rotateJpegBitmap returns the bitmap untouched, without a flip
                // either.
                bitmap = rotateJpegBitmap(bitmap, myCameraDisplayOrientation, myCurrentCameraId);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(newFileName);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, jpegCompressionRatio, out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // close the in-place camera and show the captured photo
            clearCamera(myCurrentCameraFrameLayout);
            myCurrentCameraFrameLayout.setVisibility(View.INVISIBLE);
            myCurrentCameraSnapButton.setVisibility(View.INVISIBLE);
            myCurrentCameraChangeButton.setVisibility(View.INVISIBLE);
            myViewSquare.setVisibility(View.INVISIBLE);
            myViewSquareFaceDetection.setVisibility(View.INVISIBLE);

            myCurrentPhotoImage.setVisibility(View.INVISIBLE);
            myCurrentPhotoImageTextHint.setVisibility(View.INVISIBLE);
            myEditCropButton.setVisibility(View.VISIBLE);
            myCurrentScaleImageView.setVisibility(View.VISIBLE);
            myImageViewScaleCall.setVisibility(View.INVISIBLE);

            // Nulling the cached views makes the camera-open test fail; setDetailsImageOfField
            // caches the photo and scale views again before its task runs.
            myCurrentCameraFrameLayout = null;
            myCurrentCameraSnapButton = null;
            myViewSquare =null;
            myViewSquareFaceDetection = null;
            myCurrentCameraChangeButton = null;
            myCurrentPhotoImage = null;
            myCurrentPhotoImageTextHint = null;

            setDetailsImageOfField(myTargetImageFilePath);
        }
    };

    /**
     * Resizes the camera file in place with copyFileWithRequiredSize, using compression, width and
     * height from string resources, shows it in the scale view and switches to Save mode. The 2:3
     * flag follows the Browse-Photo type and the in-place flag follows SelectedCameraType. The
     * edit button becomes visible only if either photo view carries a file tag.
     */
    void setDetailsImageOfFieldFromCamera() {

        RelativeLayout relativeLayout = myRelativeLayoutPassPortPic;
        ImageView imageView = (ImageView) relativeLayout.getChildAt(IMAGE_VIEW_FIELD_POSITION);
        ScaleImageView scaleImageView = (ScaleImageView) relativeLayout.getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        TextView textViewMesg = (TextView)relativeLayout.getChildAt(TEXT_VIEW_MSG_POSITION);
        ImageView imageViewScaleCall = (ImageView) relativeLayout.getChildAt(IMAGEVIEW_SCALE_CALL_IMAGE_POSITION);
        Button btnEditCrop = (Button) relativeLayout.getChildAt(BTN_EDIT_CROP_POSITION);
        Button buttonInfo = (Button) relativeLayout.getChildAt(BTN_INFO_POSITION);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(myTargetImageFilePath, options);

        String ratio = getResources().getString(R.string.jpegCompressionRatio);
        String requiredWidth = getResources().getString(R.string.requiredWidth);
        String requiredHeight= getResources().getString(R.string.requiredHeight);

        boolean isSet2_3Ratio = false;
        if (imageView.getTag(R.string.tag_browse_type).equals("Browse-Photo"))
            isSet2_3Ratio =true;

        boolean isInPlace = false;

        if (CommonUtils.SelectedCameraType.equals("In-Place"))
            isInPlace = true;

        // Source and target are the same path, so the file is replaced by its resized copy.
        boolean resultcopy = CommonUtils.copyFileWithRequiredSize(myTargetImageFilePath, myTargetImageFilePath, ratio, requiredWidth, requiredHeight,isSet2_3Ratio,isInPlace);
        if (resultcopy) {
            File f = new File(myTargetImageFilePath);
            if (f.exists()) {
                String filename = f.getName();

                scaleImageView.setTag(filename);
                imageLoader.clearSingleFile(myTargetImageFilePath);
                imageLoader.DisplayImage(myTargetImageFilePath, scaleImageView);
            }

        } else {
            Toast.makeText(PassPortOptionCrop.this, "7014 - Unable to set file from camera.", Toast.LENGTH_LONG).show();
        }

        imageView.setVisibility(View.INVISIBLE);
        scaleImageView.setVisibility(View.VISIBLE);
        myEditCropButton.setTag(R.string.tag_edit_crop_button_mode, "false");
        myEditCropButton.setText("Save");
        setEditCropButton(false,btnEditCrop,null,imageView);
        textViewMesg.setVisibility(View.VISIBLE);
        imageViewScaleCall.setVisibility(View.INVISIBLE);

        if (imageView.getTag() != null && !imageView.getTag().toString().isEmpty() || scaleImageView.getTag() != null && !scaleImageView.getTag().toString().isEmpty()) {
            myEditCropButton.setVisibility(View.VISIBLE);
        } 
        
        setScrolling(false);
    }

    /**
     * Locks or unlocks the scroll view and both size spinners, and hides or shows the size labels,
     * add icons and amount. A false call leaves the size choice unavailable until a later true
     * call, so the ratio cannot change in the middle of a crop or capture.
     */
    void setScrolling(boolean theScrollable)
    {
        LockableScrollView scrollView = findViewById(R.id.scrollViewPassPortOptionCropPic);
        scrollView.setScrollingEnabled(theScrollable);
        mySpinnerPassPortOptionCropPhotoSize.setEnabled(theScrollable);
        mySpinnerPassPortOptionCropPrintSize.setEnabled(theScrollable);

        if(theScrollable)
        {
            mySpinnerPassPortOptionCropPhotoSize.setVisibility(View.VISIBLE);
            mySpinnerPassPortOptionCropPrintSize.setVisibility(View.VISIBLE);
            myImageViewPassPortOptionCropPhotoSizeAdd.setVisibility(View.VISIBLE);
            myImageViewPassPortOptionCropPrintSizeAdd.setVisibility(View.VISIBLE);

            myTextViewPassPortOptionCropPrintSize.setVisibility(View.VISIBLE);
            myTextViewPassPortOptionsPhotoSize.setVisibility(View.VISIBLE);
            myTextViewPassPortOptionCropTotalAmount.setVisibility(View.VISIBLE);

        }
        else
        {
            mySpinnerPassPortOptionCropPhotoSize.setVisibility(View.INVISIBLE);
            mySpinnerPassPortOptionCropPrintSize.setVisibility(View.INVISIBLE);
            myImageViewPassPortOptionCropPhotoSizeAdd.setVisibility(View.INVISIBLE);
            myImageViewPassPortOptionCropPrintSizeAdd.setVisibility(View.INVISIBLE);

            myTextViewPassPortOptionCropPrintSize.setVisibility(View.INVISIBLE);
            myTextViewPassPortOptionsPhotoSize.setVisibility(View.INVISIBLE);
            myTextViewPassPortOptionCropTotalAmount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the source unchanged when the angle is 0 or less; otherwise rotates around the
     * centre, with a horizontal flip applied first when theIsMirror is 1, into a new filtered
     * bitmap. A 90 degree turn of a 640 by 480 bitmap gives 480 by 640.
     */
    private Bitmap rotateJpegBitmap(Bitmap theSrcBitmap, int theRequiredOrientation, int theIsMirror) {

        Log.v("bitmap ", theSrcBitmap.getWidth()+" "+theSrcBitmap.getHeight());
        Bitmap rotatedBitmap = theSrcBitmap;
        if (theRequiredOrientation >0 && theSrcBitmap!= null) {

            Matrix matrix = new Matrix();
            matrix.setRotate(theRequiredOrientation, ((float) theSrcBitmap.getWidth()) / 2, ((float) theSrcBitmap.getHeight()) / 2);
            if (theIsMirror==1) {
                matrix.preScale(-1, 1);
            }

            rotatedBitmap = Bitmap.createBitmap(theSrcBitmap, 0, 0,theSrcBitmap.getWidth(), theSrcBitmap.getHeight(), matrix, true);
        }
        return rotatedBitmap;
    }

    /**
     * Acts only while the camera is open. It releases the camera, hides the preview parts and the
     * scale view, shows the plain photo and hint, shows the edit button only if a photo is tagged,
     * drops the cached views and unlocks scrolling.
     */
    void closeInPlaceCamera() {
        if(myCurrentCameraFrameLayout!=null && myShowCamera!=null && myCameraObject!=null) {
            clearCamera(myCurrentCameraFrameLayout);
            myCurrentCameraFrameLayout.setVisibility(View.INVISIBLE);
            myCurrentCameraSnapButton.setVisibility(View.INVISIBLE);
            myCurrentCameraChangeButton.setVisibility(View.INVISIBLE);
            myViewSquare.setVisibility(View.INVISIBLE);
            myViewSquareFaceDetection.setVisibility(View.INVISIBLE);
            myCurrentScaleImageView.setVisibility(View.INVISIBLE);

            if (myCurrentPhotoImage.getTag() != null && !myCurrentPhotoImage.getTag().toString().isEmpty() || myCurrentScaleImageView.getTag() != null && !myCurrentScaleImageView.getTag().toString().isEmpty()){
                myEditCropButton.setVisibility(View.VISIBLE);
            }


            myCurrentPhotoImage.setVisibility(View.VISIBLE);
            myCurrentPhotoImageTextHint.setVisibility(View.VISIBLE);
            myCurrentCameraFrameLayout = null;
            myCurrentCameraSnapButton = null;
            myCurrentCameraChangeButton = null;
            myViewSquare =null;
            myViewSquareFaceDetection = null;
            myCurrentPhotoImage = null;
            myCurrentPhotoImageTextHint = null;
            myCurrentScaleImageView = null;

            setScrolling(true);
        }

    }

    /**
     * Reads the DATA column of the first row for a media Uri through the activity's managed query;
     * the cursor must hold at least one row.
     */
    public static  String getPath(Context theCtx,Uri theUri)
    {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = ((Activity) theCtx).managedQuery(theUri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Starting point for any newly chosen or recaptured photo. It caches the plain and scale views
     * in fields, because the rotate callback reads them, derives the extension, and starts
     * LongRunningRotateBitmap to write Temp/Crop/PassPort.<ext>; the result arrives in
     * LongRunningRotateBitmapComplete.
     */
    void setDetailsImageOfField(String imagePath) {

        RelativeLayout relativeLayout = myRelativeLayoutPassPortPic;
        ImageView imageView = (ImageView) relativeLayout.getChildAt(IMAGE_VIEW_FIELD_POSITION);
        ScaleImageView scaleImageView = (ScaleImageView) relativeLayout.getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        TextView textViewMesg = (TextView) relativeLayout.getChildAt(TEXT_VIEW_MSG_POSITION);
        Button btnEditCrop = (Button) relativeLayout.getChildAt(BTN_EDIT_CROP_POSITION);

        boolean isBrowsePhoto = imageView.getTag(R.string.tag_browse_type).equals("Browse-Photo");
        RelativeLayout buttonRelativeLayout = myRelativeLayoutPassPortPic;
        myCurrentPhotoImage = (ImageView) buttonRelativeLayout.getChildAt(IMAGE_VIEW_FIELD_POSITION);
        myCurrentScaleImageView = (ScaleImageView) buttonRelativeLayout.getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        Button btnedit = (Button) buttonRelativeLayout.getChildAt(BTN_EDIT_CROP_POSITION);

        String targetFilePath;
        String ext , filename;

        File f = new File(imagePath);
        filename= f.getName();

        // Case is kept from MimeTypeMap but lowered in the fallback: a.JPG gives PassPort.JPG,
        // while a name MimeTypeMap rejects, such as my photo.JPG, gives PassPort.jpg.
        ext = MimeTypeMap.getFileExtensionFromUrl(imagePath);

        if (ext.isEmpty()) {
            int index = filename.lastIndexOf(".");
            if (index > 0) {
                ext = filename.substring(index + 1, filename.length());
                ext =ext.toLowerCase();
            }
        }

        int currentRow =-1;
        try {
            currentRow = Integer.parseInt(btnedit.getTag().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        filename = "PassPort."+ext;
        targetFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/" + filename;

        new LongRunningRotateBitmap(this,"Please wait...",isBrowsePhoto,imagePath,targetFilePath,filename).execute();

    }

    /**
     * While the camera is open, a touch outside the preview, both buttons and both overlays closes
     * the camera and returns false so the touch still reaches its view. A touch inside the preview
     * with two or more pointers drives zoom and is consumed; single-pointer touches return false
     * and dispatch normally.
     */
    public boolean onActivityTouchEvent(MotionEvent event){
        if(myCurrentCameraFrameLayout!=null && myShowCamera!=null && myCameraObject!=null) {
            Rect globalVisibleRectOfSquareFaceDetection = new Rect();
            Rect globalVisibleRectOfSquare = new Rect();
            Rect globalVisibleRectOfSnapButton = new Rect();
            Rect globalVisibleRectOfChangeButton = new Rect();
            Rect globalVisibleRectOfPreview = new Rect();
            myCurrentCameraSnapButton.getGlobalVisibleRect(globalVisibleRectOfSnapButton);
            myCurrentCameraChangeButton.getGlobalVisibleRect(globalVisibleRectOfChangeButton);
            myCurrentCameraFrameLayout.getGlobalVisibleRect(globalVisibleRectOfPreview);
            myViewSquare.getGlobalVisibleRect(globalVisibleRectOfSquare);
            myViewSquareFaceDetection.getGlobalVisibleRect (globalVisibleRectOfSquareFaceDetection);

            // The empty branch lets touches inside any camera area fall through to the zoom check
            // below.
            if(globalVisibleRectOfPreview.contains((int) event.getX(), (int) event.getY()) || globalVisibleRectOfSnapButton.contains((int) event.getX(), (int) event.getY())|| globalVisibleRectOfSquare.contains((int) event.getX(), (int) event.getY()) || globalVisibleRectOfSquareFaceDetection.contains((int) event.getX(), (int) event.getY()) || globalVisibleRectOfChangeButton.contains((int) event.getX(), (int) event.getY())) {
            }
            else{
                clearCamera(myCurrentCameraFrameLayout);
                myCurrentCameraFrameLayout.setVisibility(View.INVISIBLE);
                myCurrentCameraSnapButton.setVisibility(View.INVISIBLE);
                myCurrentCameraChangeButton.setVisibility(View.INVISIBLE);
                myViewSquare.setVisibility(View.INVISIBLE);
                myViewSquareFaceDetection.setVisibility(View.INVISIBLE);
                myCurrentScaleImageView.setVisibility(View.INVISIBLE);

                if (myCurrentPhotoImage.getTag() != null && !myCurrentPhotoImage.getTag().toString().isEmpty() || myCurrentScaleImageView.getTag() != null && !myCurrentScaleImageView.getTag().toString().isEmpty()){
                    myEditCropButton.setVisibility(View.VISIBLE);
                }

                myCurrentPhotoImage.setVisibility(View.VISIBLE);
                myCurrentPhotoImageTextHint.setVisibility(View.VISIBLE);
                myCurrentCameraFrameLayout = null;
                myCurrentCameraSnapButton = null;
                myCurrentCameraChangeButton = null;
                myViewSquare =null;
                myViewSquareFaceDetection = null;
                myCurrentPhotoImage = null;
                myCurrentPhotoImageTextHint = null;
                myCurrentScaleImageView = null;

                setScrolling(true);
                // Returning false after closing lets the tap reach whatever view it landed on.
                return false;
            }

            if(  globalVisibleRectOfPreview.contains((int) event.getX(), (int) event.getY())) {
                Camera.Parameters params = myCameraObject.getParameters();
                final int action = event.getActionMasked();
                if(event.getPointerCount() > 1)
                {
                    if (action ==MotionEvent.ACTION_POINTER_DOWN) {
                        // A second finger landing sets the baseline spacing for the next move.
                        myFingerSpace = getFingerSpacing(event);
                    }else if (action == MotionEvent.ACTION_MOVE && params.isZoomSupported()) {
                        // Autofocus is cancelled before zoom changes, and zoom runs only when the
                        // camera reports it as supported.
                        myCameraObject.cancelAutoFocus();
                        handleZoom(event, params);
                    }

                    // Consuming every multi-pointer event over the preview keeps the scroll view
                    // from reacting to the pinch.
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Euclidean distance between pointer 0 and pointer 1; for (100, 0) and (400, 400) it is √(300²
     * + 400²) = 500. The event must hold at least two pointers.
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt((x * x + y * y));
    }

    /**
     * Steps zoom by one level per move event, never below 0 or above getMaxZoom, then makes the
     * new spacing the baseline. From zoom 5 with spacing 500, a move to 520 sets 6; an equal
     * spacing changes nothing.
     */
    private void handleZoom(MotionEvent event, Camera.Parameters params) {
        if(myCurrentCameraFrameLayout!=null && myShowCamera!=null && myCameraObject!=null) {
            int maxZoom = params.getMaxZoom();
            int zoom = params.getZoom();
            float newDist = getFingerSpacing(event);
            if (newDist > myFingerSpace) {
                if (zoom < maxZoom)
                    zoom++;
            } else if (newDist < myFingerSpace) {
                if (zoom > 0)
                    zoom--;
            }
            myFingerSpace = newDist;

            params.setZoom(zoom);
            myCameraObject.setParameters(params);
        }
    }

    /**
     * Turns the Temp/Crop working copy by 90 degrees in the background and reloads it into the
     * scale view.
     */
    private void photoRotateClicked(){
        new LongRunningPhotoRotate("Please Wait Rotating Photo \u2026", false).execute("");

    }

    /**
     * Two modes. With myIsCropRotate the background step does nothing and the result swaps the
     * selected width and height ratios and resizes both photo views. Otherwise it turns
     * Temp/Crop/<type>.<ext> 90 degrees in place at JPEG quality 90 and reloads it into the scale
     * view for a Browse-Photo field. Stage "2" means success; anything else gives a toast.
     */
    private class LongRunningPhotoRotate extends AsyncTask<String, String, String> {
        protected ProgressDialog progressDlg;
        private String mySrcFilePath = "";
        private boolean myIsCropRotate;
        private String myScaleImageViewFilePath;

        public LongRunningPhotoRotate(String info, boolean theIsCropRotate) {
            myIsCropRotate = theIsCropRotate;
            progressDlg = new ProgressDialog(PassPortOptionCrop.this, ProgressDialog.THEME_HOLO_DARK);
            progressDlg.setMessage(info);
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);
        }

        protected void onPreExecute() {
            ImageView imageView = (ImageView) myRelativeLayoutPassPortPic.getChildAt(IMAGE_VIEW_FIELD_POSITION);
            // The InputImage path is built only to supply the extension; with an empty tag it
            // stays empty.
            if (imageView.getTag() != null && !imageView.getTag().toString().isEmpty()) {
                mySrcFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/InputImage/" + mySelectedType + "/" + imageView.getTag().toString();
            }
            progressDlg.show();
        }

        protected String doInBackground(String... params) {

            String isSuccessStage = "0";
            if (myIsCropRotate) {
                isSuccessStage = "1";
            } else {
                int rotationAngle = 90;
                Bitmap bm = null;
                Bitmap rotatedBm = null;
                FileOutputStream out = null;
                String ext = "", filename = "";

                if (!mySrcFilePath.isEmpty()) {
                    ext = MimeTypeMap.getFileExtensionFromUrl(mySrcFilePath);
                }

                if (ext.isEmpty()) {
                    int index = mySrcFilePath.lastIndexOf(".");
                    if (index > 0) {
                        ext = mySrcFilePath.substring(index + 1, mySrcFilePath.length());
                    }
                }

                // With type PassPort and extension jpg this is PassPort.jpg, the same name
                // setDetailsImageOfField and saveClicked write.
                filename = mySelectedType + "." + ext;
                myScaleImageViewFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/" + filename;
                File tempImageFile = new File(myScaleImageViewFilePath);
                // Nothing is turned when no working copy exists, and the stage stays "0".
                if (tempImageFile.exists()) {

                    try {
                        bm = BitmapFactory.decodeFile(myScaleImageViewFilePath);
                        if (bm != null) {
                            rotatedBm = rotateJpegBitmap(bm, rotationAngle, 0);
                            if (rotatedBm != null) {
                                out = new FileOutputStream(myScaleImageViewFilePath);
                                rotatedBm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                isSuccessStage = "1";
                            }
                        }

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // The source is recycled only when it is a different object from the result,
                    // so one bitmap is not recycled twice.
                    if (bm != null && bm != rotatedBm) {
                        bm.recycle();
                    }

                    if (rotatedBm != null) {
                        rotatedBm.recycle();
                    }
                    System.gc();
                }
            }
            return isSuccessStage;
        }

        protected void onPostExecute(String theSuccessStage) {

            RelativeLayout relativeLayout = myRelativeLayoutPassPortPic;
            ScaleImageView scaleImageView = (ScaleImageView) relativeLayout.getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
            ImageView imageView = (ImageView) relativeLayout.getChildAt(IMAGE_VIEW_FIELD_POSITION);
            boolean isBrowsePhoto = imageView.getTag(R.string.tag_browse_type).equals("Browse-Photo");

            if (theSuccessStage.equals("1")) {
                if (myIsCropRotate) {
                    // Swapping 35 by 45 gives 45 by 35; with a maximum of 300 the views become 300
                    // by 233.
                    float swapRatio = CommonUtils.selectedWidthRatio;
                    CommonUtils.selectedWidthRatio = CommonUtils.selectedHeightRatio;
                    CommonUtils.selectedHeightRatio = swapRatio;

                    float multiplyFactor;
                    if (CommonUtils.selectedWidthRatio > CommonUtils.selectedHeightRatio) {
                        multiplyFactor = CommonUtils.ImageViewMaxWidthHeight / CommonUtils.selectedWidthRatio;
                    } else {
                        multiplyFactor = CommonUtils.ImageViewMaxWidthHeight / CommonUtils.selectedHeightRatio;
                    }

                    CommonUtils.requiredImageViewWidthInPixel = Math.round(CommonUtils.selectedWidthRatio * multiplyFactor);
                    CommonUtils.requiredImageViewHeightInPixel = Math.round(CommonUtils.selectedHeightRatio * multiplyFactor);

                    RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(CommonUtils.dpsToPixal(PassPortOptionCrop.this, CommonUtils.requiredImageViewWidthInPixel), CommonUtils.dpsToPixal(PassPortOptionCrop.this, CommonUtils.requiredImageViewHeightInPixel));
                    imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    imageLayoutParams.setMargins(0, CommonUtils.dpsToPixal(PassPortOptionCrop.this, 40), 0, 0);
                    imageView.setLayoutParams(imageLayoutParams);
                    scaleImageView.setLayoutParams(imageLayoutParams);
                    theSuccessStage = "2";
                } else if (isBrowsePhoto) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(myScaleImageViewFilePath, options);

                    if (options.outWidth > 0) {
                        // The image's own larger side is passed as both required sizes; the sample
                        // size used is kept on the view under
                        // tag_scale_imageview_bitmap_samplesize, as
                        // setImageToScaleViewAfterSelection also does.
                        int maxWidthHeight = Math.max(options.outHeight, options.outWidth);

                        if (maxWidthHeight > 0) {
                            options.inSampleSize = CommonUtils.calculateInSampleSize(options, maxWidthHeight, maxWidthHeight, true);
                            int bitmapSampleSize = options.inSampleSize;
                            options.inJustDecodeBounds = false;

                            Bitmap bitmap = BitmapFactory.decodeFile(myScaleImageViewFilePath, options);
                            scaleImageView.setImageBitmap(bitmap);
                            scaleImageView.setTag(R.string.tag_scale_imageview_bitmap_samplesize, bitmapSampleSize);
                            theSuccessStage = "2";
                        }
                    }
                }
            }

            progressDlg.dismiss();
            // Stage "1" without a matching view update also ends here with the toast.
            if (!theSuccessStage.equals("2")) {
                Toast.makeText(PassPortOptionCrop.this, "Error: Could not rotate the Photo.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Direct sending needs a registered profile; without one the registration screen opens with
     * request 204 and a toast explains why.
     */
    public void callSendPhotos() {
        if (CommonUtils.isUserProfileRegistered(PassPortOptionCrop.this)) {
            new LongRunningCopyPhotos(this, "Please wait, gathering Photos...",true).execute();
        } else {
            Intent intent = new Intent(PassPortOptionCrop.this, NewUserActivityMinimal.class);
            intent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);

            startActivityForResult(intent, 204);
            Toast.makeText(PassPortOptionCrop.this, "Please register yourself before sending direct order.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the regular order collection, the same task doneClicked starts.
     */
    public void callOrderPhotos() {
        new LongRunningCopyPhotos(this, "Please wait, gathering Photos...",false).execute();
    }

    /**
     * Copies the given file into Temp/Crop under its own name and reopens it through
     * setDetailsImageOfField. A failed copy is only printed, and the target path is used anyway.
     */
    public void setImageFromAviary(String theSourceFilePath) {
        File f = new File(theSourceFilePath);
        String filename = f.getName();
        String targetFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/" + filename;
        try {
            CommonUtils.copyDirectoryOrFile(new File(theSourceFilePath), new File(targetFilePath));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        setDetailsImageOfField(targetFilePath);
    }

    /**
     * Returns a new .jpg File named with the current millisecond time inside the folder path held
     * by comUtils, or null when that path is null or does not exist. The file itself is not
     * created.
     */
    private File getNextFileName() {
        return comUtils.myValviRiaAviaryPath != null && new File(comUtils.myValviRiaAviaryPath).exists() ? new File(comUtils.myValviRiaAviaryPath, "aviary_" + System.currentTimeMillis() + ".jpg") : null;
    }

    /**
     * Commits the working copy from Temp/Crop to InputImage in the same way the order copy does.
     * It sets mySelectedInputFile only on success. It returns 0 on success, ERROR_COPYING_PREVIEW_PHOTO on an
     * exception, and ERROR_NO_PREVIEW_PHOTO_SELECTED when no photo is chosen.
     */
    private int previewClicked() {
        int result = 0;
        ImageView imageView = (ImageView) myRelativeLayoutPassPortPic.getChildAt(IMAGE_VIEW_FIELD_POSITION);
        String imageValue = "";
        if (imageView.getTag() != null) {
            imageValue = imageView.getTag().toString();
        }

        if (!imageValue.isEmpty()) {

            String sourceLocation = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/" + imageValue;
            String targetLocation = root_sd + "/" + CommonUtils.AppFolderName + "/InputImage/" + mySelectedType + "/" + imageValue;
            try {
                File source = new File(sourceLocation);
                File target = new File(targetLocation);

                // When only the InputImage copy exists it is first copied back into Temp/Crop, so
                // the copy that follows has a source; the Temp/Crop file is then removed.
                if (!source.exists() && target.exists()) {
                    CommonUtils.copyDirectoryOrFile(target, source);
                }

                CommonUtils.copyDirectoryOrFile(source, target);
                new File(sourceLocation).delete();


                // Set only after the copies complete without an exception, so LongRunningPreview
                // reads the committed path.
                mySelectedInputFile = targetLocation;

            } catch (Exception e) {
                e.printStackTrace();
                result = ERROR_COPYING_PREVIEW_PHOTO;
            }
        } else {
            result = ERROR_NO_PREVIEW_PHOTO_SELECTED;
        }

        return result;
    }

    /**
     * Builds data.json for the Passport schema, naming the company file in the app-private Company
     * folder, the design asset, the output folder, and one user whose IdData fields F01 to F10 are
     * blank except F02, the input image path, plus a blank Optional block. It deletes and rewrites
     * Data/data.json in UTF-8 and returns 0 on success, 1 on an IOException and 2 on any other
     * exception.
     */
    private int createDataJson(Context theContext, String theInputImagePath, String theSelectedDesignPath) {

        String dataJsonString = "";


        try {

            String printOption = "false";

            File mydir = theContext.getDir("Company", Context.MODE_PRIVATE);
            String companyFolderPath = mydir.getAbsolutePath();

            String editStat = "0";

            JSONObject dataJSONObject = new JSONObject();
            CommonUtils.putStringToJson(dataJSONObject, "Version", "1.0");
            CommonUtils.putStringToJson(dataJSONObject, "SchemaName", "Passport");
            CommonUtils.putStringToJson(dataJSONObject, "CompanyJsonPath",
                    companyFolderPath + "/" + "company.json");
            CommonUtils.putStringToJson(dataJSONObject, "DisplayPrint", printOption);
            CommonUtils.putStringToJson(dataJSONObject, "EditStat", editStat);

            CommonUtils.putStringToJson(dataJSONObject, "DesignJsonPath",
                    "file:///android_asset/PassportDesign/" + theSelectedDesignPath);
            CommonUtils.putStringToJson(dataJSONObject, "ThemeFolderpath",
                    "file:///android_asset/ICX-Demo");
            CommonUtils.putStringToJson(dataJSONObject, "OutputImagePath",
                    root_sd + "/" + CommonUtils.AppFolderName + "/InputImage/" + mySelectedType);
            CommonUtils.putStringToJson(dataJSONObject, "InputImagePath", "");
            CommonUtils.putStringToJson(dataJSONObject, "OutputJsonPath", "");

            JSONArray userArray = new JSONArray();

            JSONObject userObject = new JSONObject();

            JSONObject idDataJSONObject = new JSONObject();

            // String.format with F%02d gives the keys F01 through F10.
            for (int i = 1; i <= 10; i++) {
                idDataJSONObject.put(String.format("F%02d", i), "");
            }

            CommonUtils.putStringToJson(idDataJSONObject, "F02", theInputImagePath);
            idDataJSONObject.put("Sequenceid", "1");
            JSONObject optionalJsonObject = new JSONObject();

            for (int i = 1; i <= 10; i++) {
                optionalJsonObject.put(String.format("F%02d", i), "");
            }

            idDataJSONObject.put("Optional", optionalJsonObject);
            userObject.put("IdData", idDataJSONObject);

            // The user object is added to the array before its last three fields are put; org.json
            // keeps the reference, so those fields still appear in the output.
            userArray.put(userObject);

            userObject.put("ExportFileName", "EPassport.jpg");
            userObject.put("CustomJsonFileName", "CPassport.json");
            userObject.put("Version", "1.0");
            dataJSONObject.put("Users", userArray);

            dataJsonString = dataJSONObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String targetFilePath = root_sd + "/" + CommonUtils.AppFolderName;
        CommonUtils.createExDirectory("Data", PassPortOptionCrop.this, targetFilePath);
        File f = new File(targetFilePath + "/" + "Data" + "/"
                + "data.json");
        f.delete();
        int result = 1;
        try {
            f.createNewFile();

            Writer out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(f), "UTF8"));
            out.append(dataJsonString);
            out.flush();
            out.close();

            result = 0;
        } catch (IOException e) {

        } catch (Exception ex) {

            result = 2;
        }

        return result;
    }


    /**
     * Collects the single order photo on the background thread. It empties the order temp folder,
     * commits the working copy to InputImage, writes order fields with suffix 000 into
     * datajsonobject, and copies the file into the order temp folder under a structured name and
     * into PassPortOrder. Returns 1 on success, 13 with no photo, 11 when the option lacks size
     * data, 12 on a copy exception, and 0 when the committed file is missing or an outer exception
     * occurs.
     */
    private int copyAllPhotoPrintOrderFiles(final ProgressDialog theProgressDlg) {

        final int ERROR_OP_COLLECTING_PHOTOFILES = 12;
        final int ERROR_ORDER_PHOTO_COUNT = 11;
        final int ERROR_NO_ORDERFILE_SELECTED = 13;

        int returnSuccess = 0;
        String category = "", description = "", PhotoPrintDisSizeId = "", NoOfImgCopy = "", PhotoPrintNoOfCopyPrice = "", sourceFileExtension = "", destFileNamepath = "", photoFilePathName = "";
        float totalOrderPrice = 0;

        File myOrderTempFolderPathFileObj = new File(this.comUtils.myOrderTempFolderPath);
        CommonUtils.DeleteRecursiveFolder(myOrderTempFolderPathFileObj, false, true);

        Log.d("hereMP", "12345");

        String format = "yyMMddHHmmssSSS";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);

        try {

            int totalCopies = 0;
            // One photo slot, so the loop runs once with i = 0 and every indexed key ends in 000.
            int totalImageFiles = 1;
            for (int i = 0; i < totalImageFiles; i++) {

                final String progressMessage = String.format("Please wait, gathering Photos %d of %d.", (i + 1), totalImageFiles);
                // Progress text is posted to the UI thread because this runs inside
                // doInBackground.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        theProgressDlg.setMessage(progressMessage);
                    }
                });

                ImageView imageView = (ImageView) myRelativeLayoutPassPortPic.getChildAt(IMAGE_VIEW_FIELD_POSITION);
                String imageValue = "";
                if (imageView.getTag() != null) {
                    imageValue = imageView.getTag().toString();
                }

                if (imageValue.isEmpty()) {
                    return ERROR_NO_ORDERFILE_SELECTED;
                }

                String sourceLocation = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/" + imageValue;
                String targetLocation = root_sd + "/" + CommonUtils.AppFolderName + "/InputImage/" + mySelectedType + "/" + imageValue;
                try {
                    File source = new File(sourceLocation);
                    File target = new File(targetLocation);

                    if (!source.exists() && target.exists()) {
                        CommonUtils.copyDirectoryOrFile(target, source);
                    }

                    CommonUtils.copyDirectoryOrFile(source, target);
                    // The working copy is removed once committed, so a later reloadImageView or
                    // cropClicked finds the InputImage copy.
                    new File(sourceLocation).delete();

                    photoFilePathName = targetLocation;

                    File srcFile = target;
                    if (srcFile == null || !srcFile.exists()) {

                        final String errorMessage = String.format("7029 - Error : While collecting photo number %d (%s) for order. Could not continue.", i + 1, photoFilePathName);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtils.showAlertDialog(PassPortOptionCrop.this, errorMessage, myOrderAlertTitle);
                            }
                        });
                        // returnSuccess is still 0 here, which LongRunningCopyPhotos reports with
                        // its general error toast.
                        return returnSuccess;
                    }

                    category = mMap.get(myKey).categoryNamePassPortData;
                    description = mMap.get(myKey).sizeNamePassPortData;
                    // Print count padded to three digits; two sheets give "002".
                    NoOfImgCopy = String.format("%03d", mMap.get(myKey).noofprintsPassPortData);
                    PhotoPrintDisSizeId = mMap.get(myKey).idPassPortData;
                    // Single-sheet price formatted with the amount_string_format resource;
                    // TotalOrderPrice below uses the same format on the full price.
                    PhotoPrintNoOfCopyPrice = String.format(this.getResources().getString(R.string.amount_string_format), mMap.get(myKey).singleCopyPricePassPortData);
                    totalOrderPrice = mMap.get(myKey).pricePassPortData;
                    mySelectedDesignName= mMap.get(myKey).designJsonFileName;

                    // Rejects the option only when both the size name and Id are empty and the
                    // count is at most 48.
                    if (description.equals("") && Integer.parseInt(NoOfImgCopy) <= 48 && PhotoPrintDisSizeId.equals("") && PhotoPrintDisSizeId.equals("")) {
                        return ERROR_ORDER_PHOTO_COUNT;
                    }

                    // Base of the order file name: i = 0, Id ID and count 002 give 001-ID-002.
                    String imgNamingFormat = String.format("%03d-%s-%s", (i + 1), PhotoPrintDisSizeId, NoOfImgCopy);

                    totalCopies += Integer.parseInt(NoOfImgCopy);
                    // These index-suffixed keys are what createAndWritePhotoPrintFile copies into
                    // the order column file.
                    CommonUtils.putStringToJson(this.datajsonobject, String.format("PhotoPrintImageFilePathName%03d", i), photoFilePathName);
                    CommonUtils.putStringToJson(this.datajsonobject, String.format("PhotoPrintDisSize%03d", i), description);
                    CommonUtils.putStringToJson(this.datajsonobject, String.format("PhotoPrintDisSizeId%03d", i), PhotoPrintDisSizeId);
                    CommonUtils.putStringToJson(this.datajsonobject, String.format("PhotoPrintNoOfCopy%03d", i), NoOfImgCopy);
                    CommonUtils.putStringToJson(this.datajsonobject, String.format("PhotoPrintNoOfCopyPrice%03d", i), PhotoPrintNoOfCopyPrice);

                    CommonUtils.putStringToJson(this.datajsonobject,String.format("Service%03d", i),CommonUtils.getStringFromJson(datajsonobject, "CategoryTextId",""));
                    CommonUtils.putStringToJson(this.datajsonobject, String.format("Category%03d", i), category);

                    CommonUtils.putStringToJson(this.datajsonobject, "TotalOrderPrice", String.format(this.getResources().getString(R.string.amount_string_format), totalOrderPrice));

                    sourceFileExtension = "";
                    if (srcFile.getName().lastIndexOf(".") > 0) {
                        // The extension keeps its dot, for example .jpg, and stays empty when the
                        // name has no dot after its first character.
                        sourceFileExtension = srcFile.getName().substring(srcFile.getName().lastIndexOf("."));
                    }

                    destFileNamepath = String.format("%s/%s%s", myOrderTempFolderPathFileObj.getAbsolutePath(), imgNamingFormat, sourceFileExtension);
                    File destFile = new File(destFileNamepath);

                    CommonUtils.copyDirectoryOrFile(srcFile, destFile);
                    // The order copy is also placed in PassPortOrder and registered with the media
                    // store.
                    saveFileAndDisplayInGallery(destFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    return ERROR_OP_COLLECTING_PHOTOFILES;
                }
            }

            // TotalFiles is 1 and TotalCopies the sheet count of the one photo.
            CommonUtils.putStringToJson(this.datajsonobject, "TotalFiles", new Integer(totalImageFiles).toString());
            CommonUtils.putStringToJson(this.datajsonobject, "TotalCopies", new Integer(totalCopies).toString());

            returnSuccess = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return returnSuccess;
    }

    /**
     * Copies the file into PassPortOrder under a yyyyMMdd_HHmmss name and registers it through
     * CommonUtils.updateMedia so it shows in the gallery. Two copies in the same second get the
     * same name, and a missing extension falls back to jpg.
     */
    private void saveFileAndDisplayInGallery(File theSourceFile) {

        CommonUtils.createExDirectory("PassPortOrder", this, root_sd + "/" + CommonUtils.AppFolderName);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        String ext = getFileExt(theSourceFile.getAbsolutePath());
        if (ext == null || ext.isEmpty()) {
            ext = "jpg";
        }

        String filename = timeStamp + "." + ext;
        String targetPath = root_sd + "/" + CommonUtils.AppFolderName + "/PassPortOrder/" + filename;
        File target = new File(targetPath);

        try {
            CommonUtils.copyDirectoryOrFile(theSourceFile, target);
            CommonUtils.updateMedia(this, targetPath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the text after the last dot. With no dot, lastIndexOf gives −1 and the whole string
     * comes back, so "abc" returns "abc"; a dot only in a folder, as in /a.b/file, returns b/file.
     */
    public static String getFileExt(String fileName) {
        return fileName.substring((fileName.lastIndexOf(".") + 1), fileName.length());
    }

    /**
     * Loads company.json and sets CommonUtils.SelectedCameraType from its CameraType, defaulting
     * to the first CameraType entry; a null load leaves the type unchanged. The returned message
     * is always empty.
     */
    private String readCompanyJson() {
        String message = "";

        myCompanyJSONObject = CommonUtils.loadCompanyJsonFile(this,"company.json");

        if (myCompanyJSONObject != null) {
            CommonUtils.SelectedCameraType =CommonUtils.getStringFromJson(myCompanyJSONObject, "CameraType", CommonUtils.CameraType.get(0).toString());
        }

        return message;
    }

    /**
     * Builds the print options for one category into mMap and returns their keys as strings in
     * ascending order. Each option with PhotosToFit above 0 yields, for j from 1 to
     * theNoOfTimesPhotosPerId, a key of PhotosToFit × j at price SizePrice × j. Entries are
     * deduplicated by total price, keeping the one with more photos. Options that fail to parse
     * are skipped after printing.
     */
    private ArrayList<String> getPassPortData(JSONArray thePassPortSizeOptionsArray, int theNoOfTimesPhotosPerId, String theCategoryNameValue) {

        ArrayList<String> passPortArrayList = new ArrayList<String>();
        mMap = new HashMap<>();

        for (int i = 0; i < thePassPortSizeOptionsArray.length(); i++) {
            try {
                JSONObject passPortSizeOptionsJsonObject = thePassPortSizeOptionsArray.getJSONObject(i);

                String categoryName = CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "CategoryName", "");

                if (categoryName.equals(theCategoryNameValue)) {

                    int key = Integer.parseInt(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "PhotosToFit", "0"));
                    if (key > 0) {

                        String id = CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "Id", "");
                        String sizeName = CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "SizeName", "");
                        String displayName = CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "DisplayName", "");
                        String designJsonFileName = CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "DesignJsonFileName", "");

                        float singleCopyPrice = Float.parseFloat(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "SizePrice", "0.0"));
                        float ratioWidth = Float.parseFloat(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "RatioWidth", "0.0"));
                        float ratioHeight = Float.parseFloat(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "RatioHeight", "0.0"));

                        for (int j = 1; j <= theNoOfTimesPhotosPerId; j++) {
                            float totalprice = Float.parseFloat(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "SizePrice", "0.0")) * j;
                            // The key is the number of photos on j sheets, PhotosToFit times j.
                            // This key is both the mMap key and the number shown in the
                            // print-size spinner.
                            key = Integer.parseInt(CommonUtils.getStringFromJson(passPortSizeOptionsJsonObject, "PhotosToFit", "0")) * j;

                            // Option A fits 4 at 5.0 and option B fits 6 at 5.0, with two sheets
                            // allowed. A adds 4 (5.0) and 8 (10.0). B's first sheet matches price
                            // 5.0; 4 is not above 6, so 4 is removed and 6 added; the second sheet
                            // likewise replaces 8 with 12, leaving 6 and 12.
                            boolean addData = true;
                            int deleteOldKeyNumber = 0;
                            for (Map.Entry<Integer, PassPortData> entry : mMap.entrySet()) {
                                // Prices are compared with exact float equality, and only the
                                // first entry with that price is examined.
                                if (entry.getValue().pricePassPortData == totalprice) {
                                    if (entry.getValue().keyPassPortData > key) {
                                        addData = false;
                                    } else {
                                        deleteOldKeyNumber = entry.getValue().keyPassPortData;
                                    }
                                    break;
                                }
                            }

                            if (deleteOldKeyNumber > 0) {
                                mMap.remove(deleteOldKeyNumber);
                            }
                            if (addData) {
                                int noOfPrints = j;
                                PassPortData ppd = new PassPortData();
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
                                // An equal key from another option overwrites the earlier entry.
                                mMap.put(ppd.keyPassPortData, ppd);
                            }

                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Copying into a TreeMap orders keys ascending, so the spinner lists fewer photos first;
        // mMap stays a TreeMap afterwards.
        Map<Integer,PassPortData>ascSorted =  new TreeMap<>();
        ascSorted.putAll(mMap);
        mMap= ascSorted;
        for (Map.Entry<Integer, PassPortData> entry : mMap.entrySet()) {
            passPortArrayList.add(entry.getValue().keyPassPortData + "");
        }

        return passPortArrayList;
    }

    /**
     * One selectable print option: keyPassPortData is the photo count, noofprintsPassPortData the
     * sheet count, pricePassPortData the total and singleCopyPricePassPortData the per-sheet
     * price.
     */
    static class PassPortData {
        int keyPassPortData;
        String idPassPortData;
        String displayNamePassPortData;
        String categoryNamePassPortData;
        int noofprintsPassPortData;
        float pricePassPortData;
        float singleCopyPricePassPortData;
        String sizeNamePassPortData;
        float ratioWidthPassPortData;
        float ratioHeightPassPortData;
        String designJsonFileName;

        PassPortData() {
            keyPassPortData = -1;
            idPassPortData = "";
            displayNamePassPortData = "";
            categoryNamePassPortData = "";
            noofprintsPassPortData = 0;
            pricePassPortData = 0.0f;
            singleCopyPricePassPortData = 0.0f;
            sizeNamePassPortData = "";
            ratioWidthPassPortData = 0.0f;
            ratioHeightPassPortData = 0.0f;
            designJsonFileName = "";
        }
    }

    /**
     * Null until the first category selection; the print-size listener,
     * copyAllPhotoPrintOrderFiles and LongRunningPreview all read it with myKey.
     */
    Map<Integer, PassPortData> mMap;

    /**
     * Shows a non-cancellable dialog, runs copyAllPhotoPrintOrderFiles in the background, and on
     * result 1 writes the order column file and opens SendDirectOrderToXM for a direct send with
     * request 9105, or NewOrderSignInActivity otherwise with request 9104. Result 13 shows an
     * alert and other codes a toast.
     */
    private class LongRunningCopyPhotos extends AsyncTask<Void, Integer, Integer> {
        protected Context ctx;
        protected ProgressDialog progressDlg;
        private boolean myIsDirectSendPhoto;

        public LongRunningCopyPhotos(Context ctx, String info, Boolean isDirectSendPhoto) {
            this.ctx = ctx;
            myIsDirectSendPhoto = isDirectSendPhoto;
            progressDlg = new ProgressDialog(ctx, ProgressDialog.THEME_HOLO_DARK);
            progressDlg.setMessage(info);
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);
        }

        protected void onPreExecute() {
            progressDlg.show();
            super.onPreExecute();
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        protected Integer doInBackground(Void... params) {

            // The dialog is passed in so its progress text can be updated from the background.
            return copyAllPhotoPrintOrderFiles(progressDlg);
        }

        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);

            if (result == 1) {
                JSONObject photoPrintDatajsonobjectOut = createAndWritePhotoPrintFile();
                // An order file that could not be written ends in the general error.
                if (photoPrintDatajsonobjectOut == null) {
                    Toast.makeText(PassPortOptionCrop.this, "7028 - Error : While gathering photo files for order. Could not continue.", Toast.LENGTH_LONG).show();
                } else if (myIsDirectSendPhoto) {
                    Intent newintent = new Intent(PassPortOptionCrop.this, SendDirectOrderToXM.class);
                    // Both JSON objects are sent as strings, together with comUtils.
                    newintent.putExtra("datajsonobjectString", datajsonobject.toString());
                    newintent.putExtra("photoPrintDatajsonobjectString", photoPrintDatajsonobjectOut.toString());
                    newintent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
                    startActivityForResult(newintent, 9105);
                } else {
                    Intent data = new Intent(PassPortOptionCrop.this, NewOrderSignInActivity.class);
                    data.putExtra("datajsonobjectString", datajsonobject.toString());
                    data.putExtra("photoPrintDatajsonobjectString", photoPrintDatajsonobjectOut.toString());
                    data.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
                    startActivityForResult(data, 9104);
                }
            } else if (result == 13) {
                CommonUtils.showAlertDialogWithFinishActivity(PassPortOptionCrop.this, "Error - Please select order photo", CommonUtils.ALERT_TITLE, false, -5, null);
            } else {
                Toast.makeText(PassPortOptionCrop.this, "7028 - Error : While gathering photo files for order. Could not continue.", Toast.LENGTH_LONG).show();
            }

            progressDlg.dismiss();
        }
    }

    /**
     * Copies the index-000 order fields from datajsonobject into a new object when the photo file
     * exists, adds TotalFiles, and writes it to myPhotoPrintsPath/<category id>OrderColJson.txt.
     * Fields that copyAllPhotoPrintOrderFiles does not set, such as the crop and size limits, take
     * the product JSON's values or the defaults. Returns null if writing fails.
     */
    private JSONObject createAndWritePhotoPrintFile() {
        JSONObject photoPrintDatajsonobject = new JSONObject();
        for (int i = 0; i < 1; i++) {

            File photoPrintImageFile = new File(CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintImageFilePathName%03d", i), ""));
            if (photoPrintImageFile.exists()) {

                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintImageFilePathName%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintImageFilePathName%03d", i), ""));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintDisSize%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintDisSize%03d", i), ""));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintDisSizeId%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintDisSizeId%03d", i), ""));

                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintId%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintId%03d", i), ""));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintNoOfCopy%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintNoOfCopy%03d", i), ""));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintNoOfCopyPrice%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintNoOfCopyPrice%03d", i), ""));

                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintMaxWidth%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintMaxWidth%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintMaxHeight%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintMaxHeight%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintCropPosX%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintCropPosX%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintCropPosY%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintCropPosY%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintCropWidth%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintCropWidth%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintCropHeight%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintCropHeight%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintMinWidth%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintMinWidth%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintMinHeight%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintMinHeight%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintRatioWidth%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintRatioWidth%03d", i), "0"));
                CommonUtils.putStringToJson(photoPrintDatajsonobject, String.format("PhotoPrintRatioHeight%03d", i), CommonUtils.getStringFromJson(this.datajsonobject, String.format("PhotoPrintRatioHeight%03d", i), "0"));
            }
        }

        CommonUtils.putStringToJson(photoPrintDatajsonobject, "TotalFiles", CommonUtils.getStringFromJson(this.datajsonobject, "TotalFiles", "0"));

        File fOld = new File(this.comUtils.myPhotoPrintsPath + "/" + myCategoryTextId + "OrderColJson.txt");
        fOld.delete();
        File f = new File(this.comUtils.myPhotoPrintsPath + "/" + myCategoryTextId + "OrderColJson.txt");
        f.delete();

        try {
            f.createNewFile();
            // try-with-resources closes the writer even if append throws.
            try (Writer out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(f), "UTF8"))) {
                out.append(photoPrintDatajsonobject.toString());
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            photoPrintDatajsonobject = null;
        }

        return photoPrintDatajsonobject;
    }

    /**
     * Scales the view's bitmap to fit a square box and resizes the view to match. The view must
     * hold a BitmapDrawable and carry LinearLayout.LayoutParams, or the casts throw.
     */
    private void scaleImage(ImageView view, int boundBoxInDp)
    {
        // Get the ImageView and its bitmap
        Drawable drawing = view.getDrawable();
        Bitmap bitmap = ((BitmapDrawable)drawing).getBitmap();

        // Get current dimensions
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Determine how much to scale: the dimension requiring less scaling is
        // closer to the its side. This way the image always stays inside the
        // bounding box AND either x/y axis touches it.
        float xScale = ((float) boundBoxInDp) / width;
        float yScale = ((float) boundBoxInDp) / height;
        // A 600 by 400 bitmap in a 300 box gives xScale 0.5 and yScale 0.75, so 0.5 wins and the
        // result is 300 by 200.
        float scale = (xScale <= yScale) ? xScale : yScale;

        // Create a matrix for the scaling and add the scaling data
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Create a new bitmap and convert it to a format understood by the ImageView
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        BitmapDrawable result = new BitmapDrawable(scaledBitmap);
        width = scaledBitmap.getWidth();
        height = scaledBitmap.getHeight();

        // Apply the scaled bitmap
        view.setImageDrawable(result);

        // Now change ImageView's dimensions to match the scaled image
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Spinner adapter over a list of strings. Modes 1 and 2 show each string as it is; mode 3
     * shows the 1-based position. getItem returns null, so listeners read their own lists by
     * position instead of the spinner's selected item.
     */
    private class PassPortOptionCropPhotoSizeAdapter extends BaseAdapter {


        private LayoutInflater mInflater;
        private ArrayList<String> myArrayList = null;
        private int myAdapterCall=0;



        public PassPortOptionCropPhotoSizeAdapter(Context c, ArrayList<String> theArrayList, int theAdapterCall) {
            mInflater = LayoutInflater.from(c);
            myArrayList = theArrayList;
            myAdapterCall=theAdapterCall;

        }




        @Override
        public int getCount() {
            return myArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
            View row = convertView;

            if (row == null) {
                // Rows are inflated once and reused, with a ViewHolder kept in the row tag.
                row = mInflater.inflate(R.layout.list_option_item, null);
                ViewHolder holder = new ViewHolder();
                holder.txtName = row.findViewById(R.id.checkedTextViewItemName);                
                row.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) row.getTag();

            if (myAdapterCall == 1)
            {
                holder.txtName.setText(myArrayList.get(position).toString());
            }
            else if (myAdapterCall == 2)
            {
                holder.txtName.setText(myArrayList.get(position).toString());
            }
            else if(myAdapterCall == 3)
            {
                holder.txtName.setText(String.format("%d",(position+1)));

            }

            return row;
        }
        class ViewHolder {
            private TextView txtName;

        }



    }

    /**
     * Commits the photo with previewClicked in the background, then writes data.json with the
     * selected option's design file and opens DisplayActivity with request 105, hiding the main
     * layout meanwhile. Missing files and write failures show alerts, and no photo gives its own
     * alert.
     */
    private class LongRunningPreview extends AsyncTask<Void, Integer, Integer> {
        protected Context ctx;
        protected ProgressDialog progressDlg;

        public LongRunningPreview(Context ctx, String info) {
            this.ctx = ctx;
            progressDlg = new ProgressDialog(ctx, ProgressDialog.THEME_HOLO_DARK);
            progressDlg.setMessage(info);
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);
        }

        protected void onPreExecute() {
            progressDlg.show();
            super.onPreExecute();
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        protected Integer doInBackground(Void... params) {

            return previewClicked();
        }

        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);

            if (result == 0) {
                if (new File(mySelectedInputFile).exists()) {
                    mySelectedDesignName=mMap.get(myKey).designJsonFileName;
                    // The design comes from mMap[myKey], so a print size must have been chosen.
                    int writeJson = createDataJson(PassPortOptionCrop.this, mySelectedInputFile, mySelectedDesignName);

                    if (writeJson == 0) {
                        myRelativeLayoutPassPortOptionCrop.setVisibility(View.INVISIBLE);
                        Intent i = new Intent(PassPortOptionCrop.this,
                                DisplayActivity.class);
                        startActivityForResult(i, 105);
                    } else if (writeJson == 1) {
                        String message = "7030 - Error : Unable to create brand setting file for display.";
                        CommonUtils.showAlertDialogWithFinishActivity(PassPortOptionCrop.this,
                                message, CommonUtils.ALERT_TITLE, false, -5, null);
                    } else if (writeJson == 2) {
                        String message = "7031 - Error : Unable to create brand setting file for display.";
                        CommonUtils.showAlertDialogWithFinishActivity(PassPortOptionCrop.this,
                                message, CommonUtils.ALERT_TITLE, false, -5, null);
                    }
                }else {
                    CommonUtils.showAlertDialogWithFinishActivity(PassPortOptionCrop.this, "7032 - Error : While gathering photo files for order. Could not continue.", CommonUtils.ALERT_TITLE, false, -5, null);
                }
            }  else if(result==ERROR_NO_PREVIEW_PHOTO_SELECTED){
                CommonUtils.showAlertDialogWithFinishActivity(PassPortOptionCrop.this, "7033 - Error - Please select order photo", CommonUtils.ALERT_TITLE, false, -5, null);
            } else {
                Toast.makeText(PassPortOptionCrop.this, "7034 - Error : While gathering photo files for order. Could not continue.", Toast.LENGTH_LONG).show();
            }

            progressDlg.dismiss();
        }
    }

    /**
     * The rotate task finished; the result is handled as a newly selected photo.
     */
    @Override
    public void LongRunningRotateBitmapComplete(boolean theIsBrowsePhoto,String theTargetFile,String theFilename,String theImagePath) {
        setImageToScaleViewAfterSelection(theIsBrowsePhoto,theTargetFile,theFilename,theImagePath);
    }
    /**
     * For a Browse-Photo field it decodes the prepared file, sampled, into the scale view, stores
     * its name, sample size and original path, switches to Save mode, locks the size controls and
     * swaps the button bar to the crop-mode asset. An undecodable file is passed to
     * DeleteRecursiveFolder and an error toast is shown. Other types show the file directly in the
     * plain view.
     */
    void setImageToScaleViewAfterSelection(boolean theIsBrowsePhoto,String theTargetFile,String theFilename,String theImagePath) {
        RelativeLayout relativeLayout = myRelativeLayoutPassPortPic;
        ImageView imageView = (ImageView) relativeLayout.getChildAt(IMAGE_VIEW_FIELD_POSITION);
        ScaleImageView scaleImageView = (ScaleImageView) relativeLayout.getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        TextView textViewMesg = (TextView) relativeLayout.getChildAt(TEXT_VIEW_MSG_POSITION);
        Button btnEditCrop = (Button) relativeLayout.getChildAt(BTN_EDIT_CROP_POSITION);
        ImageView imageViewScaleCall = (ImageView) relativeLayout.getChildAt(IMAGEVIEW_SCALE_CALL_IMAGE_POSITION);

        if (theIsBrowsePhoto) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(theTargetFile, options);

            if (options.outWidth > 0) {
                options.inSampleSize = CommonUtils.calculateInSampleSize(options, MAX_IMAGE_WIDTH_HEIGHT, MAX_IMAGE_WIDTH_HEIGHT, true);
                int bitmapSampleSize = options.inSampleSize;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(theTargetFile, options);
                Log.v("bitmap", bitmap.getWidth() + " " + bitmap.getHeight());
                scaleImageView.setImageBitmap(bitmap);
                // This file name tag tells saveClicked which file to crop.
                scaleImageView.setTag(theFilename);
                scaleImageView.setTag(R.string.tag_scale_imageview_bitmap_samplesize, bitmapSampleSize);
                mySelectedImagePath = theImagePath;

                imageView.setVisibility(View.INVISIBLE);
                scaleImageView.setVisibility(View.VISIBLE);
                btnEditCrop.setTag(R.string.tag_edit_crop_button_mode, "false");
                btnEditCrop.setText("Save");

                setEditCropButton(false,btnEditCrop,null,imageView);

                imageViewScaleCall.setVisibility(View.INVISIBLE);
                textViewMesg.setVisibility(View.VISIBLE);

                // myCurrentPhotoImage and myCurrentScaleImageView must be set here;
                // setDetailsImageOfField caches them before the task starts.
                if (myCurrentPhotoImage.getTag() != null && !myCurrentPhotoImage.getTag().toString().isEmpty() || myCurrentScaleImageView.getTag() != null && !myCurrentScaleImageView.getTag().toString().isEmpty()){
                    btnEditCrop.setVisibility(View.INVISIBLE);
                }
                setScrolling(false);

                // The crop-mode bar lasts until setImageAfterCroppedBitmap restores
                // myFragmentString.
                String getFragmentOptionCropString = CommonUtils.readFileFromAssets("OptionCropFragmentForPassportJson.json", PassPortOptionCrop.this);
                if(getFragmentOptionCropString!=null) {
                    ButtonsFragment fragment = (ButtonsFragment) getFragmentManager().findFragmentById(R.id.frameLayoutContainer);
                    fragment.initializeFragment(getFragmentOptionCropString);
                }


            } else {
                CommonUtils.DeleteRecursiveFolder(new File(theTargetFile), true, true);
                Toast.makeText(PassPortOptionCrop.this, "7019 - Error : Image / Photo selection failed, Please try again.", Toast.LENGTH_LONG).show();
            }
        } else {
            imageView.setTag(theFilename);
            imageLoader.clearSingleFile(theTargetFile);
            imageLoader.DisplayImage(theTargetFile, imageView);
        }
    }

    /**
     * Runs after each crop, whether or not it succeeded. If Done triggered the save, the order
     * copy starts now with whatever file the plain view is tagged with.
     */
    @Override
    public void LongRunningCroppedBitmapComplete(String theSourceFile,String theTargetFile,String theFilename,int theCurrentRow, boolean theSuccess) {
        setImageAfterCroppedBitmap(theTargetFile,theFilename, theCurrentRow, theSuccess);

        if (callDirectDoneSave) {
            new LongRunningCopyPhotos(this, "Please wait, gathering Photos...", false).execute();
            callDirectDoneSave = false;
        }
    }

    /**
     * Button one turns the photo when its view_click tag is photorotate and reopens the crop
     * otherwise.
     */
    @Override
    public void FragmentButtonClickOneComplete(String theFragmentJson, String theId, View v) {
        if (v.getTag(R.string.view_click) != null && v.getTag(R.string.view_click).toString().equals("photorotate")) {
            photoRotateClicked();
        }
        else{
            cropClicked();
        }
    }

    /**
     * Button two prepares an edit through advanceClick.
     */
    @Override
    public void FragmentButtonClickTwoComplete(String theFragmentJson, String theId, View v) {
        advanceClick();
    }

    /**
     * Button three opens the photo-size popup.
     */
    @Override
    public void FragmentButtonClickThreeComplete(String theFragmentJson, String theId, View v) {
        onPopupSizeClick(v,theFragmentJson,theId);
    }

    /**
     * Button four opens the print-count popup.
     */
    @Override
    public void FragmentButtonClickFourComplete(String theFragmentJson, String theId, View v) {
        onPopupCopiesClick(v,theFragmentJson,theId);
    }

    /**
     * Button five saves the crop when tagged save. Otherwise the old category orders directly,
     * through the service dialog in SendAnyWhereMode or doneClicked, and the new category opens
     * the preview.
     */
    @Override
    public void FragmentButtonClickFiveComplete(String theFragmentJson, String theId, View v) {
        if(v.getTag(R.string.view_click)!=null && v.getTag(R.string.view_click).toString().equals("save")) {
            saveClicked();
        }
        else{
            if(myCategoryTextId.equals("OldPassPortSizeOptions")){
                if (CommonUtils.SendAnyWhereMode) {
                    CommonUtils.getServiceAlertDialogSendOrder(PassPortOptionCrop.this, 802);
                } else {
                    doneClicked();
                }
            }
            else {
                new LongRunningPreview(PassPortOptionCrop.this, "Please wait, gathering Photos...").execute();
            }
        }
    }

    /**
     * Lays out the edit button 180 px wide and 40 dp high below the photo, either right of the
     * info button or centered, and always hides it. theButtonInfo must be non-null when isRight is
     * true.
     */
    void setEditCropButton(boolean isRight, Button theButnEditCrop,Button theButtonInfo, ImageView theImageView)
    {
        RelativeLayout.LayoutParams editcropImageLayoutParams = new RelativeLayout.LayoutParams(180, CommonUtils.dpsToPixal(this, 40));
        if (isRight)
        {
            editcropImageLayoutParams.addRule(RelativeLayout.RIGHT_OF,theButtonInfo.getId());
            editcropImageLayoutParams.addRule(RelativeLayout.BELOW,theImageView.getId());
            editcropImageLayoutParams.setMargins(0,10,0,0);
        }
        else {
            editcropImageLayoutParams.addRule(RelativeLayout.BELOW,theImageView.getId());
            editcropImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            editcropImageLayoutParams.setMargins(0,10,0,0);
        }

        theButnEditCrop.setLayoutParams(editcropImageLayoutParams);
        theButnEditCrop.setVisibility(View.INVISIBLE);
    }

}

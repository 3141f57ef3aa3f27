/*
 * Lets the user pick the print size, copy count and crop for one photo in a print order, then
 * hands the result back to the calling screen. onCreate reads the photo path, crop box and
 * parallel arrays of print sizes from the intent extras, builds the image area's child views at
 * fixed indexes, and loads the photo through reloadImageView. reloadImageView copies the photo
 * into the Temp/Crop folder, sizes the views to the selected ratio and starts
 * LongRunningRotateBitmap, whose callback shows the photo in a ScaleImageView for cropping; Save
 * starts LongRunningCroppedBitmap, whose callback shows the result and restores the
 * ButtonsFragment buttons. New photos can come from the gallery, a camera intent, an in-place
 * camera preview or the PhotoPrintEdit screen, and each path ends in reloadImageView. Several
 * methods read and overwrite static CommonUtils fields (selected ratios and required view size),
 * so the order of calls decides which ratio is in effect.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class NewPhotoPrintOptionCrop extends Activity implements
        LongRunningRotateBitmap.LongRunningRotateBitmapHandler,
        LongRunningCroppedBitmap.LongRunningCroppedBitmapHandler,
        ButtonsFragment.FragmentButtonClickHandler {

    /**
     * Used as the title of the error alert dialogs shown by onActivityResult and
     * checkPhotoValidity.
     */
    private final String TAG = "Photo Print Options";
    /**
     * Set by reloadImageView only on the first load when the photo already matches the selected
     * ratio within 10 pixels. LongRunningRotateBitmapComplete then accepts the prepared temp file
     * as the crop without opening the editor, and clears the flag.
     */
    private boolean isLoadDirectCropMode = false;
    /**
     * Deserialized from the intent in onCreate; supplies the currency prefix, the minimum quality
     * check and the folder paths used for picking and for new file names.
     */
    private CommonUtils comUtils;
    // =======getJsonSettings=========
    JSONObject myCompanyJSONObject = null;
    /**
     * Path written by the last successful crop; on Done it is used only if that file still exists,
     * otherwise the current photo path is taken.
     */
    String myUpdatedFilePath = "";

    /**
     * Built in addPhotoPrintImageView as Temp/Crop/<mySelectedType>.jpg and deleted there, so
     * request 702 and the in-place camera always read back a fresh capture from this one path.
     */
    String myCameraImageFilePath = ""; // contains file path that is used for
                                       // storing camera click path
    boolean editMode = false;
    /**
     * Replaced by the SelectedType extra; it names the InputImage subfolder and is the base name
     * of every temp crop file, so each new temp file <type>.<ext> overwrites the previous one.
     */
    String mySelectedType = "PhotoPrint";
    /**
     * Filled by advanceClicked with a new file name from getNextFileName.
     */
    private String myOutputFilePath = null;
    /**
     * Compared on image tap against CommonUtils.PhotoSource entries 1 and 2; any other value opens
     * the picture service chooser.
     */
    String photoSource = "";
    /**
     * Path of the image shown for cropping; saveClicked takes the extension of its output file
     * from this path.
     */
    private String mySelectedImagePath = "";

    // child positions inside the image relative layout
    final int IMAGE_VIEW_FIELD_POSITION = 0;
    /**
     * addPhotoPrintImageView adds the children in exactly this order, and every getChildAt lookup
     * in the class depends on it; adding, removing or reordering a child needs these constants
     * kept in step.
     */
    final int FRAME_LAYOUT_FIELD_POSITION = 1;
    final int IMAGE_BUTTON_CAMERA_SNAP_POSITION = 2;
    final int IMAGE_BUTTON_CAMERA_CHANGE_POSITION = 3;
    final int TEXT_VIEW_FIELD_POSITION = 4;
    final int SCALE_IMAGE_VIEW_FIELD_POSITION = 5;
    final int IMAGEVIEW_SCALE_CALL_IMAGE_POSITION = 6;
    final int BTN_INFO_POSITION = 7;
    final int BTN_EDIT_CROP_POSITION = 8;
    final int VIEW_SQUARE_POSITION = 9;
    final int VIEW_SQUARE_FACE_DETECTION = 10;
    final int TEXT_VIEW_MSG_POSITION = 11;
    final int TEXT_VIEW_CAPTION_POSITION = 12;

    private Bitmap bm = null;
    private Spinner spinnerPhotoPrintOptions = null;
    private Spinner spinnerPhotoPrintNoOfCopies = null;

    /**
     * Index into the print size arrays of the size in effect, -1 until onCreate accepts the
     * initial size. selectRequiredSize uses it to skip a reselect, and checkPhotoValidity moves
     * the spinner back to it when a size is rejected.
     */
    private int iCurrentSelection = -1;

    private String aviarySessionId = null;
    private String myAviaryInputFilePath = "";
    private String myAviaryOutputFilePath = "";
    Uri myAviaryPhotoEditFileUri = null;

    /**
     * Crop origin and size parsed from the extras in onCreate; all four fall back to 0 if any one
     * is missing or not an integer. The origin is passed on unchanged to PhotoPrintEdit and in the
     * Done result.
     */
    private Rect myFullImageCropRect;
    private int myCropPosX;
    private int myCropPosY;
    private int myCropWidth;
    private int myCropHeight;
    private int cropHorizontal;
    private int cropVertical;
    private float mx;
    private float my;
    private int imageViewWidth;
    private int imageViewHeight;
    private int myImageWidth;
    private int myImageHeight;
    private boolean onlyOnce;
    String root_sd;

    /** === This is parameter set for crop of image in new ui === **/
    int myPosX = 0;
    /**
     * Largest crop box of the selected ratio in bitmap pixels, recomputed by each reloadImageView;
     * myCropW and myCropH are what the Done result and PhotoPrintEdit receive as crop width and
     * height.
     */
    int myPosY = 0;
    int myCropW = 0;
    int myCropH = 0;
    private int imageWidth;
    private int imageHeight;
    private int myFullImageHeight;
    private int myFullImageWidth;
    private String textPhotoprintItemId;
    private String textPhotoprintItemRate;
    private String textPhotoprintItemSizeId;
    private String textPhotoprintItemSize;
    private String textPhotoprintItemDisplayName;
    private String textPhotoprintItemCopy;
    private String textPhotoprintItemPath;
    private int intPhotoprintIndex;
    private TextView textViewPhotoprintOptionsPrice;
    private EditText editTextPhotoprintOptionsNoofCopies;
    private Button buttonPhotoprintOptionsNoofCopies;
    private Button buttonPhotoprintOptionsMinus;
    private Button buttonPhotoprintOptionsPlus;
    private Button buttonPhotoprintOptionsBack;
    private Button buttonPhotoprintOptionsDone;
    private Button buttonPhotoPrintsOptionCropPhotoEdit;
    /**
     * Parallel arrays taken from the extras; one index describes one print size across all of
     * them, and their numeric values are parsed as strings each time a size is selected.
     */
    private String[] myPrintSizeIdArray;
    private String[] myPrintSizeArray;
    private String[] myPrintDisplayNameArray;
    private String[] myPrintRatioWidthArray;
    private String[] myPrintRatioHeightArray;
    private String[] myPrintMaxWidthArray;
    private String[] myPrintMinWidthArray;
    private String[] myPrintMinHeightArray;
    private String[] myPrintMaxHeightArray;
    private String[] myPrintPerCopyPriceArray;
    LockableScrollView myScrollViewPhotoPrintOptionCropPic;
    TextView textViewPhotoPrintsOptionsSize;
    TextView textViewNewPhotoPrintsOptionCropNoOfCopies;
    Switch switchPhotoprintOptionsApplytoAll;
    ImageView imageViewKhazanaAdd;
    ImageView imageView2;

    /**
     * Limits of the selected print size, filled from the arrays above; a parse failure sets 4:6,
     * 400x600 minimum and 1200x1800 maximum together.
     */
    private int minWidth;
    private int minHeight;
    private int maxWidth;
    private int maxHeight;
    private float ratioWidth;
    private float ratioHeight;
    /**
     * Path of the photo currently in use; starts as the item path and is replaced by every photo
     * source (editor, gallery, camera, image list).
     */
    private String myTextPhotoprintItemPathEdited;

    ImageLoader imageLoader;
    private Camera myCameraObject;
    private ShowCamera myShowCamera;
    /**
     * Starts at 0, which equals Camera.CameraInfo.CAMERA_FACING_BACK, and is toggled between back
     * and front by the camera change button. The same value is passed to rotateJpegBitmap as its
     * mirror flag, so front camera captures (id 1) are mirrored.
     */
    private int myCurrentCameraId;
    /**
     * Degrees returned by setCameraDisplayOrientation; used to swap preview dimensions and to
     * rotate the captured JPEG to match what the user saw.
     */
    private int myCameraDisplayOrientation;
    /**
     * Records in onPause whether the in-place camera was open, so onResume can reopen it.
     */
    private boolean myCameraOpenAtPause = false;
    private ImageView myCurrentCameraChangeButton;
    private FrameLayout myCurrentCameraFrameLayout;
    private ImageView myCurrentCameraSnapButton;
    /**
     * Distance between two fingers at the previous pinch step; handleZoom compares each new
     * distance against it.
     */
    private float myFingerSpace;
    private ImageView myCurrentPhotoImage;
    private TextView myCurrentPhotoImageTextHint;
    private ScaleImageView myCurrentScaleImageView;
    RelativeLayout myRelativeLayoutImageFirstActivity;
    private View myViewSquare;
    private View myViewSquareFaceDetection;
    /**
     * Size of the image layout, captured once on the first window focus and read by
     * resetImageLayoutView.
     */
    private int myRelativeLayoutWidth;
    private int myRelativeLayoutHeight;
    private Button myEditCropButton;
    private ImageView myImageViewScaleCall;

    /**
     * JSON for the ButtonsFragment buttons; button 3 carries the size display name and button 4
     * the copy count, and it is reapplied whenever the crop editor closes.
     */
    String myFragmentString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_photo_print_option_crop);
        // Lets onWindowFocusChanged record the image layout size once, after it has been measured.
        onlyOnce = true;
        // Base folder for every path the screen builds (InputImage and Temp/Crop).
        root_sd = Environment.getExternalStorageDirectory().toString();
        Bundle bundle = getIntent().getExtras();
        CommonUtils.setLandscapeViewValue(this);
        // The intent must carry extras; the bundle is dereferenced without a check.
        comUtils = (CommonUtils) bundle
                .getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
        mySelectedType = bundle.getString("SelectedType");
        textPhotoprintItemId = bundle.getString("PhotoPrintId");
        textPhotoprintItemRate = bundle.getString("textPhotoprintItemRate");
        textPhotoprintItemSizeId = bundle.getString("textPhotoprintItemSizeId");
        textPhotoprintItemSize = bundle.getString("textPhotoprintItemSize");
        textPhotoprintItemDisplayName = bundle.getString("textPhotoprintItemDisplayName");
        textPhotoprintItemCopy = bundle.getString("textPhotoprintItemCopy");
        textPhotoprintItemPath = bundle.getString("textViewPhotoprintItemPath");
        myTextPhotoprintItemPathEdited = textPhotoprintItemPath;
        intPhotoprintIndex = bundle.getInt("intPhotoprintIndex");
        // Integer.valueOf throws for a missing or non-numeric string, and the catch then resets
        // all four values to 0 even if only one failed.
        try {
            myCropPosX = Integer.valueOf(bundle
                    .getString("textPhotoprintOptionsCropPosX"));
            myCropPosY = Integer.valueOf(bundle
                    .getString("textPhotoprintOptionsCropPosY"));
            myCropWidth = Integer.valueOf(bundle
                    .getString("textPhotoprintOptionsCropWidth"));
            myCropHeight = Integer.valueOf(bundle
                    .getString("textPhotoprintOptionsCropHeight"));
        } catch (Exception ex) {
            myCropPosX = 0;
            myCropPosY = 0;
            myCropWidth = 0;
            myCropHeight = 0;
        }
        // These arrays are dereferenced below and by the adapters without null checks, so the
        // caller must supply all of them with matching lengths.
        myPrintSizeIdArray = bundle
                .getStringArray("printSizeIdArray");
        myPrintSizeArray = bundle
                .getStringArray("printSizeArray");
        myPrintDisplayNameArray = bundle
                .getStringArray("printDisplayNameArray");
        myPrintRatioWidthArray = bundle
                .getStringArray("printRatioWidthArray");
        myPrintRatioHeightArray = bundle
                .getStringArray("printRatioHeightArray");
        myPrintMinWidthArray = bundle
                .getStringArray("printMinWidthArray");
        myPrintMinHeightArray = bundle
                .getStringArray("printMinHeightArray");
        myPrintMaxWidthArray = bundle
                .getStringArray("printMaxWidthArray");
        myPrintMaxHeightArray = bundle
                .getStringArray("printMaxHeightArray");
        myPrintPerCopyPriceArray = bundle
                .getStringArray("printPerCopyPriceArray");
        myRelativeLayoutImageFirstActivity = findViewById(R.id.RelativeLayoutNewPhotoPrintsOptionCropImages);
        myScrollViewPhotoPrintOptionCropPic = findViewById(R.id.scrollViewPhotoPrintOptionCropPic);
        textViewPhotoprintOptionsPrice = findViewById(R.id.textViewNewPhotoPrintsOptionCropPrice);
        // Price is rate times copies, e.g. rate "2.5" and copies "4" give 10.0 formatted by
        // amount_display_format; both extras must parse or onCreate throws.
        String displayAmt = String.format(getResources().getString(
                R.string.amount_display_format),
                Float.valueOf(textPhotoprintItemRate)
                        * Integer.valueOf(textPhotoprintItemCopy));
        textViewPhotoprintOptionsPrice.setText(String.format("Amount %s%s",
                comUtils.dispCurrency, displayAmt));
        this.spinnerPhotoPrintOptions = findViewById(R.id.spinnerPhotoPrintsCropOption);
        // Sets CommonUtils.SelectedCameraType, which the image tap handler reads to choose the
        // capture request code.
        readCompanyJson();

        final int stub_id = R.drawable.damaged_image;
        // The loader shows cropped results in the image view; damaged_image is its stub picture.
        imageLoader = new ImageLoader(this, 0, 150, stub_id, "");
        editMode = true;
        myFingerSpace = 0;
        this.textViewPhotoPrintsOptionsSize=findViewById(R.id.textViewPhotoPrintsOptionsSize);
        this.textViewNewPhotoPrintsOptionCropNoOfCopies=findViewById(R.id.textViewNewPhotoPrintsOptionCropNoOfCopies);
        this.imageView2=findViewById(R.id.imageView2);
        this.imageViewKhazanaAdd=findViewById(R.id.imageViewKhazanaAdd);
        this.switchPhotoprintOptionsApplytoAll = findViewById(R.id.switchNewPhotoPrintsOptionCropApplytoAll);
        CommonUtils.setImageViewMaxWidthHeight(this);
        // Must run before any getChildAt lookup, including the reloadImageView at the end of
        // onCreate.
        addPhotoPrintImageView();

        spinnerPhotoPrintOptions
                .setAdapter(new PhotoPrintOptionItemAdapter(this));
        // Keeps the last index whose size id matches case-insensitively, or 0 if none does; e.g.
        // ids A, B, b with "B" give 2.
        int initialSelection = 0;
        for (int i = 0; i < myPrintSizeIdArray.length; i++) {
            if (myPrintSizeIdArray[i].equalsIgnoreCase(textPhotoprintItemSizeId)) {
                initialSelection = i;
            }
        }
        // Any parse failure sets all six limits to their 4:6 defaults together.
        try {
            ratioWidth=Float.valueOf(myPrintRatioWidthArray[initialSelection]);
            ratioHeight=Float.valueOf(myPrintRatioHeightArray[initialSelection]);
            minWidth = Integer.valueOf(myPrintMinWidthArray[initialSelection]);
            minHeight = Integer.valueOf(myPrintMinHeightArray[initialSelection]);
            maxWidth = Integer.valueOf(myPrintMaxWidthArray[initialSelection]);
            maxHeight = Integer.valueOf(myPrintMaxHeightArray[initialSelection]);
        } catch (Exception ex) {
            ratioWidth=4;
            ratioHeight=6;
            minWidth = 400;
            minHeight = 600;
            maxWidth = 1200;
            maxHeight = 1800;
        }

        // A photo below the minimum for the initial size shows the 1406 alert and closes the
        // screen before any listener is set.
        if (!checkPhotoValidity(initialSelection)) {
            finish();
        } else {
            FrameLayout frameLayoutContainer=findViewById(R.id.frameLayoutContainer);
            ViewGroup.LayoutParams lp=frameLayoutContainer.getLayoutParams();
            // The button container takes its height from CommonUtils.cuBottomViewHeight.
            lp.height= CommonUtils.cuBottomViewHeight;
            frameLayoutContainer.setLayoutParams(lp);
            // Assigned before setSelection and before the listener is attached, so the spinner's
            // first onItemSelected for this same position finds nothing changed and does not
            // reload.
            iCurrentSelection = initialSelection;
            spinnerPhotoPrintOptions.setSelection(initialSelection);
            // adding button to floating fragment
            myFragmentString=CommonUtils.readFileFromAssets("PhotoPrintsOptionCropFragmentJson.json", this);
            // Labels button 3 with the size display name and button 4 with the copy count before
            // the fragment is created.
            myFragmentString=CommonUtils.updateView(myFragmentString, "Id", "3", "ButtonSymbol", "", myPrintDisplayNameArray[iCurrentSelection]);
            myFragmentString=CommonUtils.updateView(myFragmentString, "Id", "4", "ButtonSymbol", "", textPhotoprintItemCopy);
            spinnerPhotoPrintOptions.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parentView,
                        final View theSelectedItemView, final int position,
                        final long id) {
                    // Spinner changes go through the same path as the size popup menu.
                    selectRequiredSize(position);
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parentView) {

                }
            });

            spinnerPhotoPrintNoOfCopies = findViewById(R.id.spinnerNewPhotoPrintsOptionCropCopies);
            // The copies spinner has 999 rows where position p means p+1 copies; e.g. copies "3"
            // selects position 2.
            spinnerPhotoPrintNoOfCopies
                    .setAdapter(new PhotoPrintOptionNoofCopyAdapter(this, 999));
            spinnerPhotoPrintNoOfCopies.setSelection(Integer
                    .valueOf(textPhotoprintItemCopy) - 1);
            spinnerPhotoPrintNoOfCopies.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parentView,
                        final View theSelectedItemView, final int position,
                        final long id) {
                    selectRequiredCopies(position);

                }

                @Override
                public void onNothingSelected(final AdapterView<?> parentView) {

                }
            });
            // The edit text holds the copy count that Done returns; the button shows the same
            // value.
            editTextPhotoprintOptionsNoofCopies=findViewById(R.id.editTextNewPhotoPrintsOptionCropNoofCopies);
            editTextPhotoprintOptionsNoofCopies.setText(textPhotoprintItemCopy);
            buttonPhotoprintOptionsNoofCopies = findViewById(R.id.buttonNewPhotoPrintsOptionCropNoofCopies);
            buttonPhotoprintOptionsNoofCopies.setText(textPhotoprintItemCopy);

            buttonPhotoprintOptionsBack = findViewById(R.id.buttonNewPhotoPrintsOptionCropBack);
            buttonPhotoprintOptionsBack.setText(getResources().getString(R.string.commontuils_back_title));
            buttonPhotoprintOptionsBack
                    .setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Requests a garbage collection before closing; no result is set, so the
                    // caller sees a cancel.
                    System.gc();
                    finish();
                }
            });
            buttonPhotoprintOptionsDone = findViewById(R.id.buttonNewPhotoPrintsOptionCropDone);
            buttonPhotoprintOptionsDone
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Sets the result then closes; when checkPhotoValidity fails no result
                            // is set and the caller receives the default canceled result.
                            photoPrintOptionsToAviaryOrDone(false);
                            finish();
                        }
                    });

            this.switchPhotoprintOptionsApplytoAll
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            // Checking the switch asks for confirmation; unchecking shows no
                            // dialog. Done reads the switch state.
                            Switch switchControl = (Switch) buttonView;
                            if (isChecked) {
                                new AlertDialog.Builder(
                                        NewPhotoPrintOptionCrop.this)
                                        .setTitle(
                                                getResources()
                                                        .getString(
                                                                R.string.activity_photo_print_options_confirm_apply_to_all)
                                                        + "...")
                                        .setMessage(
                                                getResources()
                                                        .getString(
                                                                R.string.activity_photo_print_options_confirm_apply_to_all_message))
                                        .setPositiveButton(
                                                android.R.string.yes,
                                                new DialogInterface.OnClickListener() {
                                                    // Yes leaves the switch on; cancelling the dialog
                                                    // also leaves it on.
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {

                                                    }
                                                })
                                        .setNegativeButton(
                                                android.R.string.no,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // Unchecking calls this listener again with
                                                        // isChecked false, which shows nothing.
                                                        switchControl
                                                                .setChecked(false);
                                                    }
                                                })
                                        .setCancelable(true).create().show();
                            }
                        }

                    });

            this.buttonPhotoPrintsOptionCropPhotoEdit = findViewById(R.id.buttonNewPhotoPrintsOptionCropPhotoEdit);
            this.buttonPhotoPrintsOptionCropPhotoEdit
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Starts PhotoPrintEdit with request 9103; this screen stays open for
                            // its result.
                            photoPrintOptionsToAviaryOrDone(true);
                        }
                    });
            if (savedInstanceState == null) {
                // Don't create the fragment again if Activity is re-created
                ButtonsFragment bf = new ButtonsFragment();
                Bundle args = new Bundle();
                args.putString("fragmentString", myFragmentString);
                bf.setArguments(args);
                getFragmentManager().beginTransaction()
                        .add(R.id.frameLayoutContainer, bf).commit();
            }
            // The first load passes isFirstTime true, so a photo that already fits the ratio is
            // accepted without opening the editor.
            reloadImageView(ratioWidth,ratioHeight,this.myTextPhotoprintItemPathEdited, true);
            setOrientation();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new orientation in CommonUtils.Orientation before the lock is reapplied.
        CommonUtils.Orientation = newConfig.orientation;
        setOrientation();
    }

    void setOrientation() {
        // Locks to portrait unless landscape mode is enabled; otherwise the requested orientation
        // is left as it is.
        if (!CommonUtils.MyIsLandscapeMode)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        // Requests a garbage collection before the default back handling closes the screen.
        System.gc();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An in-place camera that was open when the screen paused is opened again.
        if (myCameraOpenAtPause) {
            myCameraOpenAtPause = false;
            // Reopens with the retained myCurrentCameraId, so the same facing camera comes back.
            callInPlaceCameraInFragment(null);
        }
    }

    @Override
    protected void onPause() {
        // The in-place camera is released while the screen is away, so other apps can open it.
        myCameraOpenAtPause = myShowCamera != null && myCameraObject != null;
        // Runs after the flag is computed, because closeInPlaceCamera clears the fields the flag
        // reads.
        closeInPlaceCamera();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_print_options, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The in-place camera sees every touch first; pinch events it consumes never reach the
        // views.
        if (onActivityTouchEvent(ev)) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Widths and heights read before layout are 0, so they are taken on the first focus and
        // never refreshed.
        if (onlyOnce) {
            myRelativeLayoutWidth = myRelativeLayoutImageFirstActivity.getWidth();
            myRelativeLayoutHeight = myRelativeLayoutImageFirstActivity.getHeight();
            onlyOnce = false;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean updateOfSelectedPhoto = false;
        // 9103 is the result from PhotoPrintEdit started by photoPrintOptionsToAviaryOrDone(true).
        // An error message is shown as is. Otherwise the returned size id and edited photo are
        // adopted only when an edited path came back non-empty.
        if (requestCode == 9103) {
            // Only an OK result with data is read; a cancel leaves the photo unchanged.
            if (data != null
                    && resultCode == Activity.RESULT_OK) {
                String sizeId = data
                        .getStringExtra("textPhotoprintItemSizeId");
                String myLastError = data
                        .getStringExtra("myLastError");
                int intPhotoprintIndex = data.getIntExtra(
                        "intPhotoprintIndex", -1);
                String textPhotoprintItemPathEdited = data
                        .getStringExtra("textPhotoprintItemPathEdited");
                // A returned error takes precedence; a negative or missing index means the editor
                // made no change.
                if (myLastError != null && !myLastError.isEmpty()) {
                    CommonUtils.showAlertDialog(this, myLastError, TAG);
                } else if (intPhotoprintIndex >= 0) {
                    updateOfSelectedPhoto = true;
                    // The returned size id is adopted, but the reload keeps ratioWidth and
                    // ratioHeight of the current selection.
                    if (!textPhotoprintItemPathEdited.isEmpty()) {
                        textPhotoprintItemSizeId = sizeId;
                        myTextPhotoprintItemPathEdited = textPhotoprintItemPathEdited;
                        reloadImageView(ratioWidth,ratioHeight, myTextPhotoprintItemPathEdited, false);
                    }
                }
            }
        }
        else if (requestCode == 103) {
            // Request 103 returns an image list; only its first image is used, and any failure, a
            // cancel included, shows toast 1401.
            Boolean bSuccess = false;
            if (resultCode == Activity.RESULT_OK) {
                ImageDataListInfo imageDataListInfo = (ImageDataListInfo) data
                        .getSerializableExtra("com.valviria.photodude.IMAGEDATA_LIST_INFO_EXTRA");
                if (imageDataListInfo.getImageCount() > 0) {
                    String imagepath = imageDataListInfo.getImageFilePath(0);
                    if (imagepath != null && !imagepath.isEmpty()) {
                        myTextPhotoprintItemPathEdited = imagepath;
                        reloadImageView(ratioWidth,ratioHeight, myTextPhotoprintItemPathEdited,false);
                        bSuccess = true;
                    }
                }
            }
            if (!bSuccess) {
                Toast.makeText(
                        this,
                        "Error - 1401 : Image / Photo selection failed, Please try again.",
                        Toast.LENGTH_LONG).show();
            }

        }
        else if (requestCode == 701) {
            // Request 701 is the gallery; the content URI is turned into a file path, and a null
            // intent does nothing.
            if (data != null) {
                Uri selectedImageUri = data.getData();
                String imagepath = CommonUtils.getPath(this, selectedImageUri);
                System.out.println("imagepath........" + imagepath);
                if (imagepath != null && !imagepath.isEmpty()) {
                    myTextPhotoprintItemPathEdited = imagepath;
                    reloadImageView(ratioWidth,ratioHeight, myTextPhotoprintItemPathEdited, false);
                } else {
                    Toast.makeText(
                            this,
                            "Error - 1402 : Image / Photo selection failed, Please try again.",
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (requestCode == 702) {
            // Request 702 is the camera chooser started from the image tap. Only an OK result with
            // a null intent is taken as a capture into myCameraImageFilePath.
            if (resultCode == Activity.RESULT_OK && data == null) {
                // The capture was written to the fixed camera path, so that path becomes the
                // current photo.
                myTextPhotoprintItemPathEdited = myCameraImageFilePath;
                reloadImageView(ratioWidth,ratioHeight, myTextPhotoprintItemPathEdited, false);
            }
        }
        else if (requestCode == 1020) {
            // Request 1020 deletes the file at the returned URI path when the result carries both
            // extras and a URI.
            if (data != null) {
                Uri mImageUri = data.getData();
                Bundle extra = data.getExtras();
                
                if (extra != null && mImageUri != null) {
                    String sourceFilePath = mImageUri.getPath();
                    CommonUtils.DeleteRecursiveFolder(new File(sourceFilePath), 
                                                      true, true);
                }
            }
        }
    }

    /**
     * Scales bm to fit the image layout by the smaller factor, e.g. layout 600x800 and image
     * 1200x1200 give 0.5 and 0.667, so 0.5 and 600x600. The layout width becomes the scaled width
     * and the vertical padding centres it: (800-600)/2 = 100. Does nothing while bm is null.
     */
    private void resetImageLayoutView() {
        if (bm != null) {
            float xScale = (float) myRelativeLayoutWidth / (float) myImageWidth;
            float yScale = (float) myRelativeLayoutHeight / (float) myImageHeight;
            float myImageViewScale = xScale;
            // Picks the smaller scale so both sides fit.
            if (!(xScale <= yScale)) {
                myImageViewScale = yScale;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(myImageViewScale, myImageViewScale);
            Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, myImageWidth,
                    myImageHeight, matrix, true);
            int imageViewWidth = resizedBitmap.getWidth();
            int imageViewHeight = resizedBitmap.getHeight();
            // The scaled bitmap is only measured and then recycled.
            if (resizedBitmap != null) {
                resizedBitmap.recycle();
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) myRelativeLayoutImageFirstActivity
                    .getLayoutParams();
            lp.width = imageViewWidth;
            lp.height = myRelativeLayoutHeight;
            myRelativeLayoutImageFirstActivity.setLayoutParams(lp);
            int padding_on_side = (lp.width - imageViewWidth) / 2;
            int padding_on_units = (lp.height - imageViewHeight) / 2;

            myRelativeLayoutImageFirstActivity.setPadding(padding_on_side,
                    padding_on_units, padding_on_side, padding_on_units);
        }
    }

    @Override
    public void LongRunningRotateBitmapComplete(boolean theIsBrowsePhoto,
            String theTargetFile, String theFilename, String theImagePath) {
        // The flag is passed as isFirstTime, so in direct mode the hint text and Save button stay
        // hidden.
        int error = setImageToScaleViewAfterSelection(theIsBrowsePhoto, theTargetFile, theFilename, theImagePath, isLoadDirectCropMode);     
        if(isLoadDirectCropMode){
            // In direct mode a 0 result treats the prepared temp file as the finished crop (row
            // 0); any error closes the screen.
            if(error==0){
                setImageAfterCroppedBitmap(theTargetFile, theFilename, 0, true);     
            }
            else{
                finish();
            }
            // Cleared so later loads open the crop editor.
            isLoadDirectCropMode=false;
        }
    }

    /**
     * Returns 0 on success, 1 when getMaxWidthHeight gives no positive size (toast 1403), and 2
     * when the file cannot be decoded, in which case the file is deleted (toast 1404). For a
     * non-browse field it only displays the file through the ImageLoader and returns 0.
     */
    int setImageToScaleViewAfterSelection(final boolean theIsBrowsePhoto,
            final String theTargetFile, final String theFilename,
            final String theImagePath, boolean isFirstTime) {
        int returnValue=0;
        
        RelativeLayout relativeLayout = myRelativeLayoutImageFirstActivity;
        ImageView imageView = (ImageView) relativeLayout
                .getChildAt(IMAGE_VIEW_FIELD_POSITION);
        ScaleImageView scaleImageView = (ScaleImageView) relativeLayout
                .getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        TextView textViewMesg = (TextView) relativeLayout
                .getChildAt(TEXT_VIEW_MSG_POSITION);
        Button btnEditCrop = (Button) relativeLayout
                .getChildAt(BTN_EDIT_CROP_POSITION);
        ImageView imageViewScaleCall = (ImageView) relativeLayout
                .getChildAt(IMAGEVIEW_SCALE_CALL_IMAGE_POSITION);
        if (theIsBrowsePhoto) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without loading pixels; a
            // non-positive width means the file could not be read as an image.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(theTargetFile, options);
            if (options.outWidth > 0) {
                int maxWidthHeight = CommonUtils.getMaxWidthHeight(theImagePath);

                if (maxWidthHeight > 0) {
                    options.inSampleSize = CommonUtils.calculateInSampleSize(
                            options, maxWidthHeight, maxWidthHeight, true);
                    // The sample size is kept as a tag on the scale view alongside the bitmap
                    // decoded with it.
                    int bitmapSampleSize = options.inSampleSize;
                    options.inJustDecodeBounds = false;

                     // Compares whether ratio and photo are both portrait (or both landscape).
                     // E.g. ratio 4:6 with a 3000x2000 photo differs, so the ratio becomes 6:4
                     // and, with a max of 300, the view becomes 300x200.
                     final boolean isSameOrientation =
                             (CommonUtils.selectedWidthRatio <=
                             CommonUtils.selectedHeightRatio) == (options.outWidth <=
                             options.outHeight);

                    if (!isSameOrientation) {
                        float selectedWidthRatio = CommonUtils.selectedHeightRatio;
                        float selectedHeightRatio = CommonUtils.selectedWidthRatio;
                        CommonUtils.selectedWidthRatio = selectedWidthRatio;
                        CommonUtils.selectedHeightRatio = selectedHeightRatio;

                        float multiplyFactor;
                        if (CommonUtils.selectedWidthRatio > CommonUtils.selectedHeightRatio)
                            multiplyFactor = CommonUtils.ImageViewMaxWidthHeight
                                    / CommonUtils.selectedWidthRatio;
                        else
                            multiplyFactor = CommonUtils.ImageViewMaxWidthHeight
                                    / CommonUtils.selectedHeightRatio;
                        CommonUtils.requiredImageViewWidthInPixel = Math
                                .round(CommonUtils.selectedWidthRatio
                                        * multiplyFactor);
                        CommonUtils.requiredImageViewHeightInPixel = Math
                                .round(CommonUtils.selectedHeightRatio
                                        * multiplyFactor);

                        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                                CommonUtils.dpsToPixal(this,
                                        CommonUtils.requiredImageViewWidthInPixel),
                                CommonUtils.dpsToPixal(this,
                                        CommonUtils.requiredImageViewHeightInPixel));
                        imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
                                RelativeLayout.TRUE);
                        // Same 40 dp top margin as the other image views so they overlap exactly.
                        imageLayoutParams.setMargins(0,
                                CommonUtils.dpsToPixal(this, 40), 0, 0);

                        imageView.setLayoutParams(imageLayoutParams);
                        scaleImageView.setLayoutParams(imageLayoutParams);
                    }

                    final Bitmap bitmap = BitmapFactory.decodeFile(theTargetFile,
                            options);
                    Log.v("bitmap",
                            bitmap.getWidth() + " " + bitmap.getHeight());

                    scaleImageView.setImageBitmap(bitmap);
                    // The plain tag is the file name that saveClicked uses to find the source
                    // file.
                    scaleImageView.setTag(theFilename);
                    scaleImageView.setTag(R.string.tag_scale_imageview_bitmap_samplesize, bitmapSampleSize);
                    mySelectedImagePath = theImagePath;
                    imageView.setVisibility(View.INVISIBLE);
                    scaleImageView.setVisibility(View.VISIBLE);
                    // Mode "false" puts the edit button in Save mode, so its click calls
                    // saveClicked.
                    btnEditCrop.setTag(R.string.tag_edit_crop_button_mode, "false");
                    btnEditCrop.setText("Save");
                    setEditCropButton(false, btnEditCrop, null, imageView);
                    imageViewScaleCall.setVisibility(View.INVISIBLE);
                    textViewMesg.setVisibility(View.VISIBLE);
                    // Locks scrolling and hides the size and copy controls so pans and pinches act
                    // on the image.
                    setScrolling(false);
                    if (isFirstTime){
                        textViewMesg.setVisibility(View.INVISIBLE);
                        btnEditCrop.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        textViewMesg.setVisibility(View.VISIBLE);
                    }
                    // The fragment switches to the crop-editing buttons.
                    // setImageAfterCroppedBitmap switches it back using myFragmentString. The
                    // fragment must already sit in frameLayoutContainer.
                    String fragmentString = CommonUtils.readFileFromAssets("OptionCropFragmentJson.json", this);
                    // A missing asset leaves the current buttons in place.
                    if (fragmentString != null) {
                        ButtonsFragment fragment = (ButtonsFragment) getFragmentManager().findFragmentById(R.id.frameLayoutContainer);
                        fragment.initializeFragment(fragmentString);
                    }
                } else {
                    Toast.makeText(
                            this,
                            "1403 - Error : Can not select Image / Photo for editing, Please try with another Image / Photo.",
                            Toast.LENGTH_LONG).show();
                    returnValue=1;
                }
            } else {
                // An unreadable file is removed from disk before the error is shown.
                CommonUtils.DeleteRecursiveFolder(
                        new File(theTargetFile), true, true);
                Toast.makeText(
                        this,
                        "1404 - Error : Image / Photo selection failed, Please try again.",
                        Toast.LENGTH_LONG).show();
                returnValue=2;
            }
        } else {
            // Non-browse fields show the file directly, with its cache entry cleared so the new
            // contents appear.
            imageView.setTag(theFilename);
            imageLoader.clearSingleFile(theTargetFile);
            imageLoader.DisplayImage(theTargetFile, imageView);
        }
        return returnValue;
    }

    @Override
    public void LongRunningCroppedBitmapComplete(String theSourceFile, String theTargetFile,
            String theFilename, int theCurrentRow, boolean theSuccess) {
        // On failure nothing changes and the screen stays in Save mode.
        if(theSuccess){
           // Remembered so Done copies the cropped file rather than the uncropped photo.
           myUpdatedFilePath = theTargetFile;
            setImageAfterCroppedBitmap(theTargetFile, theFilename, theCurrentRow, theSuccess);
        }
    }

    private void photoPrintOptionsToAviaryOrDone(final boolean isAviary) {
        // True hands the photo to PhotoPrintEdit; false builds the result intent for the calling
        // screen without closing.
        if (isAviary) {
            Intent newintent =
                    new Intent(this,
                    PhotoPrintEdit.class);
            newintent.putExtra("PhotoPrintId", textPhotoprintItemId);
            // Crop values are sent as decimal strings: the origin from the extras and the size
            // computed by reloadImageView.
            newintent.putExtra("textPhotoprintOptionsCropPosX", String.format("%d", this.myCropPosX));
            newintent.putExtra("textPhotoprintOptionsCropPosY", String.format("%d", this.myCropPosY));
            newintent.putExtra("textPhotoprintOptionsCropWidth", String.format("%d", this.myCropW));
            newintent.putExtra("textPhotoprintOptionsCropHeight", String.format("%d", this.myCropH));
            newintent.putExtra("textPhotoprintItemSizeId", textPhotoprintItemSizeId);
            newintent.putExtra("textPhotoprintItemSize", textPhotoprintItemSize);

            newintent.putExtra("textPhotoprintItemDisplayName", textPhotoprintItemDisplayName);
            // The size limits are sent as strings under the print* keys.
            newintent.putExtra("printWidth", "" + this.maxWidth);
            newintent.putExtra("printHeight", "" + this.maxHeight);
            newintent.putExtra("printMinWidth", "" + this.minWidth);
            newintent.putExtra("printMinHeight", "" + this.minHeight);
            newintent.putExtra("printRatioWidth", "" + this.ratioWidth);
            newintent.putExtra("printRatioHeight", "" + this.ratioHeight);
            newintent.putExtra("intPhotoprintIndex", intPhotoprintIndex);
            newintent.putExtra("textViewPhotoprintItemPath", myTextPhotoprintItemPathEdited);
            newintent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
            // The answer arrives in onActivityResult under 9103.
            startActivityForResult(newintent, 9103);
        } else {
            // The photo must still pass the minimum size of the current selection; if it fails, no
            // result is set.
            if (checkPhotoValidity(iCurrentSelection)) {
                Intent data = new Intent();
                data.putExtra("textPhotoprintItemSizeId", textPhotoprintItemSizeId);
                data.putExtra("textPhotoprintOptionsCropPosX", String.format("%d", this.myCropPosX));
                data.putExtra("textPhotoprintOptionsCropPosY", String.format("%d", this.myCropPosY));
                data.putExtra("textPhotoprintOptionsCropWidth", String.format("%d", this.myCropW));
                data.putExtra("textPhotoprintOptionsCropHeight", String.format("%d", this.myCropH));
                data.putExtra("textPhotoprintOptionsMinWidth", String.format("%d", this.minWidth));
                data.putExtra("textPhotoprintOptionsMinHeight", String.format("%d", this.minHeight));
                // The copy count is returned as the edit text's raw string.
                EditText editTextPhotoprintOptionsNoofCopies= findViewById(R.id.editTextNewPhotoPrintsOptionCropNoofCopies);
                String textPhotoprintOptionsNoofCopies = editTextPhotoprintOptionsNoofCopies.getText().toString();
                data.putExtra("textPhotoprintOptionsNoofCopies", textPhotoprintOptionsNoofCopies);

                Switch switchPhotoprintOptionsApplytoAll = findViewById(R.id.switchNewPhotoPrintsOptionCropApplytoAll);
                boolean photoprintOptionsApplytoAll = switchPhotoprintOptionsApplytoAll.isChecked();
                data.putExtra("photoprintOptionsApplytoAll", photoprintOptionsApplytoAll);

                // Falls back to the current photo when the last cropped file is not on disk.
                File updatedFile = new File(myUpdatedFilePath);
                if(!updatedFile.exists()){
                    myUpdatedFilePath = myTextPhotoprintItemPathEdited;
                }

                File source = new File(myUpdatedFilePath);
                // Destination is InputImage/<type>/<item id>.<ext>, e.g. type PhotoPrint, id 17
                // and ext jpg give .../InputImage/PhotoPrint/17.jpg.
                String ext = MimeTypeMap.getFileExtensionFromUrl(myUpdatedFilePath);
                String targetFilePath = Environment.getExternalStorageDirectory().toString()
                        + "/" + CommonUtils.AppFolderName + "/InputImage/"
                        + mySelectedType + "/" + textPhotoprintItemId + "." + ext;
                try {
                    CommonUtils.copyDirectoryOrFile(source,
                            new File(targetFilePath));

                    // An empty edited path tells the caller the photo still lives at its original
                    // path.
                    if (!targetFilePath.equals(textPhotoprintItemPath))
                        data.putExtra("textPhotoprintItemPathEdited", targetFilePath);
                    else
                        data.putExtra("textPhotoprintItemPathEdited", "");

                    data.putExtra("intPhotoprintIndex", intPhotoprintIndex);
                    setResult(Activity.RESULT_OK, data);
                } catch (IOException e) {
                    // A failed copy returns RESULT_CANCELED with the partly filled data and shows
                    // a toast.
                    e.printStackTrace();
                    Toast.makeText(this, "Error: Unable to write modified photo file.",
                            Toast.LENGTH_LONG).show();
                    setResult(Activity.RESULT_CANCELED, data);
                }
            }
        }
    }

    private void rePositionImageView() {

    }

    /**
     * Returns whether the current photo meets the minimum size at the given index; the limits are
     * read again from the arrays, and a parse failure leaves 0 and 0. A rejection shows alert 1406
     * naming the photo and size and moves the spinner back to iCurrentSelection.
     */
    private boolean checkPhotoValidity(int position) {
        boolean bContinue = false;
        int minWidth = 0;
        int minHeight = 0;

        try {
            minWidth = Integer.parseInt(myPrintMinWidthArray[position]);
            minHeight = Integer.parseInt(myPrintMinHeightArray[position]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!comUtils.isMinValidQualityPhoto(minWidth, minHeight,
                myTextPhotoprintItemPathEdited)) {
            CommonUtils
                    .showAlertDialog(
                            this,
                            String.format(
                                    "1406 - Error : The Photo '%s' can not be used for printing in '%s' size, as it is smaller than accepted printable size.",
                                    myTextPhotoprintItemPathEdited,
                                    myPrintSizeArray[position]), TAG);
            spinnerPhotoPrintOptions.setSelection(iCurrentSelection, false);
        } else {
            bContinue = true;
        }
        return bContinue;
    }

    @Override
    public void FragmentButtonClickOneComplete(String theFragmentJson,
            String theId, View v) {
        // Button one rotates the crop frame when its view_click tag is "croprotate"; otherwise it
        // opens the crop editor.
        if(v.getTag(R.string.view_click)!=null && v.getTag(R.string.view_click).toString().equals("croprotate"))
        {
           cropRotateClicked();
        }
        else
        {
            cropClicked();
        }
    }

    @Override
    public void FragmentButtonClickTwoComplete(String theFragmentJson,
            String theId, View v) {
        // Button two rotates the photo for "photorotate"; otherwise it runs advanceClicked.
        if(v.getTag(R.string.view_click)!=null && v.getTag(R.string.view_click).toString().equals("photorotate"))
        {
            photoRotateClicked();
        }
        else
        {
            advanceClicked();
        }
    }

    @Override
    public void FragmentButtonClickThreeComplete(String theFragmentJson,
            String theId, View v) {
        // Button three opens the print size menu.
        onPopupSizeClick(v, theFragmentJson, theId);
    }

    @Override
    public void FragmentButtonClickFourComplete(String theFragmentJson,
            String theId, View v) {
        // Button four opens the copy count menu.
        onPopupCopiesClick(v, theFragmentJson, theId);
    }

    @Override
    public void FragmentButtonClickFiveComplete(String theFragmentJson,
            String theId, View v) {
        // Button five saves the crop for "save"; otherwise it sets the result and closes.
        if(v.getTag(R.string.view_click)!=null && v.getTag(R.string.view_click).toString().equals("save"))
        {
            saveClicked();
        }
        else
        {
            photoPrintOptionsToAviaryOrDone(false);
            finish();
        }
    }

    /**
     * Creates the 13 children of the image layout (browse image, camera frame and buttons, hint,
     * scale view, edit and info buttons, viewing squares, message and caption) and adds each at
     * its index constant.
     */
    void addPhotoPrintImageView() {
        TextView textViewFieldCaption = new TextView(this);
        textViewFieldCaption.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                CommonUtils.dpsToPixal(this, 40)));
        textViewFieldCaption.setText("Photo:");
        textViewFieldCaption.setGravity(Gravity.CENTER_VERTICAL);
        textViewFieldCaption.setTextSize(18);
        textViewFieldCaption.setTextColor(getResources().getColor(R.color.edit_save_button_color));
        textViewFieldCaption.setVisibility(View.INVISIBLE);
        final ImageView imageViewField = new ImageView(this);
        // The numeric ids let RelativeLayout rules such as BELOW and LEFT_OF refer to these views,
        // so they must stay unique within the layout.
        int imageViewFieldId = Integer.parseInt("10");
        imageViewField.setId(imageViewFieldId);
        final ScaleImageView scaleImageViewField = new ScaleImageView(this);
        final Button btnEditCrop = new Button(this);
        int btnEditCropId = Integer.parseInt("20");
        btnEditCrop.setId(btnEditCropId);
        final ImageView imageViewScaleCall = new ImageView(this);
        int imageViewScaleCallId = Integer.parseInt("21");
        imageViewScaleCall.setId(imageViewScaleCallId);
        imageViewScaleCall.setTag(R.string.tag_edit_crop_button_mode, "true");
        imageViewScaleCall.setTag("0");
        imageViewScaleCall.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.rounded_transparent_rect));
        imageViewScaleCall.setImageResource(R.drawable.scaleimage);
        imageViewScaleCall.setVisibility(View.INVISIBLE);
        Button buttonInfo = new Button(this);
        int buttonInfoId = Integer.parseInt("22");
        buttonInfo.setId(buttonInfoId);
        buttonInfo.setTag(R.string.tag_edit_crop_button_mode, "true");
        buttonInfo.setTag("0");
        buttonInfo.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.rounded_transparent_rect));
        buttonInfo.setText("i");
        buttonInfo.setVisibility(View.INVISIBLE);
        
        // The edit button starts hidden for row 0.
        setScaleImageViewAndEditCropButton(btnEditCrop, scaleImageViewField, 0, "Browse-Photo");
        imageViewField.setImageResource(R.drawable.browse_photo);
        imageViewField.setEnabled(true);
        imageViewField.setPadding(2, 2, 2, 2);
        imageViewField.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.rounded_dialog));
        // cropClicked, advanceClicked, setDetailsImageOfField and LongRunningPhotoRotate compare
        // this tag with "Browse-Photo" to choose their path.
        imageViewField.setTag(R.string.tag_browse_type, "Browse-Photo");
        // Deleting any old capture keeps a stale file from being loaded as a new photo.
        myCameraImageFilePath = root_sd + "/" + CommonUtils.AppFolderName
                + "/Temp/Crop/"+ mySelectedType + ".jpg";
        try{
            new File(myCameraImageFilePath).delete();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // The scale call icon opens the crop editor like button one.
        imageViewScaleCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cropClicked();
            }
        });
        imageViewField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only acts in edit mode; it scrolls to the bottom of the image area and
                // makes sure Temp/Crop exists before starting a photo source.
                if (editMode) {
                    int scrollTo=myRelativeLayoutImageFirstActivity.getBottom();
                    myScrollViewPhotoPrintOptionCropPic.scrollTo(0, scrollTo);
                    try {
                        String pathInTempFolder =Environment.getExternalStorageDirectory().toString() 
                                + "/"  + CommonUtils.AppFolderName + "/Temp";
                        // createExDirectory returns an empty string when the folder cannot be
                        // created, which leads to alert 1408.
                        String result = CommonUtils.createExDirectory("Crop", NewPhotoPrintOptionCrop.this, pathInTempFolder);
                        if (!result.isEmpty()) {
                            File cameraPhotoFile = new File(myCameraImageFilePath);
                            if (cameraPhotoFile == null) {
                                Toast.makeText(NewPhotoPrintOptionCrop.this,
                                        "1407 - Error : While getting the storage name file for camera ... ",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Uri CameraFileUri = Uri.fromFile(cameraPhotoFile);
                                // PhotoSource entry 1 opens the gallery and entry 2 the camera
                                // with request 801; otherwise a chooser is shown whose camera
                                // request is 702 when the camera type is "Default" and 801
                                // otherwise.
                                if (photoSource.equals(CommonUtils.PhotoSource
                                        .get(1).toString())) {
                                    CommonUtils.callToGallery(NewPhotoPrintOptionCrop.this);
                                } else if (photoSource
                                        .equals(CommonUtils.PhotoSource.get(2)
                                                .toString())) {
                                    CommonUtils
                                            .callToCamera(
                                                    NewPhotoPrintOptionCrop.this,
                                                    CameraFileUri,
                                                    801);
                                } else {
                                    myEditCropButton = (Button) myRelativeLayoutImageFirstActivity
                                            .getChildAt(BTN_EDIT_CROP_POSITION);
                                    if (CommonUtils.SelectedCameraType.equals("Default")) {
                                        CommonUtils
                                                .getServiceAlertDialogSingleImage(
                                                        NewPhotoPrintOptionCrop.this,
                                                        CameraFileUri,
                                                        702,
                                                        comUtils.mySendAnyWhereFolderPath);
                                    } else {
                                        CommonUtils
                                        .getServiceAlertDialogSingleImage(
                                                NewPhotoPrintOptionCrop.this,
                                                CameraFileUri,
                                                801,
                                                comUtils.mySendAnyWhereFolderPath);
                                    }
                                }
                            }
                        } else {
                            final String theMessage = "1408 - Error : Due to unexpected error, unable to create folder. Please try restarting app or device.";
                            CommonUtils.showAlertDialogWithFinishActivity(
                                    NewPhotoPrintOptionCrop.this, theMessage, CommonUtils.ALERT_TITLE, false,
                                    -5, null);                        
                            }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(NewPhotoPrintOptionCrop.this,
                                "1409 - Error : While getting unique file name. ",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        final FrameLayout frameLayoutField = new FrameLayout(this);
        int frameLayoutId = Integer.parseInt("11");
        frameLayoutField.setId(frameLayoutId);

        // The camera frame starts as a 300 dp square; callInPlaceCameraInFragment resizes it to
        // the preview's aspect.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                CommonUtils.dpsToPixal(this, 300),
                CommonUtils.dpsToPixal(this, 300));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.setMargins(0, CommonUtils.dpsToPixal(this, 40), 0, 0);
        frameLayoutField.setLayoutParams(lp);
        frameLayoutField.setVisibility(View.INVISIBLE);
        final ImageView ImageButtonCameraSnap = new ImageView(this);
        int ImageButtonCameraSnapId = Integer.parseInt("12");
        ImageButtonCameraSnap.setId(ImageButtonCameraSnapId);
        ImageButtonCameraSnap
                .setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        final ImageView ImageButtonCameraChange = new ImageView(this);
        int ImageButtonCameraChangeId = Integer.parseInt("13");
        ImageButtonCameraChange.setId(ImageButtonCameraChangeId);
        ImageButtonCameraChange
                .setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        ImageButtonCameraSnap.setImageResource(R.drawable.camera);
        ImageButtonCameraChange.setImageResource(R.drawable.switchcamera);

        // Snap and change buttons are 75 pixels square, pinned to the bottom and aligned with the
        // frame's left and right edges.
        RelativeLayout.LayoutParams lpCameraSnapBtn = new RelativeLayout.LayoutParams(
                75, 75);
        lpCameraSnapBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                RelativeLayout.TRUE);
        lpCameraSnapBtn.addRule(RelativeLayout.ALIGN_LEFT,
                frameLayoutField.getId());

        RelativeLayout.LayoutParams lpCameraImageBtn = new RelativeLayout.LayoutParams(
                75, 75);
        lpCameraImageBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                RelativeLayout.TRUE);
        lpCameraImageBtn.addRule(RelativeLayout.ALIGN_RIGHT,
                frameLayoutField.getId());

        ImageButtonCameraChange.setLayoutParams(lpCameraImageBtn);
        ImageButtonCameraSnap.setLayoutParams(lpCameraSnapBtn);
        ImageButtonCameraSnap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Captures only while a camera is open; the JPEG goes to capturedIt.
                if (myCameraObject != null) {
                    myCameraObject.takePicture(null, null, capturedIt);
                }
            }
        });

        ImageButtonCameraChange.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The old preview and camera are released before switching, because a camera can
                // only be opened once.
                frameLayoutField.removeView(myShowCamera);
                clearCamera(frameLayoutField);
                // Switch the current camera id
                if (myCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    myCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                } else {
                    myCurrentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                }

                callInPlaceCameraInFragment(null);
            }
        });

        ImageButtonCameraSnap.setVisibility(View.INVISIBLE);
        ImageButtonCameraChange.setVisibility(View.INVISIBLE);
        
        //adding text view
        final TextView textViewField = new TextView(this);
        // These params are replaced below by the shared image params.
        textViewField.setLayoutParams(new LinearLayout.LayoutParams(
                CommonUtils.dpsToPixal(this, 300),
                CommonUtils.dpsToPixal(this, 300)));
        textViewField.setText("Tap to select photo");
        textViewField.setEnabled(false);
        textViewField.setGravity(Gravity.CENTER_HORIZONTAL);

        // One params object is shared by the browse image, scale view and hint so they overlap;
        // reloadImageView later replaces it with a ratio-sized one.
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                CommonUtils.dpsToPixal(this, 300),
                CommonUtils.dpsToPixal(this, 300));
        imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
                RelativeLayout.TRUE);
        imageLayoutParams.setMargins(0, CommonUtils.dpsToPixal(this, 40), 0, 0);
        imageViewField.setLayoutParams(imageLayoutParams);
        scaleImageViewField.setLayoutParams(imageLayoutParams);
        scaleImageViewField.setVisibility(View.INVISIBLE);
        textViewField.setLayoutParams(imageLayoutParams);
        textViewField.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                CommonUtils.dpsToPixal(this, 40));
        bottomLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Rules below imageViewField rely on the id set earlier.
        bottomLayoutParams.addRule(RelativeLayout.BELOW, imageViewField.getId());
        bottomLayoutParams.setMargins(0, 10, 0, 0);
        buttonInfo.setLayoutParams(bottomLayoutParams);

        // The edit button starts to the right of the info button.
        setEditCropButton(true, btnEditCrop, buttonInfo, imageViewField);

        RelativeLayout.LayoutParams imageViewScaleCallLayoutParams = new RelativeLayout.LayoutParams(
                180, CommonUtils.dpsToPixal(this, 40));
        imageViewScaleCallLayoutParams.addRule(RelativeLayout.LEFT_OF,
                buttonInfo.getId());
        imageViewScaleCallLayoutParams.addRule(RelativeLayout.BELOW,
                imageViewField.getId());
        imageViewScaleCallLayoutParams.setMargins(0, 10, 0, 0);
        imageViewScaleCall
                .setLayoutParams(imageViewScaleCallLayoutParams);

        // The viewing square and face guide are overlays drawn over the camera preview.
        final View viewSquare = new View(this);
        int viewSquareId = Integer.parseInt("15");
        viewSquare.setId(viewSquareId);
        viewSquare.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.square_crop_transparent_rect));
        final View viewSquareFaceDetection = new View(this);
        int viewSquareFaceDetectionId = Integer.parseInt("151");
        viewSquareFaceDetection.setId(viewSquareFaceDetectionId);
        viewSquareFaceDetection.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.square_crop_facedetection));

        final TextView textViewMsg = new TextView(this);
        textViewMsg
                .setText("Use Pinch/zoom, Pan or double tap to adjust the contact 'face' on Photo. Tap on 'Save' button to set the modified Photo.");
        textViewMsg
                .setTextColor(getResources().getColor(R.color.activity_toolbar_color));
        textViewMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams textViewMsgLayoutParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewMsgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewMsgLayoutParams.addRule(RelativeLayout.BELOW, btnEditCrop.getId());
        textViewMsg.setLayoutParams(textViewMsgLayoutParams);
        // The crop instructions stay gone until the editor opens.
        textViewMsg.setVisibility(View.GONE);

        // Insertion order must match the index constants, since each addView index is the current
        // end of the child list.
        myRelativeLayoutImageFirstActivity.addView(imageViewField, IMAGE_VIEW_FIELD_POSITION);
        myRelativeLayoutImageFirstActivity.addView(frameLayoutField, FRAME_LAYOUT_FIELD_POSITION);
        myRelativeLayoutImageFirstActivity.addView(ImageButtonCameraSnap, IMAGE_BUTTON_CAMERA_SNAP_POSITION);
        myRelativeLayoutImageFirstActivity.addView(ImageButtonCameraChange, IMAGE_BUTTON_CAMERA_CHANGE_POSITION);
        myRelativeLayoutImageFirstActivity.addView(textViewField, TEXT_VIEW_FIELD_POSITION);
        myRelativeLayoutImageFirstActivity.addView(scaleImageViewField, SCALE_IMAGE_VIEW_FIELD_POSITION);
        myRelativeLayoutImageFirstActivity.addView(imageViewScaleCall, IMAGEVIEW_SCALE_CALL_IMAGE_POSITION);
        myRelativeLayoutImageFirstActivity.addView(buttonInfo, BTN_INFO_POSITION);
        myRelativeLayoutImageFirstActivity.addView(btnEditCrop, BTN_EDIT_CROP_POSITION);
        myRelativeLayoutImageFirstActivity.addView(viewSquare, VIEW_SQUARE_POSITION);
        myRelativeLayoutImageFirstActivity.addView(viewSquareFaceDetection, VIEW_SQUARE_FACE_DETECTION);
        myRelativeLayoutImageFirstActivity.addView(textViewMsg, TEXT_VIEW_MSG_POSITION);
        myRelativeLayoutImageFirstActivity.addView(textViewFieldCaption, TEXT_VIEW_CAPTION_POSITION);
    }

    
    /**
     * Resolves the photo as InputImage/<type>/<tag>, preferring Temp/Crop/<tag> when it exists,
     * e.g. tag "PhotoPrint.jpg". For a Browse-Photo field it reruns setDetailsImageOfField, which
     * reopens the crop editor; with no tag it shows toast 1410.
     */
    private void cropClicked() {
        RelativeLayout relativeLayout = myRelativeLayoutImageFirstActivity;
        ImageView imageView = (ImageView) relativeLayout
                .getChildAt(IMAGE_VIEW_FIELD_POSITION);
        if(imageView.getTag()!=null && !imageView.getTag().toString().isEmpty()){
            String targetFilePath = root_sd + "/" + CommonUtils.AppFolderName
                    + "/InputImage/"+ mySelectedType + "/" + imageView.getTag().toString();
            String tempImageFilePath = root_sd + "/" + CommonUtils.AppFolderName
                    + "/Temp/Crop/" + imageView.getTag().toString();
            File tempImageFile = new File(tempImageFilePath);
            if(tempImageFile.exists()){
                targetFilePath=tempImageFilePath;
            }
            if (imageView.getTag(R.string.tag_browse_type).equals("Browse-Photo")) {
                if (targetFilePath != null) {
                    setDetailsImageOfField(targetFilePath);
                }
            }
        }
        else
        {
            Toast.makeText(this, "1410 - Error : Cannot find photo to edit.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Styles the scale view and sets up the edit button; the plain tag holds the row index and the
     * mode tag "true" means Edit.
     */
    void setScaleImageViewAndEditCropButton(Button theBtnEditCrop, ScaleImageView theScaleImageViewField, final int theRowIndex, String theInputType) {
        theScaleImageViewField.setEnabled(true);
        theScaleImageViewField.setPadding(2, 2, 2, 2);
        theScaleImageViewField.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.rounded_dialog));
        theBtnEditCrop.setText("Edit");
        theBtnEditCrop.setTextColor(getResources().getColor(R.color.edit_save_button_color));
        theBtnEditCrop.setVisibility(View.INVISIBLE);
        theBtnEditCrop.setTag(R.string.tag_edit_crop_button_mode, "true");
        theBtnEditCrop.setTag(""+theRowIndex);
        theBtnEditCrop.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.rounded_transparent_rect));
        theBtnEditCrop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tag that does not parse leaves -1 and shows toast 1411.
                int currentRow = -1;
                try {
                    currentRow = Integer.parseInt(v.getTag().toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (currentRow >= 0) {
                    // Mode "false" means the button shows Save; any other mode opens the editor.
                    if (v.getTag(R.string.tag_edit_crop_button_mode).equals("false")) {
                        saveClicked();
                    } else {
                        advanceClicked();
                    }
                }
                else
                {
                    Toast.makeText(NewPhotoPrintOptionCrop.this, "1411 - Error : Unable to find element, please try restarting application.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    
    /**
     * Uses the same path lookup as cropClicked. For a Browse-Photo field it only reserves a new
     * output file name and records the image path, showing dialog 7024 when no name can be made;
     * other fields decode the file and open the crop editor.
     */
    private void advanceClicked() {
        RelativeLayout relativeLayout = myRelativeLayoutImageFirstActivity;
        ImageView imageView = (ImageView) relativeLayout
                .getChildAt(IMAGE_VIEW_FIELD_POSITION);
        ScaleImageView scaleImageView = (ScaleImageView) relativeLayout
                .getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        TextView textViewMesg = (TextView) relativeLayout
                .getChildAt(TEXT_VIEW_MSG_POSITION);
        Button btnEditCrop = (Button) relativeLayout
                .getChildAt(BTN_EDIT_CROP_POSITION);
        ImageView imageViewScaleCall = (ImageView) relativeLayout
                .getChildAt(IMAGEVIEW_SCALE_CALL_IMAGE_POSITION);
        if(imageView.getTag()!=null && !imageView.getTag().toString().isEmpty()){
            String targetFilePath = root_sd + "/" + CommonUtils.AppFolderName
                    + "/InputImage/"+ mySelectedType + "/" + imageView.getTag().toString();
            String tempImageFilePath = root_sd + "/" + CommonUtils.AppFolderName
                    + "/Temp/Crop/" + imageView.getTag().toString();
            File tempImageFile = new File(tempImageFilePath);
            if(tempImageFile.exists()){
                targetFilePath=tempImageFilePath;
            }
            if (imageView.getTag(R.string.tag_browse_type).equals("Browse-Photo")) {
                if (targetFilePath != null) {
                    final File file = getNextFileName();
                    if (file != null) {
                        myOutputFilePath = file.getAbsolutePath();
                        mySelectedImagePath = targetFilePath;
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle(android.R.string.dialog_alert_title)
                                .setMessage(
                                        "7024 - Error : Failed to create a new File for Aviary usage.")
                                .show();
                    }
                }
            } else {
                // Same bounds-then-sampled decode as setImageToScaleViewAfterSelection.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(targetFilePath, options);
                if (options.outWidth > 0) {

                    int maxWidthHeight = CommonUtils.getMaxWidthHeight(targetFilePath);

                    options.inSampleSize = CommonUtils.calculateInSampleSize(
                            options, maxWidthHeight, maxWidthHeight, true);
                    options.inJustDecodeBounds = false;

                    final Bitmap bitmap = BitmapFactory.decodeFile(
                            targetFilePath, options);
                    Log.v("bitmap",
                            bitmap.getWidth() + " " + bitmap.getHeight());

                    scaleImageView.setImageBitmap(bitmap);
                    String filename = new File(targetFilePath).getName();
                    scaleImageView.setTag(filename);
                    btnEditCrop.setText("Save");
                    setEditCropButton(false, btnEditCrop, null, imageView);
                    imageView.setVisibility(View.INVISIBLE);
                    textViewMesg.setVisibility(View.VISIBLE);
                    scaleImageView.setVisibility(View.VISIBLE);
                    setScrolling(false);
                    btnEditCrop.setTag(R.string.tag_edit_crop_button_mode, "false");
                } else {
                    Toast.makeText(
                            this,
                            "1412 - Error : Image / Photo selection failed, Please try again.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            Toast.makeText(this, "1413 - Error : Cannot find photo to edit.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Crops the photo shown in the scale view: the source is named by the scale view's tag,
     * preferring the Temp/Crop copy, and the output is Temp/Crop/<type>.<ext>.
     * LongRunningCroppedBitmap does the work with the minimum size, and its result arrives in
     * LongRunningCroppedBitmapComplete.
     */
    private void saveClicked() {
        RelativeLayout relativeLayout = myRelativeLayoutImageFirstActivity;
        ImageView imageView = (ImageView) relativeLayout
                .getChildAt(IMAGE_VIEW_FIELD_POSITION);
        ScaleImageView scaleImageView = (ScaleImageView) relativeLayout
                .getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        TextView textViewMesg = (TextView) relativeLayout
                .getChildAt(TEXT_VIEW_MSG_POSITION);
        Button btnEditCrop = (Button) relativeLayout
                .getChildAt(BTN_EDIT_CROP_POSITION);
        Button buttonInfo = (Button) relativeLayout
                .getChildAt(BTN_INFO_POSITION);
        ImageView imageViewScaleCall = (ImageView) relativeLayout
                .getChildAt(IMAGEVIEW_SCALE_CALL_IMAGE_POSITION);
        
        String sourceFile = root_sd + "/" + CommonUtils.AppFolderName
                + "/InputImage/"+ mySelectedType + "/" + scaleImageView.getTag().toString();
        String tempImageSourceFilePath = root_sd + "/" + CommonUtils.AppFolderName
                + "/Temp/Crop/" + scaleImageView.getTag().toString();
        File tempImageSourceFile = new File(tempImageSourceFilePath);
        if(tempImageSourceFile.exists())
        {
            sourceFile=tempImageSourceFilePath;
        }
        try{
            // The output extension comes from mySelectedImagePath, which
            // setImageToScaleViewAfterSelection set.
            String ext = MimeTypeMap.getFileExtensionFromUrl(mySelectedImagePath);
            String filename = mySelectedType + "." + ext;
            String pathInTempFolder =Environment.getExternalStorageDirectory().toString() 
                                + "/"  + CommonUtils.AppFolderName + "/Temp";
            // An empty folder path means Temp/Crop could not be created, which leads to toast
            // 1414.
            String cropFolderPath=CommonUtils.createExDirectory("Crop", this, pathInTempFolder);
            if (!cropFolderPath.isEmpty()) {
            String targetFile = root_sd + "/" + CommonUtils.AppFolderName
                + "/Temp/Crop/" + filename;
            new LongRunningCroppedBitmap(this, "Please wait...", sourceFile,
                    0, "Browse-Photo", scaleImageView,
                    targetFile, filename, 0, minWidth, minHeight).execute();
        }
            else{
                Toast.makeText(this, "1414 - Error : Due to unexpected error, unable to create folder. Please try restarting app or device.",
                        Toast.LENGTH_LONG).show();
            }
        }
        catch(Exception ex)
        {
            // Any exception puts the screen back in Edit mode with scrolling on.
            ex.printStackTrace();
            btnEditCrop.setTag(R.string.tag_edit_crop_button_mode, "true");
            btnEditCrop.setText("Edit");
            setEditCropButton(true, btnEditCrop, buttonInfo, imageView);
            textViewMesg.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            scaleImageView.setVisibility(View.INVISIBLE);
            imageViewScaleCall.setVisibility(View.INVISIBLE);
            setScrolling(true);
        }
    }


    /**
     * False locks the scroll view and hides the size, copies, price and switch controls; true only
     * unlocks scrolling and leaves those controls as they are.
     */
    void setScrolling(boolean theScrollable){
        LockableScrollView myScrollViewPhotoPrintOptionCropPic = findViewById(R.id.scrollViewPhotoPrintOptionCropPic);
        myScrollViewPhotoPrintOptionCropPic.setScrollingEnabled(theScrollable);
        if(!theScrollable){
            this.textViewPhotoprintOptionsPrice.setVisibility(View.GONE);
            this.spinnerPhotoPrintOptions.setVisibility(View.GONE);
            this.spinnerPhotoPrintNoOfCopies.setVisibility(View.GONE);
            this.textViewPhotoPrintsOptionsSize.setVisibility(View.GONE);
            this.textViewNewPhotoPrintsOptionCropNoOfCopies.setVisibility(View.GONE);
            this.imageView2.setVisibility(View.GONE);
            this.imageViewKhazanaAdd.setVisibility(View.GONE);
            this.switchPhotoprintOptionsApplytoAll.setVisibility(View.GONE);
        }
    }
    
    /**
     * The image layout children are cached in fields. Those fields being non-null, together with
     * myShowCamera and myCameraObject, is what marks the in-place camera as open for
     * onActivityTouchEvent and closeInPlaceCamera. If the camera cannot be opened, nothing is
     * shown.
     */
    public void callInPlaceCameraInFragment(Uri theCameraFileUri) {

        // Each child is cached in a field so the touch handler and close routine can reach them
        // without lookups.
        RelativeLayout relativeLayout = myRelativeLayoutImageFirstActivity;
        myCurrentPhotoImage = (ImageView) relativeLayout
                .getChildAt(IMAGE_VIEW_FIELD_POSITION);
        myCurrentCameraFrameLayout = (FrameLayout) relativeLayout
                .getChildAt(FRAME_LAYOUT_FIELD_POSITION);
        myCurrentCameraSnapButton = (ImageView) relativeLayout
                .getChildAt(IMAGE_BUTTON_CAMERA_SNAP_POSITION);
        myCurrentCameraChangeButton = (ImageView) relativeLayout
                .getChildAt(IMAGE_BUTTON_CAMERA_CHANGE_POSITION);
        myImageViewScaleCall = (ImageView) relativeLayout
                .getChildAt(IMAGEVIEW_SCALE_CALL_IMAGE_POSITION);
        myCurrentPhotoImageTextHint = (TextView) relativeLayout
                .getChildAt(TEXT_VIEW_FIELD_POSITION);
        myCurrentScaleImageView = (ScaleImageView) relativeLayout
                .getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        myEditCropButton = (Button) relativeLayout.getChildAt(BTN_EDIT_CROP_POSITION);
        myViewSquare = relativeLayout.getChildAt(VIEW_SQUARE_POSITION);
        myViewSquareFaceDetection = relativeLayout.getChildAt(VIEW_SQUARE_FACE_DETECTION);
        myImageViewScaleCall.setVisibility(View.INVISIBLE);
        // openCamera returns null on failure, and then none of the views below change.
        myCameraObject = openCamera(myCurrentCameraId);
        if (myCameraObject != null) {
            myCameraObject.startPreview();
            myShowCamera = new ShowCamera(this, myCameraObject);
            // The returned degrees decide below whether the preview's width and height are
            // swapped.
            myCameraDisplayOrientation=setCameraDisplayOrientation(this,myCurrentCameraId,myCameraObject);
            Camera.Parameters parameters = myCameraObject.getParameters();
            Camera.Size previewSize = parameters.getPreviewSize();
            ViewGroup.LayoutParams lp = myCurrentCameraFrameLayout
                    .getLayoutParams();
            float previewWidth = previewSize.width;
            float previewHeight = previewSize.height;
            int parentWidth = CommonUtils.dpsToPixal(this, 300);
            int parentHeight = CommonUtils.dpsToPixal(this, 300);
            float multiplyFactor;
            // At 90 or 270 degrees the preview is shown rotated, so e.g. a 1280x720 preview is
            // treated as 720x1280.
            if(myCameraDisplayOrientation==90 || myCameraDisplayOrientation==270)
            {
                previewWidth = previewSize.height;
                previewHeight = previewSize.width;                
            }
            // Fits the preview in a 300 dp square by the smaller factor: with 900x900 pixels and a
            // 720x1280 preview, 1.25 against 0.703 picks 0.703, giving 506x900.
            if((float)parentWidth/previewWidth > (float)parentHeight/previewHeight)
            {
                multiplyFactor = (float)1 * parentHeight/previewHeight;                
            }
            else{
                multiplyFactor = (float)1 * parentWidth/previewWidth;                
            }
            lp.width = (int) (previewWidth * multiplyFactor);
            lp.height = (int) (previewHeight * multiplyFactor); 
            ((RelativeLayout.LayoutParams) lp).addRule(
                    RelativeLayout.CENTER_HORIZONTAL, 
                    RelativeLayout.TRUE);
            // Scrolling is locked so drags and pinches stay on the preview.
            setScrolling(false);
            myCurrentCameraFrameLayout.setLayoutParams(lp);
            myCurrentCameraFrameLayout.setVisibility(View.VISIBLE);
            myCurrentCameraSnapButton.setVisibility(View.VISIBLE);
            myCurrentCameraChangeButton.setVisibility(View.VISIBLE);
            myViewSquare.setVisibility(View.VISIBLE);
            myViewSquareFaceDetection.setVisibility(View.VISIBLE);
            myCurrentPhotoImage.setVisibility(View.INVISIBLE);
            myCurrentPhotoImageTextHint.setVisibility(View.INVISIBLE);
            myCurrentScaleImageView.setVisibility(View.INVISIBLE);
            myEditCropButton.setVisibility(View.INVISIBLE);
            // Index 0 puts the preview under anything else in the frame.
            myCurrentCameraFrameLayout.addView(myShowCamera, 0);
            // size the viewing square and the face frame to the preview
            int previewFrameWidth = lp.width;
            // The viewing square matches the preview frame on its tighter edge and scales the
            // required image view size by that edge's factor for the other edge.
            int previewFrameHeight = lp.height;
            ViewGroup.LayoutParams lpViewSquare = myViewSquare.getLayoutParams();
            int dpsToPixalImageViewWidth = CommonUtils.dpsToPixal(this, CommonUtils.requiredImageViewWidthInPixel);
            int dpsToPixalImageViewHeight = CommonUtils.dpsToPixal(this, CommonUtils.requiredImageViewHeightInPixel);
            float smallImageWidthFactor = (float) 1 * previewFrameWidth/parentWidth;
            float smallImageHeightFactor = (float) 1 * previewFrameHeight/parentHeight;
            if (smallImageHeightFactor < smallImageWidthFactor) {
                lpViewSquare.height = previewFrameHeight;
                lpViewSquare.width = (int) (dpsToPixalImageViewWidth * smallImageHeightFactor);
            } else {
                lpViewSquare.width = previewFrameWidth;
                lpViewSquare.height = (int) (dpsToPixalImageViewHeight * smallImageWidthFactor);
            }
            ((RelativeLayout.LayoutParams) lpViewSquare).addRule(
                    RelativeLayout.CENTER_HORIZONTAL, 
                    RelativeLayout.TRUE);
            // The square is placed at the same 40 dp offset as the preview frame.
            myViewSquare.setY(CommonUtils.dpsToPixal(this, 40));
            ViewGroup.LayoutParams lpViewSquareFaceDetection = myViewSquareFaceDetection.getLayoutParams();
            // The face guide is 150/300 of the square's width and 200/300 of its height, set
            // 25/300 of the height below the top; e.g. a 300x450 square gives 150x300 at 37.5
            // pixels plus 40 dp.
            float faceImageWidthRatio = 1.0f * lpViewSquare.width / 300.0f;
            float faceImageHeightRatio = 1.0f * lpViewSquare.height / 300.0f;
            lpViewSquareFaceDetection.width = (int) (faceImageWidthRatio * 150);
            lpViewSquareFaceDetection.height = (int) (faceImageHeightRatio * 200);
            ((RelativeLayout.LayoutParams) lpViewSquareFaceDetection).addRule(
                    RelativeLayout.CENTER_HORIZONTAL, 
                    RelativeLayout.TRUE);
            
            myViewSquareFaceDetection.setLayoutParams(lpViewSquareFaceDetection);
            myViewSquareFaceDetection.setY((faceImageHeightRatio * 25) + CommonUtils.dpsToPixal(this, 40));
        }
    }
    
    /**
     * Sets the display orientation for camera video preview 
     */
    public static int setCameraDisplayOrientation(Activity activity,
                                                  int cameraId, 
                                                  android.hardware.Camera camera) {
        // Returns 0 without touching anything when the camera is null. E.g. a back camera with
        // sensor at 90 and display at rotation 0 gives 90; a front camera at 270 gives 270, which
        // the mirror step turns into 90.
        int orientation = 0;
        if (camera != null) {
            Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            android.view.Display display = activity.getWindowManager()
                    .getDefaultDisplay();
            int rotation = display.getRotation();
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
                orientation = (info.orientation + degrees) % 360;
                orientation = (360 - orientation) % 360; // compensate the mirror
            } else { // back-facing
                orientation = (info.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(orientation);
        }
         return orientation;
    }
    /**
     * Returns null when Camera.open throws, e.g. the camera is in use or the id does not exist.
     */
    public static Camera openCamera(int theCurrentCameraId) {
        Camera camera = null;
        try {
            camera = Camera.open(theCurrentCameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return camera;
    }

    /**
     * Safe to call repeatedly; the preview view is removed and detached before the camera is
     * stopped and released, and the nulled fields are what other methods test to see whether a
     * camera is open.
     */
    private void clearCamera(final ViewGroup thePreview) {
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

    /** Handles data for jpeg picture */
    private Camera.PictureCallback capturedIt = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Writes the capture to the fixed camera path. A frame that cannot be decoded shows a
            // toast, but the camera is still closed and the photo at that path is reloaded.
            String newFileName=myCameraImageFilePath;
            int jpegCompressionRatio = 80;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                Toast.makeText(NewPhotoPrintOptionCrop.this, "Photo not taken", Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Rotates by the display orientation so the file matches the preview; front camera
                // frames are also mirrored.
                bitmap=rotateJpegBitmap(bitmap, myCameraDisplayOrientation, myCurrentCameraId);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(newFileName);
                    // JPEG quality 80; a failed open or write only prints the stack trace.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, jpegCompressionRatio, out);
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
            }

            clearCamera(myCurrentCameraFrameLayout);
            myCurrentCameraFrameLayout.setVisibility(View.INVISIBLE);
            myCurrentCameraSnapButton.setVisibility(View.INVISIBLE);
            myCurrentCameraChangeButton.setVisibility(View.INVISIBLE);
            myViewSquare.setVisibility(View.INVISIBLE);
            myViewSquareFaceDetection.setVisibility(View.INVISIBLE);
            myCurrentPhotoImage.setVisibility(View.INVISIBLE);
            myCurrentPhotoImageTextHint.setVisibility(View.INVISIBLE);
            myCurrentScaleImageView.setVisibility(View.VISIBLE);
            // Nulling these marks the in-place camera as closed for onActivityTouchEvent and
            // closeInPlaceCamera.
            myCurrentCameraFrameLayout = null;
            myCurrentCameraSnapButton = null;
            myViewSquare = null;
            myViewSquareFaceDetection = null;
            myCurrentCameraChangeButton = null;
            myCurrentPhotoImage = null;
            myCurrentPhotoImageTextHint = null;
            // The captured file becomes the current photo and goes through the normal load path.
            myTextPhotoprintItemPathEdited = myCameraImageFilePath;
            reloadImageView(ratioWidth,ratioHeight, myTextPhotoprintItemPathEdited, false);
        }
    };

    /**
     * Rotates around the centre by the given degrees and mirrors horizontally when the third
     * argument is 1. createBitmap sizes the result to the rotated bounds, so 90 turns 4000x3000
     * into 3000x4000; 0 degrees returns the same object.
     */
    private Bitmap rotateJpegBitmap(Bitmap theSrcBitmap, int theRequiredOrientation, int theIsMirror)
    {
        Log.v("bitmap ", theSrcBitmap.getWidth()+" "+theSrcBitmap.getHeight());
        Bitmap rotatedBitmap=theSrcBitmap;
         if(theRequiredOrientation>0 && theSrcBitmap!=null)
         {
           Matrix matrix = new Matrix();
           matrix.setRotate(theRequiredOrientation, (float) theSrcBitmap.getWidth() / 2, (float) theSrcBitmap.getHeight() / 2);
           if(theIsMirror==1)
               matrix.preScale(-1, 1);
           rotatedBitmap = Bitmap.createBitmap(theSrcBitmap, 0, 0, theSrcBitmap.getWidth(), theSrcBitmap.getHeight(), matrix, true);
         }
         return rotatedBitmap;        
    }

    /**
     * Acts only while frame, preview and camera are all set; it releases the camera, shows the
     * browse image and hint again and unlocks scrolling.
     */
    void closeInPlaceCamera() {
        if (myCurrentCameraFrameLayout != null && myShowCamera != null
                && myCameraObject != null) {
            clearCamera(myCurrentCameraFrameLayout);
            myCurrentCameraFrameLayout.setVisibility(View.INVISIBLE);
            myCurrentCameraSnapButton.setVisibility(View.INVISIBLE);
            myCurrentCameraChangeButton.setVisibility(View.INVISIBLE);
            myViewSquare.setVisibility(View.INVISIBLE);
            myViewSquareFaceDetection.setVisibility(View.INVISIBLE);

            myCurrentScaleImageView.setVisibility(View.INVISIBLE);
            myCurrentPhotoImage.setVisibility(View.VISIBLE);
            myCurrentPhotoImageTextHint.setVisibility(View.VISIBLE);
            myCurrentCameraFrameLayout = null;
            myCurrentCameraSnapButton = null;
            myCurrentCameraChangeButton = null;
            myViewSquare = null;
            myViewSquareFaceDetection = null;
            myCurrentPhotoImage = null;
            myCurrentPhotoImageTextHint = null;
            myCurrentScaleImageView = null;
            setScrolling(true);
        }
    }
    /**
     * Lists the print size names for the size spinner, one row per entry of myPrintSizeArray.
     */
    private class PhotoPrintOptionItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public PhotoPrintOptionItemAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        public int getCount() {
            return myPrintSizeArray.length;
        }

        public Object getItem(int position) {
            return myPrintSizeArray[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are reused through the ViewHolder stored in the view tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            if (view == null) {
                view = mInflater.inflate(R.layout.list_option_item, null);

                holder = new ViewHolder();

                holder.txtName = (CheckedTextView) view
                        .findViewById(R.id.checkedTextViewItemName);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.txtName.setText(myPrintSizeArray[position]);
            return view;
        }

        class ViewHolder {
            private TextView txtName;
        }

    }

    /**
     * Lists copy counts; row p is labelled p+1 and has no backing item.
     */
    private class PhotoPrintOptionNoofCopyAdapter extends BaseAdapter {
        private int mTotalCount = 0;
        private LayoutInflater mInflater;

        public PhotoPrintOptionNoofCopyAdapter(Context c, int theTotalCount) {
            mInflater = LayoutInflater.from(c);
            mTotalCount = theTotalCount;
        }

        public int getCount() {
            return mTotalCount;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.list_option_item, null);
                holder = new ViewHolder();
                holder.txtName = (CheckedTextView) view
                        .findViewById(R.id.checkedTextViewItemName);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.txtName.setText(String.format("%d", (position + 1)));
            return view;
        }

        class ViewHolder {
            private TextView txtName;
        }

    }

    /**
     * Works only while the in-place camera is open. A touch outside the preview, both buttons and
     * both squares closes the camera and restores the browse image; a multi-touch inside the
     * preview is consumed for zoom, and only that case returns true.
     */
    public boolean onActivityTouchEvent(MotionEvent ev)  {
        if (myCurrentCameraFrameLayout != null
                && myShowCamera != null && myCameraObject != null) {
            final boolean visible;
            Rect globalVisibleRectOfSquareFaceDetection = new Rect();
            Rect globalVisibleRectOfSquare = new Rect();
            Rect globalVisibleRectOfSnapButton = new Rect();
            Rect globalVisibleRectOfChangeButton = new Rect();
            Rect globalVisibleRectOfPreview = new Rect();
            myCurrentCameraSnapButton.getGlobalVisibleRect(globalVisibleRectOfSnapButton);
            myCurrentCameraChangeButton.getGlobalVisibleRect(globalVisibleRectOfChangeButton);
            myCurrentCameraFrameLayout.getGlobalVisibleRect(globalVisibleRectOfPreview);
            myViewSquare.getGlobalVisibleRect(globalVisibleRectOfSquare);
            myViewSquareFaceDetection.getGlobalVisibleRect(globalVisibleRectOfSquareFaceDetection);

            // Touch coordinates are compared with each view's global visible rectangle.
            if ( globalVisibleRectOfPreview.contains((int)ev.getX(), (int)ev.getY()) 
                    ||  globalVisibleRectOfSnapButton.contains((int)ev.getX(), (int)ev.getY())
                    ||  globalVisibleRectOfSquare.contains((int)ev.getX(), (int)ev.getY())
                    ||  globalVisibleRectOfSquareFaceDetection.contains((int)ev.getX(), (int)ev.getY())
                    ||  globalVisibleRectOfChangeButton.contains((int)ev.getX(), (int)ev.getY())) {
                visible = true;
            } else {
                visible = false;
            }
            if (!visible) {
                // Same teardown as closeInPlaceCamera.
                clearCamera(myCurrentCameraFrameLayout);
                myCurrentCameraFrameLayout.setVisibility(View.INVISIBLE);
                myCurrentCameraSnapButton.setVisibility(View.INVISIBLE);
                myCurrentCameraChangeButton.setVisibility(View.INVISIBLE);
                myViewSquare.setVisibility(View.INVISIBLE);
                myViewSquareFaceDetection.setVisibility(View.INVISIBLE);

                myCurrentScaleImageView.setVisibility(View.INVISIBLE);
                myCurrentPhotoImage.setVisibility(View.VISIBLE);
                myCurrentPhotoImageTextHint.setVisibility(View.VISIBLE);
                myCurrentCameraFrameLayout = null;
                myCurrentCameraSnapButton = null;
                myCurrentCameraChangeButton = null;
                myViewSquare = null;
                myViewSquareFaceDetection = null;
                myCurrentPhotoImage = null;
                myCurrentPhotoImageTextHint = null;
                myCurrentScaleImageView = null;
                setScrolling(true);
            } else {
                // A pinch inside the preview zooms the camera.
                if (globalVisibleRectOfPreview.contains((int) ev.getX(),
                        (int) ev.getY())) {
                    // When getAction equals ACTION_POINTER_DOWN the spacing is recorded; a move
                    // zooms only if the camera supports zoom.
                    Camera.Parameters params = myCameraObject.getParameters();
                    int action = ev.getAction();

                    if (ev.getPointerCount() > 1) {
                        if (action == MotionEvent.ACTION_POINTER_DOWN) {
                            myFingerSpace = getFingerSpacing(ev);
                            return true;
                        } else if (action == MotionEvent.ACTION_MOVE
                                && params.isZoomSupported()) {
                            myCameraObject.cancelAutoFocus();
                            handleZoom(ev, params);
                        }
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Euclidean distance between pointers 0 and 1, e.g. dx 30 and dy 40 give 50.
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Moves zoom one step per event, within 0 to getMaxZoom: wider fingers zoom in, closer fingers
     * zoom out. The spacing is stored each time, so direction is judged against the previous
     * event.
     */
    private void handleZoom(MotionEvent event, Camera.Parameters params) {
        if (myCurrentCameraFrameLayout == null
                || myShowCamera == null || myCameraObject == null) {
            return;
        }
        int maxZoom = params.getMaxZoom();
        int zoom = params.getZoom();
        float newDist = getFingerSpacing(event);
        if (newDist > myFingerSpace) { // zoom in
            if (zoom < maxZoom)
                zoom++;
        } else if (newDist < myFingerSpace) { // zoom out
            if (zoom > 0) {
                zoom--;
            }
        }
        myFingerSpace = newDist;
        params.setZoom(zoom);
        myCameraObject.setParameters(params);
    }

    /**
     * Returns a timestamped .jpg in comUtils.myValviRiaAviaryPath when that folder exists,
     * otherwise null.
     */
    private File getNextFileName() {
        if (comUtils.myValviRiaAviaryPath != null && new File(comUtils.myValviRiaAviaryPath).exists()) {
            return new File(comUtils.myValviRiaAviaryPath, "aviary_"
                    + System.currentTimeMillis() + ".jpg");
        }
        
        return null;
    }

    /**
     * Starts LongRunningRotateBitmap from the given image to Temp/Crop/<type>.<ext>; its result
     * arrives in LongRunningRotateBitmapComplete, which opens the crop editor.
     */
    void setDetailsImageOfField(String imagePath) {
        RelativeLayout relativeLayout = myRelativeLayoutImageFirstActivity;
        ImageView imageView = (ImageView) relativeLayout
                .getChildAt(IMAGE_VIEW_FIELD_POSITION);
        ScaleImageView scaleImageViewField = (ScaleImageView) relativeLayout
                .getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        TextView textViewMesg = (TextView) relativeLayout
                .getChildAt(TEXT_VIEW_MSG_POSITION);
        Button btnEditCrop = (Button) relativeLayout
                .getChildAt(BTN_EDIT_CROP_POSITION);
        boolean isBrowsePhoto = imageView.getTag(R.string.tag_browse_type).equals("Browse-Photo");
        
        myCurrentPhotoImage = (ImageView) relativeLayout.getChildAt(IMAGE_VIEW_FIELD_POSITION);
        myCurrentScaleImageView=(ScaleImageView) relativeLayout.getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        String ext = MimeTypeMap.getFileExtensionFromUrl(imagePath);
        int currentRow = -1;
        try {
            currentRow=Integer.parseInt(btnEditCrop.getTag().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String filename = mySelectedType + "." + ext;
        String targetFile = root_sd + "/" + CommonUtils.AppFolderName
                + "/Temp/Crop/" + filename;
        // The task runs asynchronously, so isLoadDirectCropMode must already be set when it is
        // started.
        new LongRunningRotateBitmap(this, "Please wait...", isBrowsePhoto, imagePath,
                                    targetFile,  filename).execute();       
    }

    /**
     * Reads company.json and sets the camera type, defaulting to CameraType entry 0 when the key
     * is absent; a missing file leaves the type unchanged. Always returns an empty message.
     */
    private String readCompanyJson() {
        String message = "";
        // =======getJsonSettings=========
        myCompanyJSONObject 
        = CommonUtils.loadCompanyJsonFile(this, "company.json");
        if (myCompanyJSONObject != null) {
            // A missing key gives CameraType entry 0.
            CommonUtils.SelectedCameraType = CommonUtils.getStringFromJson(
                    myCompanyJSONObject, 
                    "CameraType", 
                    CommonUtils.CameraType.get(0).toString());
        }
        return message;
    }

    /**
     * Loads a photo for the given ratio: copies it into Temp/Crop, swaps the ratio if photo and
     * ratio differ in orientation, sizes the views, computes the largest crop box, and then either
     * starts the crop editor or shows a placeholder. Every step is inside one try, and any
     * exception shows a toast.
     */
    private void reloadImageView(float theWidth, float theHeight, String theFilePath, boolean isFirstTime) {
        try {
            CommonUtils.selectedWidthRatio = theWidth;
            CommonUtils.selectedHeightRatio = theHeight;
            ImageView imageView = (ImageView) myRelativeLayoutImageFirstActivity
                    .getChildAt(IMAGE_VIEW_FIELD_POSITION);
            ScaleImageView scaleImageView = (ScaleImageView) myRelativeLayoutImageFirstActivity
                    .getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
            // Reset first so only a first-time load can turn direct mode on.
            isLoadDirectCropMode = false;
            if (!theFilePath.isEmpty()) {
                try {
                    File f = new File(theFilePath);
                    // The file name becomes the tag that later lookups use to find the Temp/Crop
                    // copy.
                    imageView.setTag(f.getName());
                    String tempImageFilePath = root_sd + "/" + CommonUtils.AppFolderName
                            + "/Temp/Crop/" + imageView.getTag().toString();
                    // work on a copy inside the temporary crop folder
                    if (!theFilePath.equalsIgnoreCase(tempImageFilePath)) {
                        // Skipped when the path already is the Temp/Crop copy; a failed copy is
                        // only printed and loading goes on with the original.
                        CommonUtils.copyDirectoryOrFile(new File(theFilePath), new File(tempImageFilePath));
                    }
                    if (isFirstTime) {
                        isLoadDirectCropMode = true;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            boolean isFileExist = false;
            InputStream inputStream = null;
            String targetFilePath = "";
            // Prefers the Temp/Crop copy; without a tag or existing file the placeholder drawable
            // is used.
            if (imageView.getTag() != null && !imageView.getTag().toString().isEmpty()) {
                targetFilePath = myTextPhotoprintItemPathEdited;
                String tempImageFilePath = root_sd + "/" + CommonUtils.AppFolderName
                        + "/Temp/Crop/" + imageView.getTag().toString();
                if (new File(tempImageFilePath).exists()) {
                    targetFilePath = tempImageFilePath;
                }
                if (new File(targetFilePath).exists()) {
                    isFileExist = true;
                }
            }
            Bitmap bitmap;
            if (isFileExist) {
                bitmap = BitmapFactory.decodeFile(targetFilePath);
            } else {
                // The raw stream is kept for the region decode of the placeholder below.
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.browse_double_photo);
                inputStream = getResources().openRawResource(R.drawable.browse_double_photo);
            }

            // If ratio and bitmap differ in orientation the static ratios are swapped, e.g. 4:6
            // for a landscape photo becomes 6:4.
            final boolean isSameOrientation =
                    (CommonUtils.selectedWidthRatio <= CommonUtils.selectedHeightRatio)
                    == (bitmap.getWidth() <= bitmap.getHeight());
            if (!isSameOrientation) {
                float selectedWidthRatio = CommonUtils.selectedHeightRatio;
                float selectedHeightRatio = CommonUtils.selectedWidthRatio;
                CommonUtils.selectedWidthRatio = selectedWidthRatio;
                CommonUtils.selectedHeightRatio = selectedHeightRatio;
            }

            // The longer ratio edge gets ImageViewMaxWidthHeight; e.g. a max of 300 with 4:6 gives
            // a factor of 50 and a 200x300 view.
            float multiplyFactor;
            if (CommonUtils.selectedWidthRatio > CommonUtils.selectedHeightRatio)
                multiplyFactor = CommonUtils.ImageViewMaxWidthHeight / CommonUtils.selectedWidthRatio;
            else
                multiplyFactor = CommonUtils.ImageViewMaxWidthHeight / CommonUtils.selectedHeightRatio;
            CommonUtils.requiredImageViewWidthInPixel = Math.round(CommonUtils.selectedWidthRatio * multiplyFactor);
            CommonUtils.requiredImageViewHeightInPixel = Math.round(CommonUtils.selectedHeightRatio * multiplyFactor);

            // largest crop of the selected ratio that fits the image
            myPosX = 0;
            // These fields always start from zero, whatever the previous photo gave.
            myPosY = 0;
            myCropW = 0;
            myCropH = 0;
            int outWidth = bitmap.getWidth();
            int outHeight = bitmap.getHeight();
            // E.g. 4000x2000 at 6:4 gives 666.7 against 500, so the height is kept: crop 3000x2000
            // at x 500. A 3000x2000 photo gives 500 against 500 and takes the else branch:
            // 3000x2000 at 0.
            if ((float) 1 * outWidth / CommonUtils.selectedWidthRatio > (float) 1 * outHeight / CommonUtils.selectedHeightRatio) {
                myCropH = outHeight;
                float imageViewFactor = (float) 1 * myCropH / CommonUtils.selectedHeightRatio;
                myCropW = (int) (CommonUtils.selectedWidthRatio * imageViewFactor);
                myPosX = (outWidth - myCropW) / 2;
            } else {
                myCropW = outWidth;
                float imageViewFactor = (float) 1 * myCropW / CommonUtils.selectedWidthRatio;
                myCropH = (int) (CommonUtils.selectedHeightRatio * imageViewFactor);
                // The vertical offset stays 0, so a crop shorter than the photo is taken from its
                // top.
                myPosY = 0;
            }
            // open the crop editor unless the photo already fits the ratio
            int myDiffBuffer = 10;
            // Any offset or leftover above 10 pixels turns direct mode off, e.g. x 500 in the
            // example above.
            if (myPosX > myDiffBuffer || myPosY > myDiffBuffer
                    || outWidth - myCropW > myDiffBuffer
                    || outHeight - myCropH > myDiffBuffer) {
                isLoadDirectCropMode = false;
            }

            // View sizes are in dp converted to pixels, from the required size computed above.
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                    CommonUtils.dpsToPixal(this, CommonUtils.requiredImageViewWidthInPixel),
                    CommonUtils.dpsToPixal(this, CommonUtils.requiredImageViewHeightInPixel));
            imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            imageLayoutParams.setMargins(0, CommonUtils.dpsToPixal(this, 40), 0, 0);
            imageView.setLayoutParams(imageLayoutParams);
            scaleImageView.setLayoutParams(imageLayoutParams);
            // An existing file goes to the crop editor; the placeholder only has its crop region
            // decoded and shown.
            if (isFileExist) {
                setDetailsImageOfField(targetFilePath);
            } else {
                Bitmap croppedBitmap = CommonUtils.decodeBitmapRegion(inputStream,
                        new Rect(myPosX, myPosY, myPosX + myCropW, myPosY + myCropH), null);
                imageView.setImageBitmap(croppedBitmap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Error: while changing photo size.", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Rotates either the crop frame or the photo. Crop rotation does no file work and swaps the
     * ratio on the UI thread; photo rotation rewrites the Temp/Crop file 90 degrees turned and
     * shows it again. Results are "0" failed, "1" background step done and "2" fully applied, and
     * anything other than "2" shows an error toast.
     */
    private class  LongRunningPhotoRotate extends AsyncTask<String, String, String>{
            protected ProgressDialog progressDlg;
            private String myScaleImageViewFilePath;
            private boolean myIsCropRotate;
            
             /**
              * The progress dialog is not cancelable, so the user waits for the task to finish.
              */
             public LongRunningPhotoRotate(String info,  boolean theIsCropRotate) {
                 myIsCropRotate=theIsCropRotate;
                 progressDlg=new ProgressDialog(NewPhotoPrintOptionCrop.this, ProgressDialog.THEME_HOLO_DARK);
                 progressDlg.setMessage(info);
                 progressDlg.setIndeterminate(true);
                 progressDlg.setCancelable(false);                 
             }
            // can use UI thread here
            protected void onPreExecute() {
                this.progressDlg.show();
            }            
            // automatically done on worker thread (separate from UI thread)
            protected String doInBackground(final String... args) {

                // Crop rotation needs no file work and reports success straight away.
                String isSuccessStage="0";
                if(myIsCropRotate){
                   isSuccessStage="1";
                }else{
                    // The angle is fixed at 90 degrees, so four rotations bring the photo back.
                    int rotationAngle = 90;
                    Bitmap bm = null;
                    Bitmap rotatedBm = null;
                    FileOutputStream out = null;
                    
                    String ext = MimeTypeMap.getFileExtensionFromUrl(myTextPhotoprintItemPathEdited);
                    String filename = mySelectedType + "." + ext;
                    myScaleImageViewFilePath = root_sd + "/" + CommonUtils.AppFolderName
                            + "/Temp/Crop/" + filename; 
                    File tempImageFile = new File(myScaleImageViewFilePath);                  
                     // The temp file is named from the current photo's extension; if it is absent
                     // the result stays "0".
                     if(tempImageFile.exists()){
                         try{
                             
                             bm = BitmapFactory.decodeFile(myScaleImageViewFilePath);
                             if (bm != null) {
                                  rotatedBm = rotateJpegBitmap(bm, rotationAngle, 0);
                                  if(rotatedBm!=null)
                                  {
                                      out = new FileOutputStream(myScaleImageViewFilePath);
                                      // Rewrites the same file at JPEG quality 90, so each
                                      // rotation recompresses it.
                                      rotatedBm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                      isSuccessStage="1";
                                  }
                             }
                         } catch (IllegalArgumentException ex) {
                             ex.printStackTrace();
                         } catch (OutOfMemoryError ex) {
                             ex.printStackTrace();
                         } catch (IOException ex) {
                             ex.printStackTrace();
                         } catch (Exception ex) {
                             ex.printStackTrace();
                         }
                         
                         if (out != null) {
                             try {
                                 out.close();
                             } catch (IOException ex) {
                                 ex.printStackTrace();
                             }
                         }
                         
                         // Guards against recycling a bitmap still in use, since rotateJpegBitmap
                         // can return its input.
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
            // can use UI thread here
            protected void onPostExecute(final String theSuccessStage) {
                // Runs on the UI thread, so views and the static ratios are changed here.
                RelativeLayout relativeLayout = myRelativeLayoutImageFirstActivity;
                ScaleImageView scaleImageView = (ScaleImageView) relativeLayout.getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
                ImageView imageView = (ImageView) relativeLayout.getChildAt(IMAGE_VIEW_FIELD_POSITION);
                boolean isBrowsePhoto = imageView.getTag(R.string.tag_browse_type).equals("Browse-Photo");
                String result = theSuccessStage; 
                String filePath=myScaleImageViewFilePath;

                if(result.equals("1")){
                    if(myIsCropRotate){
                        float selectedWidthRatio = CommonUtils.selectedWidthRatio;
                        float selectedHeightRatio = CommonUtils.selectedHeightRatio;
                         // The net effect of the assignments below is a swap of the width and
                         // height ratios (4:6 becomes 6:4). The view size is then recomputed from
                         // the swapped values.
                         CommonUtils.selectedWidthRatio = selectedHeightRatio;
                         CommonUtils.selectedHeightRatio = selectedWidthRatio;

                        // Same sizing rule as reloadImageView, applied to the swapped ratio.
                        float multiplyFactor;
                        if (CommonUtils.selectedWidthRatio > CommonUtils.selectedHeightRatio)
                            multiplyFactor = CommonUtils.ImageViewMaxWidthHeight / CommonUtils.selectedWidthRatio;
                        else
                            multiplyFactor = CommonUtils.ImageViewMaxWidthHeight / CommonUtils.selectedHeightRatio;
                        CommonUtils.requiredImageViewWidthInPixel = Math.round(CommonUtils.selectedWidthRatio * multiplyFactor);
                        CommonUtils.requiredImageViewHeightInPixel = Math.round(CommonUtils.selectedHeightRatio * multiplyFactor);

                        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                                CommonUtils.dpsToPixal(NewPhotoPrintOptionCrop.this, CommonUtils.requiredImageViewWidthInPixel),
                                CommonUtils.dpsToPixal(NewPhotoPrintOptionCrop.this, CommonUtils.requiredImageViewHeightInPixel));
                        imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        imageLayoutParams.setMargins(0, CommonUtils.dpsToPixal(NewPhotoPrintOptionCrop.this, 40), 0, 0);
                        imageView.setLayoutParams(imageLayoutParams);
                        scaleImageView.setLayoutParams(imageLayoutParams);                    
                        // Only the view size changes; the photo and crop file stay as they were.
                        result="2";
                    }
                   else if(isBrowsePhoto){
                   BitmapFactory.Options options = new BitmapFactory.Options();
                   options.inJustDecodeBounds = true;
                   BitmapFactory.decodeFile(filePath, options);
                    if (options.outWidth > 0) {
                            // The photo's own larger edge is given as the required size when
                            // computing the sample size.
                            int maxWidthHeight = Math.max(options.outHeight, options.outWidth);
                            if (maxWidthHeight > 0) {
                                options.inSampleSize = CommonUtils.calculateInSampleSize(options, maxWidthHeight, maxWidthHeight, true);
                                int bitmapSampleSize = options.inSampleSize;
                                options.inJustDecodeBounds = false;
                                final Bitmap bitmap = BitmapFactory.decodeFile(filePath,options);
                                scaleImageView.setImageBitmap(bitmap);        
                                scaleImageView.setTag(R.string.tag_scale_imageview_bitmap_samplesize, bitmapSampleSize);                                              
                                result="2";                          
                            }                        
                    }
                }
                }
                progressDlg.dismiss();
                // A rotated photo that was not a browse photo also ends here with the error toast.
                if(!result.equals("2")){
                    Toast.makeText(NewPhotoPrintOptionCrop.this, "Error: Could not rotate the Photo.", Toast.LENGTH_LONG).show();                    
                }
        }
    }
    
    private void cropRotateClicked() {
        final boolean isCropRotate=true;
        new LongRunningPhotoRotate("Please Wait Rotating Crop \u2026", isCropRotate).execute("");
    }
    
    private void photoRotateClicked() {
        final boolean isCropRotate=false;
        new LongRunningPhotoRotate("Please Wait Rotating Photo \u2026", isCropRotate).execute("");
    }
    
    /* Shows the cropped image in the image view and switches the edit button back to "Edit" */
    void setImageAfterCroppedBitmap(String theTargetFile, String theFilename, int theCurrentRow, boolean theSuccess)
    {
        // Shows the cropped file in the browse image, puts the edit button back in Edit mode,
        // hides the editor and restores the main fragment buttons.
        RelativeLayout relativeLayout = myRelativeLayoutImageFirstActivity;
        ImageView imageView = (ImageView) relativeLayout.getChildAt(IMAGE_VIEW_FIELD_POSITION);
        ScaleImageView scaleImageView = (ScaleImageView) relativeLayout.getChildAt(SCALE_IMAGE_VIEW_FIELD_POSITION);
        TextView textViewMesg = (TextView) relativeLayout.getChildAt(TEXT_VIEW_MSG_POSITION);
        Button btnEditCrop = (Button) relativeLayout.getChildAt(BTN_EDIT_CROP_POSITION);
        Button buttonInfo = (Button) relativeLayout.getChildAt(BTN_INFO_POSITION);
        ImageView imageViewScaleCall = (ImageView) relativeLayout.getChildAt(IMAGEVIEW_SCALE_CALL_IMAGE_POSITION);
        // The cache entry is cleared first, because the result keeps the same path as earlier
        // crops.
        if (theSuccess) {
            imageView.setTag(theFilename);
            imageLoader.clearSingleFile(theTargetFile);
            imageLoader.DisplayImage(theTargetFile, imageView);
        }
        // Mode "true" makes the next click open the editor rather than save.
        btnEditCrop.setTag(R.string.tag_edit_crop_button_mode, "true");
        btnEditCrop.setText("Edit");
        setEditCropButton(true, btnEditCrop, buttonInfo, imageView);
        textViewMesg.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        scaleImageView.setVisibility(View.INVISIBLE);
        setScrolling(true);
        // Restores the size and copies buttons that the crop editor replaced.
        if(myFragmentString!=null){
            ButtonsFragment fragment = (ButtonsFragment) getFragmentManager().findFragmentById(R.id.frameLayoutContainer);
            fragment.initializeFragment(myFragmentString);
        }
    }

    /**
     * True places the button right of the info button, below the image; false centres it below the
     * image. It is 180 pixels wide and 40 dp tall with a 10 pixel top margin, and theButtonInfo
     * must not be null when isRight is true.
     */
    void setEditCropButton(final boolean isRight, final Button theButnEditCrop, final Button theButtonInfo, final ImageView theImageView)
    {
        RelativeLayout.LayoutParams editcropImageLayoutParams = new RelativeLayout.LayoutParams(
                180,
                CommonUtils.dpsToPixal(this, 40));
        if(isRight)
        {
            
            editcropImageLayoutParams
                    .addRule(RelativeLayout.RIGHT_OF, theButtonInfo.getId());
            editcropImageLayoutParams.addRule(RelativeLayout.BELOW, theImageView.getId());
            editcropImageLayoutParams.setMargins(0, 10, 0, 0);
        }
        else
        {
            editcropImageLayoutParams
            .addRule(RelativeLayout.BELOW, theImageView.getId());
            editcropImageLayoutParams
            .addRule(RelativeLayout.CENTER_HORIZONTAL);
            editcropImageLayoutParams.setMargins(0, 10, 0, 0);
        }
        theButnEditCrop.setLayoutParams(editcropImageLayoutParams);
    }
    /**
     * Offers 1 to 99 copies, fewer than the spinner's 999.
     */
    public void onPopupCopiesClick(final View view, String jsonString, String id) {
        
        PopupMenu popup = new PopupMenu(this, view); 
        for (int i=1; i <100 ; i++) {
            popup.getMenu().add(""+i);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Menu titles are the counts, so "12" gives index 11, meaning 12 copies.
                final int index = Integer.parseInt(item.getTitle().toString()) - 1;
                selectRequiredCopies(index);

                return true;
            }
        });
        popup.show();
    }
    
    /**
     * Position p means p+1 copies; the edit text, button and price always update, e.g. rate 1.5 at
     * p 3 gives 4 copies and 6.0.
     */
    private void selectRequiredCopies(int thePosition)
    {
        this.editTextPhotoprintOptionsNoofCopies.setText(String.valueOf(thePosition+1));
        this.buttonPhotoprintOptionsNoofCopies.setText(String.valueOf(thePosition+1));
        String displayAmt = String.format(
                getResources()
                        .getString(R.string.amount_display_format),
                Float.valueOf(textPhotoprintItemRate)
                        * (thePosition+1));
        textViewPhotoprintOptionsPrice
                .setText(String.format(
                        "Amount %s%s",
                        comUtils.dispCurrency, displayAmt));

        // The fragment label and stored count change only when the count differs from
        // textPhotoprintItemCopy.
        if(Integer.valueOf(textPhotoprintItemCopy)-1!=thePosition){
            myFragmentString=CommonUtils.updateView(myFragmentString, "Id", "4", "ButtonSymbol", "", String.valueOf(thePosition+1));
            if(myFragmentString!=null){
                ButtonsFragment fragment = (ButtonsFragment) getFragmentManager().findFragmentById(R.id.frameLayoutContainer);
                fragment.initializeFragment(myFragmentString);
            }
            textPhotoprintItemCopy=String.valueOf(thePosition+1);
        }        
    }
    
    /**
     * Lists the size names and maps the chosen title back to its index.
     */
    public void onPopupSizeClick(final View view, String jsonString, String id) {
        PopupMenu popup = new PopupMenu(this, view); 
        for (int i=0; i <myPrintSizeArray.length ; i++) {
            popup.getMenu().add(""+myPrintSizeArray[i].toString());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                // The first case-insensitive name match wins, so duplicate names map to the
                // earliest; no match falls back to 0.
                int index = 0;
                for(int i=0;i<myPrintSizeArray.length;i++)
                {
                    if(myPrintSizeArray[i].equalsIgnoreCase(item.getTitle().toString())){
                        index=i;
                        break;
                    }
                }
                selectRequiredSize(index);
                return true;
            }
        });
        popup.show();
    }
    
    /**
     * Applies a new print size: a repeat of the current index does nothing, and a photo below the
     * new minimum is rejected through checkPhotoValidity without updating iCurrentSelection.
     */
    private void selectRequiredSize(int thePosition)
    {
        if (iCurrentSelection != thePosition) {
            if (!checkPhotoValidity(thePosition)) {
                return;
            }
            // Rate, id, size name and display name are taken from the same index of the parallel
            // arrays.
            textPhotoprintItemRate = myPrintPerCopyPriceArray[thePosition];
            textPhotoprintItemSizeId = myPrintSizeIdArray[thePosition];
            textPhotoprintItemSize = myPrintSizeArray[thePosition];
            textPhotoprintItemDisplayName=myPrintDisplayNameArray[thePosition];
            // The price uses the count in the edit text, which must be numeric.
            String displayAmt = String.format(
                    getResources()
                            .getString(R.string.amount_display_format),
                    Float.valueOf(textPhotoprintItemRate)
                            * Integer.valueOf(editTextPhotoprintOptionsNoofCopies.getText()
                                    .toString()));
            textViewPhotoprintOptionsPrice
                    .setText(String.format(
                            "Amount %s%s",
                            comUtils.dispCurrency, displayAmt));

            try {
                ratioWidth = Float.valueOf(myPrintRatioWidthArray[thePosition]);
                ratioHeight = Float.valueOf(myPrintRatioHeightArray[thePosition]);
                minWidth = Integer.valueOf(myPrintMinWidthArray[thePosition]);
                minHeight = Integer.valueOf(myPrintMinHeightArray[thePosition]);
                maxWidth = Integer.valueOf(myPrintMaxWidthArray[thePosition]);
                maxHeight = Integer.valueOf(myPrintMaxHeightArray[thePosition]);
            } catch (Exception ex) {
                ratioWidth=4;
                ratioHeight=6;
                minWidth = 400;
                minHeight = 600;
                maxWidth = 1200;
                maxHeight = 1800;
            }
            myFragmentString=CommonUtils.updateView(myFragmentString, "Id", "3", "ButtonSymbol", "", myPrintDisplayNameArray[thePosition]);
            if(myFragmentString!=null){
                ButtonsFragment fragment = (ButtonsFragment) getFragmentManager().findFragmentById(R.id.frameLayoutContainer);
                fragment.initializeFragment(myFragmentString);
            }
            // The photo is reloaded so the view and crop box follow the new ratio.
            reloadImageView(ratioWidth,ratioHeight,this.myTextPhotoprintItemPathEdited,false);
        }
        // Reached only for the same index or an accepted size, so a rejected size leaves the old
        // selection in place.
        iCurrentSelection = thePosition;
    }
}

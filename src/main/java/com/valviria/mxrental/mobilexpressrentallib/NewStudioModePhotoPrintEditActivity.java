/*
 * Lets the user review one photo-print item, change its print size and number of copies, and
 * return the choices to the calling screen. onCreate reads the item and a set of parallel per-size
 * arrays (ids, labels, prices, ratios, min and max dimensions) from the intent extras. It shows
 * the image and the price, then builds a ButtonsFragment from an asset JSON, and the fragment's
 * buttons call back into the FragmentButtonClick methods. Size changes from the spinner or the
 * size dialog go through selectRequiredSize, and copy changes go through selectRequiredCopies;
 * both recompute the shown amount and rewrite the fragment JSON so the button labels follow. The
 * image view's tag carries the current image path, which updateMe replaces after an edit result
 * and which the done path copies into the InputImage folder before calling setResult.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewStudioModePhotoPrintEditActivity extends Activity implements ButtonsFragment.FragmentButtonClickHandler {
    private final String TAG = "Photo Print Options";
    /**
     * Path from the "PhotoPrintImageFilePath" extra; it is the first image shown and the first
     * value of the image view's tag.
     */
    private String mySelectedImageFile = "";
    /**
     * JSON text describing the ButtonsFragment: loaded from assets in onCreate, then rewritten
     * through CommonUtils.updateView whenever the size or copy label changes, and pushed into the
     * fragment with initializeFragment.
     */
    private String myFragmentString = "";
    private String textPhotoprintItemId;
    private String textPhotoprintItemRate;
    private String textPhotoprintItemSizeId;
    private String textPhotoprintItemSize;
    /**
     * Copy count kept as a string; selectRequiredCopies compares new choices against it and
     * overwrites it only when the count changes.
     */
    private String textPhotoprintItemCopy;
    /**
     * Original item path from the caller; the done step compares its copy target with this value
     * to decide whether to report a new path.
     */
    private String textPhotoprintItemPath;
    private String textPhotoprintItemDisplayName;
    /**
     * Starts empty; when no file exists at this path, the done step falls back to the path in the
     * image view's tag.
     */
    private String myUpdatedFilePath = "";
    private String mySelectedImagePath = "";
    /**
     * Current edited image path; it starts as the original path and is replaced by updateMe and by
     * the tag value read in the done step.
     */
    private String myTextPhotoprintItemPathEdited;
    private String myOutputFilePath = null;
    /**
     * Parallel arrays supplied by the caller, all indexed by the same size position, so position i
     * in the spinner or size dialog picks the price, id, label, ratio and limits at index i.
     */
    private String[] myPrintPerCopyPriceArray;
    private String[] myPrintSizeIdArray;
    private String[] myPrintSizeArray;
    private String[] myPrintDisplayNameArray;
    private String[] myPrintRatioWidthArray;
    private String[] myPrintRatioHeightArray;
    private String[] myPrintMinWidthArray;
    private String[] myPrintMinHeightArray;
    private String[] myPrintMaxWidthArray;
    private String[] myPrintMaxHeightArray;
    /**
     * Index of this item in the caller's list; it is echoed back unchanged in the result extras.
     */
    private int intPhotoprintIndex;
    private int minHeight;
    private int minWidth;
    private int maxHeight;
    private int maxWidth;
    private int myCropPosX;
    private int myCropPosY;
    private int myCropWidth;
    private int myCropHeight;
    private String root_sd;
    private List<DescriptionIt> myListDescriptionIt;
    private TextView myTextViewNewPhotoPrintsOptionCropPriceNewStudioMode;
    private ImageView myImageViewNewStudioModePhotoPrintEdit;
    private Spinner mySpinnerPhotoPrintsCropOptionNewStudioMode;
    private EditText myEditTextNewPhotoPrintsOptionCropNoofCopiesNewStudioMode;
    private Button myButtonNewPhotoPrintsOptionCropNoofCopiesNewStudioMode;
    private Switch mySwitchNewPhotoPrintsOptionCropApplytoAllNewStudioMode;
    private Button myButtonNewPhotoPrintsOptionCropBackNewStudioMode;
    ImageLoader imageLoader;
    private float ratioWidth;
    private float ratioHeight;
    /**
     * Position last applied by selectRequiredSize; it stays -1 until onCreate sets it to the
     * initial selection, so a spinner callback for that same position changes nothing.
     */
    private int iCurrentSelection = -1;
    private CommonUtils comUtils;
    JSONObject myCompanyJSONObject = null;

    int myCropW = 0;
    int myCropH = 0;
    /**
     * Default value that the "SelectedType" extra replaces when extras are present; it names the
     * InputImage subfolder used for the copied files.
     */
    String mySelectedType = "PhotoPrint";

    /**
     * Row highlighted by SizeAdapter. The size and copies dialogs share it, so a dialog opens with
     * the row at the position last clicked in either dialog highlighted, and with row 0 before any
     * click.
     */
    int mSelectedSize = 0;
    /**
     * Replaced by a new adapter each time the size or copies dialog opens.
     */
    private SizeAdapter mySizeAdapter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_studio_mode_photo_print_edit);

        // Base directory for the Temp/Crop and InputImage paths built in advanceClicked.
        root_sd = Environment.getExternalStorageDirectory().toString();

        // Get the data which was supplied to the activity which called next (this) activity.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            mySelectedImageFile = bundle.getString("PhotoPrintImageFilePath");
            myListDescriptionIt = (List<DescriptionIt>) bundle.getSerializable("listDescriptionIt");
            // Set landscape orientation
            CommonUtils.setLandscapeViewValue(this);
            comUtils = (CommonUtils)bundle.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
            mySelectedType = bundle.getString("SelectedType");
            textPhotoprintItemId = bundle.getString("PhotoPrintId");

            textPhotoprintItemRate = bundle.getString("textPhotoprintItemRate");
            textPhotoprintItemSizeId = bundle.getString("textPhotoprintItemSizeId");
            textPhotoprintItemSize = bundle.getString("textPhotoprintItemSize");
            textPhotoprintItemDisplayName = bundle.getString("textPhotoprintItemDisplayName");
            textPhotoprintItemCopy = bundle.getString("textPhotoprintItemCopy");
            textPhotoprintItemPath = bundle.getString("textViewPhotoprintItemPath");
            // The edited path starts equal to the original until an edit result or the done step
            // replaces it.
            myTextPhotoprintItemPathEdited = textPhotoprintItemPath;
            intPhotoprintIndex = bundle.getInt("intPhotoprintIndex");

            myPrintSizeIdArray = bundle.getStringArray("printSizeIdArray");
            myPrintSizeArray = bundle.getStringArray("printSizeArray");
            myPrintDisplayNameArray = bundle.getStringArray("printDisplayNameArray");
            myPrintRatioWidthArray = bundle.getStringArray("printRatioWidthArray");
            myPrintRatioHeightArray = bundle.getStringArray("printRatioHeightArray");
            myPrintMinWidthArray = bundle.getStringArray("printMinWidthArray");
            myPrintMinHeightArray = bundle.getStringArray("printMinHeightArray");
            myPrintMaxWidthArray = bundle.getStringArray("printMaxWidthArray");
            myPrintMaxHeightArray = bundle.getStringArray("printMaxHeightArray");

            myPrintPerCopyPriceArray = bundle.getStringArray("printPerCopyPriceArray");
        }

        // Sets the shared camera type from company.json before the views are built.
        readCompanyJson();

        imageLoader = new ImageLoader(this, 0, 150, R.drawable.damaged_image, "");
        myImageViewNewStudioModePhotoPrintEdit = findViewById(R.id.imageViewNewStudioModePhotoPrintEdit);
        mySpinnerPhotoPrintsCropOptionNewStudioMode = findViewById(R.id.spinnerPhotoPrintsCropOptionNewStudioMode);
        myEditTextNewPhotoPrintsOptionCropNoofCopiesNewStudioMode = findViewById(R.id.editTextNewPhotoPrintsOptionCropNoofCopiesNewStudioMode);
        myTextViewNewPhotoPrintsOptionCropPriceNewStudioMode = findViewById(R.id.textViewNewPhotoPrintsOptionCropPriceNewStudioMode);
        myButtonNewPhotoPrintsOptionCropNoofCopiesNewStudioMode = findViewById(R.id.buttonNewPhotoPrintsOptionCropNoofCopiesNewStudioMode);
        mySwitchNewPhotoPrintsOptionCropApplytoAllNewStudioMode = findViewById(R.id.switchNewPhotoPrintsOptionCropApplytoAllNewStudioMode);
        myButtonNewPhotoPrintsOptionCropBackNewStudioMode = findViewById(R.id.buttonNewPhotoPrintsOptionCropBackNewStudioMode);

        // Finishing without setResult leaves the default RESULT_CANCELED for the caller, so no
        // size or copy change is returned.
        myButtonNewPhotoPrintsOptionCropBackNewStudioMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Price is rate times copies, then formatted with amount_display_format; for example a
        // rate of "2.5" and copies of "3" give 7.5. A non-numeric rate or copy string makes
        // valueOf throw NumberFormatException here.
        String displayAmt = String.format(getResources().getString(R.string.amount_display_format), Float.valueOf(textPhotoprintItemRate) * Integer.valueOf(textPhotoprintItemCopy));
        myTextViewNewPhotoPrintsOptionCropPriceNewStudioMode.setText(String.format("Amount %s%s", comUtils.dispCurrency, displayAmt));
        myEditTextNewPhotoPrintsOptionCropNoofCopiesNewStudioMode.setText(textPhotoprintItemCopy);
        imageLoader.DisplayImage(mySelectedImageFile, myImageViewNewStudioModePhotoPrintEdit);
        // The tag holds the path of the image now shown; advanceClicked and the done step read it,
        // and updateMe replaces it.
        myImageViewNewStudioModePhotoPrintEdit.setTag(mySelectedImageFile);

        mySwitchNewPhotoPrintsOptionCropApplytoAllNewStudioMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        PhotoPrintOptionItemAdapter mAdapter = new PhotoPrintOptionItemAdapter(NewStudioModePhotoPrintEditActivity.this);
        mySpinnerPhotoPrintsCropOptionNewStudioMode.setAdapter(mAdapter);

        // Without a break, the last case-insensitive match wins: ids {"A","B","a"} searched for
        // "a" select index 2. When nothing matches, the first size (index 0) is used.
        int initialSelection = 0;
        for (int i=0; i<myPrintSizeIdArray.length; i++) {
            if (myPrintSizeIdArray[i].equalsIgnoreCase(textPhotoprintItemSizeId)) {
                initialSelection = i;
            }
        }
        // Set initial selections and limits.

        try {
            ratioWidth = Float.valueOf(myPrintRatioWidthArray[initialSelection]);
            ratioHeight = Float.valueOf(myPrintRatioHeightArray[initialSelection]);
            minWidth = Integer.valueOf(myPrintMinWidthArray[initialSelection]);
            minHeight = Integer.valueOf(myPrintMinHeightArray[initialSelection]);
            maxWidth = Integer.valueOf(myPrintMaxWidthArray[initialSelection]);
            maxHeight = Integer.valueOf(myPrintMaxHeightArray[initialSelection]);
        }
        catch (Exception e) {
            ratioWidth = 4.0f;
            ratioHeight = 6.0f;
            minWidth = 400;
            minHeight = 600;
            maxWidth = 1200;
            maxHeight = 1800;
        }
        FrameLayout frameLayoutContainer = findViewById(R.id.frameLayoutContainer);
        ViewGroup.LayoutParams frameLayoutParams = frameLayoutContainer.getLayoutParams();
        // The fragment container takes its height from the shared CommonUtils.cuBottomViewHeight.
        frameLayoutParams.height = CommonUtils.cuBottomViewHeight;
        frameLayoutContainer.setLayoutParams(frameLayoutParams);


        // Set before the selection and listener so that the spinner's first onItemSelected for the
        // initial position is ignored by selectRequiredSize.
        iCurrentSelection = initialSelection;
        mySpinnerPhotoPrintsCropOptionNewStudioMode.setSelection(initialSelection);
        mySpinnerPhotoPrintsCropOptionNewStudioMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                selectRequiredSize(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The fragment is added only on first creation; after a recreation the FragmentManager
        // restores the fragment it already holds, and adding it again would stack a second one in
        // the container.
        if (savedInstanceState == null) {
            // Build fragment from JSON resource file

            myFragmentString = CommonUtils.readFileFromAssets("NewStudioModePhotoPrintEditFragmentJson.json",this);
            // Button Id "3" is labelled with the current size and button Id "4" with the current
            // copy count.
            if(textPhotoprintItemSize.equals(myListDescriptionIt.get(0).getDisplayName())) {
                myFragmentString = CommonUtils.updateView(myFragmentString, "Id", "3", "ButtonSymbol", "", myListDescriptionIt.get(0).getDisplayName());
            } else {
                myFragmentString = CommonUtils.updateView(myFragmentString,"Id", "3","ButtonSymbol","",textPhotoprintItemSize);
            }
            if(textPhotoprintItemCopy.equals("1")) {
                myFragmentString = CommonUtils.updateView(myFragmentString,"Id", "4","ButtonSymbol","","1");
            } else {
                myFragmentString = CommonUtils.updateView(myFragmentString,"Id", "4","ButtonSymbol","",textPhotoprintItemCopy);
            }

            // The fragment reads its layout from the "fragmentString" argument and reports clicks
            // through the FragmentButtonClick callbacks below.
            ButtonsFragment bf = new ButtonsFragment();

            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putString("fragmentString", myFragmentString);

            bf.setArguments(fragmentBundle);

            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().add(R.id.frameLayoutContainer, bf).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("Avairy Crash", "Avairy Crash");


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 1020, when the result carries both extras and a URI, the file or folder at
        // the URI path is deleted through DeleteRecursiveFolder.
        if(requestCode == 1020) {
            if (data != null) {
                Uri mImageUri;
                Bundle extra = data.getExtras();
                mImageUri = data.getData();
                if ((extra != null) && (mImageUri != null)) {
                    String sourceFilePath = mImageUri.getPath();
                    CommonUtils.DeleteRecursiveFolder(new File(sourceFilePath), true, true);
                }
            }
        } else if(requestCode == 9103) {
            if (data != null && resultCode == RESULT_OK)  {
                String sizeId = data.getStringExtra("textPhotoprintItemSizeId");
                String myLastError = data.getStringExtra("myLastError");
                int intPhotoprintIndex = data.getIntExtra("intPhotoprintIndex", -1);
                String textPhotoprintItemPathEdited = data.getStringExtra("textPhotoprintItemPathEdited");
                // An error message takes priority and is shown as an alert, leaving the size and
                // image unchanged. Otherwise the size and path are taken over only for a
                // non-negative index (the default is -1 when the extra is absent) and a non-empty
                // path.
                if ((myLastError != null) && (!myLastError.isEmpty())) {
                    CommonUtils.showAlertDialog(this, myLastError, TAG);
                } else if ((intPhotoprintIndex >= 0) && (!textPhotoprintItemPathEdited.isEmpty())) {
                    textPhotoprintItemSizeId = sizeId;
                    updateMe(textPhotoprintItemPathEdited);
                }
            }
        }
    }

    // To update the image file path of myImageViewNewStudioModePhotoPrintEdit's tag.
    public void updateMe(String theOutputPath) {
        // An empty path is ignored, so the view and the tag keep the previous image.
        if(!theOutputPath.isEmpty()) {
            myTextPhotoprintItemPathEdited = theOutputPath;
            imageLoader.DisplayImage(myTextPhotoprintItemPathEdited, myImageViewNewStudioModePhotoPrintEdit);
            myImageViewNewStudioModePhotoPrintEdit.setTag(myTextPhotoprintItemPathEdited);
        }
    }
    /**
     * Holds the label view of one SizeAdapter row; PhotoPrintOptionItemAdapter declares its own
     * nested ViewHolder, which hides this one inside that class.
     */
    private class ViewHolder {
        TextView myTextViewSize;
    }

    /**
     * Row adapter for the size and copies dialogs. mtype ("size" or "copy") chooses which selector
     * a row click calls, and mSelectedSize chooses the highlighted row.
     */
    private class SizeAdapter extends BaseAdapter {
        private Context myContext;
        private ArrayList<String> mySizeArrayList;
        private LayoutInflater mInflater;
        /**
         * Shared across getView calls and reassigned at the start of each call, so it only refers
         * to the row being bound.
         */
        ViewHolder holder;
        private boolean isMySelected = false;
        private ListView mlistViewApply;
        String mtype = "";

        public SizeAdapter(Context theContext, ArrayList<String> theSizeArrayList, ListView thelistViewApply, String theType) {

            myContext = theContext;
            mySizeArrayList = theSizeArrayList;
            mInflater = LayoutInflater.from(theContext);

            mlistViewApply = thelistViewApply;
            mtype = theType;
        }

        @Override
        public int getCount() {
            return mySizeArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return mySizeArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // New rows get a holder stored in their tag; recycled rows get theirs back from the
            // tag instead of looking up views again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.size_item_layout, null);
                holder = new ViewHolder();

                holder.myTextViewSize = convertView.findViewById(R.id.textViewSize);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The listener is attached again on every bind because the captured final position
            // changes when a row is recycled for another position.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Row position maps straight to the selector argument: in the copies list,
                    // position 4 shows "5", and selectRequiredCopies(4) sets 5 copies. In the size
                    // list, rows follow myPrintSizeArray order, so the position is the size index.
                    mSelectedSize = position;

                    if (mtype.equalsIgnoreCase("copy")) {
                        selectRequiredCopies(mSelectedSize);
                    } else if (mtype.equalsIgnoreCase("size")) {
                        selectRequiredSize(mSelectedSize);
                    }

                    // Redrawing all rows moves the highlight to the newly selected position.
                    mlistViewApply.invalidateViews();
                }
            });

            if (convertView != null) {

                String size = mySizeArrayList.get(position).toString();
                holder.myTextViewSize.setText(size);
                // Only the row at mSelectedSize gets the hint colour; every other row is reset to
                // the background colour, so recycled rows carry no stale highlight.
                if (mSelectedSize == position) {
                    holder.myTextViewSize.setBackgroundColor(getResources().getColor(R.color.activity_hint_color));
                } else {
                    holder.myTextViewSize.setBackgroundColor(getResources().getColor(R.color.activity_background_color));
                }
            }

            return convertView;
        }
    }

    /**
     * Spinner adapter listing myPrintSizeArray. A spinner position is therefore also the index
     * into every parallel print array.
     */
    private class PhotoPrintOptionItemAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public PhotoPrintOptionItemAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return myPrintSizeArray.length;
        }

        @Override
        public Object getItem(int position) {
            return myPrintSizeArray[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                v = mInflater.inflate(R.layout.list_option_item, null);

                ViewHolder holder = new ViewHolder();
                // ViewHolder here resolves to the nested class below; the cast needs the layout's
                // checkedTextViewItemName view to be a CheckedTextView.
                holder.txtName = (CheckedTextView)v.findViewById(R.id.checkedTextViewItemName);

                v.setTag(holder);
            }
            // Rows, new or recycled, always get the label for their current position.
            if (v != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                holder.txtName.setText(myPrintSizeArray[position]);
            }

            return v;
        }

        class ViewHolder {
            private TextView txtName;
        }
    }

    // Read company json file.
    private String readCompanyJson() {
        String message = "";
        myCompanyJSONObject = CommonUtils.loadCompanyJsonFile(this, "company.json");
        // The camera type changes only when company.json loaded; the first CameraType entry is
        // passed as the default value argument.
        if(myCompanyJSONObject != null) {
            CommonUtils.SelectedCameraType = CommonUtils.getStringFromJson(myCompanyJSONObject, "CameraType", CommonUtils.CameraType.get(0).toString());
        }
        return message;
    }

    /**
     * Returns null when the shared folder path is unset or the folder does not exist; otherwise it
     * returns a .jpg name stamped with the current milliseconds. Building the File creates nothing
     * on disk, and two calls in the same millisecond get the same name.
     */
    private File getNextFileName() {
        if( comUtils.myValviRiaAviaryPath == null){
            return null;
        }
        File tempFolder = new File(comUtils.myValviRiaAviaryPath);

        return (tempFolder.exists()) ? new File(comUtils.myValviRiaAviaryPath, "aviary_" + System.currentTimeMillis() + ".jpg") : null;
    }

    /**
     * Copies the shown image into Temp/Crop under its own name, then records that copy as the
     * source path and a fresh output path in the fields.
     */
    private void advanceClicked(boolean theAddAviaryIntent) {
        String selectedImage = myImageViewNewStudioModePhotoPrintEdit.getTag().toString();
        File selectedImageFile = new File(selectedImage);
        String selectedImageName = selectedImageFile.getName();

        if ((myImageViewNewStudioModePhotoPrintEdit.getTag() != null) && (!selectedImage.isEmpty())) {
            // The InputImage path is the default source; it is replaced by the temp copy when the
            // copy exists. A failed copy is only printed, and the existence check then decides.
            String targetFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/InputImage/" + mySelectedType + "/" + selectedImageName;
            String tempImageFilePath = root_sd + "/" + CommonUtils.AppFolderName + "/Temp/Crop/" + selectedImageName;

            try {
                CommonUtils.copyDirectoryOrFile(new File(selectedImage), new File(tempImageFilePath));
            } catch (IOException e) {
                e.printStackTrace();
            }

            File tempImageFile = new File(tempImageFilePath);
            if (tempImageFile.exists()) {
                targetFilePath =  tempImageFilePath;
            }
            if (targetFilePath != null) {
                File file = getNextFileName();
                if (file != null)
                {
                    // Both fields are set together, and only when an output file name could be
                    // produced.
                    myOutputFilePath =  file.getAbsolutePath();
                    mySelectedImagePath = targetFilePath;
                } else {
                    // With no output file available, an alert is shown and both fields keep their
                    // previous values.
                    new AlertDialog.Builder(this)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage("7024 - Error : Failed to create a new File for Aviary usage.")
                            .show();
                }
            } else {
                // Image / photo selection for the Aviary failed.
                Toast.makeText(this, "7015 - Error : Image / Photo selection failed, Please try again.", Toast.LENGTH_LONG).show();
            }
        } else {
            // Photo Selection Error Toast
            Toast.makeText(this, "1413 - Error : Cannot find photo to edit.", Toast.LENGTH_LONG).show();
        }
    }

    private void onDialogSizeClick(Context ctx, String jsonString) {

        // A row click applies the size at once through selectRequiredSize; the two buttons only
        // set the apply-to-all switch and close the dialog.
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.size_quantity_dialog);

        ArrayList<String> sizeArrayList = new ArrayList<String>();
        TextView textViewSizeQuantitiy = dialog.findViewById(R.id.textViewSizeQuantitiy);
        textViewSizeQuantitiy.setText("Select Size: ");

        ListView listViewApply = dialog.findViewById(R.id.listViewApply);
        Button buttonDialogApply = dialog.findViewById(R.id.buttonDialogApply);
        Button buttonDialogApplyToAll = dialog.findViewById(R.id.buttonDialogApplyToAll);

        for (int i=0; i<myPrintSizeArray.length; i++) {
            sizeArrayList.add(""+ myPrintSizeArray[i].toString());
        }

        listViewApply.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listViewApply.setSelector(android.R.color.holo_blue_light);
        mySizeAdapter = new NewStudioModePhotoPrintEditActivity.SizeAdapter(this, sizeArrayList, listViewApply, "size");
        listViewApply.setAdapter(mySizeAdapter);

        listViewApply.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = 0;
                // Maps the clicked label back to an index, taking the first case-insensitive
                // match: labels {"4x6","5x7","4X6"} send a click on the third row to index 0.
                for (int i=0; i<myPrintSizeArray.length; i++) {
                    if (myPrintSizeArray[i].equalsIgnoreCase(sizeArrayList.get(position).toString())) {
                        index = i;
                        break;
                    }
                }
                NewStudioModePhotoPrintEditActivity.this.selectRequiredSize(index);
            }
        });

        buttonDialogApply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Apply clears the switch and Apply to All sets it; the done step returns the
                // switch state as photoprintOptionsApplytoAll.
                NewStudioModePhotoPrintEditActivity.this.mySwitchNewPhotoPrintsOptionCropApplytoAllNewStudioMode.setChecked(false);

                dialog.cancel();
            }
        });

        buttonDialogApplyToAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NewStudioModePhotoPrintEditActivity.this.mySwitchNewPhotoPrintsOptionCropApplytoAllNewStudioMode.setChecked(true);

                dialog.cancel();
            }
        });

        dialog.show();

    }

    private void selectRequiredSize(int thePosition) {

        // Re-selecting the position already applied does nothing except record it again. A new
        // position updates rate, id, label, name, price, limits and the size button.
        if (iCurrentSelection != thePosition) {

            textPhotoprintItemRate = myPrintPerCopyPriceArray[thePosition];
            textPhotoprintItemSizeId = myPrintSizeIdArray[thePosition];
            textPhotoprintItemSize = myPrintSizeArray[thePosition];
            textPhotoprintItemDisplayName = myPrintDisplayNameArray[thePosition];

            // The amount uses the copy count currently in the edit text, so a size change keeps
            // the chosen copies; a non-numeric count throws NumberFormatException.
            String displayAmt = String.format(getResources().getString(R.string.amount_display_format), Float.valueOf(textPhotoprintItemRate) * Integer.valueOf(myEditTextNewPhotoPrintsOptionCropNoofCopiesNewStudioMode.getText().toString()));
            myTextViewNewPhotoPrintsOptionCropPriceNewStudioMode.setText(String.format("Amount %s%s", comUtils.dispCurrency, displayAmt));

            // The same fallback as in onCreate applies: any missing or non-numeric value resets
            // all six limits to the fixed defaults.
            try {
                ratioWidth = Float.valueOf(myPrintRatioWidthArray[thePosition]);
                ratioHeight = Float.valueOf(myPrintRatioHeightArray[thePosition]);
                minWidth = Integer.valueOf(myPrintMinWidthArray[thePosition]);
                minHeight = Integer.valueOf(myPrintMinHeightArray[thePosition]);
                maxWidth = Integer.valueOf(myPrintMaxWidthArray[thePosition]);
                maxHeight = Integer.valueOf(myPrintMaxHeightArray[thePosition]);
            }
            catch (Exception e) {
                ratioWidth = 4.0f;
                ratioHeight = 6.0f;
                minWidth = 400;
                minHeight = 600;
                maxWidth = 1200;
                maxHeight = 1800;
            }
            // The size button shows the display name here, while onCreate labelled it with the
            // size text.
            myFragmentString =  CommonUtils.updateView(myFragmentString, "Id", "3", "ButtonSymbol", "", myPrintDisplayNameArray[thePosition]);

            if (myFragmentString != null) {
                // Re-initialising the fragment added in onCreate makes its buttons pick up the
                // rewritten JSON.
                ButtonsFragment fragment = (ButtonsFragment) getFragmentManager().findFragmentById(R.id.frameLayoutContainer);
                fragment.initializeFragment(myFragmentString);
            }
        }
        // Recorded even when nothing changed, so the next call compares against the latest
        // position.
        iCurrentSelection = thePosition;
    }

    private void onDialogCopiesClick(Context ctx) {

        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.size_quantity_dialog);

        ArrayList<String> copyArrayList = new ArrayList<String>();
        TextView textViewSizeQuantitiy = dialog.findViewById(R.id.textViewSizeQuantitiy);
        textViewSizeQuantitiy.setText("Select Quantity: ");

        ListView listViewApply = dialog.findViewById(R.id.listViewApply);
        Button buttonDialogApply = dialog.findViewById(R.id.buttonDialogApply);
        Button buttonDialogApplyToAll = dialog.findViewById(R.id.buttonDialogApplyToAll);

        // Offers counts 1 to 99; the loop stops before 100.
        for (int i=1; i<100; i++) {
            copyArrayList.add(""+ i);
        }

        mySizeAdapter = new NewStudioModePhotoPrintEditActivity.SizeAdapter(this, copyArrayList, listViewApply, "copy");

        listViewApply.setAdapter(mySizeAdapter);

        listViewApply.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Converts the label to the zero-based form that selectRequiredCopies expects: "1"
                // becomes 0, and the method adds 1 back.
                int index = Integer.parseInt(copyArrayList.get(position).toString()) - 1;
                NewStudioModePhotoPrintEditActivity.this.selectRequiredCopies(index);
            }
        });

        buttonDialogApply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NewStudioModePhotoPrintEditActivity.this.mySwitchNewPhotoPrintsOptionCropApplytoAllNewStudioMode.setChecked(false);

                dialog.cancel();
            }
        });

        buttonDialogApplyToAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NewStudioModePhotoPrintEditActivity.this.mySwitchNewPhotoPrintsOptionCropApplytoAllNewStudioMode.setChecked(true);

                dialog.cancel();
            }
        });

        dialog.show();

    }

    private void selectRequiredCopies(int thePosition) {

        // thePosition is zero-based: position 2 shows 3 copies and prices rate times 3. The edit
        // text, the copies button and the amount always update.
        this.myEditTextNewPhotoPrintsOptionCropNoofCopiesNewStudioMode.setText(String.valueOf(thePosition + 1));
        myButtonNewPhotoPrintsOptionCropNoofCopiesNewStudioMode.setText(String.valueOf(thePosition + 1));
        String displayAmt = String.format(getResources().getString(R.string.amount_display_format), Float.valueOf(textPhotoprintItemRate) * (thePosition + 1));
        this.myTextViewNewPhotoPrintsOptionCropPriceNewStudioMode.setText(String.format("Amount %s%s", comUtils.dispCurrency, displayAmt));

        // The fragment JSON is rebuilt only when the count differs from the stored one; with a
        // stored "3", position 2 skips the rebuild. The stored count is then updated.
        if ((Integer.valueOf(textPhotoprintItemCopy) - 1) != thePosition) {
            myFragmentString =  CommonUtils.updateView(myFragmentString, "Id", "4", "ButtonSymbol", "", String.valueOf(thePosition+1));

            if (myFragmentString != null) {
                ButtonsFragment fragment = (ButtonsFragment) getFragmentManager().findFragmentById(R.id.frameLayoutContainer);
                fragment.initializeFragment(myFragmentString);
            }

            textPhotoprintItemCopy = String.valueOf(thePosition +1);
        }
    }

    /**
     * Buttons one and two both run advanceClicked, three opens the size dialog, four the copies
     * dialog, and five completes.
     */
    @Override
    public void FragmentButtonClickOneComplete(String theFragmentJson, String theId, View v) {
        advanceClicked(true);
    }

    @Override
    public void FragmentButtonClickTwoComplete(String theFragmentJson, String theId, View v) {
        advanceClicked(false);
    }

    @Override
    public void FragmentButtonClickThreeComplete(String theFragmentJson, String theId, View v) {
        onDialogSizeClick(this, theFragmentJson);
    }

    @Override
    public void FragmentButtonClickFourComplete(String theFragmentJson, String theId, View v) {
        onDialogCopiesClick(this);
    }

    /**
     * The result is set inside photoPrintOptionsToAviaryOrDone before finish, so the caller
     * receives it.
     */
    @Override
    public void FragmentButtonClickFiveComplete(String theFragmentJson, String theId, View v) {
        photoPrintOptionsToAviaryOrDone(false);
        finish();
    }

    private void photoPrintOptionsToAviaryOrDone(boolean isAviary) {

        // Reading the tag first makes both branches use the path of the image currently shown.
        myTextPhotoprintItemPathEdited = myImageViewNewStudioModePhotoPrintEdit.getTag().toString();

        // The edit branch passes the size, its limits and the current path as string extras to
        // PhotoPrintEdit; its result returns through onActivityResult under 9103.
        if (isAviary) {
            Intent newintent = new Intent(this, PhotoPrintEdit.class);
            newintent.putExtra("PhotoPrintId", textPhotoprintItemId);

            newintent.putExtra("textPhotoprintOptionsCropPosX", String.format("%d",myCropPosX));
            newintent.putExtra("textPhotoprintOptionsCropPosY", String.format("%d",myCropPosY));
            newintent.putExtra("textPhotoprintOptionsCropWidth", String.format("%d",myCropW));
            newintent.putExtra("textPhotoprintOptionsCropHeight", String.format("%d",myCropH));

            newintent.putExtra("textPhotoprintItemSizeId", textPhotoprintItemSizeId);
            newintent.putExtra("textPhotoprintItemSize", textPhotoprintItemSize);
            newintent.putExtra("textPhotoprintItemDisplayName", textPhotoprintItemDisplayName);

            newintent.putExtra("printWidth", "" + maxWidth);
            newintent.putExtra("printHeight", "" + maxHeight);

            newintent.putExtra("printMinWidth", "" + minWidth);
            newintent.putExtra("printMinHeight", "" + minHeight);

            newintent.putExtra("printRatioWidth", "" + ratioWidth);
            newintent.putExtra("printRatioHeight", "" + ratioHeight);
            newintent.putExtra("intPhotoprintIndex", intPhotoprintIndex);
            newintent.putExtra("textViewPhotoprintItemPath", myTextPhotoprintItemPathEdited);

            newintent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);

            startActivityForResult(newintent, 9103);

        } else {
            // The done branch returns size, crop values, limits, copy count and the switch state
            // to the caller.
            Intent data = new Intent();

            data.putExtra("textPhotoprintItemSizeId", textPhotoprintItemSizeId);

            data.putExtra("textPhotoprintOptionsCropPosX", String.format("%d", myCropPosX));
            data.putExtra("textPhotoprintOptionsCropPosY", String.format("%d", myCropPosY));
            data.putExtra("textPhotoprintOptionsCropWidth", String.format("%d", myCropW));
            data.putExtra("textPhotoprintOptionsCropHeight", String.format("%d", myCropH));

            data.putExtra("textPhotoprintOptionsMinWidth", String.format("%d", minWidth));
            data.putExtra("textPhotoprintOptionsMinHeight", String.format("%d", minHeight));

            String textPhotoprintOptionsNoofCopies = myEditTextNewPhotoPrintsOptionCropNoofCopiesNewStudioMode.getText().toString();
            data.putExtra("textPhotoprintOptionsNoofCopies", textPhotoprintOptionsNoofCopies);

            boolean photoprintOptionsApplytoAll = mySwitchNewPhotoPrintsOptionCropApplytoAllNewStudioMode.isChecked();
            data.putExtra("photoprintOptionsApplytoAll", photoprintOptionsApplytoAll);

            // With myUpdatedFilePath empty, no file exists, so the source becomes the tag path
            // read above.
            File updatedFile = new File(myUpdatedFilePath);
            if (!updatedFile.exists()) {
                myUpdatedFilePath = myTextPhotoprintItemPathEdited;
            }
            File source = new File(myUpdatedFilePath);
            String targetFilePath;
            // The extension comes from the source path, so ".../img.jpg" gives "jpg" and the
            // target becomes InputImage/<type>/<item id>.jpg.
            String ext = MimeTypeMap.getFileExtensionFromUrl(myUpdatedFilePath);

            targetFilePath = Environment.getExternalStorageDirectory().toString() + "/" + CommonUtils.AppFolderName + "/InputImage/" + mySelectedType + "/" + textPhotoprintItemId +"."+ext;

            try {
                CommonUtils.copyDirectoryOrFile(source, new File(targetFilePath));

                // An empty path tells the caller the item's file path is unchanged; any other
                // target is reported as the new path.
                if (!targetFilePath.equals(textPhotoprintItemPath)) {
                    data.putExtra("textPhotoprintItemPathEdited", targetFilePath);
                } else {
                    data.putExtra("textPhotoprintItemPathEdited", "");
                }

                data.putExtra("intPhotoprintIndex", intPhotoprintIndex);
                setResult(RESULT_OK, data);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Error: Unable to write modified photo file.", Toast.LENGTH_LONG).show();
                // If the copy fails, the user sees a toast and the caller receives RESULT_CANCELED
                // with the extras filled so far.
                setResult(RESULT_CANCELED, data);
            }
        }
    }
}

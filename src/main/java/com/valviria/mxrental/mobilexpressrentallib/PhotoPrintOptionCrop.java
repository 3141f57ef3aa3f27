/*
 * An Android activity that lets the user pick a print size, a copy count and a crop box for one
 * photo, then either returns those choices to its caller or passes the photo to PhotoPrintEdit for
 * editing. onCreate reads the photo path, any earlier crop and the per-size arrays from the intent
 * extras, loads the photo and wires the spinners and buttons. The size-array fields are parallel
 * and indexed by spinner position. The photo area is laid out once on the first window focus, and
 * later size changes or edits re-lay it out directly. Done calls
 * photoPrintOptionsToAviaryOrDone(false) and finishes, while Edit starts PhotoPrintEdit with
 * request code 9103, whose result onActivityResult takes in.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class PhotoPrintOptionCrop extends Activity {
	private final String TAG="Photo Print Options";
	private CommonUtils comUtils;

	/**
	 * Parallel string arrays from the extras, one entry per print size and indexed by spinner
	 * position; numeric entries are parsed only when a size is used.
	 */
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
	 * Per-copy price strings; selecting a size copies its entry into textPhotoprintItemRate, which
	 * every price update multiplies by the copy count.
	 */
	private String[] myPrintPerCopyPriceArray;
	private String textPhotoprintItemId;
	private String textPhotoprintItemRate;
	private String textPhotoprintItemSizeId;
	private String textPhotoprintItemSize;
	private String textPhotoprintItemDisplayName;
	private String textPhotoprintItemCopy;
	private String textPhotoprintItemPath;
	/**
	 * Path of the photo now shown; it starts equal to textPhotoprintItemPath and changes only when
	 * PhotoPrintEdit returns an edited file.
	 */
	private String myTextPhotoprintItemPathEdited;
	/**
	 * Passed through unchanged to PhotoPrintEdit and back in the Done result so the caller can
	 * tell which photo this was.
	 */
	private int intPhotoprintIndex;
	private TextView textViewPhotoprintOptionsPrice;
	private Button buttonPhotoprintOptionsNoofCopies;
	private EditText editTextPhotoprintOptionsNoofCopies;
	private Button buttonPhotoprintOptionsMinus;
	private Button buttonPhotoprintOptionsPlus;
	private Bitmap bm=null;
	private Bitmap blankBitmap=null;
	/**
	 * Read only by rePositionImageView, which fits the photo of this size into a view of this
	 * size.
	 */
	private int imageWidth;
	private int imageHeight;
	private int imageViewWidth;
	private int imageViewHeight;
	/**
	 * Aspect of the selected print size, used for the crop box and the returned crop size; 4 by 6
	 * when the size's entries can't be parsed.
	 */
	private float ratioWidth;
	private float ratioHeight;
	/**
	 * Pixel limits of the selected size; all four go to PhotoPrintEdit, and only the minimums go
	 * into the Done result.
	 */
	private int minWidth;
	private int minHeight;
	private int maxWidth;
	private int maxHeight;
	private Button buttonPhotoprintOptionsBack;
	private Button buttonPhotoPrintsOptionCropPhotoEdit;
	private Button buttonPhotoprintOptionsDone;
	private Spinner spinnerPhotoPrintOptions=null;
	private Spinner spinnerPhotoPrintNoOfCopies=null;
	/**
	 * Spinner position last accepted; -1 until onCreate has validated the initial size, and
	 * checkPhotoValidity moves the spinner back here when a size is rejected.
	 */
	private int iCurrentSelection=-1;
	/**
	 * Half of the image overflow beyond the crop box, set by rePositionImageView along the
	 * overflowing axis only.
	 */
	private int cropHorizontal;
	private int cropVertical;
	private DgExtendedImageView imageViewPhotoprintOptionsPhotoMain;
	private ProgressBar myProgressBarPhotoprintOptionsPhotoEdit;
	private ImageView imageViewBlankPhotoprintsOptionsPhotoMain;
	/**
	 * Crop rectangle received from the caller, in full-image pixels; all four are 0 when any extra
	 * is missing or unparsable.
	 */
	private int myCropPosX;
	private int myCropPosY;
	private int myCropWidth;
	private int myCropHeight;
	/**
	 * Size of the decoded bitmap, which may be subsampled and so smaller than the file.
	 */
	private int myImageWidth;
	private int myImageHeight;
	/**
	 * Size of the image file itself, read from a bounds-only decode and used to map view
	 * coordinates back onto the file.
	 */
	private int myFullImageWidth;
	private int myFullImageHeight;
	private Rect myFullImageCropRect;
	RelativeLayout myRelativeLayoutImageFirstActivity;
	/**
	 * Size of the photo's container, captured at the first window focus; resetImageLayoutView fits
	 * the bitmap into it.
	 */
	private int myRelativeLayoutWidth;
	private int myRelativeLayoutHeight;
	private float mx;
	private float my;
	/**
	 * True until the first window focus has measured the layout; while true, the size and edit
	 * handlers skip re-layout.
	 */
	private boolean onlyOnce;

	private String aviarySessionId = null;
	private String myAviaryInputFilePath = "";
	private String myAviaryOutputFilePath = "";
	Uri myAviaryPhotoEditFileUri  = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_print_options_crop);

		onlyOnce=true;
		// The launching intent must carry extras, since every value below is read from this
		// bundle.
		Bundle bundle = this.getIntent().getExtras();
		myProgressBarPhotoprintOptionsPhotoEdit = findViewById(R.id.progressPhotoPrintsOptionCropBarPhotoEdit);
		comUtils=(CommonUtils)bundle.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
		textPhotoprintItemId=bundle.getString("PhotoPrintId");
		textPhotoprintItemRate=bundle.getString("textPhotoprintItemRate");
		textPhotoprintItemSizeId=bundle.getString("textPhotoprintItemSizeId");
		textPhotoprintItemSize=bundle.getString("textPhotoprintItemSize");
		textPhotoprintItemDisplayName=bundle.getString("textPhotoprintItemDisplayName");
		textPhotoprintItemCopy=bundle.getString("textPhotoprintItemCopy");
		textPhotoprintItemPath=bundle.getString("textViewPhotoprintItemPath");
		myTextPhotoprintItemPathEdited=textPhotoprintItemPath;
		intPhotoprintIndex=bundle.getInt("intPhotoprintIndex");
		// The four crop values are parsed together, so one bad or missing value zeroes all four
		// and the setCropRect call below is skipped.
		try{
			myCropPosX=Integer.valueOf(bundle.getString("textPhotoprintOptionsCropPosX"));
			myCropPosY=Integer.valueOf(bundle.getString("textPhotoprintOptionsCropPosY"));
			myCropWidth=Integer.valueOf(bundle.getString("textPhotoprintOptionsCropWidth"));
			myCropHeight=Integer.valueOf(bundle.getString("textPhotoprintOptionsCropHeight"));
		}catch(Exception ex){
			myCropPosX=0;
			myCropPosY=0;
			myCropWidth=0;
			myCropHeight=0;
		}
		myPrintSizeIdArray=bundle.getStringArray("printSizeIdArray");
		myPrintSizeArray=bundle.getStringArray("printSizeArray");
		myPrintDisplayNameArray=bundle.getStringArray("printDisplayNameArray");
		myPrintRatioWidthArray=bundle.getStringArray("printRatioWidthArray");
		myPrintRatioHeightArray=bundle.getStringArray("printRatioHeightArray");
		myPrintMinWidthArray=bundle.getStringArray("printMinWidthArray");
		myPrintMinHeightArray=bundle.getStringArray("printMinHeightArray");
		myPrintMaxWidthArray=bundle.getStringArray("printMaxWidthArray");
		myPrintMaxHeightArray=bundle.getStringArray("printMaxHeightArray");
		myPrintPerCopyPriceArray=bundle.getStringArray("printPerCopyPriceArray");
		
		imageViewPhotoprintOptionsPhotoMain = findViewById(R.id.dgExtendedImageViewPhotoPrintsOptionCropPhotoMain);
		imageViewBlankPhotoprintsOptionsPhotoMain = findViewById(R.id.imageViewBlankPhotoPrintsOptionCropPhotoMain);
		// Must run before setCropRect, because it sets myFullImageWidth and myFullImageHeight that
		// the crop mapping needs.
		loadPhoto();
		if ((myCropWidth > 0) && (myCropHeight > 0)) {
			// Passes left, top, right and bottom in full-image pixels; for example position 100,50
			// with size 400x600 gives 100,50,500,650.
			imageViewPhotoprintOptionsPhotoMain.setCropRect(myCropPosX, myCropPosY,
					(myCropPosX+myCropWidth),(myCropPosY+myCropHeight), 
					myFullImageWidth, myFullImageHeight);
		}
		myRelativeLayoutImageFirstActivity=findViewById(R.id.RelativeLayoutPhotoPrintsOptionCropImages);
		textViewPhotoprintOptionsPrice=findViewById(R.id.textViewPhotoPrintsOptionCropPrice);
		// Price is rate times copies with two decimals after the currency; rate "0.35" and copies
		// "3" show 1.05.
		textViewPhotoprintOptionsPrice.setText(String.format("Amount %s%1.2f",
				comUtils.dispCurrency,Float.valueOf(Float.valueOf(textPhotoprintItemRate)*Integer.valueOf(textPhotoprintItemCopy))));
		spinnerPhotoPrintOptions = findViewById(R.id.spinnerPhotoPrintsCropOption);
		spinnerPhotoPrintOptions.setAdapter(new PhotoPrintOptionItemAdapter(this));
		int initialSelection=0;
		// Picks the last size id that matches case-insensitively; with no match the first size is
		// used.
		for (int i=0;i<myPrintSizeIdArray.length;i++) {
			if (myPrintSizeIdArray[i].equalsIgnoreCase(textPhotoprintItemSizeId)) initialSelection=i;
		}
		// Any missing or unparsable entry falls back to a 4 by 6 ratio with 400x600 minimum and
		// 1200x1800 maximum pixels.
		try {
			ratioWidth = Float.valueOf(myPrintRatioWidthArray[initialSelection]);
			ratioHeight = Float.valueOf(myPrintRatioHeightArray[initialSelection]);
			minWidth = Integer.valueOf(myPrintMinWidthArray[initialSelection]);
			minHeight = Integer.valueOf(myPrintMinHeightArray[initialSelection]);
			maxWidth = Integer.valueOf(myPrintMaxWidthArray[initialSelection]);
			maxHeight = Integer.valueOf(myPrintMaxHeightArray[initialSelection]);
		}catch(Exception ex){
			ratioWidth = 4;
			ratioHeight = 6;
			minWidth = 400;
			minHeight = 600;
			maxWidth = 1200;
			maxHeight = 1800;
		}
		// A photo too small for the initial size ends the activity right after the alert, and none
		// of the listeners below are attached.
		if (!checkPhotoValidity(initialSelection)) finish();
		else {
			iCurrentSelection = initialSelection;
			spinnerPhotoPrintOptions.setSelection(initialSelection);
			spinnerPhotoPrintOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
						int position, long id) {
					// A callback for the position already accepted, as when the spinner reports
					// its initial selection, only records it.
					if (iCurrentSelection != position) {
						// On rejection the spinner is set back and iCurrentSelection stays as it
						// was, so the old size's rate and limits remain in force.
						if (!checkPhotoValidity(position))
							return; 
						textPhotoprintItemRate=myPrintPerCopyPriceArray[position];
						textPhotoprintItemSizeId=myPrintSizeIdArray[position];
						textPhotoprintItemSize=myPrintSizeArray[position];
						textPhotoprintItemDisplayName=myPrintDisplayNameArray[position];
						// Reprices with the new size's rate and the count currently in the copy
						// field, or the button's count while the field is cleared.
						int noOfCopies;
						try {
							noOfCopies=Integer.valueOf(editTextPhotoprintOptionsNoofCopies.getText().toString());
						} catch (NumberFormatException ex) {
							noOfCopies=Integer.valueOf(buttonPhotoprintOptionsNoofCopies.getText().toString());
						}
						textViewPhotoprintOptionsPrice.setText(String.format("Amount %s%1.2f",
								comUtils.dispCurrency,
								Float.valueOf(Float.valueOf(textPhotoprintItemRate)*noOfCopies)));
						// Same fallback as in onCreate when the new size's entries can't be
						// parsed.
						try {
							ratioWidth = Float.valueOf(myPrintRatioWidthArray[position]);
							ratioHeight = Float.valueOf(myPrintRatioHeightArray[position]);
							minWidth = Integer.valueOf(myPrintMinWidthArray[position]);
							minHeight = Integer.valueOf(myPrintMinHeightArray[position]);
							maxWidth = Integer.valueOf(myPrintMaxWidthArray[position]);
							maxHeight = Integer.valueOf(myPrintMaxHeightArray[position]);
						}catch(Exception ex){
							ratioWidth = 4;
							ratioHeight = 6;
							minWidth = 400;
							minHeight = 600;
							maxWidth = 1200;
							maxHeight = 1800;
						}
						// Before the first focus the container size isn't known yet, so the
						// re-layout is left to onWindowFocusChanged.
						if(!onlyOnce) resetImageLayoutView();
					}	
					iCurrentSelection=position;
				}
				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}
			});
			spinnerPhotoPrintNoOfCopies = findViewById(R.id.spinnerPhotoPrintsOptionCropCopies);
			// Rows show 1 to 999, so a spinner position is the copy count minus one.
			spinnerPhotoPrintNoOfCopies.setAdapter(new PhotoPrintOptionNoofCopyAdapter(this, 999));
			// A count of "3" selects position 2; the count must be numeric or this throws.
			spinnerPhotoPrintNoOfCopies.setSelection(Integer.valueOf(textPhotoprintItemCopy)-1);
			spinnerPhotoPrintNoOfCopies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
						int position, long id) {
					// Also fires after layout, by which time the field and button below are
					// assigned; it writes the same count to both and reprices.
					editTextPhotoprintOptionsNoofCopies.setText(String.valueOf(position+1));
					buttonPhotoprintOptionsNoofCopies.setText(String.valueOf(position+1));
					textViewPhotoprintOptionsPrice.setText(String.format("Amount %s%1.2f",
							comUtils.dispCurrency,Float.valueOf(Float.valueOf(textPhotoprintItemRate)*(position+1))));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				}	
			});
			editTextPhotoprintOptionsNoofCopies=findViewById(R.id.editTextPhotoPrintsOptionCropNoofCopies);
			editTextPhotoprintOptionsNoofCopies.setText(textPhotoprintItemCopy);
			buttonPhotoprintOptionsNoofCopies=findViewById(R.id.buttonPhotoPrintsOptionCropNoofCopies);
			buttonPhotoprintOptionsNoofCopies.setText(textPhotoprintItemCopy);
			// Tapping the count swaps the button for the editable field; the plus or minus button
			// swaps them back.
			buttonPhotoprintOptionsNoofCopies.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonPhotoprintOptionsNoofCopies.setVisibility(View.INVISIBLE);
					editTextPhotoprintOptionsNoofCopies.setVisibility(View.VISIBLE);
				}
			});
			buttonPhotoprintOptionsMinus=findViewById(R.id.buttonPhotoPrintsOptionCropMinus);
			buttonPhotoprintOptionsMinus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int noOfCopies;
					try {
						noOfCopies=Integer.valueOf(editTextPhotoprintOptionsNoofCopies.getText().toString());
					} catch (NumberFormatException ex) {
						// A cleared field keeps the count shown on the button.
						noOfCopies=Integer.valueOf(buttonPhotoprintOptionsNoofCopies.getText().toString());
						editTextPhotoprintOptionsNoofCopies.setText(String.valueOf(noOfCopies));
					}
					// While the typed-copies field is showing, minus only commits the typed value
					// and shows the button again; it steps by one only when the button is showing.
					// The result is kept within 1..1000.
					if (editTextPhotoprintOptionsNoofCopies.getVisibility() == View.VISIBLE) {
						editTextPhotoprintOptionsNoofCopies.setVisibility(View.INVISIBLE);
						buttonPhotoprintOptionsNoofCopies.setVisibility(View.VISIBLE);

					} else {
						// For example a button showing 1 steps to 0, which the check below raises
						// back to 1.
						noOfCopies--;
						editTextPhotoprintOptionsNoofCopies.setText(String.valueOf(noOfCopies));
					}
					if (noOfCopies <= 1) {
						noOfCopies=1;
						editTextPhotoprintOptionsNoofCopies.setText(String.valueOf(noOfCopies));
					}
					if (noOfCopies >= 1000) {
						noOfCopies=1000;
						editTextPhotoprintOptionsNoofCopies.setText(String.valueOf(noOfCopies));
					}
					buttonPhotoprintOptionsNoofCopies.setText(String.valueOf(noOfCopies));
					textViewPhotoprintOptionsPrice.setText(String.format("Amount %s%1.2f",
							comUtils.dispCurrency,Float.valueOf(Float.valueOf(textPhotoprintItemRate)*noOfCopies)));
				}
			});		
			buttonPhotoprintOptionsPlus=findViewById(R.id.buttonPhotoPrintsOptionCropPlus);
			buttonPhotoprintOptionsPlus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int noOfCopies;
					try {
						noOfCopies=Integer.valueOf(editTextPhotoprintOptionsNoofCopies.getText().toString());
					} catch (NumberFormatException ex) {
						// A cleared field keeps the count shown on the button.
						noOfCopies=Integer.valueOf(buttonPhotoprintOptionsNoofCopies.getText().toString());
						editTextPhotoprintOptionsNoofCopies.setText(String.valueOf(noOfCopies));
					}
					// Same commit-or-step rule as minus, stepping up; a button showing 999 goes to
					// 1000, and another press gives 1001, clamped back to 1000.
					if (editTextPhotoprintOptionsNoofCopies.getVisibility() == View.VISIBLE) {
						editTextPhotoprintOptionsNoofCopies.setVisibility(View.INVISIBLE);
						buttonPhotoprintOptionsNoofCopies.setVisibility(View.VISIBLE);
					} else {
						noOfCopies++;
						editTextPhotoprintOptionsNoofCopies.setText(String.valueOf(noOfCopies));
					}
					if (noOfCopies <= 1) {
						noOfCopies=1;
						editTextPhotoprintOptionsNoofCopies.setText(String.valueOf(noOfCopies));
					}
					if (noOfCopies >= 1000) {
						noOfCopies=1000;
						editTextPhotoprintOptionsNoofCopies.setText(String.valueOf(noOfCopies));
					}
					buttonPhotoprintOptionsNoofCopies.setText(String.valueOf(noOfCopies));
					textViewPhotoprintOptionsPrice.setText(String.format("Amount %s%1.2f",
							comUtils.dispCurrency,Float.valueOf(Float.valueOf(textPhotoprintItemRate)*noOfCopies)));
				}
			});	
			buttonPhotoprintOptionsBack=findViewById(R.id.buttonPhotoPrintsOptionCropBack);
			// Back finishes without setResult, so the caller gets the platform default cancelled
			// result and no choices.
			buttonPhotoprintOptionsBack.setText(getResources().getString(R.string.commontuils_back_title));
			buttonPhotoprintOptionsBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.gc(); 
					finish();
				}
			});	
			buttonPhotoprintOptionsDone=findViewById(R.id.buttonPhotoPrintsOptionCropDone);
			buttonPhotoprintOptionsDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The result is set inside the helper before finish, so the caller receives
					// it.
					photoPrintOptionsToAviaryOrDone(false);
					finish();
				}
			});	
			// Only turning the switch on asks for confirmation: Yes keeps it on and No turns it
			// off again; Done reads its state into the result.
			Switch switchPhotoprintOptionsApplytoAll = findViewById(R.id.switchPhotoPrintsOptionCropApplytoAll);
			switchPhotoprintOptionsApplytoAll.setOnCheckedChangeListener(    
					new CompoundButton.OnCheckedChangeListener() {  
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							final Switch switchControl = (Switch)buttonView;
							if (isChecked) {
								(new AlertDialog.Builder(PhotoPrintOptionCrop.this))
								.setTitle(
										getResources().getString(R.string.activity_photo_print_options_confirm_apply_to_all) + "...")
										.setMessage(getResources().getString(R.string.activity_photo_print_options_confirm_apply_to_all_message))
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {  
											}  
										})
										.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {  
											public void onClick(DialogInterface dialog, int which) {  
												switchControl.setChecked(false);
											}   
										})  
										.setCancelable(true)
										.create()
										.show();
							}  
						}
					});  
			// Edit keeps this activity open and waits for PhotoPrintEdit's result under request
			// code 9103.
			buttonPhotoPrintsOptionCropPhotoEdit=findViewById(R.id.buttonPhotoPrintsOptionCropPhotoEdit);
			buttonPhotoPrintsOptionCropPhotoEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					photoPrintOptionsToAviaryOrDone(true);
				}
			});
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Stores the new orientation in the static CommonUtils.Orientation, where it is visible to
		// other code.
		CommonUtils.Orientation=newConfig.orientation;
	}

	@Override
	public void onBackPressed() {
		System.gc(); 
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_print_options, menu);
		// Returning false means the inflated menu is never shown.
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The first focus is the first point where the container has its measured size, so the
		// size is captured and the photo laid out only then.
		if(onlyOnce){
			myRelativeLayoutWidth = myRelativeLayoutImageFirstActivity.getWidth();
			myRelativeLayoutHeight = myRelativeLayoutImageFirstActivity.getHeight();
			resetImageLayoutView();
			onlyOnce=false;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean toSave = false;
		// 9103 is the request code used when starting PhotoPrintEdit. A returned error is shown;
		// otherwise the returned size id and edited photo are adopted only when a non-empty edited
		// path comes back.
		// The local intPhotoprintIndex hides the field of the same name, which stays unchanged.
		if (requestCode==9103) {
			if (data != null) {
				if (resultCode == Activity.RESULT_OK) {
					String sizeId = data.getStringExtra("textPhotoprintItemSizeId");
					String myLastError = data.getStringExtra("myLastError");
					int intPhotoprintIndex = data.getIntExtra("intPhotoprintIndex", -1);
					String textPhotoprintItemPathEdited = data.getStringExtra("textPhotoprintItemPathEdited");
					if (myLastError != null && !myLastError.isEmpty())
						CommonUtils.showAlertDialog(PhotoPrintOptionCrop.this, myLastError,TAG);
					else {
						if (intPhotoprintIndex >= 0) {
							toSave = true;
							if (textPhotoprintItemPathEdited != null && !textPhotoprintItemPathEdited.isEmpty()) {
								textPhotoprintItemSizeId=sizeId;
								// The edited photo replaces the shown one, so Done returns it.
								myTextPhotoprintItemPathEdited=textPhotoprintItemPathEdited;
								loadPhoto();
								if(!onlyOnce) resetImageLayoutView();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the photo at myTextPhotoprintItemPathEdited under the crop box, decoded no larger than
	 * CommonUtils allows a bitmap; the full size is kept to map the crop box back onto the file.
	 */
	private void loadPhoto() {
		BitmapFactory.Options options = CommonUtils.decodeBounds(myTextPhotoprintItemPathEdited);
		// Full size comes from the bounds-only decode before sampling, so crop mapping uses the
		// file's true pixels.
		myFullImageWidth = options.outWidth;
		myFullImageHeight = options.outHeight;
		options.inSampleSize = CommonUtils.calculateInSampleSize(options, myFullImageWidth, myFullImageHeight, true);
		options.inJustDecodeBounds = false;
		bm = BitmapFactory.decodeFile(myTextPhotoprintItemPathEdited, options);
		// When the file can't be decoded, the previous bitmap, sizes and view contents are left as
		// they were.
		if (bm != null) {
			myImageWidth = bm.getWidth();
			myImageHeight = bm.getHeight();
			imageViewPhotoprintOptionsPhotoMain.setImageBitmap(bm);
			imageViewPhotoprintOptionsPhotoMain.setSpareImageBitmap(bm);
		}
	}

	private void resetImageLayoutView() {
		if (bm != null) {
			// Fits the bitmap into the container by the smaller scale; for a 1000x1500 container
			// and a 2000x1500 image, scaleX 0.5 and scaleY 1 give 0.5, so the fitted size is
			// 1000x750.
			float scaleX = (float)myRelativeLayoutWidth/(float)myImageWidth;
			float scaleY = (float)myRelativeLayoutHeight/(float)myImageHeight;
			if (scaleX > scaleY) scaleX=scaleY;
			Matrix matrix=new Matrix();
			matrix.postScale(scaleX, scaleX);
			// The scaled copy is made only to read the fitted size, and it is recycled at once.
			Bitmap scaledBitmap = Bitmap.createBitmap(bm, 0, 0, myImageWidth, myImageHeight, matrix, true);
			int newWidth = scaledBitmap.getWidth();
			int newHeight = scaledBitmap.getHeight();
			if (scaledBitmap != null) scaledBitmap.recycle();
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)myRelativeLayoutImageFirstActivity.getLayoutParams();
			// Width shrinks to the fitted width while height stays the container's, so padWidth is
			// 0 and padHeight centres vertically; in the example above (1500-750)/2 = 375.
			layoutParams.width = newWidth;
			layoutParams.height = myRelativeLayoutHeight;
			myRelativeLayoutImageFirstActivity.setLayoutParams(layoutParams);
			int padWidth=(layoutParams.width - newWidth)/2;
			int padHeight=(layoutParams.height - newHeight)/2;
			myRelativeLayoutImageFirstActivity.setPadding(padWidth, padHeight, padWidth, padHeight);
			// Sets the crop box to the print ratio in decoded-bitmap pixels.
			imageViewPhotoprintOptionsPhotoMain.setCropRectRatioWH(ratioWidth, ratioHeight, myImageWidth, myImageHeight);
		}
	}
	
	private void photoPrintOptionsToAviaryOrDone(boolean toAviary) {
		// The crop box comes back in view coordinates.
		RectF rectCrop = imageViewPhotoprintOptionsPhotoMain.getCropRect();
		int photoWidth = imageViewPhotoprintOptionsPhotoMain.getWidth();
		int photoHeight = imageViewPhotoprintOptionsPhotoMain.getHeight();
		System.gc();
		// An empty box, or one within 2 pixels of the whole view in both directions, becomes all
		// zeros, so left and top stay 0.
		if ((rectCrop.height() <= 0) || (rectCrop.width() <= 0)) rectCrop = new RectF(0,0,0,0);
		if (((photoHeight-rectCrop.height()) <= 2.0) && 
				((photoWidth-rectCrop.width()) <= 2.0))rectCrop = new RectF(0,0,0,0);
		int left=0;
		int top=0;
		int width=myFullImageWidth;
		int height=myFullImageHeight;
		// View-to-file scale from widths; a 4000-pixel-wide file in a 1000-pixel view gives 4, so
		// a box left of 25 maps to 100.
		float scaleFullImage = 1.0f * myFullImageWidth / photoWidth;
		if (rectCrop.left > 0) {
			left=(int) (rectCrop.left * scaleFullImage);
		}
		if (rectCrop.top > 0) {
			top=(int) (rectCrop.top * scaleFullImage);
		}
		// Width and height don't come from the crop box: they are the largest box of the print
		// ratio that fits the file, with the ratio turned when the file and the ratio differ in
		// orientation. For a 3000x4000 file and ratio 4:6, min(750, about 666.67) gives about
		// 2666x4000.
		boolean isOrientedSame = (myFullImageWidth <= myFullImageHeight) == (ratioWidth <= ratioHeight);
		if (isOrientedSame) {
			scaleFullImage = Math.min(1.0f*myFullImageWidth/ratioWidth, 1.0f*myFullImageHeight/ratioHeight);
			width=(int)(scaleFullImage*ratioWidth);
			height=(int)(scaleFullImage*ratioHeight);
		} else {
			scaleFullImage = Math.min(1.0f*myFullImageWidth/ratioHeight, 1.0f*myFullImageHeight/ratioWidth);
			width=(int)(scaleFullImage*ratioHeight);
			height=(int)(scaleFullImage*ratioWidth);
		}
		Log.d("First Activity",
				String.format("Crop LTRB %d %d %d %d",
						left,top,(left+width),(top+height)));
		// Edit sends the crop and size limits as strings; the ratios go as float text such as
		// "4.0".
		if (toAviary) {			
			Intent newintent = new Intent(PhotoPrintOptionCrop.this, PhotoPrintEdit.class);
			newintent.putExtra("PhotoPrintId", textPhotoprintItemId);
			newintent.putExtra("textPhotoprintOptionsCropPosX",String.format("%d",left));
			newintent.putExtra("textPhotoprintOptionsCropPosY",String.format("%d",top));
			newintent.putExtra("textPhotoprintOptionsCropWidth",String.format("%d",width));
			newintent.putExtra("textPhotoprintOptionsCropHeight",String.format("%d",height));
			newintent.putExtra("textPhotoprintItemSizeId",textPhotoprintItemSizeId);
			newintent.putExtra("textPhotoprintItemSize",textPhotoprintItemSize);
			newintent.putExtra("textPhotoprintItemDisplayName",textPhotoprintItemDisplayName);			
			newintent.putExtra("printWidth","" + maxWidth);
			newintent.putExtra("printHeight","" + maxHeight);
			newintent.putExtra("printMinWidth","" + minWidth);
			newintent.putExtra("printMinHeight","" + minHeight);
			newintent.putExtra("printRatioWidth","" + ratioWidth);
			newintent.putExtra("printRatioHeight","" + ratioHeight);
			newintent.putExtra("intPhotoprintIndex", intPhotoprintIndex);
			newintent.putExtra("textViewPhotoprintItemPath", myTextPhotoprintItemPathEdited);
			newintent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
			// 9103 is the code onActivityResult checks for.
			startActivityForResult(newintent,9103);
		}else {
			// Done returns the crop, minimum size, copy count, apply-to-all flag and index to the
			// caller.
			Intent data = new Intent();
			data.putExtra("textPhotoprintItemSizeId",textPhotoprintItemSizeId);
			data.putExtra("textPhotoprintOptionsCropPosX",String.format("%d",left));
			data.putExtra("textPhotoprintOptionsCropPosY",String.format("%d",top));
			data.putExtra("textPhotoprintOptionsCropWidth",String.format("%d",width));
			data.putExtra("textPhotoprintOptionsCropHeight",String.format("%d",height));
			data.putExtra("textPhotoprintOptionsMinWidth",String.format("%d",minWidth));
			data.putExtra("textPhotoprintOptionsMinHeight",String.format("%d",minHeight));
			EditText editTextPhotoprintOptionsNoofCopies=findViewById(R.id.editTextPhotoPrintsOptionCropNoofCopies);
			String textPhotoprintOptionsNoofCopies=editTextPhotoprintOptionsNoofCopies.getText().toString();
			// A cleared field returns the count shown on the button.
			if (textPhotoprintOptionsNoofCopies.isEmpty()) textPhotoprintOptionsNoofCopies=buttonPhotoprintOptionsNoofCopies.getText().toString();
			data.putExtra("textPhotoprintOptionsNoofCopies",textPhotoprintOptionsNoofCopies);
			Switch switchPhotoprintOptionsApplytoAll=findViewById(R.id.switchPhotoPrintsOptionCropApplytoAll);
			boolean photoprintOptionsApplytoAll=switchPhotoprintOptionsApplytoAll.isChecked();
			data.putExtra("photoprintOptionsApplytoAll",photoprintOptionsApplytoAll);
			// The edited path is returned only when it differs from the original, and otherwise as
			// an empty string.
			if (!(myTextPhotoprintItemPathEdited.equals(textPhotoprintItemPath)))
				data.putExtra("textPhotoprintItemPathEdited",myTextPhotoprintItemPathEdited);
			else data.putExtra("textPhotoprintItemPathEdited","");
			data.putExtra("intPhotoprintIndex",intPhotoprintIndex);
			setResult(Activity.RESULT_OK, data);
		}
	}

	private void rePositionImageView() {
		// When the view and the image differ in orientation, the print ratio is turned so the box
		// follows the image.
		boolean isCropOrientationSame = (imageViewWidth <= imageViewHeight) == (imageWidth <= imageHeight);
		float cropWidth = ratioWidth;
		float cropHeight = ratioHeight;
		float imageMagnificationFactor = 1.0f;
		if (!isCropOrientationSame) {
			cropWidth = ratioHeight;
			cropHeight = ratioWidth;
		}
		// Scales the box by the limiting side; for a 1000x1200 view and a 4:6 box, 250 is greater
		// than 200, so the factor is 200 and the box is 800x1200.
		if ((imageViewWidth/cropWidth) > (imageViewHeight/cropHeight))
			imageMagnificationFactor = imageViewHeight * 1.0f / cropHeight;
		else
			imageMagnificationFactor = imageViewWidth * 1.0f / cropWidth;
		RelativeLayout.LayoutParams layoutParamsMain = (RelativeLayout.LayoutParams)imageViewPhotoprintOptionsPhotoMain.getLayoutParams();
		layoutParamsMain.width = (int)(cropWidth*imageMagnificationFactor);
		layoutParamsMain.height = (int)(cropHeight*imageMagnificationFactor);
		imageViewPhotoprintOptionsPhotoMain.setLayoutParams(layoutParamsMain);
		cropVertical = 0;
		cropHorizontal = 0;
		// Then fills the box with the image along its tighter side; a 2000x2000 image in 800x1200
		// scales by 0.6 to 1200 wide, overflowing by 400, so cropHorizontal is 200.
		if ((imageWidth * 1.0f/ layoutParamsMain.width) > (imageHeight * 1.0f/ layoutParamsMain.height)) {
			imageMagnificationFactor = layoutParamsMain.height * 1.0f / imageHeight;
			int fillerWidth = (int)(imageWidth * imageMagnificationFactor) - layoutParamsMain.width;
			cropHorizontal = fillerWidth/2;
		} else {
			imageMagnificationFactor = layoutParamsMain.width * 1.0f / imageWidth;
			int fillerHeight = (int)(imageHeight * imageMagnificationFactor) - layoutParamsMain.height;
			cropVertical = fillerHeight/2;
		}
		Log.d(TAG,String.format("imageViewFactor=%f imageWidth=%d cropPosX=%d cropHorizontal=%d ImageViewWidth=%d imageHeight=%d cropPosY=%d cropVertical=%d, ImageViewHeight=%d",imageMagnificationFactor,imageWidth,myCropPosX,cropHorizontal,layoutParamsMain.width, imageHeight,myCropPosY,cropVertical,layoutParamsMain.height));
		int scrollX=0;
		// With no earlier crop, the scroll centres the overflow vertically.
		int scrollY=-cropVertical;
		if ((cropHorizontal > 0) && (myCropWidth > 0)) {
			// The earlier crop offset is scaled, capped at twice the overflow and shifted by the
			// half overflow; 500 times 0.6 gives 300, then 300-200 = 100. Zeroing the crop size
			// makes this apply only once.
			scrollX = Math.min((int)(myCropPosX * imageMagnificationFactor),(cropHorizontal*2)) - cropHorizontal;
			myCropWidth=0;	
		} else if ((cropVertical > 0) && (myCropHeight > 0)){
			scrollY = Math.min((int)(myCropPosY * imageMagnificationFactor),(cropVertical*2)) - cropVertical;
			myCropHeight=0;	
		}
		imageViewPhotoprintOptionsPhotoMain.scrollTo(scrollX,scrollY);
	}

	/**
	 * Lists the copy counts 1 to mTotalCount; getItem gives null, so the selection listener works
	 * from the position alone.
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
			ViewHolder holder;
			// Reuses recycled rows through the ViewHolder stored in the view tag, so the label
			// lookup happens once per row view.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_option_item, null);
				holder = new ViewHolder();
				holder.txtName = (CheckedTextView) convertView.findViewById(R.id.checkedTextViewItemName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txtName.setText(String.format("%d",position+1));
			return convertView;
		}
		class ViewHolder {
			private TextView txtName;
		}
	}

	/**
	 * Lists the size labels; its count is myPrintSizeArray's length, so the other parallel arrays
	 * must have at least that many entries.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_option_item, null);
				holder = new ViewHolder();
				holder.txtName = (CheckedTextView) convertView.findViewById(R.id.checkedTextViewItemName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txtName.setText(myPrintSizeArray[position]);
			return convertView;
		}
		class ViewHolder {
			private TextView txtName;
		}
	}

	/**
	 * Checks the shown photo against the chosen size's minimum pixels, which fall to 0 each when
	 * missing or unparsable. These locals hide the fields of the same name, which stay untouched.
	 * On failure it shows error 2103 and sets the spinner back to iCurrentSelection.
	 */
	private boolean checkPhotoValidity(int position) {
		boolean retval=false;
		int minWidth=0;
		int minHeight=0;
		try{
			minWidth=Integer.parseInt(myPrintMinWidthArray[position]);
			minHeight=Integer.parseInt(myPrintMinHeightArray[position]);
		} catch (Exception ex) {
		}
		if (!comUtils.isMinValidQualityPhoto(minWidth,
				minHeight,myTextPhotoprintItemPathEdited))
		{
			CommonUtils.showAlertDialog(PhotoPrintOptionCrop.this,
					String.format("2103 - Error : The Photo '%s' can not be used for printing in '%s' size, as it is smaller than accepted printable size.",myTextPhotoprintItemPathEdited,myPrintSizeArray[position]),TAG); 
			spinnerPhotoPrintOptions.setSelection(iCurrentSelection,false);
		}else retval=true;
		return retval;
	}
}

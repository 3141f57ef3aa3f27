/*
 * Lets the user choose how a photo-print order is delivered: to the address in the user details,
 * to another address kept in a private preferences file, or for collection at a store picked from
 * a searched list. onCreate parses the order, photo-print, user and profile JSON passed as extras,
 * fills the forms, sorts the country list from an asset and starts background state loads. The top
 * button fragment's callbacks then mark one of three image views with a "true" tag, which
 * setSelection and doneClicked read to decide the mode. findStores searches on a background task,
 * and showStores fills a grid whose adapter keeps one selection flag per store. doneClicked
 * validates the chosen mode, fills the order JSON and shipping details, and opens
 * PhotoprintsMyOrder with the chosen store.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreLocatorActivity extends Activity implements ButtonsFragment.FragmentButtonClickHandler{
	/**
	 * The last GPS fix written as "%f,%f"; setSelection and findStores refresh it together with
	 * the coordinates.
	 */
	private String myLatLng = "";
	/**
	 * Last known coordinates; they stay at 0.0 until a tracker reports a location, and they keep
	 * their old values when a later fix is unavailable. They go to the store search and, in device
	 * mode, to the map screen.
	 */
	private double myLatitude = 0.0f;
	private double myLongitude = 0.0f;

	/**
	 * Replaced with a new tracker each time At Shop is chosen or a search starts; onDestroy stops
	 * the one held when the activity ends.
	 */
	private GPSTracker myGps; 
	/**
	 * Rebuilt by showStores for each list it shows.
	 */
	private StoreItemAdapter myStoreItemAdapter;

	private GridView myGridViewStoreLocatorStoreList;

	private Button myButtonStoreLocatorFind;
	private Button myButtonStoreLocatorGPS;
	private Button myButtonStoreLocatorDone;
	/**
	 * Distinct photo sizes of the order joined with ", ", built in onCreate and sent with every
	 * store search; stays empty when TotalFiles is 0.
	 */
	private String myPartnerProductCodes="";

	/**
	 * The order object: setSelection writes DeliveryType and doneClicked writes the Selected*
	 * store fields before it is passed on as a string.
	 */
	private JSONObject datajsonobject = null;
	/**
	 * Photo-print list parsed from the extras; read for TotalFiles and the size ids and forwarded
	 * unchanged.
	 */
	private JSONObject photoPrintDatajsonobject = null;
	/**
	 * Profile whose StoreList and DefaultLabID decide the fixed or default store.
	 */
	private JSONObject myProfileFileJsonobject = null;
	/**
	 * User details that prefill the My Address form and are forwarded to the order screen.
	 */
	private JSONObject myUserDetails = null;

	String photoPrintDatajsonobjectString = null;

	/**
	 * One flag per store in the shown list, in the same order as myStores; showStores sets the
	 * first one, row taps move it, and doneClicked takes the first true flag as the store index.
	 */
	ArrayList<Boolean> myStoreSelectionArrayList;
	/**
	 * Either the single store from the profile or the list from the latest search, assigned on the
	 * search's background thread.
	 */
	List<Store> myStores;
	/**
	 * The CommonUtils instance passed in the extras; it supplies the shops file path, creates
	 * ShippingDetails objects and carries the shipping JSON to the order screen.
	 */
	private CommonUtils comUtils;
	RelativeLayout myRelativeLayoutStoreLocatorDetails;
	TableLayout myTableLayoutMyAddress;
	TableLayout myTableLayoutAnotherAddress;
	ImageView myImageViewMyAddress;
	ImageView myImageViewAnotherAddress;
	ImageView myImageViewAtShop;
	EditText myEditTextMyAddressUserName;
	EditText myEditTextMyAddressAddress;
	EditText myEditTextMyAddressCity;
	EditText myEditTextMyAddressZipCode;	
	Spinner mySpinnerMyAddressCountry;
	Spinner mySpinnerMyAddressState;
	EditText myEditTextMyAddressEmail;
	EditText myEditTextMyPhoneNo;
	EditText myEditTextAnotherAddressUserName;
	EditText myEditTextAnotherAddressAddress;
	EditText myEditTextAnotherAddressCity;
	EditText myEditTextAnotherAddressZipCode;	
	Spinner mySpinnerAnotherAddressCountry;
	Spinner mySpinnerAnotherAddressState;
	EditText myEditTextAnotherEmailAddress;
	EditText myEditTextAnotherPhoneNo;

	/**
	 * Private preferences file holding the Another Address form. Both fields are created by
	 * readShippingDetails, and saveShippingDetails writes back into the same Properties, so
	 * reading must happen first, as it does in onCreate.
	 */
	File myFilePreference;
	Properties myPrefernceProperties;

	/**
	 * Country id last used by either state loader; both write it.
	 */
	private String myNewUserStateCode;
	private String myNewUserCountryCode;
	/**
	 * Visible while a state list loads; FragmentButtonClickFiveComplete ignores Done while it
	 * shows.
	 */
	private ProgressBar myProgressBarState;

	/**
	 * Returns the index of the first element whose theTag value equals theName, ignoring case.
	 * When searching by state id and nothing matches, it returns the index of the last element
	 * named "Other", else -1. Example: states [{stateid "4", statename "North"}, {stateid "9",
	 * statename "Other"}] searched for "4" give 0 and for "7" give 1; a country search for an
	 * unknown id gives -1. Elements lacking the key are skipped, and any other exception, such as
	 * one from a null array, also returns the fallback found so far.
	 */
	private int getIndex(final JSONArray theJsonArray, final String theTag, final String theName)
	{
		int otherStateIndex = -1;
		try
		{

			for(int i=0;i<theJsonArray.length(); i++)
			{ 
				try {
					// Only state searches record the "Other" fallback.
					if(theTag.equals(stateIdKey)){								
						if(theJsonArray.getJSONObject(i).getString(stateNameKey).toString().equalsIgnoreCase("Other"))
						{
							otherStateIndex = i;
						}
					}

					// The loop stops at the first hit, so an "Other" seen earlier is ignored once
					// the searched name is found.
					if(theJsonArray.getJSONObject(i).getString(theTag).toString().equalsIgnoreCase(theName))
					{
						return i;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		catch (Exception e)
		{

		}

		return otherStateIndex; 

	}


	/**
	 * Country list from the asset, sorted by name; spinner positions index into it, so the stored
	 * positions match only this sorted order.
	 */
	private JSONArray jsonArrayCountry = null;
	/**
	 * States of one country, shared by both loaders and doneClicked; each load replaces it, so it
	 * holds whichever country was loaded last.
	 */
	private JSONArray jsonArrayStates = null;

	/**
	 * Keys used in the country and state asset records; the adapters read the same key names as
	 * literals.
	 */
	private String countryNameKey="countryname";
	private String countryIdKey = "countryid";
	private String stateNameKey = "statename";
	private String stateIdKey="stateid";

	/**
	 * State ids to reselect once each address's state list has loaded: My Address takes its id
	 * from the user details and Another Address from the preferences file.
	 */
	private String selectedMyAddressState = "";
	private String selectedAnotherAddressState = "";


	/**
	 * Country positions serve as both the start selection and the current one. The country
	 * listeners compare each report with them and then store it, the state loaders read them to
	 * choose which states to load, and doneClicked reads them to find the country id.
	 */
	private int initialSelectionForMyAddressCountry = 0;
	/**
	 * State positions chosen by the loaders: 0, or the saved state's index while setStateFlag is
	 * false.
	 */
	private int initialSelectionForMyAddressState = 0;
	private int initialSelectionForAnotherAddressCountry = 0;
	private int initialSelectionForAnotherAddressState = 0;

	/**
	 * Country id used when the saved one is not found in the list; read from resources together
	 * with defaultState.
	 */
	private String defaultCountryId; 
	private String defaultState; 


	/**
	 * Starts false so that the loads started from onCreate restore the saved states.
	 */
	private boolean setStateFlag = false;  //For Change Country Spinner Selector state...

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_locator);
		// Keeps the keyboard hidden when the screen opens, even though the forms hold text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Bundle bundle = getIntent().getExtras();

		CommonUtils.setLandscapeViewValue(this);

		defaultCountryId = getResources().getString(R.string.activity_newUser_default_country_id); 
		defaultState = getResources().getString(R.string.activity_newUser_default_state_name); 

		String datajsonobjectString = bundle.getString("datajsonobjectString");
		String userDetailsString = bundle.getString("userDetailsJsonString");

		// Both strings are parsed in one try, so a failure in either shows error 101. finish only
		// schedules the close, so the return keeps the rest of onCreate from running on null
		// objects.
		try {               
			datajsonobject = new JSONObject(datajsonobjectString);
			myUserDetails = new JSONObject(userDetailsString);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "101 - Error : The PhotoPrint Product JSON Object creation error. Could not continue.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		comUtils = (CommonUtils)bundle.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");


		// The photo-print string is kept as well; a parse failure gives error 102 and the same
		// early return.
		photoPrintDatajsonobjectString = bundle.getString("photoPrintDatajsonobjectString");
		try {		
			photoPrintDatajsonobject = new JSONObject(photoPrintDatajsonobjectString);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "102 - Error : The PhotoPrint List JSON Object creation error. Could not continue.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}


		// Any exception in this block is printed and ignored, leaving whatever store fields were
		// set before it.
		String profileString = bundle.getString("ProfileFile");
		JSONArray labStoreJsonArray;
		
		try {		
			myProfileFileJsonobject = new JSONObject(profileString);
			labStoreJsonArray = myProfileFileJsonobject.getJSONArray("StoreList");
			
			// A StoreList of exactly one store fixes the list to that store and turns off
			// searching, unless its LabID is "IGNORE"; in that case myStores stays null.
			if(labStoreJsonArray != null && labStoreJsonArray.length() == 1){
				myStores = new ArrayList<Store>();
				JSONObject result = labStoreJsonArray.getJSONObject(0);  //Json2Store
				if(!CommonUtils.getStringFromJson(result, "LabID", "").equals("IGNORE")){
					myStores.add(CommonUtils.json2Store(result));
					myDoNotSearchForStores = true;
				}	
			}
			
			// The default store is the fixed store when there is one. Otherwise, with two or more
			// entries, it is the entry whose LabID equals DefaultLabID, or the first entry when
			// none does. Example: LabIDs "A", "B", "C" with DefaultLabID "B" give B, and with "Z"
			// give A. A single ignored entry or an empty list leaves no default.
			String defaultStoreId = CommonUtils.getStringFromJson(myProfileFileJsonobject, "DefaultLabID", "");
			if(myStores != null){
				myDefaultStoreObject = myStores.get(0);	
				
			}else if(labStoreJsonArray != null && labStoreJsonArray.length() > 1){
				JSONObject storeJsonObject = null;
				boolean defaultStoreFound = false;
				for(int k = 0; k < labStoreJsonArray.length(); k++){
					storeJsonObject = labStoreJsonArray.getJSONObject(k);
					String storeId = CommonUtils.getStringFromJson(storeJsonObject, "LabID", "");
					if(storeId.equals(defaultStoreId)){
						defaultStoreFound = true;
						break;
					}
				}
				// A full loop without a match leaves storeJsonObject holding the last entry, so it
				// is reset to the first.
				if(!defaultStoreFound){
					storeJsonObject = labStoreJsonArray.getJSONObject(0);
				}
				if(storeJsonObject != null){
					myDefaultStoreObject = CommonUtils.json2Store(storeJsonObject);
				}	
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}


		// Both the bottom and top button containers take their height from
		// CommonUtils.cuBottomViewHeight.
		FrameLayout frameLayoutContainer = findViewById(R.id.frameLayoutContainer);
		ViewGroup.LayoutParams params = frameLayoutContainer.getLayoutParams();
		params.height = CommonUtils.cuBottomViewHeight;
		frameLayoutContainer.setLayoutParams(params);
		FrameLayout frameLayoutContainerTop = findViewById(R.id.frameLayoutContainerTop);
		params = frameLayoutContainerTop.getLayoutParams();
		params.height = CommonUtils.cuBottomViewHeight;
		frameLayoutContainerTop.setLayoutParams(params);

		myImageViewMyAddress = findViewById(R.id.imageViewMyAddress);
		myImageViewAnotherAddress = findViewById(R.id.imageViewAnotherAddress);
		myImageViewAtShop = findViewById(R.id.imageViewAtShop);

		myRelativeLayoutStoreLocatorDetails = findViewById(R.id.relativeLayoutStoreLocatorDetails);
		myTableLayoutMyAddress = findViewById(R.id.tableLayoutMyAddress);
		myTableLayoutAnotherAddress = findViewById(R.id.tableLayoutAnotherAddress);
		
		
		// Each image view carries a "true" or "false" tag under R.string.storeselection. Exactly
		// one is "true", and it marks the delivery mode that setSelection shows and doneClicked
		// reads. My Address is the starting mode.
		myImageViewMyAddress.setTag(R.string.storeselection, "true");
		myImageViewAnotherAddress.setTag(R.string.storeselection, "false");
		myImageViewAtShop.setTag(R.string.storeselection, "false");

		//Load Top Buttons
		myFragmentStringTop = CommonUtils.readFileFromAssets("StoreLocatorTopFragmentJson.json",this);
		String initialFragmentSelection ="1";
		// HomeDelivary "1" starts on My Address with top button 1 and shows the top button bar,
		// whose buttons choose the delivery type. Any other value starts on At Shop with top
		// button 3 and hides the bar.
		if(CommonUtils.getStringFromJson(datajsonobject,"HomeDelivary", "").equals("1")){
			myTableLayoutMyAddress.setVisibility(View.VISIBLE);
			myTableLayoutAnotherAddress.setVisibility(View.VISIBLE);
			frameLayoutContainerTop.setVisibility(View.VISIBLE);
			
		}else{
			myTableLayoutMyAddress.setVisibility(View.GONE);
			myTableLayoutAnotherAddress.setVisibility(View.GONE);
			frameLayoutContainerTop.setVisibility(View.GONE);
			
			
			// Without home delivery the starting mode becomes At Shop, whose store list
			// setSelection shows.
			myImageViewMyAddress.setTag(R.string.storeselection, "false");
			myImageViewAnotherAddress.setTag(R.string.storeselection, "false");
			myImageViewAtShop.setTag(R.string.storeselection, "true");
			initialFragmentSelection ="3";
		}

		// When collection from the shop is hidden, top button 3 is removed, but only when the
		// screen starts in home delivery; starting on At Shop keeps it.
		if(CommonUtils.HideCollectFromShop){
			if(initialFragmentSelection == "1"){
				myFragmentStringTop = CommonUtils.updateView(myFragmentStringTop,"Id", "3", "VisibleState", "", "gone");
			}
		}

		// Highlights the starting top button by swapping its background image name in the fragment
		// JSON before the fragment is created.
		myFragmentStringTop = CommonUtils.updateView(myFragmentStringTop,"Id", initialFragmentSelection, "BackgroundImage", "toolbar_blank_button", "toolbar_blank_button_selected");




		//My Address
		myEditTextMyAddressUserName = findViewById(R.id.editTextMyAddressUserName);
		myEditTextMyAddressAddress  = findViewById(R.id.editTextMyAddressAddress);
		myEditTextMyAddressCity = findViewById(R.id.editTextMyAddressCity);
		myEditTextMyAddressZipCode  = findViewById(R.id.editTextMyAddressZipCode);
		myEditTextMyAddressEmail = findViewById(R.id.editTextMyAddressEmail);
		myEditTextMyPhoneNo = findViewById(R.id.editTextMyPhoneNo);
		mySpinnerMyAddressCountry = findViewById(R.id.spinnerMyAddressCountry);
		mySpinnerMyAddressState = findViewById(R.id.spinnerMyAddressState);
		//Another Address
		myEditTextAnotherAddressUserName = findViewById(R.id.editTextAnotherAddressUserName);		
		myEditTextAnotherAddressAddress = findViewById(R.id.editTextAnotherAddressAddress);
		myEditTextAnotherAddressCity = findViewById(R.id.editTextAnotherAddressCity);
		myEditTextAnotherAddressZipCode = findViewById(R.id.editTextAnotherAddressZipCode);
		myEditTextAnotherEmailAddress = findViewById(R.id.editTextAnotherEmailAddress);
		myEditTextAnotherPhoneNo = findViewById(R.id.editTextAnotherPhoneNo);
		mySpinnerAnotherAddressCountry  = findViewById(R.id.spinnerAnotherAddressCountry);
		mySpinnerAnotherAddressState = findViewById(R.id.spinnerAnotherAddressState);
		

		// The progress bar and Done button must be found before setSelection runs, because
		// setSelection changes the Done button.
		myProgressBarState = findViewById(R.id.progressBarState);
		myButtonStoreLocatorDone = findViewById(R.id.buttonStoreLocatorDone);

		//CountryAndStateList
		try {
			// Loads every country from the asset and sorts them by name with String.compareTo,
			// which orders by character code, so upper-case names sort before lower-case ones. A
			// missing asset shows an alert asking the user to reinstall.
			jsonArrayCountry = CommonUtils.AssetJSONFile("dg_country.json",this,"");
			jsonArrayCountry = CommonUtils.sortJSONArray(jsonArrayCountry, new Comparator() {
				  @Override
				  public int compare(Object a, Object b) {
				    JSONObject ja = (JSONObject)a;
				    JSONObject jb = (JSONObject)b;
				    return ja.optString( countryNameKey, "" ).compareTo(jb.optString( countryNameKey, "" ) ); 
				  }
				});
		} catch (IOException e) {
			CommonUtils.showAlertDialogWithFinishActivity(this,
					"Due to unexpected reason enable to find application files, please reinstall app.",
					CommonUtils.ALERT_TITLE,true, -5,null);
		}

		// Runs after all views and datajsonobject exist. It shows the panel for the starting mode,
		// writes DeliveryType and, for At Shop, takes a GPS fix.
		setSelection();

		// TotalFiles counts the photo entries; a missing value counts as 0 and skips the product
		// codes.
		int totalPhotoPrintFiles = Integer.parseInt(CommonUtils.getStringFromJson(photoPrintDatajsonobject,  "TotalFiles", "0"));



		ArrayList<String> sizeIdArraylist = new ArrayList<String>();

		if(totalPhotoPrintFiles >0){
			for(int i=0;i<totalPhotoPrintFiles;i++){
				// Keys run PhotoPrintDisSizeId000, 001 and so on, and a missing key gives
				// "DGSHSDUMMY". Duplicates are dropped in first-seen order, so sizes "S1", "S2",
				// "S1" give "S1, S2".
				String sizeId =   CommonUtils.getStringFromJson(photoPrintDatajsonobject,  String.format("PhotoPrintDisSizeId%03d", i), "DGSHSDUMMY");
				if(!sizeIdArraylist.contains(sizeId)){
					sizeIdArraylist.add(sizeId);
				}   
			}

			String productCodes  = sizeIdArraylist.get(0).toString();
			for(int j=1;j< sizeIdArraylist.size();j++){
				productCodes =  productCodes +", "+sizeIdArraylist.get(j).toString();
			}
			myPartnerProductCodes = productCodes;
		}

		
		// Logs the product codes under the "Photodude" tag.
		Log.d("Photodude",myPartnerProductCodes);


		myGridViewStoreLocatorStoreList = findViewById(R.id.gridViewStoreLocatorStoreList);
		myButtonStoreLocatorFind = findViewById(R.id.buttonStoreLocatorFind);
		myButtonStoreLocatorGPS = findViewById(R.id.buttonStoreLocatorGPS);
		// The GPS button switches to device search: it sets mode "1", clears the address box,
		// makes the GPS text bold and starts a new search.
		myButtonStoreLocatorGPS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mySearchFromDeviceLocation = "1";
				((EditText)findViewById(R.id.editTextStoreLocatorAddress)).setText("");
				myButtonStoreLocatorGPS.setTypeface(null, Typeface.BOLD_ITALIC);
				myButtonStoreLocatorFind.setTypeface(null, Typeface.NORMAL);
				findStores();
			}
		});
		
		// The GPS icon runs the same search without changing the button fonts.
		ImageButton imageButtonStoreLocatorGPS = findViewById(R.id.imageButtonStoreLocatorGPS);
		imageButtonStoreLocatorGPS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mySearchFromDeviceLocation = "1";
				((EditText)findViewById(R.id.editTextStoreLocatorAddress)).setText("");
				findStores();
			}
		});

		// With a fixed profile store, the search controls are hidden and that store is listed at
		// once, already selected by showStores.
		if(myDoNotSearchForStores){
			myButtonStoreLocatorFind.setVisibility(View.INVISIBLE);
			myButtonStoreLocatorGPS.setVisibility(View.INVISIBLE);
			((EditText)findViewById(R.id.editTextStoreLocatorAddress)).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.textViewOr)).setVisibility(View.INVISIBLE);
			showStores(myStores);
		}
		// Back closes the screen without sending anything onward.
		final Button button = findViewById(R.id.buttonStoreLocatorBack);	   
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});   




		//set Default  and Save Shipping Details..
		myEditTextMyAddressUserName.setText(CommonUtils.getStringFromJson(myUserDetails,  "Name", ""));
		// My Address starts from the user details; missing keys give empty fields, which
		// doneClicked will reject.
		myEditTextMyAddressAddress.setText(CommonUtils.getStringFromJson(myUserDetails,  "Address", ""));
		myEditTextMyAddressCity.setText(CommonUtils.getStringFromJson(myUserDetails,  "City", ""));
		myEditTextMyAddressZipCode.setText(CommonUtils.getStringFromJson(myUserDetails,  "PinCode", ""));
		myEditTextMyAddressEmail.setText(CommonUtils.getStringFromJson(myUserDetails,  "Email", ""));
		myEditTextMyPhoneNo.setText(CommonUtils.getStringFromJson(myUserDetails,  "Mobile", ""));

		// Saved state id, reselected by DefaultStateSet once the states for the country have
		// loaded.
		selectedMyAddressState = CommonUtils.getStringFromJson(myUserDetails,  "StateId", "");
		String selectedCountryId = CommonUtils.getStringFromJson(myUserDetails,  "CountryId", "");

		// Both country spinners share the sorted list, so a spinner position is also an index into
		// jsonArrayCountry.
		mySpinnerMyAddressCountry.setAdapter(new CountryItemAdapter(this,jsonArrayCountry));
		// Selects the user's country, or the default country id when the user's country isn't in
		// the list.
		initialSelectionForMyAddressCountry = getIndex(jsonArrayCountry, countryIdKey, selectedCountryId);
		if(initialSelectionForMyAddressCountry == -1)
			initialSelectionForMyAddressCountry = getIndex(jsonArrayCountry, countryIdKey, defaultCountryId);

		mySpinnerMyAddressCountry.setSelection(initialSelectionForMyAddressCountry); 
		// Loads the states of the selected country; it must start after the position above is
		// stored, because the loader reads it.
		new DefaultStateSet().execute();

		mySpinnerMyAddressCountry.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The spinner reports the selection made above once it is laid out. That report
				// equals the stored position and does nothing, which keeps the saved state. A
				// different country sets setStateFlag and reloads the states, so the first state
				// of the new country is selected.
				if(  initialSelectionForMyAddressCountry != position)
				{
					setStateFlag = true;
					new DefaultStateSet().execute();

				}
				// Stored even when unchanged, so the next report is compared with the current
				// country.
				initialSelectionForMyAddressCountry = position;

			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});		

		
		mySpinnerAnotherAddressCountry.setAdapter(new CountryItemAdapter(this,jsonArrayCountry));
		// Reading the preferences also creates the Properties that saveShippingDetails writes
		// later. With no file, or with a country id that is not in the list, getIndex returns -1
		// and the default country is used.
		CommonUtils.ShippingDetails shippingDetails =readShippingDetails();
		if(shippingDetails != null){	
			myEditTextAnotherAddressUserName.setText(shippingDetails.Name);
			myEditTextAnotherAddressAddress.setText(shippingDetails.Address);
			myEditTextAnotherAddressCity.setText(shippingDetails.City);
			myEditTextAnotherAddressZipCode.setText(shippingDetails.PinCode);
			myEditTextAnotherEmailAddress.setText(shippingDetails.Email);
			myEditTextAnotherPhoneNo.setText(shippingDetails.Mobile);
			
			// The saved state id waits for DefaultAnotherAddressStateSet to select it.
			String selectedAnotherAddressCountryId = shippingDetails.CountryId;
			selectedAnotherAddressState = shippingDetails.StateId;
			initialSelectionForAnotherAddressCountry = getIndex(jsonArrayCountry, countryIdKey, selectedAnotherAddressCountryId);
		}
		if(initialSelectionForAnotherAddressCountry == -1)
			initialSelectionForAnotherAddressCountry = getIndex(jsonArrayCountry, countryIdKey, defaultCountryId);

		mySpinnerAnotherAddressCountry.setSelection(initialSelectionForAnotherAddressCountry); 
		// Loads the states for Another Address, reading the country position set just above.
		new DefaultAnotherAddressStateSet().execute();

		
		
		mySpinnerAnotherAddressCountry.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// As for My Address, the position check stops the first report after layout from
				// reloading the states and discarding the saved state. setStateFlag is shared by
				// both address blocks and is never reset, so once it is set both loaders select
				// index 0.
				if(  initialSelectionForAnotherAddressCountry != position)
				{
					setStateFlag = true;
					new DefaultAnotherAddressStateSet().execute();
				}
				initialSelectionForAnotherAddressCountry = position;

			
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});	


		//Load Bottom Buttons
		if (savedInstanceState == null) {
			// The bottom bar comes from an asset, and its fifth button leads to doneClicked.
			// Fragments are added only on a fresh start, because the fragment manager restores
			// them after recreation.
			String fragmentString = CommonUtils.readFileFromAssets("StoreLocatorFragmentJson.json",this); 
			ButtonsFragment bf = new ButtonsFragment();
			Bundle fragmentBundle = new Bundle();        
			fragmentBundle.putString("fragmentString", fragmentString);
			bf.setArguments(fragmentBundle);
			getFragmentManager().beginTransaction()
			.add(R.id.frameLayoutContainer, bf).commit();


			//Load Top Buttons
			ButtonsFragment bfTop = new ButtonsFragment();
			Bundle fragmentBundleTop = new Bundle();        
			// The top bar uses the JSON prepared earlier, with its starting button highlighted and
			// button 3 removed when hidden.
			fragmentBundleTop.putString("fragmentString", myFragmentStringTop);
			bfTop.setArguments(fragmentBundleTop);
			getFragmentManager().beginTransaction()
			.add(R.id.frameLayoutContainerTop, bfTop).commit();		
		}

		// Applies the portrait lock unless landscape mode is on.
		setOrientation();

	}


	/**
	 * Forces portrait when CommonUtils.MyIsLandscapeMode is false; when it is true, nothing is
	 * requested and the current orientation setting stays.
	 */
	void setOrientation(){

		if(!CommonUtils.MyIsLandscapeMode){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );  
		}

	}

	/**
	 * Saves the new orientation in the shared CommonUtils.Orientation and reapplies the lock.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {  
		super.onConfigurationChanged(newConfig);  
		CommonUtils.Orientation = newConfig.orientation;

		setOrientation();


	}

	/**
	 * Slides the view down by its own height over 500 ms. fillAfter keeps it at the end position,
	 * and the view is marked GONE as soon as the animation starts.
	 */
	public void slideToBottom(View view){    
		TranslateAnimation animate = new TranslateAnimation(0,0,0,view.getHeight());
		animate.setDuration(500);
		animate.setFillAfter(true);
		view.startAnimation(animate);
		view.setVisibility(View.GONE);
	}

	/**
	 * Same as slideToBottom, but moving the view up by its height.
	 */
	public void slideToTop(View view){    
		TranslateAnimation animate = new TranslateAnimation(0,0,0,-view.getHeight());
		animate.setDuration(500);
		animate.setFillAfter(true);
		view.startAnimation(animate);
		view.setVisibility(View.GONE);
	}



	/**
	 * Shows the panel for the mode whose image view is tagged "true", checked in the order My
	 * Address, Another Address, At Shop, and writes DeliveryType "1", "2" or "3" to the order
	 * JSON. The Done button stays invisible in all three modes; the order goes on through the
	 * bottom fragment's fifth button. When no tag is "true", only the Done listener is set.
	 */
	private void setSelection() {
		if(myImageViewMyAddress.getTag(R.string.storeselection).equals("true")){
			myImageViewMyAddress.setImageResource(R.drawable.selection_on);
			myImageViewAnotherAddress.setImageResource(R.drawable.selection_off);
			myImageViewAtShop.setImageResource(R.drawable.selection_off);
			myTableLayoutMyAddress.setVisibility(View.VISIBLE);
			myTableLayoutAnotherAddress.setVisibility(View.GONE);
			myRelativeLayoutStoreLocatorDetails.setVisibility(View.GONE);
			myButtonStoreLocatorDone.setVisibility(View.INVISIBLE);
			CommonUtils.putStringToJson(datajsonobject, "DeliveryType", "1");


		}
		else if(myImageViewAnotherAddress.getTag(R.string.storeselection).equals("true")){
			myImageViewMyAddress.setImageResource(R.drawable.selection_off);
			myImageViewAnotherAddress.setImageResource(R.drawable.selection_on);
			myImageViewAtShop.setImageResource(R.drawable.selection_off);
			myTableLayoutMyAddress.setVisibility(View.GONE);
			myTableLayoutAnotherAddress.setVisibility(View.VISIBLE);
			myRelativeLayoutStoreLocatorDetails.setVisibility(View.GONE);
			myButtonStoreLocatorDone.setVisibility(View.INVISIBLE);
			CommonUtils.putStringToJson(datajsonobject, "DeliveryType", "2");


		}
		else if(myImageViewAtShop.getTag(R.string.storeselection).equals("true")){
			myImageViewMyAddress.setImageResource(R.drawable.selection_off);
			myImageViewAnotherAddress.setImageResource(R.drawable.selection_off);
			myImageViewAtShop.setImageResource(R.drawable.selection_on);
			myButtonStoreLocatorDone.setVisibility(View.INVISIBLE);
			myTableLayoutMyAddress.setVisibility(View.GONE);
			myTableLayoutAnotherAddress.setVisibility(View.GONE);
			myRelativeLayoutStoreLocatorDetails.setVisibility(View.VISIBLE);
			CommonUtils.putStringToJson(datajsonobject, "DeliveryType", "3");

			// Choosing At Shop takes a fresh fix for the search. Without location access the
			// tracker's settings alert is shown and the coordinates keep their old values.
			myGps = new GPSTracker(this);
			if(myGps != null){
				if (myGps.canGetLocation()) {
					myLatitude = myGps.getLatitude();
					myLongitude = myGps.getLongitude();
					myLatLng = String.format("%f,%f", myLatitude, myLongitude);
				} else {
					myGps.showSettingsAlert();
				}

			}


		}

		// Set on each call, replacing the earlier listener.
		myButtonStoreLocatorDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doneClicked();
			}
		});

	}

	/**
	 * Builds the shipping details for the tagged mode and opens the order screen. The two address
	 * modes need all six fields filled and a valid email. They escape double quotes, take country
	 * and state names from the spinners and their ids from the assets, and use the default store;
	 * Another Address also saves the form. At Shop uses the first flagged store and copies it into
	 * the order JSON. With no store, for example My Address when the profile has no default store,
	 * it shows "Please select store" instead.
	 */
	private void doneClicked(){
		CommonUtils.ShippingDetails shippingDetails = comUtils.new ShippingDetails();
		Store store = null;

		if(myImageViewMyAddress.getTag(R.string.storeselection).equals("true")){
			shippingDetails.Name = myEditTextMyAddressUserName.getText().toString();
			shippingDetails.Address = myEditTextMyAddressAddress.getText().toString();
			shippingDetails.City = myEditTextMyAddressCity.getText().toString();
			shippingDetails.PinCode = myEditTextMyAddressZipCode.getText().toString();;
			shippingDetails.Email = myEditTextMyAddressEmail.getText().toString();
			shippingDetails.Mobile= myEditTextMyPhoneNo.getText().toString();
			
			
			// Empty fields are checked before the email, so a blank form gets a single message;
			// the return leaves the screen as it is.
			if(shippingDetails.Name.isEmpty() || shippingDetails.Address.isEmpty() || shippingDetails.City.isEmpty() 
					|| shippingDetails.PinCode.isEmpty() || shippingDetails.Email.isEmpty()
					|| shippingDetails.Mobile.isEmpty()){
				CommonUtils.showAlertDialogWithFinishActivity(this,
						"Please fill all the fields.",
						CommonUtils.ALERT_TITLE,false, -5,null);
				return;
			}

			// The email rule lives in CommonUtils.ValidEmail; a failure shows a toast and stops.
			if(!CommonUtils.ValidEmail(shippingDetails.Email)){
				String ErrorText = "Error : The Username(Email) is not valid.";
				Toast.makeText(this, ErrorText, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Each double quote becomes a backslash followed by a quote, so the name A "B" becomes
			// A \"B\". The replacement string needs four backslashes because both Java and the
			// regex replacement treat the backslash as an escape.
			shippingDetails.Name = shippingDetails.Name.replaceAll("\"","\\\\\"");
			shippingDetails.Address = shippingDetails.Address.replaceAll("\"","\\\\\"");
			shippingDetails.City = shippingDetails.City.replaceAll("\"","\\\\\"");
			shippingDetails.PinCode = shippingDetails.PinCode.replaceAll("\"","\\\\\"");
			shippingDetails.Email = shippingDetails.Email.replaceAll("\"","\\\\\"");
			shippingDetails.Mobile = shippingDetails.Mobile.replaceAll("\"","\\\\\"");		
			

			String countryid="";
			String stateid="";

			// The names are read from the spinners' shown rows, whose first child is the
			// CheckedTextView that the adapters fill from list_option_item.
			CheckedTextView textView = (CheckedTextView )((LinearLayout) mySpinnerMyAddressState.getSelectedView()).getChildAt(0);
			String state = textView.getText().toString();

			CheckedTextView textViewCountry = (CheckedTextView )((LinearLayout) mySpinnerMyAddressCountry.getSelectedView()).getChildAt(0);
			String country = textViewCountry.getText().toString();

			try
			{

				// The country id comes from the stored position. The states of that country are
				// reloaded here, on the calling thread, to look up the state id by its shown name.
				// Any failure is printed and leaves the ids not yet found empty.
				countryid =  jsonArrayCountry.getJSONObject(initialSelectionForMyAddressCountry).getString(countryIdKey);
				jsonArrayStates = CommonUtils.AssetJSONFile("dg_state.json",this,countryid);
				stateid = CommonUtils.getCountryAndStateData(jsonArrayStates, stateNameKey, state, stateIdKey);

			} catch (Exception e) {
				e.printStackTrace();
			}

			shippingDetails.CountryId = countryid;
			shippingDetails.StateId = stateid;
			shippingDetails.CountryName = country;
			shippingDetails.StateName = state;  
			// Home delivery still needs a store: the default store from the profile, which may be
			// null.
			store = myDefaultStoreObject;
		}
		else if(myImageViewAnotherAddress.getTag(R.string.storeselection).equals("true")){
			shippingDetails.Name = myEditTextAnotherAddressUserName.getText().toString();
			shippingDetails.Address = myEditTextAnotherAddressAddress.getText().toString();
			shippingDetails.City = myEditTextAnotherAddressCity.getText().toString();
			shippingDetails.PinCode = myEditTextAnotherAddressZipCode.getText().toString();
			shippingDetails.Email = myEditTextAnotherEmailAddress.getText().toString();
			shippingDetails.Mobile= myEditTextAnotherPhoneNo.getText().toString();
	
		
			   
			
			if(shippingDetails.Name.isEmpty() || shippingDetails.Address.isEmpty() || shippingDetails.City.isEmpty() 
					|| shippingDetails.PinCode.isEmpty() || shippingDetails.Email.isEmpty()
					|| shippingDetails.Mobile.isEmpty()){
				CommonUtils.showAlertDialogWithFinishActivity(this,
						"Please fill all the fields.",
						CommonUtils.ALERT_TITLE,false, -5,null);
				return;
			}
			if(!CommonUtils.ValidEmail(shippingDetails.Email)){
				String ErrorText = "Error : The Username(Email) is not valid.";
				Toast.makeText(this, ErrorText, Toast.LENGTH_LONG).show();
				return;
			}
			
			shippingDetails.Name = shippingDetails.Name.replaceAll("\"","\\\\\"");
			shippingDetails.Address = shippingDetails.Address.replaceAll("\"","\\\\\"");
			shippingDetails.City = shippingDetails.City.replaceAll("\"","\\\\\"");
			shippingDetails.PinCode = shippingDetails.PinCode.replaceAll("\"","\\\\\"");
			shippingDetails.Email = shippingDetails.Email.replaceAll("\"","\\\\\"");
			shippingDetails.Mobile = shippingDetails.Mobile.replaceAll("\"","\\\\\"");		
			

			String countryid="";
			String stateid="";


			CheckedTextView textView = (CheckedTextView )((LinearLayout) mySpinnerAnotherAddressState.getSelectedView()).getChildAt(0);
			String state = textView.getText().toString();

			CheckedTextView textViewCountry = (CheckedTextView )((LinearLayout) mySpinnerAnotherAddressCountry.getSelectedView()).getChildAt(0);
			String country = textViewCountry.getText().toString();

			try
			{
				countryid =  jsonArrayCountry.getJSONObject(initialSelectionForAnotherAddressCountry).getString(countryIdKey);
				jsonArrayStates = CommonUtils.AssetJSONFile("dg_state.json",this,countryid);
				stateid = CommonUtils.getCountryAndStateData(jsonArrayStates, stateNameKey, state, stateIdKey);

			} catch (Exception e) {
				e.printStackTrace();
			}

			
			shippingDetails.CountryId = countryid;
			shippingDetails.StateId = stateid;
			shippingDetails.CountryName = country;
			shippingDetails.StateName = state;  
		      // Only the Another Address form is saved, with its quotes already escaped; My
		      // Address is taken from the user details each time.
		      saveShippingDetails(shippingDetails);
		      store = myDefaultStoreObject;
		}
		else{
			
			// At Shop: without a shown list or a flagged row, the store stays null and the toast
			// below appears.
			if(myStoreSelectionArrayList != null){
				int index = myStoreSelectionArrayList.indexOf(true);
				if(index!=-1){
					if(myStores != null){
						// The flag index is applied to myStores, which is the list the grid shows,
						// so index 2 picks the third row.
						store = myStores.get(index);
						
						// The store's fields go into the order JSON under Selected* keys; the
						// contact person is written as empty.
						CommonUtils.putStringToJson(datajsonobject, "SelectedBranchStoreId", store.getRetailerStoreId());
									
						CommonUtils.putStringToJson(datajsonobject, "SelectedStoreName", store.getName());
						//Address1, Contact Person, Telephone, Email, Uri, City, Zip, Country, State.
						CommonUtils.putStringToJson(datajsonobject, "SelectedStoreAddress", store.getAddress1());
						CommonUtils.putStringToJson(datajsonobject, "SelectedStoreContactPerson", "");
						CommonUtils.putStringToJson(datajsonobject, "SelectedStoreTelephone", store.getPhone());
						CommonUtils.putStringToJson(datajsonobject, "SelectedStoreEmail", store.getEmail());												
						CommonUtils.putStringToJson(datajsonobject, "SelectedStoreUri", store.getUri());
						CommonUtils.putStringToJson(datajsonobject, "SelectedStoreCity", store.getCity());
						CommonUtils.putStringToJson(datajsonobject, "SelectedStoreZip", store.getZip());
						CommonUtils.putStringToJson(datajsonobject, "SelectedStoreCountry", store.getCountryName());
						CommonUtils.putStringToJson(datajsonobject, "SelectedStoreState", store.getStateName());
						CommonUtils.putStringToJson(datajsonobject, "SelectedStoreCountryId", store.getCountry());
						CommonUtils.putStringToJson(datajsonobject, "SelectedStoreStateId", store.getState());

						
						// Shipping details are copied from the store as they are, without the
						// quote escaping used for typed addresses.
						shippingDetails.Name = store.getName();
						shippingDetails.Address = store.getAddress1();
						shippingDetails.City = store.getCity();
						shippingDetails.PinCode = store.getZip();
						shippingDetails.Email = store.getEmail();
						shippingDetails.Mobile= store.getPhone();

						shippingDetails.CountryId = store.getCountry();
						shippingDetails.StateId = store.getState();
						shippingDetails.CountryName = store.getCountryName();
						shippingDetails.StateName = store.getStateName();
						
					}
				}
			}

		}


		if(store != null){
			
			// The shipping JSON string is stored on comUtils before comUtils is put in the intent,
			// so the order screen receives it with the serialized object.
			comUtils.shippingDetails = comUtils.getShippingDetailsJson(shippingDetails).toString();
			Intent intentData = new Intent(StoreLocatorActivity.this, PhotoprintsMyOrder.class);
			intentData.putExtra("datajsonobjectString", datajsonobject.toString());
			intentData.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);				
			intentData.putExtra("store",store);
			intentData.putExtra("photoPrintDatajsonobjectString", photoPrintDatajsonobject.toString());
			intentData.putExtra("userDetailsJsonString", myUserDetails.toString());

			// Request code 1 is also used for the map screen; onActivityResult does nothing with
			// either result.
			StoreLocatorActivity.this.startActivityForResult(intentData,1);

		}else{		
			Toast.makeText(StoreLocatorActivity.this, "Please select store", Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Inflates the menu but returns false, so Android does not show it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.store_locator, menu);
		return false;
	}

	/**
	 * Stops the location updates of the last tracker created.
	 */
	@Override
	protected void onDestroy() {
		if(myGps !=null)
		{
			myGps.stopUsingGPS();
		}
		super.onDestroy();
	}

	
	/**
	 * Position of the searched address, as reported by the store locator client after each search;
	 * the map button uses it in address mode.
	 */
	private String myUserLat = "";
	private String myUserLong = "";
	/**
	 * "1" searches around the device and "0" around the typed address; the value also picks the
	 * map start point and the no-store message.
	 */
	private String mySearchFromDeviceLocation = "1";
	/**
	 * Set when the profile fixes a single store, which hides the search controls.
	 */
	private boolean myDoNotSearchForStores = false;
	/**
	 * Top bar fragment JSON, prepared in onCreate.
	 */
	String myFragmentStringTop = "";
	/**
	 * Store used for home delivery and as the search fallback; null when the profile gives none.
	 */
	Store myDefaultStoreObject = null; 
	
	
	/**
	 * Address search: an empty box shows message 105 and nothing else. Otherwise the Find button
	 * turns bold, the mode becomes "0" and findStores runs.
	 */
	public void onSearch(View view) {	
		EditText textStoreLocatorAddress = findViewById(R.id.editTextStoreLocatorAddress);

		String address = textStoreLocatorAddress.getText().toString();

		if (address.isEmpty()) {
			CommonUtils.showAlertDialog(this, "105 : Please enter City or Zip to find Stores by address.", this.getResources().getString(R.string.title_activity_store_locator));
			return;
		}	

		myButtonStoreLocatorGPS.setTypeface(null, Typeface.NORMAL);
		myButtonStoreLocatorFind.setTypeface(null, Typeface.BOLD_ITALIC);

		mySearchFromDeviceLocation = "0";

		findStores();

	}

	/**
	 * Builds one flag per store with the first one true, so the first store is already chosen when
	 * Done is pressed, then sets a new adapter on the grid.
	 */
	private void showStores(List<Store> stores) {

		// Hide the list when there are no stores.
		if (stores.size() > 0) {

			myStoreSelectionArrayList = new ArrayList<Boolean>();

			for (int i = 0; i < stores.size(); i++) {
				if (i == 0) {
					myStoreSelectionArrayList.add(true);
				} else {
					myStoreSelectionArrayList.add(false);
				}

			}
			myGridViewStoreLocatorStoreList.setVisibility(View.VISIBLE);


			myStoreItemAdapter= new StoreItemAdapter(this, stores);



			myGridViewStoreLocatorStoreList.setAdapter(myStoreItemAdapter);
			// Grid item clicks do nothing; each row's own click listener, set in getView, handles
			// selection.
			myGridViewStoreLocatorStoreList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				}
			});	

			// Forces the visible rows to redraw with the new adapter.
			myGridViewStoreLocatorStoreList.invalidateViews();

		} else {
			// An empty list hides the grid but keeps its space, since INVISIBLE does not remove it
			// from layout.
			myGridViewStoreLocatorStoreList.setVisibility(View.INVISIBLE);			
		}		
	}

	/**
	 * Results from the order and map screens are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{


	}


	/**
	 * Searches for stores on a background task behind a "Searching..." dialog. onPreExecute takes
	 * a fresh GPS fix on the UI thread. doInBackground calls the store locator client with the
	 * address (empty in device mode), the distance box, the coordinates, the product codes and the
	 * stores from the shops file, and falls back to the default store when nothing is found.
	 * onPostExecute shows the list or message 106.
	 */
	private void findStores() {

		new RunAsyncTask<Object, List<Store>>(this, "Searching...") {

			@Override
			protected void onPreExecute() {
				progressDlg.show();

				myGps = new GPSTracker(StoreLocatorActivity.this);  
				if (myGps != null&&myGps.canGetLocation()) {
					myLatitude = myGps.getLatitude();
					myLongitude = myGps.getLongitude();
					myLatLng = String.format("%f,%f", myLatitude, myLongitude);
				}

			}

			@Override
			protected List<Store> doInBackground(Object... params) {

				try {
					String address = "";
					// The typed address is sent only in address mode; device mode sends an empty
					// address and relies on the coordinates.
					if(!mySearchFromDeviceLocation.equals("1")){
						EditText editTextStoreLocatorAddress = findViewById(R.id.editTextStoreLocatorAddress);


						address = editTextStoreLocatorAddress.getText().toString();
					}
					// The distance is sent as typed, even when empty.
					EditText distView = findViewById(R.id.editTextStoreLocatorDistance);
					String dist = distView.getText().toString();
					// Stores saved in the shops file under comUtils.myDestFullPath go to the
					// client with the search.
					String defaultStoresJsonString = CommonUtils.readFile(comUtils.myDestFullPath+"/shopsfile");
					System.out.println("path1234:"+comUtils.myDestFullPath+"/shopsfile");
					// The result replaces myStores, and the same list is returned and shown, which
					// keeps myStoreSelectionArrayList aligned with it.
					myStores =DgStoreLocatorClient.getInstance(getApplicationContext()).findStores(address,
							dist,Double.toString(myLatitude),Double.toString(myLongitude),myPartnerProductCodes,defaultStoresJsonString);


					// An empty result is replaced by a one-entry list holding the default store,
					// when one was set.
					if(myStores.size()==0 && myDefaultStoreObject != null) //Fall back to the default store when none are found
					{
						myStores.add(myDefaultStoreObject);						
					}

					// The client's user position is kept for the map button in address mode.
					myUserLat = DgStoreLocatorClient.getInstance(getApplicationContext()).getUserLat();
					myUserLong = DgStoreLocatorClient.getInstance(getApplicationContext()).getUserLong();

					return myStores;
				} catch (KdfsException e) {
					while(true){
						CommonUtils.showAlert(StoreLocatorActivity.this, e.getMessage());
						return null;
					}
				}
			}

			@Override
			@SuppressWarnings("unused")
			protected void onPostExecute(List<Store> result) {
				// The dialog is dismissed first, so it closes even if showing the result throws.
				progressDlg.dismiss();
				try {	

					// An empty result reaches this branch only when there is no default store. In
					// device mode the message reads "106 : No Store found near  current device
					// location.", and showStores then hides the grid.
					if (result.size() > 0) {
						showStores(result);

					} else {
						String deviceOrAddressMessage = "this address.";
						if(mySearchFromDeviceLocation.equals("1")){
							deviceOrAddressMessage = "current device location.";
						}

						CommonUtils.showAlert(StoreLocatorActivity.this, "106 : No Store found near  "+deviceOrAddressMessage);
						showStores(result);

					}
				} catch (Exception e) {
				}
			}
		}.execute((Void) null);
	}





	/**
	 * View references for one store row. The holder is the tag of the row and also of its map
	 * icon, so both click handlers can reach the row's views.
	 */
	class ViewHolder {
		TextView textViewStoreItemName;
		TextView textViewStoreItemKms;
		TextView textViewStoreItemAddress;	
		TextView textViewStoreItemCity;
		TextView textViewStoreItemZip;
		TextView textViewStoreItemStateCountry;
		TextView textViewStoreItemPhone;
		ImageView imageViewStoreItemGotoMap;
		ImageView imageViewStoreItemSelectionIcon;


	}

	/**
	 * Grid adapter over the list it was given, not a copy, so removeAllStores also empties that
	 * list. Item ids are positions and getItem returns null, so stores are read from the list
	 * itself.
	 */
	public class StoreItemAdapter extends BaseAdapter {
		private List<Store> myStoreList;
		private LayoutInflater mInflater;
		public StoreItemAdapter(Activity theActivity, List<Store> objects) {

			super();
			mInflater = (LayoutInflater) StoreLocatorActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			myStoreList = objects;

		}
		public void removeAllStores(){
			myStoreList.clear();
		}

		public int getCount() {
			return myStoreList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a row's holder when the grid passes an old view, then rebinds every field for the
		 * position, because a recycled row still shows its previous store.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.store_locator_list_item, null);


				holder.textViewStoreItemName = convertView.findViewById(R.id.textViewStoreItemName);				
				holder.textViewStoreItemKms = convertView.findViewById(R.id.textViewStoreItemKms);
				holder.textViewStoreItemAddress = convertView.findViewById(R.id.textViewStoreItemAddress);
				holder.textViewStoreItemCity = convertView.findViewById(R.id.textViewStoreItemCity);
				holder.textViewStoreItemZip = convertView.findViewById(R.id.textViewStoreItemZip);
				holder.textViewStoreItemStateCountry = convertView.findViewById(R.id.textViewStoreItemStateCountry);
				holder.textViewStoreItemPhone= convertView.findViewById(R.id.textViewStoreItemPhone);

				holder.imageViewStoreItemGotoMap = convertView.findViewById(R.id.imageViewStoreItemGotoMap);
				holder.imageViewStoreItemSelectionIcon = convertView.findViewById(R.id.imageViewStoreItemSelectionIcon);

				convertView.setTag(holder);
				holder.imageViewStoreItemGotoMap.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder != null) {				

				holder.textViewStoreItemName.setText(myStoreList.get(position).getName());
				// The current position is kept on the name view so the map click can find this
				// row's store after recycling.
				holder.textViewStoreItemName.setTag(Integer.valueOf(position));


				// Positive distances show with two decimals, so 3.456 becomes "(3.46 kms)"; 0 or
				// less hides the text but keeps its space.
				Double Distance = myStoreList.get(position).getDistance();
				if(Distance>0){
					holder.textViewStoreItemKms.setText(String.format("(%1.2f kms)",Distance));
					holder.textViewStoreItemKms.setVisibility(View.VISIBLE); 
				}else{
					holder.textViewStoreItemKms.setVisibility(View.INVISIBLE);
				}
				
				holder.textViewStoreItemAddress.setText(myStoreList.get(position).getAddress1());
				holder.textViewStoreItemCity.setText(String.format("%s", myStoreList.get(position).getCity()));
				holder.textViewStoreItemZip.setText(String.format("%s", myStoreList.get(position).getZip()));

				// State and country names are shown when both are non-empty; otherwise the raw ids
				// are shown, such as "12, 99".
				String CountryName = myStoreList.get(position).getCountryName();
				String StateName = myStoreList.get(position).getStateName();
				if(CountryName!=null&&!CountryName.isEmpty()&&StateName!=null&&!StateName.isEmpty()){
					holder.textViewStoreItemStateCountry.setText(String.format("%s, %s",StateName , CountryName));	
				}else{
					holder.textViewStoreItemStateCountry.setText(String.format("%s, %s",myStoreList.get(position).getState() , myStoreList.get(position).getCountry()));
				}
				holder.textViewStoreItemPhone.setText(myStoreList.get(position).getPhone());


				// The icon follows the flag list, so a recycled row shows the right selection.
				if (myStoreSelectionArrayList.get(position) == false) {
					holder.imageViewStoreItemSelectionIcon.setImageResource(R.drawable.selection_off);
				} else {
					holder.imageViewStoreItemSelectionIcon.setImageResource(R.drawable.selection_on);	
				}


				// The map screen gets the store and a start point: the device coordinates in
				// device mode, otherwise the searched position when both values parse as numbers,
				// and no point when they don't.
				holder.imageViewStoreItemGotoMap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();
						Store store = myStoreList.get((Integer) holder.textViewStoreItemName.getTag());
						Intent mapIntent = new Intent(StoreLocatorActivity.this, StoreMapActivity.class);
						mapIntent.putExtra("store", store);
						// Pass latLng here
						if(mySearchFromDeviceLocation.equals("1")){
							mapIntent.putExtra("Latitude", myLatitude);
							mapIntent.putExtra("Longitude", myLongitude);							
						}else if(!myUserLat.isEmpty() && !myUserLong.isEmpty()){
							try{
								Double userLatDbl = Double.valueOf(myUserLat);
								Double userLongDbl = Double.valueOf(myUserLong);    						
								mapIntent.putExtra("Latitude", userLatDbl);
								mapIntent.putExtra("Longitude", userLongDbl);
							}catch(Exception e){}
						}

						StoreLocatorActivity.this.startActivityForResult(mapIntent,1);
					}
				});

				// A tap on the row selects this row's store.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();



						// Clears the icon of every visible row, taken as the first child of each
						// row layout, and then the flag of every store, shown or scrolled away.
						for (int k = 0; k < myGridViewStoreLocatorStoreList.getChildCount(); k++) {
							ViewGroup gridChild = (ViewGroup) myGridViewStoreLocatorStoreList.
									getChildAt(k);
							ImageView selectionImageView = (ImageView) (gridChild.getChildAt(0));
							selectionImageView.setImageResource(R.drawable.selection_off);
						}
						// fill keeps the list size, so the indexes still match the stores.
						Collections.fill(myStoreSelectionArrayList, false);


						// Every flag was cleared above, so the tapped row is selected. With no row
						// selected, doneClicked shows "Please select store".
						if (myStoreSelectionArrayList.get(position) == false) {
							holder.imageViewStoreItemSelectionIcon.setImageResource(R.drawable.selection_on);
							myStoreSelectionArrayList.set(position, true);
						} else {
							holder.imageViewStoreItemSelectionIcon.setImageResource(R.drawable.selection_off);
							myStoreSelectionArrayList.set(position, false);
						}
					}
				});


			}
			return convertView;
		}
	}


	/**
	 * Top button one selects My Address. The tags are set, the pressed button is highlighted by
	 * rebuilding the top fragment from the updated JSON, and setSelection shows the form. Clicks
	 * from views not tagged "Top" do nothing here.
	 */
	@Override
	public void FragmentButtonClickOneComplete(String theFragmentJson,
			String theId, View v) {
		if(v.getTag(R.string.view_click)!=null )
		{
			if(v.getTag(R.string.view_click).toString().equals("Top")){
				myImageViewMyAddress.setTag(R.string.storeselection, "true");
				myImageViewAnotherAddress.setTag(R.string.storeselection, "false");
				myImageViewAtShop.setTag(R.string.storeselection, "false");
				
				String updatedJson = CommonUtils.updateView(theFragmentJson,"Id", theId, "BackgroundImage", "toolbar_blank_button", "toolbar_blank_button_selected");
				if(updatedJson != null){
					ButtonsFragment fragment = (ButtonsFragment) getFragmentManager().findFragmentById(R.id.frameLayoutContainerTop);
					fragment.initializeFragment(updatedJson);	
				}

				setSelection();
			}
		}

	}


	/**
	 * Top button two selects Another Address in the same way.
	 */
	@Override
	public void FragmentButtonClickTwoComplete(String theFragmentJson,
			String theId, View v) {
		if(v.getTag(R.string.view_click)!=null )
		{
			if(v.getTag(R.string.view_click).toString().equals("Top")){
				myImageViewMyAddress.setTag(R.string.storeselection, "false");
				myImageViewAnotherAddress.setTag(R.string.storeselection, "true");
				myImageViewAtShop.setTag(R.string.storeselection, "false");
				
				String updatedJson = CommonUtils.updateView(theFragmentJson,"Id", theId, "BackgroundImage", "toolbar_blank_button", "toolbar_blank_button_selected");
				if(updatedJson != null){
					ButtonsFragment fragment = (ButtonsFragment) getFragmentManager().findFragmentById(R.id.frameLayoutContainerTop);
					fragment.initializeFragment(updatedJson);	
				}
				
				setSelection();
			}
		}

	}


	/**
	 * Top button three selects At Shop, which also takes a GPS fix in setSelection.
	 */
	@Override
	public void FragmentButtonClickThreeComplete(String theFragmentJson,
			String theId, View v) {
		if(v.getTag(R.string.view_click)!=null )
		{
			if(v.getTag(R.string.view_click).toString().equals("Top")){
				myImageViewMyAddress.setTag(R.string.storeselection, "false");
				myImageViewAnotherAddress.setTag(R.string.storeselection, "false");
				myImageViewAtShop.setTag(R.string.storeselection, "true");
				String updatedJson = CommonUtils.updateView(theFragmentJson,"Id", theId, "BackgroundImage", "toolbar_blank_button", "toolbar_blank_button_selected");
				if(updatedJson != null){
					ButtonsFragment fragment = (ButtonsFragment) getFragmentManager().findFragmentById(R.id.frameLayoutContainerTop);
					fragment.initializeFragment(updatedJson);	
				}
				setSelection();				
			}
		}

	}


	/**
	 * Button four does nothing in either bar.
	 */
	@Override
	public void FragmentButtonClickFourComplete(String theFragmentJson,
			String theId, View v) {
		if(v.getTag(R.string.view_click)!=null )
		{
			if(v.getTag(R.string.view_click).toString().equals("Top")){

			
			}
		}

	}


	/**
	 * Only the bottom bar's fifth button acts here. It runs doneClicked, but not while a state
	 * list is loading, because doneClicked reads the state spinners' shown rows.
	 */
	@Override
	public void FragmentButtonClickFiveComplete(String theFragmentJson,
			String theId, View v) {
		if(v.getTag(R.string.view_click)!=null )
		{
			if(v.getTag(R.string.view_click).toString().equals("Top")){

				
				return;
			}
		}
		if(myProgressBarState.getVisibility() == View.VISIBLE){
			return;
		}
		doneClicked();


	}

	/**
	 * Creates the preferences file handle and Properties, loads the XML when the file exists and
	 * copies its eight keys, using "" for any missing key. A read error is printed, and the object
	 * is returned with whatever was set. CountryName and StateName are not read.
	 */
	private CommonUtils.ShippingDetails readShippingDetails(){
		CommonUtils.ShippingDetails shippingDetails = comUtils.new ShippingDetails();
		myFilePreference = getFileStreamPath("MobileXpressPreferences.xml");
		myPrefernceProperties = new Properties();
		if( myFilePreference.exists())
		{
			try
			{
				FileInputStream fis= new FileInputStream(myFilePreference);
				myPrefernceProperties.loadFromXML(fis);
				fis.close();

				
				   shippingDetails.Name = myPrefernceProperties.getProperty("Name", "");
				   shippingDetails.Address = myPrefernceProperties.getProperty("Address", ""); 
				   shippingDetails.City = myPrefernceProperties.getProperty("City", "");
				   shippingDetails.PinCode = myPrefernceProperties.getProperty("PinCode", "");
				   shippingDetails.Email = myPrefernceProperties.getProperty("Email", "");
				   shippingDetails.Mobile = myPrefernceProperties.getProperty("Mobile", "");
				   shippingDetails.CountryId = myPrefernceProperties.getProperty("CountryId", "");
				   shippingDetails.StateId = myPrefernceProperties.getProperty("StateId", "");

				
			}catch(Exception e){
				e.printStackTrace();
			}

		}
		return shippingDetails;
	}

	/**
	 * Writes the eight keys into the Properties loaded by readShippingDetails, so other keys
	 * already in the file are kept, then rewrites the private file as UTF-8 XML. String.valueOf
	 * turns a null field into the text "null". Errors are printed and the save is skipped.
	 */
	private void saveShippingDetails(CommonUtils.ShippingDetails shippingDetails){
		try
		{
			myPrefernceProperties.put("Name",  String.valueOf(shippingDetails.Name));
			myPrefernceProperties.put("Address",  String.valueOf(shippingDetails.Address));
			myPrefernceProperties.put("City",  String.valueOf(shippingDetails.City));
			myPrefernceProperties.put("PinCode",  String.valueOf(shippingDetails.PinCode));
			myPrefernceProperties.put("Email",  String.valueOf(shippingDetails.Email));
			myPrefernceProperties.put("Mobile",  String.valueOf(shippingDetails.Mobile));
			myPrefernceProperties.put("CountryId",  String.valueOf(shippingDetails.CountryId));
			myPrefernceProperties.put("StateId",  String.valueOf(shippingDetails.StateId));


			FileOutputStream fos= openFileOutput("MobileXpressPreferences.xml",MODE_PRIVATE);			
			myPrefernceProperties.storeToXML(fos,"Preferences","UTF-8");
			fos.close();


		}catch (Exception e){
			e.printStackTrace();
		}	

	}

	/**
	 * Spinner adapter over a state array: each row shows statename and carries stateid as its tag.
	 * getItem returns the JSON object, or the Integer position when the object can't be read.
	 */
	private class StateItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		JSONArray myStateArray;

		public StateItemAdapter(Context c,JSONArray jsonArray) {
			mInflater = LayoutInflater.from(c);
			myStateArray = jsonArray;			
		}

		@Override
		public int getCount() {
			return myStateArray.length();
		}

		@Override
		public Object getItem(int position) {

			Object jsonObject = position;
			try {
				jsonObject = myStateArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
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
			try {
				holder.txtName.setText(myStateArray.getJSONObject(position).getString("statename"));
				holder.txtName.setTag(myStateArray.getJSONObject(position).getString("stateid"));   				


			} catch (JSONException e) { 
				e.printStackTrace();
			} 

			return view;
		}

		class ViewHolder {
			private TextView txtName;
		}
	}

	/**
	 * Same as StateItemAdapter, but for countries, with countryname as the text and countryid as
	 * the tag.
	 */
	private class CountryItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;  

		JSONArray myCountryArray;  

		public CountryItemAdapter(Context c,JSONArray jsonArray) {
			mInflater = LayoutInflater.from(c);
			myCountryArray = jsonArray;			
		}

		@Override
		public int getCount() {
			return myCountryArray.length();
		}

		@Override
		public Object getItem(int position) {

			Object jsonObject = position;
			try {
				jsonObject = myCountryArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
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
			try {
				holder.txtName.setText(myCountryArray.getJSONObject(position).getString("countryname"));
				holder.txtName.setTag(myCountryArray.getJSONObject(position).getString("countryid"));   				


			} catch (JSONException e) { 
				e.printStackTrace();
			} 

			return view;
		}

		class ViewHolder {
			private TextView txtName;
		}
	}



	/**
	 * Loads the states for the My Address country. It shows the shared progress bar, then reads
	 * the country id at the stored position and the matching states from the asset on a background
	 * thread. Back on the UI thread it sets a new state adapter and selection.
	 */
	private class DefaultStateSet extends AsyncTask<Void, Void, JSONArray> {  
		@Override
		protected void onPreExecute() {  
			myProgressBarState.setVisibility(ProgressBar.VISIBLE);
			super.onPreExecute();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected JSONArray doInBackground(Void... params) {
			try {
				// On an exception jsonArrayStates keeps its earlier contents, and those are
				// returned instead.
				myNewUserCountryCode = jsonArrayCountry.getJSONObject(initialSelectionForMyAddressCountry).getString(countryIdKey);
				jsonArrayStates = CommonUtils.AssetJSONFile("dg_state.json",StoreLocatorActivity.this, myNewUserCountryCode);   
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			} catch (IOException e) 		
			{
				e.printStackTrace();
			} 
			return jsonArrayStates;
		}

		@Override
		protected void onPostExecute(JSONArray result) {

			super.onPostExecute(result);
			mySpinnerMyAddressState.setAdapter(new StateItemAdapter(StoreLocatorActivity.this,result));
			// The first state is chosen after a country change. Otherwise the saved state id is
			// used, or the "Other" entry when the id is missing. Example: a saved id found at
			// index 3 selects 3.
			initialSelectionForMyAddressState = 0;
			if(!setStateFlag){
				initialSelectionForMyAddressState = getIndex(result,stateIdKey,selectedMyAddressState);
			}				
			mySpinnerMyAddressState.setSelection(initialSelectionForMyAddressState);
			myProgressBarState.setVisibility(ProgressBar.GONE);
		}
	}

	/**
	 * Same loader for Another Address, using its own country position and saved state id.
	 */
	private class DefaultAnotherAddressStateSet extends AsyncTask<Void, Void, JSONArray> {  
		@Override
		protected void onPreExecute() {  
			myProgressBarState.setVisibility(ProgressBar.VISIBLE);
			super.onPreExecute();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected JSONArray doInBackground(Void... params) {
			try {
				myNewUserCountryCode = jsonArrayCountry.getJSONObject(initialSelectionForAnotherAddressCountry).getString(countryIdKey);
				jsonArrayStates = CommonUtils.AssetJSONFile("dg_state.json",StoreLocatorActivity.this, myNewUserCountryCode);   
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			} catch (IOException e) 		
			{
				e.printStackTrace();
			} 
			return jsonArrayStates;
		}

		@Override
		protected void onPostExecute(JSONArray result) {

			super.onPostExecute(result);
			mySpinnerAnotherAddressState.setAdapter(new StateItemAdapter(StoreLocatorActivity.this,result));
			initialSelectionForAnotherAddressState = 0;
			if(!setStateFlag){
				initialSelectionForAnotherAddressState = getIndex(result,stateIdKey,selectedAnotherAddressState);

			}				
			mySpinnerAnotherAddressState.setSelection(initialSelectionForAnotherAddressState);
			myProgressBarState.setVisibility(ProgressBar.GONE);
		}
	}

}

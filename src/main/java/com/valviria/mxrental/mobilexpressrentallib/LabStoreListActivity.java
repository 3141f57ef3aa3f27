/*
 * Shows the stores listed under "StoreList" in the JSON string extra and forwards the chosen store
 * to NewOrderSignInActivity. onCreate parses the extra into datajsonobject and reads the
 * CommonUtils extra. If the list is missing or empty, an alert closes the activity. A single store
 * is selected at once; otherwise a grid is filled through LabStoresAdapter. storeSelection writes
 * the chosen store's fields back into datajsonobject before the next activity is opened with
 * request code 4, and onActivityResult closes this screen on return when there was no list to pick
 * from.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabStoreListActivity extends Activity {
	/**
	 * Parsed from the incoming extra and then edited in place: onCreate adds the list title,
	 * storeSelection adds the Selected* keys, and the whole object is sent on as a string.
	 */
	private JSONObject datajsonobject;
	/**
	 * Read from the serializable extra and handed unchanged to the next activity.
	 */
	private CommonUtils comUtils;
	/**
	 * Gives one grid cell per element of the store JSON array, rendering each store as a small
	 * HTML block.
	 */
	public class LabStoresAdapter extends BaseAdapter{
		private JSONArray myLabStoresJsonArray;
		private LayoutInflater mInflater;
		public LabStoresAdapter(Context c, JSONArray theLabStoresJsonArray){
			myLabStoresJsonArray =theLabStoresJsonArray;
			mInflater = LayoutInflater.from(c);
		}

	    public int getCount() {return myLabStoresJsonArray.length();}

	    /**
	     * Returns the position itself rather than the JSON object; the click handler works from
	     * the position alone.
	     */
	    public Object getItem(int position) {return position;	    }

	    public long getItemId(int position) {return position;}

		public View getView(int position, View convertView, ViewGroup parent) {
		    View v = convertView;
		    // Inflation and the view lookup happen only for a fresh cell; recycled cells reuse the
		    // TextView cached in the ViewHolder tag.
		    if (v == null) {
		    	v = mInflater.inflate(R.layout.lab_stores_item_layout, null);

			    ViewHolder holder = new ViewHolder();
			    holder.textViewLabStoresData=v.findViewById(R.id.textViewLabStoresData);
			    v.setTag(holder);
		    }
            if (v != null) {
            	ViewHolder holder = (ViewHolder) v.getTag();
				// Starts empty so that a JSON read failure still leaves the cell blank instead of
				// showing a recycled cell's old text.
				String labStoresData = "";
		       try {

    				JSONObject labStoresJsonObject = myLabStoresJsonArray.getJSONObject(position);
		        	String stringPhone = CommonUtils.getStringFromJson(labStoresJsonObject, "StoreTelephone", "");
		        	// The phone is wrapped only when present, so a store without one gets no empty
		        	// "()"; for example "555" becomes " (555)" followed by a line break.
		        	if(!stringPhone.isEmpty()) stringPhone = " (" + stringPhone + ")<br></br>";
		        	labStoresData = 
		        		    "<b><big>" + CommonUtils.getStringFromJson(labStoresJsonObject, "StoreName", "") + "</big></b>"
		        			+ "<br></br>"
		        			+ CommonUtils.getStringFromJson(labStoresJsonObject, "StoreContactPerson", "") 
		        			+ stringPhone
		        			+ "<small>"
		        			+ CommonUtils.getStringFromJson(labStoresJsonObject, "StoreAddress", "")
		        			+ "<br></br>"
		        			+ CommonUtils.getStringFromJson(labStoresJsonObject, "StoreEmail", "")
		        			+ "</small>";
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Html.fromHtml turns the bold, big, small and br tags into styled text for the
				// TextView.
				holder.textViewLabStoresData.setText(Html.fromHtml(labStoresData));

                } 		    
		    return v;
		}
	    class ViewHolder{

	        private TextView textViewLabStoresData;
	    }

		
	}
	
    GridView myGridViewLabStoreList;
	private Button mySelectBackBtn;
	private Button mySelectConfirmBtn;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lab_store_list);

		Bundle bundle = this.getIntent().getExtras();
		// Assumes the caller always supplies extras; the JSON string is the only required input.
		String datajsonobjectString = bundle.getString("datajsonobjectString");
		
		// A parse failure ends the activity here, and the return keeps the rest of onCreate from
		// running with a null datajsonobject.
		try {
			datajsonobject = new JSONObject(datajsonobjectString);
		} catch (JSONException e) {
					e.printStackTrace();
			Toast.makeText(this, "2205 - Error : The PhotoPrint Product JSON Object creation error. Could not continue.",
			                   Toast.LENGTH_LONG).show();	            
			LabStoreListActivity.this.finish();
			return;
		}
		
		comUtils=(CommonUtils) bundle.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
		String myStoreListTitle = "Select Store";
		// The title is also stored in the JSON so it travels with the data to later screens.
		CommonUtils.putStringToJson(datajsonobject, "MyStoreListTitle", myStoreListTitle);
        ((TextView)LabStoreListActivity.this.findViewById(R.id.textViewLabStoreListHeading)).setText(myStoreListTitle);
                
        myGridViewLabStoreList = findViewById(R.id.gridViewLabStoreList);
        
        
        // Stays true unless a non-empty StoreList is found; a missing key throws JSONException,
        // which is caught, so the alert below still shows.
        boolean showNoStoreDialog = true;
        try {
			JSONArray labStoreJsonArray = datajsonobject.getJSONArray("StoreList");
  			if (labStoreJsonArray != null && labStoreJsonArray.length() > 0) {
  				showNoStoreDialog = false;
  				myGridViewLabStoreList.setVisibility(View.VISIBLE);
  				// a single store is selected right away
  				if(labStoreJsonArray.length() == 1) {
  					// In this case no adapter is set, so the grid stays empty behind the opened
  					// activity.
  					storeSelection(0);
  				}
  				else {
  					LabStoresAdapter labStoreAdapter = new LabStoresAdapter(this, labStoreJsonArray);
					myGridViewLabStoreList.setAdapter(labStoreAdapter);
				}
  			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        if(showNoStoreDialog) {
    		// The alert's helper finishes this activity, so no buttons or click handlers are wired
    		// when there are no stores.
    		CommonUtils.showAlertDialogWithFinishActivity(this, "9999 - Error : No stores found. Could not continue. Please try again after reinstalling app.", CommonUtils.ALERT_TITLE, true, -5, null);        		
        }
        else {
            mySelectBackBtn = findViewById(R.id.buttonLabStoreListBack);
            mySelectBackBtn.setText(getResources().getString(R.string.commontuils_back_title));
            mySelectBackBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v){
    			LabStoreListActivity.this.finish();
    		}
            });
            
            mySelectConfirmBtn = findViewById(R.id.buttonLabStoreListConfirm);
            // Confirm forwards datajsonobject as it stands, with whatever Selected* keys the last
            // selection wrote, or none if no store was tapped.
            mySelectConfirmBtn.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v){
                Intent intentData = new Intent(LabStoreListActivity.this, NewOrderSignInActivity.class);
                intentData.putExtra("datajsonobjectString", datajsonobject.toString());
                intentData.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
                startActivityForResult(intentData, 4);
    		}
            });
            
        	// A tap selects the store and opens the sign-in screen at once, without waiting for
        	// Confirm.
        	myGridViewLabStoreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        			storeSelection(position);
        		}
        	});
                
		}
                
    }

    /**
     * Overwrites any earlier selection in datajsonobject with the store at thePosition, then opens
     * OrderSignIn. A position outside the array throws inside the try; nothing is opened and an
     * error is shown.
     */
    void storeSelection(int thePosition) {
		try {
			JSONArray labStoreJsonArray = datajsonobject.getJSONArray("StoreList");
  			if (labStoreJsonArray != null) {

  				JSONObject labStoresJsonObject = labStoreJsonArray.getJSONObject(thePosition);
  				// Each value falls back to "" when the store lacks the key; note StoreID is saved
  				// under SelectedBranchStoreId.
  				CommonUtils.putStringToJson(datajsonobject, "SelectedBranchStoreId", CommonUtils.getStringFromJson(labStoresJsonObject, "StoreID", ""));
				CommonUtils.putStringToJson(datajsonobject, "SelectedStoreName", CommonUtils.getStringFromJson(labStoresJsonObject, "StoreName", ""));
				CommonUtils.putStringToJson(datajsonobject, "SelectedStoreAddress", CommonUtils.getStringFromJson(labStoresJsonObject, "StoreAddress", ""));
				CommonUtils.putStringToJson(datajsonobject, "SelectedStoreContactPerson", CommonUtils.getStringFromJson(labStoresJsonObject, "StoreContactPerson", ""));
				CommonUtils.putStringToJson(datajsonobject, "SelectedStoreTelephone", CommonUtils.getStringFromJson(labStoresJsonObject, "StoreTelephone", ""));
				CommonUtils.putStringToJson(datajsonobject, "SelectedStoreEmail", CommonUtils.getStringFromJson(labStoresJsonObject, "StoreEmail", ""));
				
	            Intent intentData = new Intent(LabStoreListActivity.this, NewOrderSignInActivity.class);
	            intentData.putExtra("datajsonobjectString", datajsonobject.toString());
	            intentData.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
	            // Uses the same request code 4 that onActivityResult checks.
	            startActivityForResult(intentData, 4);
            
  			} else {
		    		CommonUtils.showAlertDialogWithFinishActivity(LabStoreListActivity.this, "No stores found.", CommonUtils.ALERT_TITLE, true, -5, null);        		
  			}
  		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(LabStoreListActivity.this, "Error : The store could not be selected. Please try again.", Toast.LENGTH_LONG).show();
			}

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lab_store_list, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onConfigurationChanged (Configuration newConfig){
      super.onConfigurationChanged(newConfig);	
    }
    @Override 
    public void onBackPressed() {
    	super.onBackPressed();
 	}
    
    @Override 
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	super.onActivityResult(requestCode, resultCode, data); 
    	// Result code and returned data are ignored; only the request code decides what happens.
    	if(requestCode == 4) {
            try {
    			// If the list cannot be read, the error is logged and this activity stays open.
    			JSONArray labStoreJsonArray = datajsonobject.getJSONArray("StoreList");
      			// with a single store there is no list to return to
      			if (labStoreJsonArray != null && labStoreJsonArray.length() < 2) {
      				LabStoreListActivity.this.finish();
      			}
	    	}
	    	catch(Exception e) {
	    		e.printStackTrace();
	    	}
    	}
 	}
}

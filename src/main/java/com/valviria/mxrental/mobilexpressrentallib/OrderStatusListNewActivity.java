/*
 * Shows the user's saved orders, loaded through CommonUtils from a JSON file, sorted newest first,
 * in a ListView whose row 0 is a column header. A row can be swiped away after a yes/no dialog.
 * The list, possibly shortened, is written back through createAndWriteOrderStatusJsonFile when the
 * user leaves with the Back button or the back key, or when the last order is removed. Column
 * pixel widths come from ratio arrays scaled to the screen width and are applied on every getView.
 * Tapping a row's store cell opens a store details dialog; its map icon fetches store JSON in the
 * background and starts StoreMapActivity, passing the location read in onCreate when one was
 * available.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valviria.mxrental.mobilexpressrentallib.CommonUtils.OrderItemforStatus;

public class OrderStatusListNewActivity extends Activity {

	/**
	 * Backing list for the adapter, the swipe callback and the save on exit; adapter position p
	 * maps to index p-1 because of the header row.
	 */
	private ArrayList<CommonUtils.OrderItemforStatus> orderItemforStatusList = null;
	private ListView myListViewOrderStatus;	
	/**
	 * Read once in onCreate and left null when GPS gives no fix; the map intent then gets no
	 * coordinates.
	 */
	private Double myLatitude = null, myLongitude = null;
	/**
	 * Relative weights for the date, order number, prints, amount and store columns; they sum to
	 * 75, the value of myLayoutColumnWidthRatioTotal.
	 */
	private int[] myLayoutColumnWidthRatioBase = {10,30,10,15,10};
	/**
	 * Pixel widths read by getView; setOrientation overwrites these starting values at the end of
	 * onCreate.
	 */
	private int[] myLayoutColumnWidthArray =    {10,30,10,15,10};
	/**
	 * Divisor for the weights; it must equal the sum of the base entries so the columns share
	 * exactly the available width.
	 */
	private int   myLayoutColumnWidthRatioTotal = 75;
	private CommonUtils comUtils;	
	private String myTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_status_list_new);
		CommonUtils.setLandscapeViewValue(this);
		// Requires the launching intent to carry the serialized CommonUtils extra; with no extras
		// at all, getExtras() returns null and this line throws.
		comUtils = (CommonUtils) getIntent().getExtras().getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");		
		myTitle = getResources().getString(R.string.title_activity_order_status_list);
		TextView textViewOrderstatusNewHeaderText = findViewById(R.id.textViewOrderStatusNewNameHeader);
		textViewOrderstatusNewHeaderText.setText(myTitle);
		
		Button buttonPendingOrderBack = findViewById(R.id.buttonOrderStatusNewBack);
		buttonPendingOrderBack.setText(getResources().getString(R.string.commontuils_back_title));
		buttonPendingOrderBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				orderStatusBackPressed();
				finish();
			}
		});		
		
		// The size() call below needs a non-null list from this read.
		orderItemforStatusList = comUtils.ReadOrderStatusJsonFile(this);		
		
		System.out.println("ss");
		// CustomComparator orders by OrderDate descending, so the newest order is at list index 0,
		// just below the header.
		Collections.sort(orderItemforStatusList, new CustomComparator());
		// With no saved orders the activity closes at once and writes nothing back.
		if(orderItemforStatusList.size() > 0)
		{
			// Hiding prices gives the amount column zero weight and moves its 15 to the order
			// number (30 + 15 = 45), so the weights still total 75.
			if(comUtils.NoShowPrice){
				myLayoutColumnWidthRatioBase[1] = 45;
				myLayoutColumnWidthRatioBase[3] = 0;
				myLayoutColumnWidthArray[1] = 45;
				myLayoutColumnWidthArray[3] = 0;
			}
			// get GPS location
			GPSTracker myGps = new GPSTracker(this);
			if(myGps != null) {
				// Location is sampled once here, and the tracker is stopped whether or not a fix
				// was available.
				if(myGps.canGetLocation()){
					myLatitude = myGps.getLatitude();
					myLongitude = myGps.getLongitude();
				}
				myGps.stopUsingGPS();						
			}
			myListViewOrderStatus = findViewById(R.id.listViewOrderStatusNew);	 			
	 		
			// Swipe/Dismiss Order from List
			SwipeDismissListViewTouchListener touchListener =
	                new SwipeDismissListViewTouchListener(
	                    myListViewOrderStatus,
	                    new SwipeDismissListViewTouchListener.DismissCallbacks() {
	                        @Override
	                        public boolean canDismiss(int position) {
	                            // Position 0 is the header row, so only order rows can be swiped.
	                            return position > 0;
	                        }

	                        @Override
	                        public void onDismiss(ListView listView, final int[] reverseSortedPositions) {
	                        	// A swipe only removes rows once the user confirms;
	                        	// setCancelable(false) below forces a yes or no answer.
	                        	new AlertDialog.Builder(OrderStatusListNewActivity.this)
	                        	.setTitle("Confirm Delete...")
	                        	.setMessage("1601 : Are you sure you want to delete this Order entry from list?")
	                        	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) { 	                                        	
	                                       // Positions come highest first, so each removal leaves
	                                       // the indexes still to be removed unchanged; for
	                                       // positions 5 and 3, list indexes 4 and then 2 are
	                                       // removed.
	                                       for (int position : reverseSortedPositions) {	                                       	
	                                    	   // list positions are shifted by one for the header row
	                                    	   orderItemforStatusList.remove(position - 1);
		                           				// Removing the last order saves the empty list and
		                           				// closes the screen.
		                           				if(orderItemforStatusList.isEmpty()) {
		                           					orderStatusBackPressed();
		                           					finish();
		                           				}
	                                       }
	                                       ((BaseAdapter) myListViewOrderStatus.getAdapter()).notifyDataSetChanged();	                                       
	                                }
	                            })
	                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	                                @Override
	                                public void onClick(DialogInterface dialog, int which) {
	                                	// Choosing no removes nothing.
	                                	dialog.cancel();
	                                }
	                            })
	                            .setCancelable(false)	                        		
	                        	.create()
	                        	.show();	                            
	 			               
	                        }

	                    });
			// The same listener object both handles the swipe gesture and supplies the scroll
			// listener set next.
			myListViewOrderStatus.setOnTouchListener(touchListener);
			myListViewOrderStatus.setOnScrollListener(touchListener.makeScrollListener());
			    
			// Setting the Adapter with the ListView.
			myListViewOrderStatus.setAdapter(new OrderStatusListItAdapter(this));			
			
			TextView textViewOrderStatusInformation = findViewById(R.id.textViewOrderStatusNewInformation);
			textViewOrderStatusInformation.setText(getResources().getString(R.string.commontuils_msg_swipe_remove_order));
			
			// Record the current orientation in the shared static before sizing the columns.
			CommonUtils.Orientation = getResources().getConfiguration().orientation;
			setOrientation();
			
		} else finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_order_status_list_new, menu);
		// Returning false means the inflated menu is not shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Check Orientation.
		CommonUtils.Orientation = newConfig.orientation;
		// Recompute the pixel widths for the new orientation; getView applies them to each row it
		// binds after this.
		setOrientation();
	}
	
	/**
	 * Turns the column weights into pixel widths. For a 722 px wide screen, deviceWidth is 720 and
	 * the columns become 96, 288, 96, 144 and 96, which add up to 720.
	 */
	void setOrientation() {

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Two pixels are kept back from the width before it is shared out.
		int deviceWidth = dm.widthPixels - 2;
		
		// Not in portrait and landscape not allowed: size columns for portrait and force it
		if(CommonUtils.Orientation != Configuration.ORIENTATION_PORTRAIT && !CommonUtils.MyIsLandscapeMode){
			deviceWidth = dm.heightPixels - 2;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		for(int i=0; i < myLayoutColumnWidthRatioBase.length; i++) {
			// The float product comes before the division so small weights keep their share; the
			// cast then drops the fraction, so 10 * 700 / 75 = 93.3 gives 93.
			myLayoutColumnWidthArray[i] = (int)( (1.0f * myLayoutColumnWidthRatioBase[i] * deviceWidth )/ myLayoutColumnWidthRatioTotal);
		}
    }
	
	@Override
	public void onBackPressed() {
		// Save the list before the default handling closes the activity.
		orderStatusBackPressed();
		super.onBackPressed();
	}
	
	private void orderStatusBackPressed() {		
		// Persists the current list, including any swipe removals.
		comUtils.createAndWriteOrderStatusJsonFile(this, orderItemforStatusList);
	}
	
	/**
	 * Builds a dialog from store_item_layout filled with the order's Store fields, hides the
	 * fields that are empty, and makes the map icon fetch full store details for StoreMapActivity.
	 */
	public void getStoreInfoAlertDialog(CommonUtils.OrderItemforStatus theOrderItemforStatus){
    	
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    	
		LayoutInflater li = getLayoutInflater();
		
		View itemView = li.inflate(R.layout.store_item_layout, null);

		ImageView imageViewStoreSelectedIcon;			   
		imageViewStoreSelectedIcon = itemView.findViewById(R.id.imageViewStoreItemSelectionIcon);
		// The selection icon is not used in this dialog.
		imageViewStoreSelectedIcon.setVisibility(View.GONE);				
		
		final CommonUtils.OrderItemStoreStatus storeStatus = theOrderItemforStatus.Store;				
		
    	TextView textViewStoreName = null;
		TextView textViewStoreMiles = null;
		TextView textViewStoreAddress = null;
		TextView textViewStoreCity = null;
		TextView textViewStoreZip = null;
		TextView textViewStoreStateCountry = null;
		TextView textViewStorePhone = null;
		ImageView imageViewStoreItemGotoMap = null;

		textViewStoreName  = itemView.findViewById(R.id.textViewStoreItemName);
		textViewStoreMiles  = itemView.findViewById(R.id.textViewStoreItemKms);
		textViewStoreAddress= itemView.findViewById(R.id.textViewStoreItemAddress);
		textViewStoreCity= itemView.findViewById(R.id.textViewStoreItemCity);
		textViewStoreZip= itemView.findViewById(R.id.textViewStoreItemZip);
		textViewStoreStateCountry= itemView.findViewById(R.id.textViewStoreItemStateCountry);
		textViewStorePhone= itemView.findViewById(R.id.textViewStoreItemPhone);
		imageViewStoreItemGotoMap = itemView.findViewById(R.id.imageViewStoreItemGotoMap);

		textViewStoreName.setText(storeStatus.StoreName);
		textViewStoreAddress.setText(storeStatus.StoreAddress);
		// With no address the distance view is removed; otherwise it stays invisible, keeping its
		// space but showing nothing.
		if(storeStatus.StoreAddress == null || storeStatus.StoreAddress.isEmpty()){
			textViewStoreMiles.setVisibility(View.GONE);
		} else {
			textViewStoreMiles.setVisibility(View.INVISIBLE);
		}
		textViewStoreCity.setText(storeStatus.City);
		if(storeStatus.City == null || storeStatus.City.isEmpty()){
			textViewStoreCity.setVisibility(View.GONE);
		}
		textViewStoreZip.setText(storeStatus.Zip);
		if(storeStatus.Zip == null || storeStatus.Zip.isEmpty()){
			textViewStoreZip.setVisibility(View.GONE);
		}
		// If state or country is missing, the two are joined with a space and trimmed, so State
		// "Ontario" with no country shows "Ontario"; with both present it shows "Ontario, Canada".
		if(storeStatus.State == null || storeStatus.Country == null || storeStatus.State.isEmpty() || storeStatus.Country.isEmpty()){
			textViewStoreStateCountry.setText(String.format("%s %s", storeStatus.State == null ? "" : storeStatus.State, storeStatus.Country == null ? "" : storeStatus.Country).trim());
		} else
		{
			textViewStoreStateCountry.setText(String.format("%s, %s", storeStatus.State, storeStatus.Country));
		}
		textViewStorePhone.setText(storeStatus.Telephone);
		
		dialogBuilder.setTitle("Store Details");
		dialogBuilder.setView(itemView);	            
            
		
		// The dialog is created before the listener is set so that the background task can dismiss
		// it when it finishes.
		final AlertDialog dialog = dialogBuilder.create();
		
		imageViewStoreItemGotoMap.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// doInBackground runs the HTTP request off the UI thread, and onPostExecute then
				// acts on its result.
				new RunAsyncTask<Object, Store>(OrderStatusListNewActivity.this, "Show Store Location...")
				{

					@Override
					protected Store doInBackground(Object... params) {
						Store store = null;
						// Every failure is printed and leaves store null, which onPostExecute
						// reports as an error.
						try {							
							Log.d("TAG", storeStatus.Uri);
							HttpGet request = new HttpGet(storeStatus.Uri);
							HttpClient client = new DefaultHttpClient();
							HttpContext localContext = new BasicHttpContext();
							HttpResponse response = client.execute(request, localContext);
							HttpEntity entity = response.getEntity();
							
							String jsonString = getASCIIContentFromEntity(entity);
							if(jsonString != null && !jsonString.isEmpty()) {
								JSONObject jObject = new JSONObject(jsonString);	
								// Only the first entry of the StoreDetails array is used; an empty
								// array makes getJSONObject throw a JSONException, which is caught
								// below.
								if(jObject != null && jObject.has("StoreDetails")) {						
									JSONArray jarray = jObject.getJSONArray("StoreDetails");	
									JSONObject object = jarray.getJSONObject(0);
									store = CommonUtils.json2Store(object);
								}
							}			

						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}catch(Exception ex){
							ex.printStackTrace();
						}
						return store; 					
					}	
					
					@Override
					protected void onPostExecute(Store theStore){
						super.onPostExecute(theStore);
						// On success the map is opened, with coordinates added only when both were
						// read; the details dialog is dismissed in both branches.
						if(theStore != null) {
							Intent intent = new Intent(OrderStatusListNewActivity.this, StoreMapActivity.class);
							intent.putExtra("store", theStore);
							if(myLongitude != null && myLatitude != null) {
								intent.putExtra("Latitude", myLatitude);
								intent.putExtra("Longitude", myLongitude);
							}
							startActivityForResult(intent, 1);
							dialog.dismiss();
						} else {

							CommonUtils.showAlertDialog(OrderStatusListNewActivity.this,	"1602 - Error : Could not get the store details due to unavailable service or Internet connection problem, please try again later.\nIn Case of missing data, we will not be able to show the Store Details.",	getResources().getString(R.string.title_activity_order_status_list));
							dialog.dismiss();
						}
					}

				}.execute(new Object[]{null});					
			}
			
		});
		
		
		dialog.show();
    }
	
	 /**
	  * Reads the whole entity stream in 4096-byte chunks until read returns -1 or 0, decoding each
	  * chunk with the platform's default charset.
	  */
	 protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException {
	        InputStream in = entity.getContent();
	        StringBuffer out = new StringBuffer();
	        // Starting at 1 makes the loop run at least once.
	        int n = 1;
	        while (n>0) {
	            byte[] b = new byte[4096];
	            n =  in.read(b);
	            if (n>0) out.append(new String(b, 0, n));
	        }
	        return out.toString();
	    }
	 
	 public class CustomComparator implements Comparator<OrderItemforStatus> {
		    @Override
		    public int compare(OrderItemforStatus o1, OrderItemforStatus o2) {
		        // Comparing o2 to o1 reverses the natural order, so later dates sort first.
		        return o2.OrderDate.compareTo(o1.OrderDate);
		    }
		}
	 
	 /**
	  * Reads the outer list and width array directly: position 0 is the header and positions 1 to
	  * n show list indexes 0 to n-1.
	  */
	 class OrderStatusListItAdapter extends BaseAdapter {      
	
	         private LayoutInflater mInflater;
	         
	         public OrderStatusListItAdapter(Context context) {
	             // Cache the LayoutInflate to avoid asking for a new one each time.
	             mInflater = LayoutInflater.from(context);
	         }

	         /**
	          * The number of OrderItemforStatus in our array plus one header row.
	          *
	          * @see android.widget.ListAdapter#getCount()
	          */
	         public int getCount() {
	             // One more than the order count, for the header; three orders give four rows.
	             return orderItemforStatusList.size() + 1;
	         }

	         /**
	          * Items are not exposed through the adapter; always returns null.
	          */
	         public Object getItem(int position) {
	             return null;
	         }

	         /**
	          * Use the array index as a unique id.
	          *
	          * @see android.widget.ListAdapter#getItemId(int)
	          */
	         public long getItemId(int position) {
	             return position;
	         }
	         
	         /**
	          * Keeps the row's child views in the row's tag so they are not searched for on each
	          * bind.
	          */
	         class ViewHolder {
	        	 	private TextView textViewOrderstatusNewListItemDate;
	       		 	private TextView textViewOrderstatusNewListItemOrderNo;
		       		private TextView textViewOrderstatusNewListItemPrints;
		       		private TextView textViewOrderstatusNewListItemAmount;
		       		private TextView textViewOrderstatusNewListItemStore;
             }
	         /**
	          * Make a view to hold each row.
	          *
	          * @see android.widget.ListAdapter#getView(int, android.view.View,
	          *      android.view.ViewGroup)
	          */
	         public View getView(final int position, View convertView, ViewGroup parent) {
	             
	             ViewHolder holder; 
	             // Day without padding and two-digit month, for example 5/03 for 5 March.
	             SimpleDateFormat formatter = new SimpleDateFormat("d/MM", Locale.getDefault());		             
	             View myRootView = convertView; // view reuse
	             
	             if (myRootView == null) {
	            	 // A reused row may last have shown the header or another order, so the code
	            	 // below sets the texts and store visibility on every bind.
	            	 myRootView = mInflater.inflate(R.layout.order_status_list_new, null);
	                 // Creates a ViewHolder and store references to the children views
	                 // we want to bind data to.
	                 holder = new ViewHolder();
	                 holder.textViewOrderstatusNewListItemDate = myRootView.findViewById(R.id.textViewOrderstatusNewListItemDate);
	                 holder.textViewOrderstatusNewListItemOrderNo = myRootView.findViewById(R.id.textViewOrderstatusNewListItemOrderNo);
	                 holder.textViewOrderstatusNewListItemPrints = myRootView.findViewById(R.id.textViewOrderstatusNewListItemPrints);
	                 holder.textViewOrderstatusNewListItemAmount = myRootView.findViewById(R.id.textViewOrderstatusNewListItemAmount);
	                 holder.textViewOrderstatusNewListItemStore = myRootView.findViewById(R.id.textViewOrderstatusNewListItemStore);	                 
	                 holder.textViewOrderstatusNewListItemStore.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
	                 // With prices hidden the amount cell is removed when the row is inflated; the
	                 // flag does not change while the list is shown, so reused rows keep this.
	                 if(comUtils.NoShowPrice)
	     			{		     				
	     				holder.textViewOrderstatusNewListItemAmount.setVisibility(View.GONE);		     				
	     			}
	                 myRootView.setTag(holder);

	             } else {
	                 // Get the ViewHolder back to get fast access to the TextViews.
	                 holder = (ViewHolder) myRootView.getTag();
	             }
	             	             
	             // Widths are set on every bind so reused rows pick up widths recomputed after a
	             // rotation.
	             holder.textViewOrderstatusNewListItemDate.setWidth(myLayoutColumnWidthArray[0]);
	             holder.textViewOrderstatusNewListItemOrderNo.setWidth(myLayoutColumnWidthArray[1]);
	             holder.textViewOrderstatusNewListItemPrints.setWidth(myLayoutColumnWidthArray[2]);
	             holder.textViewOrderstatusNewListItemAmount.setWidth(myLayoutColumnWidthArray[3]);
	             holder.textViewOrderstatusNewListItemStore.setWidth(myLayoutColumnWidthArray[4]);
	             
	             if (position == 0) {
	            	 holder.textViewOrderstatusNewListItemOrderNo.setText("Order No");
	            	 holder.textViewOrderstatusNewListItemDate.setText("Date");
	            	 holder.textViewOrderstatusNewListItemPrints.setText("Prints");
	            	 holder.textViewOrderstatusNewListItemAmount.setText("Amount");	            	       	 
	            	 holder.textViewOrderstatusNewListItemStore.setVisibility(View.INVISIBLE);
	             }
	             else if (position > 0)
	             {
		             // Subtract one to skip the header row.
		             OrderItemforStatus orderItemforSatus = orderItemforStatusList.get(position-1);
		             String formatted = "";
		             try{
		            	 // If formatting throws, the date cell stays empty.
		            	 formatted = formatter.format(orderItemforSatus.OrderDate); 
		            	 formatter.format(orderItemforSatus.LastStatusDate);
		             }catch(Exception e){
		            	 e.printStackTrace();
		             } 
		                 
		             // Shows LabOrderNumber when it is non-empty, otherwise OrderId.
		             holder.textViewOrderstatusNewListItemOrderNo.setText(orderItemforSatus.LabOrderNumber != null && !orderItemforSatus.LabOrderNumber.isEmpty() ? orderItemforSatus.LabOrderNumber : orderItemforSatus.OrderId);		                 
		             holder.textViewOrderstatusNewListItemDate.setText(formatted);
		             holder.textViewOrderstatusNewListItemPrints.setText(orderItemforSatus.TotalCopies);
		                 
		             // TotalOrderPrice must hold numeric text; "250" becomes 250.0 and shows as
		             // "250/-", while "12.5" shows unchanged because only a trailing ".0" is
		             // replaced.
		             double cost = Double.parseDouble(orderItemforSatus.TotalOrderPrice);
		             holder.textViewOrderstatusNewListItemAmount.setText(String.valueOf(cost).replaceAll("\\.0$", "/-"));
		             // The store link shows only when the order has a store name; INVISIBLE keeps
		             // the column's space.
		             if(orderItemforSatus.Store.StoreName.isEmpty() == false)	holder.textViewOrderstatusNewListItemStore.setVisibility(View.VISIBLE);				                  				                  
		             else holder.textViewOrderstatusNewListItemStore.setVisibility(View.INVISIBLE);
		             holder.textViewOrderstatusNewListItemStore.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
	             }
	             
	             if(position > 0) {
	            	 // The list index is stored as a text tag so the click handler finds the right
	            	 // order even after the view is reused; position 3 stores "2".
	            	 holder.textViewOrderstatusNewListItemStore.setTag(String.valueOf(position-1));
		             holder.textViewOrderstatusNewListItemStore.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							int listIndex = Integer.parseInt(v.getTag().toString());	
							OrderItemforStatus orderItem = orderItemforStatusList.get(listIndex);
							getStoreInfoAlertDialog(orderItem);
						}
					});
	             } else
	             {
	            	 // The header's store cell stays hidden.
	            	 holder.textViewOrderstatusNewListItemStore.setVisibility(View.INVISIBLE);
	             }
	             return myRootView;
	         }         
	     }

}

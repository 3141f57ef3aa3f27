/*
 * Builds a photo-print order from the data passed in the launching intent and sends it straight to
 * a receiving device with the Send Anywhere SDK. A background task first copies and prepares each
 * photo into the order temp folder and fills in the order JSON. It then writes that JSON to a
 * ".complete" file and zips the temp folder with Chilkat. On the UI thread, a SendTask offers both
 * files and shows the receiver key. Listener callbacks report progress and the outcome. The order
 * files are deleted when the send finishes or fails, and also when the user backs out.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.chilkatsoft.CkZip;
import com.lanlazo.android.sendanywhere.sdk.SendTask;
import com.lanlazo.android.sendanywhere.sdk.Task;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that sends an order directly; it runs the gather, zip and send steps in that order and
 * shows the key and progress in two text views.
 */
public class SendDirectOrderToXM extends Activity {

	/**
	 * Paths and helpers shared with the launching screen, taken from the intent; its folder paths
	 * decide where the temp photos, the zip and the order JSON live.
	 */
	CommonUtils comUtils;
	String datajsonobjectString = "";
	/**
	 * Order JSON that is sent. It is filled first by the photo copy step and then by the
	 * background task, before it is written to the ".complete" file.
	 */
	private JSONObject datajsonobject;
	String photoPrintDatajsonobjectString = "";
	private TextView myTextViewSendDirectOrderCode;
	private TextView myTextViewSendDirectOrderMessage;
	/**
	 * Read-only source of the per-photo keys (file path, size id, copies, crop and resolution
	 * values), indexed with a three-digit suffix such as "000".
	 */
	private JSONObject photoPrintDataJsonObject;
	private String TAG = "Send direct order";
	private String myCategoryTextId;
	/**
	 * Order name built once the photos are gathered; it is null until then, so the delete helper
	 * skips the files if the user leaves early.
	 */
	private String myCurrentOrderName = null;
	/**
	 * Full path of the zip file, unlike myOrderJsonFileName, which is only a file name inside
	 * comUtils.myDestDirectSendZipPath.
	 */
	private String myNewZipName = null;
	private String myOrderJsonFileName = null;
	private String myCurrentOrderDate = null;
	private boolean myOrderSuccess = false;
	/**
	 * Last state reported by the send listener. It starts at -1, and the back handlers cancel the
	 * transfer only while it is 10 (key ready) or 100 (in progress).
	 */
	private int mySendTaskStatus = -1;
	private SendTask mySendTask =  null;
	/**
	 * Set by either back action, so that later listener callbacks cancel the transfer and remove
	 * the files instead of touching the closing screen.
	 */
	private boolean myBackPressed = false;
	File myFilePreference;
	Properties myPrefernceProperties;


	/**
	 * Wires the back button, reads the intent data, and starts gathering photos in the background,
	 * which in turn leads to zipping and sending.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_direct_order_to_xm);
		CommonUtils.setLandscapeViewValue(this);

		myTextViewSendDirectOrderCode = findViewById(R.id.textViewSendDirectOrderCode);
		myTextViewSendDirectOrderMessage = findViewById(R.id.textViewSendDirectOrderMessage); 
		Button buttonSendDirectOrderBack = findViewById(R.id.buttonSendDirectOrderBack);
		buttonSendDirectOrderBack.setText(getResources().getString(R.string.commontuils_back_title));
		buttonSendDirectOrderBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set first so that a callback arriving while the screen closes takes
				// the cancel path in the listener.
				myBackPressed = true;
				deleteDirectSendZipAndJsonFiles(myNewZipName, myOrderJsonFileName);
				if (mySendTask != null) {
					// The transfer is cancelled only in the key-ready or in-progress states; a
					// finished or failed task is left as is.
					if ((mySendTaskStatus == 10) || (mySendTaskStatus == 100)) {
						mySendTask.cancel();
					}
				}
				finish();
			}
		});

    	// Must run before the background task, which reads comUtils, photoPrintDataJsonObject and
    	// datajsonobject.
    	getDataFromIntent();
    	new LongRunningCopyPhotos(SendDirectOrderToXM.this, "Please wait, gathering Photos...")
        .execute();

    	setOrientation();
		// Initialises the transfer SDK only when CommonUtils.SendAnyWhereMode is set.
		if (CommonUtils.SendAnyWhereMode) {			
			Task.init("YOUR_SEND_ANYWHERE_API_KEY");	    		
		}
	}

	/**
	 * Records the new orientation in CommonUtils.Orientation and applies the portrait lock again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CommonUtils.Orientation = newConfig.orientation;
		setOrientation();
	}

	/**
	 * Same cleanup as the back button, except that super.onBackPressed() finishes the screen first
	 * and the files are deleted afterwards.
	 */
	@Override
	public void onBackPressed() {
		myBackPressed = true;
		super.onBackPressed();
		deleteDirectSendZipAndJsonFiles(myNewZipName, myOrderJsonFileName);
		if (mySendTask != null) {
			if ((mySendTaskStatus == 10) || (mySendTaskStatus == 100)) {
				mySendTask.cancel();						
			}
		}
	}	

	/**
	 * Set the layout orientation.
	 */
	void setOrientation() {
		// Locks the screen to portrait unless CommonUtils.MyIsLandscapeMode is set; otherwise the
		// requested orientation is left unchanged.
		if (!CommonUtils.MyIsLandscapeMode) {
			SendDirectOrderToXM.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Gets the data from intent that is passed by calling activity.
	 */
	void getDataFromIntent() {
		// The intent carries both JSON objects as strings, plus the CommonUtils instance as a
		// Serializable extra.
		Bundle bundle = getIntent().getExtras();
		datajsonobjectString = bundle.getString("datajsonobjectString");
		comUtils = (CommonUtils) bundle.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
		photoPrintDatajsonobjectString = bundle.getString("photoPrintDatajsonobjectString");
		try {
			datajsonobject = new JSONObject(datajsonobjectString);
			photoPrintDataJsonObject = new JSONObject(photoPrintDatajsonobjectString);
			// The category id later selects which "<CategoryTextId>OrderColJson.txt" file is
			// copied into the order and deleted after success.
			myCategoryTextId = comUtils.getStringFromJson(datajsonobject, "CategoryTextId", ""); 
		} 
		catch (JSONException e) {
			// On a parse error the user sees code 4001 and the screen is asked to finish.
			e.printStackTrace();
			Toast.makeText(this, "4001 - Error : The PhotoPrint Product JSON Object creation error. Could not continue.", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Each argument is skipped when it is null or empty. The zip argument is used as a full path,
	 * while the JSON name is resolved inside comUtils.myDestDirectSendZipPath.
	 */
	private void deleteDirectSendZipAndJsonFiles(String theZip, String theJson) {
		if ((theZip != null) && (!theZip.isEmpty())) {
			File zipFile = new File(theZip);
			CommonUtils.DeleteRecursiveFolder(zipFile, true, true);
		}
		if ((theJson != null) && (!theJson.isEmpty())) {
			File jsonFile = new File(comUtils.myDestDirectSendZipPath + "/" + theJson);
			CommonUtils.DeleteRecursiveFolder(jsonFile, true, true);		
		}
	}

	/**
	 * Zips everything in the order temp folder into myNewZipName. It returns 10 on success, 1 if
	 * the library unlock fails, and 2, 3 or 4 for a failure while creating, adding files or
	 * writing, in that order.
	 */
	private int createZip() {
    	int returnstatus = 1;
    	String errorMsg = "";
		CkZip zip = new CkZip(); 

		boolean success = zip.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");
		if (success != true) {
		    errorMsg += zip.lastErrorText() + "\n";
		} 
  
		else {
			success = zip.NewZip(myNewZipName);
			if (success != true) {
			    errorMsg += zip.lastErrorText() + "\n";
				returnstatus = 2;  // Zip Creation error
			} else {
				String wildcard = "*";
				// The "*" wildcard with recursion on takes every file in the temp folder, so the
				// zip holds exactly what the copy step left there.
				success = zip.AppendFiles(comUtils.myOrderTempFolderPath + "/" + wildcard, true);
				if (success != true) {
				    errorMsg += zip.lastErrorText() + "\n";
					returnstatus = 3;  // Zip files add error
				} else {		  
				  // Write the zip file and close it.
				  success = zip.WriteZipAndClose();
				  if (success != true) {
					  errorMsg += zip.lastErrorText() + "\n";
						returnstatus = 4;  // Zip close error
					} else {
						errorMsg += "Zip Created!\n";
						returnstatus = 10;  // Zip created
					}
				}
		    } 
		}
    	return returnstatus;    		
	}
    
	/**
	 * Runs the gather, JSON-build and zip steps off the UI thread behind a non-cancelable spinner,
	 * then starts the transfer from onPostExecute.
	 */
	private class LongRunningCopyPhotos extends AsyncTask<Void, Integer, Integer> {
	    protected ProgressDialog progressDlg;
	    protected Context ctx;
	     
	    public LongRunningCopyPhotos(Context ctx, String info) {
	    	this.ctx = ctx;
	    	this.progressDlg = new ProgressDialog(ctx, AlertDialog.THEME_HOLO_DARK);
	    	this.progressDlg.setMessage(info);
	    	this.progressDlg.setIndeterminate(true);
	    	this.progressDlg.setCancelable(false);
	    }
	 
	    @Override
	    protected void onPreExecute() {
	    	this.progressDlg.show();
        	super.onPreExecute();
	    }
	 
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	    }
	 	 
	    /**
	     * Returns 0 if gathering photos fails. Otherwise it returns the createZip status, so only
	     * 10 means the zip and the JSON file are ready.
	     */
	    @Override
	    protected Integer doInBackground(Void... params) {
	    	Integer returnVal = 0;
            returnVal = copyAllPhotoPrintOrderFiles(this.progressDlg);
            if (returnVal == 1) {
		    	Time now = new Time();
		    	now.setToNow();
		    	// Initialize the Random Genrator
		    	Random random = new Random();
		    	// The generator is seeded from the current time. nextInt(255) gives 0 to 254,
		    	// which is turned into upper-case hex padded to two characters, so 10 becomes "A"
		    	// and then "0A".
		    	random.setSeed(now.toMillis (false));
		    	String randomHex = Integer.toHexString(random.nextInt(255));
		    	randomHex = randomHex.toUpperCase();
		    	if (randomHex.length() == 1) {
		    		randomHex = "0" + randomHex;
		    	}
		    	
		    	// The sequence is padded to four digits, for example 7 becomes "0007". This gives
		    	// a name like "83-<mylastIMEI>-0007-0A".
		    	int sequence = comUtils.getSequence(SendDirectOrderToXM.this);
		    	String paddedSequence = String.format("%04d", sequence);	
		    	myCurrentOrderName = "83-" + comUtils.mylastIMEI + "-" + paddedSequence + "-" + randomHex;
		    	myNewZipName = comUtils.myDestDirectSendZipPath + "/" + myCurrentOrderName + ".zip";
		    	myOrderJsonFileName = myCurrentOrderName + ".complete";
		    	// Removes any leftover zip or JSON file with the same name before new ones are
		    	// written.
		    	deleteDirectSendZipAndJsonFiles(myNewZipName, myOrderJsonFileName);

		    	// Now add the Order Number.
				CommonUtils.putStringToJson(datajsonobject, "OrderNumber", myCurrentOrderName);
				String labOrderNumber = CommonUtils.getStringFromJson(datajsonobject, "LabOrderNumber", "");
				// When no lab order number was supplied, or it is "IGNORE", the generated order
				// name is used in both the "Content" object and the top level. A missing "Content"
				// object skips both puts.
				if ((labOrderNumber.isEmpty()) || (labOrderNumber.equals("IGNORE"))) {
					try {
						labOrderNumber = myCurrentOrderName;
						JSONObject contentJsonObject = datajsonobject.getJSONObject("Content");
						CommonUtils.putStringToJson(contentJsonObject, "LabOrderNumber", labOrderNumber);
						CommonUtils.putStringToJson(datajsonobject, "LabOrderNumber", labOrderNumber);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	
				//Date and Time are added to the JSONObject ////////////////////////			
				SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd-HH:mm:ss", Locale.US);
				// The date uses the two-digit-year pattern "yy-MM-dd-HH:mm:ss" in the US locale
				// and is stored as "OrderDate".
				Date d = new Date();
				myCurrentOrderDate = formatter.format(d);
				CommonUtils.putStringToJson(datajsonobject, "OrderDate", myCurrentOrderDate);
	
				try {
					// The "Order" summary copies the number, date and totals already set on
					// datajsonobject. TotalCopies and TotalFiles come from the photo copy step.
					JSONObject orderObject = new JSONObject();
					CommonUtils.putStringToJson(orderObject,"Date", CommonUtils.getStringFromJson(datajsonobject, "OrderDate", ""));
					CommonUtils.putStringToJson(orderObject,"Number", CommonUtils.getStringFromJson(datajsonobject, "OrderNumber",""));
					CommonUtils.putStringToJson(orderObject,"LabOrderNumber", labOrderNumber);
					CommonUtils.putStringToJson(orderObject,"TotalCopies", CommonUtils.getStringFromJson(datajsonobject, "TotalCopies",""));
					CommonUtils.putStringToJson(orderObject,"TotalFiles", CommonUtils.getStringFromJson(datajsonobject, "TotalFiles", ""));
					datajsonobject.put("Order", orderObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
				try {
					// Customer details come from the app's private MobileXpressPreferences.xml
					// properties file. If the file is missing or cannot be read, name, email and
					// mobile stay empty strings.
					myFilePreference = getApplicationContext().getFileStreamPath("MobileXpressPreferences.xml");
					myPrefernceProperties = new Properties();
					FileInputStream fis;
					String email = "";
					String userProfileName = "";
					String userMobile = "";
	
					if (myFilePreference.exists()) {
						try {
							fis = new FileInputStream(myFilePreference);
							myPrefernceProperties.loadFromXML(fis);
							fis.close();
							email = myPrefernceProperties.getProperty("UserName", "");
							userProfileName = myPrefernceProperties.getProperty("UserProfileName", "");
							userMobile = myPrefernceProperties.getProperty("UserMobile", "");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
	
					JSONObject customerObject = new JSONObject();
					CommonUtils.putStringToJson(customerObject, "Name", userProfileName);
					CommonUtils.putStringToJson(customerObject, "Email", email);
					CommonUtils.putStringToJson(customerObject, "Mobile", userMobile);
					datajsonobject.put("Billing", customerObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				//sequence	project	product		quantity	category	service
				try {
					// One item is built for each photo, from the per-photo keys that the copy step
					// rewrote in datajsonobject.
					JSONArray itemsJsonArray = new JSONArray();
	
					// Every per-photo key except Category is read with getString, so a missing key
					// throws, ends the loop and leaves "Items" unset. Category defaults to an
					// empty string.
					for (int i=0; i < Integer.parseInt(datajsonobject.getString("TotalFiles")); i++) {
						JSONObject itemJsonObject = new JSONObject();
						CommonUtils.putStringToJson(itemJsonObject, "Sequence", String.format("%03d", i));
						CommonUtils.putStringToJson(itemJsonObject, "Project", datajsonobject.getString(String.format("PhotoPrintDisSize%03d", i)));
						CommonUtils.putStringToJson(itemJsonObject, "Product", datajsonobject.getString(String.format("PhotoPrintDisSize%03d", i)));
						CommonUtils.putStringToJson(itemJsonObject, "ProductID", datajsonobject.getString(String.format("PhotoPrintDisSizeId%03d", i)));
						CommonUtils.putStringToJson(itemJsonObject, "Quantity", datajsonobject.getString(String.format("PhotoPrintNoOfCopy%03d", i)));
						CommonUtils.putStringToJson(itemJsonObject, "Category", CommonUtils.getStringFromJson(datajsonobject, String.format("Category%03d", i), ""));
						CommonUtils.putStringToJson(itemJsonObject, "Service", datajsonobject.getString(String.format("Service%03d", i)));	
						itemsJsonArray.put(itemJsonObject);
					}
	
					datajsonobject.put("Items", itemsJsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The "LabID" and "App" values are copied under the names "LabId" and
				// "Application".
				CommonUtils.putStringToJson(datajsonobject, "LabId", CommonUtils.getStringFromJson(datajsonobject, "LabID", ""));
				CommonUtils.putStringToJson(datajsonobject, "Application", CommonUtils.getStringFromJson(datajsonobject, "App", ""));

				try {
					JSONObject uploadJsonObject = new JSONObject();
					CommonUtils.putStringToJson(uploadJsonObject, "Email", "");
					datajsonobject.put("Upload", uploadJsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					// Removes the option lists and delivery charges, and "ProfileFile" from
					// "Content", so they are not written to the order file.
					JSONObject contentJsonObject = datajsonobject.getJSONObject("Content");
					contentJsonObject.remove("ProfileFile");
					datajsonobject.put("Content", contentJsonObject);
					datajsonobject.remove("DeliveryCharges");
					datajsonobject.remove("DisplayProducts");
					datajsonobject.remove("CanvasSizeOptions");
					datajsonobject.remove("PassPortSizeOptions");
					datajsonobject.remove("PrintSizeOptions");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	      		
				//Below is the code of writting JSON Object to file ... //////////
				final File f = new File(comUtils.myDestDirectSendZipPath + "/" + myOrderJsonFileName);
	      		     		
				// The JSON is written as UTF-8 next to the zip, under the name "<order
				// name>.complete".
				try {
					f.createNewFile();
					Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"));
					out.append(datajsonobject.toString());
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

		    	// The zip is built after the JSON file is written, and its status becomes the task
		    	// result.
		    	returnVal = createZip();
            }
	    	
	    	return returnVal;    		
	    }

	    /**
	     * Only status 10 starts a transfer. Any other result deletes the partial files, shows code
	     * 4004 and closes the screen.
	     */
	    @Override
	    protected void onPostExecute(Integer result) {
	        super.onPostExecute(result);
	        if (result == 10) {
		    	// The sequence advances only after a zip is built, so a failed attempt reuses the
		    	// same number next time.
		    	comUtils.increamentSequenceValue(SendDirectOrderToXM.this);
		    	myOrderSuccess = false;		    	
		    	File myNewZipFile = new File(myNewZipName);
		    	File myOrderjsonFile = new File(comUtils.myDestDirectSendZipPath + "/" + myOrderJsonFileName);
		    	if ((myNewZipFile == null) || (myOrderjsonFile == null)) {
		    		deleteDirectSendZipAndJsonFiles(myNewZipName, myOrderJsonFileName);
		    		Toast.makeText(SendDirectOrderToXM.this, "4003 - Error : Could not create order file to send. Could not continue.", Toast.LENGTH_LONG).show();
		    		finish();
		    	} else {
		    		// The zip and the JSON file are offered together as a two-element array to one
		    		// SendTask.
		    		myTextViewSendDirectOrderMessage.setText("Please wait for the 'Xpress Key'");
		    		File [] myFiles = new File[2];
		    	    Array.set(myFiles, 0, myNewZipFile);
		    	    Array.set(myFiles, 1, myOrderjsonFile);
		    	    mySendTaskStatus = -1;
		    	    mySendTask = new SendTask(SendDirectOrderToXM.this, myFiles);
		    	    mySendTask.setOnTaskListener(new Task.OnTaskListener() {	    	       
		    	        @Override
		    	        public void onNotify(int state, int detailedState, Object object) {
		    	            // Once back was pressed, each callback cancels the task and deletes
		    	            // the files instead of updating the views.
		    	            if (!myBackPressed) {
			    	        	String errorMessage = "";
			    	        	mySendTaskStatus = state;
			    	        	// In state 10, detailed state 2571 carries the receiver key as a
			    	        	// String. It is shown after being shuffled by orderToXMEncryptKey,
			    	        	// with one random digit as the extra key.
			    	        	if (state == 10) {
			    	        		// The key for the receiver is ready.
		    	        			if (detailedState == 2571) {
					    	            String key = (String)object;
					    	            if (key != null) {
					    	            	myTextViewSendDirectOrderMessage.setText("Process will be started, when the 'Xpress Key' will be entered by the receiver.");
					    	            	String extraNumber = CommonUtils.generateRandomStringWithNumbersOnly(1);
					    	            	String newKey = orderToXMEncryptKey(key, extraNumber);
					    		            myTextViewSendDirectOrderCode.setText(newKey);
					    				}
		    	                    }
			    	            } else if (state == 100) {
			    	            	// Transfer progress.
			    	                Task.FileInfo fileState = ((Task.FileInfo) object);
			    	                if (fileState != null) {
			    		    	        myTextViewSendDirectOrderMessage.setText(String.format("%s: %s/%s", 
			    							                      fileState.getFile().getName(),
			    							                      fileState.getTransferSize(),
			    							                      fileState.getTotalSize()));
					    	        }
			    	            } else if (state == 1) {
			    	            	// Transfer finished.
			    	            	boolean sentSuccessfully = false;
		    	                    switch(detailedState) {
		    	                    case 257:
		    	                    	errorMessage = "Order files sent successfully.";
		    	                    	myTextViewSendDirectOrderMessage.setText(errorMessage);
		    	                    	sentSuccessfully = true;
		    	                        break;    		                    
		    	                    case 258:
		    	                    	errorMessage = "Order files sending cancelled.";
		    	                    	myTextViewSendDirectOrderMessage.setText(errorMessage);
		    	                        break;
		    	                    case 259:
		    	                    	errorMessage = "4005 - Error in procsess of sending order files.";
		    	                    	myTextViewSendDirectOrderMessage.setText(errorMessage);
		    	                        break;
		    	                    }
		    	            		// The order files are deleted whatever the finish reason.
		    	            		// Success then leaves through exitToStandardScreen, while
		    	            		// cancel or error shows an alert that finishes the screen.
		    	            		deleteDirectSendZipAndJsonFiles(myNewZipName, myOrderJsonFileName);
		    	                    if (sentSuccessfully) {
		    	                    	exitToStandardScreen(errorMessage);
		    	                    } else {
		    	                    	final String alertMessage = errorMessage;
		    	                 	   // The alert is posted with a 100 ms delay through a Handler
		    	                 	   // on the current thread's looper, after the message text is
		    	                 	   // set.
		    	                 	   new Handler().postDelayed(new Runnable() {
		    	                 	     public void run() {
		    	                 	    	 CommonUtils.showAlertDialogWithFinishActivity(SendDirectOrderToXM.this, alertMessage, "Direct send", true, -5, null);
		    	                 	     }
		    	                 	   }, 100);
		    	                    }
			    	            } else if (state == 2) {
			    	            	// Transfer failed.
		    	                    switch(detailedState) {
		    	                    case Task.DetailedState.ERROR_NETWORK:
	    	                    		    errorMessage = "4006 - Network or Server Error!";
	    	                    	        myTextViewSendDirectOrderMessage.setText(errorMessage);
		    	                        break;    	                    
		    	                    case SendTask.DetailedState.ERROR_NO_REQUEST:
	    	                    		    errorMessage = "4007 - Timeout for waiting recipient";
	    	                    	        myTextViewSendDirectOrderMessage.setText(errorMessage);
		    	                        break;
		    	                    case SendTask.DetailedState.ERROR_NO_EXIST_FILE:
	    	                    		    errorMessage = "4008 - Files does not exist!";
	    	                    	        myTextViewSendDirectOrderMessage.setText(errorMessage);
		    	                        break;    	                    
		    	                    }
		    	            		// A failure also removes the files. The three listed error
		    	            		// kinds get numbered messages; any other detailed state leaves
		    	            		// the message empty.
		    	            		deleteDirectSendZipAndJsonFiles(myNewZipName, myOrderJsonFileName);
			    	            	final String alertMessage = errorMessage;
			    	            	new Handler().postDelayed(new Runnable() {
                                       public void run() {
                                            CommonUtils.showAlertDialogWithFinishActivity(SendDirectOrderToXM.this, alertMessage, "Direct send Error", true, -5, null);
                                       }
                                    }, 100);
			    	            }
		    	            } else {
		    	            	mySendTask.cancel();
		    	            	deleteDirectSendZipAndJsonFiles(myNewZipName, myOrderJsonFileName);
		    	            }
		    	        }
		    	    });
		    	    // The transfer starts only after the listener is attached, so the first state
		    	    // change is not missed.
		    	    mySendTask.start();
		    	}
	        } else {
	    		deleteDirectSendZipAndJsonFiles(myNewZipName, myOrderJsonFileName);
	    		Toast.makeText(SendDirectOrderToXM.this, "4004 - Error : While gathering photo files for order. Could not continue.", Toast.LENGTH_LONG).show();
				finish();	    		
	        }
	        // The spinner is dismissed at the end on every path, including after finish() on
	        // failure.
	        this.progressDlg.dismiss();
	    }
	}

	/**
	 * Copies each photo of the order into the emptied temp folder under a name built from its
	 * position, size id and copy count, and records its order keys in datajsonobject. Returns 1
	 * when all photos are handled and 0 on the first failure or exception.
	 */
	private int copyAllPhotoPrintOrderFiles(final ProgressDialog theProgressDlg) {
		int returnSuccess = 0;
        File myOrderTempFolderPathFileObj = new File(comUtils.myOrderTempFolderPath);
        
    	// The temp folder is emptied first, so the zip holds only this order's files.
    	CommonUtils.DeleteRecursiveFolder(myOrderTempFolderPathFileObj, false, true);
		
		String format = "yyMMddHHmmssSSS";
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		
		try {
			// A missing "TotalFiles" reads as 0, which skips the loop and still returns 1 after
			// the category file copy.
			int totalFiles = Integer.parseInt(comUtils.getStringFromJson(photoPrintDataJsonObject, "TotalFiles", "0"));
			int totalcopies = 0;
			// Cleared for each photo, so a photo whose preparation fails never takes the previous one's file.
			File photoFileObj = null;

			for (int i=0; i< totalFiles; i++) {
				// This runs on a background thread, so the dialog text is changed through
				// runOnUiThread.
				final String progressMessage = "Please wait, gathering Photos " + (i + 1) + " of " + totalFiles + ".";
                runOnUiThread(new Runnable() {
                    public void run() {
                    	theProgressDlg.setMessage(progressMessage);
                    }
                });
				
				String photoFilePathName = comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintImageFilePathName%03d", i), "");
				String dispSize = comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintDisSizeId%03d", i), "");

				int sourceCropPosX = 0;
				int sourceCropPosY = 0;
				int sourceCropWidth = 0;
				int sourceCropHeight = 0;
				// Missing crop keys read as "0". If a value is not a number, the position and
				// width fall back to zero.
				try {
					sourceCropPosX = Integer.valueOf(comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintCropPosX%03d", i), "0"));
					sourceCropPosY = Integer.valueOf(comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintCropPosY%03d", i), "0"));
					sourceCropWidth = Integer.valueOf(comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintCropWidth%03d", i), "0"));
					sourceCropHeight = Integer.valueOf(comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintCropHeight%03d", i), "0"));
				} catch (Exception e) {
					sourceCropPosX = 0;
					sourceCropPosY = 0;
					sourceCropWidth = 0;
				}
				
				int destMinRequiredWidth = 0;
				int destMinRequiredHeight = 0;
				int destMaxPreferredWidth = 0;
				int destMaxPreferredHeight = 0;
				float destWidthRatio = 4;
				float destHeightRatio = 6;
				
				// Missing size keys read as "0". The 4 and 6 ratio defaults remain only when
				// parsing throws before those assignments.
				try {
					destMinRequiredWidth = 
						Integer.valueOf(comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintMinWidth%03d", i), "0"));
					destMinRequiredHeight = 
						Integer.valueOf(comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintMinHeight%03d", i), "0"));
					destMaxPreferredWidth =
						Integer.valueOf(comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintMaxWidth%03d", i), "0"));
					destMaxPreferredHeight = 
						Integer.valueOf(comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintMaxHeight%03d", i), "0"));
					destWidthRatio = 
						Float.valueOf(comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintRatioWidth%03d", i), "0"));
					destHeightRatio = 
						Float.valueOf(comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintRatioHeight%03d", i), "0"));
				} catch (Exception e) {
					destMinRequiredWidth = 0;
					destMinRequiredHeight = 0;
					destMaxPreferredWidth = 0;
					destMaxPreferredHeight = 0;
					destWidthRatio = 4;
				}
				
				String destinationFilePath = "";
				// Reset for each photo, so a failed preparation never reuses the previous photo's
				// file.
				photoFileObj = null;
				try {
					File preparedImageFile = null;
					long now = System.currentTimeMillis();
					Date theDate = new Date(now);
					// The prepared image is named from the current time in milliseconds, for
					// example "yyMMddHHmmssSSS.jpg", inside the temp folder.
					destinationFilePath = String.format("%s/%s.jpg", comUtils.myOrderTempFolderPath, sdf.format(theDate).toString());
					// In NewStudioMode the File only points at that new path and nothing here
					// writes it. Unless it already exists, the photo is skipped below and only its
					// order keys are recorded.
					if (CommonUtils.NewStudioMode) {
						preparedImageFile = new File(destinationFilePath); 
					} else {
						preparedImageFile = comUtils.getCorrectResolutionImageFile(SendDirectOrderToXM.this, photoFilePathName, destMinRequiredWidth, destMinRequiredHeight, destMaxPreferredWidth, 
								destMaxPreferredHeight, destWidthRatio, destHeightRatio, sourceCropPosX, sourceCropPosY, 
								sourceCropWidth, sourceCropHeight, destinationFilePath);
					}
					photoFileObj = preparedImageFile;
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}

				String productType = comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintType%03d", i), "");
				// A missing image stops the whole order with code 4002, unless the product type is
				// "Supported" or NewStudioMode is on.
				if (!productType.equals("Supported") && ((photoFileObj == null) || (!photoFileObj.exists())) && !CommonUtils.NewStudioMode) {
					final String errorMessage = String.format("4002 - Error : While collecting photo number %d (%s) for order. Could not continue.", i + 1, photoFilePathName);
					runOnUiThread(new Runnable() {
						public void run() {
							CommonUtils.showAlertDialog(SendDirectOrderToXM.this, errorMessage, TAG);
						}
					});
					return returnSuccess;
				}

				 String product = comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintDisSize%03d", i), "");
				 // The copy count is padded to three digits, so "2" becomes "002". A non-number
				 // throws into the outer catch and returns 0.
				 String noOfCopy = String.format("%03d", Integer.parseInt(comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintNoOfCopy%03d", i), "0")));
				 String diSizeId = comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintDisSizeId%03d", i), "");
				 String noOfCopyPrice = comUtils.getStringFromJson(photoPrintDataJsonObject, String.format("PhotoPrintNoOfCopyPrice%03d", i), "");
				 // A photo with no product name, no size id and at most 48 copies ends the
				 // gathering with 0.
				 if ((product.isEmpty()) && (Integer.parseInt(noOfCopy) <= 48) && (diSizeId.isEmpty()) && ((diSizeId.isEmpty()))) {
					 returnSuccess = 0;
					 return returnSuccess;					 
				 }

				 // For example, the first photo with size id "S1" and "002" copies is named
				 // "001-S1-002" plus the source extension.
				 final String orderFileName = String.format("%03d-%s-%s", i+1, diSizeId, noOfCopy);
				 totalcopies += Integer.parseInt(noOfCopy);

				 // The normalised values overwrite the per-photo keys in datajsonobject, which the
				 // item list is later built from.
				 CommonUtils.putStringToJson(datajsonobject, String.format("PhotoPrintDisSize%03d", i), product);
				 CommonUtils.putStringToJson(datajsonobject, String.format("PhotoPrintDisSizeId%03d", i), diSizeId);
				 CommonUtils.putStringToJson(datajsonobject, String.format("PhotoPrintNoOfCopy%03d", i), noOfCopy);
				 CommonUtils.putStringToJson(datajsonobject, String.format("PhotoPrintNoOfCopyPrice%03d", i), noOfCopyPrice);

				 File destFile = null;
				 // A "Supported" product without a prepared image file goes on without a file.
				 if ((photoFileObj == null) || (!photoFileObj.exists())) {
					 continue;
				 }

				 // Copy the file from this location to destination folder
				 String sourceFileExtension = "";
				 // The extension is taken from the last dot only when the dot is not the first
				 // character. "photo.jpg" gives ".jpg", while a name without a dot gets none.
				 if (photoFileObj.getName().lastIndexOf(".") > 0) {
					 sourceFileExtension = photoFileObj.getName().substring(photoFileObj.getName().lastIndexOf("."));
				 }
				 String destFileNamepath = String.format("%s/%s%s", myOrderTempFolderPathFileObj.getAbsolutePath(), orderFileName, sourceFileExtension);
				 // A file prepared in the temp folder is renamed in place. Other sources are
				 // copied, either from the app's assets by file name or from their file path.
				 if (photoFileObj.getAbsolutePath().equalsIgnoreCase(destinationFilePath)) {
					 photoFileObj.renameTo(new File(destFileNamepath));
				 }
				 else {
					 destFile = new File(destFileNamepath); 
					 if (photoFileObj.getAbsolutePath().contains("file:/android_asset")) {
						 AssetManager assetManager = getAssets();
						 CommonUtils.copyFilefromAsset(assetManager, photoFileObj.getName(), destFile.getAbsolutePath(), "AppData");
					 }
					 else {
						 Log.d("file123",photoFileObj.getAbsolutePath());
						 Log.d("destFile123",destFile.getAbsolutePath());					    
						 CommonUtils.copyDirectoryOrFile(photoFileObj, destFile);
					 }
				 }
			}
			// The category's OrderColJson.txt is copied into the temp folder so that it goes into
			// the zip with the photos.
			CommonUtils.copyDirectoryOrFile(
					new File(comUtils.myPhotoPrintsPath + "/" + myCategoryTextId + "OrderColJson.txt"), 
					new File(myOrderTempFolderPathFileObj.getAbsolutePath() + "/" + "OrderColJson.txt"));
			// The totals written here are what the "Order" summary and the item loop later read.
			CommonUtils.putStringToJson(datajsonobject, "TotalFiles", new Integer(totalFiles).toString());
			CommonUtils.putStringToJson(datajsonobject, "TotalCopies", new Integer(totalcopies).toString());
		}
		catch (Exception e) {
			e.printStackTrace();
			return returnSuccess;
		}	

		returnSuccess = 1;
		return returnSuccess;
	}
		    
	/**
	 * For a six-character key, the characters at positions 2, 4, 0, 5, 1 and 3 are taken in that
	 * order, so "ABCDEF" becomes "CEAFBD". Any other non-empty key gets the extra key in front, so
	 * "7" and "12345" give "712345". A null or empty key gives "".
	 */
	private String orderToXMEncryptKey(String theKey, String theExtraKey) {
		/* A six character key is shuffled; any other key gets the extra key in front. */
		String returnString = "";
		if ((theKey != null) && (!theKey.isEmpty())) {
			if (theKey.length() == 6) {
				returnString += theKey.substring(2, 3);
				returnString += theKey.substring(4, 5);
				returnString += theKey.substring(0, 1);
				returnString += theKey.substring(5, 6);
				returnString += theKey.substring(1,2);
				returnString += theKey.substring(3,4);
			} else {
				returnString = theExtraKey + theKey;
			}
		}
		return returnString;
	}

	/**
	 * After a successful send, removes the category's OrderColJson.txt and clears the thumbnail
	 * folder. It then shows a non-cancelable message whose OK button returns to the main screen.
	 */
	private void exitToStandardScreen(String theMessage) {
		File jsonOldTempFile = new File(comUtils.myPhotoPrintsPath + "/" + myCategoryTextId + "OrderColJson.txt");
		CommonUtils.DeleteRecursiveFolder(jsonOldTempFile, true, true);
		jsonOldTempFile = new File(comUtils.myPhotoPrintsPath + "/" + myCategoryTextId + "OrderColJson.txt");
		CommonUtils.DeleteRecursiveFolder(jsonOldTempFile, true, true);
		File mythumbfullpath = new File(comUtils.myThumbFullPath);
		CommonUtils.DeleteRecursiveFolder(mythumbfullpath, false, false);				

		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(TAG) 
			.setMessage(theMessage)
			.setPositiveButton(android.R.string.ok, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					Intent intent;
			    	// The target screen follows the mode flags: NewStudioMode first, then
			    	// StudioMode, then the standard screen.
			    	if (CommonUtils.NewStudioMode) {									
			    		intent = new Intent(SendDirectOrderToXM.this, NewStudioModeMainActivity.class);
			    	} else if (CommonUtils.StudioMode) {
			    		intent = new Intent(SendDirectOrderToXM.this, MainActivityStudio.class);
			    	} else {				
			    		intent = new Intent(SendDirectOrderToXM.this, StandardMainActivity.class);
					}
			    	intent.putExtra("jumpToNextActivity", "1");
			    	// CLEAR_TOP with SINGLE_TOP brings an existing instance of that screen to the
			    	// top, removing the screens above it, and passes "jumpToNextActivity" set to
			    	// "1".
			    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    	startActivity(intent);
			    	finish();
	            }}).setCancelable(false)			
			.create().show();
		}
}

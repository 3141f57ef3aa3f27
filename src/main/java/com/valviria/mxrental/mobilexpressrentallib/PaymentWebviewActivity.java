/*
 * Finishes a print order and takes its payment. onCreate names the order and starts
 * LongRunningZipAndSignInIO, which zips the order folder, reshapes datajsonobject into the upload
 * form, writes it to a ".complete" file and, for the "GATEWAY" type, opens the payment page in the
 * WebView. Payment is then confirmed by the page's JavaScript bridge, by the cash-on-delivery
 * button or by an entered voucher code, and each route ends in preUpload. preUpload rewrites the
 * file and starts LongRunningUpload, which sends the zip and file over FTP, records the order
 * status and notifies the server before returning to the start screen. myStage decides whether
 * back cancels the order or the running upload.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.Time;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chilkatsoft.CkFtp2;
import com.chilkatsoft.CkZip;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript is switched on for the payment page in callWebView, so its lint warning is suppressed
 * for the whole class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class PaymentWebviewActivity extends Activity {

	private RelativeLayout myRelativeLayoutPaymentFooter,myRelativeLayoutCOD,myRelativelayoutGroupOn,myRelativeLayoutPaymentHeader;
	private Button myButtonCOD,myButtonGroupOn,myButtonPaymentWebviewBack;
	private ProgressBar myProgressBarOrderSignIn;
	private TextView myTextViewOrderSignInInformation;
	private WebView webViewPayment;
	/**
	 * Order JSON handed in by the caller; onCreate, the zip task and preUpload each add or remove
	 * keys, and it is serialised into the ".complete" file after the zip stage and again in
	 * preUpload.
	 */
	private JSONObject datajsonobject; 
	private UserDetail[] userDetailObjArray;
	/**
	 * Built from the "Content" object only after the zip stage succeeds; callWebView and the page
	 * callbacks read the start URL, complete URL and element ids from it, so they must not run
	 * before that.
	 */
	private WebviewContent myCurrentWebviewContent = null;
	/**
	 * Name under which the bridge object is registered; the injected script calls getValues
	 * through this same name, so both uses must match.
	 */
	private String myWebInterfaceName = null;
	/**
	 * volatile because the WebViewClient callbacks write it while the bridge method reads it on
	 * the WebView's own thread.
	 */
	private volatile boolean myPaymentCompletePage = false;//true while the lab's payment complete page is shown
	private String myErrorCode= null;//error code value from payment server 
	private String myErrorText= null;//Error text from payment server
	private String myHdValue= null;//hd value from payment server
	private String myErrorMessage= "";// message to show in alert dialog incase of any error while payment
	private String myDelivaryCharges= null;
	private String myHomeAddress= null;
	private String myTransactionId= null;
	private String myStoreNameForUpload=null;
    private String myCurrentOrderName=null; //current order name
	private String myNewZipName=null; //current zip name
	private String myOrderJsonFileName=null; //current json file name
	private String myCurrentOrderDate=null; //current order date
	private UserDetail myCurrentUserDetail = null;
	private TextView myTextViewPaymentTitle,myTextViewCODDesc,myTextViewCOD;
	/**
	 * "GATEWAY" shows the web page, "COD" shows the cash-on-delivery panel, and any other code,
	 * empty included, shows the voucher panel; preUpload also uses it to pick the option by its
	 * Code.
	 */
	String mySelectedPaymentType = "";
	private JSONObject mySelectedOptionJsonObject;
	private String myServiceErrorCode = null;
	private FtpDetail myCurrentFtpDetail = null;
	private String myServiceErrorText = null;
	private String myOrderSignInUserName = "";
	private boolean myStopBack = false;
	private CommonUtils comUtils;//common utils class object
	/**
	 * Matched against the "DisplayOrder" of each entry in "PaymentOptions" to choose the selected
	 * option.
	 */
	String mySelectedDispalyOrder="";
	private EditText myEditTextGroupOn;
	private EditText myEditTextCOD;
	String myTitle="";
	/**
	 * Snapshot taken by startUpload; the upload task and its cleanup use these two names because
	 * the working names are blanked once the upload begins.
	 */
	private String myNewZipNameforUpload=null; //current zip name
	private String myOrderJsonFileNameforUpload=null; //current json file name
	/**
	 * Reset to false by startUpload and set true only when uploadZip returns 30; it decides the
	 * success branch after the upload and is passed on to exitFromSignInScreen after the
	 * notification.
	 */
	private boolean myOrderSuccess = false;
	private String myCurrentOrderAmount;// total order amount from the json data

	private String myCategoryTextId;//current category text id, used in the order collection file name
	private String myCurrencyCode;//Currency code value from the json file, INR by default
	/**
	 * The uploaded JSON file split into two halves and hex-encoded; set in the upload's success
	 * branch and read by getPhotoPrintOrderDetails, so the notification must start after both are
	 * set.
	 */
	private String myCompleteFileInHex;
	private String myCompleteFileInHex1;
	
	private JSONObject myUserDetails;
	/**
	 * Six-character code made for cash on delivery; the COD button passes it to preUpload as the
	 * transaction id.
	 */
	String randomCode="";
	TextView myTextViewGroupOnDesc;
	Store myStoreDetail = null;
	/**
	 * Kept so backClicked can cancel it and uploadZip can poll isCancelled between file transfers.
	 */
	LongRunningUpload myTaskUpload = null;
	/**
	 * 0 until a payment route hands over to preUpload, then 1; backClicked cancels the whole order
	 * at 0 and only the upload task at 1.
	 */
	int myStage =0;
	
	/**
	 * Reads the order and user JSON from the extras, picks the payment option, shows the matching
	 * panel, names the order, starts the zip task and wires the buttons; an amount of zero or less
	 * finishes the activity before any of that runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window progress feature has to be requested before setContentView; the
		// WebChromeClient later drives this bar through setProgress.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_payment_webview);
		//get dataobjectstring from bundle object and build dataobject
		Bundle b = getIntent().getExtras();
		String datajsonobjectString = b.getString("datajsonobjectString");
		//get userdetailobject to myuserobject json object
		String userDetailsString = b.getString("userDetailsJsonString");
		
		// The shared helper carries the folder paths, the device id and the order sequence used to
		// name the order and its files.
		comUtils = (CommonUtils)b.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
		
		// If either JSON string fails to parse, a toast is shown and onCreate returns before any
		// view or listener is set up.
		try {
			datajsonobject = new JSONObject(datajsonobjectString);
			myUserDetails = new JSONObject(userDetailsString);
			mySelectedDispalyOrder = b.getString("displayOrder");
			myStoreDetail = (Store)b.get("store");// added for store details
			myTitle = b.getString("title");	
			
	
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(PaymentWebviewActivity.this,
					"1701 - Error : The Webview JSON Object creation error. Could not continue.", Toast.LENGTH_LONG).show();
			return;

		}
		
		// call to common class incase of any common items
		CommonUtils.setLandscapeViewValue(this);
		
		// Takes the first option whose "DisplayOrder" equals the value passed in; if none matches,
		// mySelectedOptionJsonObject stays null for the reads below.
		try {
			JSONArray paymentJsonArray	= datajsonobject.getJSONArray("PaymentOptions");
		 
			for(int i=0; i< paymentJsonArray.length() ; i++){
				
				JSONObject paymentOptionObject = paymentJsonArray.optJSONObject(i);
				String displayOrder = CommonUtils.getStringFromJson(paymentOptionObject, "DisplayOrder", "");
				if(displayOrder.equals(mySelectedDispalyOrder)){
					mySelectedOptionJsonObject = paymentOptionObject;
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//get the selected paymentType code and load webpage accordingly
		 mySelectedPaymentType= CommonUtils.getStringFromJson(mySelectedOptionJsonObject, "Code", "");		
		
		
		 myStoreNameForUpload= CommonUtils.getStringFromJson(datajsonobject, "SelectedBranchStoreId", "");

		myCurrentOrderAmount= CommonUtils.getStringFromJson(datajsonobject, "TotalOrderPrice", "0.00");

		// The price is parsed as a float, so "0.00" (the default when the key is missing) gives 0
		// and ends the activity here.
		if(Float.valueOf(myCurrentOrderAmount) <= 0){
			String errorText = "1502 - Error : The Total amount of product order could not be 0. Could not continue.";
			Toast.makeText(PaymentWebviewActivity.this, errorText, Toast.LENGTH_LONG).show();
			myTextViewOrderSignInInformation = findViewById(R.id.textViewOrderSignInInformation);
			myTextViewOrderSignInInformation.setText(errorText);
			// finish does not leave the method, but the else branch is skipped, so no task starts
			// and no listener is set.
			finish();
		}
		else{
			myCategoryTextId = CommonUtils.getStringFromJson(datajsonobject, "CategoryTextId", "");
			
			//Get the currency code, if not found take default value as INR
			myCurrencyCode = CommonUtils.getStringFromJson(datajsonobject, "CurrencyCode", "INR");
			//get the pageTitle View and set the Initial text
			myTextViewPaymentTitle = findViewById(R.id.textViewPaymentTitle);
			myTextViewPaymentTitle.setText(myTitle);
			
			//get the SignIN Info text view from the layout
			myTextViewOrderSignInInformation = findViewById(R.id.textViewOrderSignInInformation);
			myProgressBarOrderSignIn = findViewById(R.id.progressBarOrderSignIn);
			webViewPayment = findViewById(R.id.webViewPayment);

			 myTextViewGroupOnDesc = findViewById(R.id.textViewGroupOnDesc);
			myEditTextGroupOn = findViewById(R.id.editTextGroupOn);
			myEditTextGroupOn.setHint(myTitle);
			myButtonGroupOn = findViewById(R.id.buttonGroupOn);
			myTextViewCODDesc = findViewById(R.id.textViewCODDesc);
			myTextViewCOD = findViewById(R.id.textViewCOD);
			myEditTextCOD = findViewById(R.id.editTextCOD);
			myButtonCOD = findViewById(R.id.buttonCOD);
		           
			myRelativelayoutGroupOn = findViewById(R.id.relativelayoutGroupOn);
			myRelativeLayoutCOD = findViewById(R.id.relativeLayoutCOD);
			myRelativeLayoutPaymentFooter = findViewById(R.id.relativeLayoutPaymentFooter);
			myRelativeLayoutPaymentHeader = findViewById(R.id.relativeLayoutPaymentHeader);
			myButtonPaymentWebviewBack = findViewById(R.id.buttonPaymentWebviewBack);
			
			if(mySelectedPaymentType.equals("GATEWAY")){
				myRelativeLayoutPaymentFooter.setVisibility(View.GONE);
				webViewPayment.setVisibility(View.VISIBLE);
				myRelativeLayoutCOD.setVisibility(View.GONE);
				myRelativelayoutGroupOn.setVisibility(View.GONE);
				myRelativeLayoutPaymentHeader.setVisibility(View.VISIBLE);
				myButtonPaymentWebviewBack.setVisibility(View.VISIBLE);
			
			}else if(mySelectedPaymentType.equals("COD")){
				myRelativeLayoutPaymentFooter.setVisibility(View.GONE);
				webViewPayment.setVisibility(View.GONE);
				myRelativeLayoutCOD.setVisibility(View.VISIBLE);
				myRelativelayoutGroupOn.setVisibility(View.GONE);
				myRelativeLayoutPaymentHeader.setVisibility(View.VISIBLE);
				myButtonPaymentWebviewBack.setVisibility(View.VISIBLE);
				
				// Made only for cash on delivery; the COD button later uses it as the transaction
				// id.
				randomCode=generateRandomString(6);
				
				
				
				String	desc = CommonUtils.getStringFromJson(mySelectedOptionJsonObject, "Description", "");
				// The option's description may contain the placeholder <USER_MOBILE_NO>, replaced
				// by the user's "Mobile" value before the text is rendered as HTML.
				desc = desc.replace("<USER_MOBILE_NO>", CommonUtils.getStringFromJson(myUserDetails, "Mobile", ""));
				
				myTextViewCODDesc.setText(Html.fromHtml(desc));
				
				
			}else {
				myRelativeLayoutPaymentFooter.setVisibility(View.GONE);
				webViewPayment.setVisibility(View.GONE);
				myRelativeLayoutCOD.setVisibility(View.GONE);
				myRelativelayoutGroupOn.setVisibility(View.VISIBLE);
				myRelativeLayoutPaymentHeader.setVisibility(View.VISIBLE);
				myButtonPaymentWebviewBack.setVisibility(View.VISIBLE);
				String	desc = CommonUtils.getStringFromJson(mySelectedOptionJsonObject, "Description", "");
				myTextViewGroupOnDesc.setText(desc);
			}
			
			
			
			
			
			// start Upload all common details like order no and dates
			
			myStopBack = true;
			
			//ordername  - that is currentorder name created
			Time t = new Time();
			// The random generator is seeded from the current time in milliseconds, and
			// nextInt(255) gives 0 to 254, so the hex suffix is one or two characters.
			t.setToNow();
			Random random = new Random();
			random.setSeed(t.toMillis(false));
			String randomString = Integer.toHexString(random.nextInt(255)).toUpperCase();
			// Pads the suffix to two characters: 10 becomes "a", then "A", then "0A".
			if(randomString.length() == 1)
				randomString = "0" + randomString;
			int sequenceValue = comUtils.getSequence(this);
			// The sequence is zero-padded to four digits, so 7 gives "0007"; with the IMEI, the
			// order name becomes "83-<IMEI>-0007-0A".
			String orderNoString = String.format("%04d", sequenceValue);
			myCurrentOrderName = "83-"+ comUtils.mylastIMEI +"-" + orderNoString +"-" +randomString;
			
			//zip file name with the order name
			myNewZipName = comUtils.myDestZipPath + "/" + myCurrentOrderName +".zip";
			
			//order json file name with the order name
			myOrderJsonFileName = myCurrentOrderName + ".complete";
			
			// Removes any zip or ".complete" file left under the same names before this order's
			// files are written.
			deleteZipAndJsonFiles(myNewZipName,myOrderJsonFileName);
			
			//update the OrderNumber field to datajsonobject
			CommonUtils.putStringToJson(datajsonobject, "OrderNumber", myCurrentOrderName) ;
			
			String labOrderNumber = CommonUtils.getStringFromJson(datajsonobject, "LabOrderNumber", "");
			// When no lab number was supplied, or it is "IGNORE", the new order name is used,
			// written first into "Content" and then at top level; if "Content" is missing, the
			// exception comes before either write.
			if (labOrderNumber.isEmpty() || labOrderNumber.equals("IGNORE")){
				try {
					labOrderNumber = myCurrentOrderName;
					 JSONObject contentJsonObject = datajsonobject.getJSONObject("Content");
					 CommonUtils.putStringToJson(contentJsonObject, "LabOrderNumber", labOrderNumber) ;
					 CommonUtils.putStringToJson(datajsonobject, "LabOrderNumber", labOrderNumber) ;
					 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}


			//OrderDate of the current order
			SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd-HH:mm:ss", Locale.US);
			myCurrentOrderDate =formatter.format(new Date()); 
			
			CommonUtils.putStringToJson(datajsonobject, "OrderDate", myCurrentOrderDate) ;
			
			// end Upload all common details like order no and dates
			
			
			//zip the order and continue with the order details
			myTextViewOrderSignInInformation.setText("Please wait, connecting to server...");
			// The task only checks that at least one user detail is passed in; the credentials
			// themselves are not sent anywhere from this class.
			userDetailObjArray = new UserDetail[1];
			
			// get the signin user name and password from the user details
			myOrderSignInUserName = CommonUtils.getStringFromJson(myUserDetails, "Email", "");
			String password = CommonUtils.getStringFromJson(myUserDetails, "Password", "");
			myCurrentUserDetail = new UserDetail(myOrderSignInUserName, password);
			userDetailObjArray[0] = myCurrentUserDetail;
			new LongRunningZipAndSignInIO().execute(userDetailObjArray);

			Button buttonPaymentCancel = findViewById(R.id.buttonPaymentCancel);
			// Both the cancel button and the header back button go through backClicked, so both
			// follow the myStage rule.
			buttonPaymentCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					backClicked();
				}
			});
			myButtonPaymentWebviewBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					backClicked();
				}
			});
			// Voucher route: a non-empty code is used as the transaction id.
			myButtonGroupOn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final String  grouponCode = myEditTextGroupOn.getText().toString();

					if(!grouponCode.isEmpty()){
						
						final String labOrderNumber = CommonUtils.getStringFromJson(datajsonobject, "LabOrderNumber", "");
						myProgressBarOrderSignIn.setVisibility(View.VISIBLE);
						myTextViewOrderSignInInformation.setText("Please wait, uploading the order "+labOrderNumber+" ...");
						// preUpload is posted 100 ms later on the main thread rather than called
						// directly, giving the new status text a chance to be drawn before the
						// file writing starts.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								myStage = 1;
								preUpload(grouponCode);					
								
							}
						}, 100);
						
						
					}else {
						// An empty code shows the option's own "ErrorMsg", or a default text, in a
						// dialog that leaves the activity open.
						String errorMsgTemp = CommonUtils.getStringFromJson(mySelectedOptionJsonObject, "ErrorMsg", "");
						if(errorMsgTemp.isEmpty()){
							errorMsgTemp = "Please enter correct code.";
						}
						CommonUtils.showAlertDialogWithFinishActivity(PaymentWebviewActivity.this, errorMsgTemp, CommonUtils.ALERT_TITLE,false,-5, null);
					}
					
				}
			});
			
			// Cash-on-delivery route: nothing is read from the input field; the generated
			// randomCode is handed to preUpload as the transaction id.
			myButtonCOD.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final String labOrderNumber = CommonUtils.getStringFromJson(datajsonobject, "LabOrderNumber", "");
					myProgressBarOrderSignIn.setVisibility(View.VISIBLE);
					myTextViewOrderSignInInformation.setText("Please wait, uploading the order "+labOrderNumber+" ...");
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							myStage = 1;
							preUpload(randomCode);					
							
						}
					}, 100);
				}
			});
			
			// Applied once at the end of setup and again on every configuration change.
			setOrientation();
		}

	}
	

	/**
	 * Returning false keeps the inflated menu from being shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.payment_webview, menu);
		return false;
	}
	@Override
	public void onBackPressed() {
		// The hardware back key follows the same stage rule as the on-screen back and cancel
		// buttons.
		backClicked();
	}
	
	/**
	 * called when the payment gateway accepted the payment; uploads the order
	 */
	private void paymentAccepted(final String theTransactionId){
	
		// The bridge calls this off the UI thread, so the view changes are posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				webViewPayment.setVisibility(View.GONE);
				myProgressBarOrderSignIn.setVisibility(View.VISIBLE);
				final String labOrderNumber = CommonUtils.getStringFromJson(datajsonobject, "LabOrderNumber", "");
				myTextViewOrderSignInInformation.setText("Please wait, uploading the order "+labOrderNumber+" ...");	
				myTextViewOrderSignInInformation.setVisibility(View.VISIBLE);
			}
		});
		
		new Handler().postDelayed(new Runnable() {
			
            @Override 
            public void run() {
           	 // Stage 1 is set before preUpload so a back press from now on cancels the upload task
           	 // instead of the order.
           	 myStage = 1;
          	 preUpload(theTransactionId);					
            }
        }, 100);
		
	}

/**
 * Puts the payment result into the order JSON and starts the upload. The option is found by its
 * "Code" this time; the TransactionId written into it also shows up inside "PaymentOptions",
 * because optJSONObject returns the same object rather than a copy. "PaymentMethod" repeats the id
 * as "CodeCaptionValue" and the total price as both amounts.
 */
private void preUpload(String theTransactionId) {
		
		try {
			JSONObject paymentDetails = null;
			JSONArray paymentOptionArray = datajsonobject.getJSONArray("PaymentOptions");
			 
			for(int i=0; i< paymentOptionArray.length() ; i++){
				
				JSONObject paymentOptionObject = paymentOptionArray.optJSONObject(i);
				String code = CommonUtils.getStringFromJson(paymentOptionObject, "Code", "");
				if(code.equals(mySelectedPaymentType)){
					paymentDetails = paymentOptionObject;
					break;
				}
			}
			CommonUtils.putStringToJson(paymentDetails, "TransactionId", theTransactionId);
			datajsonobject.put("PaymentDetails", paymentDetails);
			

			JSONObject paymentMethodJsonObject = new JSONObject();
			CommonUtils.putStringToJson(paymentMethodJsonObject, "CodeCaptionValue", theTransactionId);
			CommonUtils.putStringToJson(paymentMethodJsonObject, "CodeCaption", CommonUtils.getStringFromJson(paymentDetails, "CodeCaption", ""));
			CommonUtils.putStringToJson(paymentMethodJsonObject, "AmountToPay", CommonUtils.getStringFromJson(datajsonobject, "TotalOrderPrice", "0"));
			CommonUtils.putStringToJson(paymentMethodJsonObject, "Code", CommonUtils.getStringFromJson(paymentDetails, "Code", ""));
			CommonUtils.putStringToJson(paymentMethodJsonObject, "AmountToPayDB", CommonUtils.getStringFromJson(datajsonobject, "TotalOrderPrice", "0"));
			datajsonobject.put("PaymentMethod", paymentMethodJsonObject);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The name is rebuilt from myCurrentOrderName because startUpload blanks
		// myOrderJsonFileName after an earlier order.
		myOrderJsonFileName = myCurrentOrderName+".complete";
		File f = new File(comUtils.myDestZipPath+"/"+myOrderJsonFileName);
		// backup of the previous file, restored if writing the new one fails
		File bf = new File(comUtils.myDestZipPath+"/backup_" + myOrderJsonFileName);
		// Moves the previous file aside; a fresh file is then written as UTF-8, and the backup is
		// deleted only once the write has been closed. On an IOException the partial file is
		// removed and the backup moved back, so the earlier content survives.
		f.renameTo(bf);
		try {
			f.createNewFile();
		Writer out = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(f), "UTF8"));

		out.append(datajsonobject.toString());
		out.flush();
		out.close();
		bf.delete();
		}catch (IOException e ) {
			e.printStackTrace();
			f.delete();
			bf.renameTo(f);
		}
		
		startUpload();
	}
	
/**
 * At stage 0 the order is cancelled and the activity finished; at stage 1 only a running upload is
 * cancelled with interruption, and if the task has not been created yet the press does nothing.
 */
void backClicked(){
        
        if(myStage==0)
        {
            paymentCancelled(this,true);
        }
        else
        {
            if(myTaskUpload!=null)
            {
            	myTaskUpload.cancel(true);
            }
        }
        
 
	}
	
	/**
	 * shows the cancel/error message, removes the order files and finishes if requested
	 */
	private void paymentCancelled(Context theContext,boolean theIsfinish){
		// A message set earlier, such as the 1703 text from the bridge, is kept; the 1702 default
		// is used only when none was set.
		if(myErrorMessage.isEmpty())
			myErrorMessage = "1702 : Order option cancelled by user.";
		String title = "Order Error";
		myTextViewOrderSignInInformation.setText(myErrorMessage);
		CommonUtils.showAlertDialogWithFinishActivity(PaymentWebviewActivity.this, myErrorMessage, title, theIsfinish, -5, null);	
		// After startUpload both working names are empty, so this call deletes nothing once an
		// upload has begun.
		deleteZipAndJsonFiles(myNewZipName,myOrderJsonFileName);
		
		myProgressBarOrderSignIn.setVisibility(View.GONE);
		myStopBack = false;
	}
	
	
	/**
	 * theZip is a full path while theJson is a bare name joined to myDestZipPath; a null or empty
	 * argument skips that file, so ("", "") removes nothing.
	 */
	private void deleteZipAndJsonFiles(String theZip,String theJson){
		if(theZip!=null && !theZip.isEmpty()){
			File zipFile = new File(theZip);
			CommonUtils.DeleteRecursiveFolder(zipFile, true, true);
		}
		if(theJson!=null && !theJson.isEmpty()){
			File zipFile = new File(comUtils.myDestZipPath + "/" + theJson);
			CommonUtils.DeleteRecursiveFolder(zipFile,true, true);
		}

		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setOrientation();
	}

	
	/**
	 * Locks to portrait only when landscape mode is off; otherwise the orientation is left
	 * unchanged.
	 */
	void setOrientation(){
		if(CommonUtils.MyIsLandscapeMode == false)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	
	/**
	 * Zips everything under the order temp folder, recursing into subfolders, into myNewZipName.
	 * The result is a status code read by publishProgressValues: 1 when unlocking fails, 2 for
	 * NewZip, 3 for AppendFiles, 4 for WriteZipAndClose and 10 on success; each step runs only if
	 * the one before succeeded.
	 */
	private int createZip(){
		
		int results =1;
	       String outStr = "";

		   CkZip zip = new CkZip();
		
		   boolean success;
		
		  
		   success  = zip.UnlockComponent("CHILKAT_ZIP_UNLOCK_CODE");
	
		   if (success == false) {
			    outStr += zip.lastErrorText() + "\n";
			    results =1;
			    
			  } 
			  
			  else if(!zip.NewZip(myNewZipName) ){
			    outStr += zip.lastErrorText() + "\n";
			    results =2;
			    
			  } 
			  else {
				  boolean recurse = true;
				  if (!zip.AppendFiles(comUtils.myOrderTempFolderPath + "/*",recurse) ){
				  outStr += zip.lastErrorText() + "\n";
				  results =3;
					    
				}
				else if (!zip.WriteZipAndClose() ){
					  outStr += zip.lastErrorText() + "\n";
					  results =4;
					    
					}  
				
					else {
				outStr += "Zip Created!" + "\n";
				results =10;
				    
			  }
		   }
		  return results;
	}
	
	/**
	 * Builds the notification body {"Content":{...}} with version, device id, app name, status
	 * "Complete" and the two hex halves of the uploaded file. Any exception returns null, and the
	 * notification task then sends nothing.
	 */
	private JSONObject getPhotoPrintOrderDetails()
	{
		JSONObject jsonDataService = new JSONObject();
		
		try
		{
			
			JSONObject jsonContent = new JSONObject();
			
			CommonUtils.putStringToJson(jsonContent, "VersionNumber", "4.0");
			CommonUtils.putStringToJson(jsonContent, "Quuid", CommonUtils.QuuId);
			CommonUtils.putStringToJson(jsonContent, "App", CommonUtils.AppName);
			CommonUtils.putStringToJson(jsonContent, "OrderStatus", "Complete");			
			CommonUtils.putStringToJson(jsonContent, "CompleteFile", myCompleteFileInHex);
			CommonUtils.putStringToJson(jsonContent, "CompleteFile1", myCompleteFileInHex1);
			
			comUtils.putStringToJson(jsonDataService, "Content", jsonContent);
		}
		catch(Exception e)
		{
			System.out.println(e);
			jsonDataService= null;
		}
		
		return jsonDataService;
	}
	
	
	/**
	 * Runs on the UI thread through onProgressUpdate. It turns codes from createZip (1 to 10) and
	 * uploadZip (11 to 30) into status text, and any other code leaves the text as it is.
	 */
	private void publishProgressValues(int theProgressValue){
	
		switch (theProgressValue) {
		case 1:
			myTextViewOrderSignInInformation.setText("1527 - Error : Zip.UnlockComponent Has Failed.");
			break;
		case 2:
			myTextViewOrderSignInInformation.setText("1508 - Error : zip.NewZip Has Failed.");
			break;
			
		case 3:
			myTextViewOrderSignInInformation.setText("1509 - Error : zip.AppendOneFileOrDir Has Failed.");
			break;			
		case 4:
			myTextViewOrderSignInInformation.setText("1533 - Error :  zip.WriteZipAndClose Has Failed.");
			break;	
			
		case 10:
			myTextViewOrderSignInInformation.setText("Order created successfully, Proceeding for payment ...");
			break;	
			
		case 11:
			myTextViewOrderSignInInformation.setText("1511 - Error : ftp.UnlockComponent Has Failed.");
			break;	
			
		case 12:
			myTextViewOrderSignInInformation.setText("1512 - Error : ftp.Connect Has Failed.");
			break;			
		case 13:
			// 13 means the FTP folder could not be created after changing into it failed; 14 means
			// changing into it still failed after it was created.
			myTextViewOrderSignInInformation.setText("1513 - Error : ftp.CreateRemoteDir of FTPFolder Has Failed.");
			break;
		case 14:
			myTextViewOrderSignInInformation.setText("1514 - Error : ftp.ChangeRemoteDir of FTPFolder Has Failed.");
			break;
		
		case 15:
			myTextViewOrderSignInInformation.setText("1515 - Error : ftp.CreateRemoteDir of Email Folder Has Failed.");
			break;
			
		case 16:
			myTextViewOrderSignInInformation.setText("1516 - Error : ftp.ChangeRemoteDir of Email Folder Has Failed.");
			break;
			
		case 17:
			myTextViewOrderSignInInformation.setText("1517 - Error : ftp.PutFile for zipFile Has Failed.");
			break;
			
		case 18:
			myTextViewOrderSignInInformation.setText("1518 - Error : ftp.PutFile for myOrderJsonFileName Has Failed.");
			break;
			
		case 19:
			myTextViewOrderSignInInformation.setText("1523 - Error : ftp.CreateRemoteDir of Store FTPFolder Has Failed.");
			break;
			
		case 20:
			myTextViewOrderSignInInformation.setText("1524 - Error : ftp.ChangeRemoteDir of Store FTPFolder Has Failed.");
			break;
						
		case 30:
		String msg = "Order Uploaded Successfully.";
		
		myTextViewOrderSignInInformation.setText(msg);
			break;			

		default:
			break;
		}
	}
	
	/**
	 * Zips the order in the background, then on the UI thread reshapes datajsonobject into the
	 * upload form, writes it to the ".complete" file and opens the gateway page. A non-null result
	 * is what lets onPostExecute build the order.
	 */
	private class LongRunningZipAndSignInIO extends AsyncTask<UserDetail, Integer, String> {

		
		/**
		 * Reads the entity stream in 4096-byte chunks and appends each one as text; the loop ends
		 * when read returns 0 or -1.
		 */
		protected String getASCIIContentFromEntity(HttpEntity entity)
				throws IllegalStateException, IOException {

			InputStream in = entity.getContent();

			StringBuffer out = new StringBuffer();
			int n = 1;

			while (n > 0) {
				byte[] b = new byte[4096];
				n = in.read(b);
				if (n > 0)
					out.append(new String(b, 0, n));
			}

			return out.toString();

		}

		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myProgressBarOrderSignIn.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(UserDetail... userDetailObjects) {

			HttpClient httpClient = new DefaultHttpClient();
			
			String baseUrl = CommonUtils.DeviceMxProBaseUrl;
			 HttpPost httpPost =new HttpPost(baseUrl + CommonUtils.DeviceSignInUrl);
			String returnValue =null;
			// With no user detail passed in, nothing is zipped and null is returned, so
			// onPostExecute only cleans up.
			if (userDetailObjects.length >= 1) {
				 try {
					 
					 int results = createZip();
						 
					 // Sends the zip status code to onProgressUpdate, which shows its text before
					 // the next step.
					 publishProgress(results);
					 if(results == 10){
						 runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								myTextViewOrderSignInInformation.setText("Please wait, querying from server...");
							}
						});
						 
						 
					 returnValue = "true";
					 }else{
						 // On any zip failure the partial zip and the JSON file are removed and
						 // the result stays null.
						 deleteZipAndJsonFiles(myNewZipName,myOrderJsonFileName);
					 }

					} catch (Exception e) {
						// In both branches the result is the exception's message, so onPostExecute
						// goes on to build the order whenever that message is not null.
						if(e instanceof UnknownHostException){
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								String title = "Sign In Error";
								String messageText = "1522 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, Please try again later.";
								myTextViewOrderSignInInformation.setText(messageText);
								CommonUtils.showAlertDialog(PaymentWebviewActivity.this, messageText, title);
							}
						});
						returnValue = e.getLocalizedMessage();
						}else{
							returnValue = e.getLocalizedMessage();
						}
					}
			}
			return returnValue;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			publishProgressValues(values[0]);
		}

		@Override
		protected void onPostExecute(String results) {
			if (results != null) {
				try {
					JSONObject userDetailsJsonObj = datajsonobject.getJSONObject("UserDetails");
					myCurrentUserDetail = new UserDetail(userDetailsJsonObj);
				
					JSONObject ftpDetailsJsonObj = datajsonobject.getJSONObject("FtpDetail");
					String deliveryType=  CommonUtils.getStringFromJson(datajsonobject, "DeliveryType", "");
					JSONObject storeJsonObject = new JSONObject();
					// For delivery type "3" the FTP target comes from the selected store;
					// "FtpDetail" must still exist, since reading it above throws when it is
					// missing.
					if(deliveryType.equals("3")){
						//create object of ftpdetail
						JSONObject storeFtpJsonObject = new JSONObject();
						CommonUtils.putStringToJson(storeFtpJsonObject, "Folder", myStoreDetail.getFTPFolder());
						CommonUtils.putStringToJson(storeFtpJsonObject, "IPAddress", myStoreDetail.getFTPHost());
						CommonUtils.putStringToJson(storeFtpJsonObject, "Password", myStoreDetail.getFTPPassword());
						CommonUtils.putStringToJson(storeFtpJsonObject, "Port", myStoreDetail.getFTPPort());
						CommonUtils.putStringToJson(storeFtpJsonObject, "UserName", myStoreDetail.getFTPUser());

						myCurrentFtpDetail = new FtpDetail(storeFtpJsonObject);
					}else {
						myCurrentFtpDetail = new FtpDetail(ftpDetailsJsonObj);
					}
									

					//store details

					
					CommonUtils.putStringToJson(storeJsonObject, "StoreAddress", myStoreDetail.getAddress1());
					CommonUtils.putStringToJson(storeJsonObject, "StoreState", myStoreDetail.getStateName());
					CommonUtils.putStringToJson(storeJsonObject, "StoreStateId", myStoreDetail.getState());
					CommonUtils.putStringToJson(storeJsonObject, "StoreTelephone", myStoreDetail.getPhone());
					CommonUtils.putStringToJson(storeJsonObject, "StoreUri", myStoreDetail.getUri());
					CommonUtils.putStringToJson(storeJsonObject, "StoreZip", myStoreDetail.getZip());
					CommonUtils.putStringToJson(storeJsonObject, "StoreName", myStoreDetail.getName());
					CommonUtils.putStringToJson(storeJsonObject, "StoreCountryId", myStoreDetail.getCountry());
					CommonUtils.putStringToJson(storeJsonObject, "StoreCountry", myStoreDetail.getCountryName());
					CommonUtils.putStringToJson(storeJsonObject, "StoreCity", myStoreDetail.getCity());
					CommonUtils.putStringToJson(storeJsonObject, "StoreId", myStoreDetail.getId());
					

					//ftp details
					CommonUtils.putStringToJson(storeJsonObject, "FTPUser", myCurrentFtpDetail.getUserName());
					CommonUtils.putStringToJson(storeJsonObject, "FTPHost", myCurrentFtpDetail.getIPAddress());
					CommonUtils.putStringToJson(storeJsonObject, "FTPPassword", myCurrentFtpDetail.getPassword());
					CommonUtils.putStringToJson(storeJsonObject, "FTPFolder", myCurrentFtpDetail.getFolderName());
					CommonUtils.putStringToJson(storeJsonObject, "FTPPort", myCurrentFtpDetail.getPortNumber());
					
					//end ftp details
					
					datajsonobject.put("Store", storeJsonObject);
					
					CommonUtils.putStringToJson(datajsonobject, "StoreSrNo", myStoreDetail.getId());
					//End Storedetails
					
					
					JSONObject webviewContentJsonObj = datajsonobject.getJSONObject("Content");
					myCurrentWebviewContent = new WebviewContent(webviewContentJsonObj);
					// create new keys for dataobject from userdetails object
					
					CommonUtils.putStringToJson(datajsonobject, "UserEmailId", myOrderSignInUserName) ;
					
					// Email falls back to the sign-in name when the server's user details lack it,
					// and "Password" is set to an empty string.
					CommonUtils.putStringToJson(datajsonobject, "Email", 
								CommonUtils.getStringFromJson(userDetailsJsonObj, "Email", myOrderSignInUserName));
					CommonUtils.putStringToJson(datajsonobject, "Password", "");
					CommonUtils.putStringToJson(datajsonobject, "Address", 
							CommonUtils.getStringFromJson(userDetailsJsonObj, "Address", ""));
					
					CommonUtils.putStringToJson(datajsonobject, "City", 
							CommonUtils.getStringFromJson(userDetailsJsonObj, "City", ""));
					
					CommonUtils.putStringToJson(datajsonobject, "CountryId", 
							CommonUtils.getStringFromJson(userDetailsJsonObj, "CountryId", ""));
					
					CommonUtils.putStringToJson(datajsonobject, "Mobile", 
							CommonUtils.getStringFromJson(userDetailsJsonObj, "Mobile", ""));
					
					CommonUtils.putStringToJson(datajsonobject, "Name", 
							CommonUtils.getStringFromJson(userDetailsJsonObj, "Name", ""));
					
					CommonUtils.putStringToJson(datajsonobject, "PinCode", 
							CommonUtils.getStringFromJson(userDetailsJsonObj, "PinCode", ""));
					
					CommonUtils.putStringToJson(datajsonobject, "StateId", 
							CommonUtils.getStringFromJson(userDetailsJsonObj, "StateId", ""));
					
					CommonUtils.putStringToJson(datajsonobject, "UserMasterId", 
							CommonUtils.getStringFromJson(userDetailsJsonObj, "UserMasterId", ""));
						
						
					CommonUtils.putStringToJson(datajsonobject, "TransactionIdText", 
							myCurrentWebviewContent.getTransactionId());
					
					
					// The same parsed object is put under both "ShippingDetails" and "Shipping",
					// so both keys refer to one instance.
					JSONObject shippingDetailObject = new JSONObject(comUtils.shippingDetails);
					
					datajsonobject.put("ShippingDetails", shippingDetailObject);
					datajsonobject.put("Shipping", shippingDetailObject);
					
					//order object
					JSONObject orderObject = new JSONObject();
					CommonUtils.putStringToJson(orderObject, "Date", 
							CommonUtils.getStringFromJson(datajsonobject, "OrderDate", ""));
					CommonUtils.putStringToJson(orderObject, "Number", 
							CommonUtils.getStringFromJson(datajsonobject, "OrderNumber", ""));
					// "FinalAmt" takes the total order price, while "TotalAmt", "TotalPrice" and
					// "TotalPriceDB" all take "TotalAmt".
					CommonUtils.putStringToJson(orderObject, "FinalAmt", 
							CommonUtils.getStringFromJson(datajsonobject, "TotalOrderPrice", "0.00"));
					CommonUtils.putStringToJson(orderObject, "TotalCopies", 
							CommonUtils.getStringFromJson(datajsonobject, "TotalCopies", ""));
					CommonUtils.putStringToJson(orderObject, "TotalFiles", 
							CommonUtils.getStringFromJson(datajsonobject, "TotalFiles", ""));
					CommonUtils.putStringToJson(orderObject, "TotalAmt", 
							CommonUtils.getStringFromJson(datajsonobject, "TotalAmt", "0.00"));
					CommonUtils.putStringToJson(orderObject, "DiscountCode", 
							CommonUtils.getStringFromJson(datajsonobject, "DiscountCouponCode", ""));
					CommonUtils.putStringToJson(orderObject, "DiscountAmount", 
							CommonUtils.getStringFromJson(datajsonobject, "DiscountCouponAmount", "0.00"));
					CommonUtils.putStringToJson(orderObject, "DeliveryCharges", 
							CommonUtils.getStringFromJson(datajsonobject, "DeliveryAmount", "0.00"));
					CommonUtils.putStringToJson(orderObject, "LabOrderNumber", 
							CommonUtils.getStringFromJson(webviewContentJsonObj, "LabOrderNumber", ""));

					CommonUtils.putStringToJson(orderObject, "TotalPrice", 
							CommonUtils.getStringFromJson(datajsonobject, "TotalAmt", "0.00"));

					CommonUtils.putStringToJson(orderObject, "TotalPriceDB", 
							CommonUtils.getStringFromJson(datajsonobject, "TotalAmt", "0.00"));

					datajsonobject.put("Order", orderObject);
					
					//lab order number from the content object

					CommonUtils.putStringToJson(datajsonobject, "LabOrderNumber", 
							CommonUtils.getStringFromJson(webviewContentJsonObj, "LabOrderNumber", ""));

					JSONObject customerObject = new JSONObject();
					CommonUtils.putStringToJson(customerObject, "Name", 
							CommonUtils.getStringFromJson(datajsonobject, "Name", ""));
					CommonUtils.putStringToJson(customerObject, "Address", 
							CommonUtils.getStringFromJson(datajsonobject, "Address", ""));
					CommonUtils.putStringToJson(customerObject, "City", 
							CommonUtils.getStringFromJson(datajsonobject, "City", ""));
					CommonUtils.putStringToJson(customerObject, "PinCode", 
							CommonUtils.getStringFromJson(datajsonobject, "PinCode", ""));
					CommonUtils.putStringToJson(customerObject, "StateId", 
							CommonUtils.getStringFromJson(datajsonobject, "StateId", ""));
					CommonUtils.putStringToJson(customerObject, "CountryId", 
							CommonUtils.getStringFromJson(datajsonobject, "CountryId", ""));

					String countryId = CommonUtils.getStringFromJson(datajsonobject, "CountryId", "");
					String stateId = CommonUtils.getStringFromJson(datajsonobject, "StateId", "");

					// Country and state names are looked up in bundled asset files, with the state
					// list loaded using the country id; a failed lookup just leaves that name out
					// of "Billing".
					if(!countryId.isEmpty()){
						try {
							JSONArray	jsonArrayCountry = CommonUtils.AssetJSONFile("dg_country.json", PaymentWebviewActivity.this, "");
							String country = CommonUtils.getCountryAndStateData(jsonArrayCountry, "countryid", countryId,"countryname");
							CommonUtils.putStringToJson(customerObject, "Country", country);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if(!stateId.isEmpty()){
						try {
							JSONArray	jsonArrayStates = CommonUtils.AssetJSONFile("dg_state.json", PaymentWebviewActivity.this, countryId);
							String state = CommonUtils.getCountryAndStateData(jsonArrayStates, "stateid", stateId, "statename");
							CommonUtils.putStringToJson(customerObject, "State", state);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					CommonUtils.putStringToJson(customerObject, "Email", 
							CommonUtils.getStringFromJson(datajsonobject, "Email", ""));
					CommonUtils.putStringToJson(customerObject, "Mobile", 
							CommonUtils.getStringFromJson(datajsonobject, "Mobile", ""));

					datajsonobject.put("Billing", customerObject);

					//Items
					JSONArray itemsJsonArray = new JSONArray();


					// One item per file, with keys suffixed by the index padded to three digits,
					// so j = 4 reads "PhotoPrintDisSize004". "TotalFiles" is parsed on every pass,
					// and any missing key except "CategoryNNN" aborts the whole build.
					for(int j=0;j<Integer.parseInt(datajsonobject.getString("TotalFiles"));j++)
					{

						JSONObject itemJsonObject =  new JSONObject();
						CommonUtils.putStringToJson(itemJsonObject, "Sequence", String.format("%03d", j));
						CommonUtils.putStringToJson(itemJsonObject, "Project", datajsonobject.getString(String.format("PhotoPrintDisSize%03d",j)));
						CommonUtils.putStringToJson(itemJsonObject, "Product", datajsonobject.getString(String.format("PhotoPrintDisSize%03d",j)));
						CommonUtils.putStringToJson(itemJsonObject, "ProductID", datajsonobject.getString(String.format("PhotoPrintDisSizeId%03d",j)));
						CommonUtils.putStringToJson(itemJsonObject, "Quantity", datajsonobject.getString(String.format("PhotoPrintNoOfCopy%03d",j)));
						
						CommonUtils.putStringToJson(itemJsonObject, "Price", datajsonobject.getString(String.format("PhotoPrintNoOfCopyPrice%03d",j)));
						CommonUtils.putStringToJson(itemJsonObject, "Category", CommonUtils.getStringFromJson(datajsonobject, String.format("Category%03d",j), ""));
						CommonUtils.putStringToJson(itemJsonObject, "Service", datajsonobject.getString(String.format("Service%03d",j)));
						
						// Amount is copies times unit price, for example "3" and "12.50" give
						// 37.5, which is then formatted with the app's amount format string.
						float amount = Float.parseFloat(datajsonobject.getString(String.format("PhotoPrintNoOfCopy%03d",j))) 
								*
								Float.parseFloat(datajsonobject.getString(String.format("PhotoPrintNoOfCopyPrice%03d",j))) ;
						
						CommonUtils.putStringToJson(itemJsonObject, "Amount", String.format(getResources().getString(R.string.amount_string_format), amount));
						CommonUtils.putStringToJson(itemJsonObject, "AmountDB", String.format(getResources().getString(R.string.amount_string_format), amount));
						
						CommonUtils.putStringToJson(itemJsonObject, "PriceDB", datajsonobject.getString(String.format("PhotoPrintNoOfCopyPrice%03d",j)));

						itemsJsonArray.put(itemJsonObject);

					}
					datajsonobject.put("Items", itemsJsonArray);

					//Taking LabId From JSon
					
					CommonUtils.putStringToJson(datajsonobject, "LabId", 
							CommonUtils.getStringFromJson(datajsonobject, "LabID", ""));
					CommonUtils.putStringToJson(datajsonobject, "Application", 
							CommonUtils.getStringFromJson(datajsonobject, "App", ""));
					
					JSONObject taxJsonObject = new JSONObject();
					CommonUtils.putStringToJson(taxJsonObject, "TaxToPay", 
							CommonUtils.getStringFromJson(datajsonobject, "TaxAmount", "0.00"));
					CommonUtils.putStringToJson(taxJsonObject, "DisplayText", 
							CommonUtils.getStringFromJson(datajsonobject, "TaxDisplayText", ""));
					CommonUtils.putStringToJson(taxJsonObject, "TaxToPayDB", 
							CommonUtils.getStringFromJson(datajsonobject, "TaxAmount", "0.00"));				
					// The tax object's "TaxAmount" is filled from "TaxRate", while the amount
					// itself goes to "TaxToPay" and "TaxToPayDB".
					CommonUtils.putStringToJson(taxJsonObject, "TaxAmount", 
							CommonUtils.getStringFromJson(datajsonobject, "TaxRate", "0.00"));
					CommonUtils.putStringToJson(taxJsonObject, "Code", 
							CommonUtils.getStringFromJson(datajsonobject, "TaxCode", ""));
				
					datajsonobject.put("Tax", taxJsonObject);

					//discount coupon
					JSONObject discountCoupon = new JSONObject();
					CommonUtils.putStringToJson(discountCoupon, "DiscountBase", 
							CommonUtils.getStringFromJson(datajsonobject, "DiscountBase", ""));
					CommonUtils.putStringToJson(discountCoupon, "DiscountDB", 
							CommonUtils.getStringFromJson(datajsonobject, "DiscountDiscount", "0.00"));
					CommonUtils.putStringToJson(discountCoupon, "Discount", 
							CommonUtils.getStringFromJson(datajsonobject, "DiscountDiscount", "0.00"));
					CommonUtils.putStringToJson(discountCoupon, "DiscountGiven", 
							CommonUtils.getStringFromJson(datajsonobject, "DiscountGiven", "0.00"));
					CommonUtils.putStringToJson(discountCoupon, "DiscountGivenDB", 
							CommonUtils.getStringFromJson(datajsonobject, "DiscountGiven", "0.00"));
					CommonUtils.putStringToJson(discountCoupon, "DisplayText", 
							CommonUtils.getStringFromJson(datajsonobject, "DiscountDisplayText", ""));
					CommonUtils.putStringToJson(discountCoupon, "Code", 
							CommonUtils.getStringFromJson(datajsonobject, "DiscountCouponCode", ""));
					
					datajsonobject.put("DiscountCoupon", discountCoupon);					
					JSONObject uploadJsonObject = new JSONObject();
					CommonUtils.putStringToJson(uploadJsonObject, "Email", "");
					
					datajsonobject.put("Upload", uploadJsonObject);	
					
					
					
				

					JSONObject contentJsonObject = datajsonobject.getJSONObject("Content");
					// "ProfileFile" is dropped from the content object before it is written out.
					contentJsonObject.remove("ProfileFile");
					datajsonobject.put("Content", contentJsonObject);
					
					
					
					// Removes the option lists, leaving only the order itself in the written file.
					datajsonobject.remove("DeliveryCharges");
					datajsonobject.remove("DisplayProducts");
					datajsonobject.remove("CanvasSizeOptions");
					datajsonobject.remove("PassPortSizeOptions");
					datajsonobject.remove("PrintSizeOptions");

					// Same backup-and-restore write as in preUpload; preUpload later rewrites this
					// file once the payment fields are known.
					myOrderJsonFileName = myCurrentOrderName+".complete";
					File f = new File(comUtils.myDestZipPath+"/"+myOrderJsonFileName);
					
					// backup of the previous file, restored if writing the new one fails
					File bf = new File(comUtils.myDestZipPath+"/backup_" + myOrderJsonFileName);
					f.renameTo(bf);
				    try {
						f.createNewFile();
					Writer out = new BufferedWriter(new OutputStreamWriter(
							new FileOutputStream(f), "UTF8"));

					out.append(datajsonobject.toString());
					out.flush();
					out.close();
					bf.delete();
				    }catch (IOException e ) {
						e.printStackTrace();
						f.delete();
						bf.renameTo(f);
					}
					
					// Only the gateway opens the web page here; cash on delivery and voucher
					// orders wait for their buttons.
					if(mySelectedPaymentType.equals("GATEWAY")){
						callWebView();
					}else if(mySelectedPaymentType.equals("COD")){

					}
					
					
					// Success clears the status and returns early, skipping the cleanup below.
					myTextViewOrderSignInInformation.setText("");
					myProgressBarOrderSignIn.setVisibility(View.GONE);
					return;

				} catch (Exception e) {
					e.printStackTrace();					
				}
				
			}
			// Reached when the zip step failed or building the JSON threw: the order files are
			// deleted and the spinner hidden.
			deleteZipAndJsonFiles(myNewZipName,myOrderJsonFileName);
			
			myProgressBarOrderSignIn.setVisibility(View.GONE);
			
			myStopBack = false;

		}
	}
	
	/**
	 * Posts the order-complete notification built by getPhotoPrintOrderDetails to the order
	 * intimation URL and returns the response body as text. Whatever the response, and also when
	 * parsing it throws, onPostExecute then calls exitFromSignInScreen with myOrderSuccess.
	 */
	private class intimationForUploadSuccess extends AsyncTask<Void, Void, String> {

        protected Context ctx;

        public intimationForUploadSuccess(Context ctx) {
            this.ctx = ctx;
        }

        protected String getASCIIContentFromEntity(HttpEntity entity)
                throws IllegalStateException, IOException {

            InputStream in = entity.getContent();

            StringBuffer out = new StringBuffer();
            int n = 1;

            while (n > 0) {
                byte[] b = new byte[4096];
                n = in.read(b);
                if (n > 0)
                    out.append(new String(b, 0, n));
            }

            return out.toString();

        }

        @Override
        protected String doInBackground(Void... params) {


            HttpClient httpClient = new DefaultHttpClient();

            String baseUrl=CommonUtils.DeviceMxProBaseUrl;
        	HttpPost httpPost = new HttpPost(baseUrl + CommonUtils.DeviceOrderIntemationUrl);
            String retVal ;
            retVal = null;
            try {

                JSONObject jsonDataService = getPhotoPrintOrderDetails();
                    // A null body means building it threw, and the request is not sent; the result
                    // then stays null.
                    if (jsonDataService != null) {
                        StringEntity requestEntity = new StringEntity(jsonDataService.toString());
                        requestEntity.setContentEncoding("UTF-8");
                        requestEntity.setContentType("application/json");

                        retVal =getASCIIContentFromEntity(requestEntity);

                        httpPost.setEntity(requestEntity);
                        httpPost.addHeader("accept", "application/json");

                        // Execute HTTP Post Request and open response as a resStream
                        HttpContext localContext = new BasicHttpContext();
                        HttpResponse response = httpClient.execute(httpPost, localContext);
                        HttpEntity resEntity = response.getEntity();
                        retVal =getASCIIContentFromEntity(resEntity);
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A null or malformed response throws here and is caught, and the exit below still
                // runs.
                JSONObject resultsDataService = new JSONObject(result);
                JSONObject resultsDataServiceHead = resultsDataService.getJSONObject("Head");
                String statusCode = resultsDataServiceHead.getString("ErrorText");


                if(statusCode.equalsIgnoreCase("Success"))
                {
                }
                else
                {

                }

            } catch (Exception e) {
                e.printStackTrace();
            }



           exitFromSignInScreen(myOrderSuccess);


        }
    }

	
	/**
	 * Uploads the zip and the ".complete" file over FTP in the background. On success it encodes
	 * the file for the notification, deletes local files, adds an order status record and starts
	 * the notification; on failure or cancellation it shows the "Pending order" message and
	 * returns to the start screen.
	 */
	private class LongRunningUpload extends AsyncTask<Void, Integer,Void> {
		/**
		 * Same pattern used for "OrderDate" in onCreate, so the saved order date can be parsed
		 * back.
		 */
		private SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd-HH:mm:ss", Locale.US);

	    protected Context ctx;
	
	    public LongRunningUpload(Context ctx) {
	        this.ctx = ctx;
	    }
	
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myStopBack = true;
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			try{
	
				// A task cancelled before it began skips the FTP work entirely.
				if (isCancelled()) {
					myOrderSuccess = false;
					return  null;}
				
				
				int results = uploadZip();
				
				// 30 is the only success code from uploadZip; every other code leaves
				// myOrderSuccess false as startUpload set it.
				if(results == 30)
					myOrderSuccess = true;
				
				
				publishProgress(results);
			} catch(Exception e) {
			    e.printStackTrace();
			    runOnUiThread(new Runnable() {

	        		public void run() {
	         		
	        				myTextViewOrderSignInInformation.setText("Error : Exception while creation of Zip file.");
	        			}
	        	});
				
			}
			
			// A cancelled AsyncTask gets onCancelled rather than onPostExecute, so this posted
			// block is the only exit to the start screen after a cancel.
			if (isCancelled()) {
				myOrderSuccess = false;
				runOnUiThread(new Runnable() {
	
		    		public void run() {	    			
		    			    String labOrderNumber = CommonUtils.getStringFromJson(datajsonobject, "LabOrderNumber", "");
							myTextViewOrderSignInInformation.setText("1519 - Error : Please upload the order "+labOrderNumber+" again from 'Pending order' option from the first screen.");
							Toast.makeText(getApplicationContext(),
									myTextViewOrderSignInInformation.getText().toString(), Toast.LENGTH_LONG).show();
							exitFromSignInScreen(true);
		    			
	            		myStopBack = false;
		    		}
				});
	        }
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			publishProgressValues(values[0]);
		}
	
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			
			// The file is read back, one trailing line separator is stripped and the text is split
			// at half its length: 9 characters give halfLength 4, so chars 0 to 3 and 4 to 8 are
			// hex-encoded separately.
			if(myOrderSuccess){
				
				String jsonString = CommonUtils.readFile(comUtils.myDestZipPath+"/"+myOrderJsonFileNameforUpload);
				String ls = System.getProperty("line.separator");
				jsonString = jsonString.replaceAll(ls + "$", "");
		    
				int halfLength = jsonString.length()/2;
				
				String part1 = jsonString.substring(0, halfLength);
				String part2 = jsonString.substring(halfLength,jsonString.length());
				
				myCompleteFileInHex = CommonUtils.stringToHexString(part1);
				myCompleteFileInHex1=CommonUtils.stringToHexString(part2);
				
				// Delete Zip file Folder after uploading of zip file
				deleteZipAndJsonFiles(myNewZipNameforUpload,myOrderJsonFileNameforUpload);

				// Delete thetemp folder
				File tempFolder = new File(comUtils.myOrderTempFolderPath);
				CommonUtils.DeleteRecursiveFolder(tempFolder, false, true);
				
				//Order status to json file

				//create order item
				
				CommonUtils.OrderItemforStatus orderItemforStatus = comUtils.new OrderItemforStatus();
				orderItemforStatus.OrderId =  myCurrentOrderName; 
				orderItemforStatus.LabOrderNumber = CommonUtils.getStringFromJson(datajsonobject, "LabOrderNumber", "");
				orderItemforStatus.OrderDate = null;  
				// The stored date is parsed back into a Date; on a parse failure OrderDate stays
				// null in the status record.
				try {
					orderItemforStatus.OrderDate = formatter.parse(myCurrentOrderDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				orderItemforStatus.LastStatusCode =  "";   // no status code for upload
				orderItemforStatus.LastStatusDate = null ; //order upload
				orderItemforStatus.TotalCopies = CommonUtils.getStringFromJson(datajsonobject, "TotalCopies", "0");
				orderItemforStatus.TotalOrderPrice = myCurrentOrderAmount;
				orderItemforStatus.ProcessingFees= CommonUtils.getStringFromJson(datajsonobject, "ProcessingFees", "");
				orderItemforStatus.DeliveryCharge= CommonUtils.getStringFromJson(datajsonobject, "DeliveryCharge", "");
				orderItemforStatus.Store = comUtils.new OrderItemStoreStatus();
				// Both StoreId and BranchId take the retailer store id, not the id written into
				// the uploaded JSON.
				orderItemforStatus.Store.StoreId = myStoreDetail.getRetailerStoreId();
				orderItemforStatus.Store.StoreName =myStoreDetail.getName();
				orderItemforStatus.Store.City =myStoreDetail.getCity();
				orderItemforStatus.Store.State =myStoreDetail.getStateName();
				orderItemforStatus.Store.StoreAddress =myStoreDetail.getAddress1();
				orderItemforStatus.Store.Telephone =myStoreDetail.getPhone();
				orderItemforStatus.Store.Uri =myStoreDetail.getUri();
				orderItemforStatus.Store.Zip =myStoreDetail.getZip();
				orderItemforStatus.Store.Country =myStoreDetail.getCountryName();
				orderItemforStatus.Store.BranchId = myStoreDetail.getRetailerStoreId();
				orderItemforStatus.Store.BranchContactPerson =myStoreDetail.getContactPerson(); ;
				orderItemforStatus.Store.BranchEmail =myStoreDetail.getEmail() ;

				//end create order item
				comUtils.AddOrderStatusToJsonFile(ctx, orderItemforStatus);				
				
				
				
				String msg = "Order Uploaded Successfully.";
				
				
				
				
				myTextViewOrderSignInInformation.setText(msg);
				myTextViewOrderSignInInformation.setVisibility(View.INVISIBLE);
				// The notification's onPostExecute, not this method, takes the user back to the
				// start screen.
				new intimationForUploadSuccess(ctx).execute();//send service notification for upload success
				
			} else{
				// Any non-success result, including code 17 after a cancel, ends with this message
				// and a return to the start screen.
				String labOrderNumber = CommonUtils.getStringFromJson(datajsonobject, "LabOrderNumber", "");
				myTextViewOrderSignInInformation.setText("1554 - Error : Please upload the order "+labOrderNumber+" again from 'Pending order' option from the first screen.");
				Toast.makeText(getApplicationContext(),
						myTextViewOrderSignInInformation.getText().toString(), Toast.LENGTH_LONG).show();
				
				exitFromSignInScreen(true);
				
		     }
			myStopBack =  false;
		}
	}
	
	
	/**
	 * Connects with the chosen FTP details, moves into the FTP folder and then into a subfolder
	 * named after the sign-in user, then uploads the zip followed by the ".complete" file. It
	 * returns 30 on success or the code of the first failed step (11 to 18), disconnecting before
	 * returning once connected.
	 */
	private int uploadZip(){

       String outStr = "";

	   CkFtp2 ftp = new CkFtp2();

	  
	   boolean success;

	   success = ftp.UnlockComponent("CHILKAT_FTP_UNLOCK_CODE");
	   if (success == false) {
	    outStr += ftp.lastErrorText() + "\n";
	    return 11;
	  }

	  ftp.put_Hostname(myCurrentFtpDetail.getIPAddress());
	  // The port is parsed as an integer, so a non-numeric value throws out of this method into
	  // the task's catch.
	  ftp.put_Port(Integer.parseInt(myCurrentFtpDetail.getPortNumber()));
	  ftp.put_Username(myCurrentFtpDetail.getUserName());
	  ftp.put_Password(myCurrentFtpDetail.getPassword());
	  

	  // Connect and login to the FTP server.
	  success = ftp.Connect();
	  if( success == false)
	  {
	    outStr += ftp.lastErrorText() + "\n";
	    return 12;
	  }

	  // change into the ftp folder, creating it if needed
	  String ftpFolderName = myCurrentFtpDetail.getFolderName();
	  // Each folder is first entered; it is created only if entering fails, then entered again. An
	  // empty folder name keeps the login directory, and the user folder ends up nested inside the
	  // FTP folder.
	  if(ftpFolderName != null && !ftpFolderName.isEmpty()){
			  success = ftp.ChangeRemoteDir(ftpFolderName);
			  if(!success){
			  success = ftp.CreateRemoteDir(ftpFolderName);
			  if(!success){
			    outStr += ftp.lastErrorText() + "\n";
			    ftp.Disconnect();
			    return 13;
			  }
			  success = ftp.ChangeRemoteDir(ftpFolderName);
				  if (success == false){
				    outStr += ftp.lastErrorText() + "\n";
				    ftp.Disconnect();
				    return 14;
				  }
			}
	  	}

	 	// change into the user's folder, creating it if needed
	 	if(!myOrderSignInUserName.isEmpty()){
			success = ftp.ChangeRemoteDir(myOrderSignInUserName);

			if(!success){
				success = ftp.CreateRemoteDir(myOrderSignInUserName);

				if(!success){
					outStr += ftp.lastErrorText() + "\n";
					ftp.Disconnect();
					return 15;
				}
				success = ftp.ChangeRemoteDir(myOrderSignInUserName);
				
				if (success == false){
					outStr += ftp.lastErrorText() + "\n";
					ftp.Disconnect();
	    			return 16;
				}
			}
		}
	    // Sets the library's restart flag for the next PutFile, which is the zip upload.
	    ftp.put_RestartNext(true);
	    
	   
		File newZipFile = new File(myNewZipNameforUpload);
	    String remoteFilename = newZipFile.getName();
	     success = ftp.PutFile(myNewZipNameforUpload,remoteFilename);
	     
	   
	     
	     // A cancel during the zip transfer is reported as a failed zip upload, so the ".complete"
	     // file is never sent.
	     if(myTaskUpload.isCancelled())
	    		 success =  false;
	     
	     
	   
	     if(success == false){
	    	outStr += ftp.lastErrorText() + "\n";

	       ftp.Disconnect();
	       return 17;
	     }
	
	     // The ".complete" file goes up only after the zip succeeded, under its bare name, so it
	     // never reaches the server ahead of its zip.
	     success = ftp.PutFile(comUtils.myDestZipPath + "/" + myOrderJsonFileNameforUpload , myOrderJsonFileNameforUpload);

	     if(success == false){
	      outStr += ftp.lastErrorText() + "\n";
	      ftp.Disconnect();
	      return 18;
	    }
	    ftp.Disconnect();

	     outStr += remoteFilename + " File Uploaded!" + "\n";
	     
	     return 30;


	  }
	
	
	/**
	 * Deletes the working files, empty names after startUpload, and hides the spinner. When
	 * theFirstScreen is true it also deletes the saved order collection file and the thumbnails,
	 * then offers a dialog that returns to the main screen; when false, the activity is left as it
	 * is.
	 */
	private void exitFromSignInScreen(boolean theFirstScreen){

		deleteZipAndJsonFiles(myNewZipName,myOrderJsonFileName);
		
		
		myProgressBarOrderSignIn.setVisibility(View.GONE);
		if(theFirstScreen)
		{
			
			File photoPrintJsonOldFile = new File(comUtils.myPhotoPrintsPath + "/"+myCategoryTextId+"OrderColJson.txt");
			CommonUtils.DeleteRecursiveFolder(photoPrintJsonOldFile, true, true);

			
			File photoPrintJsonFile = new File(comUtils.myPhotoPrintsPath + "/"+myCategoryTextId+"OrderColJson.txt");
			
			CommonUtils.DeleteRecursiveFolder(photoPrintJsonFile, true, true);
			
			File thumbFolderPath = new File(comUtils.myThumbFullPath);
			
			CommonUtils.DeleteRecursiveFolder(thumbFolderPath, false, false);
			Intent data;
			// NewStudioMode is checked first, so it wins when both studio flags are set.
			if (CommonUtils.NewStudioMode){
				data = new Intent(this, NewStudioModeMainActivity.class);
			} else if (CommonUtils.StudioMode){
				data = new Intent(this, MainActivityStudio.class);
			} else {
				data = new Intent(this, StandardMainActivity.class);
			}
			
			data.putExtra("jumpToNextActivity", "1");
			// CLEAR_TOP with SINGLE_TOP clears the activities above an existing main screen and
			// hands it this intent, with "jumpToNextActivity" set to "1".
			data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			exitToStartWithAlertDialog(this,myTextViewOrderSignInInformation.getText().toString(), "Order",data);
		}
	}
	
	/**
	 * The dialog cannot be dismissed; only OK starts the given intent and finishes theContext,
	 * which therefore has to be an Activity.
	 */
	private void exitToStartWithAlertDialog(final Context theContext, String theMessage, String theTitle,final Intent data) {
		new AlertDialog.Builder(PaymentWebviewActivity.this)
		.setTitle(theTitle)
		.setMessage(theMessage)
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				startActivity(data);
				((Activity) theContext).finish();
			}
		}).setCancelable(false).create().show();
	}
	
	
	
	
	/**
	 * 
	 * Class to get values from the webviewapp interface
	 */
	private class PVWebAppInterface {
		Activity myActivity;
		PVWebAppInterface(Activity theActivity){
			myActivity = theActivity;
		}
		
		@JavascriptInterface
		public void getValues( String theErrorCode, String theErrorText, String theHdValue, String theDeliveryCharges, String theHomeAddress, String theTransactionId){
			// only the lab's payment complete page reports the outcome of the payment
			if(!myPaymentCompletePage)
				return;
			// All six values are stored, but only the transaction id is carried further, into
			// preUpload.
			myErrorCode = theErrorCode;
			myErrorText = theErrorText;
			myHdValue = theHdValue;
			myDelivaryCharges = theDeliveryCharges;
			myHomeAddress = theHomeAddress;
			myTransactionId = theTransactionId;
			// "1", compared without case, means the payment was accepted; any other code builds
			// the 1703 message, which paymentCancelled then shows instead of its default.
			if(myErrorCode.equalsIgnoreCase("1")){
				paymentAccepted(myTransactionId);
			}else {
				myErrorMessage = String.format("1703 : There was a transaction error while processing the payment. Please contact support.\n(code:%s. %s)", myErrorCode,myErrorText);
				// the bridge is called on the WebView's own thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						paymentCancelled(myActivity,true);
					}
				});
			}
		}	
	}
	
	
	/**
	 * Opens the payment start page in the WebView with JavaScript on, no cache and a registered
	 * bridge. The order's lab number, total price and currency are hex-encoded and appended as O,
	 * A and C parameters with a leading "&", so they join a query string the start URL already
	 * carries.
	 */
	void callWebView(){
		webViewPayment.clearCache(true);
		webViewPayment.clearHistory();
		webViewPayment.clearFormData();
		// Enable Javascript
		WebSettings webSettings = webViewPayment.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(true);
		//Add Interface Instance for Java commands
		
		
		PVWebAppInterface dgJavaScriptInterface = new PVWebAppInterface(this);
		
		// The bridge name comes from the device id with hyphens removed and lower-cased, then
		// wrapped: "AB-12" would give "Dgab12Web".
		String interfaceName = CommonUtils.QuuId.replaceAll("-", "").toLowerCase();
		myWebInterfaceName = String.format("Dg%sWeb", interfaceName);
		webViewPayment.addJavascriptInterface(dgJavaScriptInterface, myWebInterfaceName);
		
		
		new Date();
		String format = "yyMMddhhmmss";

		new SimpleDateFormat(format, Locale.US);
		String hexLabOrderNo= CommonUtils.stringToHexString(CommonUtils.getStringFromJson(datajsonobject, "LabOrderNumber", ""));
		String hexTotalOrderPrice= CommonUtils.stringToHexString(CommonUtils.getStringFromJson(datajsonobject, "TotalOrderPrice", ""));
		String hexCurrencyCode = CommonUtils.stringToHexString(myCurrencyCode);
		String parameters =  "&O="+hexLabOrderNo+"&A="+hexTotalOrderPrice+"&C="+hexCurrencyCode;

		String url = myCurrentWebviewContent.getPaymentStartUrl()+parameters;
		
		
		webViewPayment.loadUrl(url);
		// Force links to be opened inside WebView (and not in Default Browser)
		final Activity activity = this;
		webViewPayment.setWebViewClient(new WebViewClient() {
		   @Override
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
		       // Returning false lets every link and redirect load inside the WebView.
		       return false;
		   }
		   @Override
		   public void onPageStarted(WebView view, String url, Bitmap favicon) {
			   // Cleared at each page start so the bridge ignores calls made by any page before
			   // the complete page.
			   myPaymentCompletePage = false;
			   super.onPageStarted(view, url, favicon);
		   }
		   @Override
		   public void onPageFinished(WebView view, String url) {
			   // A prefix match against the complete URL, so query parameters on the complete page
			   // still match.
			   myPaymentCompletePage = url.startsWith(myCurrentWebviewContent.getPaymentCompleteUrl());
			   if (myPaymentCompletePage) {
				   // The injected script reads the value of six page elements whose ids come from
				   // WebviewContent and passes them, in that order, to getValues through the
				   // registered name.
				   String readValuesScript = String.format("%s%s%s%s%s%s%s%s%s","javascript:(function(){","var errorCode = document.getElementById('"+myCurrentWebviewContent.getErrorCode()+"').value;","var errorText = document.getElementById('"+myCurrentWebviewContent.getErrorText()+"').value;","var hdValue = document.getElementById('"+myCurrentWebviewContent.gethdValue()+"').value;","var DeliveryCharges = document.getElementById('"+myCurrentWebviewContent.getDelivaryCharges()+"').value;","var HomeAddress = document.getElementById('"+myCurrentWebviewContent.getHomeAddress()+"').value;","var TransactionId = document.getElementById('"+myCurrentWebviewContent.getTransactionId()+"').value;",myWebInterfaceName+".getValues(errorCode,errorText,hdValue,DeliveryCharges,HomeAddress,TransactionId);","})()");
				   webViewPayment.loadUrl(readValuesScript);
			   }
		       super.onPageFinished(view, url);
		   }
		   
		   @Override
		   public void onReceivedError(WebView view, int errorCode,
		           String description, String failingUrl) {
		       Toast.makeText(activity, "Error! " + description, Toast.LENGTH_SHORT).show();
		       super.onReceivedError(view, errorCode, description, failingUrl);
		   }
		});

		 webViewPayment.setWebChromeClient(new WebChromeClient() {
		       public void onProgressChanged(WebView view, int progress) {
		          // WebView progress runs from 0 to 100 while the window bar runs from 0 to 10000,
		          // so 45 becomes 4500.
		          activity.setProgress(progress * 100);
		       }
		 });

		
	}

	
	
	/**
	 * Hands the current files to the upload task. The working names are blanked so later cleanup
	 * through them deletes nothing, and the sequence is advanced so the next order gets a new
	 * number even if this upload fails. The success flag is then reset before the task starts.
	 */
	private void startUpload(){
	
		myNewZipNameforUpload = myNewZipName;
		myOrderJsonFileNameforUpload = myOrderJsonFileName;

		
		myNewZipName = "";
		myOrderJsonFileName = "";
		
		comUtils.increamentSequenceValue(this);
		
		
		
		myOrderSuccess = false;
		myTaskUpload = new LongRunningUpload(this);
		myTaskUpload.execute();
	}

/**
 * Builds a string of theTotalLength characters drawn from digits and lower-case letters; a length
 * of zero or less gives "".
 */
String generateRandomString(int theTotalLength){
			
			String returnString = "";
			Random random = new Random();
			if(theTotalLength >0){
				

				for (int i = 0 ; i < theTotalLength; i++) {
					// pick only digits and lower case letters
					int intChar = random.nextInt()%126;
					while ((intChar < 48 || intChar > 57)&&(intChar < 97 || intChar >122)) {
						intChar =  random.nextInt()%126;
						
					}

					char character = (char) intChar; 
									
					returnString += character; 				
				}

			}
			return returnString;
		}
	

	
}

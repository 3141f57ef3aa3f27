/*
 * Resumes a saved order. It signs the user in, uploads the order's zip and JSON files by FTP, and
 * then notifies a web service. onCreate reads the order's ".complete" JSON from
 * comUtils.myDestZipPath, shows the delivery address, and fills in credentials loaded from a
 * private Properties XML file. Sign-in runs through LongRunningSignInIO. On success it picks a
 * store from the order's StoreList, chooses store or admin FTP details, rewrites the order JSON
 * and starts LongRunningUpload. After a successful upload, that task deletes the local files,
 * records the order status and starts intimationForUploadSuccess, whose completion finishes the
 * activity. Background tasks and UI callbacks share the activity's fields, with myStopBack
 * blocking the back key while work is in flight.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.chilkatsoft.CkFtp2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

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

public class PendingOrderSignInActivity extends Activity {


	/**
	 * Arrives as a serializable intent extra and supplies the local folder paths (myDestZipPath,
	 * myOrderTempFolderPath) plus the order-status helper classes used after upload.
	 */
	private CommonUtils comUtils;
	/**
	 * Both are filled from the "Head" object of the sign-in response; serviceErrorCode "1" means
	 * success.
	 */
	private String serviceErrorText = null;
	private String serviceErrorCode = null;
	/**
	 * Holds the typed credentials when sign-in starts and is replaced by the server's
	 * "UserDetails" after a successful response.
	 */
	private UserDetail currentUserDetail = null;
	/**
	 * Chosen in the sign-in task's onPostExecute and read by uploadZip, so it must be set before
	 * LongRunningUpload starts.
	 */
	private FtpDetail currentFtpDetail = null;
	/**
	 * Full local path, myDestZipPath + "/" + order number + ".zip"; only its base name is used on
	 * the server.
	 */
	private String myNewZipNameforUpload = null;
	/**
	 * A bare file name, order number + ".complete"; callers prepend myDestZipPath when reading or
	 * writing it, and the FTP upload uses it unchanged as the remote name.
	 */
	private String myOrderJsonFileNameforUpload = null;
	/**
	 * datajsonobject is passed in, forwarded to the new-user and forgot-password screens, and
	 * replaced by what they return. jsonPending is the saved order, which sign-in enriches and
	 * writes back to disk before upload.
	 */
	private JSONObject datajsonobject, jsonPending;
	/**
	 * Taken from the order's TotalOrderPrice (default "0.00"); onCreate refuses to continue unless
	 * it parses to a float above zero.
	 */
	private String myCurrentOrderAmount = null;

	private String myPendingOrderNumber = "";
	private String myCurrentOrderDate = "";
	private LinearLayout myHorizontalLayoutPendingOrderSignInLinks;
	private RelativeLayout myRelativeLayoutPendingOrderSignInHeader,
			myRelativeLayoutImageContainer;
	private JSONObject myStoreJson = null;
	/**
	 * Written on the upload worker thread when uploadZip returns 20 and read in onPostExecute; the
	 * sign-in task resets it to false before each upload attempt.
	 */
	private boolean myOrderSuccess = false;
	/**
	 * Always a one-element array; element 0 is the typed credentials, which the request builder
	 * and the response handler both read back.
	 */
	UserDetail[] userDetailObjArray;
	/**
	 * True while sign-in or upload is running, which makes onBackPressed ignore the back key; each
	 * failure path sets it back to false.
	 */
	private boolean myStopBack = false;
	String myPendingStoreNameForUpload = "";
	/**
	 * Filled by the sign-in handler: the order's preferred store if it appears in StoreList,
	 * otherwise the default lab store.
	 */
	Store myDefaultStoreObject = null;

	private ProgressBar myProgressBarPendingOrderSignIn;
	private ScrollView myScrollViewPendingOrderSignIn;
	private TextView myTextViewPendingOrderSignInInformation,
			myTextViewPendingOrderSignInDeliveryAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending_order_sign_in);
		Bundle bundle = getIntent().getExtras();
		// The caller must supply the "datajsonobjectString" extra; a parse failure shows error
		// 1920 and stops setup at this point.
		String datajsonobjectString = bundle.getString("datajsonobjectString");
		try {
			datajsonobject = new JSONObject(datajsonobjectString);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(PendingOrderSignInActivity.this,
					"1920 - Error : The Product JSON Object creation error. Could not continue.",
					Toast.LENGTH_LONG).show();
			return;
		}

		CommonUtils.setLandscapeViewValue(PendingOrderSignInActivity.this);
		comUtils = (CommonUtils) bundle
				.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
		// The order number keys both local file names below and is shown in the order-number
		// field.
		myPendingOrderNumber = bundle.getString("PendingOrderNumber");

		((TextView) findViewById(R.id.textViewPendingOrderSignInOrderNumber))
				.setText(myPendingOrderNumber);
		// For example, myDestZipPath "/data/orders" and order "A12" give "/data/orders/A12.zip"
		// and the JSON name "A12.complete".
		myNewZipNameforUpload = comUtils.myDestZipPath + "/"
				+ myPendingOrderNumber + ".zip";
		myOrderJsonFileNameforUpload = myPendingOrderNumber + ".complete";

		// Loads the order saved earlier; if it does not parse, error 1901 is shown and the
		// activity closes.
		String jsonString = CommonUtils.readFile(comUtils.myDestZipPath + "/"
				+ myOrderJsonFileNameforUpload);

		try {
			jsonPending = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(
					PendingOrderSignInActivity.this,
					"1901 - Error : The Pending Order JSON Object creation error in Pending Order Sign-in. Could not continue.",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		String orderTitle = "Pending\nOrder";
		// Stored in datajsonobject as well, so the title travels with the object to the child
		// screens.
		CommonUtils.putStringToJson(datajsonobject, "OrderTitle", orderTitle);

		TextView myTitleTextView = findViewById(R.id.textViewPendingOrderSignInHeader);
		myTitleTextView.setText(orderTitle);

		myProgressBarPendingOrderSignIn = findViewById(R.id.progressBarPendingOrderSignIn);

		myTextViewPendingOrderSignInInformation = findViewById(R.id.textViewPendingOrderSignInInformation);
		myTextViewPendingOrderSignInDeliveryAddress = findViewById(R.id.textViewPendingOrderSignInDeliveryAddress);

		myScrollViewPendingOrderSignIn = findViewById(R.id.scrollViewPendingOrderSignIn);

		myRelativeLayoutImageContainer = findViewById(R.id.relativeLayoutImageContainer);
		myRelativeLayoutPendingOrderSignInHeader = findViewById(R.id.RelativeLayoutPendingOrderSignInHeader);
		myHorizontalLayoutPendingOrderSignInLinks = findViewById(R.id.HorizontalLayoutPendingOrderSignInLinks);

		ViewGroup.LayoutParams frameLayoutParams = myHorizontalLayoutPendingOrderSignInLinks
				.getLayoutParams();
		// The bottom link bar takes its height from the shared CommonUtils value, so it matches
		// the other screens.
		frameLayoutParams.height = CommonUtils.cuBottomViewHeight;
		myHorizontalLayoutPendingOrderSignInLinks
				.setLayoutParams(frameLayoutParams);

		// Must exist before getUserNamePassword, which loads the preference file into it.
		myPrefernceProperties = new Properties();
		getUserNamePassword();

		((EditText) findViewById(R.id.editTextPendingOrderSignInUserName))
				.setText(myUserName);
		((EditText) findViewById(R.id.editTextPendingOrderSignInPassword))
				.setText(myPassword);

		CommonUtils.getStringFromJson(
				datajsonobject, "MyPendingOrderTitle", "My Pending\nOrders");
		String myDeliveryAddress = "";
		// If "ShippingDetails" is missing, the JSONException is only logged and the address view
		// stays empty.
		try {
			JSONObject shipping = jsonPending
					.getJSONObject("ShippingDetails");
			// Built as HTML so Html.fromHtml can render the name in bold, larger text followed by
			// address, city and pin code lines.
			myDeliveryAddress = "Order to be delivered to <br><b><big>"
					+ CommonUtils.getStringFromJson(shipping, "Name", "")
					+ "</big></b><br></br>"
					+ CommonUtils.getStringFromJson(shipping, "Address", "")
					+ "<br></br>"
					+ CommonUtils.getStringFromJson(shipping, "City", "")
					+ " - "
					+ CommonUtils.getStringFromJson(shipping, "PinCode", "")
					+ "<br></br>";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		myTextViewPendingOrderSignInDeliveryAddress.setText(Html
				.fromHtml(myDeliveryAddress));

		final Button buttonPendingOrderSignInBack = findViewById(R.id.buttonPendingOrderSignInBack);
		buttonPendingOrderSignInBack.setText(getResources().getString(
				R.string.commontuils_back_title));
		buttonPendingOrderSignInBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TextView textViewNewUser = findViewById(R.id.textViewPendingOrderSignInNewUser);
		textViewNewUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(PendingOrderSignInActivity.this,
						NewUserActivity.class);
				i.putExtra("datajsonobjectString", datajsonobject.toString());
				i.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
				// The request codes 200 and 201 are not distinguished; onActivityResult treats
				// both results the same way.
				startActivityForResult(i, 200);
			}
		});

		TextView textViewForgotPassword = findViewById(R.id.textViewPendingOrderSignInForgotPassword);
		textViewForgotPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(PendingOrderSignInActivity.this,
						ForgotPassword.class);
				i.putExtra("datajsonobjectString", datajsonobject.toString());
				i.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
				startActivityForResult(i, 201);
			}
		});

		Button buttonPendingOrderSignInDone = findViewById(R.id.buttonPendingOrderSignInDone);
		buttonPendingOrderSignInDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The Done button and the sign-in text both run the same sign-in flow.
				signInClicked();
			}
		});

		findViewById(R.id.textViewOrderSignIn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						signInClicked();
					}
				});

		final ImageView imageViewRememberMe = findViewById(R.id.imageViewOrderSignInRememberMe);
		findViewById(R.id.relativeLayoutRememberMe).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Flips the remember-me state that sign-in reads to decide whether the
						// password is saved; it starts as true, matching the "on" image.
						if (myIsPendingOrderSignInRememberMe) {
							imageViewRememberMe
									.setImageResource(R.drawable.selection_off);
							myIsPendingOrderSignInRememberMe = false;
						} else {
							imageViewRememberMe
									.setImageResource(R.drawable.selection_on);
							myIsPendingOrderSignInRememberMe = true;
						}
					}
				});

		myCurrentOrderDate = CommonUtils.getStringFromJson(jsonPending,
				"OrderDate", "");
		myCurrentOrderAmount = CommonUtils.getStringFromJson(jsonPending,
				"TotalOrderPrice", "0.00");

		// The amount string must parse as a float; for example "0.00" or "-5" shows error 1921 and
		// closes the screen before any layout work.
		if (Float.valueOf(myCurrentOrderAmount).floatValue() <= 0) {
			String ErrorText = "1921 - Error : The Total amount of product order could not be 0. Could not continue.";
			Toast.makeText(PendingOrderSignInActivity.this, ErrorText,
					Toast.LENGTH_LONG).show();
			myTextViewPendingOrderSignInInformation.setText(ErrorText);
			finish();
			return;
		} else {
			// Recording the current orientation first lets setOrientation choose between the
			// portrait and side-by-side layouts.
			CommonUtils.Orientation = getResources().getConfiguration().orientation;
			setOrientation();
		}
	}

	/**
	 * Rearranges the form and image at run time. In portrait, the scroll view sits above the link
	 * bar and the image container fills the space between header and form. In landscape mode, each
	 * takes half the screen width: with widthPixels 1280, both are 640 wide, the form on the right
	 * and the image on the left. Otherwise the activity is forced into portrait.
	 */
	private void setOrientation() {

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int widthPixels = displayMetrics.widthPixels;
		RelativeLayout.LayoutParams params = null;

		if (CommonUtils.Orientation == Configuration.ORIENTATION_PORTRAIT) {
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ABOVE,
					myHorizontalLayoutPendingOrderSignInLinks.getId());
			myScrollViewPendingOrderSignIn.setLayoutParams(params);

			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW,
					myRelativeLayoutPendingOrderSignInHeader.getId());
			params.addRule(RelativeLayout.ABOVE,
					myScrollViewPendingOrderSignIn.getId());
			myRelativeLayoutImageContainer.setLayoutParams(params);

		} else if (CommonUtils.MyIsLandscapeMode) {
			params = new RelativeLayout.LayoutParams(widthPixels / 2,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.BELOW,
					myRelativeLayoutPendingOrderSignInHeader.getId());
			params.addRule(RelativeLayout.ABOVE,
					myHorizontalLayoutPendingOrderSignInLinks.getId());
			myScrollViewPendingOrderSignIn.setLayoutParams(params);

			params = new RelativeLayout.LayoutParams(widthPixels / 2,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.BELOW,
					myRelativeLayoutPendingOrderSignInHeader.getId());
			params.addRule(RelativeLayout.ABOVE,
					myHorizontalLayoutPendingOrderSignInLinks.getId());
			myRelativeLayoutImageContainer.setLayoutParams(params);

		} else {
			// Neither layout applies here, so the screen is locked to portrait instead of being
			// laid out for landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Validates the typed credentials, locks the UI and starts LongRunningSignInIO. The back key
	 * is blocked first and unblocked again on each validation failure, so a rejected input leaves
	 * the screen usable.
	 */
	private void signInClicked() {

		myStopBack = true;
		myPendingOrderSignInUserName = ((EditText) findViewById(R.id.editTextPendingOrderSignInUserName))
				.getText().toString();
		myPendingOrderSignInPassword = ((EditText) findViewById(R.id.editTextPendingOrderSignInPassword))
				.getText().toString();

		// Emptiness is checked before email format, so a blank username reports 1907 rather than
		// 1905.
		if (myPendingOrderSignInUserName.isEmpty()
				|| myPendingOrderSignInPassword.isEmpty()) {
			String ErrorText = "1907 - Error : The Username(Email) and Password should not be empty.";
			Toast.makeText(PendingOrderSignInActivity.this, ErrorText,
					Toast.LENGTH_LONG).show();
			myTextViewPendingOrderSignInInformation.setText(ErrorText);
			myStopBack = false;
			return;
		}

		if (!CommonUtils.ValidEmail(myPendingOrderSignInUserName)) {
			String ErrorText = "1905 - Error : The Username(Email) is not valid.";
			Toast.makeText(PendingOrderSignInActivity.this, ErrorText,
					Toast.LENGTH_LONG).show();
			myTextViewPendingOrderSignInInformation.setText(ErrorText);
			myStopBack = false;
			return;
		}

		RelativeLayout RelativeLayoutMainPendingOrderSignIn = findViewById(R.id.RelativeLayoutMainPendingOrderSignIn);
		// The controls stay disabled until the sign-in or upload task re-enables them on failure;
		// on success the activity finishes instead.
		CommonUtils.disableEnableControls(false,
				RelativeLayoutMainPendingOrderSignIn);
		myProgressBarPendingOrderSignIn.setVisibility(View.VISIBLE);

		myTextViewPendingOrderSignInInformation
				.setText("Please wait, querying from server...");

		// The task takes the array as its parameter, but the request body is built from
		// userDetailObjArray[0], so the field must be set before execute.
		userDetailObjArray = new UserDetail[1];
		currentUserDetail = new UserDetail(myPendingOrderSignInUserName,
				myPendingOrderSignInPassword);
		userDetailObjArray[0] = currentUserDetail;

		new LongRunningSignInIO(PendingOrderSignInActivity.this)
				.execute(userDetailObjArray);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pending_order_sign_in, menu);
		// Returning false keeps the inflated menu from being shown.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Updating the shared orientation before re-running setOrientation makes the layout follow
		// the new configuration.
		CommonUtils.Orientation = newConfig.orientation;
		setOrientation();
	}

	@Override
	public void onBackPressed() {
		// While myStopBack is true, the back key does nothing, so the activity cannot be left
		// mid-request.
		if (!myStopBack)
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Both child screens land here. If the returned object carries a non-empty "UserName",
		// that name is filled in and the password cleared; otherwise the saved username is
		// restored.
		if (data != null) {
			String datajsonobjectString = data
					.getStringExtra("datajsonobjectString");
			try {
				datajsonobject = new JSONObject(datajsonobjectString);
				// The fallback is the last typed username, which is still null before any sign-in
				// attempt; hence the null check below.
				myPendingOrderSignInUserName = CommonUtils.getStringFromJson(
						datajsonobject, "UserName", myPendingOrderSignInUserName);
				if (myPendingOrderSignInUserName != null
						&& !myPendingOrderSignInUserName.isEmpty()) {
					((EditText) findViewById(R.id.editTextPendingOrderSignInUserName))
							.setText(myPendingOrderSignInUserName);
					((EditText) findViewById(R.id.editTextPendingOrderSignInPassword))
							.setText("");
				} else
					((EditText) findViewById(R.id.editTextPendingOrderSignInUserName))
							.setText(myUserName);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The first four come from the preference file; the two myPendingOrderSignIn* values are read
	 * from the text fields when sign-in is pressed.
	 */
	private String myUserName, myUserProfileName, myUserMobile,
			myPassword, myPendingOrderSignInUserName,
			myPendingOrderSignInPassword;
	private boolean myIsPendingOrderSignInRememberMe = true;
	File myFilePreference;
	Properties myPrefernceProperties;

	/**
	 * Loads saved credentials from "MobileXpressPreferences.xml" in private app storage; any key
	 * absent from the file reads as an empty string.
	 */
	private void getUserNamePassword() {
		myFilePreference = this.getApplicationContext().getFileStreamPath(
				"MobileXpressPreferences.xml");
		if (myFilePreference.exists()) {
			try {
				FileInputStream fis = new FileInputStream(myFilePreference);
				myPrefernceProperties.loadFromXML(fis);
				fis.close();

				myUserName = myPrefernceProperties.getProperty("UserName", "");
				myUserProfileName = myPrefernceProperties.getProperty(
						"UserProfileName", "");
				myUserMobile = myPrefernceProperties.getProperty("UserMobile",
						"");
				myPassword = myPrefernceProperties.getProperty("Password", "");

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				myPrefernceProperties.put("UserName", myUserName);
				myPrefernceProperties.put("UserProfileName", myUserProfileName);
				myPrefernceProperties.put("UserMobile", myUserMobile);
				myPrefernceProperties.put("Password", myPassword);

				FileOutputStream fos = this.getApplicationContext()
						.openFileOutput("MobileXpressPreferences.xml",
								Context.MODE_PRIVATE);
				myPrefernceProperties.storeToXML(fos,
						"Preferences", "UTF-8");
				fos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Overwrites the preference file with all four fields after a successful sign-in; an empty
	 * password is stored when remember-me is off, and any write error is silently dropped.
	 */
	private void setUsernamePassword() {
		try {
			myPrefernceProperties.put("UserName", myUserName);
			myPrefernceProperties.put("UserProfileName", myUserProfileName);
			myPrefernceProperties.put("UserMobile", myUserMobile);
			myPrefernceProperties.put("Password", myPassword);

			FileOutputStream fos = this.getApplicationContext().openFileOutput(
					"MobileXpressPreferences.xml", Context.MODE_PRIVATE);
			myPrefernceProperties.storeToXML(fos,
					"Preferences", "UTF-8");
			fos.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs on the upload worker thread and reports its outcome as a code that
	 * publishProgressValues turns into text. The codes are 11 for unlock, 12 for connect, 13 and
	 * 14 for the FTP folder, 15 and 16 for the user folder, 17 and 18 for the two uploads, and 20
	 * for success. Each failure logs the library's last error and, after a connection exists,
	 * disconnects first.
	 */
	private int uploadZip() {
		int result = 0;
		String outStr = "";

		CkFtp2 ftp = new CkFtp2();
		// The library must be unlocked before any FTP call; failure returns 11 without connecting.
		boolean success = ftp.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");
		if (success == false) {
			outStr += ftp.lastErrorText() + "\n";
			Log.d("OrderSignIn-upload", outStr);
			result = 11;
			return result;
		}

		ftp.put_Hostname(currentFtpDetail.getIPAddress());
		// A non-numeric port makes parseInt throw; the caller's catch then publishes no code, and
		// the upload counts as failed.
		ftp.put_Port(Integer.parseInt(currentFtpDetail.getPortNumber()));
		ftp.put_Username(currentFtpDetail.getUserName());
		ftp.put_Password(currentFtpDetail.getPassword());

		success = ftp.Connect();
		if (success == false) {
			outStr += ftp.lastErrorText() + "\n";
			Log.d("OrderSignIn-upload", outStr);
			result = 12;
			return result;
		}

		// Change to the ftpFolder directory Under FTP server, if not found
		// create one as directory.
		String ftpFolder = currentFtpDetail.getFolderName();
		// Change, else create-then-change, so an existing folder is reused and a missing one is
		// made; an empty or null folder keeps the login directory.
		if (ftpFolder != null && !ftpFolder.isEmpty()) {
			success = ftp.ChangeRemoteDir(ftpFolder);
			if (success == false) {
				success = ftp.CreateRemoteDir(ftpFolder);
				if (!success) {
					outStr += ftp.lastErrorText() + "\n";
					ftp.Disconnect();
					Log.d("OrderSignIn-upload", outStr);
					result = 13;
					return result;
				}
				success = ftp.ChangeRemoteDir(ftpFolder);
				if (!success) {
					outStr += ftp.lastErrorText() + "\n";
					ftp.Disconnect();
					Log.d("OrderSignIn-upload", outStr);
					result = 14;
					return result;
				}
			}
		}

		// Change to the myPendingOrderSignInUserName directory Under FTP
		// folder, if not found
		// create one as directory.
		if (!myPendingOrderSignInUserName.isEmpty()) {
			// The user's email becomes a subfolder under the FTP folder, so each user's orders
			// land in their own directory.
			success = ftp.ChangeRemoteDir(myPendingOrderSignInUserName);
			if (success == false) {
				success = ftp.CreateRemoteDir(myPendingOrderSignInUserName);
				if (!success) {
					outStr += ftp.lastErrorText() + "\n";
					ftp.Disconnect();
					Log.d("OrderSignIn-upload", outStr);
					result = 15;
					return result;
				}
				success = ftp.ChangeRemoteDir(myPendingOrderSignInUserName);
				if (!success) {
					outStr += ftp.lastErrorText() + "\n";
					ftp.Disconnect();
					Log.d("OrderSignIn-upload", outStr);
					result = 16;
					return result;
				}
			}
		}

		// Upload the new zip created...
		ftp.put_RestartNext(true);
		// Asks the library to resume the next transfer rather than restart it if a partial copy
		// exists; the zip is sent under its base name, for example "A12.zip".
		File newFile = new File(myNewZipNameforUpload);
		String newRemoteFilename = newFile.getName();
		success = ftp.PutFile(myNewZipNameforUpload, newRemoteFilename);
		if (!success) {
			outStr += ftp.lastErrorText() + "\n";
			ftp.Disconnect();
			Log.d("OrderSignIn-upload", outStr);
			result = 17;
			return result;
		}

		// The JSON goes up second, so the ".complete" file reaches the server only after the zip
		// upload succeeded.
		success = ftp.PutFile(comUtils.myDestZipPath + "/"
				+ myOrderJsonFileNameforUpload, myOrderJsonFileNameforUpload);
		if (!success) {
			outStr += ftp.lastErrorText() + "\n";
			ftp.Disconnect();
			Log.d("OrderSignIn-upload", outStr);
			result = 18;
			return result;
		} else {
			ftp.Disconnect();
			outStr += newRemoteFilename + " File Uploaded!\n";
			Log.d("OrderSignIn-upload", outStr);
			result = 20;
		}
		return result;
	}

	/**
	 * Runs uploadZip off the UI thread, shows the resulting code's message, then either finalises
	 * a successful order or re-enables the form for a retry.
	 */
	private class LongRunningUpload extends AsyncTask<Void, Integer, Void> {
		/**
		 * Used to parse the order's OrderDate string; the pattern must match how that date was
		 * written into the order JSON.
		 */
		private SimpleDateFormat formatter = new SimpleDateFormat(
				"yy-MM-dd-HH:mm:ss", Locale.US);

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

			try {
				// Only code 20 sets myOrderSuccess. Any exception skips publishProgress, leaving
				// the flag false, so onPostExecute takes the retry path.
				int result = uploadZip();
				if (result == 20)
					myOrderSuccess = true;
				publishProgress(result);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(final Integer... progressValues) {
			super.onProgressUpdate(progressValues);
			publishProgressValues(progressValues[0]);
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);

			// On success the local zip, the JSON and the temp folder are removed first, so a later
			// attempt cannot resend this order.
			if (myOrderSuccess) {
				deleteZipAndJsonFiles(myNewZipNameforUpload,
						myOrderJsonFileNameforUpload);
				CommonUtils.DeleteRecursiveFolder(new File(
						comUtils.myOrderTempFolderPath), false, true);

				CommonUtils.OrderItemforStatus os = comUtils.new OrderItemforStatus();
				os.OrderId = myPendingOrderNumber;
				os.LabOrderNumber = CommonUtils.getStringFromJson(jsonPending,
						"LabOrderNumber", "");

				// Stays null if OrderDate does not match the formatter pattern; the status entry
				// is still saved.
				os.OrderDate = null;
				try {
					os.OrderDate = formatter.parse(myCurrentOrderDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				os.LastStatusCode = "";
				os.LastStatusDate = null;
				os.TotalCopies = CommonUtils.getStringFromJson(jsonPending,
						"TotalCopies", "0");
				os.TotalOrderPrice = myCurrentOrderAmount;
				os.ProcessingFees = CommonUtils.getStringFromJson(jsonPending,
						"ProcessingFees", "");
				os.DeliveryCharge = CommonUtils.getStringFromJson(jsonPending,
						"DeliveryCharge", "");
				os.Store = comUtils.new OrderItemStoreStatus();
				try {
					// Reads the "Store" object that the sign-in handler wrote into jsonPending
					// just before this upload; if it is absent, the status keeps an empty store
					// record.
					myStoreJson = jsonPending.getJSONObject("Store");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (myStoreJson != null) {
					os.Store.StoreName = CommonUtils.getStringFromJson(
							myStoreJson, "StoreName", "");
					os.Store.StoreId = CommonUtils.getStringFromJson(
							myStoreJson, "StoreId", "");
					os.Store.City = CommonUtils.getStringFromJson(myStoreJson,
							"StoreCity", "");
					os.Store.State = CommonUtils.getStringFromJson(myStoreJson,
							"StoreStateId", "");
					os.Store.StoreAddress = CommonUtils.getStringFromJson(
							myStoreJson, "StoreAddress", "");
					os.Store.Telephone = CommonUtils.getStringFromJson(
							myStoreJson, "StoreTelephone", "");
					os.Store.Uri = CommonUtils.getStringFromJson(myStoreJson,
							"StoreUri", "");
					os.Store.Zip = CommonUtils.getStringFromJson(myStoreJson,
							"StoreZip", "");
					os.Store.Country = CommonUtils.getStringFromJson(
							myStoreJson, "StoreCountryId", "");
					os.Store.BranchId = CommonUtils.getStringFromJson(
							myStoreJson, "BranchStoreId", "");
					os.Store.BranchContactPerson = CommonUtils.getStringFromJson(
							myStoreJson, "StoreContactPerson", "");
					os.Store.BranchEmail = CommonUtils.getStringFromJson(
							myStoreJson, "StoreEmail", "");
				}

				// Adds this order to the status JSON file kept by CommonUtils.
				comUtils.AddOrderStatusToJsonFile(ctx, os);

				String paymentopt = CommonUtils.getStringFromJson(jsonPending,
						"PaymentMethod", "1");
				String msg = "Order Uploaded Successfully, please pay Rs."
						+ myCurrentOrderAmount
						+ " at shop and collect your order.";
				// Only PaymentMethod "1", the default when missing, asks for payment at the shop;
				// an amount of "250.00" gives "please pay Rs.250.00 at shop".
				if (!paymentopt.equalsIgnoreCase("1"))
					msg = "Order Uploaded Successfully.";
				myTextViewPendingOrderSignInInformation.setText(msg);
				// The message is shown in the dialog, so the inline text is hidden to avoid
				// showing it twice.
				myTextViewPendingOrderSignInInformation
						.setVisibility(View.INVISIBLE);
				CommonUtils.showAlertDialog(PendingOrderSignInActivity.this,
						msg, "Order");

				// Started last; its onPostExecute closes the activity once the notification call
				// ends, whether or not it succeeded.
				new intimationForUploadSuccess(ctx).execute();

			} else {
				// upload fails, allow to retry...
				myTextViewPendingOrderSignInInformation
						.append(" 1902 - Error : Please upload the order "
								+ myPendingOrderNumber + " again.");
				// The info text already holds the failing code's message, for example 1913, so the
				// dialog shows that cause followed by the 1902 retry prompt.
				CommonUtils.showAlertDialog(
						PendingOrderSignInActivity.this,
						myTextViewPendingOrderSignInInformation.getText()
								.toString(), "Order");
				RelativeLayout RelativeLayoutMainPendingOrderSignIn = findViewById(R.id.RelativeLayoutMainPendingOrderSignIn);
				CommonUtils.disableEnableControls(true,
						RelativeLayoutMainPendingOrderSignIn);
				myProgressBarPendingOrderSignIn.setVisibility(View.GONE);
			}
			// Cleared on both paths, so back works again during the notification call or after a
			// failed upload.
			myStopBack = false;
		}
	}
	
	// LongRunningIntimation runs in background... 
	private class intimationForUploadSuccess extends AsyncTask<Void, Void, String> {
		/**
		 * Posts the hex-encoded order (from getPhotoPrintOrderDetails) to the order-notification
		 * URL and then finishes the activity in onPostExecute, whatever the outcome.
		 */
		protected Context ctx;

		public intimationForUploadSuccess(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Reads the entity in 4096-byte chunks until read returns zero or -1, decoding each chunk
		 * with the platform default charset; it is used both to measure the request body and to
		 * read the reply.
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
		protected String doInBackground(Void... params) {

			String text = null;
			try {
				Log.d("TAG", "LongRunningIntimation  In doInBackground");
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(CommonUtils.DeviceMxProBaseUrl
						+ CommonUtils.DeviceOrderIntemationUrl);

				PendingOrderSignInActivity.this.getIntent();
				JSONObject jsonDataService = getPhotoPrintOrderDetails(1);
				if (jsonDataService != null) {
					StringEntity s = new StringEntity(jsonDataService.toString());
					s.setContentEncoding("UTF-8");
					s.setContentType("application/json");
					// A StringEntity can be read repeatedly, so reading it here for logging does
					// not stop it being sent below.
					text = getASCIIContentFromEntity(s);
					// The request body carries store FTP credentials, so only its size is logged.
					Log.d("TAG", "Entity S:: " + text.length());
					httpPost.setEntity(s);
					httpPost.addHeader("accept", "application/json");

					HttpContext localContext = new BasicHttpContext();
					HttpResponse response = httpClient.execute(httpPost,
							localContext);
					HttpEntity entity = response.getEntity();
					text = getASCIIContentFromEntity(entity);
					Log.d("TAG", "LongRunningIntimation \n " + text);
				}
			} catch (Exception e) {
			}
			// Any exception is swallowed, so text is null or whatever was last assigned before the
			// failure.
			return text;
		}

		@Override
		protected void onPostExecute(final String results) {
			super.onPostExecute(results);
	
			if (results != null) {
				try {
					JSONObject json = new JSONObject(results);
					JSONObject headJsonObj = json.getJSONObject("Head");
					headJsonObj.getString("ErrorText").equalsIgnoreCase("Success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs whether or not a response arrived, closing the screen after a successful
			// upload.
			finish();
		}
	}
	// LongRunningIntimation ends here.
	 
	private void deleteZipAndJsonFiles(String theZip, String theJson) {
		// theZip is a full path, but theJson is a bare name and is resolved under myDestZipPath;
		// null or empty arguments are skipped.
		if (theZip != null && !theZip.isEmpty())
			CommonUtils.DeleteRecursiveFolder(new File(theZip), true, true);
		if (theJson != null && !theJson.isEmpty())
			CommonUtils.DeleteRecursiveFolder(new File(comUtils.myDestZipPath
					+ "/" + theJson), true, true);
	}

	/**
	 * Turns a step code into the info line on the UI thread; a code not in the table leaves the
	 * current text unchanged.
	 */
	private void publishProgressValues(final int progressValue) {
		String msg = null;
		switch (progressValue) {
		case 1:
			msg = "1908 - Error : Zip.UnlockComponent Has Failed.";
			break;
		case 2:
			msg = "1909 - Error : zip.NewZip Has Failed.";
			break;
		case 3:
			msg = "1910 - Error : zip.AppendOneFileOrDir Has Failed.";
			break;
		case 4:
			msg = "1911 - Error :  zip.WriteZipAndClose Has Failed.";
			break;
		case 10:
			msg = "Order created successfully, Proceeding for payment ...";
			break;
		case 11:
			msg = "1912 - Error : ftp.UnlockComponent Has Failed.";
			break;
		case 12:
			msg = "1913 - Error : ftp.Connect Has Failed.";
			break;
		case 13:
			msg = "1914 - Error : ftp.CreateRemoteDir of FTPFolder Has Failed.";
			break;
		case 14:
			msg = "1915 - Error : ftp.ChangeRemoteDir of FTPFolder Has Failed.";
			break;
		case 15:
			msg = "1916 - Error : ftp.CreateRemoteDir of Email Folder Has Failed.";
			break;
		case 16:
			msg = "1917 - Error : ftp.ChangeRemoteDir of Email Folder Has Failed.";
			break;
		case 17:
			msg = "1918 - Error : ftp.PutFile for zipFile Has Failed.";
			break;
		case 18:
			msg = "1919 - Error : ftp.PutFile for myOrderJsonFileName Has Failed.";
			break;
		case 20:
			msg = "Order Uploaded Successfully.";
			break;
		}

		if (msg != null) {
			myTextViewPendingOrderSignInInformation.setText(msg);
		}
	}

	/**
	 * Posts the sign-in request built by getPendingSignInOrderDetails and, on success, prepares
	 * store, FTP and user data and hands off to LongRunningUpload. Its parameter array is only
	 * checked for length; the credentials come from the activity's fields.
	 */
	private class LongRunningSignInIO extends
			AsyncTask<UserDetail, Integer, String> {
		protected Context ctx;

		public LongRunningSignInIO(Context ctx) {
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
		protected String doInBackground(UserDetail... userDetailObjects) {
			Log.d("TAG", "LongRunningSignInIO  In doInBackground");
			// The request goes to DeviceMxProBaseUrl + DeviceSignInUrl with a JSON body and an
			// "accept: application/json" header.
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(CommonUtils.DeviceMxProBaseUrl
					+ CommonUtils.DeviceSignInUrl);

			String text = null;
			if (userDetailObjects.length >= 1) {
				try {
					// A null body, for example when the order has no "LabID", skips the request,
					// leaving text null, which onPostExecute reports as error 1904.
					JSONObject jsonDataService = getPendingSignInOrderDetails();
					if (jsonDataService != null) {
						StringEntity s = new StringEntity(
								jsonDataService.toString());
						s.setContentEncoding("UTF-8");
						s.setContentType("application/json");
						text = getASCIIContentFromEntity(s);
						// The request body carries the user's password, so only its size is logged.
						Log.d("TAG", "Entity S:: " + text.length());
						httpPost.setEntity(s);
						httpPost.addHeader("accept", "application/json");

						HttpContext localContext = new BasicHttpContext();
						HttpResponse response = httpClient.execute(httpPost,
								localContext);
						HttpEntity entity = response.getEntity();
						text = getASCIIContentFromEntity(entity);
					}
				} catch (Exception e) {
					// An unknown host shows error 1906 from the UI thread. The exception message
					// is still returned; it fails to parse as JSON, so onPostExecute then replaces
					// the info line with 1904 while the dialog stays up.
					if (e instanceof UnknownHostException) {
						PendingOrderSignInActivity.this
								.runOnUiThread(new Runnable() {
									public void run() {
										final String title = "Sign In Error";
										final String messageText = "1906 - Error : Unable to Connect to the Server "
												+ "as there might be problem with the internet connection "
												+ "or the server may be down, Please try again later.";

										PendingOrderSignInActivity.this.myTextViewPendingOrderSignInInformation
												.setText(messageText);
										CommonUtils.showAlertDialog(
												PendingOrderSignInActivity.this,
												messageText, title);
									}
								});
						text = e.getLocalizedMessage();
					} else
						text = e.getLocalizedMessage();
				}
			}
			return text;
		}

		@Override
		protected void onProgressUpdate(final Integer... progressValues) {
			super.onProgressUpdate(progressValues);
			publishProgressValues(progressValues[0]);
		}

		@Override
		protected void onPostExecute(final String results) {
			// The default outcome; it is overwritten only by a server error text or by the success
			// path, which returns early.
			String messageText = "1904 - Error : While getting data from server.";
			if (results != null) {
				// The response carries FTP credentials, so only its size is logged.
				Log.d("Return json", String.valueOf(results.length()));
				try {
					String jsonString = results;
					// The reply may be a single object or an array; a lone "{...}" is wrapped as
					// "[{...}]" so one loop handles both.
					if (!results.startsWith("["))
						jsonString = "[" + results + "]";
					JSONArray jsonArray = new JSONArray(jsonString);

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						JSONObject headJsonObj = jsonObject.getJSONObject("Head");

						serviceErrorCode = headJsonObj.getString("ErrorCode");
						// ErrorCode "1" is success. Any other code records ErrorText and moves to
						// the next element, so with several elements the last error shown wins.
						if (serviceErrorCode.equals("1")) {
							JSONObject userDetailsJsonObj = jsonObject
									.getJSONObject("UserDetails");
							currentUserDetail = new UserDetail(
									userDetailsJsonObj);

							// With remember-me on, the typed username and password and the
							// server's name and mobile are saved; with it off, only the saved
							// password is blanked.
							if (myIsPendingOrderSignInRememberMe) {
								myUserProfileName = CommonUtils.getStringFromJson(userDetailsJsonObj,"Name",myUserProfileName);
								myUserMobile = CommonUtils.getStringFromJson(userDetailsJsonObj,"Mobile",myUserMobile);
								myUserName = myPendingOrderSignInUserName;
								myPassword = myPendingOrderSignInPassword; 										
							} else
								myPassword = "";

							// Persists the credentials before the store lookup, so they are kept
							// even if a later step fails.
							setUsernamePassword();

							JSONObject ftpDetailsJsonObj = jsonObject
									.getJSONObject("FtpDetail");

							// DeliveryType==3 the preferred Store should be used for FTP upload..
							// else use the Admin FTP.
							String deliveryType = CommonUtils.getStringFromJson(jsonPending, "DeliveryType", "");							
							Store myStoreDetail = null;
							// get the default store, and pending order saved store,
							// these are the two stores, one of which will be used for FTP upload.
							String myDefaultLabID = CommonUtils.getStringFromJson(jsonPending, "DefaultLabID", "");							
							// "StoreSrNo" is the store chosen for this order and is tried first;
							// "DefaultLabID" is the fallback.
							String myPendingOrderPreferredStoreID = CommonUtils.getStringFromJson(jsonPending, "StoreSrNo", "");
							
							// look both stores up in the store list.
							JSONArray storesArray = jsonPending.getJSONArray("StoreList");
							// A missing "StoreList" makes getJSONArray throw, which the outer
							// catch turns into the generic 1904 message.
							if (storesArray != null && storesArray.length() >= 1) {
								JSONObject defaultStoreJsonObject = null;
								JSONObject pendingPreferredStoreJsonObject = null;
								boolean isDefaultStoreFound = false;
								boolean isPendingPreferredStoreFound = false;
								// A single pass looks for both IDs and keeps the first match of
								// each. For example, with DefaultLabID "7", StoreSrNo "12" and
								// LabIDs 3, 7, 12, both are found at indexes 1 and 2, and store 12
								// is used.
								for (int k = 0; k < storesArray.length(); k++) {
									String myStoreID = CommonUtils.getStringFromJson(storesArray.getJSONObject(k), "LabID", "");							
									if (!isDefaultStoreFound) {										
										if (myStoreID.equals(myDefaultLabID)) {
											isDefaultStoreFound = true;
											defaultStoreJsonObject = storesArray.getJSONObject(k);											
										}
									}
									if (!isPendingPreferredStoreFound) {										
										if (myStoreID.equals(myPendingOrderPreferredStoreID)) {
											isPendingPreferredStoreFound = true;
											pendingPreferredStoreJsonObject = storesArray.getJSONObject(k);										
										}
									}
									if (isDefaultStoreFound && isPendingPreferredStoreFound) 
										break;																						
								}
								myDefaultStoreObject = null;
								if (isPendingPreferredStoreFound && pendingPreferredStoreJsonObject != null) 
									myDefaultStoreObject = CommonUtils.json2Store(pendingPreferredStoreJsonObject);								
								
								if (myDefaultStoreObject == null && isDefaultStoreFound && defaultStoreJsonObject != null) 
									myDefaultStoreObject = CommonUtils.json2Store(defaultStoreJsonObject);
							}

							// With neither store found, this error dialog replaces the normal
							// failure handling below, because of the return.
							if (myDefaultStoreObject == null) {
								// Can not pick up any store, raise error.
								CommonUtils
										.showAlertDialogWithFinishActivity(
												PendingOrderSignInActivity.this,
												"1922 - Error : Due to Error, could not continue sending pending order to store. Please retry after restarting app or recreate the order.",
												CommonUtils.ALERT_TITLE, true,
												-5,
												null);
								return;
							}
							
							// Store object found, based on store Object, we can determine the FTP to be used.
							myStoreDetail = myDefaultStoreObject;
							// DeliveryType "3" uploads to the chosen store's own FTP server. Any
							// other value uses the admin FTP details from the sign-in response.
							if (deliveryType.equals("3")) {
								// Store FTP
								JSONObject myStoreFTP = new JSONObject();
								// The keys match what FtpDetail's JSON constructor reads, so store
								// settings and admin settings are handled the same way.
								CommonUtils.putStringToJson(myStoreFTP, "Folder", myStoreDetail.getFTPFolder());
								CommonUtils.putStringToJson(myStoreFTP, "IPAddress", myStoreDetail.getFTPHost());
								CommonUtils.putStringToJson(myStoreFTP, "Password", myStoreDetail.getFTPPassword());
								CommonUtils.putStringToJson(myStoreFTP, "Port", myStoreDetail.getFTPPort());
								CommonUtils.putStringToJson(myStoreFTP, "UserName", myStoreDetail.getFTPUser());								
								currentFtpDetail = new FtpDetail(myStoreFTP);
							} else
								// Admin FTP
								currentFtpDetail = new FtpDetail(ftpDetailsJsonObj);
							
							// Store the selected store detail in the jsonPending Object. 
							JSONObject storeJsonObject = new JSONObject();
							// The chosen store and its FTP settings are saved into the order as
							// "Store", and "StoreSrNo" is updated to the chosen store's ID.
							// LongRunningUpload and the notification body both read these values.
							CommonUtils.putStringToJson(storeJsonObject,"StoreAddress", myStoreDetail.getAddress1());
							CommonUtils.putStringToJson(storeJsonObject,"StoreState", myStoreDetail.getStateName());
							CommonUtils.putStringToJson(storeJsonObject,"StoreStateId", myStoreDetail.getState());
							CommonUtils.putStringToJson(storeJsonObject,"StoreTelephone", myStoreDetail.getPhone());
							CommonUtils.putStringToJson(storeJsonObject,"StoreUri", myStoreDetail.getUri());
							CommonUtils.putStringToJson(storeJsonObject,"StoreZip", myStoreDetail.getZip());
							CommonUtils.putStringToJson(storeJsonObject,"StoreName", myStoreDetail.getName());									
							CommonUtils.putStringToJson(storeJsonObject,"StoreCountryId", myStoreDetail.getCountry());
							CommonUtils.putStringToJson(storeJsonObject,"StoreCountry", myStoreDetail.getCountryName());
							CommonUtils.putStringToJson(storeJsonObject,"StoreCity", myStoreDetail.getCity());
							CommonUtils.putStringToJson(storeJsonObject,"StoreId", myStoreDetail.getId());
							CommonUtils.putStringToJson(jsonPending,"StoreSrNo", myStoreDetail.getId());
							
							CommonUtils.putStringToJson(storeJsonObject,"FTPUser", currentFtpDetail.getUserName());
							CommonUtils.putStringToJson(storeJsonObject,"FTPHost", currentFtpDetail.getIPAddress());
							CommonUtils.putStringToJson(storeJsonObject,"FTPPassword", currentFtpDetail.getPassword());
							CommonUtils.putStringToJson(storeJsonObject,"FTPFolder", currentFtpDetail.getFolderName());
							CommonUtils.putStringToJson(storeJsonObject,"FTPPort", currentFtpDetail.getPortNumber());																									
							jsonPending.put("Store", storeJsonObject);

							messageText = "Data received successfully. Continuing for FTP upload of order.";
							// Save the updated user information to the
							// Pending Order JSON File.
							CommonUtils.putStringToJson(jsonPending, "UserEmailId", userDetailObjArray[0].getUserJson().getString("Email"));
							// Name, contact and address fields come from the server's profile,
							// defaulting to empty; the email falls back to the typed username.
							CommonUtils.putStringToJson(jsonPending, "Name", CommonUtils.getStringFromJson(userDetailsJsonObj,"Name",""));
							CommonUtils.putStringToJson(jsonPending, "Mobile", CommonUtils.getStringFromJson(userDetailsJsonObj,"Mobile",""));
							CommonUtils.putStringToJson(jsonPending, "Email", CommonUtils.getStringFromJson(userDetailsJsonObj,"Email",userDetailObjArray[0].getUserJson().getString("Email")));
							// The order file keeps no password, even when remember-me saved one.
							CommonUtils.putStringToJson(jsonPending, "Password", "");
							CommonUtils.putStringToJson(jsonPending, "Address", CommonUtils.getStringFromJson(userDetailsJsonObj,"Address",""));
							CommonUtils.putStringToJson(jsonPending, "City", CommonUtils.getStringFromJson(userDetailsJsonObj,"City",""));
							CommonUtils.putStringToJson(jsonPending, "CountryId", CommonUtils.getStringFromJson(userDetailsJsonObj,"CountryId",""));
							CommonUtils.putStringToJson(jsonPending, "Mobile", CommonUtils.getStringFromJson(userDetailsJsonObj,"Mobile",""));
							CommonUtils.putStringToJson(jsonPending, "Name", CommonUtils.getStringFromJson(userDetailsJsonObj,"Name",""));
							CommonUtils.putStringToJson(jsonPending, "PinCode", CommonUtils.getStringFromJson(userDetailsJsonObj,"PinCode",""));
							CommonUtils.putStringToJson(jsonPending, "StateId", CommonUtils.getStringFromJson(userDetailsJsonObj,"StateId",""));
							CommonUtils.putStringToJson(jsonPending, "UserMasterId", CommonUtils.getStringFromJson(userDetailsJsonObj,"UserMasterId",""));

							// The old file is renamed to "backup_" + name (for example
							// "backup_A12.complete") before the new JSON is written. The backup is
							// deleted after a good write. On an IOException the partial file is
							// removed and the backup renamed back.
							File f = new File(
									comUtils.myDestZipPath+"/"+myOrderJsonFileNameforUpload);
							
							File b = new File(
									comUtils.myDestZipPath+"/"+ "backup_" + myOrderJsonFileNameforUpload);
							f.renameTo(b);
							
							try {
								f.createNewFile();
									
								Writer out = new BufferedWriter(
										new OutputStreamWriter(
												new FileOutputStream(f), "UTF8"));
								out.append(jsonPending.toString());
								out.flush();
								out.close();
								
								b.delete();
							} catch (IOException e) {
								e.printStackTrace();
								f.delete();
								b.renameTo(f);
							}
							
							myTextViewPendingOrderSignInInformation.setText(messageText);

							// Cleared before starting so the flag reflects only this upload's
							// result; the return skips the failure handling below, leaving the
							// controls locked for the upload task.
							myOrderSuccess = false;
							new LongRunningUpload(ctx).execute();
							return;
						} else {
							serviceErrorText = headJsonObj
									.getString("ErrorText");
							messageText = "Error : " + serviceErrorText;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Failure path: the message goes to the info line and a toast, and the form and back
			// key are enabled again.
			myTextViewPendingOrderSignInInformation.setText(messageText);
			Toast.makeText(
					PendingOrderSignInActivity.this.getApplicationContext(),
					myTextViewPendingOrderSignInInformation.getText()
							.toString(), Toast.LENGTH_LONG).show();

			RelativeLayout RelativeLayoutMainPendingOrderSignIn = findViewById(R.id.RelativeLayoutMainPendingOrderSignIn);
			CommonUtils.disableEnableControls(true,
					RelativeLayoutMainPendingOrderSignIn);
			myProgressBarPendingOrderSignIn.setVisibility(View.GONE);
			myStopBack = false;
		}
	};

	/**
	 * Builds the sign-in body as {"Content": {LoginType "0", VersionNumber "4.0", Quuid, App,
	 * StoreSrNo from the order's "LabID"}, "UserDetails": typed credentials}. Any exception, such
	 * as a missing "LabID", returns null and the request is skipped.
	 */
	private JSONObject getPendingSignInOrderDetails() {
		JSONObject jsonDataService = new JSONObject();
		try {
			JSONObject jsonContent = new JSONObject();
			CommonUtils.putStringToJson(jsonContent, "LoginType", "0");
			CommonUtils.putStringToJson(jsonContent, "VersionNumber", "4.0"); 
			CommonUtils.putStringToJson(jsonContent, "Quuid", CommonUtils.QuuId);
			CommonUtils.putStringToJson(jsonContent, "App", CommonUtils.AppName);
			CommonUtils.putStringToJson(jsonContent, "StoreSrNo",jsonPending.getString("LabID"));								
			
			comUtils.putStringToJson(jsonDataService, "Content", jsonContent);
			comUtils.putStringToJson(jsonDataService, "UserDetails",
					userDetailObjArray[0].getUserJson());

		} catch (Exception e) {
			System.out.println(e);
			jsonDataService = null;
		}

		return jsonDataService;
	}

	/**
	 * Builds the notification body: version, device and app identifiers, the whole order JSON
	 * hex-encoded in two fields, and OrderStatus "Complete". Any exception returns null, and the
	 * caller then sends nothing.
	 */
	public JSONObject getPhotoPrintOrderDetails(int isIntimation) {
		JSONObject jsonDataService = new JSONObject();
		try {
			// Order Details
			JSONObject jsonContent = new JSONObject();
			CommonUtils.putStringToJson(jsonContent, "VersionNumber", "4.0");
			CommonUtils.putStringToJson(jsonContent, "Quuid", CommonUtils.QuuId);
			CommonUtils.putStringToJson(jsonContent, "App", CommonUtils.AppName);
			String ls = System.getProperty("line.separator");
			String jsonString = jsonPending.toString();
			// Removes a trailing line separator, if present, so it is not included in the encoded
			// text.
			jsonString = jsonString.replaceAll(ls+"$", "");
			
			// The order JSON is sent hex encoded in two halves.
			int partLength = jsonString.length() / 2;
			// Halves are split by character count, with any odd character in the second half; a
			// 9-character string gives 4 characters in CompleteFile and 5 in CompleteFile1.
			String part1 = jsonString.substring(0, partLength);
			String part2 = jsonString.substring(partLength,	jsonString.length());
					
			String hexPart1 = CommonUtils.stringToHexString(part1);
			String hexPart2 = CommonUtils.stringToHexString(part2);
			CommonUtils.putStringToJson(jsonContent, "CompleteFile", hexPart1);
			
			CommonUtils.putStringToJson(jsonContent, "CompleteFile1", hexPart2);
			
			CommonUtils.putStringToJson(jsonContent, "OrderStatus",	"Complete");

			comUtils.putStringToJson(jsonDataService, "Content", jsonContent);

		} catch (Exception e) {
			System.out.println(e);
			jsonDataService = null;
		}

		return jsonDataService;
	}
}

/*
 * Signs a user in for an order: it collects an email and password, posts a JSON request to the
 * server on a background task, and on success merges the returned profile and response fields into
 * the order data before opening the store locator screen. onCreate parses the order JSON from the
 * launching intent, fills the fields from an XML properties file in app storage, and wires the
 * buttons. signInClicked checks the input, disables the form and starts LongRunningSignInIO, whose
 * onPostExecute enables the form again whether or not sign-in succeeded. The myStopBack flag stays
 * set while a request runs, so the back key is ignored until the result arrives. Layout switches
 * between a stacked portrait form and a side-by-side landscape split each time the configuration
 * changes.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Iterator;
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

/**
 * Expects the "datajsonobjectString" extra to hold valid JSON, plus a serialized CommonUtils under
 * the COMMONUTILS_EXTRA key; if the JSON does not parse, the screen shows a toast and finishes.
 */
public class NewOrderSignInActivity extends Activity
{

	/**
	 * These four views are the ones setOrientation repositions when switching between the portrait
	 * and landscape arrangements.
	 */
	private RelativeLayout myRelativeLayoutImageContainer;
	private RelativeLayout myRelativeLayoutOrderSignInHeader;
	private LinearLayout myHorizontalLayoutOrderSignInLinks;
	private ScrollView myScrollViewSignIn;

	/**
	 * Order data carried from screen to screen. It gains OrderTitle here, is replaced by the
	 * new-user screen's result, and on sign-in absorbs the profile and response keys.
	 */
	private JSONObject datajsonobject;
	private CommonUtils comUtils;
	private TextView myTextViewOrderSignInInformation;
	private TextView myTextViewOrderSignInSelectedStore;
	private ProgressBar myProgressBarOrderSignIn;

	/**
	 * Single-element array handed to the task; getPhotoPrintSignInOrderDetails reads element 0, so
	 * it must be filled before the task runs.
	 */
	private UserDetail[] userDetailObjArray;
	/**
	 * One Properties instance serves both the load in getUserNamePassword and the rewrite in
	 * setUsernamePassword, so a save writes back every value held in it.
	 */
	Properties myPrefernceProperties;
	File myFilePreference;
	/**
	 * Values as stored in the preferences file; they prefill the form and are what
	 * setUsernamePassword writes.
	 */
	private String myUserName;
	private String myUserProfileName;
	private String myUserMobile;
	private String myPassword;
	/**
	 * Values typed at the moment of sign-in; they are copied into the saved fields only after a
	 * successful response with remember-me on.
	 */
	private String myOrderSignInUserName;
	private String myOrderSignInPassword;

	private String myCurrentOrderName = null;
	private String myCurrentOrderDate = null;
	private String myCurrentOrderAmount = null;
	/**
	 * Set to true only by progress code 30 in publishProgressValues.
	 */
	private boolean success;
	private String myNewZipName = null;
	private String myNewZipNameforUpload = null;
	private String myStoreNameForUpload = null;
	private String myOrderJsonFileName = null;
	private String myOrderJsonFileNameforUpload = null;
	/**
	 * Taken from the order data's CategoryTextId (empty if absent) and used as the prefix of the
	 * order collection file name in exitFromSignInScreen.
	 */
	private String myCategoryTextId;
	/**
	 * True from the start of signInClicked until validation fails or onPostExecute finishes;
	 * onBackPressed does nothing while it is set.
	 */
	private boolean myStopBack = false;
	private boolean myOrderSuccess = false;
	private String myPaymentMethod;
	// User specific detail
	private UserDetail myCurrentUserDetail = null;
	// FTP Store Detail
	private FtpDetail myCurrentFtpDetail = null;
	private WebviewContent myCurrentWebviewContent = null;
	// Delivery charge
	private String myDeliveryCharge;
	// Processing Fees
	private String myProcessingFees;

	// Error text.
	private String myServiceErrorText = null;
	/**
	 * Head.ErrorCode of the last response element read; "1" marks success.
	 */
	private String myServiceErrorCode = null;
	/**
	 * Passed through unchanged to the store locator; it becomes "{}" when the launching intent has
	 * no such extra.
	 */
	String photoPrintDatajsonobjectString = "";
	/**
	 * Starts true and is flipped by the remember-me row. It is only read in onPostExecute, where
	 * it decides whether the typed credentials are saved or the saved password is blanked.
	 */
	private boolean myIsOrderSignInRememberMe = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_sign_in);
		// With ADJUST_RESIZE the window shrinks when the keyboard opens, rather than the keyboard
		// covering the bottom bar. STATE_ALWAYS_HIDDEN keeps the keyboard closed on entry even
		// though the fields are prefilled.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		success = false;
		myTextViewOrderSignInInformation = findViewById(R.id.textViewOrderSignInInformation);
		myTextViewOrderSignInSelectedStore = findViewById(R.id.textViewOrderSignInSelectedStore);
		Bundle extras = getIntent().getExtras();
		String datajsonobjectString = extras.getString("datajsonobjectString");
		try
		{
			// On a parse failure the return skips the rest of setup, which would otherwise use the
			// null datajsonobject. The photo-print string is read only after a successful parse.
			datajsonobject = new JSONObject(datajsonobjectString);
			photoPrintDatajsonobjectString = extras.getString("photoPrintDatajsonobjectString", "{}");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Toast.makeText(this, "1503 - Error : The Product JSON Object creation error in Sign-in. Could not continue.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		CommonUtils.setLandscapeViewValue(this);

		// Get the common utilities
		comUtils = (CommonUtils)extras.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
		// Get the user header detail
		myCategoryTextId = CommonUtils.getStringFromJson(datajsonobject, "CategoryTextId", "");
		// Do for Sign In
		final String SignInCategoryName = "Order";
		// Overwrites any OrderTitle in the order data with "Order"; the value then travels to
		// every screen launched from here.
		CommonUtils.putStringToJson(datajsonobject, "OrderTitle", SignInCategoryName);
		((TextView)findViewById(R.id.textViewOrderSignInHeader)).setText(SignInCategoryName);

		// Progress Bar
		myProgressBarOrderSignIn = findViewById(R.id.progressBarOrderSignIn);

		// Must exist before getUserNamePassword runs, because that method loads into or stores
		// from this instance.
		myPrefernceProperties = new Properties();
		getUserNamePassword();
		((EditText)findViewById(R.id.editTextOrderSignInUserName)).setText(myUserName);
		((EditText)findViewById(R.id.editTextOrderSignInPassword)).setText(myPassword);

		myScrollViewSignIn = findViewById(R.id.scrollViewSignIn);
		myRelativeLayoutImageContainer = findViewById(R.id.relativeLayoutImageContainer);
		myRelativeLayoutOrderSignInHeader = findViewById(R.id.RelativeLayoutOrderSignInHeader);
		myHorizontalLayoutOrderSignInLinks = findViewById(R.id.HorizontalLayoutOrderSignInLinks);
		// The bottom link bar's height is forced to the shared CommonUtils.cuBottomViewHeight.
		ViewGroup.LayoutParams linearLayoutParams = myHorizontalLayoutOrderSignInLinks.getLayoutParams();
		linearLayoutParams.height = CommonUtils.cuBottomViewHeight;
		myHorizontalLayoutOrderSignInLinks.setLayoutParams(linearLayoutParams);

		// Bottom-Bar buttons
		Button buttonOrderSignInBack = findViewById(R.id.buttonOrderSignInBack);
		buttonOrderSignInBack.setText(getResources().getString(R.string.commontuils_back_title));
		// Unlike the hardware back key, this button does not check myStopBack. It removes any
		// temporary zip and JSON files and closes the screen even while a request is running.
		buttonOrderSignInBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Delete the zip and Json files created.
				exitFromSignInScreen(false);
				finish();
			}
		});
		TextView textViewOrderSignInNewUser = findViewById(R.id.textViewOrderSignInNewUser);
		textViewOrderSignInNewUser.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Request code 200 is the only one onActivityResult handles; the forgot-password
				// result (201) only reaches super.
				Intent newUserIntent = new Intent(NewOrderSignInActivity.this, NewUserActivity.class);
				newUserIntent.putExtra("datajsonobjectString", datajsonobject.toString());
				newUserIntent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
				startActivityForResult(newUserIntent, 200);
			}
		});
		TextView textViewOrderSignInForgotPassword = findViewById(R.id.textViewOrderSignInForgotPassword);
		textViewOrderSignInForgotPassword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent newForgotPasswordIntent = new Intent(NewOrderSignInActivity.this, ForgotPassword.class);
				newForgotPasswordIntent.putExtra("datajsonobjectString", datajsonobject.toString());
				newForgotPasswordIntent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
				// Launch the Forgot Password Activity.
				startActivityForResult(newForgotPasswordIntent, 201);
			}
		});
		// The Done button and the sign-in text both run the same signInClicked path.
		Button buttonOrderSignInDone = findViewById(R.id.buttonOrderSignInDone);
		buttonOrderSignInDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				signInClicked();
			}
		});

		View textViewOrderSignIn = findViewById(R.id.textViewOrderSignIn);
		textViewOrderSignIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				signInClicked();
			}
		});
		final ImageView imageViewRememberMe = findViewById(R.id.imageViewOrderSignInRememberMe);
		View relativeLayoutRememberMe = findViewById(R.id.relativeLayoutRememberMe);
		relativeLayoutRememberMe.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the flag and the icon change here; the choice takes effect when a sign-in
				// response arrives.
				if (myIsOrderSignInRememberMe)
				{
					imageViewRememberMe.setImageResource(R.drawable.selection_off);
					myIsOrderSignInRememberMe = false;
				}
				else
				{
					imageViewRememberMe.setImageResource(R.drawable.selection_on);
					myIsOrderSignInRememberMe = true;
				}
			}
		});
		// Stores the current orientation in the shared static before laying out, and
		// setOrientation branches on it.
		CommonUtils.Orientation = getResources().getConfiguration().orientation;
		setOrientation();
	}

	/**
	 * Portrait stacks the image container between the header and the scroll view, with the scroll
	 * view above the bottom bar. Landscape with CommonUtils.MyIsLandscapeMode gives each pane half
	 * the width: on a 1280 px wide screen the image takes the left 640 px and the form the right
	 * 640 px, both between header and bottom bar. Landscape without that mode requests portrait
	 * instead.
	 */
	private void setOrientation()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels;

		if (CommonUtils.Orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ABOVE, myHorizontalLayoutOrderSignInLinks.getId());
			myScrollViewSignIn.setLayoutParams(layoutParams);

			RelativeLayout.LayoutParams imageContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			imageContainerParams.addRule(RelativeLayout.BELOW, myRelativeLayoutOrderSignInHeader.getId());
			// Because the scroll view wraps its content, anchoring the image container above it
			// and below the header lets the image fill whatever height remains.
			imageContainerParams.addRule(RelativeLayout.ABOVE, myScrollViewSignIn.getId());
			myRelativeLayoutImageContainer.setLayoutParams(imageContainerParams);

		}
		else
		{
			if (CommonUtils.MyIsLandscapeMode)
			{
				// start to show in landscape mode
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthPixels / 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				layoutParams.addRule(RelativeLayout.BELOW, myRelativeLayoutOrderSignInHeader.getId());
				layoutParams.addRule(RelativeLayout.ABOVE, myHorizontalLayoutOrderSignInLinks.getId());
				myScrollViewSignIn.setLayoutParams(layoutParams);

				RelativeLayout.LayoutParams imageContainerParams = new RelativeLayout.LayoutParams(widthPixels / 2, RelativeLayout.LayoutParams.MATCH_PARENT);
				imageContainerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				imageContainerParams.addRule(RelativeLayout.BELOW, myRelativeLayoutOrderSignInHeader.getId());
				imageContainerParams.addRule(RelativeLayout.ABOVE, myHorizontalLayoutOrderSignInLinks.getId());
				myRelativeLayoutImageContainer.setLayoutParams(imageContainerParams);
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	/**
	 * Reads both fields, rejects empty input or an invalid email with a toast and a status
	 * message, and otherwise starts the network task.
	 */
	private void signInClicked()
	{
		// Set before validation; each failure branch clears it again, while the valid branch
		// leaves it set until onPostExecute clears it.
		myStopBack = true;
		myOrderSignInUserName = ((EditText)findViewById(R.id.editTextOrderSignInUserName)).getText().toString();
		myOrderSignInPassword = ((EditText)findViewById(R.id.editTextOrderSignInPassword)).getText().toString();

		// Only emptiness is tested, so a value made only of spaces passes this check and goes on
		// to the email check.
		if ((!myOrderSignInUserName.isEmpty()) && (!myOrderSignInPassword.isEmpty()))
		{
			boolean emailvalid = CommonUtils.ValidEmail(myOrderSignInUserName);
			if (!emailvalid)
			{
				final String ErrorText = "1521 - Error : The Username(Email) is not valid.";
				Toast.makeText(NewOrderSignInActivity.this, ErrorText, Toast.LENGTH_LONG).show();
				myTextViewOrderSignInInformation.setText(ErrorText);
				myStopBack = false;
			}
			else
			{
				RelativeLayout RelativeLayoutMainOrderSignIn = findViewById(R.id.RelativeLayoutMainOrderSignIn);
				// Disabling the main layout stops a second tap from starting another overlapping
				// task; onPostExecute or exitFromSignInScreen enables it again.
				CommonUtils.disableEnableControls(false, RelativeLayoutMainOrderSignIn);
				myTextViewOrderSignInInformation.setText("Please wait, connecting to server...");

				// The User Details
				userDetailObjArray = new UserDetail[1];
				myCurrentUserDetail = new UserDetail(myOrderSignInUserName, myOrderSignInPassword);
				userDetailObjArray[0] = myCurrentUserDetail;
				// The array is passed as the varargs argument, but doInBackground builds its
				// request from the field through getPhotoPrintSignInOrderDetails.
				new LongRunningSignInIO().execute(userDetailObjArray);
			}
		}
		else
		{
			final String ErrorText = "1525 - Error : The Username(Email) and Password should not be empty.";
			Toast.makeText(NewOrderSignInActivity.this, ErrorText, Toast.LENGTH_LONG).show();
			myTextViewOrderSignInInformation.setText(ErrorText);
			myStopBack = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_order_sign_in, menu);
		// Returning false means no options menu is shown, even though it is inflated.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Updates the shared orientation first, since setOrientation decides the layout from it
		// and not from newConfig.
		CommonUtils.Orientation = newConfig.orientation;
		setOrientation();
	}

	@Override
	public void onBackPressed()
	{
		// While a sign-in request is in flight the key is ignored; otherwise temporary files are
		// removed and the default back behaviour runs.
		if (!myStopBack)
		{
			exitFromSignInScreen(false);
			super.onBackPressed();
		}
	}

	// Part for communication between Activities
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// check if the request code is same as what is passed and result is OK
		switch (requestCode)
		{
		// Replaces the whole order data with the new-user screen's result. UserName falls back to
		// the name last typed; when it is non-empty it goes into the field and the password is
		// cleared, otherwise the saved name is restored. A parse failure leaves the previous order
		// data in place.
		case 200:
			if (resultCode == RESULT_OK && data != null)
			{
				String datajsonobjectString = data.getStringExtra("datajsonobjectString");
				try
				{
					datajsonobject = new JSONObject(datajsonobjectString);
					myOrderSignInUserName = CommonUtils.getStringFromJson(datajsonobject, "UserName", myOrderSignInUserName);
					if ((myOrderSignInUserName != null) && (!myOrderSignInUserName.isEmpty()))
					{
						((EditText)findViewById(R.id.editTextOrderSignInUserName)).setText(myOrderSignInUserName);
						((EditText)findViewById(R.id.editTextOrderSignInPassword)).setText("");
					}
					else
					{
						((EditText)findViewById(R.id.editTextOrderSignInUserName)).setText(myUserName);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The file lives in the app's private files directory. If it exists, its four values are
	 * loaded, each defaulting to "" when absent. If it does not exist, the method tries to create
	 * it from the current field values, and any exception is only printed.
	 */
	private void getUserNamePassword()
	{
		// Check for the Preference file existence
		myFilePreference = getApplicationContext().getFileStreamPath("MobileXpressPreferences.xml");

		if (myFilePreference.exists())
		{
			try
			{
				// Open the Preference xml file
				FileInputStream fis = new FileInputStream(myFilePreference);
				// loadFromXML reads the XML properties format that storeToXML writes in
				// setUsernamePassword and in the branch below.
				myPrefernceProperties.loadFromXML(fis);

				// Close the reader
				fis.close();

				// Get the string values
				myUserName = myPrefernceProperties.getProperty("UserName", "");
				myUserProfileName = myPrefernceProperties.getProperty("UserProfileName", "");
				myUserMobile = myPrefernceProperties.getProperty("UserMobile", "");
				myPassword = myPrefernceProperties.getProperty("Password", "");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				// Set the string values
				myPrefernceProperties.put("UserName", myUserName);
				myPrefernceProperties.put("UserProfileName", myUserProfileName);
				myPrefernceProperties.put("UserMobile", myUserMobile);
				myPrefernceProperties.put("Password", myPassword);

				FileOutputStream fos = getApplicationContext().openFileOutput("MobileXpressPreferences.xml", Context.MODE_PRIVATE);
				myPrefernceProperties.storeToXML(fos, "Preferences", "UTF-8");
				fos.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	// Helper Methods
	private void deleteZipAndJsonFiles(String theZip, String theJson)
	{
		// Delete the zip and Json files created.

		if ((theZip != null) && (!theZip.isEmpty()))
		{
			CommonUtils.DeleteRecursiveFolder(new File(theZip), true, true);
		}
		if ((theJson != null) && (!theJson.isEmpty()))
		{
			CommonUtils.DeleteRecursiveFolder(new File(comUtils.myDestZipPath + "/" + theJson), true, true);
		}
	}

	/**
	 * Always removes the temporary zip and JSON files, enables the form and hides the progress
	 * bar. With true it also deletes the category's order collection file and shows a dialog whose
	 * OK returns to the main activity.
	 */
	private void exitFromSignInScreen(boolean theFirstScreen)
	{
		// Delete the zip and Json files created.
		deleteZipAndJsonFiles(myNewZipName, myOrderJsonFileName);

		RelativeLayout RelativeLayoutMainOrderSignIn = findViewById(R.id.RelativeLayoutMainOrderSignIn);
		CommonUtils.disableEnableControls(true, RelativeLayoutMainOrderSignIn);
		myProgressBarOrderSignIn.setVisibility(View.GONE);
		if (theFirstScreen)
		{
			// Clear the order collection json file
			File photoPrintJsonOldFile = new File(comUtils.myPhotoPrintsPath + "/" + myCategoryTextId + "OrderColJson.txt");

			CommonUtils.DeleteRecursiveFolder(photoPrintJsonOldFile, true, true);
			File photoPrintJsonFile = new File(comUtils.myPhotoPrintsPath + "/" + myCategoryTextId + "OrderColJson.txt");

			CommonUtils.DeleteRecursiveFolder(photoPrintJsonFile, true, true);
			Intent intent = new Intent(this, MobileXpressLibMainActivity.class);
			intent.putExtra("jumpToNextActivity", "1");
			// CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front and closes
			// the activities above it; the jumpToNextActivity extra is set to "1".
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			exitToStartWithAlertDialog(this, myTextViewOrderSignInInformation.getText().toString(), "Order", intent);
		}
	}

	/**
	 * The dialog cannot be cancelled, so only OK closes it. OK starts the intent and then finishes
	 * theContext, which must be an Activity for that cast to succeed.
	 */
	private void exitToStartWithAlertDialog(final Context theContext, String theMessage, String theTitle, final Intent theIntent)
	{
		new AlertDialog.Builder(this).setTitle(theTitle).setMessage(theMessage).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				startActivity(theIntent);
				((Activity)theContext).finish();
			}
		}).setCancelable(false).create().show();
	}

	/**
	 * Rewrites the whole preferences file with the four current values, and any failure is ignored
	 * without notice. This runs after each successful response, whether or not remember-me is on.
	 */
	private void setUsernamePassword()
	{
		try
		{
			// Set the string values
			myPrefernceProperties.put("UserName", myUserName);
			myPrefernceProperties.put("UserProfileName", myUserProfileName);
			myPrefernceProperties.put("UserMobile", myUserMobile);
			myPrefernceProperties.put("Password", myPassword);

			FileOutputStream fos = getApplicationContext().openFileOutput("MobileXpressPreferences.xml", Context.MODE_PRIVATE);
			myPrefernceProperties.storeToXML(fos, "Preferences", "UTF-8");
			fos.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Builds {"Content": {...}, "UserDetails": ...} from fixed login fields, the shared app
	 * identifiers, the order's LabID and element 0 of userDetailObjArray. Any exception, for
	 * example order data without LabID, makes it return null; doInBackground then sends nothing
	 * and returns null, and onPostExecute shows error 1555.
	 */
	private JSONObject getPhotoPrintSignInOrderDetails()
	{
		JSONObject jsonDataService = new JSONObject();
		try
		{
			JSONObject jsonContent = new JSONObject();
			CommonUtils.putStringToJson(jsonContent, "LoginType", "0");
			CommonUtils.putStringToJson(jsonContent, "VersionNumber", "4.0");
			CommonUtils.putStringToJson(jsonContent, "Quuid", CommonUtils.QuuId);
			CommonUtils.putStringToJson(jsonContent, "App", CommonUtils.AppName);
			CommonUtils.putStringToJson(jsonContent, "LabOrderNumber", "IGNORE");
			CommonUtils.putStringToJson(jsonContent, "StoreSrNo", datajsonobject.getString("LabID"));
			comUtils.putStringToJson(jsonDataService, "Content", jsonContent);
			comUtils.putStringToJson(jsonDataService, "UserDetails", userDetailObjArray[0].getUserJson());
		}
		catch (Exception e)
		{
			System.out.println(e);
			jsonDataService = null;
		}
		return jsonDataService;
	}

	/**
	 * Maps a progress code to a status message; codes 10 and 30 report success and the others
	 * report a failure step. Any code not listed leaves the text unchanged.
	 */
	private void publishProgressValues(int theProgressValue)
	{
		switch (theProgressValue)
		{
		case 1:
			myTextViewOrderSignInInformation.setText("1507 - Error : Zip.UnlockComponent Has Failed.");
			break;
		case 2:
			myTextViewOrderSignInInformation.setText("1528 - Error : zip.NewZip Has Failed.");
			break;
		case 3:
			myTextViewOrderSignInInformation.setText("1530 - Error : zip.AppendOneFileOrDir Has Failed.");
			break;
		case 4:
			myTextViewOrderSignInInformation.setText("1510 - Error :  zip.WriteZipAndClose Has Failed.");
			break;
		case 10:
			myTextViewOrderSignInInformation.setText("Order created successfully, Proceeding for payment ...");
			break;
		case 11:
			myTextViewOrderSignInInformation.setText("1534 - Error : ftp.UnlockComponent Has Failed.");
			break;
		case 12:
			myTextViewOrderSignInInformation.setText("1536 - Error : ftp.Connect Has Failed.");
			break;
		case 13:
			myTextViewOrderSignInInformation.setText("1549 - Error : ftp.CreateRemoteDir of FTPFolder Has Failed.");
			break;
		case 14:
			myTextViewOrderSignInInformation.setText("1540 - Error : ftp.ChangeRemoteDir of FTPFolder Has Failed.");
			break;
		case 15:
			myTextViewOrderSignInInformation.setText("1542 - Error : ftp.CreateRemoteDir of Email Folder Has Failed.");
			break;
		case 16:
			myTextViewOrderSignInInformation.setText("1544 - Error : ftp.ChangeRemoteDir of Email Folder Has Failed.");
			break;
		case 17:
			myTextViewOrderSignInInformation.setText("1546 - Error : ftp.PutFile for zipFile Has Failed.");
			break;
		case 18:
			myTextViewOrderSignInInformation.setText("1550 - Error : ftp.PutFile for myOrderJsonFileName Has Failed.");
			break;
		case 19:
			myTextViewOrderSignInInformation.setText("1561 - Error : ftp.CreateRemoteDir of Store FTPFolder Has Failed.");
			break;
		case 20:
			myTextViewOrderSignInInformation.setText("1563 - Error : ftp.ChangeRemoteDir of Store FTPFolder Has Failed.");
			break;
		case 30:
			myTextViewOrderSignInInformation.setText("Order Uploaded Successfully.");
			success = true;
			break;
		}
	}

	/**
	 * Runs the sign-in POST off the UI thread and handles the reply on the UI thread. It reads and
	 * writes the activity's fields directly.
	 */
	private class LongRunningSignInIO extends AsyncTask<UserDetail, Integer, String>
	{
		/**
		 * Reads the body in 4096-byte chunks until read returns -1 or 0. Each chunk is decoded on
		 * its own with the platform default charset and appended.
		 */
		protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException, IOException
		{
			InputStream in = entity.getContent();
			StringBuffer out = new StringBuffer();
			int n = 1;
			while (n > 0)
			{
				byte[] b = new byte[4096];
				n = in.read(b);
				if (n > 0)
					out.append(new String(b, 0, n));
			}
			return out.toString();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			myProgressBarOrderSignIn.setVisibility(View.VISIBLE);
		}

		/**
		 * Posts to DeviceMxProBaseUrl plus DeviceSignInUrl. It returns the raw body, null when the
		 * request JSON could not be built, or the exception's message when the request fails.
		 */
		@Override
		protected String doInBackground(UserDetail... userDetailObjects)
		{
			Log.d("TAG", "LongRunningSignInIO  In doInBackground");
			HttpClient httpClient = new DefaultHttpClient();
			String url = CommonUtils.DeviceMxProBaseUrl;
			HttpPost httpPost = new HttpPost(url + CommonUtils.DeviceSignInUrl);
			String text = null;
			try
			{
				// Show the querying status
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						myTextViewOrderSignInInformation.setText("Please wait, querying from server...");
					}
				});
				JSONObject jsonDataService = getPhotoPrintSignInOrderDetails();
				if (jsonDataService != null)
				{
					StringEntity requestEntity = new StringEntity(jsonDataService.toString());

					requestEntity.setContentEncoding("UTF-8");
					requestEntity.setContentType("application/json");

					httpPost.setEntity(requestEntity);
					httpPost.addHeader("accept", "application/json");
					// Execute HTTP Post Request
					HttpContext localContext = new BasicHttpContext();
					HttpResponse response = httpClient.execute(httpPost, localContext);
					final HttpEntity entity = response.getEntity();

					// Confirming the response string
					text = getASCIIContentFromEntity(entity);
				}
			}
			catch (Exception e)
			{
				// An unknown host also gets an alert dialog. In every failure case the returned
				// message is not JSON, so parsing in onPostExecute fails and error 1555 is shown;
				// a null message reaches the same result through the null check.
				if (e instanceof UnknownHostException)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							String title = "Sign In Error";
							String messageText = "1559 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, Please try again later.";
							myTextViewOrderSignInInformation.setText(messageText);
							CommonUtils.showAlertDialog(NewOrderSignInActivity.this, messageText, title);
						}
					});
					text = e.getLocalizedMessage();
				}
				else
				{
					text = e.getLocalizedMessage();
				}
			}
			return text;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			// Shows the status text for the first value passed in.
			publishProgressValues(values[0]);
		}

		@Override
		protected void onPostExecute(String results)
		{
			// Default message, kept when results is null, when parsing throws, or when the array
			// is empty.
			String messageText = "1555 - Error : While getting data from server.";
			if (results != null)
			{
				// Testing
				Log.d("Return json", results);
				try
				{
					String jsonArrayText = null;
					// A single object reply such as {"Head":{...}} is wrapped as [{"Head":{...}}]
					// so one loop handles both shapes.
					if (!results.startsWith("["))
						jsonArrayText = "[" + results + "]";
					else
						jsonArrayText = results;
					JSONArray jsonArray = new JSONArray(jsonArrayText);

					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// Every element must have a Head with an ErrorCode, or the loop ends in
						// the catch with the message unchanged.
						JSONObject headJsonObj = jsonObject.getJSONObject("Head");
						// Store the error code.
						myServiceErrorCode = headJsonObj.getString("ErrorCode");
						// Check for error code
						if (myServiceErrorCode.equals("1"))
						{
							// Continue with the rest
							JSONObject userDetailsJsonObj = jsonObject.getJSONObject("UserDetails");
							// With remember-me on, the profile name and mobile come from the
							// reply, falling back to the old values, and the typed credentials
							// replace the saved ones. With it off, only the saved password is
							// blanked and the other saved values stay as they were.
							if(myIsOrderSignInRememberMe)
							{
								myUserProfileName = CommonUtils.getStringFromJson(userDetailsJsonObj, "Name", myUserProfileName);
								myUserMobile = CommonUtils.getStringFromJson(userDetailsJsonObj, "Mobile", myUserMobile);
								myUserName = myOrderSignInUserName;
								myPassword = myOrderSignInPassword;
							}
							else 
							{
								// Make the password empty
								myPassword = "";
							}
							setUsernamePassword();
							// Get the profile json file and Append it to
							// datajsonobject
							JSONObject contentJsonObj = jsonObject.getJSONObject("Content");
							// ProfileFile is a hex-encoded string that CommonUtils.hexToString
							// turns into JSON text, which is then parsed.
							String profileHex = CommonUtils.getStringFromJson(contentJsonObj, "ProfileFile", "");
							String profileString = CommonUtils.hexToString(profileHex);
							JSONObject profileJSObject = new JSONObject(profileString);

							Iterator<String> profileKeys = profileJSObject.keys();
							while (profileKeys.hasNext())
							{
								String profileKey = profileKeys.next();
								// Profile keys overwrite same-named keys in the order data.
								datajsonobject.put(profileKey, profileJSObject.get(profileKey));
							}
							// Add the response detail to the data object
							Iterator<String> responseKeys = jsonObject.keys();
							while (responseKeys.hasNext())
							{
								String responseKey = responseKeys.next();
								// Response keys are merged after the profile keys, so a response
								// key such as Content replaces a profile key of the same name.
								datajsonobject.put(responseKey, jsonObject.get(responseKey));
							}
							// Signed in, now jump to the Store Locator
							// Activity
							Intent newOrderStoreLocatorIntent = new Intent(NewOrderSignInActivity.this, StoreLocatorActivity.class);
							newOrderStoreLocatorIntent.putExtra("datajsonobjectString", datajsonobject.toString());
							// Pass on the photo print json object as string
							newOrderStoreLocatorIntent.putExtra("photoPrintDatajsonobjectString", photoPrintDatajsonobjectString.toString());
							// Pass on the user details json object
							newOrderStoreLocatorIntent.putExtra("userDetailsJsonString", userDetailsJsonObj.toString());
							// Pass on the Profilefile in string format
							newOrderStoreLocatorIntent.putExtra("ProfileFile", profileString);
							newOrderStoreLocatorIntent.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
							// This screen is not finished, so coming back from the store locator
							// returns here, with the form already re-enabled below.
							startActivity(newOrderStoreLocatorIntent);
							myTextViewOrderSignInInformation.setText("");
							myProgressBarOrderSignIn.setVisibility(View.GONE);
							RelativeLayout RelativeLayoutMainOrderSignIn = findViewById(R.id.RelativeLayoutMainOrderSignIn);
							CommonUtils.disableEnableControls(true, RelativeLayoutMainOrderSignIn);
							myStopBack = false;
							return;
						}
						else
						{
							myServiceErrorText = headJsonObj.getString("ErrorText");
							messageText = "Error : " + myServiceErrorText;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Reached by every path that did not return on success: it shows the message, enables
			// the form and allows back again.
			myTextViewOrderSignInInformation.setText(messageText);
			Toast.makeText(getApplicationContext(), myTextViewOrderSignInInformation.getText().toString(), Toast.LENGTH_LONG).show();
			// Enable the buttons
			RelativeLayout RelativeLayoutMainOrderSignIn = findViewById(R.id.RelativeLayoutMainOrderSignIn);
			CommonUtils.disableEnableControls(true, RelativeLayoutMainOrderSignIn);
			myProgressBarOrderSignIn.setVisibility(View.GONE);
			myStopBack = false;
		}
	}
}

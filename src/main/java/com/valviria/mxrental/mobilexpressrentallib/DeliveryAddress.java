/*
 * Hosts one fragment that collects a delivery address, checks it with a server and then opens
 * PhotoprintsMyOrder. The fragment reads two JSON strings, a CommonUtils object and a Store from
 * the launching intent's extras. It prefills the fields from an XML properties file in app
 * storage. When Done is pressed it validates the input, saves it back to that file and stores its
 * JSON in comUtils.shippingDetails. It then runs LongRunningShippingAddress, which POSTs to
 * CheckShipping and either moves on to the order screen or shows the server's error text.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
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

public class DeliveryAddress extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery_address);
		// The fragment is added only on first creation. On recreation the FragmentManager restores
		// the existing fragment, and adding another would stack a duplicate.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.delivery_address, menu);
		// Returning false keeps the inflated menu from being displayed.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		TextView myTextViewDeliveryAddressInformation;
		ProgressBar myProgressBarDeliveryAddress;
		Button buttonDeliveryAddressBack;
		Button buttonDeliveryAddressDone;
		/**
		 * Filled by readShippingDetails and reused by saveShippingDetails, so keys already in the
		 * file survive a save. readShippingDetails must therefore run before any save.
		 */
		Properties myPrefernceProperties;
		/**
		 * Refers to the app's private files directory, the same location that openFileOutput
		 * writes to in saveShippingDetails.
		 */
		File myFilePreference;
		JSONObject datajsonobject;
		/**
		 * Comes from the "store" extra; its id is sent to the server as StoreSrNo and passed on to
		 * the next screen.
		 */
		Store myStoreDetail = null;
		CommonUtils comUtils;
		LinearLayout linearLayoutChooseAnotherOption;
		private JSONObject photoPrintDatajsonobject;
		String userName;
		String address;
		String city;
		String zipCode;
		/**
		 * Both are filled from the "Head" object of the server response.
		 */
		private String serviceErrorText = null;
		private String serviceErrorCode = null;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_delivery_address, container,
					false);

			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			myTextViewDeliveryAddressInformation = getActivity()
					.findViewById(
							R.id.textViewDeliveryAddressInformation);
			myProgressBarDeliveryAddress = getActivity()
					.findViewById(
							R.id.progressBarDeliveryAddress);
			linearLayoutChooseAnotherOption = getActivity().findViewById(R.id.llDeliveryAddressErrorMsg);
			myFilePreference = getActivity().getFileStreamPath(
					"MobileXpressPreferences.xml");
			myFilePreference.getAbsolutePath();

			// The launching intent must carry extras, because every value below is read from them.
			Bundle bundle = getActivity().getIntent().getExtras();

			String datajsonobjectString = bundle
					.getString("datajsonobjectString");
			// A parse failure shows code 3301 and closes the screen. The return stops the rest of
			// setup from running on a finishing activity.
			try {
				datajsonobject = new JSONObject(datajsonobjectString);
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(
						getActivity(),
						"3301 - Error : The Product JSON Object creation error in Sign-in. Could not continue.",
						Toast.LENGTH_LONG).show();
				getActivity().finish();
				return;
			}

			// This must be non-null. ShippingDetails is an inner class created through
			// comUtils.new, which throws NullPointerException on a null outer instance.
			comUtils = (CommonUtils) bundle.getSerializable("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA");
			myStoreDetail = (Store) getActivity().getIntent().getExtras()
					.get("store");
			
			String photoPrintDatajsonobjectString = bundle.getString("photoPrintDatajsonobjectString");
			try {
				photoPrintDatajsonobject = new JSONObject(photoPrintDatajsonobjectString);
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(
						getActivity(),
						"2206 - Error : The PhotoPrint List JSON Object creation error. Could not continue.",
						Toast.LENGTH_LONG).show();
				getActivity()
				.finish();
				return;
				
			}
			
			// Prefills the four fields. Keys missing from the file come back as "".
			CommonUtils.ShippingDetails shippingDetails = readShippingDetails();

			((EditText) getActivity().findViewById(
					R.id.editTextDeliveryAddressUserName))
					.setText(shippingDetails.Name);
			((EditText) getActivity().findViewById(
					R.id.editTextDeliveryAddressAddress))
					.setText(shippingDetails.Address);
			((EditText) getActivity().findViewById(
					R.id.editTextDeliveryAddressCity))
					.setText(shippingDetails.City);
			((EditText) getActivity().findViewById(
					R.id.editTextDeliveryAddressZipCode))
					.setText(shippingDetails.PinCode);

			buttonDeliveryAddressBack = getActivity().findViewById(
					R.id.buttonDeliveryAddressBack);
			// Back and Choose Another Option both just finish this screen and return to the
			// previous one.
			buttonDeliveryAddressBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
			
			Button buttonChooseAnotherOption = getActivity().findViewById(
					R.id.buttonChooseAnotherOption);
			buttonChooseAnotherOption.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});

			buttonDeliveryAddressDone = getActivity().findViewById(
					R.id.buttonDeliveryAddressDone);
			buttonDeliveryAddressDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the error panel left by a previous server rejection before starting a
					// new attempt.
					linearLayoutChooseAnotherOption.setVisibility(View.GONE);
					userName = ((EditText) getActivity().findViewById(
							R.id.editTextDeliveryAddressUserName))
							.getText().toString();
					address = ((EditText) getActivity().findViewById(
							R.id.editTextDeliveryAddressAddress))
							.getText().toString();
					city = ((EditText) getActivity().findViewById(
							R.id.editTextDeliveryAddressCity))
							.getText().toString();
					zipCode = ((EditText) getActivity().findViewById(
							R.id.editTextDeliveryAddressZipCode))
							.getText().toString();

					// The checks run in order, and only the first failure is reported, both as a
					// toast and in the information line. In that case no request is sent.
					if (userName.isEmpty()) {
						String ErrorText = "3401 - Error : The Username should not be empty.";
						Toast.makeText(getActivity(), ErrorText,
								Toast.LENGTH_LONG).show();
						myTextViewDeliveryAddressInformation.setText(ErrorText);
					} else if (address.isEmpty()) {
						String ErrorText = "3402 - Error : The Address should not be empty.";
						Toast.makeText(getActivity(), ErrorText,
								Toast.LENGTH_LONG).show();
						myTextViewDeliveryAddressInformation.setText(ErrorText);
					} else if (city.isEmpty()) {
						String ErrorText = "3403 - Error : The City should not be empty.";
						Toast.makeText(getActivity(), ErrorText,
								Toast.LENGTH_LONG).show();
						myTextViewDeliveryAddressInformation.setText(ErrorText);
					} else if (zipCode.isEmpty()) {
						String ErrorText = "3404 - Error : The ZipCode should not be empty.";
						Toast.makeText(getActivity(), ErrorText,
								Toast.LENGTH_LONG).show();
						myTextViewDeliveryAddressInformation.setText(ErrorText);
					} else if (zipCode.length() < 6) {
						String ErrorText = "3405 - Error : Invalid ZipCode. Please enter valid ZipCode.";
						Toast.makeText(getActivity(), ErrorText,
								Toast.LENGTH_LONG).show();
						myTextViewDeliveryAddressInformation.setText(ErrorText);
					} else {

						CommonUtils.ShippingDetails shippingDetails = comUtils.new ShippingDetails();

						shippingDetails.Address = address;
						shippingDetails.City = city;
						shippingDetails.Name = userName;
						shippingDetails.PinCode = zipCode;

						// Saving happens before the server check, so the typed address prefills
						// the form next time even if the check fails.
						saveShippingDetails(shippingDetails);
						
						// Kept as a string; doInBackground parses it back into a JSONObject for
						// the request body.
						comUtils.shippingDetails = (comUtils
								.getShippingDetailsJson(shippingDetails)).toString();
						new LongRunningShippingAddress().execute();
					}

				}
			});

		}

		private class LongRunningShippingAddress extends
				AsyncTask<Void, Integer, String> {

			/**
			 * Reads the stream in 4096-byte chunks until read returns -1. Each chunk is decoded
			 * with the platform default charset.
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

				myProgressBarDeliveryAddress.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				Log.d("TAG", "LongRunningSignInIO  In doInBackground");

				// The request body has the form {"Content": {VersionNumber, Quuid, App,
				// StoreSrNo}, "ShippingDetails": {...}}.
				HttpClient httpClient = new DefaultHttpClient();
				String url = CommonUtils.DeviceMxProBaseUrl;
				HttpPost httpPost = new HttpPost(
						url + "UserService.svc/CheckShipping");

				String text = null;
				try {

					JSONObject jsonDataService = new JSONObject();
					JSONObject jsonContent = new JSONObject();

					CommonUtils.putStringToJson(jsonContent, "VersionNumber", "4.0");
					CommonUtils.putStringToJson(jsonContent, "Quuid", CommonUtils.QuuId);
					CommonUtils.putStringToJson(jsonContent, "App", CommonUtils.AppName);
					CommonUtils.putStringToJson(jsonContent, "StoreSrNo", myStoreDetail.getId());

					comUtils.putStringToJson(jsonDataService, "Content", jsonContent);
					comUtils.putStringToJson(jsonDataService, "ShippingDetails", new JSONObject(comUtils.shippingDetails));

					if (jsonDataService != null) {
						StringEntity s = new StringEntity(
								jsonDataService.toString(), "UTF-8");
						s.setContentType("application/json; charset=UTF-8");
						// Reads the request entity only to log it. A StringEntity can be read
						// repeatedly, so it can still be sent afterwards.
						text = getASCIIContentFromEntity(s);
						Log.d("TAG", "Entity S:: " + text);

						httpPost.setEntity(s);
						httpPost.addHeader("accept", "application/json");
						HttpContext localContext = new BasicHttpContext();
						HttpResponse responsePost = httpClient.execute(httpPost,
								localContext);
						HttpEntity entity = responsePost.getEntity();
						// text now holds the response body, replacing the logged request text.
						text = getASCIIContentFromEntity(entity);
					}

				} catch (Exception e) {
					// The UI update is posted to the main thread because doInBackground runs on a
					// worker thread. On every failure path, text becomes the exception message,
					// which onPostExecute then fails to parse, giving 3407; a null message skips
					// parsing instead.
					if (e instanceof UnknownHostException && getActivity() != null) {

						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								String title = "Shipping Address Error";
								String messageText = "3406 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, Please try again later.";
								myTextViewDeliveryAddressInformation
										.setText(messageText);
								CommonUtils
										.showAlertDialog(getActivity(),
												messageText, title);

							}
						});

						text = e.getLocalizedMessage();
					} else {
						text = e.getLocalizedMessage();
					}
				}

				return text;
			}

			@Override
			protected void onPostExecute(String results) {
				// The screen may have been left while the check ran; then there is nothing to show.
				if (getActivity() == null)
					return;
				// A null result skips parsing, so the toast below repeats whatever the information
				// line already shows.
				if (results != null) {
					Log.d("Return json", results);
					try {
						// Wraps a single object so that both response shapes parse the same way;
						// for example, {"Head":{...}} becomes [{"Head":{...}}].
						if (!results.startsWith("[")) {
							results = "[" + results + "]";
						}

						JSONArray jsonArray = new JSONArray(results);
						for (int i = 0; i < jsonArray.length(); i++) {

							JSONObject jsonData = jsonArray.getJSONObject(i);
							JSONObject headJsonObj = jsonData
									.getJSONObject("Head");
							serviceErrorCode = headJsonObj.getString("ErrorCode");
							// ErrorCode "1" means the address was accepted. The order screen is
							// opened with the same extras this screen received, and the early
							// return skips the toast.
							if (serviceErrorCode.equals("1")) {

								Intent intentData = new Intent(getActivity(),
										PhotoprintsMyOrder.class);

								intentData.putExtra("datajsonobjectString",
										datajsonobject.toString());
								intentData.putExtra("com.valviria.mxrental.mobilexpressrentallib.COMMONUTILS_EXTRA", comUtils);
								intentData.putExtra("store", myStoreDetail);
								intentData.putExtra("photoPrintDatajsonobjectString", photoPrintDatajsonobject.toString());
								startActivityForResult(intentData, 1);
								myProgressBarDeliveryAddress.setVisibility(View.GONE);
								return;
							} else {
								// On a rejection the loop continues, so with several elements the
								// last one's ErrorText is what stays on screen.
								linearLayoutChooseAnotherOption.setVisibility(View.VISIBLE);
								serviceErrorText = headJsonObj
										.getString("ErrorText");

								myTextViewDeliveryAddressInformation.setText("Error :: " + serviceErrorText);
								
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						myTextViewDeliveryAddressInformation.setText("3407 - Error : While getting data from server.");
					}
				}
				// The toast repeats whatever the information line holds at this point: the server
				// error, 3407, or the 3406 connection message.
				Toast.makeText(
						getActivity(),
						myTextViewDeliveryAddressInformation.getText()
								.toString(), Toast.LENGTH_LONG).show();
				myProgressBarDeliveryAddress.setVisibility(View.GONE);
			}

		}

		/**
		 * comUtils must already be set. If the file is missing or cannot be read, the error is
		 * printed and a details object with no values loaded is returned.
		 */
		private CommonUtils.ShippingDetails readShippingDetails() {

			CommonUtils.ShippingDetails shippingDetails =  comUtils.new ShippingDetails();

			myPrefernceProperties = new Properties();

			if (myFilePreference.exists()) {
				try {
					FileInputStream fis = new FileInputStream(
							myFilePreference);
					myPrefernceProperties.loadFromXML(fis);
					fis.close();

					shippingDetails.Name = myPrefernceProperties
							.getProperty("Name", "");
					shippingDetails.Address = myPrefernceProperties
							.getProperty("Address", "");
					shippingDetails.City = myPrefernceProperties
							.getProperty("City", "");
					shippingDetails.PinCode = myPrefernceProperties
							.getProperty("Zip", "");


				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return shippingDetails;

		}

		/**
		 * String.valueOf turns a null field into the text "null". The file is overwritten in
		 * private mode with every property loaded earlier plus these four.
		 */
		private void saveShippingDetails(CommonUtils.ShippingDetails shippingDetails) {

			try {


					myPrefernceProperties.put("Name", String.valueOf(shippingDetails.Name));
					myPrefernceProperties.put("Address", String.valueOf(shippingDetails.Address));
					myPrefernceProperties.put("City", String.valueOf(shippingDetails.City));
					myPrefernceProperties.put("Zip", String.valueOf(shippingDetails.PinCode));

					FileOutputStream fos = getActivity().openFileOutput("MobileXpressPreferences.xml", Context.MODE_PRIVATE);
					myPrefernceProperties.storeToXML(fos, "Preferences", "UTF-8");
					fos.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}

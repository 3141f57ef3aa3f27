/*
 * Lets a store owner move their store's position on a map and upload the new coordinates. onCreate
 * reads the store from a JSON string extra and places a draggable red store marker and a green
 * marker at the passed current location. The field newLatLng holds the position to upload. It
 * starts at the store, and is replaced when a drag ends or when the current-location button
 * rebuilds the store marker there. The Done button asks for confirmation and then runs
 * StoreLatLogChange. That task posts the sign-in values and newLatLng to UpdateStore and reads the
 * response's Head. It then shows a dialog whose OK sets RESULT_OK and finishes.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoreOwnerMapActivity extends Activity {

    private GoogleMap googleMap;
    private Button myButtonStoreMapCurrentLocation;
    private LatLng myCurrentLatLng;
    private LatLng myStoreLatLng;
    /**
     * Green, non-draggable marker at the Latitude and Longitude extras, used as the target of the
     * location toggle.
     */
    private Marker myCurrentHome;
    /**
     * The draggable store marker; the location toggle removes it and assigns a new marker here, so
     * it always points at the latest one.
     */
    private Marker myStore;
    private ProgressBar myProgressBar;
    /**
     * storeCity, storeAdd and storePhone are kept so the snippet can be rebuilt when the marker is
     * re-created.
     */
    private String storeCity;
    private String storeAdd;
    private String storePhone;
    /**
     * This is the position that gets uploaded. It starts at the store's own position and is
     * then set by a drag end or by the current-location toggle.
     */
    private LatLng newLatLng;
    private CommonUtils comUtils;
    /**
     * Set and logged only after toggle clicks; the upload uses newLatLng, not this field.
     */
    private LatLng myNewStoreLatLng;
    /**
     * userName, password, storeName, storeZip and storeSrNo are filled from the intent and store
     * JSON and sent in the update request.
     */
    private String userName;
    private String password;
    private String storeName;
    private String storeZip;
    private String storeSrNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_map1);

        try {
            // Loading map
            initilizeMap();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // check if map is created successfully or not
        if (googleMap == null) {
            this.finish();
        } else {

            myProgressBar = findViewById(R.id.progressBarStoreMap);

            // Instance used for the JSON get and put helpers, both here and in the background
            // task.
            comUtils = new CommonUtils();

            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);

            // Only the end of a drag updates the upload position; start and in-between drag events
            // are ignored.
            googleMap.setOnMarkerDragListener(

                    new GoogleMap.OnMarkerDragListener() {
                        public void onMarkerDragStart(Marker marker) {
                        }

                        public void onMarkerDragEnd(Marker marker) {
                            newLatLng = marker.getPosition();
                        }

                        public void onMarkerDrag(Marker marker) {
                        }
                    }
                    );

            Intent intent = getIntent();

            try {

                // Bad JSON or a missing key throws inside this try and skips the rest of the
                // block, so the markers and store fields stay unset.
                String storeJson = intent.getStringExtra("Store");
                JSONObject storeJsonObj = new JSONObject(storeJson);

                double myLatitude = getIntent().getDoubleExtra("Latitude", 0.0);
                double myLongitude = getIntent().getDoubleExtra("Longitude", 0.0);

                // Lat and Lon go through the helper with a "0.0" fallback and are then parsed; for
                // example "Lat":"45.5" gives 45.5.
                double storeLatitude = Double.parseDouble(comUtils.getStringFromJson(storeJsonObj,
                        "Lat", "0.0"));
                double storeLongitude = Double.parseDouble(comUtils.getStringFromJson(storeJsonObj,
                        "Lon", "0.0"));

                userName = intent.getStringExtra("Email");
                password = intent.getStringExtra("Password");
                // Unlike the helper above, getString throws when a key is absent, which ends this
                // block.
                storeSrNo = storeJsonObj.getString("StoreSrNo");
                storeName = storeJsonObj.getString("Name");
                storeAdd = storeJsonObj.getString("Address");
                storeZip = storeJsonObj.getString("Zip");

                storeCity = storeJsonObj.getString("City");
                storePhone = storeJsonObj.getString("Telephone");

                myCurrentLatLng = new LatLng(myLatitude, myLongitude);
                myStoreLatLng = new LatLng(storeLatitude, storeLongitude);
                // Because the upload position starts at the store, confirming without dragging or
                // toggling sends the unchanged coordinates.
                newLatLng = myStoreLatLng;

                myStore = googleMap.addMarker(new MarkerOptions().position(myStoreLatLng)
                        .title(storeName)
                        .snippet(String.format("%s, %s, %s (%s)",
                                storeAdd,
                                storeZip,
                                storeCity, storePhone))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        .draggable(true));

                myStore.showInfoWindow();
                // The camera starts on the store at zoom 14 without animation.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myStoreLatLng, 14));
                myCurrentHome = googleMap.addMarker(new MarkerOptions().position(myCurrentLatLng)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

            } catch (Exception e) {
                System.out.println(e);
            }

            myButtonStoreMapCurrentLocation = findViewById(R.id.buttonStoreMapCurrentLocation);
            myButtonStoreMapCurrentLocation.setVisibility(View.VISIBLE);
            // Tag "0" means the next click sets the store to the current location; "1" means the
            // next click returns the camera to the store marker.
            myButtonStoreMapCurrentLocation.setTag("0");

            myButtonStoreMapCurrentLocation.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (v.getTag().toString().equals("0")) {
                        v.setTag("1");
                        ((Button) v).setText("Shop Location");

                        myCurrentHome.showInfoWindow();

                        // Picking the current location changes the upload position right away,
                        // before any confirmation.
                        newLatLng = myCurrentLatLng;

                        // move the draggable store marker to the current location
                        if(myStore!=null){
                        	myStore.remove();
                        }
                        
                        // The new marker gets the same title, snippet, red colour and
                        // draggability, so it looks and acts like the one it replaces.
                        myStore = googleMap.addMarker(new MarkerOptions().position(newLatLng)
                                .title(storeName)
                                .snippet(String.format("%s, %s, %s (%s)",
                                        storeAdd, storeZip, storeCity, storePhone))
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                .draggable(true));

                        myStore.showInfoWindow();

                        googleMap.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(newLatLng, 14), 3000,
                                null);

                    } else if (v.getTag().toString().equals("1")) {
                        // Switching back does not restore the store's original position. The
                        // camera goes to newLatLng, which is still the current location or a later
                        // drag point, and myStoreLatLng is used only if newLatLng is null.
                        v.setTag("0");
                        ((Button) v).setText("Set to Current Location");

                        myStore.showInfoWindow();
                        if (newLatLng != null) {
                            googleMap.animateCamera(
                                    CameraUpdateFactory.newLatLngZoom(newLatLng, 14), 3000,
                                    null);
                        } else {
                            googleMap.animateCamera(
                                    CameraUpdateFactory.newLatLngZoom(myStoreLatLng, 14), 3000,
                                    null);
                        }
                    }

                    // Logs the store marker's position after each toggle click, for debugging.
                    myNewStoreLatLng = myStore.getPosition();

                    Log.d("TestGoogleMap",
                            String.format("New  Lat=%f  Lon=%f",
                                    myNewStoreLatLng.latitude,
                                    myNewStoreLatLng.longitude));

                }
            });

            // Back button functionality
            ((Button) findViewById(R.id.buttonStoreMapBack)).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    StoreOwnerMapActivity.this.finish();
                }
            });

            // Its own "0"/"1" tag flips the map between hybrid and normal views.
            final Button buttonMapType = findViewById(R.id.buttonMapType);
            buttonMapType.setTag("0");
            buttonMapType.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    if (v.getTag().toString().equals("0")) {

                        v.setTag("1");

                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                    } else if (v.getTag().toString().equals("1")) {

                        v.setTag("0");

                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                }
            });

            // Opens a cancelable confirmation; only the positive answer starts an upload.
            Button done = findViewById(R.id.buttonPhotoBookMyOrderConfirm);
            done.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    new AlertDialog.Builder(StoreOwnerMapActivity.this)
                            .setTitle("Shop Location Change")
                            .setMessage(
                                    "2701 : You are modifying the location of the Studio Xpress store, Are you sure you want to modify the location?")
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // A new task is created for each confirmation, since
                                            // an AsyncTask instance can run only once.
                                            new StoreLatLogChange().execute();

                                        }

                                    })
                            .setNegativeButton(android.R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // do nothing
                                        }

                                    }).setCancelable(true).create().show();

                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_map, menu);
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * function to load map If map is not created it will create it for you
     */
    private void initilizeMap() {
        if (googleMap == null) {
            googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.fragmentStoreMap)).getMap();

            // check if map is created successfully or not
            if (googleMap == null) {
                Toast.makeText(getApplicationContext(),
                        "2702 - Error : Sorry! unable to create maps.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and its listener finishes the
     * activity with RESULT_OK.
     */
    public void showAlertDialogStoreLocation(Context theContext, String theMessage, String theTitle) {

        AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
        builder.setTitle(theTitle)
                .setMessage(theMessage)
                .setPositiveButton(android.R.string.ok, new AlertOnClickListener())
                .setCancelable(false)
                .create().show();
    }

    /**
     * Sets RESULT_OK for the caller and closes this screen.
     */
    class AlertOnClickListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {

            setResult(RESULT_OK);
            StoreOwnerMapActivity.this.finish();
        }
    }

    /**
     * onPreExecute shows the progress bar on the UI thread, doInBackground sends the request on a
     * worker thread, and onPostExecute parses the reply back on the UI thread.
     */
    private class StoreLatLogChange extends AsyncTask<Void, Void, String> {

        /**
         * Holds the raw response body once it has been read.
         */
        String result = null;

        /**
         * Reads the entity stream in chunks of at most 4096 bytes until read returns -1 or 0, and
         * decodes each chunk with the platform default charset.
         */
        protected String getASCIIContentFromEntity(HttpEntity entity) throws IllegalStateException,
                IOException {
            InputStream in = entity.getContent();
            StringBuffer out = new StringBuffer();
            // n starts at 1 only so the loop runs at least once.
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

            myProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(Void... params) {
            // The body is returned on success. On failure the exception's localized message is
            // returned instead, and onPostExecute then tries to parse it.
            String returnString = "";

            HttpClient httpClient = new DefaultHttpClient();

            // The service base URL comes from the shared CommonUtils field.
            String uri = CommonUtils.DeviceMxProBaseUrl;
            HttpPost httpPost = new HttpPost(uri + "StoreService.svc/UpdateStore");

            StringEntity s;

            JSONObject myJsonDataService = null;

            try {

                // Build JSONObject
                myJsonDataService = new JSONObject();

                // Build json Content object
                JSONObject jsonContent = new JSONObject();
                // The request has the form
                // {"Content":{VersionNumber,Quuid,App},"StoreDetails":{Email,Password,StoreSrNo,Lon,Lat}}.
                // Coordinates are sent as strings from String.valueOf; for example 45.5 becomes
                // "45.5".
                comUtils.putStringToJson(jsonContent, "VersionNumber", "4.0");
                comUtils.putStringToJson(jsonContent, "Quuid", CommonUtils.QuuId);
                comUtils.putStringToJson(jsonContent, "App", "ADRICARDXPRESS");
                comUtils.putStringToJson(myJsonDataService, "Content", jsonContent);

                // storeDetails json to the service
                JSONObject jsonStoreDetails = new JSONObject();
                comUtils.putStringToJson(jsonStoreDetails, "Email", userName);// sign-in values
                comUtils.putStringToJson(jsonStoreDetails, "Password", password);
                comUtils.putStringToJson(jsonStoreDetails, "StoreSrNo", storeSrNo);
                comUtils.putStringToJson(jsonStoreDetails, "Lon",
                        String.valueOf(newLatLng.longitude));
                comUtils.putStringToJson(jsonStoreDetails, "Lat",
                        String.valueOf(newLatLng.latitude));
                comUtils.putStringToJson(myJsonDataService, "StoreDetails", jsonStoreDetails);

            } catch (Exception e) {

                // A failure while building the JSON is only printed, and the request is still sent
                // with whatever was filled in.
                System.out.println(e);
            }

            // Converting the JSONOBJECT to string to the service
            try {

                // The JSON text is sent as the body, declared as UTF-8 application/json, and a
                // JSON reply is requested.
                s = new StringEntity(myJsonDataService.toString());
                s.setContentEncoding("UTF-8");
                s.setContentType("application/json");

                httpPost.setEntity(s);

                httpPost.addHeader("accept", "application/json");

                HttpContext localContext = new BasicHttpContext();

                HttpResponse response = httpClient.execute(httpPost, localContext);

                HttpEntity entity = response.getEntity();
                result = getASCIIContentFromEntity(entity);
                returnString = result;
            } catch (Exception e) {

                // A host lookup failure gets a connection-error dialog. It is posted with
                // runOnUiThread because doInBackground runs off the UI thread.
                if (e instanceof UnknownHostException) // check UnknownHostException exception
                {

                    runOnUiThread(new Runnable() {

                        public void run() {
                            String title = "Sign In Error";
                            String messageText = "2704 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, Please try again later.";

                            CommonUtils.showAlertDialog(StoreOwnerMapActivity.this,
                                    messageText, title);
                        }
                    });

                    returnString = e.getLocalizedMessage();

                } else {
                    returnString = e.getLocalizedMessage();

                }
            }
            return returnString;
        }

        @Override
        protected void onPostExecute(String results)

        {
            // results is null only when a failure's localized message was null; then parsing is
            // skipped.
            if (results != null) {
                Log.d("Return json", results);

                try {

                    // A single object is wrapped so both object and array replies go through one
                    // loop; for example {"Head":{...}} becomes [{"Head":{...}}].
                    if (!results.startsWith("[")) {
                        results = "[" + results + "]";
                    }

                    // Get the response results array
                    JSONArray responseArray = new JSONArray(results);

                    // Loop through the response array
                    for (int i = 0; i < responseArray.length(); i++) {

                        // Get the head object
                        JSONObject headJsonObj = responseArray.getJSONObject(i).getJSONObject("Head");
                        // A non-empty ErrorCode shows ErrorText in the closing dialog and hides
                        // the progress bar, and the loop then goes on to the next element.
                        String serviceErrorCode = headJsonObj.getString("ErrorCode");

                        // check for error in the web service
                        if (!serviceErrorCode.isEmpty()) {

                            showAlertDialogStoreLocation(StoreOwnerMapActivity.this,
                                    headJsonObj.getString("ErrorText"), "Store location change");
                            myProgressBar.setVisibility(View.GONE);

                        } else {// no error code returned from the web service
                            // get the ErrorText
                            String serviceErrorText = headJsonObj.getString("ErrorText");
                            // With an empty ErrorCode, ErrorText is shown with the "Error :: "
                            // prefix in both a toast and the closing dialog.
                            String messageText = "Error :: " + serviceErrorText;
                            Toast.makeText(
                                    getApplicationContext(),
                                    messageText,
                                    Toast.LENGTH_LONG).show();

                            // Display Alert Dialog
                            // and call previous activity
                            showAlertDialogStoreLocation(
                                    StoreOwnerMapActivity.this,
                                    messageText,
                                    "Store location change");

                            // The return skips the final progress bar hide; the dialog's OK then
                            // finishes the activity.
                            return;
                        }
                    }

                } catch (Exception e) {
                    // Parse failures, such as a missing Head, are only printed, and execution
                    // falls through to hiding the progress bar.
                    e.printStackTrace();
                }

            }

            // Reached after every element was handled, after a parse failure, or when results was
            // null.
            myProgressBar.setVisibility(View.GONE);
        }
    }
}

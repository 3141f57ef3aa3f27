/*
 * Shows one store on a map from a Store object passed in the intent, and optionally the user's
 * home point from the Latitude and Longitude extras. The store marker opens with its info window
 * at zoom 14. When a home point exists, a toggle button moves the camera between home and store.
 * The screen closes itself when the store extra is missing or the map cannot be obtained.
 * Orientation is locked to portrait unless the shared CommonUtils landscape flag is set.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class StoreMapActivity extends Activity {

    private GoogleMap googleMap;
    private Button myButtonStoreMapCurrentLocation;
    private LatLng myCurrentLatLng;
    private LatLng myStoreLatLng;
    private Marker myHomeMarker;
    private Marker myStoreMarker;
    /**
     * Starts true and is cleared only when both coordinate extras are exactly 0.0, which is also
     * their default when absent; it decides whether the home marker and the toggle button are set
     * up.
     */
    private boolean myHomeLatLngAvailable = true;
    private Store myStoreDetail;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_map);
        
        // The store comes in as an object extra under the key "store" and is cast to Store.
        myStoreDetail = (Store)getIntent().getExtras().get("store");
        
        if(myStoreDetail==null){
        	Toast.makeText(
                    getApplicationContext(),
                    "201 - Error : Sorry! unable to create maps, as store data not received.",
                    Toast.LENGTH_SHORT).show();
        	// finish() does not leave onCreate, so it is the else branch that keeps the map setup
        	// from running.
        	this.finish();
        }else{
	        CommonUtils.setLandscapeViewValue(this);
	
	        // Exceptions from loading the map are only printed; the googleMap null check below
	        // decides whether the screen goes on.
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
	
	            googleMap.setMyLocationEnabled(true);
	            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
	
	            double myLatitude = getIntent().getDoubleExtra("Latitude", 0.0);
	            double myLongitude = getIntent().getDoubleExtra("Longitude", 0.0);
	            // An intent without coordinate extras gives (0.0, 0.0), which counts as no home
	            // location, so no home marker is added and the button is not wired.
	            if (myLatitude == 0.0 && myLongitude == 0.0) {
	                myHomeLatLngAvailable = false;
	            }
	            myCurrentLatLng = new LatLng(myLatitude, myLongitude);
	            myStoreLatLng = new LatLng(myStoreDetail.getLat(), myStoreDetail.getLon());
	
	            // The snippet reads "address1, zip, city (phone)"; for example "1 Main St, 12345,
	            // Springfield (555-0100)".
	            myStoreMarker = googleMap.addMarker(new MarkerOptions().position(myStoreLatLng)
	                    .title(myStoreDetail.getName())
	                    .snippet(String.format("%s, %s, %s (%s)", myStoreDetail.getAddress1(),
	                    						myStoreDetail.getZip(), myStoreDetail.getCity(), myStoreDetail.getPhone()))
	                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_shop_icon)));
	
	            // The store's info window is opened and the camera jumps without animation to zoom
	            // 14, so the screen starts centred on the store.
	            myStoreMarker.showInfoWindow();
	            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myStoreLatLng, 14));
	
	            myButtonStoreMapCurrentLocation = findViewById(R.id.buttonStoreMapCurrentLocation);
	            // Without a home point the button keeps whatever visibility the layout gives it
	            // and gets no click handler.
	            if (myHomeLatLngAvailable) {
	                myHomeMarker =
	                        googleMap.addMarker(new MarkerOptions().position(myCurrentLatLng).icon(BitmapDescriptorFactory.defaultMarker(330)));
	
	                myButtonStoreMapCurrentLocation.setVisibility(View.VISIBLE);
	                // Tag "0" means the camera is on the store and the button offers home; "1"
	                // means the reverse. Each click flips both the tag and the label.
	                myButtonStoreMapCurrentLocation.setTag("0");
	                myButtonStoreMapCurrentLocation.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                        if (v.getTag().toString().equals("0")) {
	                            v.setTag("1");
	                            ((Button) v).setText("Store Location");
	
	                            myHomeMarker.showInfoWindow();
	
	                            // Home is shown at zoom 11, wider than the store's 14, and the
	                            // move is animated over 3000 ms.
	                            googleMap.animateCamera(
	                                    CameraUpdateFactory.newLatLngZoom(myCurrentLatLng, 11), 3000,
	                                    null);
	                        } else if (v.getTag().toString().equals("1")) {
	                            v.setTag("0");
	                            ((Button) v).setText("Home Location");
	
	                            myStoreMarker.showInfoWindow();
	
	                            googleMap.animateCamera(
	                                    CameraUpdateFactory.newLatLngZoom(myStoreLatLng, 14), 3000,
	                                    null);
	                        }
	                    }
	                });
	            }
	
	            ((Button) findViewById(R.id.buttonStoreMapBack)).setOnClickListener(new View.OnClickListener() {
	
	                public void onClick(View v) {
	                    StoreMapActivity.this.finish();
	                }
	            });
	
	            setOrientation();
	        }
        }
    }

    /**
     * Requests portrait only when CommonUtils.MyIsLandscapeMode is false; when it is true the
     * requested orientation is left unchanged.
     */
    void setOrientation() {

        if ( !CommonUtils.MyIsLandscapeMode ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Stores the new orientation in the shared CommonUtils.Orientation field before the
        // portrait lock is applied again.
        CommonUtils.Orientation = newConfig.orientation;
        setOrientation();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_map, menu);
        // Returning false keeps the inflated menu from being shown.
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
        // The guard makes repeat calls do nothing once a map has been obtained.
        if (googleMap == null) {
            // getMap() may give null; the toast below reports that, and onCreate then finishes the
            // activity.
            googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.fragmentStoreMap))
                    .getMap();

            // check if map is created successfully or not
            if (googleMap == null) {
                Toast.makeText(getApplicationContext(),
                        "202 - Error : Sorry! unable to create maps.", Toast.LENGTH_SHORT).show();
            }
        }
    }

}

/*
 * Registers itself with the LocationManager for each enabled provider, network first and GPS
 * second, and seeds the coordinates from each provider's last known fix, so a GPS fix read second
 * wins over a network one. Later fixes arrive through onLocationChanged, which overwrites the
 * shared latitude and longitude fields that the getters return. Callers should call stopUsingGPS
 * when done, since registration starts in the constructor.
 */
package com.valviria.mxrental.mobilexpressrentallib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
 * Reads the device position from the LocationManager as soon as it is made: the last known fix of
 * the network provider, then of GPS, and keeps it up to date until stopUsingGPS. It can get a
 * location when a provider is on and the app may use it; the position stays 0,0 until a fix is
 * known.
 */
public class GPSTracker implements LocationListener {
    private static final String TAG = "GPSTracker";
    /**
     * At least 60000 ms, one minute, between updates, and at least 10 metres of movement.
     */
    private static final long MIN_TIME_BW_UPDATES = 60000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final Context myContext;
    private LocationManager myLocationManager;
    /**
     * Becomes true as soon as one provider is registered, even before any fix is known.
     */
    private boolean myCanGetLocation = false;
    private double myLatitude = 0.0;
    private double myLongitude = 0.0;

    public GPSTracker(Context context) {
        myContext = context;
        myLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without a location service nothing is registered: canGetLocation stays false and the
        // position stays 0,0.
        if (myLocationManager == null) {
            return;
        }
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (!myLocationManager.isProviderEnabled(provider)) {
                continue;
            }
            // A missing permission throws SecurityException; catching it per provider still lets
            // the other provider be tried, and when requestLocationUpdates is the call that
            // throws, the flag stays unset for this provider.
            try {
                myLocationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                myCanGetLocation = true;
                Location location = myLocationManager.getLastKnownLocation(provider);
                if (location != null) {
                    onLocationChanged(location);
                }
            } catch (SecurityException e) {
                Log.w(TAG, "No permission to use location provider " + provider, e);
            }
        }
    }

    public boolean canGetLocation() {
        return myCanGetLocation;
    }

    public double getLatitude() {
        return myLatitude;
    }

    public double getLongitude() {
        return myLongitude;
    }

    public void stopUsingGPS() {
        // Null when the constructor found no location service.
        if (myLocationManager != null) {
            myLocationManager.removeUpdates(this);
        }
    }

    /**
     * Asks whether to open the location settings.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(myContext)
                .setTitle("Location settings")
                .setMessage("Location is not enabled. Do you want to go to the settings menu?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        myContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public void onLocationChanged(Location location) {
        myLatitude = location.getLatitude();
        myLongitude = location.getLongitude();
    }

    /**
     * Status and provider on/off changes are ignored; these methods exist only to satisfy
     * LocationListener.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

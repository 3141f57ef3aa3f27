/*
 * Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: keeps the setting
 * it is given; nothing is drawn.
 */
package com.google.android.gms.maps;

public class UiSettings {

    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}

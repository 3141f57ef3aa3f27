/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a marker the
 * GoogleMap stand-in keeps in its list; nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markersOnMap;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    private boolean infoWindowShown = false;

    /** Made by GoogleMap.addMarker, which passes the map's own marker list. */
    public Marker(MarkerOptions options, List<Marker> markersOnMap) {
        this.markersOnMap = markersOnMap;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    /** A map shows one info window at a time, so any other marker's closes. */
    public void showInfoWindow() {
        for (Marker other : markersOnMap) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void remove() {
        markersOnMap.remove(this);
        infoWindowShown = false;
    }
}

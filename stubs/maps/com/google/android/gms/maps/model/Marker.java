/* Stand-in for the Google Maps Android API (stubs/): the real one draws only through Google Play services. */
package com.google.android.gms.maps.model;

import android.util.Log;

import java.util.List;

/** A marker on the map: it stays in the map's list until removed, and logs what it shows. */
public final class Marker {
    private final List<Marker> shown;
    private final String title;
    private final String snippet;
    private final boolean draggable;
    private LatLng position;
    private Object tag;
    private BitmapDescriptor icon;
    private float rotation;

    public Marker(MarkerOptions options, List<Marker> shown) {
        this.shown = shown;
        title = options.title;
        snippet = options.snippet;
        draggable = options.draggable;
        position = options.position;
        shown.add(this);
        Log.i("GoogleMap", "marker " + title + " | " + snippet + " at " + position);
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object value) {
        tag = value;
    }

    public void setIcon(BitmapDescriptor descriptor) {
        icon = descriptor;
    }

    public void setRotation(float degrees) {
        rotation = degrees;
    }

    public void remove() {
        shown.remove(this);
        Log.i("GoogleMap", "removed marker " + title + " at " + position);
    }
}

/* Stand-in for the Google Maps Android API (stubs/): the real one draws only through Google Play services. */
package com.google.android.gms.maps.model;

import android.util.Log;

import java.util.List;

/** A polygon on the map: it stays in the map's list until removed, and logs its points. */
public final class Polygon {
    private final List<Polygon> shown;
    private final List<LatLng> points;

    public Polygon(PolygonOptions options, List<Polygon> shown) {
        this.shown = shown;
        points = options.points;
        shown.add(this);
        Log.i("GoogleMap", "polygon " + points);
    }

    public void remove() {
        shown.remove(this);
        Log.i("GoogleMap", "removed polygon " + points);
    }
}

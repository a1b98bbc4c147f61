/* Stand-in for the Google Maps Android API (stubs/): the real one draws only through Google Play services. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's view. Besides the API's own members it takes the user's gestures on the map (the
 * markers on screen, a tap on a marker's info window, a marker dragged to a point) and hands them
 * to the listeners the code registered, as the real map does.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(map.markers);
    }

    public void clickInfoWindow(Marker marker) {
        if (map.infoWindowClickListener != null) {
            map.infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable() || map.markerDragListener == null) {
            return;
        }
        map.markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        map.markerDragListener.onMarkerDrag(marker);
        map.markerDragListener.onMarkerDragEnd(marker);
    }
}

/* Stand-in for the Google Maps Android API (stubs/): the real one draws only through Google Play services. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return target + (Float.isNaN(zoom) ? "" : " zoom " + zoom);
    }
}

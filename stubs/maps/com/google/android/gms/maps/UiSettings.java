/* Stand-in for the Google Maps Android API (stubs/): the real one draws only through Google Play services. */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}

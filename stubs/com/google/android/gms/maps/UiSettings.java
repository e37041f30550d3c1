// Stand-in for Google Play services' maps, a host program on the phone that is absent here (see README):
// the map's controls, kept as set.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compassEnabled = true;
    boolean myLocationButtonEnabled = true;
    boolean mapToolbarEnabled = true;
    boolean zoomControlsEnabled;
    boolean zoomGesturesEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}

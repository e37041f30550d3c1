// Stand-in for Google Play services' maps, a host program on the phone that is absent here (see README).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

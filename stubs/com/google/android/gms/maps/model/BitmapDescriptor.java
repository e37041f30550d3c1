// Stand-in for Google Play services' maps, a host program on the phone that is absent here (see README):
// an image for a marker, named by its resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

// Stand-in for Google Play services' maps, a host program on the phone that is absent here (see README):
// a marker on the map, made from its options.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private boolean visible = true;
    private float rotation;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getRotation() {
        return rotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}

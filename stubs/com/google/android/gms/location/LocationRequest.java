// Stand-in for Google Play services, a host program on the phone that is absent here (see README):
// how often and how precisely FusedLocationProviderApi asks LocationManager for fixes.
package com.google.android.gms.location;

public final class LocationRequest {
    // The same value as android.location.LocationRequest.QUALITY_HIGH_ACCURACY.
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;
    long fastestInterval = 600000L;
    float smallestDisplacement;
    int priority = 102;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    /**
     * Any value is kept; the real class rejects an unknown priority with IllegalArgumentException.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}

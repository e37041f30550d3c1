// Stand-in for Google Play services, a host program on the phone that is absent here (see README):
// an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}

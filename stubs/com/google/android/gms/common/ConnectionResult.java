// Stand-in for Google Play services, a host program on the phone that is absent here (see README):
// the reason a connection failed. The stand-in client always connects, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
}

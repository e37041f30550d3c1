// Stand-in for Google Play services' app indexing, a host program on the phone that is absent here
// (see README): the report goes to the log under the tag "AppIndex".
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {
    /**
     * Returns nothing, unlike the real API, which returns a PendingResult.
     */
    public void start(GoogleApiClient client, Action action) {
        Log.i("AppIndex", "start " + action);
    }

    public void end(GoogleApiClient client, Action action) {
        Log.i("AppIndex", "end " + action);
    }
}

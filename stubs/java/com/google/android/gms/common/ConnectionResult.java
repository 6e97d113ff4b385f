// Stand-in for Google Play services: the status codes that GooglePlayServicesUtil answers with.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}

// Stand-in for Play services' ConnectionResult (served only by Google's own repository, not Maven
// Central).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}

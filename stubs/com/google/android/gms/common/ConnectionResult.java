// Stand-in for Google Play services (a host program these machines lack): the members this app calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    /** The stand-in's connections never fail, so there is no message. */
    public String getErrorMessage() {
        return null;
    }
}

// Stand-in for Google Play services (a host program these machines lack): the members this app calls.
package com.google.android.gms.common.api;

/** An API that a GoogleApiClient connects to. */
public final class Api {
}

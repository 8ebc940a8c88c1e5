// Stand-in for Google Play services' location API (a host program these machines lack): the members
// this app calls. The extras are the ones that GeofencingApi.sendTransition puts in the intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.TRANSITION";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.REQUEST_IDS";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.ERROR_CODE";

    private final int transition;
    private final int errorCode;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                triggeringGeofences.add(new Geofence(id));
            }
        }
    }

    /** Null for an intent that holds no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR_CODE))) {
            return null;
        }
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}

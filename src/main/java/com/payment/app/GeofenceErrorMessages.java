package com.payment.app;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Static helper only; the private constructor blocks instances.
 */
public class GeofenceErrorMessages {

    private GeofenceErrorMessages() {}

    /**
     * context is not used; messages are fixed English strings.
     */
    public static String getErrorString(Context context, int errorCode) {
        String mResources;
        switch (errorCode) {

            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                mResources = "Geofence not available";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                mResources = "Too many Geofences";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                mResources = "Too many pending intents";
                break;
            // Any code other than the three listed status codes lands here.
            default:
                mResources = "Unknown Genfence error";
        }
        return mResources;
    }

}

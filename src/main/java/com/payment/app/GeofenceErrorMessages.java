/*
 * Turns Play Services geofence status codes into short English messages for logging.
 */
package com.payment.app;

import android.content.Context;

import com.google.android.gms.location.GeofenceStatusCodes;

public class GeofenceErrorMessages {

    /**
     * Private, so the class is only used through its static method.
     */
    private GeofenceErrorMessages() {}

    public static String getErrorString(Context context, int errorCode) {
        String message;
        // Three codes have their own text; any other code, including a success code, gets the
        // default message.
        switch (errorCode) {

            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                message = "Geofence not available";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                message = "Too many Geofences";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                message = "Too many pending intents";
                break;
            default:
                message = "Unknown Genfence error";
        }
        return message;
    }

}

// Stand-in for Google Play services' location API (a host program these machines lack): the members
// this app calls, and sendTransition, the device's part: it sends the registered PendingIntent as
// the service does when the device crosses a geofence.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GeofencingApi {
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private PendingIntent pendingIntent;

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.geofences) {
            geofences.put(geofence.getRequestId(), geofence);
        }
        this.pendingIntent = pendingIntent;
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        // Clears every geofence whatever PendingIntent is given; the real call removes only that
        // intent's geofences.
        geofences.clear();
        this.pendingIntent = null;
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    /** Returns false when no geofence of that id is registered. */
    public synchronized boolean sendTransition(Context context, String requestId, int transition) throws PendingIntent.CanceledException {
        if (pendingIntent == null || !geofences.containsKey(requestId)) {
            return false;
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(requestId);
        Intent event = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids);
        pendingIntent.send(context, 0, event);
        return true;
    }
}

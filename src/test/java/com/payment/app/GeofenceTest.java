/*
 * Drives geofence notifications end to end. The page passes its places to the Android bridge's
 * notifyLocation, which stores an id-to-subject map under "location.names.map" in LocalStorage.
 * Enter transitions are then delivered to GeofenceTransitionsIntentService, either raised through
 * the location service's shadow or built by hand. The resulting notifications are checked for
 * count, title and the intent a tap sends. A place absent from the map, or a missing map, gives
 * the default name "Payment".
 */
package com.payment.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

/** Geofenced offers: the page registers its places, and entering one posts a notification. */
public class GeofenceTest extends AppCase {
    /**
     * All notifications currently posted through the app's NotificationManager, as Robolectric
     * records them.
     */
    private final List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The intent that the location service's PendingIntent delivers, handed to the service. */
    private void deliver(Intent intent) {
        // onHandleIntent is called directly on a created service, so handling finishes
        // synchronously before the next assertion.
        Robolectric.buildService(GeofenceTransitionsIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void enteringARegisteredPlaceNotifiesOnceADay() throws Exception {
        MainActivity main = startMain();
        android(tab(main)).notifyLocation("{\"locations\":[{\"id\":\"b1\",\"coord\":\"3.15,101.71\",\"subject\":\"Central\"},"
                + "{\"id\":\"b2\",\"coord\":\"1.28,103.85\",\"subject\":\"Harbour Front\"}]}", null);
        idle();
        assertEquals("{\"b1\":\"Central\",\"b2\":\"Harbour Front\"}", LocalStorage.getInstance(app).getItem("location.names.map"));

        // Two enters for b1 in a row post only one notification.
        for (int i = 0; i < 2; i++) {
            assertTrue(LocationServices.GeofencingApi.sendTransition(app, "b1", Geofence.GEOFENCE_TRANSITION_ENTER));
            deliver(shadowOf(app).getNextStartedService());
        }
        assertEquals(1, posted().size());
        // The shadow clock moves five minutes before a different place is entered, and b2 then
        // posts its own notification.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        assertTrue(LocationServices.GeofencingApi.sendTransition(app, "b2", Geofence.GEOFENCE_TRANSITION_ENTER));
        deliver(shadowOf(app).getNextStartedService());
        assertEquals(2, posted().size());

        Map<String, String> opened = new HashMap<>();
        for (Notification notification : posted()) {
            // A tap opens MainActivity with type "location" and the place id, which MainActivity
            // turns into a Promotion popup.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntents()[0];
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals("location", tap.getStringExtra("type"));
            opened.put(shadowOf(notification).getContentTitle().toString(), tap.getStringExtra("id"));
        }
        assertEquals("b1", opened.get("Welcome to Payment Central branch"));
        assertEquals("b2", opened.get("Welcome to Payment Harbour Front branch"));
    }

    @Test
    public void aPlaceMissingFromTheMapIsNamedPayment() {
        // No map is stored yet, and b2 still notifies under the default name.
        deliver(enter("b2"));
        LocalStorage.getInstance(app).setItem("location.names.map", "{\"b1\":\"Central\"}");
        // b3 is missing from the stored map, so it also falls back to "Payment".
        deliver(enter("b3"));
        assertEquals(2, posted().size());
        for (Notification notification : posted()) {
            assertEquals("Welcome to Payment Payment branch", shadowOf(notification).getContentTitle().toString());
        }
    }

    /**
     * An intent shaped like a GeofencingEvent enter for a single request id, bypassing the
     * location service.
     */
    private static Intent enter(String id) {
        return new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(Arrays.asList(id)));
    }
}

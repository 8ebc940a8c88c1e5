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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Geofenced offers: the page registers its places, and entering one posts a notification. */
public class GeofenceTest extends AppCase {
    private final List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The intent that the location service's PendingIntent delivers, handed to the service. */
    private void deliver(Intent intent) {
        Robolectric.buildService(GeofenceTransitionsIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void enteringARegisteredPlaceNotifiesOnceADay() throws Exception {
        MainActivity main = startMain();
        android(tab(main)).notifyLocation("{\"locations\":[{\"id\":\"b1\",\"coord\":\"3.15,101.71\",\"subject\":\"Central\"}]}", null);
        idle();
        assertEquals("{\"b1\":\"Central\"}", LocalStorage.getInstance(app).getItem("location.names.map"));

        for (int i = 0; i < 2; i++) {
            assertTrue(LocationServices.GeofencingApi.sendTransition(app, "b1", Geofence.GEOFENCE_TRANSITION_ENTER));
            deliver(shadowOf(app).getNextStartedService());
        }
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("Welcome to Payment Central branch", shadowOf(notification).getContentTitle().toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("location", tap.getStringExtra("type"));
        assertEquals("b1", tap.getStringExtra("id"));
    }

    @Test
    public void aPlaceMissingFromTheMapIsNamedPayment() {
        deliver(enter("b2"));
        LocalStorage.getInstance(app).setItem("location.names.map", "{\"b1\":\"Central\"}");
        deliver(enter("b3"));
        assertEquals(2, posted().size());
        for (Notification notification : posted()) {
            assertEquals("Welcome to Payment Payment branch", shadowOf(notification).getContentTitle().toString());
        }
    }

    private static Intent enter(String id) {
        return new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(Arrays.asList(id)));
    }
}

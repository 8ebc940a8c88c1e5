// Stand-in for Google Cloud Messaging of Google Play services (a host program these machines lack):
// the members this app calls.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** Assigns a new registration id, as the push service does. */
    public String register(String... senderIds) throws IOException {
        // Sender ids are ignored, and no IOException is ever thrown.
        return UUID.randomUUID().toString();
    }
}

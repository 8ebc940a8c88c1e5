package com.payment.app;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each intent on one worker thread in turn and stops itself when the queue is empty.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    protected static final String TAG = "GeofenceTransitionsIS";

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public GeofenceTransitionsIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
            super.onCreate();
    }

    /**
     * Handles incoming intents.
     * @param intent sent by Location Services.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A non-geofencing intent can make this null, so hasError would throw.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(this,
                    geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
        } else {
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                // Get the geofences that were triggered. A single event can trigger multiple geofences.
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                // Get the id of the triggering geofence.
                String geofenceId = getTriggeringGeofenceId(
                        this,
                        geofenceTransition,
                        triggeringGeofences
                );

                // Send notification and log the geofence id.
                sendNotification(geofenceId);
                Log.i(TAG, geofenceId);
            } else {
                // Log the error.
                Log.e(TAG, "Invalid Geofence Transition: " + geofenceTransition);
            }
        }
    }

    /**
     * Only the first triggering geofence's request id is used; null for an empty or missing list,
     * which is then used as a key suffix.
     */
    private String getTriggeringGeofenceId(Context context, int geofenceTransition, List<Geofence> triggeringGeofences) {
        if (triggeringGeofences != null && triggeringGeofences.size() > 0) {
            return triggeringGeofences.get(0).getRequestId();
        }
        return null;
    }

    private void sendNotification(String geofenceId) {

        // Notifications for the same geofence id are limited to one per 24 hours.
        Date dtNow = new Date();
        LocalStorage localStorage = LocalStorage.getInstance(GeofenceTransitionsIntentService.this);
        // Compact date format with milliseconds; must match the parse below or the throttle
        // breaks.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");

        // check if there was a previous update
        String last_update_date = localStorage.getItem("location." + geofenceId);
        if (last_update_date != null && last_update_date.length() > 0) {
            try {
                Date dtLastUpdate = sdf.parse(last_update_date);

                // 24 * 60 * 60 * 1000 = 86400000 ms, one day.
                if ((dtNow.getTime() - dtLastUpdate.getTime()) < (24 * 60 * 60 * 1000)) {
                    return;
                }
            }
            catch (ParseException e) {

            }
        }


        // update date
        localStorage.setItem("location." + geofenceId, sdf.format(dtNow));

        // load location mapping
        String locationMapping_string = localStorage.getItem("location.names.map");

        JSONObject locationMapping = null;
        // Missing mapping gives null, which the constructor rejects; both cases fall back to an
        // empty object.
        try {
            locationMapping = new JSONObject(locationMapping_string);
        }
        catch(JSONException | NullPointerException e)
        {
            locationMapping = new JSONObject();
        }



        // Ids missing from the mapping show the default name.
        String locationName = locationMapping.optString(geofenceId, "Payment");

        String title = "Welcome to Payment " + locationName + " branch";
        String notification = "You have reached our " + locationName + " branch! Want to view our Location Promo?";
        String notification_mesg = "You have reached our " + locationName + " branch! Click to view our Location Promo.";


        if (AppSettings.isAppInForeground()) {
            // the notification is shown in the foreground as well
        }

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra("id", geofenceId);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("text", notification_mesg);
        notificationIntent.putExtra("type", "location");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Back navigation from the opened activity follows its declared parent chain.
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notificationIntent);
        // The time-based id is also the request code, so each notification keeps its own PendingIntent
        // and extras; the cast truncates the milliseconds.
        int notificationId = (int) System.currentTimeMillis();
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(notificationId,PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(title)
                .setContentText(notification_mesg)
                .setVibrate(new long[]{1000, 1000})
                .setLights(Color.RED, 3000, 3000)
                .setTicker(title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(notificationPendingIntent)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher)); // this is the icon it self


        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A time-based id keeps notifications from replacing each other.
        mNotificationManager.notify(notificationId, builder.build());


    }

    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "Entered";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "Exited";
            default:
                return "Unknown transition";
        }
    }
}

/*
 * Bridges JavaScript running in a WebView to native Android features. Each @JavascriptInterface
 * method takes a JSON string of arguments and the name of a JavaScript function, then does native
 * work: dialogs, sharing, QR scanning, HTTP with a response cache, local file reads, payment
 * checkout, geofence registration or opening other screens. Methods that answer do so through
 * invokeCallback, which posts to the WebView's thread and escapes the payload into a single-quoted
 * JavaScript string. Geofencing runs notifyLocation, then the Play services client's onConnected,
 * then onResult twice: once for removal of the old set and once for the add, with mGeofencesAdded
 * telling them apart. App-wide state such as the HTTP client, cache store, live WebViews and root
 * WebView comes from the Application cast to AppSettings.
 */
package com.payment.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.github.ooxi.jdatauri.DataUri;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.zxing.integration.android.IntentIntegrator;
import com.ipay.Ipay;
import com.ipay.IpayPayment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the Play services connection listener and result callback, so the geofence
 * removal and add calls both pass this object and their results come back to onResult.
 */
public class WebViewInterface implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {
    private static final String TAG = "WebViewInterface";
    /**
     * False from onConnected until the first successful result, which is the removal; it is set
     * true before the add request, so the next successful result is read as the add.
     */
    private boolean mGeofencesAdded = false;
    /**
     * Returned as is by getGeofencePendingIntent whenever it is non-null.
     */
    private PendingIntent mGeofencePendingIntent;
    /**
     * Built lazily by the first notifyLocation call; later calls reuse it and go straight to
     * onConnected.
     */
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Replaced with a fresh list on every notifyLocation call. getGeofencingRequest reads it, and
     * onResult uses it to decide whether there is anything to add.
     */
    private ArrayList<Geofence> mGeofenceList = null;
    private static final long GEOFENCE_EXPIRATION_IN_HOURS = 12;
    private static final long GEOFENCE_EXPIRATION_IN_MILLISECONDS = GEOFENCE_EXPIRATION_IN_HOURS * 60 * 60 * 1000;
    /**
     * Radius applied to every circular region built in notifyLocation.
     */
    private static final long GEOFENCE_RADIUS_IN_METERS = 500;
    private boolean mResolvingError = false;


    /**
     * Holds callback names that must outlive the call that received them, keyed by method name.
     * scanQR stores under "scanQR", and getCallback reads it back with the same key.
     */
    Map<String, String> mapCallbacks = new HashMap<>();

    /**
     * The WebView this bridge belongs to; every invokeCallback evaluates its JavaScript here.
     */
    WebView webView = null;
    /**
     * Activity used for dialogs, intents, assets and the Application lookup; some methods also
     * cast it to MainActivity or WebActivity.
     */
    Activity mContext;

    WebViewInterface(Activity c, WebView webView) {
        mContext = c;
        this.webView = webView;
    }

    /**
     * Returns null when nothing was stored under the key.
     */
    public String getCallback(String str) {
        return mapCallbacks.get(str);
    }

    /**
     * Expects {"locations":[{"id","coord","subject"},...]}, where coord is "latitude,longitude";
     * for example "3.1,101.6" gives latitude 3.1 and longitude 101.6. A parse error in the
     * argument or in any entry goes to the callback as {"error":...} and stops before Play
     * services is touched. On success the callback is not used: the outcome is only logged, or
     * shown as a dialog by onResult.
     */
    @JavascriptInterface
    public void notifyLocation(final String args, final String callback) {
        Log.i(TAG, "notifyLocation called: " + args);
        final JSONObject ret = new JSONObject();
        JSONObject objParams;
        try {
            objParams = new JSONObject(args);
        } catch (JSONException e) {
            try {
                ret.put("error", e.getMessage());
            } catch (JSONException ignored) {}
            invokeCallback(callback, ret);
            return;
        }

        // Without a "locations" array the list stays empty. The removal still runs, but onResult
        // then adds nothing, so no geofences stay registered and the stored name map is left as it
        // was.
        final JSONArray locations = objParams.optJSONArray("locations");
        mGeofenceList = new ArrayList<>();
        JSONObject locationMapping = new JSONObject();

        if (locations != null) {
            for (int i = 0; i < locations.length(); i++) {
                try {
                    JSONObject location = locations.getJSONObject(i);
                    String id = location.getString("id");
                    String[] coords = location.getString("coord").split(",");
                    String name = location.getString("subject");

                    // Maps each request id to its subject, so later code that receives a
                    // transition by id can look up a readable name.
                    locationMapping.put(id, name);

                    // Each region never expires and fires only on entry. It may be reported up to
                    // 300000 ms (five minutes) late in exchange for lower power use.
                    mGeofenceList.add(new Geofence.Builder()
                            .setRequestId(id)
                            .setCircularRegion(Double.parseDouble(coords[0]),
                                    Double.parseDouble(coords[1]),
                                    GEOFENCE_RADIUS_IN_METERS
                            )
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                            .setNotificationResponsiveness(300000)
                            .build());

                } catch (JSONException e) {
                    try {
                        ret.put("error", e.getMessage());
                    } catch (JSONException ignored) {}
                    invokeCallback(callback, ret);
                    return;
                }
            }

            // The id-to-name map is saved under "location.names.map" only after every entry has
            // parsed.
            LocalStorage localStorage = LocalStorage.getInstance(mContext);
            localStorage.setItem("location.names.map", locationMapping.toString());
        }

        // The first call builds and connects the client, and onConnected follows asynchronously.
        // Later calls run onConnected directly to re-register the new list with the existing
        // client.
        if (mGoogleApiClient == null) {
            buildGoogleApiClient();
        }
        else {
            onConnected(null);
        }
    }

    /**
     * Registers this object for both connection callbacks before connect(), so onConnected or
     * onConnectionFailed is delivered here.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so the tab change is posted
     * to the tab host's UI thread. The method does nothing when the bridge sits in an activity
     * other than MainActivity.
     */
    @JavascriptInterface
    public void switchTab(final int idx) {
        if(mContext instanceof MainActivity) {
            final MainActivity main = (MainActivity)mContext;
            main.mTabHost.post(new Runnable() {
                @Override
                public void run() {
                    main.mTabHost.setCurrentTab(idx);
                }
            });
        }
    }

    /**
     * Opens the system chooser with a plain-text send intent. "url" is required and becomes the
     * shared text; "description" becomes the subject and falls back to the URL. The callback is
     * used only for errors, as {"error":...}.
     */
    @JavascriptInterface
    public void share(String args, String callback) {
        JSONObject object;
        final JSONObject ret = new JSONObject();
        try {
            object = new JSONObject(args);
        } catch (JSONException e) {
            try {
                ret.put("error", e.getMessage());
            } catch (JSONException ignored) {}
            invokeCallback(callback, ret);
        return;
    }

    // optString with a null default yields null when the key is absent, and the length test also
    // rejects an empty URL.
    String url = object.optString("url", null);
        if(url == null || url.length() == 0) {
        try {
            ret.put("error", "URL not provided");
        } catch (JSONException ignored) {}
        invokeCallback(callback, ret);
        return;
    }

    Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        share.putExtra(Intent.EXTRA_SUBJECT, object.optString("description", url));
        share.putExtra(Intent.EXTRA_TEXT, url);

    mContext.startActivity(Intent.createChooser(share, "Share link!"));
}

/**
 * Replies with version (read from preferences, 0 if never stored), appVersion and appId. A failure
 * in any put or in the package lookup is swallowed, so the callback still gets the keys added
 * before it, possibly an empty object.
 */
@JavascriptInterface
public void getClientVersion(String args, String callback) {
        SharedPreferences prefs = mContext.getSharedPreferences(MainActivity.CLIENT_VERSION_PREFS, Context.MODE_PRIVATE);
        int version = prefs.getInt("version", 0);
        final JSONObject ret = new JSONObject();
        try {
            ret.put("version", version);
            ret.put("appVersion", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            ret.put("appId", ((AppSettings) mContext.getApplication()).getAppId());
        }
        catch (JSONException | PackageManager.NameNotFoundException ignored) {
        }
        invokeCallback(callback, ret);
    }

    @JavascriptInterface
    public void showToast(final String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * The scan result arrives later through the activity result, not here, so the callback is
     * parked in mapCallbacks under "scanQR" for that later step. Scanning is limited to QR
     * formats, uses the orientation-free capture activity, shows mesg as the prompt and beeps on a
     * hit.
     */
    @JavascriptInterface
    public void scanQR(final String mesg, final String callback) {
        mapCallbacks.put("scanQR", callback);
        IntentIntegrator integrator = new IntentIntegrator(mContext);
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setPrompt(mesg);
        integrator.setBeepEnabled(true);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * Calls callback(payload, callbackName, doNotParse) in the page, writing doNotParse as a bare
     * true or false third argument. Null or empty callback names send nothing, and null data
     * becomes ''. The backslash replace must run first, or the backslashes added before quotes and
     * for \n would be doubled again. Example: the text a'b followed by a newline becomes 'a\'b\n'.
     */
    protected void invokeCallback(final String callback, final String data, final boolean doNotParse) {
        if (callback != null && callback.length() > 0)
            webView.post(new Runnable() {
                @Override
                public void run() {
                    String returnValue;
                    if (data == null)
                        returnValue = "";
                    else
                        returnValue = data.replace("\\", "\\\\").replace("'", "\\\'").replace("\n","\\n").replace("\r","\\r");
                    webView.loadUrl("javascript:" + callback + "('" + returnValue + "','" + callback +"', " +  doNotParse + ");");
                }
            });
    }

    /**
     * JSON variant: sends callback(json, callbackName) with only two arguments. The object's
     * string form is escaped the same way, backslashes first, and nothing is sent when webView is
     * null.
     */
    protected void invokeCallback(final String callback, final JSONObject data) {
        if (callback != null && callback.length() > 0 && webView != null)
            webView.post(new Runnable() {
                @Override
                public void run() {
                    String returnValue;
                    if (data == null)
                        returnValue = "";
                    else
                        returnValue = data.toString().replace("\\", "\\\\").replace("'", "\\\'").replace("\n","\\n");
                    webView.loadUrl("javascript:" + callback + "('" + returnValue + "','" + callback +"');");
                }
           });
    }

    /**
     * Same as the JSONObject variant, for array bodies returned by the network or the cache.
     */
    protected void invokeCallback(final String callback, final JSONArray data) {
        if (callback != null && callback.length() > 0 && webView != null)
            webView.post(new Runnable() {
                @Override
                public void run() {
                    String returnValue;
                    if (data == null)
                        returnValue = "";
                    else
                        returnValue = data.toString().replace("\\","\\\\").replace("'","\\\'").replace("\n","\\n");
                    webView.loadUrl("javascript:" + callback + "('" + returnValue + "','" + callback +"');");
                }
            });
    }




    /**
     * Replies {"regId": MainActivity.regid}. A null id leaves the key out, since JSONObject.put
     * with a null value removes it, and the page receives {}.
     */
    @JavascriptInterface
    public void  getRegistrationId(String args, String callback) {
        final JSONObject ret = new JSONObject();
        try {
            ret.put("regId", MainActivity.regid);
        }
        catch (JSONException ignored) {}
    invokeCallback(callback, ret);
}

/**
 * Replies {"baseURL": ...} taken from AppSettings.getServerURL; args are ignored.
 */
@JavascriptInterface
public void  getBaseURL(String args, String callback) {
        final JSONObject ret = new JSONObject();
        try {
            ret.put("baseURL", ((AppSettings)mContext.getApplication()).getServerURL());
        }
        catch (JSONException ignored) {}
        invokeCallback(callback, ret);
    }

    /**
     * Expects {"method":name,"args":string} and runs method('args') in each tab's WebView. Tabs
     * are looked up as fragments tagged "0", "1", ... up to the tab host's child count, and any
     * tab whose fragment or WebView is missing is skipped. The typeof guard makes a page without
     * that function a no-op instead of a script error. The callback is not used.
     */
    @JavascriptInterface
    public void callInAllTabs(String args, String callback) {
        JSONObject objParams;
        try {objParams = new JSONObject(args);}
        catch(JSONException e) {objParams = new JSONObject();}
        final String method = objParams.optString("method", null);
        // If "args" is absent, finalArgs stays null and is concatenated as the four letters null.
        String _args = objParams.optString("args", null);
        // For example, "it's" becomes it\'s, so it stays inside the single-quoted literal built
        // below.
        if (_args != null) {
            _args = _args.replace("\\", "\\\\").replace("'", "\\\'").replace("\n", "\\n"); //The order of replace is important
        }
        final String finalArgs = _args;
        AppSettings appSettings = (AppSettings)mContext.getApplication();
        final MainActivity main = appSettings.getMainActivity();
        if (main != null) {
            // Posted through this bridge's own WebView to reach the UI thread before touching
            // fragments and other views.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    int count = main.mTabHost.getChildCount();
                    for (int i=0;i<count;i++){
                        MainActivity.PlaceholderFragment fragment = (MainActivity.PlaceholderFragment) main.getSupportFragmentManager().findFragmentByTag(Integer.toString(i, 10));
                        if (fragment != null && fragment.webView != null) {
                            fragment.webView.loadUrl("javascript:if (typeof(" + method + ") != 'undefined') " + method + "('" + finalArgs + "');");
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows a non-cancelable OK dialog with "message" as text, titled with "title" or else the app
     * title. The callback receives {} only when OK is tapped, which tells the page the dialog
     * closed. Unparseable JSON falls back to an empty object, giving the app title and an empty
     * message.
     */
    @JavascriptInterface
    public void alert(String args, String callback) {
        JSONObject objParams;
        try {
            objParams = new JSONObject(args);
        } catch (JSONException e) {
            objParams = new JSONObject();
        }
        final JSONObject ret = new JSONObject();
        String title = objParams.optString("title", null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        AppSettings appSettings = (AppSettings)mContext.getApplication();
        // The app title is set first, so the later setTitle replaces it only when a title was
        // supplied.
        dialog.setTitle(appSettings.getAppTitle());
        if (title != null)
            dialog.setTitle(title);
        dialog.setMessage(objParams.optString("message", ""));
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                invokeCallback(callback, ret);
            }
        });
        dialog.setCancelable(false);
        dialog.create();
        dialog.show();
    }


    /**
     * Yes sends the raw text "true" with doNotParse true. No sends "false" only when
     * "return_false" is true, and otherwise nothing. The builder stays cancelable by default, so
     * closing the dialog with Back also sends nothing.
     */
    @JavascriptInterface
    public void confirm(String args, String callback) {
        JSONObject objParams;
        try {
            objParams = new JSONObject(args);
        } catch (JSONException e) {
            objParams = new JSONObject();
        }
        final JSONObject ret = new JSONObject();
        String title = objParams.optString("title", null);
        final boolean bReturnFalse = objParams.optBoolean("return_false", false);
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        AppSettings appSettings = (AppSettings)mContext.getApplication();
        dialog.setTitle(appSettings.getAppTitle());
        if (title != null)
            dialog.setTitle(title);
        dialog.setMessage(objParams.optString("message", ""));

        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                invokeCallback(callback, "true", true);
            }
        });

        dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (bReturnFalse)
                    invokeCallback(callback, "false", true);
            }
        });
        dialog.show();
    }

    /**
     * Asks before dialing "telno". Yes fires ACTION_CALL, which dials directly and throws
     * SecurityException when the phone-call permission is missing; that is caught and shown as an
     * "Unable to place call" dialog. No just dismisses. The callback is never used.
     */
    @JavascriptInterface
    public void phonecall(String params, String callback) {
        JSONObject objParams;
        try {objParams = new JSONObject(params);}
        catch(JSONException e) {objParams = new JSONObject();}
        final String phoneno = objParams.optString("telno", "");
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("Call Now");
        dialog.setMessage(phoneno);
        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneno));
                try {
                    mContext.startActivity(intent);
                }
                catch(SecurityException e) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
                    AppSettings appSettings = (AppSettings)mContext.getApplication();
                    dlg.setTitle(appSettings.getAppTitle());
                    dlg.setMessage("Unable to place call");
                    dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dlg.setCancelable(false);
                    dlg.create();
                    dlg.show();
                }
            }
        });
        // A null listener on No lets the dialog close with no further action.
        dialog.setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Finishes this activity with result code WebActivity.BACK_TO_ROOT, which the activity that
     * started it for a result receives in its result handler.
     */
    @JavascriptInterface
    public void backToRoot(String params, String callback) {
        Intent resultIntent = new Intent();
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.setResult(WebActivity.BACK_TO_ROOT, resultIntent);
        mContext.finish();
    }

    /**
     * Hands the whole request, callback included, to the hosting WebActivity, so it requires
     * mContext to be a WebActivity.
     */
    @JavascriptInterface
    public void FBConnect(final String args, final String callback) {
        ((WebActivity) mContext).onFblogin(args, callback);
    }

    /**
     * Any Throwable raised by the logout is swallowed, and no callback is sent.
     */
    @JavascriptInterface
    public void FBlogout(String params, String callback) {
        try {
            LoginManager.getInstance().logOut();
        }
        catch(Throwable e) {}
    }


    /**
     * Lets the user pick a maps app for "location", which is appended as query text. Option 0 uses
     * the Google Maps app when installed and otherwise opens the web map in a browser. Option 1
     * opens Waze and, if no activity handles its scheme, the store page for it. No callback is
     * sent.
     */
    @JavascriptInterface
    public void mapMenu(String params, String callback) {
        JSONObject objParams;
        try {objParams = new JSONObject(params);}
        catch(JSONException e) {objParams = new JSONObject();}
        final JSONObject ret = new JSONObject();
        final String location = objParams.optString("location", "");
        // setup dialog
        final CharSequence[] options = {"Google Maps", "Waze"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Choose an app:");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + location);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    // resolveActivity returns null when no installed activity matches the
                    // package-bound intent, which selects the web fallback.
                    if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(mapIntent);
                    }
                    else {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/?q=" + location));
                        mContext.startActivity(intent);
                    }
                }
                else if (which == 1) {
                    try {
                        String url = "waze://?q=" + location;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // if Waze is not installed, open market to download it
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                        mContext.startActivity(intent);
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * The single active sound player, or null; startSpinSound and stopSpinSound share it.
     */
    MediaPlayer mp;

    /**
     * Plays the packaged asset audio/Roulette.wav once. Any running player is stopped and released
     * first, so repeated calls never stack players. Failures are only printed, and the page is not
     * told.
     */
    @JavascriptInterface
    public void startSpinSound(String params, String callback) {
        try {
            String soundName = "audio/Roulette.wav";
            stopSpinSound(params, callback);
            AssetFileDescriptor descriptor = mContext.getAssets().openFd(soundName);
            mp = new MediaPlayer();
            try {
                // The player no longer needs the descriptor once setDataSource returns, and the
                // finally block closes it even if setDataSource throws.
                mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
            // prepare() is synchronous, so it blocks the calling bridge thread until the clip is
            // ready.
            mp.prepare();
            mp.start();
        }
        catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex1) {
            ex1.printStackTrace();
        }
    }

    /**
     * Does nothing when no player exists. Otherwise it stops, releases and clears the player, so
     * the next start builds a new one.
     */
    @JavascriptInterface
    public void stopSpinSound(String params, String callback) {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }



    /**
     * Fetches JSON with a GET and never caches. Expects {"url":...,"parameters":{...}}. A null or
     * empty params string is treated as {} and then fails with "URL not provided". URLs whose host
     * is localhost are served from the app's html folder instead of the network.
     */
    @JavascriptInterface
    public void httpGet(String params, final String callback) {
        final JSONObject ret = new JSONObject();

        JSONObject objParams = new JSONObject();
        if (params != null)
            try {
                if (params.length() > 0)
                    objParams = new JSONObject(params);
                else
                    objParams = new JSONObject();
            } catch (JSONException e1) {
                try {
                    ret.put("error", e1.getMessage());
                } catch (JSONException ignored) {}
                invokeCallback(callback, ret);
                return;
            }

        String URL = objParams.optString("url", null);
        if (URL == null) {
            try {
                ret.put("error", "URL not provided");
            } catch (JSONException ignored) {}
            invokeCallback(callback, ret);
            return;
        }

        // Example: host localhost with path /data/menu.json reads filesDir/html/data/menu.json,
        // and the text goes to the page with doNotParse false. A path resolving outside that
        // folder, or an unreadable file, gives "File not found".
        Uri uri = Uri.parse(URL);
        if ("localhost".equals(uri.getHost())) {
            String path = uri.getPath();
            File f = resolveHtmlFile(path);
            String str = f == null ? null : readFromFile(f);
            if (str == null) {
                try {
                    ret.put("error", "File not found");
                    ret.put("exception", "File not found");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                invokeCallback(callback, ret);
            }
            else {
                invokeCallback(callback, str, false);
            }
            return;
        }

        // Every key of "parameters" becomes a request parameter. With no "parameters" object,
        // requestParams stays null and the URL is requested as given.
        JSONObject args = objParams.optJSONObject("parameters");
        RequestParams requestParams = null;
        if (args != null) {
            requestParams = new RequestParams();
            Iterator<String> keysArgs = args.keys();
            while (keysArgs.hasNext()) {
                final String key = keysArgs.next();
                try {
                    requestParams.put(key, args.get(key));
                } catch (JSONException ignored) {}
            }
        }

        AsyncHttpClient client = ((AppSettings)mContext.getApplication()).getClient();
        // Every request carries the header Origin: localhost.
        Header[] headers = new Header[] {new BasicHeader("Origin", "localhost")};


        // The handler's overload is chosen by the body's JSON shape. Objects and arrays reach the
        // page unchanged; failures become {"error":...,"exception":...}.
        client.get(mContext, URL, headers, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                invokeCallback(callback, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                invokeCallback(callback, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                try {
                    ret.put("error", responseString);
                    if (throwable != null)
                        ret.put("exception", throwable.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                invokeCallback(callback, ret);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    ret.put("error", throwable.getMessage());
                    ret.put("exception", errorResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                invokeCallback(callback, ret);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                try {
                    ret.put("error", throwable.getMessage());
                    ret.put("exception", errorResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                invokeCallback(callback, ret);
            }
        });

    }

/*
    {
        url- mandatory,
        dataType = string / json (default:string)
        cache = boolean (default:true)
        refresh = boolean (default:false)
        type = GET (default) or POST
    }
    To use dataType = json for Cache, it is recommended to always wrap your JSONObject in {} before JSON.stringify
 */
    @JavascriptInterface
    public void invoke(String params, final String callback) {
        // General HTTP bridge with a response cache. Steps run in this order: parse the arguments,
        // build the cache key, serve localhost files, choose a JSON or text handler, try the
        // cache, report being offline, and only then send a GET or POST. Each exit reports through
        // the chosen handler or invokeCallback, so the page gets one answer per call.
        final JSONObject ret = new JSONObject();

        JSONObject objParams = new JSONObject();
        if (params != null)
            try {
                if (params.length() > 0)
                    objParams = new JSONObject(params);
                else
                    objParams = new JSONObject();
            } catch (JSONException e1) {
                try {
                    ret.put("error", e1.getMessage());
                } catch (JSONException ignored) {}
                invokeCallback(callback, ret);
                return;
            }

        String URL = objParams.optString("url", null);
        if (URL == null) {
            try {
                ret.put("error", "URL not provided");
            } catch (JSONException ignored) {}
            invokeCallback(callback, ret);
            return;
        }

        // With cache on (the default), a GET may be answered from the store, and successful
        // responses are saved. refresh skips reading the store but still saves the fresh response.
        // With both off, the store is neither read nor written.
        final boolean bCache = objParams.optBoolean("cache", true);
        final boolean bRefresh = objParams.optBoolean("refresh", false);

        // The cache key is the URL plus each parameter as key=value&. For example,
        // "api/list?page=1" with {"q":"tea"} gives "api/list?page=1&q=tea&", and "api/list" with
        // no parameters gives "api/list?".
        StringBuilder buff = new StringBuilder(URL);
        if (URL.indexOf('?')>-1) buff.append('&');
        else buff.append('?');

        JSONObject args = objParams.optJSONObject("parameters");
        RequestParams requestParams = null;
        if (args != null) {
            requestParams = new RequestParams();
            Iterator<String> keysArgs = args.keys();
            while (keysArgs.hasNext()) {
                final String key = keysArgs.next();
                try {
                    Object val = args.get(key);
                    requestParams.put(key, val);
                    if (val != null)
                        buff.append(key + "=" + val.toString() + '&');
                    else
                        buff.append(key + "=null&");
                } catch (JSONException ignored) {}
            }
        }

        final String cacheKey = buff.toString();

        // A missing dataType reads as an empty string, which takes the text path like any value
        // other than json, compared case-insensitively.
        String dataType = objParams.optString("dataType");
        if (dataType == null) dataType = "text";

        Uri uri = Uri.parse(URL);
        // Local file path: if the file is missing, json callers get an error object and text
        // callers get an empty string. A found file is sent with doNotParse true for text and
        // false for json.
        if ("localhost".equals(uri.getHost())) {
            String path = uri.getPath();
            File f = resolveHtmlFile(path);
            String str = f == null ? null : readFromFile(f);
            if (str == null) {
                if (dataType.equalsIgnoreCase("json")) {
                    try {
                        ret.put("error", "File not found");
                        ret.put("exception", "File not found");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    invokeCallback(callback, ret);
                }
                else  {
                    invokeCallback(callback, null, true);
                }
            }
            else {
                invokeCallback(callback, str, !dataType.equalsIgnoreCase("json"));
            }
            return;
        }

        // storage may be null; every cache read and write below checks it first.
        CacheStorage storage = ((AppSettings)mContext.getApplication()).getCacheStorage(mContext.getApplicationContext());

        ResponseHandlerInterface handler;
        if (dataType.equalsIgnoreCase("json")) {
            handler = new JsonHttpResponseHandler() {
                // Status 299 is produced only by the cache-hit replay further down, so a replayed
                // entry is not written back to the store. Any real status saves when cache or
                // refresh is set.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    //Only save to cache, if status was NOT 299
                    if (statusCode != 299 && storage != null && (bCache || bRefresh)) {
                        Log.i("WebViewInterface.invoke","Store JSON Cache : " + cacheKey + " cache:" + bCache + " refresh:"  + bRefresh);
                        storage.setItem(cacheKey, response.toString());
                    }
                    invokeCallback(callback, response);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    //Only save to cache, if status was NOT 299
                    if (statusCode != 299 && storage != null && (bCache || bRefresh)) {
                        Log.i("WebViewInterface.invoke","Store JSON Cache : " + cacheKey + " cache:" + bCache + " refresh:"  + bRefresh);
                        storage.setItem(cacheKey, response.toString());
                    }
                    invokeCallback(callback, response);
                }

                // A timeout, found on the exception or its direct cause, becomes
                // {"error":"E_TIMEOUT","exception":body}. Other failures carry the body as error
                // and the exception message as exception.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if(throwable instanceof ConnectTimeoutException || throwable.getCause() instanceof ConnectTimeoutException ){
                        try {
                            ret.put("error", "E_TIMEOUT");
                            ret.put("exception", responseString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        invokeCallback(callback, ret);
                    }
                    else {
                        try {
                            ret.put("error", responseString);
                            if (throwable != null)
                                ret.put("exception", throwable.getMessage());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        invokeCallback(callback, ret);
                    }
                }

                // When throwable is null and a JSON body exists, as with the offline branch below,
                // the body is sent unchanged. Otherwise timeouts become E_TIMEOUT and other
                // failures carry the message plus the body.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (throwable == null && errorResponse != null) {
                        invokeCallback(callback, errorResponse);
                    }
                    else {
                        if (throwable instanceof ConnectTimeoutException || throwable.getCause() instanceof ConnectTimeoutException) {
                            try {
                                ret.put("error", "E_TIMEOUT");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            invokeCallback(callback, ret);
                        } else {
                            try {
                                ret.put("error", throwable.getMessage());
                                ret.put("exception", errorResponse);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            invokeCallback(callback, ret);
                        }
                    }
                }

                // Array-bodied failures: timeouts become E_TIMEOUT, and others become
                // {"error":message,"exception":array}.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    if (throwable instanceof ConnectTimeoutException || throwable.getCause() instanceof ConnectTimeoutException) {
                        try {
                            ret.put("error", "E_TIMEOUT");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        invokeCallback(callback, ret);
                    } else {
                        try {
                            ret.put("error", throwable.getMessage());
                            ret.put("exception", errorResponse);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        invokeCallback(callback, ret);
                    }
                }

            };

        } else {
            // Text handler: every outcome is sent as raw text with doNotParse true, so errors
            // arrive as codes such as E_TIMEOUT rather than objects.
            handler = new TextHttpResponseHandler() {
                // A failure with no throwable is reported as E_NONETWORK.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
                    if (throwable == null)
                        invokeCallback(callback, "E_NONETWORK", true);
                    else if (throwable instanceof ConnectTimeoutException || throwable.getCause() instanceof ConnectTimeoutException)
                        invokeCallback(callback, "E_TIMEOUT", true);
                    else
                        invokeCallback(callback, throwable.getMessage(), true);
                }

                // The offline branch below calls this overload with body "E_NONETWORK" and a null
                // throwable, which takes the first branch and forwards that text. A non-timeout
                // failure forwards the response body, not the exception message.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (throwable == null)
                        invokeCallback(callback, responseString, true);
                    else if (throwable instanceof ConnectTimeoutException || throwable.getCause() instanceof ConnectTimeoutException)
                        invokeCallback(callback, "E_TIMEOUT", true);
                    else
                        invokeCallback(callback, responseString, true);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    //Only save to cache, if status was NOT 299
                    if (statusCode != 299 && storage != null && (bCache || bRefresh)) {
                        Log.i("WebViewInterface.invoke","Store Text Cache : " + cacheKey + " cache:" + bCache + " refresh:"  + bRefresh);
                        storage.setItem(cacheKey, responseString);
                    }
                    invokeCallback(callback, responseString, true);
                }
            };
        }

        // A missing type reads as an empty string and so counts as GET; only "POST", in any case,
        // posts.
        String type = objParams.optString("type");
        if (type == null) type="GET";

        AppSettings appSettings = (AppSettings)mContext.getApplication();
        boolean bHasNetwork = AppSettings.isNetworkAvailable(mContext.getApplicationContext());

        // The cache is read only for non-POST calls with cache on, refresh off and a store
        // present, and the expiry argument drops to 0 without network. A hit is replayed through
        // the same handler with status 299 and returns before any request is made.
        if (!type.equalsIgnoreCase("POST") && !bRefresh && bCache && storage != null) {
            int cacheExpiryTime = 86400;
            if (!bHasNetwork) cacheExpiryTime = 0;
            String data = storage.getItem(cacheKey, cacheExpiryTime);
            if (data != null) {
                Log.i("WebViewInterface.invoke", "Use Cache : " + cacheKey + " cache:" + bCache + " refresh:"  + bRefresh + " network: " + bHasNetwork);
                if (!dataType.equalsIgnoreCase("json")) {
                    ((TextHttpResponseHandler) handler).onSuccess(299, null, data); //299 is just denote that its not a HTTP  Code , but from cache
                    return;
                }
                else {
                    // JSON entries are tried first as an object, then as an array. An entry that
                    // is neither is deleted, and the call falls through to the offline check or
                    // the network.
                    JSONObject obj;
                    try {
                        obj = new JSONObject(data);
                        ((JsonHttpResponseHandler) handler).onSuccess(299, null, obj); //299 is just denote that its not a HTTP  Code , but from cache
                        return;
                    } catch (JSONException e) {
                        try {
                            ((JsonHttpResponseHandler) handler).onSuccess(299, null, new JSONArray(data));
                            return;
                        } catch (JSONException notArray) {
                            storage.removeItem(cacheKey);
                        }
                    }
                }
            }
        }

        // Offline with no usable cache: no request is attempted. The handler gets a synthetic
        // failure with status 599, so the page receives E_NONETWORK in the same shape as other
        // failures: raw text on the text path, the {"code","error"} object on the json path.
        if (!bHasNetwork) {
            if (!dataType.equalsIgnoreCase("json")) {
                ((TextHttpResponseHandler) handler).onFailure(599, null, "E_NONETWORK", null);
                return;
            }
            else {
                JSONObject obj;
                try {
                    obj = new JSONObject();
                    obj.put("code", "E_NONETWORK");
                    obj.put("error", "E_NONETWORK");
                    ((JsonHttpResponseHandler) handler).onFailure(599, null, null, obj); //599 is just denote that its not a HTTP  Code , but a network error
                    return;
                } catch (JSONException e) {}
            }
        }

        AsyncHttpClient client = appSettings.getClient();
        // Same Origin header as httpGet.
        Header[] headers = new Header[] {new BasicHeader("Origin", "localhost")};

        // For POST, "files" maps field names to data URIs. Each one is decoded and attached as an
        // upload stream named after the field plus the extension for its MIME type; for example,
        // field "photo" with image/png becomes photo.png. A file that fails to decode is logged
        // and left out, and the rest still post.
        if (type.equalsIgnoreCase("POST")) {
            //Parse file upload
            JSONObject files = objParams.optJSONObject("files");
            if (files != null) {
                if (requestParams == null) requestParams = new RequestParams();
                Iterator<String> iter = files.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        DataUri data = DataUri.parse((String) files.get(key), Charset.forName("UTF8"));
                        String filename = key + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(data.getMime());
                        requestParams.put(key, new ByteArrayInputStream(data.getData()), filename);
                    }
                    catch(Exception e) {
                        Log.e("MainActivity.invoke", "Failed to process file: " + key + " Exception:" + e.getMessage() + ":" + e.getClass().getName());
                    }
                }
            }
            client.post(mContext, URL, headers, requestParams, null, handler);
        }
        else client.get(mContext, URL, headers, requestParams, handler);
    }

    /**
     * Maps a URL path to a file under filesDir/html. Canonical paths are compared, so a path that
     * climbs out with "..", such as /../shared_prefs/x.xml, yields null, as does a failure to
     * resolve. The html directory itself is accepted.
     */
    File resolveHtmlFile(String path) {
        AppSettings appSettings = (AppSettings) mContext.getApplication();
        File base = new File(appSettings.getFilesDir(), "html");
        File f = new File(appSettings.getFilesDir(), "/html" + path);
        try {
            String basePath = base.getCanonicalPath();
            String filePath = f.getCanonicalPath();
            // The separator suffix stops a sibling such as html2 from passing the prefix test.
            if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return f;
    }

    /**
     * Reads a whole file as text in the platform default charset. An empty file gives "", and a
     * length above Integer.MAX_VALUE or any read error gives null.
     */
    public String readFromFile(File file) {
        String content;
        long len = file.length();
        if (len == 0) {
            content = "";
        } else if (len < 1 || len > Integer.MAX_VALUE) {
            content = null;
        } else {
            try (FileReader in = new FileReader(file)) {
                char[] c = new char[(int) len];
                // One read fills at most len chars. len counts bytes while the reader yields
                // characters, so multi-byte text produces fewer chars than len; only num chars are
                // kept and the mismatch is logged.
                int num = in.read(c);
                if (num != len) Log.e("MainActivity.WebView", "Incomplete read of "+file+". Read chars "+num+" of "+len);
                content = new String(c, 0, num); // num may be less than len
            } catch (Exception e) {
                content = null;
            }
        }
        return content;
    }

    /**
     * Alias that forwards to popup with the same arguments.
     */
    @JavascriptInterface
    public void popupS(String params, String callback) {
        popup(params, callback);
    }

    /**
     * Opens a new WebActivity for a result, passing the raw params as the "args" extra; the
     * callback is not used. On the UI thread it first hides the soft keyboard and sets the window
     * to keep it hidden. It then schedules the launch 250 ms later on the app's background
     * executor, which hops back to the UI thread to start the activity with
     * WebActivity.REQUEST_CODE.
     */
    @JavascriptInterface
    public void popup(final String params, String callback) {
        final Activity activity = mContext;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    View view = activity.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    final int DELAY = 250;
                    AppSettings appSettings = (AppSettings)activity.getApplication();
                    ScheduledExecutorService worker = appSettings.getBackgroundExecutor();
                    Runnable task = new Runnable() {
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(activity, WebActivity.class);
                                    intent.putExtra("args", params);
                                    activity.startActivityForResult(intent, WebActivity.REQUEST_CODE);
                                }
                            });
                        }
                    };
                    worker.schedule(task, DELAY, TimeUnit.MILLISECONDS);
                }
            });

    }

    /**
     * Removes this WebView through AppSettings.removeWebView, clears the root reference when this
     * view is the root, and finishes with RESULT_OK. Since clearing happens before finish,
     * callInRootWebView no longer targets the closing view. The callback is not used.
     */
    @JavascriptInterface
    public void close(String params, final String callback) {
        AppSettings appSettings = (AppSettings)mContext.getApplication();
        appSettings.removeWebView(webView);
        if (appSettings.getRootWebView() == webView) {
            appSettings.setRootWebView(null);
        }
        Intent resultIntent = new Intent();
        mContext.setResult(Activity.RESULT_OK, resultIntent);
        mContext.finish();
    }

    /**
     * Makes this WebView the target of callInRootWebView; a later close from this same view clears
     * it again.
     */
    @JavascriptInterface
    public void setRootWebview(String params, final String callback) {
        AppSettings appSettings = (AppSettings) mContext.getApplication();
        appSettings.setRootWebView(webView);
    }

    /**
     * Same call format and escaping as callInAllTabs, but aimed at the single root WebView; does
     * nothing when no root is set.
     */
    @JavascriptInterface
    public void callInRootWebView(String args, String callback) {
        JSONObject objParams;
        try {objParams = new JSONObject(args);}
        catch(JSONException e) {objParams = new JSONObject();}
        final String method = objParams.optString("method", null);
        String _args = objParams.optString("args", null);
        if (_args != null) {
            _args = _args.replace("\\", "\\\\").replace("'", "\\\'").replace("\n", "\\n"); //The order of replace is important
        }
        final String finalArgs = _args;
        AppSettings appSettings = (AppSettings)mContext.getApplication();
        final WebView rootWebView = appSettings.getRootWebView();
        if (rootWebView != null) {
            rootWebView.post(new Runnable() {
                @Override
                public void run() {
                    rootWebView.loadUrl("javascript:if (typeof(" + method + ") != 'undefined') " + method + "('" + finalArgs + "');");
                }
            });
        }
    }

    /**
     * Same format again, run in each WebView returned by getAllWebViews, each posted to that
     * view's own thread.
     */
    @JavascriptInterface
    public void callInAllViews(String args, String callback) {
        JSONObject objParams;
        try {objParams = new JSONObject(args);}
        catch(JSONException e) {objParams = new JSONObject();}
        final String method = objParams.optString("method", null);
        String _args = objParams.optString("args", null);
        if (_args != null) {
            _args = _args.replace("\\", "\\\\").replace("'", "\\\'").replace("\n", "\\n"); // The order of replace is important
        }
        final String finalArgs = _args;
        AppSettings appSettings = (AppSettings)mContext.getApplication();
        HashSet<WebView> webViews = appSettings.getAllWebViews();
        for (final WebView _webView : webViews){
            _webView.post(new Runnable() {
                @Override
                public void run() {
                    _webView.loadUrl("javascript:if (typeof(" + method + ") != 'undefined') " + method + "('" + finalArgs + "');");
                }
            });
        }
    }

    /**
     * Starts every registration by removing all geofences tied to the shared PendingIntent, and
     * resets mGeofencesAdded so onResult reads the coming success as the removal. Play services
     * calls this after connect(), and notifyLocation calls it directly on later calls; the Bundle
     * is ignored.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Connected to GoogleApiClient");
        mGeofencesAdded = false;
        try {
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent()).setResultCallback(this);
        } catch (SecurityException securityException) {
            // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            logSecurityException(securityException);
        }
    }

    private void logSecurityException(SecurityException securityException) {
        Log.e(TAG, "Invalid location permission. " +
                "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was
        // lost for some reason.
        // Refer to the reference doc for GoogleApiClient.ConnectionCallbacks
        Log.i(TAG, "Connection suspended");
        // onConnected() will be called again automatically when the service reconnects
    }

    /**
     * Shows a dialog carrying the connection error message, or "Location Error." when there is
     * none, plus setup instructions. No retry is attempted, and notifyLocation's callback gets
     * nothing.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        AppSettings appSettings = (AppSettings) mContext.getApplication();
        dialog.setTitle(appSettings.getAppTitle());
        String mesg = "Location Error";
        if (result.getErrorMessage() != null)
            mesg += ": " + result.getErrorMessage();
        else
            mesg += ".";
        dialog.setMessage(mesg + "\nPlease ensure Location Service is turned on and in Settings->Location->Mode " +
                "ensure 'High accuracy (Use GPS, Wi-Fi and mobile networks to determine location)' is selected.");
        dialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.create();
        dialog.show();
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(mContext, GeofenceTransitionsIntentService.class);
        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
        // calling addGeofences() and removeGeofences().
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Receives both the removal and the add results. A success with the flag false means the
     * removal finished: the flag is set true and the new list is added if non-empty, with this
     * object as the callback again. A success with the flag true confirms the add and is only
     * logged. Trace for two locations: onConnected, remove, onResult (false becomes true, add),
     * onResult (true, log). Any failure, at either step, shows a dialog with the mapped status
     * text.
     */
    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            if (!mGeofencesAdded) {
                Log.i(TAG, "Geofences Success Removal");
                mGeofencesAdded = true;
                // An empty list ends the sequence after the removal, so the flag stays true with
                // nothing registered.
                if (mGeofenceList != null && mGeofenceList.size() > 0) {
                    try {
                        LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, getGeofencingRequest(), getGeofencePendingIntent()).setResultCallback(this);
                    } catch (SecurityException securityException) {
                        // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
                        logSecurityException(securityException);
                    }
                }
            }
            else {
                Log.i(TAG, "Geofences Success Add");
            }
        } else {
            // Get the status code for the error and log it using a user-friendly message.
            String errorMessage = GeofenceErrorMessages.getErrorString(mContext, status.getStatusCode());
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            AppSettings appSettings = (AppSettings) mContext.getApplication();
            dialog.setTitle(appSettings.getAppTitle());
            dialog.setMessage("Location Error: " + errorMessage + "\nPlease ensure Location Service is turned on and in Settings->Location->Mode " +
                    "ensure 'High accuracy (Use GPS, Wi-Fi and mobile networks to determine location)' is selected.");
            dialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.create();
            dialog.show();
        }
    }

    /**
     * Builds a payment from the JSON fields MerchantCode, PaymentID, Currency, RefNo, Amount,
     * ProdDesc, UserName, UserEmail, UserContact, Remark, Lang and BackendURL. Missing fields
     * become empty strings through optString, and the merchant key comes from AppSettings rather
     * than the page. A JSON parse error goes to the callback; otherwise the callback is unused
     * here.
     */
    @JavascriptInterface
    public void makePayment(String args, String callback) {
        final JSONObject ret = new JSONObject();

        JSONObject objParams = new JSONObject();
        if (args != null)
            try {
                if (args.length() > 0)
                    objParams = new JSONObject(args);
                else
                    objParams = new JSONObject();
            } catch (JSONException e1) {
                try {
                    ret.put("error", e1.getMessage());
                } catch (JSONException ignored) {}
                invokeCallback(callback, ret);
                return;
            }

        AppSettings appSettings = (AppSettings) mContext.getApplication();

        IpayPayment payment = new IpayPayment();
        payment.setMerchantKey(appSettings.getIPayKey());
        payment.setMerchantCode(objParams.optString("MerchantCode"));
        payment.setPaymentId(objParams.optString("PaymentID"));
        payment.setCurrency(objParams.optString("Currency"));
        payment.setRefNo(objParams.optString("RefNo"));
        payment.setAmount(objParams.optString("Amount"));
        payment.setProdDesc(objParams.optString("ProdDesc"));
        payment.setUserName(objParams.optString("UserName"));
        payment.setUserEmail(objParams.optString("UserEmail"));
        payment.setUserContact(objParams.optString("UserContact"));
        payment.setRemark(objParams.optString("Remark"));
        payment.setLang(objParams.optString("Lang"));
        payment.setBackendPostURL(objParams.optString("BackendURL"));

        // The result object receives this bridge and the app settings, so the checkout outcome is
        // handled there rather than in this method.
        Intent checkoutIntent = Ipay.getInstance().checkout(payment, this.mContext, new iPay88_Result(this, appSettings));

        // Request code 1 identifies the checkout in the activity's result handling.
        mContext.startActivityForResult(checkoutIntent, 1);
    }


}

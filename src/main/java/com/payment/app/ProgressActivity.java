/*
 * Only a successful extraction raises the stored client version, so a failed or cut-short download
 * is requested again under the same number on the next check. Every exit goes through done, which
 * sets the result code and then finishes. Exits include having no network, an HTTP failure and an
 * archive that won't extract.
 */
package com.payment.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;

import org.apache.http.Header;

/**
 * Update check of the HTML client: installs client/client_(version + 1).zip from the server when it
 * has one, then finishes with a result (RESULT_OK when a new client was installed).
 */
public class ProgressActivity extends Activity {
    public static final int REQUEST_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));

        if (!AppSettings.isNetworkAvailable(getApplicationContext())) {
            done(RESULT_CANCELED);
            return;
        }

        final SharedPreferences settings = getSharedPreferences(MainActivity.CLIENT_VERSION_PREFS, MODE_PRIVATE);
        // The default 0 makes a fresh install ask for client_1. A stored 1 asks for client_2.zip.
        final int version = settings.getInt("version", 0) + 1;
        AppSettings appSettings = (AppSettings) getApplication();
        String url = appSettings.getServerURL() + "client/client_" + version + ".zip";
        Log.i("ProgressActivity", "Check: " + url);
        appSettings.getClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (MainActivity.extract(ProgressActivity.this, new ByteArrayInputStream(responseBody))) {
                    // Written only after extract returned true. commit writes synchronously, so
                    // the new number is stored before the caller receives RESULT_OK.
                    settings.edit().putInt("version", version).commit();
                    done(RESULT_OK);
                } else {
                    done(RESULT_CANCELED);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any non-success response lands here, for example a 404 when the server has no
                // newer package. The stored version is left as it was.
                Log.i("ProgressActivity", "No update: " + statusCode);
                done(RESULT_CANCELED);
            }
        });
    }

    /**
     * The result must be set before finish so the caller's onActivityResult receives this code
     * rather than the default.
     */
    private void done(int resultCode) {
        setResult(resultCode);
        finish();
    }
}

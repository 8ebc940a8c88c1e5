package com.payment.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup screen: shows the page at args.url ("args" extra, a JSON object with url and
 * hideStatusBar) with the same bridges as the tab.
 */
public class WebActivity extends Activity {
    /**
     * Request code for popups started from a popup. onActivityResult matches it so a BACK_TO_ROOT
     * result can travel further down.
     */
    public static final int REQUEST_CODE = 101;
    /**
     * Result code that makes each popup finish in turn and return the same code to the one below
     * it.
     */
    public static final int BACK_TO_ROOT = 10;

    WebView webView;
    WebViewInterface webViewInterface;
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JSONObject args;
        try {
            args = new JSONObject(getIntent().getStringExtra("args"));
        }
        catch (JSONException e) {
            // Malformed JSON falls back to an empty object: hideStatusBar is then false and
            // optString gives an empty url.
            args = new JSONObject();
        }
        if (args.optBoolean("hideStatusBar", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.fragment_main);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webViewInterface = new WebViewInterface(this, webView);
        // These names are the global objects the page's JavaScript calls.
        webView.addJavascriptInterface(webViewInterface, "Android");
        webView.addJavascriptInterface(new LocalStorageJavascriptInterface(getApplicationContext()), "LocalStorage");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning null lets the WebView fetch every non-localhost request itself.
                if (!"localhost".equals(uri.getHost())) {
                    return null;
                }
                // Chosen from the path's extension, for example /static/payment/index.html gives
                // text/html. An unknown extension gives a null type.
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.getPath()));
                // A null file is handled like a missing one, so both end in the empty response
                // below.
                File f = webViewInterface.resolveHtmlFile(uri.getPath());
                try {
                    if (f == null) {
                        throw new FileNotFoundException(uri.getPath());
                    }
                    return new WebResourceResponse(type, "UTF-8", new BufferedInputStream(new FileInputStream(f)));
                } catch (FileNotFoundException e) {
                    // A response with null data answers the request with no body, instead of
                    // letting a localhost request reach the network.
                    return new WebResourceResponse("text/plain", "UTF-8", null);
                }
            }
        });

        ((AppSettings) getApplication()).addWebView(webView);
        webView.loadUrl(args.optString("url"));
    }

    /**
     * Starts Facebook login with read permissions public_profile and email. The page's callback
     * receives a JSON object: {accessToken, userId} on success, or {error} on failure or cancel.
     */
    public void onFblogin(String args, final String callback) {
        // Kept in a field so that onActivityResult can hand the login screen's result back to the
        // SDK. Until this runs, unmatched results are dropped.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("accessToken", result.getAccessToken().getToken());
                    ret.put("userId", result.getAccessToken().getUserId());
                }
                catch (JSONException ignored) {}
                webViewInterface.invokeCallback(callback, ret);
            }

            @Override
            public void onCancel() {
                // A cancel reaches the page in the same shape as an error: {"error":"Login
                // cancelled"}.
                onError(new FacebookException("Login cancelled"));
            }

            @Override
            public void onError(FacebookException error) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("error", error.getMessage());
                }
                catch (JSONException ignored) {}
                webViewInterface.invokeCallback(callback, ret);
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE && resultCode == BACK_TO_ROOT) {
            // Closes every popup down to MainActivity.
            setResult(BACK_TO_ROOT, intent);
            finish();
        }
        else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // A scan with no contents, or with no callback registered under "scanQR", invokes
            // nothing.
            String callback = webViewInterface.getCallback("scanQR");
            if (scanResult != null && scanResult.getContents() != null && callback != null) {
                Map<String, String> data = new HashMap<String, String>();
                data.put("qrcode", scanResult.getContents());
                // Calls the page function directly with the JSON, for example
                // cb({"qrcode":"ABC"}).
                webView.loadUrl("javascript:" + callback + "(" + new JSONObject(data).toString() + ");");
            }
        }
        else if (callbackManager != null) {
            // Any other request code is handed to the Facebook login, if one was started.
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        AppSettings appSettings = (AppSettings) getApplication();
        // Removed before destroy so AppSettings keeps no destroyed WebView. The root reference is
        // cleared only when it points at this one.
        appSettings.removeWebView(webView);
        if (appSettings.getRootWebView() == webView) {
            appSettings.setRootWebView(null);
        }
        webView.destroy();
        super.onDestroy();
    }
}

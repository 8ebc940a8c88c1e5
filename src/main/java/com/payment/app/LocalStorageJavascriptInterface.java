/*
 * Exposes get, set, remove and clear on the shared LocalStorage to JavaScript in a WebView, and
 * each method passes its arguments straight to the store.
 */
package com.payment.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class LocalStorageJavascriptInterface {

    private Context mContext;
    private LocalStorage localStorageDBHelper;

    // constructor
    public LocalStorageJavascriptInterface(Context c) {
        mContext = c;
        // getInstance returns one store per process, so every instance of this class reads and
        // writes the same data.
        this.localStorageDBHelper = LocalStorage.getInstance(mContext);
    }

    @JavascriptInterface
    public String getItem(String key) {
        return localStorageDBHelper.getItem(key);
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        localStorageDBHelper.setItem(key, value);
    }

    @JavascriptInterface
    public void removeItem(String key) {
        localStorageDBHelper.removeItem(key);
    }

    @JavascriptInterface
    public void clear() {
        localStorageDBHelper.clear();
    }
}

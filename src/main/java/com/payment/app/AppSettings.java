/*
 * Process-wide application object that holds shared services and UI references for the rest of the
 * app. onCreate registers the object for activity lifecycle callbacks, stores it in a static field
 * that getContext returns, and sets up Branch. The HTTP client, scheduled executor, thread pool,
 * cache store and image downloader are each built on first request and then reused. The WebView
 * set, root WebView, main activity and web view interface are plain holders that other code sets
 * and reads. Two counters, moved by the start/stop and resume/pause callbacks, report whether any
 * activity is visible or in the foreground.
 */
package com.payment.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.squareup.picasso.OkHttp3Downloader;

import io.branch.referral.Branch;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppSettings extends Application implements Application.ActivityLifecycleCallbacks {

    private static final int appId = 3;

    /**
     * Assigned in onCreate, so getContext returns null until Application.onCreate has run.
     */
    private static AppSettings application;

    /**
     * The client, worker and thread pool are static, so every caller of their getters shares one
     * instance per process.
     */
    private static AsyncHttpClient client = null;
    private static ScheduledExecutorService worker = null;
    private static ThreadPoolExecutor threadPool = null;

    /**
     * Filled on the first getCacheStorage call; because CacheStorage.getInstance is itself a
     * singleton, this field caches the same object.
     */
    private CacheStorage cacheStorage = null;

    /**
     * Stays null until the two-argument getImageDownloader runs; the no-argument getter returns
     * null before that.
     */
    private OkHttp3Downloader imageDownloader = null;

    /**
     * Number of activities between onStart and onStop; for example, if A starts and then B starts
     * before A stops, the count is 2.
     */
    private static int visibleActivityCount = 0;

    /**
     * Number of activities between onResume and onPause.
     */
    private static int foregroundActivityCount = 0;

    private MainActivity mainActivity = null;

    /**
     * A set, so adding the same WebView twice keeps one entry and the second addWebView returns
     * false.
     */
    private HashSet<WebView> allWebViews = new HashSet<WebView>();
    private WebView rootWebView = null;

    private WebViewInterface ipayWebViewInterface = null;

    public int getAppId() {
        return appId;
    }

    public String getIPayKey() {
        return "YOUR_IPAY_KEY";
    }

    public void setIpayWebViewInterface(WebViewInterface webViewInterface) {
        this.ipayWebViewInterface = webViewInterface;
    }
    public WebViewInterface getIpayWebViewInterface() { return this.ipayWebViewInterface; }

    public void setRootWebView(WebView webview) {
        this.rootWebView = webview;
    }

    public WebView getRootWebView() {
        return this.rootWebView;
    }

    public boolean addWebView(WebView webview) {
        // True only if the WebView was not already held.
        return this.allWebViews.add(webview);
    }

    public boolean removeWebView(WebView webview) {
        // True only if the WebView was held.
        return this.allWebViews.remove(webview);
    }
    public HashSet<WebView> getAllWebViews() {
        // Returns the live set, so changes made through it change this holder.
        return this.allWebViews;
    }
    public void clearAllWebViews() {
        this.allWebViews.clear();
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
    public MainActivity getMainActivity() {
        return this.mainActivity;
    }

	public String getAppTitle() {
		return "Payment";
	}

    public String getBaseURL() {
        return "http://localhost/";
    }

    public String getServerURL() {
        return "http://server.example/";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering here lets the counters see every activity of the process from its first
        // start.
        registerActivityLifecycleCallbacks(this);

        application = this;

        Branch.getAutoInstance(this);
    }

    public static AppSettings getContext() {
        return application;
    }

    /**
     * ctx is used only on the first call; later calls return the stored instance whatever context
     * is passed.
     */
    public CacheStorage getCacheStorage(Context ctx) {
        if (this.cacheStorage == null) {
            this.cacheStorage = CacheStorage.getInstance(ctx);
        }

        return this.cacheStorage;
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        if (AppSettings.threadPool == null) {
            // Core and maximum sizes are both 10 and the queue is unbounded, so at most 10 tasks
            // run at once and further tasks wait rather than being rejected; the 30-second
            // keep-alive affects no threads here.
            AppSettings.threadPool = new ThreadPoolExecutor(10, 10, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }

        return AppSettings.threadPool;
    }

    public ScheduledExecutorService getBackgroundExecutor() {
        if (AppSettings.worker == null) {
            // One thread, so scheduled tasks run one after another.
            AppSettings.worker = Executors.newSingleThreadScheduledExecutor();
        }

        return AppSettings.worker;
    }

    public AsyncHttpClient getClient() {
        if (AppSettings.client == null) {
            AppSettings.client = createClient();
        }
        return AppSettings.client;
    }

    public OkHttp3Downloader getImageDownloader(Context ctx, long maxDiskCacheSize) {
        if (imageDownloader == null) {
            // Files go into an image_cache folder under the app cache directory; the folder and
            // maxDiskCacheSize only take effect on the first call.
            imageDownloader = new OkHttp3Downloader(new File(ctx.getCacheDir().getPath() + "/image_cache"), maxDiskCacheSize);
        }
        return imageDownloader;
    }

    public OkHttp3Downloader getImageDownloader() {
        return imageDownloader;
    }

    private AsyncHttpClient createClient() {
        // false keeps this library's SSL certificate checks; 80 and 443 are the HTTP and HTTPS
        // ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // AsyncHttpClient takes milliseconds, so this is 10 seconds.
        client.setTimeout(10 * 1000);
        // Cookies held in this store outlast a process restart.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
        client.setCookieStore(myCookieStore);
        // At most 10 connections are open at the same time.
        client.setMaxConnections(10);
        return client;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, which leaves the
        // result false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if (activeNetwork != null)
            isConnected = activeNetwork.isConnectedOrConnecting();

        return isConnected;
    }


    public static boolean isAppInForeground() {
        // True while at least one activity is resumed.
        return foregroundActivityCount > 0;
    }

    /**
     * True while at least one activity is started and not yet stopped.
     */
    public static boolean isAppVisible() { return visibleActivityCount > 0; }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        foregroundActivityCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        foregroundActivityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        visibleActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        visibleActivityCount--;
    }
}

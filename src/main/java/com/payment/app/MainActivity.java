/*
 * Hosts a web client in native tabs. onCreate unpacks each bundled client archive whose version is
 * newer than the stored one into files/html/static, starts ProgressActivity, and adds one
 * PlaceholderFragment tab per entry in urls. Each fragment's WebView serves requests for host
 * "localhost" from the unpacked files and streams jpeg/png images through the shared image
 * downloader. Deep links, push extras and TRX_UPDATE broadcasts are turned into page popups,
 * WebActivity launches or JavaScript calls. The AppSettings application object is the shared
 * state: it holds the base URL, the downloader, the thread pool and the set of live WebViews,
 * which onDestroy detaches and destroys.
 */
package com.payment.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.AppLinks;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Response;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    /**
     * One tab per entry, each a path relative to AppSettings.getBaseURL(). The length sets both
     * the pager count and the number of tabs, and a length of 1 hides the tab bar in onCreate.
     */
    static String[] urls = {
        "static/payment/index.html?istab=true",
    };

    /**
     * Parallel to urls and read with the same index, so it must have at least as many entries as
     * urls or getPageTitle and the tab loop in onCreate throw.
     */
    static String[] tab_titles = {
        "Payment",
    };

    /**
     * Upper bound for the image disk cache, 1024^3 = 1073741824 bytes, which still fits in an int.
     */
    private static final int MAX_DISK_CACHE_SIZE = 1024 * 1024 * 1024; // 1 GB
    /**
     * Lower bound, 5 * 1024 * 1024 = 5242880 bytes. It is also the starting value, so a failed
     * StatFs call still yields a usable size.
     */
    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024; // 5 MB

    /**
     * Returns one seventh of the per-app memory class, in bytes. The multiply runs in long, so a
     * large class cannot overflow before the cast. Example: a class of 192 MB gives 1048576 * 192
     * = 201326592, and 201326592 / 7 = 28760941 bytes, about 27 MB.
     */
    private int calculateImageMemoryCacheSize() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        // Only apps that declare a large heap in the manifest get the larger memory class.
        boolean largeHeap = (getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        // getLargeMemoryClass exists only from Honeycomb, so it is called only behind this SDK
        // check and through the annotated nested class.
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = ActivityManagerHoneycomb.getLargeMemoryClass(am);
        }
        // Target ~1/7 of the heap
        return (int)(1024L * 1024L * memoryClass / 7 );
    }

    /**
     * Sizes the disk cache at 2% of the total size (block count, not free space) of the filesystem
     * holding cache/<path>, clamped to [5 MB, 1 GB]. Example: a 16 GB volume gives 17179869184 /
     * 50 = 343597383 bytes and is kept. A 100 MB volume gives 2 MB and is raised to 5 MB. A 64 GB
     * volume gives about 1.37 GB and is capped at 1 GB.
     */
    private long calculateDiskCacheSize(String path) {
        long size = MIN_DISK_CACHE_SIZE;

        // StatFs reports on the filesystem that holds this path. If the path cannot be statted,
        // the constructor throws IllegalArgumentException, which is caught below and leaves size
        // at the minimum.
        File dir = new File(getCacheDir().getPath() + "/" + path);

        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // The long getters exist from API 18. The older branch casts to long before
            // multiplying so that the int product cannot overflow on large volumes.
            long available = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                ? statFs.getBlockCountLong() * statFs.getBlockSizeLong()
                : (long)statFs.getBlockCount() * statFs.getBlockSize();
            // Dividing by 50 keeps 2% of the volume.
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }

        // Bound inside min/max size for disk cache
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links, so an entry such as "../x" is
     * judged by where it really lands. Requiring a separator after the base stops a sibling such
     * as "static2/a" from matching base "static". An IOException returns false, and callers then
     * skip or reject the file.
     */
    private static boolean isInsideFolder(File base, File f) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = f.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Holds the API 11 call apart so the TargetApi annotation covers only this method. It is
     * reached only after the SDK check in calculateImageMemoryCacheSize.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class ActivityManagerHoneycomb {
        static int getLargeMemoryClass(ActivityManager activityManager) {
            return activityManager.getLargeMemoryClass();
        }
    }

    /**
     * Unzips the stream into files/html/static/. It returns true only when every entry was read
     * without an IOException; entries skipped by the containment check do not count as failures.
     * onCreate records the archive's version only on true, so a failed extraction is tried again
     * on the next launch. Existing files are overwritten entry by entry.
     */
    static boolean extract(Activity activity, InputStream file) {
        String location = activity.getFilesDir() + "/html/static/";
        File fFolder = new File(location);
        // mkdir creates only the last level and fails quietly if files/html is missing. The
        // per-entry mkdirs further down creates the whole chain in that case.
        fFolder.mkdir();

        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(file));
        if (zin != null) {
            try {
                ZipEntry ze = null;
                // A single 8 KB buffer is reused for every entry and also sets the size of the
                // buffered output.
                int lenBuffer = 8192;
                byte[] buffer = new byte[lenBuffer];
                // getNextEntry positions the stream at the next entry's data; read then returns -1
                // at the end of that entry, not at the end of the archive.
                while ((ze = zin.getNextEntry()) != null) {
                    Log.i("MainActivity", "Unzip File: " + ze.getName());

                    // The entry name is appended as-is and may contain "..", which is why the
                    // containment check comes before any file is written.
                    File f = new File(location + ze.getName());
                    // closeEntry skips the rest of the rejected entry so the loop can move on to
                    // the next one.
                    if (!isInsideFolder(fFolder, f)) {
                        zin.closeEntry();
                        continue;
                    }
                    // Parents are created here because an archive need not list directory entries,
                    // or list them before the files inside them.
                    File fParent = f.getParentFile();
                    if (!fParent.exists()) {
                        fParent.mkdirs();
                    }

                    // Directory entries carry no data. A plain file already at that path is
                    // deleted so the directory can take its place.
                    if (ze.isDirectory()) {
                        zin.closeEntry();

                        if (f.exists() && f.isFile()) {
                            f.delete();
                        }

                        if (!f.exists()) {
                            f.mkdir();
                        }
                    }
                    else {
                        // A directory at a file's path is removed first. delete fails on a
                        // non-empty directory, and opening the stream then throws
                        // FileNotFoundException, which ends the whole extraction with false.
                        if (f.exists() && f.isDirectory()) {
                            f.delete();
                        }

                        // try-with-resources closes the buffered stream and the file stream even
                        // if writing fails. The zip stream stays open for the next entry.
                        try (FileOutputStream fout = new FileOutputStream(f);
                             BufferedOutputStream bos = new BufferedOutputStream(fout, lenBuffer)) {
                            int sz;
                            // Each read returns at most one buffer of the current entry's
                            // uncompressed bytes, and -1 once that entry is exhausted.
                            while ((sz = zin.read(buffer, 0, buffer.length)) != -1) {
                                bos.write(buffer, 0, sz);
                            }

                            bos.flush();
                        }
                        zin.closeEntry();
                    }
                }

                // Closing the zip stream also closes the wrapped asset stream.
                zin.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    zin.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position);
        }

        /**
         * The page count follows urls, so adding a tab means adding to both urls and tab_titles.
         */
        @Override
        public int getCount() {
            // Show total pages.
            return urls.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexed by position, so tab_titles must cover every index below getCount().
            return tab_titles[position];
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        public static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Bridge exposed to the page as window.Android. callback and getWebViewInterface read it,
         * and the activity's onDestroy clears it.
         */
        WebViewInterface webViewInterface = null;
        WebView webView = null;
        /**
         * Cached across onCreateView calls: the first inflated view, with its WebView and loaded
         * page, is returned again whenever the framework asks for the view.
         */
        View rootView = null;

        /**
         * Set only when this tab's own start page has finished loading. Together with invokeOnLoad
         * it lets a visibility change that arrives before the load run onVisible once the page is
         * ready.
         */
        boolean bLoaded = false;
        boolean invokeOnLoad = false;

        public PlaceholderFragment() {
        }

        /**
         * The section number goes into the arguments Bundle so that a fragment recreated by the
         * framework still knows which url to load.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds everything on the first call only; later calls skip to returning the cached
            // view.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_main, container, false);
                // Indexes urls and tab_titles, so it must lie in range for both.
                final int section = getArguments().getInt(ARG_SECTION_NUMBER);

                webView = (WebView) rootView.findViewById(R.id.webView);
                // Remote WebView debugging is switched on only for debuggable builds on KitKat or
                // later. The call is static, so it affects every WebView in the process.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }

                final AppSettings appSettings = (AppSettings) getActivity().getApplication();

                // Replaces the page's alert() with a native dialog titled with the app title. The
                // dialog cannot be cancelled, so the OK button is the only exit and always calls
                // confirm(), which releases the waiting alert call. Returning true tells the
                // WebView the alert was handled.
                WebChromeClient webChromeClient = new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        new AlertDialog.Builder(getActivity())
                            .setTitle(appSettings.getAppTitle())
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                            .setCancelable(false)
                            .create()
                            .show();
                        return true;
                    }
                };

                webView.setWebChromeClient(webChromeClient);

                // Maps file extensions to MIME types for responses built in
                // shouldInterceptRequest.
                final MimeTypeMap mime = MimeTypeMap.getSingleton();
                webViewInterface = new WebViewInterface(getActivity(), webView);

                WebSettings settings = webView.getSettings();
                // LOAD_DEFAULT follows normal HTTP cache headers for requests that are not
                // intercepted below.
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);

                // The two bridges appear to page script as window.Android and window.LocalStorage.
                // They are registered before the first loadUrl, so the start page can already see
                // them.
                webView.addJavascriptInterface(webViewInterface, "Android");
                LocalStorageJavascriptInterface localStorage = new LocalStorageJavascriptInterface(
                    getActivity().getApplicationContext());
                webView.addJavascriptInterface(localStorage, "LocalStorage");
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Activity activity = getActivity();
                        if (activity != null && appSettings != null) {
                                String page_url = appSettings.getBaseURL() + urls[section];
                            if (view == webView && url.startsWith(page_url)) {
                                bLoaded = true;
                                Log.i("MainActivity", "loaded:" + url);
                                if (invokeOnLoad) {
                                    // Runs the onVisible call that setUserVisibleHint postponed
                                    // because the page was not yet loaded.
                                    onVisible();
                                }
                            }
                        }
                    }

                    // Shared by both platform overloads and decides among three outcomes. Host
                    // "localhost" is served from files/html. Other hosts with a jpeg or png
                    // extension are streamed through the image downloader. Anything else returns
                    // null, so the WebView loads it normally.
                    public WebResourceResponse shouldInterceptRequest(WebView view, Uri uri) {
                        WebResourceResponse webResponse = null;
                        String path = uri.getPath();
                        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                        String type = null;
                        if (extension != null) {
                            // An extension with no known MIME type leaves type null, and the
                            // response then carries no content type.
                            type = mime.getMimeTypeFromExtension(extension);
                        }

                        String host = uri.getHost();
                        if (host != null && host.equals("localhost")) {
                            File f = new File(appSettings.getFilesDir(), "/html" + path);
                            File htmlDir = new File(appSettings.getFilesDir(), "html");
                            try {
                                // A path that resolves outside files/html, for example through
                                // "..", is handled exactly like a missing file.
                                if (!isInsideFolder(htmlDir, f)) {
                                    throw new FileNotFoundException(path);
                                }
                                InputStream fis = new BufferedInputStream(new FileInputStream(f));
                                webResponse = new WebResourceResponse(type, "UTF-8", fis);
                            } catch (FileNotFoundException e) {
                                // A missing or rejected local file gets an empty text/plain
                                // response, so the request never falls through to the network.
                                webResponse = new WebResourceResponse("text/plain", "UTF-8", null);
                            }
                        }
                        else if (host != null && extension != null && (extension.equals("jpeg") || extension.equals("png"))) {
                            // The latch and the atomic reference hand the downloaded stream from a
                            // pool thread to whichever thread reads the response. The response is
                            // therefore returned at once, without waiting for the download.
                            final CountDownLatch haveData = new CountDownLatch(1);
                            final AtomicReference<InputStream> inputStreamRef = new AtomicReference<InputStream>();
                            appSettings.getThreadPoolExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    InputStream stream = null;
                                    try {
                                        // Fetches the same URL through the app-wide image
                                        // downloader as an OkHttp request and keeps the body's
                                        // byte stream.
                                        Response response = appSettings.getImageDownloader().load(new okhttp3.Request.Builder().url(uri.toString()).build());
                                        okhttp3.ResponseBody body = response.body();
                                        stream = body.byteStream();
                                        inputStreamRef.set(stream);
                                        haveData.countDown();
                                    }
                                    catch (IOException e) {
                                    }
                                    // Both outcomes set the reference and count the latch down.
                                    // After an IOException an empty stream is substituted, so
                                    // readers get -1 at once instead of waiting out the timeout.
                                    if (stream == null) {
                                        inputStreamRef.set(new ByteArrayInputStream(new byte[0]));
                                        haveData.countDown();
                                    } else {
                                        inputStreamRef.set(stream);
                                        haveData.countDown();
                                    }
                                }
                            });
                            // Lazy stream handed to the WebView. Every read waits up to 100
                            // seconds for the download to settle, then delegates to the stored
                            // stream. An interrupt while waiting reads as end of stream (-1).
                            InputStream inputStream = new InputStream() {
                                @Override
                                public int read(byte[] buffer) throws IOException {
                                    int bytesRead = -1;
                                    try {
                                        haveData.await(100, TimeUnit.SECONDS);
                                    } catch (InterruptedException e) {
                                        return bytesRead;
                                    }
                                    bytesRead = inputStreamRef.get().read(buffer);
                                    return bytesRead;
                                }

                                @Override
                                public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                                    int bytesRead = -1;
                                    try {
                                        haveData.await(100, TimeUnit.SECONDS);
                                    } catch (InterruptedException e) {
                                        return bytesRead;
                                    }
                                    bytesRead = inputStreamRef.get().read(buffer, byteOffset, byteCount);
                                    return bytesRead;
                                }

                                @Override
                                public int available() throws IOException {
                                    // Never blocks: it reports 0 bytes while the download is still
                                    // pending.
                                    return (haveData.getCount() > 0) ? 0 : inputStreamRef.get().available();
                                }

                                @Override
                                public int read() throws IOException {
                                    int bytesRead = -1;
                                    try {
                                        haveData.await(100, TimeUnit.SECONDS);
                                    } catch (InterruptedException e) {
                                        return bytesRead;
                                    }
                                    bytesRead = inputStreamRef.get().read();
                                    return bytesRead;
                                }
                            };
                            // The type comes from the extension, e.g. "png" gives image/png.
                            webResponse = new WebResourceResponse(type, "UTF-8", inputStream);
                        }

                        return webResponse;
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        WebResourceResponse response = null;
                        if (Build.VERSION.SDK_INT >= 21) {
                            Uri uri = request.getUrl();
                            response = shouldInterceptRequest(view, uri);
                        }
                        return response;
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        // Overload used on older platforms, which pass the URL as a string.
                        return shouldInterceptRequest(view, Uri.parse(url));
                    }
                });

                // Appends "isnative=true&type=android" with "&" when the tab path already has a
                // query and "?" otherwise. Example: "static/payment/index.html?istab=true"
                // contains '?', so the result ends "?istab=true&isnative=true&type=android".
                String url = appSettings.getBaseURL() + urls[section];
                if (url.indexOf('?') >= 0) {
                    url += '&';
                }
                else {
                    url += '?';
                }
                url += "isnative=true&type=android";
                Log.i("MainActivity", "Load URL: " + url);

                // On recreation nothing is loaded here: onViewStateRestored puts back the saved
                // WebView history instead.
                if (savedInstanceState == null) {
                    webView.loadUrl(url);
                }

                // Registers the WebView with the application so that TRX_UPDATE broadcasts reach
                // it and onDestroy can clear it.
                appSettings.addWebView(webView);
            }
            else {
                Log.i("MainActivity", "return existing rootView");
            }

            return rootView;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Writes the WebView's back/forward history into the fragment's saved state, for
            // onViewStateRestored to read back.
            webView.saveState(outState);
        }

        @Override
        public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            webView.restoreState(savedInstanceState);
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            // The pager reports visibility here. Before the start page has finished, the refresh
            // is only remembered through invokeOnLoad; afterwards it runs at once.
            super.setUserVisibleHint(isVisibleToUser);

            if (isVisibleToUser) {
                if (!bLoaded) {
                    invokeOnLoad = true;
                }
                else {
                    onVisible();
                }
            }
        }

        /**
         * Waits 500 ms, then calls the page's onRefresh if the page defines one. The typeof guard
         * stops a script error on pages without it.
         */
        public void onVisible() {
            if (rootView != null) {
                final WebView webView = (WebView) rootView.findViewById(R.id.webView);
                if (webView != null) {
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:if (typeof(onRefresh) != 'undefined') onRefresh();");
                        }
                    }, 500);
                }
            }
        }

        /**
         * Looks up the script function registered for the event through the bridge and calls it
         * with the data as a JSON object literal. Example: event "scanQR" registered as "f" with
         * {qrcode: "ABC"} runs javascript:f({"qrcode":"ABC"});. Nothing happens when no function
         * is registered. getView requires the fragment's view to exist.
         */
        public void callback(String event, Map<String, String> data) {
            String callback = webViewInterface.getCallback(event);
            if (callback != null) {
                JSONObject obj = new JSONObject(data);

                WebView web = (WebView)getView().findViewById(R.id.webView);
                web.loadUrl("javascript:" + callback + "(" + obj.toString() + ");" );
            }
        }

        public WebViewInterface getWebViewInterface() {
            return webViewInterface;
        }

        /**
         * Same call shape as callback, but the caller passes the script function name directly
         * instead of an event name.
         */
        public void callJavascript(String returnQR, Map<String, String> data) {
            JSONObject obj = new JSONObject(data);

            WebView web = (WebView)getView().findViewById(R.id.webView);
            web.loadUrl("javascript:" + returnQR + "(" + obj.toString() + ");" );
        }
    }

    boolean isPausing = false;
    /**
     * Cleared in onCreate and set once ProgressActivity returns.
     */
    boolean isUpdated = false;

    /**
     * Created in onCreate and cleared in onDestroy. onNewIntent and onActivityResult find each
     * tab's fragment through it, by tags "0", "1" and so on.
     */
    FragmentTabHost mTabHost;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Detaches the application-wide references first, so AppSettings no longer holds this
        // activity or its WebViews once it is gone.
        AppSettings appSettings = (AppSettings)getApplication();
        appSettings.setMainActivity(null);
        appSettings.setRootWebView(null);
        appSettings.clearAllWebViews();

        if (mTabHost != null) {
            int count = mTabHost.getChildCount();
            for (int i = 0; i < count; i++)
            {
                // Tags are the tab indexes as decimal strings, matching the newTabSpec tags set in
                // onCreate.
                PlaceholderFragment fragment = (PlaceholderFragment)getSupportFragmentManager().findFragmentByTag(Integer.toString(i, 10));
                if (fragment != null) {
                    if (fragment.rootView != null) {
                        ((ViewGroup)fragment.rootView).removeAllViews();
                    }

                    // Clears the bridge's WebView and Context fields so the bridge no longer
                    // refers to the destroyed views.
                    if (fragment.webViewInterface != null) {
                        fragment.webViewInterface.webView = null;
                        fragment.webViewInterface.mContext = null;
                        fragment.webViewInterface = null;
                    }

                    RelativeLayout layout = (RelativeLayout)fragment.rootView.findViewById(R.id.webviewRelativeLayout);
                    if (layout != null) {
                        layout.removeAllViews();
                    }

                    // The WebView is destroyed only after its children and parent layouts have
                    // been emptied.
                    if (fragment.webView != null) {
                        fragment.webView.removeAllViews();
                        fragment.webView.destroy();
                    }

                    fragment.onDestroy();
                }
            }

            mTabHost.clearAllTabs();
            mTabHost = null;
        }
        // Pairs with the registerReceiver call at the end of onCreate.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles an intent delivered to the already running activity. It covers the same
        // deep-link and push cases as onCreate, except that a push here opens as a popup inside
        // the current tab rather than as a WebActivity.
        super.onNewIntent(intent);

        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            // Reads the target URL carried by an App Links intent. Only like-to-win share links
            // with a "liketowin" query parameter are acted on.
            Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, intent);
            if (targetUrl != null) {
                if (targetUrl.toString().contains("/liketowin-share/")) {
                    String likeToWin = targetUrl.getQueryParameter("liketowin");
                    if (likeToWin != null) {
                        // String.format puts the id into the page's JSON parameter. Example:
                        // liketowin=42 gives parameter={"like_to_win_id":"42"}.
                        final String url = String.format(((AppSettings) getApplication()).getBaseURL() +
                            "static/pages/mobilepopup.html?channel=18&page=110&pagename=Like To Win&subpage=6&pagecache=false&v=2.38&parameter={\"like_to_win_id\":\"%s\"}", likeToWin);

                        // Posting to the tab host defers the WebActivity launch until the current
                        // message finishes.
                        mTabHost.post(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject objParams = new JSONObject();
                                try {
                                    objParams.put("url", url);
                                    objParams.put("hideStatusBar", true);
                                }
                                catch (JSONException e) {
                                }

                                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                                intent.putExtra("args", objParams.toString());
                                startActivityForResult(intent, WebActivity.REQUEST_CODE);
                            }
                        });
                    }
                }
            }
        }

        Bundle bundle = intent.getExtras();
        // A non-null "id" extra marks the intent as a push notification, and "type" defaults to
        // "news".
        if (bundle != null && bundle.get("id") != null) {
            Log.i("MainActivity.RECVGCM", "Received id: " + bundle.get("id"));
            Log.i("MainActivity.RECVGCM", "Received title: " + bundle.get("title"));
            Log.i("MainActivity.RECVGCM", "Received text: " + bundle.get("text"));
            Log.i("MainActivity.RECVGCM", "Received type: " + bundle.getString("type", "news"));

            String type = bundle.getString("type", "news");
            String id = bundle.get("id").toString();
            String url = null;

            // Case-insensitive: "location" opens page 100 (Promotion), "wingame" opens page 106
            // (Voucher News), and any other type opens page 106 (NEWS). In the wingame format
            // "%%20" comes out as a literal "%20".
            if (type.equalsIgnoreCase("location")) {
                url = String.format(((AppSettings) getApplication()).getBaseURL() +
                    "static/pages/mobilepopup.html?channel=18&page=100&pagename=Promotion&subpage=4&v=2.36&parameter={\"id\":\"%s\"}", id);
            }
            else if (type.equalsIgnoreCase("wingame")) {
                url = String.format(((AppSettings) getApplication()).getBaseURL() +
                    "static/pages/mobilepopup.html?channel=18&page=106&pagename=Voucher%%20News&subpage=3&v=2.36&parameter={\"id\":\"%s\"}", id);
            }
            else {
                url = String.format(((AppSettings) getApplication()).getBaseURL() +
                    "static/pages/mobilepopup.html?channel=18&page=106&pagename=NEWS&subpage=2&v=2.36&parameter={\"id\":\"%s\"}", id);
            }

            if (url != null) {
                // getCurrentTab is -1 when there are no tabs, and the popup is then skipped.
                int iCurrentTab = mTabHost.getCurrentTab();
                if (iCurrentTab > -1) {
                    PlaceholderFragment fragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentByTag(Integer.toString(iCurrentTab, 10));
                    if (fragment != null && fragment.rootView != null) {
                        WebView webView = (WebView) fragment.rootView.findViewById(R.id.webView);
                        if (webView != null) {
                            WebViewInterface webViewInterface = fragment.getWebViewInterface();

                            JSONObject objParams = new JSONObject();
                            try {
                                objParams.put("url", url);
                                objParams.put("hideStatusBar", true);
                            }
                            catch (JSONException e) {
                            }

                            // Opens the page through the current tab's bridge, with the same
                            // url/hideStatusBar arguments that WebActivity receives.
                            webViewInterface.popup(objParams.toString(), null);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order: SDKs, layout, system UI flags, registration with AppSettings, caches,
        // client archive extraction, ProgressActivity, tabs, GCM, deep link and push, location
        // permission, then the broadcast receiver.
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        setContentView(R.layout.activity_main);

        // Only a portrait start clears the immersive and fullscreen flags. onConfigurationChanged
        // sets them in landscape and clears them in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            decorView.setSystemUiVisibility(uiOptions);
        }
        AppSettings appSettings = (AppSettings)getApplication();
        appSettings.setMainActivity(this);

        // The app's cache storage is emptied on every launch of this activity.
        appSettings.getCacheStorage(this).clearCache();

        // Passes the computed disk size to the shared image downloader that image interception
        // fetches through.
        long diskSize = calculateDiskCacheSize("image_cache");
        appSettings.getImageDownloader(getApplicationContext(), diskSize);

        try {
            SharedPreferences settings = getSharedPreferences(CLIENT_VERSION_PREFS, MODE_PRIVATE);
            // Archives in assets/client are sorted as strings. That order matches numeric version
            // order only when the numbers have the same count of digits.
            String[] files = getAssets().list("client");
            Arrays.sort(files);

            for (String file : files) {
                Log.i("MainActivity", "Enumerate Files:" + file);
                if (file.startsWith("client_") && file.endsWith(".zip")) {
                    // 7 is the length of "client_". Example: "client_12.zip" yields "12". A
                    // non-numeric name throws NumberFormatException and is skipped.
                    String strFile = file.substring(7, file.indexOf('.'));

                    try {
                        int version = Integer.parseInt(strFile, 10);
                        Log.i("MainActivity", "Version: " + version);

                        int currentVersion = settings.getInt("version", 0);
                        // Only an archive newer than the stored version (0 when none is stored) is
                        // extracted, so older or equal archives are never unpacked again.
                        if (currentVersion < version) {
                            // New version, extract.
                            Log.i("MainActivity", "Extract Version: " + version);

                            // change settings once the whole archive is extracted
                            if (extract(this, getAssets().open("client/" + file))) {
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("version", version);
                                // commit writes synchronously, so the version is on disk before
                                // the next archive is considered.
                                editor.commit();
                            }
                        }
                    }
                    catch (NumberFormatException nfe) {
                    }
                }
            }
        }
        catch(IOException ioe) {
        }

        // check for update
        isUpdated = false;
        // onCreate already runs on the UI thread, so runOnUiThread starts ProgressActivity at
        // once. Its return is handled in onActivityResult, which reloads every tab.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, ProgressActivity.class);
                startActivityForResult(intent, ProgressActivity.REQUEST_CODE);
            }
        });

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // Binds the tab host to the support fragment manager and the realtabcontent container.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        int i;
        for (i = 0; i < urls.length; i++) {
            Bundle b = new Bundle();
            b.putInt(PlaceholderFragment.ARG_SECTION_NUMBER, i);

            // The tag is the index as a string and the arguments carry the section number, the
            // same values newInstance would set.
            mTabHost.addTab(mTabHost.newTabSpec(Integer.toString(i, 10)).setIndicator(tab_titles[i]), PlaceholderFragment.class, b);
        }

        // Each indicator's title TextView gets 12 sp white text.
        for(i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(12);
            tv.setTextColor(Color.WHITE);
        }

        if (urls.length == 1) {
            mTabHost.getTabWidget().setVisibility(View.GONE);
        }

        // Registration with GCM runs only when Play services is usable, no valid id is stored for
        // this app version, and a network is available.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(this);

            if (AppSettings.isNetworkAvailable(getApplicationContext()) && regid.isEmpty()) {
                registerInBackground();
            }
        }
        else {
            Log.i("xyz " + getClass().getSimpleName() + "-onCreate", "No valid Google Play Services APK found.");
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, intent);
            if (targetUrl != null) {
                if (targetUrl.toString().contains("/liketowin-share/")) {
                    String likeToWin = targetUrl.getQueryParameter("liketowin");
                    if (likeToWin != null) {
                        final String url = String.format(((AppSettings) getApplication()).getBaseURL() +
                            "static/pages/mobilepopup.html?channel=18&page=110&pagename=Like To Win&subpage=6&pagecache=false&v=2.38&parameter={\"like_to_win_id\":\"%s\"}", likeToWin);

                        mTabHost.post(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject objParams = new JSONObject();
                                try {
                                    objParams.put("url", url);
                                    objParams.put("hideStatusBar", true);
                                }
                                catch (JSONException e) {
                                }

                                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                                intent.putExtra("args", objParams.toString());
                                startActivityForResult(intent, WebActivity.REQUEST_CODE);
                            }
                        });
                    }
                }
            }
        }

        Bundle bundle = intent.getExtras();
        // The push extras are read here but the page is chosen and opened inside the posted
        // Runnable, which starts WebActivity after setup finishes.
        if (bundle != null && bundle.get("id") != null) {
            Log.i("MainActivity.RECVGCM", "Received id: " + bundle.get("id"));
            Log.i("MainActivity.RECVGCM", "Received title: " + bundle.get("title"));
            Log.i("MainActivity.RECVGCM", "Received text: " + bundle.get("text"));
            Log.i("MainActivity.RECVGCM", "Received type: " + bundle.getString("type", "news"));

            final String type = bundle.getString("type", "news");

            mTabHost.post(new Runnable() {
                @Override
                public void run() {
                    String id = bundle.get("id").toString();

                    String url = null;

                    if (type.equalsIgnoreCase("location")) {
                        url = String.format(((AppSettings) getApplication()).getBaseURL() +
                            "static/pages/mobilepopup.html?channel=18&page=100&pagename=Promotion&subpage=4&v=2.36&parameter={\"id\":\"%s\"}", id);
                    }
                    else if (type.equalsIgnoreCase("wingame")) {
                        url = String.format(((AppSettings) getApplication()).getBaseURL() +
                            "static/pages/mobilepopup.html?channel=18&page=106&pagename=Voucher%%20News&subpage=3&v=2.36&parameter={\"id\":\"%s\"}", id);
                    }
                    else {
                        url = String.format(((AppSettings) getApplication()).getBaseURL() +
                            "static/pages/mobilepopup.html?channel=18&page=106&pagename=NEWS&subpage=2&v=2.36&parameter={\"id\":\"%s\"}", id);
                    }

                    JSONObject objParams = new JSONObject();
                    try {
                        objParams.put("url", url);
                        objParams.put("hideStatusBar", true);
                    }
                    catch (JSONException e) {
                    }

                    Intent intent = new Intent(MainActivity.this, WebActivity.class);
                    intent.putExtra("args", objParams.toString());
                    startActivityForResult(intent, WebActivity.REQUEST_CODE);
                }
            });
        }

        // Runtime location permission on Marshmallow and later. The explanation dialog shows only
        // when the system says a rationale is due. Request code 2 is answered in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                    shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    new AlertDialog.Builder(MainActivity.this)
                        .setMessage("Please allow us access to location permission in order for us to provide you with information on offers when you're near our branches.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(
                                    new String[]{
                                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                    },
                                    2);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
                }
                else {
                    requestPermissions(
                        new String[] {
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        },
                        2);
                }
            }
        }

        // Because of the permission argument, only senders holding
        // "<package>.permission.TRX_UPDATE" can deliver TRX_UPDATE to this receiver.
        registerReceiver(broadcastReceiver, new IntentFilter("TRX_UPDATE"), getPackageName() + ".permission.TRX_UPDATE", null);
    }

    /**
     * Constants
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Preference key for the versionCode under which the stored registration id was obtained.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Name of the preferences file that holds the version of the last client archive unpacked.
     */
    public static final String CLIENT_VERSION_PREFS = "ClientVersion";

    /**
     * GCM sender ID (project number).
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Set in onCreate when Play services is available, and created lazily in registerInBackground
     * if still null.
     */
    GoogleCloudMessaging gcm;

    /**
     * Static, so the id read by getRegistrationId or obtained by registerInBackground is visible
     * without an activity instance.
     */
    static public String regid;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Lists every permission in the result that was not granted, one line each; anything other
        // than fine location is labelled coarse. Example: both denied gives two lines. When all
        // are granted, or the result arrays are empty, no dialog appears.
        switch (requestCode) {
            case 2: {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        String permission = "Access to Coarse Location";
                        if (permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                            permission = "Access to Fine Location";
                        }

                        sb.append("Permission for " + permission + " is not granted\n");
                    }
                }

                if (sb.length() > 0) {
                    new AlertDialog.Builder(MainActivity.this)
                        .setMessage(sb.toString())
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create()
                        .show();
                }

                break;
            }
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If it
     * doesn't, display a dialog that allows users to download the APK from the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A recoverable error shows the Play services dialog; an
        // unrecoverable one finishes the activity. Both return false, so GCM setup is skipped.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST)
                    .show();
            }
            else {
                Log.i("MainActivity.GCM", "This device is not supported.");
                finish();
            }
            return false;
        }

        return true;
    }

    /**
     * Gets the current registration id for application on GCM service.
     *
     * @return registration id, or empty string if there is no stored
     *         registration for the current app version.
     */
    private String getRegistrationId(Context context) {
        // The preferences file is named after this class's simple name, "MainActivity".
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("MainActivity.GCM", "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration id
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("MainActivity.GCM", "App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration id and app versionCode in the
     * application's shared preferences once the server has taken the id.
     */
    private void registerInBackground() {
        // gcm.register blocks, so it runs on an AsyncTask thread. The id is stored only in the
        // onSuccess callback, after the server has accepted it; a failed submission leaves nothing
        // stored, and the next launch registers again.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("regId", regid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AppSettings appSettings = (AppSettings) getApplication();
                    AsyncHttpClient client = appSettings.getClient();
                    RequestParams requestParams = new RequestParams();
                    // The server receives a single query parameter "i" holding the JSON text
                    // {"regId": ...}.
                    requestParams.put("i", obj.toString());
                    String url = appSettings.getServerURL() + "member/registerAndroidNotification2";
                    client.get(url, requestParams, new AsyncHttpResponseHandler(true) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Log.i("MainActivity", "onSuccess: " + statusCode);
                            storeRegistrationId(MainActivity.this, regid);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.i("MainActivity", "onFailure: " + statusCode);
                        }
                    });
                } catch (IOException ex) {
                    // A registration failure is only logged through onPostExecute and is not
                    // retried in this session.
                    msg = "Error :" + ex.getMessage();
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i("MainActivity.GCM", msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration id and app versionCode in the
     * application's {@code SharedPreferences}.
     *
     * @param context
     *            application's context.
     *
     * @param regId
     *            registration id
     */
    private void storeRegistrationId(Context context, String regId) {
        // Stores the id together with the current versionCode so that getRegistrationId can
        // discard it after an app update.
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("MainActivity.GCM", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(),
            Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // Reads this package's own versionCode; a missing package is turned into an unchecked
        // exception.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null && scanResult.getContents() != null) {
                final String scannedValue = scanResult.getContents();
                Log.i("*****SCAN RESULT", scanResult.getFormatName() + "::" +
                    scannedValue);

                FragmentManager fragManager = getSupportFragmentManager();
                int count = getSupportFragmentManager().getBackStackEntryCount();
                List<Fragment> fragments = fragManager.getFragments();
                // The fragment is chosen by position in the manager's fragment list: the last
                // back-stack index when entries exist, otherwise index 0.
                PlaceholderFragment fragment = (PlaceholderFragment)fragments.get(count > 0 ? count - 1 : count);

                Map<String, String> data = new HashMap<String, String>();
                data.put("qrcode", scannedValue);

                fragment.callback("scanQR", data);
            }
        }
        else if (requestCode == ProgressActivity.REQUEST_CODE) {
            // Runs whatever ProgressActivity's result code, reloading each tab's WebView so its
            // page loads again.
            isUpdated = true;

            int count = mTabHost.getChildCount();
            for (int i = 0; i < count; i++)
            {
                PlaceholderFragment fragment = (PlaceholderFragment)getSupportFragmentManager().findFragmentByTag(Integer.toString(i, 10));
                if (fragment != null && fragment.rootView != null) {
                    WebView webView = (WebView) fragment.rootView.findViewById(R.id.webView);
                    if (webView != null) {
                        webView.reload();
                    }
                }
            }
        }
        else if (requestCode == WebActivity.REQUEST_CODE) {
        }
    }

    /**
     * Forwards TRX_UPDATE broadcasts to every WebView registered with AppSettings. Title and text
     * are taken only when the extras hold an "id"; otherwise both are sent as empty strings.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MainActivity", "TRX_UPDATE");

            Bundle bundle = intent.getExtras();

            String message = "";
            String title = "";

            if (bundle != null && bundle.get("id") != null) {
                message = bundle.getString("text");
                title = bundle.getString("title");
            }

            Map<String, String> data = new HashMap<>();
            data.put("message", message);
            data.put("title", title);

            final JSONObject obj = new JSONObject(data);

            AppSettings appSettings = (AppSettings)getApplication();
            HashSet<WebView> webViews = appSettings.getAllWebViews();
            for(final WebView _webView : webViews) {
                completeTransaction(_webView, obj);
            }
        }
    };

    /** Calls the page's completeTransaction hook, where it has one, with the JSON text. */
    static void completeTransaction(final WebView _webView, final JSONObject obj) {
        // Posting queues loadUrl on the WebView's own thread. The page receives the JSON as a
        // string, so it must parse it itself, e.g. '{"message":"Paid","title":"Done"}'.
        _webView.post(new Runnable() {
            @Override
            public void run() {
                // The JSON text is passed as a properly escaped JS string literal
                _webView.loadUrl("javascript:" +
                    "if (typeof(completeTransaction) != 'undefined') " +
                    "completeTransaction(" + JSONObject.quote(obj.toString()) + ");" );
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            decorView.setSystemUiVisibility(uiOptions);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}

/*
 * Tests MainActivity against TestAppSettings' fake server. Entries put in TestAppSettings.files
 * are the server's responses, and TestAppSettings.requests records each call as "METHOD path". The
 * cases cover the bundled install, updates run through ProgressActivity, the tab's localhost and
 * remote interception, push registration, popups from notifications and App Links, the TRX_UPDATE
 * broadcast, the permission dialog and orientation changes. zip builds archives in memory and read
 * turns a stream into UTF-8 text.
 */
package com.payment.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppCase {
    /**
     * The tab's start URL: the bundled client's index page, reached through the localhost
     * interception, with query flags telling the page it runs as a native Android tab.
     */
    private static final String TAB_URL = "http://localhost/static/payment/index.html?istab=true&isnative=true&type=android";

    @Test
    public void startInstallsTheBundledClientAndLoadsTheTab() {
        MainActivity main = startMain();
        assertEquals(TAB_URL, lastUrl(tab(main)));
        assertTrue(tab(main).isShown());
        assertTrue(new File(main.getFilesDir(), "html/static/payment/index.html").exists());
        // A first start installs the bundled client and records it as version 1.
        assertEquals(1, main.getSharedPreferences(MainActivity.CLIENT_VERSION_PREFS, 0).getInt("version", 0));
        assertTrue(app.getAllWebViews().contains(tab(main)));
        // Start also launches the update check.
        assertNotNull(started(main, ProgressActivity.class));
        // This build is not debuggable, so its pages can't be driven from a debugger.
        assertFalse(TestAppSettings.LenientWebView.debuggingEnabled);
    }

    @Test
    public void aNewerInstalledClientIsNotOverwritten() {
        // A stored version of 5, above the bundled 1, makes start skip the bundled install.
        app.getSharedPreferences(MainActivity.CLIENT_VERSION_PREFS, 0).edit().putInt("version", 5).commit();
        MainActivity main = startMain();
        assertFalse(new File(main.getFilesDir(), "html/static/payment/index.html").exists());
        assertEquals(5, main.getSharedPreferences(MainActivity.CLIENT_VERSION_PREFS, 0).getInt("version", 0));
    }

    @Test
    public void extractSkipsEntriesThatLeaveItsFolder() throws IOException {
        MainActivity main = startMain();
        // Entries land under files/html/static, so pages/new.html becomes
        // files/html/static/pages/new.html. "../../evil.txt" would resolve to files/evil.txt and
        // must be skipped.
        MainActivity.extract(main, new java.io.ByteArrayInputStream(zip("../../evil.txt", "x", "pages/new.html", "new")));
        assertFalse(new File(main.getFilesDir(), "evil.txt").exists());
        assertTrue(new File(main.getFilesDir(), "html/static/pages/new.html").exists());
    }

    @Test
    public void theTabServesLocalPagesFromFilesHtmlOnly() throws IOException {
        WebView tab = tab(startMain());
        WebViewClient client = shadowOf(tab).getWebViewClient();
        // Served from files/html: /static/payment/index.html maps to
        // files/html/static/payment/index.html.
        WebResourceResponse page = client.shouldInterceptRequest(tab, "http://localhost/static/payment/index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(read(page.getData()).contains("completeTransaction"));
        new File(app.getFilesDir(), "secret.txt").createNewFile();
        // "../secret.txt" points outside files/html, so the response carries no data even though
        // the file exists.
        assertNull(client.shouldInterceptRequest(tab, "http://localhost/../secret.txt").getData());
    }

    @Test
    public void theTabProxiesRemoteImagesThroughTheDownloader() throws IOException {
        TestAppSettings.files.put("/logo.png", new byte[] {1, 2, 3});
        WebView tab = tab(startMain());
        // A request to the server URL is downloaded through the app's HTTP client and typed by its
        // extension, png giving image/png.
        WebResourceResponse image = shadowOf(tab).getWebViewClient().shouldInterceptRequest(tab, app.getServerURL() + "logo.png");
        assertEquals("image/png", image.getMimeType());
        InputStream data = image.getData();
        assertEquals(1, data.read());
        assertEquals(2, data.read());
        assertTrue(TestAppSettings.requests.contains("GET /logo.png"));
    }

    @Test
    public void theUpdateCheckInstallsTheNextClientAndReloadsTheTab() throws IOException {
        // The server offers client_2, one past the installed version 1.
        TestAppSettings.files.put("/client/client_2.zip", zip("payment/index.html", "version 2"));
        MainActivity main = startMain();
        int result = runUpdateCheck(main);
        assertEquals(Activity.RESULT_OK, result);
        assertEquals("version 2", read(new java.io.FileInputStream(new File(main.getFilesDir(), "html/static/payment/index.html"))));
        assertEquals(2, main.getSharedPreferences(MainActivity.CLIENT_VERSION_PREFS, 0).getInt("version", 0));
        // On RESULT_OK, MainActivity reloads the tab exactly once.
        assertEquals(1, shadowOf(tab(main)).getReloadInvocations());
    }

    @Test
    public void withoutTheNextClientOrNetworkVersionOneStays() throws IOException {
        MainActivity main = startMain();
        assertEquals(Activity.RESULT_CANCELED, runUpdateCheck(main));
        // Nothing is served at client_2 yet, so the request fails and the check cancels.
        assertTrue(TestAppSettings.requests.contains("GET /client/client_2.zip"));
        // A download cut short: the next start tries that client again.
        byte[] client = zip("payment/index.html", IntStream.range(0, 5000).mapToObj(Integer::toString).collect(Collectors.joining(",")));
        TestAppSettings.files.put("/client/client_2.zip", Arrays.copyOf(client, client.length / 2));
        assertEquals(Activity.RESULT_CANCELED, runUpdateCheck(main));
        assertEquals(1, main.getSharedPreferences(MainActivity.CLIENT_VERSION_PREFS, 0).getInt("version", 0));
        // With no active network, ProgressActivity cancels before sending any request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestAppSettings.requests.clear();
        assertEquals(Activity.RESULT_CANCELED, runUpdateCheck(main));
        assertTrue(TestAppSettings.requests.isEmpty());
        assertEquals(1, main.getSharedPreferences(MainActivity.CLIENT_VERSION_PREFS, 0).getInt("version", 0));
        // After three cancelled checks, the tab has neither reloaded nor navigated.
        assertEquals(TAB_URL, lastUrl(tab(main)));
    }

    /** Starts ProgressActivity as the host does, and hands its result back to MainActivity. */
    private static int runUpdateCheck(MainActivity main) {
        // setup runs create, start and resume. The HTTP reply arrives on another thread, so the
        // test waits for finish.
        ActivityController<ProgressActivity> progress = Robolectric.buildActivity(ProgressActivity.class).setup();
        await(() -> progress.get().isFinishing());
        int resultCode = shadowOf(progress.get()).getResultCode();
        // Hands the result to MainActivity the way the host would.
        main.onActivityResult(ProgressActivity.REQUEST_CODE, resultCode, null);
        return resultCode;
    }

    @Test
    public void startRegistersForPushAndSendsTheIdToTheServer() throws Exception {
        // The server refuses the id: it is not kept, so the next start registers again.
        startMain();
        // The fake server has nothing at registerAndroidNotification2 yet, so sending the id fails
        // with 404.
        await(() -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals("onFailure: 404")));
        SharedPreferences prefs = app.getSharedPreferences("MainActivity", 0);
        assertEquals("", prefs.getString(MainActivity.PROPERTY_REG_ID, ""));

        // The server now answers "{}", so the second start's send succeeds.
        TestAppSettings.files.put("/member/registerAndroidNotification2", "{}".getBytes());
        TestAppSettings.requests.clear();
        MainActivity main = startMain();
        await(() -> !prefs.getString(MainActivity.PROPERTY_REG_ID, "").isEmpty()
                && TestAppSettings.requests.stream().anyMatch(r -> r.startsWith("GET /member/registerAndroidNotification2?")));
        String id = prefs.getString(MainActivity.PROPERTY_REG_ID, "");
        // The id is stored together with appVersion 1.
        assertEquals(1, prefs.getInt("appVersion", 0));
        String request = TestAppSettings.requests.stream().filter(r -> r.contains("registerAndroidNotification2")).findFirst().get();
        // substring(4) drops "GET ". The "i" query parameter carries a JSON object whose regId
        // must match the stored id.
        assertEquals(id, new JSONObject(Uri.parse(request.substring(4)).getQueryParameter("i")).getString("regId"));

        // The page receives the JSON as a string and the callback name, for example
        // onId('{"regId":"…"}','onId').
        android(tab(main)).getRegistrationId("", "onId");
        idle();
        assertEquals("javascript:onId('{\"regId\":\"" + id + "\"}','onId');", lastUrl(tab(main)));
    }

    @Test
    public void notificationIntentsOpenTheirPopupPage() throws JSONException {
        // type location opens Promotion subpage 4, wingame opens Voucher News subpage 3, and no
        // type opens NEWS subpage 2, each with the id as parameter.
        MainActivity main = startMain(new Intent().putExtra("id", "7").putExtra("type", "location"));
        assertPopup("pagename=Promotion&subpage=4&v=2.36&parameter={\"id\":\"7\"}", awaitStarted(main, WebActivity.class));

        main.onNewIntent(new Intent().putExtra("id", "8").putExtra("type", "wingame"));
        assertPopup("pagename=Voucher%20News&subpage=3&v=2.36&parameter={\"id\":\"8\"}", awaitStarted(main, WebActivity.class));

        main.onNewIntent(new Intent().putExtra("id", "9"));
        assertPopup("pagename=NEWS&subpage=2&v=2.36&parameter={\"id\":\"9\"}", awaitStarted(main, WebActivity.class));
    }

    @Test
    public void aLikeToWinAppLinkOpensItsPage() throws JSONException {
        // An App Link, as the app that follows it sends it.
        Bundle appLinkData = new Bundle();
        // target_url carries liketowin=42, which becomes the popup's like_to_win_id.
        appLinkData.putString("target_url", "http://server.example/liketowin-share/?liketowin=42");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://server.example/liketowin-share/")).putExtra("al_applink_data", appLinkData);
        MainActivity main = startMain(link);
        assertPopup("pagename=Like To Win&subpage=6&pagecache=false&v=2.38&parameter={\"like_to_win_id\":\"42\"}", awaitStarted(main, WebActivity.class));
    }

    private static void assertPopup(String page, Intent popup) throws JSONException {
        // Every popup loads mobilepopup.html on localhost. The expected page part only has to
        // appear somewhere in its query.
        String url = new JSONObject(popup.getStringExtra("args")).getString("url");
        assertTrue(url, url.startsWith("http://localhost/static/pages/mobilepopup.html?") && url.contains(page));
    }

    @Test
    public void aTrxUpdateBroadcastCallsCompleteTransactionInEveryWebView() {
        MainActivity main = startMain();
        // Only senders holding the app's own signature permission reach the receiver.
        ShadowApplication.Wrapper receiver = shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("TRX_UPDATE")).findFirst().get();
        assertEquals("com.payment.app.permission.TRX_UPDATE", receiver.broadcastPermission);
        // The extras id, title and text become a JSON payload in which text appears as "message".
        main.sendBroadcast(new Intent("TRX_UPDATE").putExtra("id", "1").putExtra("title", "Paid").putExtra("text", "Thank you"));
        idle();
        String url = lastUrl(tab(main));
        assertTrue(url, url.startsWith("javascript:if (typeof(completeTransaction) != 'undefined') completeTransaction("));
        // The quotes appear escaped because the JSON reaches completeTransaction as a string
        // literal inside the javascript: URL.
        assertTrue(url, url.contains("\\\"message\\\":\\\"Thank you\\\"") && url.contains("\\\"title\\\":\\\"Paid\\\""));
    }

    @Test
    public void aRefusedLocationPermissionIsNamedInADialog() {
        MainActivity main = startMain();
        // Request code 2, with fine location denied and coarse granted: only the denied permission
        // is named, with a trailing newline.
        main.onRequestPermissionsResult(2,
                new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission for Access to Fine Location is not granted\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void landscapeHidesTheSystemBarsAndPortraitShowsThem() {
        MainActivity main = startMain();
        Configuration config = new Configuration(main.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.onConfigurationChanged(config);
        View decor = main.getWindow().getDecorView();
        // Landscape sets SYSTEM_UI_FLAG_FULLSCREEN on the decor view, and portrait clears it
        // again.
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        main.onConfigurationChanged(config);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Arguments are name and text pairs, so zip("a.html","x") gives one entry. An odd count throws
     * on the missing text.
     */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    static String read(InputStream in) throws IOException {
        // try-with-resources closes the caller's stream once all its bytes are read.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), "UTF-8");
        }
    }
}

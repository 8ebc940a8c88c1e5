/*
 * Tests each call that the tab's page can make on the Android and LocalStorage bridges, by calling
 * the bridge objects directly and checking the javascript: URL the tab loads next. Calls answered
 * at once are read after one idle of the main looper through callback(). Calls that fetch from the
 * local HTTP server of TestAppSettings are read through awaitCallback, which polls until the named
 * callback has loaded. That server's files map decides each answer and its requests list records
 * what was sent. The expected strings show the callback format: text answers end with the callback
 * name and true, JSON answers carry only the name, and httpGet of a local page ends with false.
 */
package com.payment.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.ipay.IpayCheckoutActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The page's calls on the `Android` and `LocalStorage` bridges of the tab. */
public class WebViewInterfaceTest extends AppCase {
    private MainActivity main;
    private WebView tab;
    private WebViewInterface android;

    @Before
    public void startTheTab() {
        main = startMain();
        tab = tab(main);
        android = android(tab);
        // Drains the intents that starting the activity queued, so getNextStartedActivity in a
        // test returns only what that test caused.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // The start's own activities: the update check and the permission request.
        }
    }

    /**
     * For answers that are posted to the main looper: one idle runs them, and then the tab's last
     * URL is the callback.
     */
    private String callback() {
        idle();
        return lastUrl(tab);
    }

    /**
     * For answers that wait on the HTTP server, where a single idle may come too soon: it polls
     * until the tab's last URL starts with a call to the named function.
     */
    private String awaitCallback(String name) {
        await(() -> lastUrl(tab).startsWith("javascript:" + name + "("));
        return lastUrl(tab);
    }

    @Test
    public void localStorageKeepsItemsInSqlite() {
        LocalStorageJavascriptInterface storage = (LocalStorageJavascriptInterface) shadowOf(tab).getJavascriptInterface("LocalStorage");
        storage.setItem("a", "1");
        storage.setItem("b", "2");
        // The bridge writes through to the shared LocalStorage store, so reading it there sees the
        // same item.
        assertEquals("1", LocalStorage.getInstance(app).getItem("a"));
        storage.removeItem("a");
        assertNull(storage.getItem("a"));
        // A null value does not overwrite b and a null key stores nothing, as the reads of "2" and
        // null below show.
        storage.setItem("b", null);
        storage.setItem(null, "3");
        assertEquals("2", storage.getItem("b"));
        assertNull(storage.getItem(null));
        storage.clear();
        assertNull(storage.getItem("b"));
    }

    @Test
    public void invokeGetsTextAndCachesItForADay() {
        TestAppSettings.files.put("/hello", "hi\r\n".getBytes());
        String args = "{\"url\":\"" + app.getServerURL() + "hello\",\"parameters\":{\"a\":1}}";
        android.invoke(args, "one");
        // The body is CR LF, and it arrives in the callback as backslash-r backslash-n inside the
        // quoted string, so the JavaScript literal decodes back to the same bytes.
        assertEquals("javascript:one('hi\\r\\n','one', true);", awaitCallback("one"));
        // The parameters {"a":1} become the query ?a=1 of the GET; there is no body, so the
        // server's record has no second line.
        assertEquals("GET /hello?a=1", TestAppSettings.requests.get(TestAppSettings.requests.size() - 1));

        // The second call with the same args is answered from the cache: the old text comes back
        // and the server gets no new request, though its file has changed.
        int sent = TestAppSettings.requests.size();
        TestAppSettings.files.put("/hello", "hello again".getBytes());
        android.invoke(args, "two");
        assertEquals("javascript:two('hi\\r\\n','two', true);", callback());
        assertEquals(sent, TestAppSettings.requests.size());

        // refresh true skips the cache and fetches again, so the new body comes back.
        android.invoke(args.replace("}}", "},\"refresh\":true}"), "three");
        assertEquals("javascript:three('hello again','three', true);", awaitCallback("three"));
    }

    @Test
    public void invokeOfflineGivesCachedDataOrENoNetwork() {
        TestAppSettings.files.put("/hello", "hi".getBytes());
        android.invoke("{\"url\":\"" + app.getServerURL() + "hello\"}", "online");
        awaitCallback("online");
        // With no active network, the answer depends only on the cache.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        android.invoke("{\"url\":\"" + app.getServerURL() + "hello\"}", "cached");
        assertEquals("javascript:cached('hi','cached', true);", callback());
        // A URL that is not cached, with no network, gives E_NONETWORK as plain text for the
        // default type, and as an object with code and error for dataType json.
        android.invoke("{\"url\":\"" + app.getServerURL() + "other\"}", "text");
        assertEquals("javascript:text('E_NONETWORK','text', true);", callback());
        android.invoke("{\"url\":\"" + app.getServerURL() + "other\",\"dataType\":\"json\"}", "json");
        assertEquals("javascript:json('{\"code\":\"E_NONETWORK\",\"error\":\"E_NONETWORK\"}','json');", callback());
    }

    @Test
    public void invokeGetsJsonAndReportsHttpErrors() {
        TestAppSettings.files.put("/data", "{\"a\":1}".getBytes());
        android.invoke("{\"url\":\"" + app.getServerURL() + "data\",\"dataType\":\"json\"}", "json");
        assertEquals("javascript:json('{\"a\":1}','json');", awaitCallback("json"));
        // The server answers 404 for a path not in files, and that comes back as a JSON error.
        android.invoke("{\"url\":\"" + app.getServerURL() + "missing\",\"dataType\":\"json\"}", "missing");
        assertTrue(awaitCallback("missing").contains("\"error\""));
        // With no URL, nothing is sent and the error is posted at once, so callback() is enough.
        android.invoke("{}", "e3");
        assertEquals("javascript:e3('{\"error\":\"URL not provided\"}','e3');", callback());
    }

    @Test
    public void invokePostsParametersAndDataUriFiles() {
        TestAppSettings.files.put("/upload", "done".getBytes());
        android.invoke("{\"url\":\"" + app.getServerURL() + "upload\",\"type\":\"POST\",\"parameters\":{\"name\":\"x\"},"
                + "\"files\":{\"photo\":\"data:image/png;base64,iVBORw0K\"}}", "posted");
        assertEquals("javascript:posted('done','posted', true);", awaitCallback("posted"));
        String request = TestAppSettings.requests.get(TestAppSettings.requests.size() - 1);
        assertTrue(request, request.startsWith("POST /upload\n"));
        assertTrue(request, request.contains("name=\"photo\"; filename=\"photo.png\""));
        assertTrue(request, request.contains("name=\"name\""));
    }

    @Test
    public void invokeAndHttpGetReadLocalhostFromFilesHtmlOnly() throws Exception {
        // The file exists, so the File not found below comes from the .. path being refused and
        // not from the file being absent.
        new java.io.File(app.getFilesDir(), "secret.json").createNewFile();
        android.invoke("{\"url\":\"http://localhost/static/payment/index.html\"}", "page");
        assertTrue(callback().startsWith("javascript:page('<!DOCTYPE html>"));
        android.invoke("{\"url\":\"http://localhost/../secret.json\",\"dataType\":\"json\"}", "outside");
        assertEquals("javascript:outside('{\"error\":\"File not found\",\"exception\":\"File not found\"}','outside');", callback());
        // httpGet of the same local page is answered too, but its callback ends with false where
        // invoke's ends with true.
        android.httpGet("{\"url\":\"http://localhost/static/payment/index.html\"}", "get");
        assertTrue(callback().endsWith("','get', false);"));
    }

    @Test
    public void httpGetGetsJson() {
        TestAppSettings.files.put("/list", "[1,2]".getBytes());
        android.httpGet("{\"url\":\"" + app.getServerURL() + "list\"}", "list");
        assertEquals("javascript:list('[1,2]','list');", awaitCallback("list"));
        android.httpGet("{}", "h8");
        assertEquals("javascript:h8('{\"error\":\"URL not provided\"}','h8');", callback());
    }

    @Test
    public void httpGetRefusesAServerWhoseCertificateIsNotTrusted() throws Exception {
        File keys = new File(app.getCacheDir(), "keys.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
                "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-alias", "server").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers and the default random are needed here; the server side only presents
        // its key.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = "{\"a\":1}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            android.httpGet("{\"url\":\"https://127.0.0.1:" + server.getAddress().getPort() + "/data\"}", "tls");
            String url = awaitCallback("tls");
            // The server would send {"a":1}, so its absence together with an error shows that the
            // handshake was refused before any data was read.
            assertTrue(url, url.contains("\"error\"") && !url.contains("\"a\":1"));
        } finally {
            // Stops the server even when an assertion fails, so its port and thread do not outlast
            // the test.
            server.stop(0);
        }
    }

    @Test
    public void thePagesAlertShowsADialog() {
        JsResult result = new JsResult(null) {};
        // Returning true means the chrome client shows its own dialog for the page's alert.
        assertTrue(shadowOf(tab).getWebChromeClient().onJsAlert(tab, "http://localhost/", "Hello", result));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Payment", dialog.getTitle().toString());
        assertEquals("Hello", dialog.getMessage().toString());
    }

    @Test
    public void alertCallsBackOnOk() {
        android.alert("{\"title\":\"Note\",\"message\":\"Saved\"}", "ok");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        // The OK button is what sends the callback, with an empty object.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:ok('{}','ok');", callback());
    }

    @Test
    public void confirmGivesTrueAndFalseOnlyWhenAsked() {
        android.confirm("{\"message\":\"Sure?\"}", "yes");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:yes('true','yes', true);", callback());

        // Without return_false a negative answer sends no callback, so the tab's last URL is still
        // the one from the first confirm.
        android.confirm("{\"message\":\"Sure?\"}", "silent");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:yes('true','yes', true);", callback());

        // With return_false set, the negative button answers 'false'.
        android.confirm("{\"message\":\"Sure?\",\"return_false\":true}", "no");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:no('false','no', true);", callback());
    }

    @Test
    public void toastPhonecallAndMapMenu() {
        android.showToast("Hi");
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());

        // The permission is granted first; the call starts only after the confirm dialog's
        // positive button and an idle.
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
        android.phonecall("{\"telno\":\"0123\"}", null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0123", call.getDataString());

        android.mapMenu("{\"location\":\"KLCC\"}", null);
        // Item 0 builds a maps web URL and item 1 a waze: URL, each with the location as q.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("https://maps.google.com/?q=KLCC", shadowOf(main).getNextStartedActivity().getDataString());
        android.mapMenu("{\"location\":\"KLCC\"}", null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("waze://?q=KLCC", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareSendsTheUrlOrReportsItsAbsence() {
        android.share("{\"url\":\"http://server.example/offer\",\"description\":\"Offer\"}", "shared");
        // The send intent travels inside the chooser as EXTRA_INTENT, with the URL as text and the
        // description as subject.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://server.example/offer", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Offer", send.getStringExtra(Intent.EXTRA_SUBJECT));

        android.share("{}", "noUrl");
        assertEquals("javascript:noUrl('{\"error\":\"URL not provided\"}','noUrl');", callback());
    }

    @Test
    public void clientVersionAndBaseUrl() {
        android.getClientVersion("", "version");
        assertEquals("javascript:version('{\"version\":1,\"appVersion\":\"1.0\",\"appId\":3}','version');", callback());
        android.getBaseURL("", "base");
        assertEquals("javascript:base('{\"baseURL\":\"" + app.getServerURL().replace("/", "\\\\/") + "\"}','base');", callback());
    }

    @Test
    public void aScanResultReachesThePagesCallback() {
        android.scanQR("Scan", "onScan");
        assertNotNull(started(main, CaptureActivityAnyOrientation.class));
        // The scan result is fed straight to the activity with the integrator's request code, as
        // the scanner would return it.
        main.onActivityResult(com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "ABC123").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The scan callback gets an object literal, not a quoted string, and has no callback name
        // after it.
        assertEquals("javascript:onScan({\"qrcode\":\"ABC123\"});", lastUrl(tab));
    }

    @Test
    public void makePaymentReportsTheCheckoutToThePage() {
        String args = "{\"RefNo\":\"R1\",\"Amount\":\"9.90\",\"Currency\":\"MYR\"}";
        // The result goes to the page's completeTransaction, not to the callback name given here,
        // as a JSON string quoted again inside a double-quoted JavaScript string.
        android.makePayment(args, "paid");
        Robolectric.buildActivity(IpayCheckoutActivity.class, started(main, IpayCheckoutActivity.class)).create();
        assertEquals("javascript:if (typeof(completeTransaction) != 'undefined') completeTransaction("
                + "\"{\\\"result\\\":\\\"failed\\\",\\\"RefNo\\\":\\\"R1\\\",\\\"Amount\\\":\\\"9.90\\\",\\\"error\\\":\\\"No payment service\\\"}\");", callback());

        // Makes the checkout answer as paid; the finally below turns it back off so this static
        // setting does not leak into other tests.
        IpayCheckoutActivity.answerPaidForTest(true);
        try {
            android.makePayment(args, "paid");
            Robolectric.buildActivity(IpayCheckoutActivity.class, started(main, IpayCheckoutActivity.class)).create();
            assertTrue(callback().contains("{\\\"result\\\":\\\"success\\\",\\\"RefNo\\\":\\\"R1\\\",\\\"Amount\\\":\\\"9.90\\\"}"));
        } finally {
            IpayCheckoutActivity.answerPaidForTest(false);
        }
    }

    @Test
    public void spinSoundPlaysTheRouletteAsset() {
        // Any data source is given 300 ms of length and no preparation delay, so the roulette
        // asset can be prepared and played at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        android.startSpinSound("", null);
        assertTrue(android.mp.isPlaying());
        android.stopSpinSound("", null);
        assertNull(android.mp);
    }
}

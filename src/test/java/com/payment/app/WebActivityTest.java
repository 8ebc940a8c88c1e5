/*
 * Tests the popup flow, in which a page in the main tab calls the bridge's popup with a JSON
 * request and the host starts a WebActivity for it. Each test first builds that popup from the
 * intent the opener started. It then checks what the popup does: it loads the requested URL, goes
 * fullscreen, is listed among the app's WebViews while open, and closes with a result. Later tests
 * cover how backToRoot results pass down a chain of popups, how script calls reach other views,
 * and how Facebook login and QR scans answer the popup's own page.
 */
package com.payment.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Popups: the page's Android.popup opens WebActivity, which the host starts as it is asked. */
public class WebActivityTest extends AppCase {
    /**
     * The pagename query is kept in the URL that is loaded; the interception check further on asks
     * for the same page without it.
     */
    private static final String PAGE = "http://localhost/static/pages/mobilepopup.html?pagename=Offers";
    private MainActivity main;
    private WebView tab;

    @Before
    public void startTheTab() {
        main = startMain();
        tab = tab(main);
    }

    /**
     * The popup's JSON carries the URL and hideStatusBar true; awaitStarted waits for the opener
     * to start a WebActivity and gives back its intent, and setup() takes the built activity
     * through create, start and resume so its WebView is live before the test touches it; passing
     * a popup as opener, as the backToRoot test does, chains a second popup on the first.
     */
    private static WebActivity popupFrom(Activity opener, WebViewInterface page) {
        page.popup("{\"url\":\"" + PAGE + "\",\"hideStatusBar\":true}", null);
        return Robolectric.buildActivity(WebActivity.class, awaitStarted(opener, WebActivity.class)).setup().get();
    }

    @Test
    public void popupShowsItsPageFromFilesHtmlAndCloseEndsIt() throws Exception {
        WebActivity popup = popupFrom(main, android(tab));
        assertEquals(PAGE, lastUrl(popup.webView));
        assertTrue(app.getAllWebViews().contains(popup.webView));
        // hideStatusBar true in the popup request is what sets FLAG_FULLSCREEN on the window.
        assertNotEquals(0, popup.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The popup's WebViewClient answers this localhost request itself, and the page it returns
        // must contain Android.close so that the page can end its own popup.
        String html = MainActivityTest.read(shadowOf(popup.webView).getWebViewClient()
                .shouldInterceptRequest(popup.webView, new RequestFor("http://localhost/static/pages/mobilepopup.html")).getData());
        assertTrue(html.contains("Android.close"));

        // Closing finishes the activity with RESULT_OK and drops its WebView from the app's list,
        // so later calls to all views skip it.
        android(popup.webView).close("", null);
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        assertFalse(app.getAllWebViews().contains(popup.webView));
    }

    @Test
    public void backToRootClosesEveryPopup() {
        WebActivity first = popupFrom(main, android(tab));
        WebActivity second = popupFrom(first, android(first.webView));
        android(second.webView).backToRoot("", null);
        assertTrue(second.isFinishing());
        // Robolectric does not pass a finished activity's result to its opener by itself, so the
        // second popup's result is handed to the first here; the first then finishes with
        // BACK_TO_ROOT, which is how every popup down to the tab unwinds.
        shadowOf(first).receiveResult(second.getIntent(), shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        assertTrue(first.isFinishing());
        assertEquals(WebActivity.BACK_TO_ROOT, shadowOf(first).getResultCode());
    }

    @Test
    public void callsReachOtherViews() {
        WebActivity popup = popupFrom(main, android(tab));
        // The expected URL shows that the apostrophe in the args is escaped as \' and that the
        // typeof guard leaves views lacking the function untouched; idle runs the posted load.
        android(tab).callInAllViews("{\"method\":\"refresh\",\"args\":\"it's\"}", null);
        idle();
        assertEquals("javascript:if (typeof(refresh) != 'undefined') refresh('it\\'s');", lastUrl(popup.webView));

        // Once the popup is marked as root, callInRootWebView from the tab lands in the popup and
        // not in the tab.
        android(popup.webView).setRootWebview("", null);
        android(tab).callInRootWebView("{\"method\":\"fromTab\",\"args\":\"1\"}", null);
        idle();
        assertEquals("javascript:if (typeof(fromTab) != 'undefined') fromTab('1');", lastUrl(popup.webView));

        android(popup.webView).callInAllTabs("{\"method\":\"fromPopup\",\"args\":\"2\"}", null);
        idle();
        assertEquals("javascript:if (typeof(fromPopup) != 'undefined') fromPopup('2');", lastUrl(tab));
    }

    @Test
    public void facebookLoginCancelledGivesTheCallbackAnError() {
        WebActivity popup = popupFrom(main, android(tab));
        // Cancelling the Facebook login activity gives the callback an error object instead of a
        // token.
        android(popup.webView).FBConnect("", "onFb");
        Intent login = started(popup, FacebookActivity.class);
        assertNotNull(login);
        shadowOf(popup).receiveResult(login, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("javascript:onFb('{\"error\":\"Login cancelled\"}','onFb');", lastUrl(popup.webView));

        // Logout must clear the SDK's current token, so one is set first.
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "user", null, null, null, null, null));
        android(popup.webView).FBlogout("", null);
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void aScanFromAPopupReachesItsPage() {
        WebActivity popup = popupFrom(main, android(tab));
        // The scan result is delivered to the popup that started the scan, so the callback loads
        // in the popup's page.
        android(popup.webView).scanQR("Scan", "onScan");
        Intent scan = started(popup, CaptureActivityAnyOrientation.class);
        shadowOf(popup).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "XYZ"));
        assertEquals("javascript:onScan({\"qrcode\":\"XYZ\"});", lastUrl(popup.webView));
    }

    /** A request as the WebView makes it. */
    private static class RequestFor implements android.webkit.WebResourceRequest {
        /**
         * A minimal main-frame GET with no headers, enough for shouldInterceptRequest to pick the
         * answer by URL alone.
         */
        private final android.net.Uri url;

        RequestFor(String url) {
            this.url = android.net.Uri.parse(url);
        }

        public android.net.Uri getUrl() { return url; }
        public boolean isForMainFrame() { return true; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
    }
}

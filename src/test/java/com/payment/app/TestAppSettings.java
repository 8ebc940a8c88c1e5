package com.payment.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part for runs and tests: the app with its server URL pointed at an HTTP server on this
 * machine, which answers the files put in {@link #files} and 404 for the rest.
 */
public class TestAppSettings extends AppSettings {
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    /**
     * Synchronized so every caller shares one server, started on the first call and never stopped.
     */
    static synchronized String serverURL() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port; the URL below reads the chosen one
                // back, so runs never clash over a fixed port.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", exchange -> {
                // The body is read before answering so POSTs are recorded too, e.g. "POST
                // /upload\n" followed by the multipart body.
                String sent = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (sent.isEmpty() ? "" : "\n" + sent));
                // Looked up by path only, so "/hello?a=1" is answered with files["/hello"].
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // A length of -1 sends no body, which is what a 404 gets here.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) out.write(body);
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public String getServerURL() {
        return serverURL();
    }

    /**
     * A device's WebView takes restoreState(null); Robolectric's shadow throws. It also keeps
     * whether remote debugging of the app's pages was turned on.
     */
    @Implements(WebView.class)
    public static class LenientWebView extends ShadowWebView {
        static boolean debuggingEnabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debuggingEnabled = enabled;
        }

        @Implementation
        protected android.webkit.WebBackForwardList restoreState(Bundle inState) {
            // A null state returns null here and never reaches the shadow's restoreState.
            return inState == null ? null : super.restoreState(inState);
        }
    }
}

package com.payment.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part shared by the tests: a fresh app per test, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    AppSettings app;

    @Before
    public void setUpHost() throws Exception {
        // Singletons that would keep the previous test's application.
        reset(LocalStorage.class, "mInstance");
        reset(CacheStorage.class, "mInstance");
        reset(AppSettings.class, "client");
        // These are the fake server's responses by path and its log of requests. Clearing them
        // stops one test's server state reaching the next.
        TestAppSettings.files.clear();
        TestAppSettings.requests.clear();
        app = (AppSettings) RuntimeEnvironment.getApplication();
        // Facebook's attribution lookup would otherwise bind a service that Robolectric lacks.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /**
     * This works only for static fields: set(null, …) on an instance field throws.
     */
    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    static MainActivity startMain(Intent intent) {
        // setup() runs the activity through create, start and resume. Idling then runs the work
        // those steps posted to the main looper.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static MainActivity startMain() {
        return startMain(new Intent(Intent.ACTION_MAIN));
    }

    static WebView tab(MainActivity main) {
        // The first tab's fragment is tagged "0".
        return ((MainActivity.PlaceholderFragment) main.getSupportFragmentManager().findFragmentByTag("0")).webView;
    }

    static WebViewInterface android(WebView webView) {
        return (WebViewInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: HTTP and timers work on other threads. */
    static void await(BooleanSupplier condition) {
        // Waits at most 10 seconds, checking every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that the given one started, of the given class. */
    static Intent started(Activity activity, Class<?> type) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so intents of other classes
        // skipped here are lost to later calls.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    /** Waits for an activity that the given one starts later, of the given class. */
    static Intent awaitStarted(Activity activity, Class<?> type) {
        Intent[] found = new Intent[1];
        // The array carries the match out of the lambda, which can't assign a local.
        await(() -> (found[0] = started(activity, type)) != null);
        assertNotNull(found[0]);
        return found[0];
    }
}

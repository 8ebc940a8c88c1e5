/*
 * A command-line entry point. main runs this class's one test under JUnit with Robolectric as the
 * Android host, prints any failure traces, and exits with 0 or 1. The test looks up the launcher
 * activity from the package manager and takes it through setup. It drains the main looper, then
 * prints the title, the tab's last loaded URL, each installed file under files/html, and the
 * activities that the start launched.
 */
package com.payment.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, as the app's host, launches the manifest's launcher activity, and this
 * prints what the main screen shows. The test run skips it; the README's start command runs main.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    public static void main(String[] args) {
        // Set before JUnit loads the test class, so Robolectric uses non-preinstrumented Android
        // jars for this run.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code lets a shell tell a passed run from a failed one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Facebook's attribution lookup would otherwise bind a service that Robolectric lacks.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Resolved through the manifest's launcher entry rather than named directly. The cast
        // below requires it to be MainActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.payment.app");
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup().get();
        // Runs the tasks the start-up queued on the main thread, such as the tab's first load,
        // before anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The first tab's fragment is registered under tag "0".
        WebView webView = ((MainActivity.PlaceholderFragment) activity.getSupportFragmentManager().findFragmentByTag("0")).webView;
        System.out.println("Title:      " + activity.getTitle());
        System.out.println("Tab loaded: " + shadowOf(webView).getLastLoadedUrl());
        Path html = new File(activity.getFilesDir(), "html").toPath();
        try (Stream<Path> files = Files.walk(html)) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("Installed:  files/html/" + html.relativize(f)));
        }
        java.util.LinkedList<String> started = new java.util.LinkedList<>();
        // Each pull removes one recorded intent. Adding it at the front reverses the order in
        // which the shadow hands them out.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Implicit intents have no component, so they are named by their action.
            started.addFirst(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
        started.forEach(name -> System.out.println("Started:    " + name));
    }
}

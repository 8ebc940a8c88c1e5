package com.payment.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheBundledClientInTheTab() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        WebView webView = ((MainActivity.PlaceholderFragment) activity.getSupportFragmentManager().findFragmentByTag("0")).webView;
        assertEquals("http://localhost/static/payment/index.html?istab=true&isnative=true&type=android", shadowOf(webView).getLastLoadedUrl());
        assertTrue(new File(activity.getFilesDir(), "html/static/payment/index.html").exists());
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) System.out.println("STARTED " + next);
        assertEquals(ProgressActivity.class.getName(), next.getComponent().getClassName());
    }
}

package com.lorrozo.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part for every test: the keystore stand-in, the backend stand-in, and waiting on the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context app;
    protected NotificationManager nm;

    @Before
    public void startHost() throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        BackendServer.reset();
        BackendServer.start();
        BackendServer.trustForTests();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots per authority for the process; each Robolectric test has new app dirs.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        nm = app.getSystemService(NotificationManager.class);
    }

    @After
    public void stopHost() {
        BackendServer.stop();
    }

    /** Runs the main looper's due tasks until cond holds (the app's threads post their results there). */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Launches MainActivity as the launcher does, with extra openUrl when not null. */
    protected MainActivity launch(String openUrl) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (openUrl != null) intent.putExtra("openUrl", openUrl);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Launches MainActivity and tells it the page finished loading, as the WebView would. */
    protected MainActivity launchOnPage(String url) {
        MainActivity a = launch(url);
        shadowOf(a.webView).getWebViewClient().onPageStarted(a.webView, url, null);
        return a;
    }

    /** Moves the default time zone so that local time now falls in the given hour (tests restore the zone). */
    protected static void atLocalHour(int hour) {
        int utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).get(java.util.Calendar.HOUR_OF_DAY);
        int off = Math.floorMod(hour - utc, 24);
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+03d:00", off > 12 ? off - 24 : off)));
    }

    protected String lastScript(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(a.webView).getLastEvaluatedJavascript();
        return js == null ? "" : js;
    }

    protected Intent nextActivity() {
        return shadowOf((Application) app).getNextStartedActivity();
    }

    protected Notification posted(int id) {
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == id) return n.getNotification();
        }
        return null;
    }
}

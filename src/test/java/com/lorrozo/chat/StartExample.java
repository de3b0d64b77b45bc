/*
 * Launches MainActivity from the launcher under Robolectric and prints what the start produced:
 * the loaded URL, which of the three bridge names are registered, and the services started. For
 * each started service it builds a KeepAliveService and runs its start command. It then prints the
 * registered receivers and the active notifications with their channels and titles.
 */
package com.lorrozo.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/** The README's start: launches the app in its host (Robolectric) and prints what it did. */
public class StartExample extends AppTestBase {
    @Test
    public void start() {
        MainActivity a = launch(null);
        ShadowWebView web = shadowOf(a.webView);
        System.out.println("loaded URL: " + web.getLastLoadedUrl());
        for (String name : new String[]{"Android", "AndroidDevice", "AndroidCall"}) {
            Object bridge = web.getJavascriptInterface(name);
            System.out.println("JS interface " + name + ": " + (bridge == null ? "-" : bridge.getClass().getName()));
        }
        ShadowApplication shadowApp = shadowOf(a.getApplication());
        // Each started intent is consumed here and run as a KeepAliveService, so any notification
        // that service posts appears in the listing below.
        for (Intent s; (s = shadowApp.getNextStartedService()) != null; ) {
            System.out.println("service started: " + s.getComponent().getClassName());
            Robolectric.buildService(KeepAliveService.class, s).create().startCommand(0, 1);
        }
        for (ShadowApplication.Wrapper r : shadowApp.getRegisteredReceivers()) {
            // Only the first action of each receiver's filter is printed.
            System.out.println("receiver registered: " + r.getBroadcastReceiver().getClass().getName()
                    + " for " + r.getIntentFilter().actionsIterator().next());
        }
        waitFor(() -> true);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            System.out.println("notification " + n.getId() + " on " + n.getNotification().getChannelId() + ": "
                    + n.getNotification().extras.getCharSequence("android.title"));
        }
    }
}

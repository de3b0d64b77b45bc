/*
 * Checks a launcher start and an openUrl start. A launcher start must load the chat page, register
 * the "Android", "AndroidDevice" and "AndroidCall" bridges, and start KeepAliveService first. An
 * openUrl start loads the given URL only for an allowed host.
 */
package com.lorrozo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class StartTest extends AppTestBase {
    @Test
    public void launcherStartLoadsChatRegistersBridgesAndStartsKeepAlive() {
        MainActivity a = launch(null);
        ShadowWebView web = shadowOf(a.webView);
        assertEquals("https://www.chat.example/chat", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("Android"));
        assertNotNull(web.getJavascriptInterface("AndroidDevice"));
        assertNotNull(web.getJavascriptInterface("AndroidCall"));
        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void openUrlOnAllowedHostIsLoadedAndOthersAreNot() {
        // An allowed host is loaded as given, query included. A host outside the list and a
        // javascript: URL both fall back to the default chat page.
        assertEquals("https://www.messenger.example/chat?id=7",
                shadowOf(launch("https://www.messenger.example/chat?id=7").webView).getLastLoadedUrl());
        assertEquals("https://www.chat.example/chat",
                shadowOf(launch("https://evil.example/chat").webView).getLastLoadedUrl());
        assertEquals("https://www.chat.example/chat",
                shadowOf(launch("javascript:alert(1)").webView).getLastLoadedUrl());
    }
}

/*
 * Exercises the page's biometric bridge, the "Android" JavaScript interface, under Robolectric.
 * Each test checks two things: the callback script the page receives and what is stored in the
 * "lorrozo_bio" preferences. start sets the simulated sensor, launches the activity on the chat
 * page and picks up the bridge. answer wraps each bridge call so the test waits for that call's
 * own reply. The tests cover enabling, quick login and disabling, then failure paths: no sensor,
 * an empty token, prompt errors and a key replaced in the keystore.
 */
package com.lorrozo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;

import androidx.biometric.BiometricPrompt;

import R.WebBridge;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

public class BiometricLoginTest extends AppTestBase {
    /**
     * Exact scripts the bridge evaluates; the leading "&&" guard makes each one a no-op if the
     * page has not defined the handler.
     */
    private static final String ENABLED = "window.__onBioEnable && window.__onBioEnable(true);";
    private static final String NOT_ENABLED = "window.__onBioEnable && window.__onBioEnable(false);";
    private static final String NOT_AUTHED = "window.__onBioAuth && window.__onBioAuth({\"ok\":false});";

    private MainActivity a;
    private WebBridge page;

    /**
     * Order matters here: the sensor state is set before launch, and the bridge is read back from
     * the WebView shadow under the name "Android".
     */
    private void start(boolean sensor) {
        sensor(sensor);
        a = launchOnPage("https://www.chat.example/chat");
        page = (WebBridge) shadowOf(a.webView).getJavascriptInterface("Android");
    }

    private void sensor(boolean on) {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(on);
    }

    /** What the page hears back after call. */
    private String answer(Runnable call) {
        // Plants a "-" marker as the last evaluated script so the wait below ends only once this
        // call has posted a reply; otherwise a reply left over from an earlier call would satisfy
        // it at once.
        a.webView.evaluateJavascript("-", null);
        call.run();
        waitFor(() -> !lastScript(a).equals("-"));
        return lastScript(a);
    }

    private SharedPreferences bio() {
        return app.getSharedPreferences("lorrozo_bio", 0);
    }

    @Test
    public void enableThenQuickLoginReturnsTheSameTokenUntilDisabled() {
        start(true);
        assertEquals(ENABLED, answer(() -> page.bioEnable("alice", "tok-123")));
        // The stored token contains a ":" separator and never the plain token, so it is kept in a
        // transformed form rather than as given.
        assertTrue(bio().getString("bio_token_enc", "").contains(":"));
        assertFalse(bio().getString("bio_token_enc", "").contains("tok-123"));
        assertEquals("1", page.bioBound());
        assertEquals("alice", page.bioAccount());
        assertEquals("window.__onBioAuth && window.__onBioAuth({\"ok\":true,\"token\":\"tok-123\",\"account\":\"alice\"});",
                answer(page::bioAuth));
        page.bioDisable();
        assertEquals("0", page.bioBound());
        assertEquals("", page.bioAccount());
    }

    @Test
    public void failuresAnswerThePageAndAnInvalidatedKeyDropsTheToken() throws Exception {
        start(false);
        assertEquals(NOT_ENABLED, answer(() -> page.bioEnable("alice", "tok-1")));
        assertEquals(NOT_AUTHED, answer(page::bioAuth));
        sensor(true);
        assertEquals(NOT_AUTHED, answer(page::bioAuth));
        assertEquals(NOT_ENABLED, answer(() -> page.bioEnable("alice", "")));
        // nextError makes the next prompt fail with that code; the enable right after succeeds, so
        // the code affects a single prompt.
        BiometricPrompt.nextError = 10;
        assertEquals(NOT_ENABLED, answer(() -> page.bioEnable("alice", "tok-1")));
        assertEquals("0", page.bioBound());

        assertEquals(ENABLED, answer(() -> page.bioEnable("alice", "tok-1")));
        // A prompt error during login answers not-authed but leaves the account bound.
        BiometricPrompt.nextError = 13;
        assertEquals(NOT_AUTHED, answer(page::bioAuth));
        assertEquals("1", page.bioBound());

        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Replacing the alias with a different key means the stored token can no longer be read
        // with it; login then deletes the key and clears both the binding and the account.
        Key dead = new SecretKeySpec(new byte[5], "AES");
        ks.setKeyEntry("lorrozo_bio_key", dead, null, null);
        assertEquals(NOT_AUTHED, answer(page::bioAuth));
        assertNull(ks.getKey("lorrozo_bio_key", null));
        assertEquals("0", page.bioBound());
        assertEquals("", page.bioAccount());

        // The replaced key is planted again before enabling, to check that enabling still works
        // and that the next login returns the newly stored token.
        ks.setKeyEntry("lorrozo_bio_key", dead, null, null);
        assertEquals(ENABLED, answer(() -> page.bioEnable("bob", "tok-2")));
        assertEquals("window.__onBioAuth && window.__onBioAuth({\"ok\":true,\"token\":\"tok-2\",\"account\":\"bob\"});",
                answer(page::bioAuth));
    }
}

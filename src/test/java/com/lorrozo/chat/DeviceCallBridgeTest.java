/*
 * Covers the device bridge ("AndroidDevice") and the call bridge ("AndroidCall") that MainActivity
 * registers on its WebView. The device tests check the device info, the signing of request
 * payloads, device proofs and key rotation against AndroidKeyStore, with signatures verified by an
 * independent ECDSA check. The call tests cover the ringing flow: text-to-speech alert with volume
 * handling, ringtone fallback, vibration, picture-in-picture, and a foreground call service whose
 * hang-up action calls back into the page. The keystore is emptied before each test, so key
 * aliases start fresh.
 */
package com.lorrozo.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import R.DeviceBridge;
import R.RingController;

import cn.jpush.android.api.JPushInterface;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

public class DeviceCallBridgeTest extends AppTestBase {
    /**
     * Fixed 32-character lowercase hex value used as the digest field of every signing payload.
     */
    private static final String DIGEST = "9f86d081884c7d659a2feaa0c55ad015";
    /**
     * Exact sentence the ring alert is expected to speak.
     */
    private static final String SPOKEN = "私密群聊提醒你，有人连麦你了，请注意接听";
    private MainActivity a;
    private DeviceBridge dev;
    private RingController call;
    private KeyStore ks;

    @Before
    public void open() throws Exception {
        ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Deleting every alias before each test means keys made in one test, such as the v1 and v2
        // signing keys, never reach the next.
        for (String alias : Collections.list(ks.aliases())) ks.deleteEntry(alias);
        a = launchOnPage("https://www.chat.example/chat");
        dev = (DeviceBridge) shadowOf(a.webView).getJavascriptInterface("AndroidDevice");
        call = (RingController) shadowOf(a.webView).getJavascriptInterface("AndroidCall");
    }

    /**
     * Decodes a base64 X.509 EC public key and checks a base64 SHA256withECDSA signature over the
     * UTF-8 bytes of text.
     */
    private static boolean verifies(String publicKeyB64, String text, String signatureB64) throws Exception {
        Signature v = Signature.getInstance("SHA256withECDSA");
        v.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64))));
        v.update(text.getBytes(StandardCharsets.UTF_8));
        return v.verify(Base64.getDecoder().decode(signatureB64));
    }

    private String devicePublicKey() throws Exception {
        return new JSONObject(dev.getDevicePublicKey()).getString("publicKey");
    }

    /**
     * Drains the started-service queue, skipping any other service, until a CallForegroundService
     * intent appears; returns null once the queue is empty.
     */
    private Intent nextService() {
        Intent i;
        do {
            i = shadowOf((Application) app).getNextStartedService();
        } while (i != null && !i.getComponent().getClassName().equals(CallForegroundService.class.getName()));
        return i;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceInfoReportsTheDevice() throws Exception {
        JSONObject o = new JSONObject(dev.getDeviceInfo());
        assertEquals(Build.MODEL, o.getString("model"));
        assertEquals("Android " + Build.VERSION.RELEASE, o.getString("osVersion"));
        assertEquals(Build.VERSION.SDK_INT, o.getInt("sdk"));
        assertTrue(o.getString("screen").matches("\\d+x\\d+@[0-9.]+"));
        assertFalse(o.getBoolean("apkSignatureOk"));
        assertEquals("1.0", o.getString("clientVersion"));
        for (String k : new String[]{"brand", "buildId", "fingerprint", "isEmulator", "isMultiInstance", "installer", "rootState", "rootEvidence"}) {
            assertTrue(k, o.has(k));
        }
    }

    @Test
    public void signDevicePayloadSignsOnlyFreshWhitelistedHexPayloads() throws Exception {
        // Payload timestamps are Unix seconds; the payload is the method, path, timestamp and hex
        // digest joined by newlines.
        long now = System.currentTimeMillis() / 1000;
        // The spaces around the path are trimmed before signing: the signature verifies against
        // the trimmed text.
        String sig = dev.signDevicePayload("POST\n /api/payment/pay \n" + now + "\n" + DIGEST);
        assertTrue(verifies(devicePublicKey(), "POST\n/api/payment/pay\n" + now + "\n" + DIGEST, sig));
        // A single path segment between "manual" and "screenshot" is accepted, while two segments
        // are refused.
        assertFalse(dev.signDevicePayload("POST\n/api/payment/manual/o17/screenshot\n" + now + "\n" + DIGEST).isEmpty());
        assertEquals("", dev.signDevicePayload("GET\n/api/me\n" + now + "\n" + DIGEST));
        assertEquals("", dev.signDevicePayload("POST\n/api/payment/manual/a/b/screenshot\n" + now + "\n" + DIGEST));
        // A timestamp 301 seconds old is refused, so the freshness window is at most 300 seconds.
        assertEquals("", dev.signDevicePayload("POST\n/api/payment/pay\n" + (now - 301) + "\n" + DIGEST));
        assertEquals("", dev.signDevicePayload("POST\n/api/payment/pay\n" + now + "\nnot-a-hex-digest!"));
        // A trailing newline makes an otherwise valid payload fail, so the digest must end the
        // text exactly.
        assertEquals("", dev.signDevicePayload("POST\n/api/payment/pay\n" + now + "\n" + DIGEST + "\n"));
    }

    @Test
    public void proveDeviceAnswersThePageWithASignedProof() throws Exception {
        String fdid = "123e4567-e89b-12d3-a456-426614174000";
        String nonce = "00112233445566778899aabbccddeeff";
        // Refused inputs: an id that is not a UUID, a 16-character uppercase nonce, and a
        // three-letter key id. The mixed-case eight-character key id is then accepted, and the
        // proof arrives later through a page callback.
        assertEquals("{\"ok\":false}", dev.proveDevice("not-a-uuid", nonce, "srvkey01"));
        assertEquals("{\"ok\":false}", dev.proveDevice(fdid, "00112233AABBCCDD", "srvkey01"));
        assertEquals("{\"ok\":false}", dev.proveDevice(fdid, nonce, "key"));
        assertEquals("{\"ok\":true,\"started\":true}", dev.proveDevice(fdid, nonce, "SrvKey01"));
        waitFor(() -> lastScript(a).startsWith("window.__onDeviceProof && window.__onDeviceProof("));
        String js = lastScript(a);
        // 16 is the length of "__onDeviceProof(", and the last character is dropped. The argument
        // is a quoted JSON string, so wrapping it in an array lets JSONArray unescape it before
        // the proof is parsed.
        String literal = js.substring(js.lastIndexOf("__onDeviceProof(") + 16, js.length() - 1);
        JSONObject proof = new JSONObject(new JSONArray("[" + literal + "]").getString(0));
        assertTrue(proof.getBoolean("ok"));
        assertTrue(proof.getBoolean("attestRequested"));
        assertEquals(1, proof.getJSONArray("chain").length());
        assertTrue(verifies(proof.getString("publicKey"), nonce, proof.getString("signature")));
        // Temporary proof keys under the "lorrozo_dev_proof_" prefix no longer exist once the
        // proof is sent.
        for (String alias : Collections.list(ks.aliases())) assertFalse(alias, alias.startsWith("lorrozo_dev_proof_"));
    }

    @Test
    public void keyRotationSwitchesToV2OnlyForTheDevicesOwnV2Key() throws Exception {
        // Creating the v1 key first leaves v1 as the signing key, even though getDevicePublicKey
        // already reports a separate v2 key.
        DeviceBridge.ensureKeyExists("lorrozo_device_sig_v1");
        String v1 = Base64.getEncoder().encodeToString(ks.getCertificate("lorrozo_device_sig_v1").getPublicKey().getEncoded());
        String v2 = devicePublicKey();
        assertNotEquals(v1, v2);
        long now = System.currentTimeMillis() / 1000;
        String payload = "DELETE\n/api/me/account\n" + now + "\n" + DIGEST;
        assertTrue(verifies(v1, payload, dev.signDevicePayload(payload)));

        // Only the device's own v2 public key confirms the rotation, with surrounding whitespace
        // trimmed; v1 and an empty string are refused. After confirmation, active_alias becomes
        // "v2" and signatures switch to v2.
        assertEquals("{\"ok\":false}", dev.confirmDeviceKeyRotation(v1));
        assertEquals("{\"ok\":false}", dev.confirmDeviceKeyRotation(""));
        assertEquals("{\"ok\":true}", dev.confirmDeviceKeyRotation(" " + v2 + "\n"));
        assertEquals("v2", app.getSharedPreferences("lorrozo_device_sig", 0).getString("active_alias", ""));
        assertTrue(verifies(v2, payload, dev.signDevicePayload(payload)));
        assertEquals(v2, devicePublicKey());
    }

    @Test
    public void androidIdAndRegistrationIdReachThePage() {
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, " 9774D56D682E549C ");
        // The Android id is trimmed and lowercased.
        assertEquals("9774d56d682e549c", dev.getAndroidId());
        assertEquals(JPushInterface.getRegistrationID(app), dev.getRegistrationID());
    }

    @Test
    public void startRingSpeaksAndRepeatsWhileRingingAndStopRingRestoresVolume() {
        AudioManager am = a.getSystemService(AudioManager.class);
        // The volume is preset to 2 so the restore after stopRing can be checked.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        call.startRing();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test fires the init callback itself with SUCCESS, which starts speaking.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(SPOKEN, tts.getLastSpokenText());
        // Volume is raised to 80% of the maximum, truncated; a maximum of 15 gives 12.
        assertEquals((int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8f), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        int spoken = tts.getSpokenTextList().size();
        // Runs up to 20 main-looper tasks until one more utterance appears, which shows the repeat
        // is scheduled on the main looper.
        for (int i = 0; i < 20 && tts.getSpokenTextList().size() == spoken; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(spoken + 1, tts.getSpokenTextList().size());

        call.stopRing();
        assertTrue(tts.isStopped());
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // After stopRing, running the looper adds no utterance, so the pending repeat was
        // cancelled.
        idle();
        assertEquals(spoken + 1, tts.getSpokenTextList().size());
    }

    @Test
    public void startRingLoopsTheRingtoneWhenTtsFails() {
        // Gives the default ringtone URI media info (30000 ms duration, no preparation delay) so
        // the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        call.startRing();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An init ERROR shuts down the speech engine and switches to looping the ringtone.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        idle();
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(call.player.isLooping());
        assertTrue(call.player.isPlaying());
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, shadowOf(call.player).getSourceUri());
        call.stopRing();
        assertNull(call.player);
    }

    @Test
    public void vibrateLoopsThePatternUntilStopVibrate() {
        call.vibrate();
        org.robolectric.shadows.ShadowVibrator v = shadowOf(a.getSystemService(Vibrator.class));
        assertTrue(v.isVibrating());
        // Pattern: start at once, then three 600 ms buzzes with 250 ms gaps; repeat index 0 loops
        // from the start.
        assertArrayEquals(new long[]{0, 600, 250, 600, 250, 600}, v.getPattern());
        assertEquals(0, v.getRepeat());
        call.stopVibrate();
        assertTrue(v.isCancelled());
        assertFalse(v.isVibrating());
    }

    @Test
    public void enterPipOnlyWhereSupported() {
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        assertFalse(call.isPipSupported());
        assertFalse(call.enterPip());
        assertFalse(a.isInPictureInPictureMode());
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertTrue(call.isPipSupported());
        assertTrue(call.enterPip());
        assertTrue(a.isInPictureInPictureMode());
    }

    @Test
    public void callSessionRunsForegroundServiceWhoseHangupReachesThePage() throws Exception {
        call.startCallSession("小王", false);
        Intent start = nextService();
        assertEquals("com.lorrozo.chat.ACTION_CALL_START", start.getAction());
        // The service is built from the captured intent by hand, so its start command runs in the
        // test; notification id 3001 and the static isRunning flag are checked.
        CallForegroundService svc = Robolectric.buildService(CallForegroundService.class, start).create().startCommand(0, 1).get();
        ShadowService ss = shadowOf(svc);
        assertEquals(3001, ss.getLastForegroundNotificationId());
        Notification n = ss.getLastForegroundNotification();
        assertEquals("正在与 小王 连麦", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("语音通话中 · 点击返回通话", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(CallForegroundService.isRunning);

        // A second start with video set is delivered to the same service and replaces the
        // notification text.
        call.startCallSession("小王", true);
        svc.onStartCommand(nextService(), 0, 2);
        n = ss.getLastForegroundNotification();
        assertEquals("视频通话中 · 点击返回通话", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("挂断", n.actions[1].title.toString());
        // The second action is the hang-up action; sending its PendingIntent and idling the looper
        // reaches the page's __onServiceHangup.
        n.actions[1].actionIntent.send();
        idle();
        assertEquals("window.__onServiceHangup && window.__onServiceHangup();", lastScript(a));

        // endCallSession clears isRunning before the stop intent is delivered; delivering it
        // removes the foreground state and stops the service.
        call.endCallSession();
        assertFalse(CallForegroundService.isRunning);
        Intent stop = nextService();
        assertEquals("com.lorrozo.chat.ACTION_CALL_STOP", stop.getAction());
        svc.onStartCommand(stop, 0, 3);
        assertTrue(ss.isForegroundStopped());
        assertTrue(ss.isStoppedBySelf());
    }
}

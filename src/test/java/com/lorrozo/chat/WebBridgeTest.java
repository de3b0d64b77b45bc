/*
 * Drives the JavaScript bridge registered as "Android" on the activity's WebView by calling its
 * methods directly, as page script would. It then checks the effects on preferences, started
 * intents, notifications, window flags, dialogs, toasts and the gallery. Before each test the
 * activity is opened on a chat page that the bridge accepts. The last test moves the WebView to a
 * page on another host and checks that every call it makes on the "Android", "AndroidDevice" and
 * "AndroidCall" interfaces then does nothing or returns an empty answer.
 */
package com.lorrozo.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import R.DeviceBridge;
import R.PermissionGuide;
import R.RingController;
import R.WebBridge;

import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class WebBridgeTest extends AppTestBase {
    /**
     * Base64 body of a PNG image; saveImage receives it inside a data: URL, and the gallery file
     * must hold exactly its decoded bytes.
     */
    private static final String PNG_B64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    private MainActivity a;
    private WebBridge web;

    @Before
    public void open() {
        a = launchOnPage("https://www.chat.example/chat");
        // The bridge is looked up by the interface name page script uses, so the test calls the
        // same object the page would.
        web = (WebBridge) shadowOf(a.webView).getJavascriptInterface("Android");
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    /**
     * Depth-first search of a view tree for the first TextView whose text equals the string
     * exactly; it returns null when nothing matches, so a renamed label surfaces as a
     * NullPointerException at performClick.
     */
    private static View withText(View v, String text) {
        // contentEquals compares characters only, so a styled label still matches a plain string.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void tokenIsStoredEncryptedForKeepAliveAndCleared() {
        web.saveToken("tok-8f2a91");
        String stored = prefs("lorrozo_prefs").getString("auth_token", "");
        // The stored value must carry the enc1: prefix and must not contain the plain token, yet
        // PermissionGuide.getToken must give it back, so the token round-trips through the
        // encoding.
        assertTrue(stored.startsWith("enc1:"));
        assertFalse(stored.contains("tok-8f2a91"));
        assertEquals("tok-8f2a91", PermissionGuide.getToken(app));
        // An empty token is ignored and does not overwrite the saved one.
        web.saveToken("");
        assertEquals("tok-8f2a91", PermissionGuide.getToken(app));
        // clearToken removes the key outright, after which getToken reports an empty string.
        web.clearToken();
        assertFalse(prefs("lorrozo_prefs").contains("auth_token"));
        assertEquals("", PermissionGuide.getToken(app));
    }

    @Test
    public void nightReminderAndRoomDndAreKeptInPreferences() {
        // The reminder defaults to on, and the bridge reports booleans as the strings "1" and "0".
        assertEquals("1", web.getNightReminder());
        web.setNightReminder(false);
        assertEquals("0", web.getNightReminder());
        assertFalse(prefs("lorrozo_prefs").getBoolean("night_reminder_enabled", true));
        assertEquals("0", web.getRoomDnd("r1"));
        // Do-not-disturb is kept per room: switching r1 on leaves r2 at its default of off.
        web.setRoomDnd("r1", true);
        assertEquals("1", web.getRoomDnd("r1"));
        assertEquals("0", web.getRoomDnd("r2"));
    }

    @Test
    public void openExternalOpensBrowserAndWalletsOnlyAndToastsWhenNoWallet() {
        web.openExternal("https://pay.example/order/1");
        Intent i = nextActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://pay.example/order/1", i.getDataString());
        // Browser links are started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        web.openExternal("alipays://platformapi/startapp?appId=20000067");
        assertEquals("alipays", nextActivity().getData().getScheme());
        // An intent: URL becomes an intent whose target package is taken from its package= field.
        web.openExternal("intent://dl/business/#Intent;scheme=weixin;package=com.tencent.mm;end");
        assertEquals("com.tencent.mm", nextActivity().getPackage());
        // Script, file, data and store links, and intent: URLs naming any other package, start
        // nothing; nextActivity gives null for each.
        for (String bad : new String[]{"javascript:alert(1)", "file:///sdcard/a.html", "data:text/html,x",
                "market://details?id=x", "intent://x/#Intent;scheme=https;package=com.evil.app;end"}) {
            web.openExternal(bad);
            assertNull(bad, nextActivity());
        }
        // With activity checks on, Robolectric makes startActivity throw when nothing resolves the
        // intent, as on a device with no wallet app, so openExternal must show a toast instead.
        shadowOf((Application) app).checkActivities(true);
        web.openExternal("weixin://dl/business/?t=abc");
        assertEquals("无法打开支付页面，请安装支付宝/微信后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void summariesPostOneNotificationPerKeyWithTheRoomLink() {
        // The key is unique to this run, because a summary whose key was already posted is not
        // posted again, as checked below.
        String key = "k" + System.nanoTime();
        Vibrator vib = app.getSystemService(Vibrator.class);
        web.pushSummary("mention", "小组", "有人@你", key, "room7");
        // Summaries use notification id 8801 on the lorrozo_alert_v2 channel; the tap intent
        // carries an openUrl extra built from the room id.
        Notification n = posted(8801);
        assertEquals("lorrozo_alert_v2", n.getChannelId());
        assertEquals("小组", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://www.samplechat.example/chat?id=room7",
                shadowOf(n.contentIntent).getSavedIntent().getStringExtra("openUrl"));
        // The alert vibrates with the pattern 0 ms wait, 300 on, 150 off, 300 on.
        assertArrayEquals(new long[]{0, 300, 150, 300}, shadowOf(vib).getPattern());
        nm.cancelAll();
        // After the notifications are cleared, the same key with another type and text posts
        // nothing, so duplicates are found by key and not by content.
        web.pushSummary("msg", "小组", "again", key, "room7");
        assertNull(posted(8801));

        // Vibration is stopped first so that the silent variant can be shown not to vibrate.
        vib.cancel();
        // The silent summary has its own key (suffix s) but the same id 8801, so it replaces any
        // summary already shown.
        web.pushSilentSummary("静默", "3 条新消息", key + "s", "room8");
        assertEquals("https://www.samplechat.example/chat?id=room8",
                shadowOf(posted(8801).contentIntent).getSavedIntent().getStringExtra("openUrl"));
        assertFalse(shadowOf(vib).isVibrating());
        nm.cancelAll();
        web.pushSilentSummary("静默", "again", key + "s", "room8");
        assertNull(posted(8801));
    }

    @Test
    public void saveImageWritesDataPngToGalleryAndRefusesForeignOrEmpty() throws Exception {
        // A display name that contains a path, "../x/photo", ends up as photo.png, as the cursor
        // check below shows.
        web.saveImage("data:image/png;base64," + PNG_B64, "../x/photo");
        // Saving runs off the calling thread and first shows an in-progress toast, so the test
        // waits until another toast replaces it.
        waitFor(() -> !ShadowToast.getTextOfLatestToast().startsWith("正在"));
        assertEquals("已保存到相册「私密群聊」", ShadowToast.getTextOfLatestToast());
        // A URL on another host is refused with a toast.
        web.saveImage("https://evil.example/a.png", "a.png");
        assertEquals("当前页面不允许保存该图片", ShadowToast.getTextOfLatestToast());
        // Blank input gets its own toast.
        web.saveImage("  ", "a.png");
        assertEquals("图片数据为空，无法保存", ShadowToast.getTextOfLatestToast());

        ContentResolver cr = a.getContentResolver();
        try (Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING},
                null, null, null)) {
            // Exactly one row shows that the refused calls wrote nothing to the gallery.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The file lands in an album folder under Pictures, and IS_PENDING 0 shows the pending
            // flag was cleared after writing.
            assertEquals("Pictures/私密群聊", c.getString(1));
            assertEquals("photo.png", c.getString(2));
            assertEquals(0, c.getInt(3));
            try (InputStream in = cr.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                // The bytes read back through the content URI must equal the decoded base64, so
                // the data was stored unchanged.
                assertArrayEquals(java.util.Base64.getDecoder().decode(PNG_B64), in.readAllBytes());
            }
        }
    }

    @Test
    public void privacyAndWatermarkActOnTheWindow() {
        web.setPrivacyProtection(false);
        // FLAG_SECURE blocks screenshots and screen recording of the window: turning protection
        // off clears it and turning it on sets it.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        web.setPrivacyProtection(true);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // The watermark text is trimmed before display, and an empty text hides the overlay.
        web.setWatermark("  张三 0612 ");
        assertEquals(View.VISIBLE, a.overlayView.getVisibility());
        assertEquals("张三 0612", a.overlayView.text);
        web.setWatermark("");
        assertEquals(View.GONE, a.overlayView.getVisibility());
    }

    @Test
    public void announcementIsPostedOnItsChannel() {
        // Announcements use id 2004 on a separate "announcement" channel, which must exist after
        // posting, and they vibrate.
        web.showAnnouncement("群公告", "明天九点开会");
        Notification n = posted(2004);
        assertEquals("announcement", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("announcement"));
        assertEquals("群公告", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("明天九点开会", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void permissionGuideShowsOnceUnlessForcedAndItsButtonsOpenSettings() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // The activity already showed the guide once at launch, so the plain call adds no dialog
        // and only the forced call does.
        assertEquals(1, shown.size());
        web.showPermissionGuide();
        assertEquals(1, shown.size());
        web.showPermissionGuideForce();
        assertEquals(2, shown.size());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();

        // Buttons are found by their visible labels, so changing a label breaks these lookups.
        withText(root, "① 允许通知（必开）").performClick();
        Intent i = nextActivity();
        // The notification button opens this package's notification settings, the battery button
        // opens the ignore-optimisation request with a package: URI, and the fourth button opens
        // the app details page.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", i.getAction());
        assertEquals("com.lorrozo.chat", i.getStringExtra("android.provider.extra.APP_PACKAGE"));
        withText(root, "② 忽略电池优化（必开）").performClick();
        i = nextActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", i.getAction());
        assertEquals("package:com.lorrozo.chat", i.getDataString());
        withText(root, "④ 后台弹出界面 / 锁屏显示（建议开）").performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", nextActivity().getAction());
        // The × label closes the dialog.
        withText(root, "×").performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void checkAppUpdateShowsPageDialogOnlyForNewerVersion() {
        // A version code newer than the installed build makes the activity evaluate a call to the
        // page's update dialog with an object literal holding the title and notes. The call is
        // guarded by an existence check, so a page without the function does not throw, and the
        // APK URL is stored on the activity.
        web.checkAppUpdate(5, "2.0.0", "https://www.chatapp.example/lorrozo.apk", "修复若干问题");
        String js = lastScript(a);
        assertTrue(js, js.startsWith("window.__lorrozoUpdateDialog && window.__lorrozoUpdateDialog({"));
        assertTrue(js, js.contains("发现新版本 v2.0.0") && js.contains("修复若干问题"));
        assertEquals("https://www.chatapp.example/lorrozo.apk", a.updateUrl);
        // Code 1 is not newer than the installed build, so a toast naming the given version is
        // shown instead.
        web.checkAppUpdate(1, "1.0", "https://www.chatapp.example/lorrozo.apk", "");
        assertEquals("当前已是最新版本（1.0）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgesRefuseOnPageOutsideAllowedHosts() {
        // Starting a load of a page on another host marks the page as foreign, and each bridge
        // method checks this before acting.
        shadowOf(a.webView).getWebViewClient().onPageStarted(a.webView, "https://evil.example/phish", null);
        // Picture-in-picture support is switched on and the started services are cleared, so a
        // refused enterPip or call session cannot pass just because the feature is missing or a
        // service is left over from launch.
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        shadowOf((Application) app).clearStartedServices();
        // Baseline dialog count, which includes the guide shown at launch.
        int dialogs = ShadowDialog.getShownDialogs().size();

        web.saveToken("t");
        web.setNightReminder(false);
        web.setRoomDnd("r", true);
        web.openExternal("https://pay.example/");
        web.pushSummary("msg", "t", "x", "k-refused", "r");
        web.pushSilentSummary("t", "x", "k-refused2", "r");
        web.showAnnouncement("t", "x");
        web.setWatermark("leak");
        web.setPrivacyProtection(false);
        web.showPermissionGuideForce();
        web.checkAppUpdate(9, "9", "https://www.chatapp.example/a.apk", "");
        web.saveImage("https://www.chat.example/a.png", "a.png");
        // Even a valid data: image is refused, and the refusal toast is checked below.
        web.saveImage("data:image/png;base64," + PNG_B64, "a.png");
        // When refused, the getters answer an empty string rather than the stored or default
        // value.
        assertEquals("", web.getNightReminder());
        assertEquals("", web.getRoomDnd("r"));
        // Both preference files stay completely empty.
        assertTrue(prefs("lorrozo_prefs").getAll().isEmpty());
        assertTrue(prefs("room_settings").getAll().isEmpty());
        assertNull(nextActivity());
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals(View.GONE, a.overlayView.getVisibility());
        // FLAG_SECURE stays set, so a foreign page cannot turn privacy protection off.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(a.updateUrl);
        assertEquals("当前页面不允许保存该图片", ShadowToast.getTextOfLatestToast());

        // The device interface refuses too: its info is an empty JSON object, signing returns an
        // empty string, and the key operations answer {"ok":false}.
        DeviceBridge dev = (DeviceBridge) shadowOf(a.webView).getJavascriptInterface("AndroidDevice");
        // A current epoch-seconds timestamp makes the payload well formed, so the empty signature
        // comes from the page check and not from a stale time.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("{}", dev.getDeviceInfo());
        assertEquals("", dev.signDevicePayload("POST\n/api/payment/pay\n" + now + "\n0123456789abcdef"));
        assertEquals("{\"ok\":false}", dev.proveDevice("123e4567-e89b-12d3-a456-426614174000", "0123456789abcdef", "srvkey01"));
        assertEquals("{\"ok\":false}", dev.getDevicePublicKey());
        assertEquals("{\"ok\":false}", dev.confirmDeviceKeyRotation("x"));
        assertEquals("", dev.getAndroidId());
        assertEquals("", dev.getRegistrationID());

        // On the call interface, enterPip returns false, and ringing, vibrating and starting a
        // call session leave no speech engine, no vibration, no started service and no evaluated
        // script.
        RingController call = (RingController) shadowOf(a.webView).getJavascriptInterface("AndroidCall");
        assertFalse(call.enterPip());
        call.startRing();
        call.vibrate();
        call.startCallSession("x", true);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertFalse(shadowOf(a.getSystemService(Vibrator.class)).isVibrating());
        assertNull(shadowOf((Application) app).getNextStartedService());
        assertEquals("", lastScript(a));
    }
}

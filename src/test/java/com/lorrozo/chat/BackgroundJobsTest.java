/*
 * Drives the app's background work against BackendServer under Robolectric: the keep-alive service
 * and its poll task, the ACTION_SYNC broadcast, call alerts, duplicate-alert refusal, restarts,
 * and the update check. Results are read from posted notifications (2002 reminders, 2003 calls),
 * from the lorrozo_prefs file and from shadows. A round is one run of pollTask or one broadcast,
 * and it ends when last_sync changes or the receiver finishes.
 */
package com.lorrozo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import backend.BackendServer;

import cn.jpush.android.api.JPushInterface;

import java.time.Duration;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import R.IncomingCallAlert;
import R.MessageAlerter;
import R.PermissionGuide;

public class BackgroundJobsTest extends AppTestBase {
    /**
     * Saved because atLocalHour changes the process-wide default zone; tearDown puts it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by start(). Tests that destroy the service themselves set it to null so tearDown does
     * not destroy it twice.
     */
    private ServiceController<KeepAliveService> controller;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = app.getSharedPreferences("lorrozo_prefs", 0);
        // A static flag, so it would carry over between tests; it is cleared before and after each
        // one.
        KeepAliveService.pollScheduled = false;
        // The shadow player needs media info before it can play a source. This registers the
        // default ringtone (type 1, TYPE_RINGTONE) as 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(1)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        KeepAliveService.pollScheduled = false;
        // Alert keys are kept statically; clearing them stops one test's keys from refusing
        // another test's alerts.
        MessageAlerter.recentTimes.clear();
        TimeZone.setDefault(zone);
    }

    @Test
    public void keepAliveShowsForegroundAndFirstPollRemindsSinceLastSync() {
        PermissionGuide.saveToken(app, "tok");
        // Storing the value that addMessage returns makes this first message count as already
        // seen.
        prefs.edit().putString("last_sync", String.valueOf(BackendServer.addMessage("旧群"))).commit();
        BackendServer.addMessage("闲聊群");
        BackendServer.addMention("闲聊群", "小明");
        long last = BackendServer.addAnnouncement("公告群");
        KeepAliveService svc = start();
        assertEquals(1001, shadowOf(svc).getLastForegroundNotificationId());
        assertEquals("keepalive", shadowOf(svc).getLastForegroundNotification().getChannelId());
        // Advances the main looper 500 ms so the first poll can start; waitFor then covers the
        // rest of the work.
        idle(500);
        waitFor(() -> posted(2002) != null);
        assertReminder(posted(2002), "「公告群」有新公告", 3);
        // last_sync moves past the newest item, so the next round does not count these items
        // again.
        assertTrue(Long.parseLong(prefs.getString("last_sync", "")) > last);
        assertTrue(svc.handler.hasCallbacks(svc.pollTask));
    }

    @Test
    public void firstPollReportsRegistrationIdWithBearerToken() {
        PermissionGuide.saveToken(app, "tok");
        start();
        idle(500);
        waitFor(() -> BackendServer.regIdFor("tok") != null);
        assertEquals(JPushInterface.getRegistrationID(app), BackendServer.regIdFor("tok"));
    }

    @Test
    public void keepAliveAndRemindersLeaveTheMessageNotificationsRoomLinkAlone() {
        JpushReceiver.showNotification(app, "群聊", "你好", "https://www.chat.example/chat?id=r1", "lorrozo_silent");
        PendingIntent message = posted(8801).contentIntent;
        PermissionGuide.saveToken(app, "tok");
        KeepAliveService svc = start();
        controller.startCommand(0, 1);
        // On a device FLAG_UPDATE_CURRENT on a shared PendingIntent drops the room link; Robolectric keeps old extras.
        assertNotSame(message, shadowOf(svc).getLastForegroundNotification().contentIntent);
        BackendServer.addMessage("闲聊群");
        assertNotSame(message, pollRound(svc).contentIntent);
        controller.destroy();
        controller = null;
        BackendServer.addMessage("闲聊群");
        assertNotSame(message, syncRound().contentIntent);
    }

    @Test
    public void noTokenOrQuietHoursWithNightRemindersOffSkipTheSync() {
        BackendServer.addMessage("闲聊群");
        prefs.edit().putBoolean("night_reminder_enabled", false).commit();
        KeepAliveService svc = start();
        atLocalHour(12);
        idle(500);
        settle();
        assertNull(posted(2002));
        assertFalse(prefs.contains("last_sync"));
        assertTrue(svc.handler.hasCallbacks(svc.pollTask));

        PermissionGuide.saveToken(app, "tok");
        atLocalHour(3);
        svc.pollTask.run();
        settle();
        assertNull(posted(2002));
        atLocalHour(20);
        assertNotNull(pollRound(svc));
        controller.destroy();
        controller = null;

        // Cancels the poll's reminder so the null check below sees only what the broadcast posts.
        nm.cancel(2002);
        BackendServer.addMessage("闲聊群");
        // The receiver's pending result is finished right after delivery, even though this sync
        // posts nothing.
        assertTrue(shadowOf(sendSync()).getFuture().isDone());
        settle();
        assertNull(posted(2002));
        atLocalHour(12);
        assertNotNull(syncRound());
    }

    @Test
    public void reminderCountsAllKindsAndTitleFollowsAnnouncementMentionRoom() {
        PermissionGuide.saveToken(app, "tok");
        KeepAliveService svc = start();
        checkPrecedence(() -> pollRound(svc));
        controller.destroy();
        controller = null;
        checkPrecedence(this::syncRound);
    }

    @Test
    public void negativeNewMessagesCountAsNone() throws Exception {
        BackendServer.stop();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(BackendServer.keyStore(), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        AtomicInteger time = new AtomicInteger();
        server.createContext("/", ex -> {
            // serverTime rises with each request, so last_sync changes every round and pollRound's
            // wait can end.
            byte[] body = ("{\"serverTime\":\"" + time.incrementAndGet() + "\",\"newMessages\":-4,"
                    + "\"mentions\":[{\"sender_name\":\"小明\"}]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            PermissionGuide.saveToken(app, "tok");
            KeepAliveService svc = start();
            assertReminder(pollRound(svc), "小明 在群里提到了你", 1);
            controller.destroy();
            controller = null;
            assertReminder(syncRound(), "小明 在群里提到了你", 1);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void syncBroadcastRemindsOrAlertsPendingCallAndAlwaysFinishes() {
        assertTrue(shadowOf(sendSync()).getFuture().isDone());
        PermissionGuide.saveToken(app, "tok");
        // Created only so the test can see the sync delete it.
        nm.createNotificationChannel(new NotificationChannel("offline_sync", "同步", NotificationManager.IMPORTANCE_LOW));
        BackendServer.addMention("闲聊群", "小明");
        Notification n = syncRound();
        assertReminder(n, "小明 在群里提到了你", 1);
        assertEquals("offline_reminder", n.getChannelId());
        assertNull(nm.getNotificationChannel("offline_sync"));
        assertFalse(prefs.getString("last_sync", "").isEmpty());

        BackendServer.addMessage("闲聊群");
        BackendServer.addCall("c1", "room9", "小红", false);
        assertNull(nm.getNotificationChannel("offline_call"));
        // Although a message was added, this round returns no reminder because the pending call's
        // alert takes its place.
        assertNull(syncRound());
        Notification call = posted(2003);
        assertEquals("小红 邀请您视频连麦", title(call));
        assertEquals("offline_call", call.getChannelId());
        assertNotNull(nm.getNotificationChannel("offline_call"));

        start();
        assertTrue(shadowOf(sendSync()).getFuture().isDone());
    }

    @Test
    public void watchdogRingsForPendingCallUntilServerDropsItOrPageIsResumed() throws Exception {
        PermissionGuide.saveToken(app, "tok");
        BackendServer.addCall("c1", "room9", "小红", true);
        KeepAliveService svc = start();
        idle(3000);
        waitFor(() -> posted(2003) != null);
        Notification n = posted(2003);
        assertEquals("offline_call", n.getChannelId());
        assertEquals("小红 邀请您语音连麦", title(n));
        // Kept in locals because the service drops its player reference when the alert ends.
        MediaPlayer ring = svc.player;
        Vibrator vibrator = svc.vibrator;
        PowerManager.WakeLock lock = svc.cpuWakeLock;
        assertTrue(ring.isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(lock.isHeld());
        // With the server down, a watchdog check must keep the alert rather than treat the call as
        // ended.
        BackendServer.stop();
        svc.watchdogTask.run();
        settle();
        assertNotNull(posted(2003));
        assertTrue(ring.isPlaying());
        BackendServer.start();

        BackendServer.endCall("c1");
        // 10 s of looper time lets the next watchdog check see that the call is gone.
        idle(10000);
        waitFor(() -> posted(2003) == null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
        assertTrue(shadowOf(vibrator).isCancelled());
        assertFalse(lock.isHeld());

        BackendServer.addCall("c2", "room9", "小红", true);
        idle(10000);
        waitFor(() -> posted(2003) != null);
        launch(null);
        idle(10000);
        assertNull(posted(2003));
        assertNull(svc.player);
        // Waits and checks again so a late watchdog round does not bring the alert back.
        settle();
        assertNull(posted(2003));
    }

    @Test
    public void sameCallRepostsOnlyAfter15sWithoutRestartingTheRing() {
        KeepAliveService svc = start();
        Runnable alert = new IncomingCallAlert(svc, "c1", "room9", "小红", false);
        alert.run();
        MediaPlayer ring = svc.player;
        assertNotNull(posted(2003));
        nm.cancel(2003);
        svc.alertTime -= 14000;
        alert.run();
        assertNull(posted(2003));
        svc.alertTime -= 1000;
        alert.run();
        assertNotNull(posted(2003));
        assertSame(ring, svc.player);
        assertTrue(ring.isPlaying());
    }

    @Test
    public void duplicateAlertKeyIsRefusedWithin60s() {
        assertTrue(MessageAlerter.allowAlert("m1"));
        assertFalse(MessageAlerter.allowAlert("m1"));
        assertTrue(MessageAlerter.allowAlert("m2"));
        assertTrue(MessageAlerter.allowAlert("0"));
        assertTrue(MessageAlerter.allowAlert("0"));
        MessageAlerter.recentTimes.put("m1", System.currentTimeMillis() - 59000);
        assertFalse(MessageAlerter.allowAlert("m1"));
        MessageAlerter.recentTimes.put("m1", System.currentTimeMillis() - 61000);
        assertTrue(MessageAlerter.allowAlert("m1"));
    }

    @Test
    public void bootAndTaskRemovalAlarmStartKeepAlive() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle(0);
        assertStartedKeepAlive();
        long before = System.currentTimeMillis();
        start().onTaskRemoved(null);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm must fall 3 s after the call: no earlier than before + 3000 and no later than
        // now + 3000.
        assertTrue(alarm.getTriggerAtMs() >= before + 3000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 3000);
        alarms.fireAlarm(alarm);
        idle(0);
        assertStartedKeepAlive();
    }

    @Test
    public void startupVersionCheckShowsOnlyANewerUnignoredVersion() {
        BackendServer.publishVersion(1, "1.0", "https://www.chatapp.example/app.apk", "旧版");
        MainActivity same = launch(null);
        settle();
        assertFalse(lastScript(same).contains("__lorrozoUpdateDialog("));
        prefs.edit().putInt("auto_update_ignore_code", 2).commit();
        BackendServer.publishVersion(2, "2.0", "https://www.chatapp.example/app.apk", "修复若干问题");
        MainActivity ignored = launch(null);
        settle();
        assertFalse(lastScript(ignored).contains("__lorrozoUpdateDialog("));
        prefs.edit().remove("auto_update_ignore_code").commit();
        MainActivity a = launch(null);
        // waitFor is needed because the dialog script arrives only after the check's result is
        // posted back.
        waitFor(() -> lastScript(a).contains("__lorrozoUpdateDialog("));
        String js = lastScript(a);
        assertTrue(js, js.contains("\"title\":\"发现新版本 v2.0\"") && js.contains("\"body\":\"修复若干问题\"")
                && js.contains("\"btn\":\"立即更新\""));
    }

    /**
     * Only onCreate runs, and that alone must start the foreground notification and the first
     * poll.
     */
    private KeepAliveService start() {
        controller = Robolectric.buildService(KeepAliveService.class).create();
        return controller.get();
    }

    /**
     * Advances the paused main looper's clock by ms and runs what falls due; idle(0) runs only
     * tasks already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app's threads finish for a second, for the cases where nothing should happen. */
    private static void settle() {
        // Uses waitFor rather than sleep so the main looper keeps running during the second.
        long end = System.nanoTime() + 1_000_000_000L;
        waitFor(() -> System.nanoTime() > end);
    }

    /**
     * Sends ACTION_SYNC, runs the first registered receiver, and returns its PendingResult so
     * callers can check whether it finished.
     */
    private BroadcastReceiver.PendingResult sendSync() {
        Intent intent = new Intent("com.lorrozo.chat.ACTION_SYNC").setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        idle(0);
        return shadowOf(shadowOf((Application) app).getReceiversForIntent(intent).get(0)).getOriginalPendingResult();
    }

    /**
     * Cancels 2002 first so a reminder from an earlier round is never returned; yields null when
     * this round posts none.
     */
    private Notification pollRound(KeepAliveService svc) {
        nm.cancel(2002);
        String before = prefs.getString("last_sync", "");
        svc.pollTask.run();
        waitFor(() -> !before.equals(prefs.getString("last_sync", "")));
        return posted(2002);
    }

    private Notification syncRound() {
        nm.cancel(2002);
        BroadcastReceiver.PendingResult pending = sendSync();
        waitFor(() -> shadowOf(pending).getFuture().isDone());
        return posted(2002);
    }

    /**
     * Each round counts only items added since the one before. Round 1 has a message, a mention
     * and an announcement: 3, titled by the announcement. Round 2 has a message and a mention: 2,
     * titled by the mention. Round 3 has three messages, two of them in 工作群: 3, titled by that
     * room. Round 4 has nothing.
     */
    private static void checkPrecedence(Supplier<Notification> round) {
        BackendServer.addMessage("闲聊群");
        BackendServer.addMention("闲聊群", "小明");
        BackendServer.addAnnouncement("公告群");
        assertReminder(round.get(), "「公告群」有新公告", 3);
        BackendServer.addMessage("闲聊群");
        BackendServer.addMention("工作群", "小红");
        assertReminder(round.get(), "小红 在群里提到了你", 2);
        BackendServer.addMessage("工作群");
        BackendServer.addMessage("闲聊群");
        BackendServer.addMessage("工作群");
        assertReminder(round.get(), "「工作群」有 2 条新消息", 3);
        assertNull(round.get());
    }

    private static void assertReminder(Notification n, String title, int count) {
        assertEquals(title, title(n));
        // The body text is fixed apart from the count.
        assertEquals("你离开期间有 " + count + " 条新提醒，点开查看", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into "null", so a failed match still shows the
        // actual value.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private void assertStartedKeepAlive() {
        Intent started = shadowOf((Application) app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
    }
}

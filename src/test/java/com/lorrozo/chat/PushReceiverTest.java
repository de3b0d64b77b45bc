/*
 * Broadcasts JPush message and notification intents into the app and inspects the notification
 * posted under id 8801. The tests check titles, texts, the channel chosen from the silent flag,
 * night hours and per-room do-not-disturb, duplicate suppression by pushId, and the room link.
 * They also check the repeating alert sound in MessageAlerter, including that opening the
 * notification stops it.
 */
package com.lorrozo.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import R.MessageAlerter;

import cn.jpush.android.api.JPushInterface;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PushReceiverTest extends AppTestBase {
    /**
     * Clears all notifications first, so the lookup returns this push's notification or null.
     * Custom messages carry their title and text under the message keys; other actions use the
     * notification title and alert keys. The looper is idled so the receiver finishes posting.
     */
    private Notification push(String action, String title, String text, String extra) {
        nm.cancelAll();
        boolean custom = action.equals(JPushInterface.ACTION_MESSAGE_RECEIVED);
        app.sendBroadcast(new Intent(action)
                .putExtra(custom ? JPushInterface.EXTRA_TITLE : JPushInterface.EXTRA_NOTIFICATION_TITLE, title)
                .putExtra(custom ? JPushInterface.EXTRA_MESSAGE : JPushInterface.EXTRA_ALERT, text)
                .putExtra(JPushInterface.EXTRA_EXTRA, extra));
        shadowOf(Looper.getMainLooper()).idle();
        return posted(8801);
    }

    private Notification message(String extra) {
        return push(JPushInterface.ACTION_MESSAGE_RECEIVED, "群聊", "你好", extra);
    }

    @Test
    public void customMessagePostsOnceWithDefaultsAlertSoundAndRoomLink() {
        // MessageAlerter keeps static state, so the alert is stopped before and after the test;
        // every media source gets 500 ms of info so the alert sound can play.
        MessageAlerter.stopAlert();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // With an empty title and text, both are filled in from the "mention" type.
        Notification n = push(JPushInterface.ACTION_MESSAGE_RECEIVED, "", "",
                "{\"type\":\"mention\",\"roomId\":\"r 1\",\"pushId\":\"p-custom\"}");
        assertEquals("📣 LorroZo 有新消息", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("有人提到了你", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("lorrozo_alert_v2", n.getChannelId());
        assertTrue(MessageAlerter.repeating);
        assertTrue(MessageAlerter.player.isPlaying());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The room id goes into the id query parameter URL-encoded, so "r 1" becomes "r%201".
        assertEquals("https://www.chat.example/chat?id=r%201", open.getStringExtra("openUrl"));
        // A second push with the same pushId posts nothing.
        assertNull(push(JPushInterface.ACTION_MESSAGE_RECEIVED, "", "", "{\"pushId\":\"p-custom\"}"));
        // An unknown type keeps the given title with a bell prefix; without a roomId, the link is
        // the plain chat page.
        n = message("{\"type\":\"x\"}");
        assertEquals("🔔 群聊", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://www.chat.example/chat", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("openUrl"));
        MessageAlerter.stopAlert();
    }

    @Test
    public void channelFollowsNightHoursSilentFlagAndRoomDoNotDisturb() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // A room is marked quiet through a "room_dnd_" key followed by its room id.
            app.getSharedPreferences("room_settings", 0).edit().putBoolean("room_dnd_quiet", true).commit();
            // Silent "1" or a quiet room selects the silent channel; "true" does not count as
            // silent.
            assertEquals("lorrozo_silent", message("{\"silent\":\"1\"}").getChannelId());
            assertEquals("lorrozo_silent", message("{\"roomId\":\"quiet\"}").getChannelId());
            assertEquals("lorrozo_alert_v2", message("{\"silent\":\"true\",\"roomId\":\"loud\"}").getChannelId());
            // At 02:00 the alert channel is still used until night_reminder_enabled is turned off;
            // then the night-silent channel is used even with silent "0".
            atLocalHour(2);
            assertEquals("lorrozo_alert_v2", message("{}").getChannelId());
            app.getSharedPreferences("lorrozo_prefs", 0).edit().putBoolean("night_reminder_enabled", false).commit();
            assertEquals("lorrozo_night_silent", message("{\"silent\":\"0\"}").getChannelId());
            // At noon the alert channel returns although the night reminder stays off.
            atLocalHour(12);
            assertEquals("lorrozo_alert_v2", message("{}").getChannelId());
        } finally {
            // Restores the default time zone and stops the alert so later tests are unaffected.
            TimeZone.setDefault(zone);
            MessageAlerter.stopAlert();
        }
    }

    @Test
    public void arrivedNotificationIsAdjustedAndOpeningStopsAlertAndLoadsRoom() throws Exception {
        MessageAlerter.stopAlert();
        // A notification that JPush reports as arrived is reposted under id 8801 with a title
        // chosen by its type and starts the repeating alert.
        Notification n = push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, null, "新公告",
                "{\"type\":\"announcement\",\"roomId\":\"r9\"}");
        assertNotNull(n);
        assertEquals("📢 LorroZo 有新消息", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("lorrozo_alert_v2", n.getChannelId());
        assertTrue(MessageAlerter.repeating);
        // Opening it stops the alert and starts MainActivity, which loads the room link when set
        // up.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MessageAlerter.repeating);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.chat.example/chat?id=r9", shadowOf(
                Robolectric.buildActivity(MainActivity.class, started).setup().get().webView).getLastLoadedUrl());
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "系统", "x", "{\"silent\":\"1\"}").contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.chat.example/chat",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("openUrl"));
    }
}

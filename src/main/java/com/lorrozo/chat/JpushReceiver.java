/*
 * Handles JPush deliveries by building or adjusting local notifications and routing taps to a chat
 * page in MainActivity. For pass-through messages, onMessage ensures the channels exist, prefixes
 * the title by message type, picks a channel through resolveChannel, asks MessageAlerter whether
 * to alert and then posts the notification itself. For notifications delivered by the SDK,
 * onNotifyMessageArrived rewrites title, channel and id on the message object, and
 * onNotifyMessageOpened stops any alert and opens the URL built from the extras. The JSON helpers
 * tolerate malformed extras by falling back to null or a default.
 */
package com.lorrozo.chat;

import support.ChannelHelper;

import R.MessageAlerter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 极光推送接收器：收到消息时本地构造通知，点击通知打开对应页面。
 */
public class JpushReceiver extends JPushMessageReceiver {

    /**
     * Builds the link for a room: extras {"roomId":"a b"} give the chat URL with id=a%20b
     * appended, while a missing, empty or unparsable roomId gives the plain chat URL.
     */
    public static String buildOpenUrl(String extras) {
        String roomId = jsonString(extras, "roomId");
        if (roomId == null || roomId.isEmpty()) return "https://www.chat.example/chat";
        return "https://www.chat.example/chat?id=" + Uri.encode(roomId);
    }

    /**
     * Returns null both for a missing key and for input the JSONObject parser rejects, since the
     * exception is caught here.
     */
    public static String jsonString(String json, String key) {
        try {
            return new JSONObject(json).optString(key, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each channel is looked up first and created only when absent, so repeated calls are cheap
     * and keep user changes; the legacy channel is deleted whenever it is still found. Below O
     * nothing happens, and any failure is swallowed.
     */
    public static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            NotificationChannel oldChannel = ChannelHelper.getLegacyChannel(nm);
            if (oldChannel != null) {
                ChannelHelper.deleteLegacyChannel(nm);
            }

            NotificationChannel messageChannel = ChannelHelper.getMessageChannel(nm);
            if (messageChannel == null) {
                messageChannel = ChannelHelper.createMessageChannel();
                ChannelHelper.setMessageDescription(messageChannel);
                ChannelHelper.setChannelVisibility(messageChannel);
                // The sound is cleared on every channel created here, so the channel itself plays
                // nothing.
                messageChannel.setSound(null, null);
                nm.createNotificationChannel(messageChannel);
            }

            NotificationChannel alertChannel = ChannelHelper.getAlertChannel(nm);
            if (alertChannel == null) {
                alertChannel = ChannelHelper.createAlertChannel();
                ChannelHelper.setAlertDescription(alertChannel);
                ChannelHelper.setChannelVisibility(alertChannel);
                alertChannel.setSound(null, null);
                nm.createNotificationChannel(alertChannel);
            }

            NotificationChannel remindChannel = ChannelHelper.getReminderChannel(nm);
            if (remindChannel == null) {
                remindChannel = ChannelHelper.createReminderChannel();
                ChannelHelper.setReminderDescription(remindChannel);
                ChannelHelper.setChannelVisibility(remindChannel);
                remindChannel.setSound(null, null);
                ChannelHelper.setChannelStyle(remindChannel);
                nm.createNotificationChannel(remindChannel);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Checks in order: night silence, then the silent extra, then per-room do-not-disturb, else
     * the alerting channel. Night silence applies only when night_reminder_enabled is false and
     * the hour is 22 through 6, so 23:15 gives lorrozo_night_silent while 07:00 falls through.
     */
    public static String resolveChannel(Context context, String extrasJson) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("lorrozo_prefs", Context.MODE_PRIVATE);
            boolean nightEnabled = prefs.getBoolean("night_reminder_enabled", true);
            if (!nightEnabled) {
                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                if (hour >= 22 || hour < 7) return "lorrozo_night_silent";
            }
        } catch (Throwable ignored) {}

        // Only the exact string "1" counts as silent; missing or unparsable extras give null,
        // which does not match.
        boolean silent = "1".equals(jsonString(extrasJson, "silent"));
        if (silent) return "lorrozo_silent";

        try {
            String roomId = jsonString(extrasJson, "roomId");
            if (roomId != null && !roomId.isEmpty()) {
                SharedPreferences prefs = context.getSharedPreferences("room_settings", Context.MODE_PRIVATE);
                // Stored per room under room_dnd_ plus the id, e.g. room_dnd_42 for roomId 42,
                // defaulting to off.
                boolean roomDnd = prefs.getBoolean("room_dnd_" + roomId, false);
                if (roomDnd) return "lorrozo_silent";
            }
        } catch (Throwable ignored) {}

        return "lorrozo_alert_v2";
    }

    /**
     * Posts under the fixed id 8801, so each new message replaces the previous one instead of
     * stacking. Request code 0 with FLAG_UPDATE_CURRENT means the newest openUrl overwrites the
     * extra in the one shared PendingIntent.
     */
    public static void showNotification(Context context, String title, String content, String openUrl, String channelId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        Intent launch = new Intent(context, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch.putExtra("openUrl", openUrl);

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentPi = PendingIntent.getActivity(context, 0, launch, piFlags);

        Notification.Builder builder;
        // The channel id only applies from O; older builders use the priority set below instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentPi)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PRIVATE);

        nm.notify(8801, builder.build());
    }

    /**
     * 纯透传消息（极光 SDK 的自定义消息），本地构造通知提醒。
     */
    @Override
    public final void onMessage(Context context, CustomMessage customMessage) {
        try {
            ensureChannels(context);

            // Blank title or body fall back to default text, so an empty pass-through message
            // still gives a readable notification.
            String rawTitle = customMessage.title;
            if (rawTitle == null || rawTitle.isEmpty()) rawTitle = "LorroZo 有新消息";
            String rawMsg = customMessage.message;
            if (rawMsg == null || rawMsg.isEmpty()) rawMsg = "有人提到了你";

            String msgType = jsonString(customMessage.extra, "type");
            // Mention and announcement get their own prefix; any other type, or none, gets the
            // bell.
            String prefix = "mention".equals(msgType) ? "📣 " : "announcement".equals(msgType) ? "📢 " : "🔔 ";
            String title = prefix + rawTitle;
            String channelId = resolveChannel(context, customMessage.extra);
            String pushId = jsonString(customMessage.extra, "pushId");

            // On the alerting channel MessageAlerter.play decides, given whether this is a mention
            // and the push id; on quiet channels only allowAlert(pushId) is consulted. A false
            // result from either suppresses the notification.
            boolean shouldShow = false;
            if ("lorrozo_alert_v2".equals(channelId)) {
                shouldShow = MessageAlerter.play(context, "mention".equals(msgType), pushId);
            } else {
                shouldShow = MessageAlerter.allowAlert(pushId);
            }

            if (shouldShow) {
                showNotification(context, title, rawMsg, buildOpenUrl(customMessage.extra), channelId);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * 通知到达：补全标题并加上类型前缀，按设置选择通知渠道。
     */
    @Override
    public final void onNotifyMessageArrived(Context context, NotificationMessage message) {
        try {
            ensureChannels(context);

            // Edits the SDK's message in place and gives it the same id 8801 that showNotification
            // uses.
            String msgType = jsonString(message.notificationExtras, "type");
            String title = message.notificationTitle;
            // A blank title is replaced before the prefix is added, so the result is the prefix
            // followed by the default title.
            if (title == null || title.isEmpty()) {
                message.notificationTitle = "LorroZo 有新消息";
            }
            String prefix = "mention".equals(msgType) ? "📣 " : "announcement".equals(msgType) ? "📢 " : "🔔 ";
            message.notificationTitle = prefix + message.notificationTitle;

            String channelId = resolveChannel(context, message.notificationExtras);
            message.notificationChannelId = channelId;
            message.notificationId = 8801;

            // Unlike onMessage, the result of play is not used here; it only decides nothing about
            // showing.
            if ("lorrozo_alert_v2".equals(channelId)) {
                MessageAlerter.play(context, "mention".equals(msgType), jsonString(message.notificationExtras, "pushId"));
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public final void onNotifyMessageOpened(Context context, NotificationMessage message) {
        try {
            // 停止报警铃声
            MessageAlerter.stopAlert();

            // 点击通知：拉起 MainActivity 并打开对应页面
            String openUrl = buildOpenUrl(message.notificationExtras);
            // NEW_TASK is required because the receiver context is not an Activity; SINGLE_TOP
            // with CLEAR_TOP lets an existing MainActivity take the URL rather than stacking a new
            // one.
            Intent launch = new Intent(context, MainActivity.class);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launch.putExtra("openUrl", openUrl);
            context.startActivity(launch);
        } catch (Throwable ignored) {}
    }
}

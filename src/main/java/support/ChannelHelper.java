/*
 * Names the app's notification channels and supplies three kinds of helpers. Getters look a
 * channel up by id in NotificationManager and yield null when it was never created. Create methods
 * build an unregistered channel with a display name and importance. Setters adjust a channel
 * object. Setters must run on a new channel before it is passed to createNotificationChannel,
 * because the system keeps an existing channel's sound, vibration and lights as they are.
 */
package support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

/**
 * 通知渠道的创建与设置。渠道 id 是持久的键，改动 id 会生成新渠道。
 */
public final class ChannelHelper {
    private static final String CHANNEL_CALL       = "call_ongoing";
    private static final String CHANNEL_CALL_RING  = "offline_call";
    private static final String CHANNEL_KEEPALIVE  = "keepalive";
    private static final String CHANNEL_BACKGROUND = "offline_reminder";
    private static final String CHANNEL_MESSAGE    = "lorrozo_silent";
    private static final String CHANNEL_ALERT      = "lorrozo_alert_v2";
    private static final String CHANNEL_REMINDER   = "lorrozo_night_silent";
    /**
     * Only looked up and deleted here; no create method uses it.
     */
    private static final String CHANNEL_LEGACY     = "lorrozo_alert";

    public static NotificationChannel getCallChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL_CALL);
    }

    public static NotificationChannel getCallRingChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL_CALL_RING);
    }

    public static NotificationChannel getKeepAliveChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL_KEEPALIVE);
    }

    public static NotificationChannel getBackgroundChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL_BACKGROUND);
    }

    public static NotificationChannel getMessageChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL_MESSAGE);
    }

    public static NotificationChannel getAlertChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL_ALERT);
    }

    public static NotificationChannel getReminderChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL_REMINDER);
    }

    public static NotificationChannel getLegacyChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL_LEGACY);
    }

    public static void deleteLegacyChannel(NotificationManager nm) {
        nm.deleteNotificationChannel(CHANNEL_LEGACY);
    }

    public static NotificationChannel createCallChannel() {
        // Low importance: shown without sound or a heads-up banner.
        return new NotificationChannel(CHANNEL_CALL, "通话中", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createCallRingChannel() {
        // High importance lets notifications make sound and appear as heads-up banners.
        return new NotificationChannel(CHANNEL_CALL_RING, "连麦来电", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createKeepAliveChannel() {
        // Minimum importance: no sound and no status bar icon, shown only in the collapsed shade.
        return new NotificationChannel(CHANNEL_KEEPALIVE, "消息守护", NotificationManager.IMPORTANCE_MIN);
    }

    public static NotificationChannel createBackgroundChannel() {
        return new NotificationChannel(CHANNEL_BACKGROUND, "离线消息提醒", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createMessageChannel() {
        return new NotificationChannel(CHANNEL_MESSAGE, "静默消息", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createAlertChannel() {
        // High importance, so message alerts can pop up as banners.
        return new NotificationChannel(CHANNEL_ALERT, "消息提醒", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createReminderChannel() {
        return new NotificationChannel(CHANNEL_REMINDER, "夜间静默消息", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setKeepAliveDescription(NotificationChannel ch) {
        ch.setDescription("保持后台接收新消息与 @ 提醒的常驻通知");
    }

    public static void setMessageDescription(NotificationChannel ch) {
        ch.setDescription("免打扰群聊与静默消息（不响铃不震动）");
    }

    public static void setAlertDescription(NotificationChannel ch) {
        ch.setDescription("新消息与 @ 提醒（弹出横幅，提示音由应用播放）");
    }

    public static void setReminderDescription(NotificationChannel ch) {
        ch.setDescription("夜间免打扰时段的消息（不响铃不震动）");
    }

    public static void setChannelVisibility(NotificationChannel ch) {
        // Private visibility: on a secure lock screen the notification appears with its content
        // hidden.
        ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
    }

    public static void setChannelStyle(NotificationChannel ch) {
        // No launcher badge for this channel's notifications.
        ch.setShowBadge(false);
    }

    public static void setCallSound(NotificationChannel ch) {
        // Uses the device's default ringtone with ringtone usage, so it follows the ringer volume
        // rather than the notification volume.
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        // Vibration is only switched on here; the pattern comes from setCallRingtone, so both must
        // be applied to get the ringing vibration.
        ch.enableVibration(true);
    }

    public static void setCallLights(NotificationChannel ch) {
        // No light colour is set, so the device's default colour is used.
        ch.enableLights(true);
    }

    /**
     * The ring's vibration: 1 s on, 1 s off, as the incoming call alert buzzes.
     */
    public static void setCallRingtone(NotificationChannel ch) {
        // The leading 0 is the delay before the first buzz, so vibration starts at once.
        ch.setVibrationPattern(new long[]{0, 1000, 1000});
    }
}

/*
 * Thin wrappers around notification channel, notification builder, picture-in-picture, WebView and
 * receiver-registration calls from newer Android API levels, each making a single pass-through
 * call. The private channel ID constants tie the creation, lookup, builder binding, description
 * and deletion of each channel together, so a channel is always addressed by the same ID.
 */
package R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.IntentFilter;
import android.os.VibrationEffect;
import android.util.Rational;
import android.webkit.WebSettings;

import com.lorrozo.chat.MainActivity;

/**
 * 把 Android O+ NotificationChannel / Notification.Builder 等新 API 的调用
 * 集中到这里。
 */
public abstract class NotificationHelper {
    /**
     * Used as both the channel ID and the user-visible channel name in createPushChannel.
     */
    private static final String CHANNEL_PUSH      = "JPush_Notification";
    private static final String CHANNEL_BG_POLL   = "offline_sync";
    private static final String CHANNEL_ANNOUNCE  = "announcement";
    private static final String CHANNEL_REMINDER  = "offline_reminder";
    private static final String CHANNEL_ALERT     = "lorrozo_alert_v2";

    /**
     * Default importance makes sound but does not show a heads-up pop-up.
     */
    public static NotificationChannel createPushChannel() {
        return new NotificationChannel(
            CHANNEL_PUSH, CHANNEL_PUSH, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * High importance lets announcements make sound and appear as heads-up notifications.
     */
    public static NotificationChannel createAnnouncementChannel() {
        return new NotificationChannel(
            CHANNEL_ANNOUNCE, "群公告提醒", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * No channel with this ID, or with the reminder ID, is created in this class; on Android 8 and
     * later, a notification posted to a channel that does not exist is not shown.
     */
    public static Notification.Builder createAlertBuilder(Context ctx) {
        return new Notification.Builder(ctx, CHANNEL_ALERT);
    }

    public static Notification.Builder createOfflineReminderBuilder(Context ctx) {
        return new Notification.Builder(ctx, CHANNEL_REMINDER);
    }

    public static Notification.Builder createAnnouncementBuilder(Context ctx) {
        return new Notification.Builder(ctx, CHANNEL_ANNOUNCE);
    }

    public static PictureInPictureParams.Builder createPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void setAspectRatio(
            PictureInPictureParams.Builder builder,
            Rational rational) {
        builder.setAspectRatio(rational);
    }

    /**
     * A single 300 ms vibration at the device's default strength.
     */
    public static VibrationEffect createVibration() {
        return VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    /**
     * Returns null if the channel was never created or has been removed, for example by
     * deleteSyncChannel.
     */
    public static NotificationChannel getSyncChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL_BG_POLL);
    }

    public static NotificationChannel getAnnouncementChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL_ANNOUNCE);
    }

    public static NotificationChannel getPushChannel(NotificationManager nm) {
        return nm.getNotificationChannel(CHANNEL_PUSH);
    }

    /**
     * Moves an existing builder onto the push channel.
     */
    public static void setPushChannelId(Notification.Builder builder) {
        builder.setChannelId(CHANNEL_PUSH);
    }

    /**
     * The push channel text describes incoming call alerts. The announcement and background texts
     * describe a single ring for announcements and silent status-bar summaries.
     */
    public static void setPushChannelDescription(NotificationChannel ch) {
        ch.setDescription("连麦来电提醒（全屏弹出接听页，响铃震动）");
    }

    public static void setAnnouncementDescription(NotificationChannel ch) {
        ch.setDescription("收到群公告时响铃并震动一次");
    }

    public static void setBackgroundChannelDescription(NotificationChannel ch) {
        ch.setDescription("后台期间的新消息/@/公告聚合提醒（仅状态栏提示，不响铃不震动）");
    }

    public static void noop() {}

    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }

    public static void deleteSyncChannel(NotificationManager nm) {
        nm.deleteNotificationChannel(CHANNEL_BG_POLL);
    }

    public static void enterPip(MainActivity activity,
            PictureInPictureParams params) {
        activity.enterPictureInPictureMode(params);
    }

    public static void registerExportedReceiver(MainActivity activity,
            MainBroadcastReceiver receiver, IntentFilter filter) {
        // Exported, so broadcasts from other apps can reach the receiver; the method below limits
        // delivery to this app.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public static void registerReceiver(MainActivity activity,
            MainBroadcastReceiver receiver, IntentFilter filter) {
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}

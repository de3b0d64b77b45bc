/*
 * Holds a notification's parts in public fields that callers fill in any order before calling
 * build(). build() reads each field once into a platform Notification.Builder and returns that
 * builder's result. The holder is never reset, so edits made after build() only affect later
 * calls.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;

/**
 * Collects a notification's parts in fields. Icon, sound, vibration, lights, defaults and flags
 * are set directly on {@link #notification}; build() copies everything into a Notification.Builder
 * on the given channel (from API 26; below it there are no channels).
 */
public final class NotificationBuilderCompat {
    public final Context context;
    public final String channelId;
    /**
     * Only read field by field in build(); this object is never posted itself.
     */
    public final Notification notification = new Notification();
    /**
     * build() adds the buttons in list order.
     */
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public PendingIntent fullScreenIntent;
    public String category;
    public int priority;
    public int visibility;

    public NotificationBuilderCompat(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        // The creation time is the default when; callers can overwrite it before build().
        notification.when = System.currentTimeMillis();
    }

    /**
     * Texts longer than 5120 characters are cut to that length.
     */
    public static CharSequence limitLength(CharSequence text) {
        // Example: a 6000-character text comes back as its first 5120 characters, while null and
        // shorter texts are returned as they are.
        if (text != null && text.length() > 5120) return text.subSequence(0, 5120);
        return text;
    }

    /**
     * Flags are bits, so setFlag(FLAG_AUTO_CANCEL, true) followed by false leaves the other bits
     * of notification.flags untouched.
     */
    public final void setFlag(int flag, boolean on) {
        if (on) notification.flags |= flag;
        else notification.flags &= ~flag;
    }

    public final Notification build() {
        Notification n = notification;
        // FLAG_HIGH_PRIORITY, set through setFlag, decides whether the full-screen intent is
        // passed as high priority.
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context))
                .setWhen(n.when)
                .setSmallIcon(n.icon, n.iconLevel)
                .setTicker(n.tickerText)
                .setSound(n.sound, n.audioAttributes)
                .setVibrate(n.vibrate)
                .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
                .setDefaults(n.defaults)
                .setDeleteIntent(n.deleteIntent)
                .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setFullScreenIntent(fullScreenIntent, (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setCategory(category)
                .setPriority(priority)
                .setVisibility(visibility);
        for (NotificationAction a : actions) {
            // Actions get no icon; only the title and the PendingIntent are used.
            b.addAction(new Notification.Action.Builder((Icon) null, a.title, a.actionIntent).build());
        }
        return b.build();
    }
}

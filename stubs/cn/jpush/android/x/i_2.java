// Stands in for an obfuscated JPush SDK internal (notification channel and builder helpers).
package cn.jpush.android.x;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class i_2 {
    public static void i(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static Notification.Builder c(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}

package R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.content.Context;

import com.lorrozo.chat.MainActivity;

import org.json.JSONObject;

/**
 * Kind 0 hands the biometric login result to the page (owner BiometricAuthCallback, first the
 * token or null, second the account). Kind 1 posts a group announcement (owner WebBridge, first
 * the title, second the text).
 */
public final class AnnouncementTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final String first;
    public final String second;

    public AnnouncementTask(Object owner, String first, String second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            MainActivity activity = ((BiometricAuthCallback) owner).activity;
            JSONObject result = new JSONObject();
            try {
                // A null token is left out by put, so a failed unlock sends ok false and the account.
                result.put("ok", first != null);
                result.put("token", first);
                result.put("account", second);
            } catch (Throwable ignored) {
            }
            activity.runScript("window.__onBioAuth && window.__onBioAuth(" + result + ");");
            activity.pendingBioChallenge = null;
            activity.bioResult = "";
            activity.bioPayload = null;
            return;
        }
        MainActivity activity = ((WebBridge) owner).own;
        try {
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.O && NotificationHelper.getAnnouncementChannel(nm) == null) {
                NotificationChannel channel = NotificationHelper.createAnnouncementChannel();
                NotificationHelper.setAnnouncementDescription(channel);
                nm.createNotificationChannel(channel);
            }
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 3 keeps this PendingIntent apart from the message (0) and call (1, 2) ones.
            PendingIntent pi = PendingIntent.getActivity(activity, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = sdk >= Build.VERSION_CODES.O
                    ? NotificationHelper.createAnnouncementBuilder(activity) : new Notification.Builder(activity);
            builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(first == null || first.isEmpty() ? "群公告" : first)
                    .setContentText(second == null ? "" : second)
                    .setContentIntent(pi).setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH).setVisibility(Notification.VISIBILITY_PRIVATE);
            // 2004 is the announcement's own id, so a new announcement replaces the previous one.
            nm.notify(2004, builder.build());
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                if (sdk >= Build.VERSION_CODES.O) vibrator.vibrate(NotificationHelper.createVibration());
                else vibrator.vibrate(300);
            }
        } catch (Throwable ignored) {
        }
    }
}

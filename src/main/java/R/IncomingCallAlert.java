/*
 * Drives the incoming-call alert of the keep-alive service from one poll result, which NetworkTask
 * posts to the service's handler. A null call id, or a null or empty room id, stops any alert. A
 * call id different from the service's alertTag stops the old alert, starts a looping ringtone, a
 * repeating vibration and a screen wake lock, and then posts a full-screen call notification. The
 * same call id only re-posts that notification. Both posting paths are throttled through the
 * service's alertTime, so re-posts for a ringing call come at most every 15 seconds.
 */
package R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.content.Context;
import android.media.AudioManager;

import com.lorrozo.chat.KeepAliveService;
import com.lorrozo.chat.MainActivity;
import notification.NotificationBuilderCompat;

public final class IncomingCallAlert implements Runnable {
    public final KeepAliveService service;
    /**
     * A null value means no call is pending; together with roomId it decides between stopping,
     * starting and refreshing the alert.
     */
    public final String callId;
    public final String roomId;
    public final String callerName;
    /**
     * Selects the voice or the video wording of the notification title.
     */
    public final boolean audioOnly;

    public IncomingCallAlert(KeepAliveService service, String callId, String roomId, String callerName, boolean audioOnly) {
        this.service = service;
        this.callId = callId;
        this.roomId = roomId;
        this.callerName = callerName;
        this.audioOnly = audioOnly;
    }

    @Override
    public final void run() {
        String callerName = this.callerName;
        KeepAliveService service = this.service;
        String callId = this.callId;
        // roomId must also be non-empty, because it is the only value put into the chat address
        // that the notification opens.
        if (callId != null && roomId != null && !roomId.isEmpty()) {
            // alertTag is set to callId when an alert starts below, so equality means this call's
            // ringtone and vibration were already started.
            if (callId.equals(service.alertTag)) {
                // Same call is already ringing: only re-post the notification, at most every 15 seconds.
                long now = System.currentTimeMillis();
                // Example: with alertTime at 10000 and now at 24000 the gap is 14000 ms and
                // nothing is posted; at 25000 the gap is 15000 and the notification goes out
                // again.
                if (now - service.alertTime >= 15000L) {
                    service.alertTime = now;
                    try {
                        Intent openIntent = new Intent(service, MainActivity.class);
                        // NEW_TASK is needed to start an activity from a service context.
                        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        openIntent.putExtra("openUrl", "https://www.messenger.example/chat?id=" + Uri.encode(roomId));
                        // Request code 2 keeps this PendingIntent apart from the reminder's code
                        // 2002. With FLAG_UPDATE_CURRENT, a shared code would overwrite the other's
                        // extras.
                        PendingIntent pi = PendingIntent.getActivity(
                                service, 2, openIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        | PendingIntent.FLAG_IMMUTABLE);
                        // The notification is ongoing, not auto-cancelled and alert-once, so a
                        // re-post with the same id updates it without alerting again.
                        NotificationBuilderCompat b = new NotificationBuilderCompat(service, "offline_call");
                        b.notification.icon = android.R.drawable.ic_dialog_info;
                        b.contentTitle = NotificationBuilderCompat.limitLength(callerName + (audioOnly ? " 邀请您语音连麦" : " 邀请您视频连麦"));
                        b.contentText = NotificationBuilderCompat.limitLength("对方正在等待您接听，点击接通");
                        b.contentIntent = pi;
                        // The same PendingIntent also serves as the full-screen intent, so the
                        // system can open the chat directly instead of only showing a banner.
                        b.fullScreenIntent = pi;
                        b.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
                        b.category = "call";
                        b.priority = Notification.PRIORITY_MAX;
                        b.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                        b.setFlag(Notification.FLAG_AUTO_CANCEL, false);
                        b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
                        b.visibility = Notification.VISIBILITY_PRIVATE;
                        Notification callNotif = b.build();
                        NotificationManager nm = service.getSystemService(NotificationManager.class);
                        if (nm != null) {
                            // Id 2003 is fixed, so each post replaces the previous call
                            // notification instead of adding a new one.
                            nm.notify(2003, callNotif);
                        }
                        // The activity is started directly only when overlay permission is
                        // granted; without it the user has to tap the notification.
                        if (Settings.canDrawOverlays(service)) {
                            service.startActivity(openIntent);
                        }
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
            // The earlier alert is stopped before alertTag changes, so one ringtone and one
            // vibration run at a time.
            service.stopAlert();
            service.alertTag = callId;
            MediaPlayer player = null;
            try {
                // player is declared outside the try so the catch can release a half-set-up
                // instance; on failure service.player stays null and the alert continues without
                // sound.
                player = new MediaPlayer();
                // Looping keeps it playing until stopped.
                player.setAudioStreamType(AudioManager.STREAM_RING);
                player.setDataSource(service, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                player.setLooping(true);
                player.prepare();
                player.start();
                // Stored only after start() succeeds, so the service holds only a player that is
                // actually playing.
                service.player = player;
            } catch (Throwable startRingFailure) {
                if (player != null) {
                    try {
                        player.release();
                    } catch (Throwable ignore) {
                    }
                }
                service.player = null;
            }
            try {
                Vibrator vib = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                service.vibrator = vib;
                // Pattern: wait 0 ms, vibrate 1000 ms, pause 1000 ms; on older APIs the repeat
                // index 0 loops it from the start.
                final long[] PATTERN = { 0, 1000, 1000 };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vib.vibrate(compat.Api26Helper.createWaveform(PATTERN));
                } else {
                    vib.vibrate(PATTERN, 0);
                }
            } catch (Throwable ignored) {
            }
            // Bright screen wake lock that also turns the screen on.
            try {
                PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                // A lock is created only when the service holds none, so a second new call does
                // not acquire a second lock.
                if (pm != null && service.cpuWakeLock == null) {
                    service.cpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "messenger:incoming_call");
                    service.cpuWakeLock.acquire();
                }
            } catch (Throwable ignored) {
            }
            // Zero makes the throttle check below pass at once: now minus 0 is always at least
            // 15000, so a new call posts its notification right away.
            service.alertTime = 0L;
        } else {
            // Missing ids end the alert, and no notification is posted.
            service.stopAlert();
            return;
        }
        // Reached only for a new call, right after its alert started.
        long now = System.currentTimeMillis();
        if (now - service.alertTime >= 15000L) {
            service.alertTime = now;
            try {
                // Same intent and notification as the refresh branch above, with request code 2
                // and id 2003, so both branches update one PendingIntent and one notification.
                Intent openIntent = new Intent(service, MainActivity.class);
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openIntent.putExtra("openUrl", "https://www.messenger.example/chat?id=" + Uri.encode(roomId));
                PendingIntent pi = PendingIntent.getActivity(
                        service, 2, openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE);
                NotificationBuilderCompat b = new NotificationBuilderCompat(service, "offline_call");
                b.notification.icon = android.R.drawable.ic_dialog_info;
                b.contentTitle = NotificationBuilderCompat.limitLength(callerName + (audioOnly ? " 邀请您语音连麦" : " 邀请您视频连麦"));
                b.contentText = NotificationBuilderCompat.limitLength("对方正在等待您接听，点击接通");
                b.contentIntent = pi;
                b.fullScreenIntent = pi;
                b.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
                b.category = "call";
                b.priority = Notification.PRIORITY_MAX;
                b.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                b.setFlag(Notification.FLAG_AUTO_CANCEL, false);
                b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
                b.visibility = Notification.VISIBILITY_PRIVATE;
                Notification callNotif = b.build();
                NotificationManager nm = service.getSystemService(NotificationManager.class);
                if (nm != null) {
                    nm.notify(2003, callNotif);
                }
                if (Settings.canDrawOverlays(service)) {
                    service.startActivity(openIntent);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
